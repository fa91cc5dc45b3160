/*
 * Declares a T-DMB receiver service as command methods for channel scanning, on-air and local file
 * playback, screen capture, recording and baseband statistics, plus one listener interface per
 * kind of asynchronous report. Most commands return an int. The listeners report scan progress and
 * each channel found, capture and recording completion, the start and end of local play, baseband
 * figures, DLS data, on-air start and stop, and entering or leaving weak-signal areas.
 */
package com.motorola.tdmb;

public interface DMBService {

    public static interface OnScanningChannelsListener {
        void onScanningProgress(int _ratio);
        /**
         * _type, _eidx, _freq, _sid, _cid and _desc map onto the type, eidx, freq, sid, cid and
         * desc columns of DMBFavoriteTable.
         */
        void onChannelInfo(byte _type, int _eidx, int _freq, int _sid, int _cid, String _desc, byte _last);
    }

    public static interface OnCaptureListener {
        void onCapturingComplete(int _ret, String _fullpath, short _mediaType);
    } 
    
    public static interface OnLocalPlayListener {        
        void onLocalPlayStarted();
        void onLocalPlayingComplete();
    } 

    public static interface OnBaseBandListener {
        void onReceivingBaseBandStatistics(int _snr, int _ber, int _rssi, int _inBandPwr, int _isRfLocked,
                                           int _isDemodLocked, int _freq, int _transMode, int _totPackets, int _errPackets, int _preBER);
    } 

    public static interface OnReceivingDLSListener {
        /**
         * _dataLength is a signed Java byte, so it can express a length of at most 127.
         */
        void onReceivingDLS(byte[] _data, byte _dataLength);
    }

    public static interface OnAirListener {
        void onAirPlayStart();
        void onAirPlayStop();

        /**
         * A paired callback set for weak reception during on-air play, separate from the start and
         * stop pair above.
         */
        public void onEnteringWeakSigArea();
        public void onExitingWeakSigArea();        
    }

    public static interface OnRecorderListener {
        public void onRecordingComplete(int _ret);
    }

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
     * Takes the same tuner type, ensemble index, frequency, sid and cid that a scan reports and
     * the favorites table stores.
     */
    int airPlay(byte _tunerType, int _eidx, int _freq, int _sid, int _cid);
    int airPause();
    int airResume();
    void airStop();
    int recorderStart(String _path, int _maxTime, int _maxSize);
    int recorderGetRecordingTimeStamp();
    int recorderStop();

}
