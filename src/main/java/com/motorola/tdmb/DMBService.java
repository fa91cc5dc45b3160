package com.motorola.tdmb;

public interface DMBService {

    public static interface OnScanningChannelsListener {
        void onScanningProgress(int _ratio);
        /**
         * _tunerType, _freq, _sid, _cid, _idx and _desc map onto the type, freq, sid, cid, idx and
         * desc columns of DMBFavoriteTable.
         */
        void onChannelInfo(byte _tunerType, int _freq, int _sid, int _cid, int _idx, String _desc, byte _detected);
    }

    public static interface OnCaptureListener {
        void onCapturingComplete(int _ret, String _fullpath, short _mediaType);
    } 
    
    public static interface OnLocalPlayListener {        
        void onLocalPlayStarted();
        void onLocalPlayingComplete();
    } 

    public static interface OnBaseBandListener {
        /**
         * The statistics come in two sets, suffixed 0 and 1, reported alongside _antenna0 and
         * _antenna1.
         */
        void onReceivingBaseBandStatistics(int _totalUecRS0, int _totalVitertiRS0, int _totalBER0, int _totalBitCount0, int _totalUecRS1,
                                           int _totalVitertiRS1, int _totalBER1, int _totalBitCount1, int _antenna0, int _antenna1, int _internalTemp);
    } 

    public static interface OnReceivingDLSListener {
        void onReceivingDLS(byte[] _data, byte _dataLength);
    }

    public static interface OnAirListener {
        void onAirPlayStart();
        void onAirPlayStop();

        public void onEnteringWeakSigArea();
        public void onExitingWeakSigArea();        
    }

    public static interface OnRecorderListener {
        public void onRecordingComplete(int _ret);
    }

    /**
     * This is paired with helperInitialize below.
     */
    void helperFinalize();
    int helperInitialize();
    int scanStart(byte _mode);
    int scanStop();
    void setTimeMachine(byte _onOff, int _sec);
    int captureScreen(String _fullpath, short _sizeIdx, int _delSec);
    int localPlay(String _fullpath);
    int localPause();
    int localResume();
    int localSeek(int _sec100);
    int localGetPlayingTime(String _fullpath);
    int localGetTimeStamp();
    void localStop();
    int requestBaseBandStatistics();
    /**
     * Takes the same tuner type, frequency, sid and cid that a scan reports and the favorites
     * table stores.
     */
    int airPlay(byte _tunerType, int _freq, int _sid, int _cid, int _mode);
    int airPause();
    int airResume();
    void airStop();
    int recorderStart(String _path, int _maxTime, int _maxSize);
    int recorderGetRecordingTimeStamp();
    int recorderStop();

}
