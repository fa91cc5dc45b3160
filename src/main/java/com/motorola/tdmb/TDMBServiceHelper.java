/*
 * Wraps one native-backed DMB framework object shared by every helper instance, because it is held
 * in a static field. The helper turns caller requests into framework calls and keeps its own state
 * for over-the-air playback and local file playback. It also keeps flags for channel start, weak
 * signal, scanning, mute and dock mode. The framework's notification callbacks arrive through the
 * two listener interfaces and are forwarded to whichever app listeners are registered.
 * helperInitialize (or helperRefresh) must run before other calls, since that is where the library
 * is loaded and this instance is registered with setHelper.
 */
package com.motorola.tdmb;

import android.view.SurfaceHolder;

public class TDMBServiceHelper implements DMBService, TMIDMBNotifyListener, TMIDMBBaseBandStatisticNotifyListener {
	private static final String TAG = "TDMB_Helper";
	/**
	 * Live-instance counter: the constructor increments it and finalize decrements it; it is only
	 * logged.
	 */
	private static int numCreator = 0;
	/**
	 * Shared by all instances and created lazily by the first constructor, so later helpers reuse
	 * the same framework object.
	 */
	private static TMIDMBFrameWork framework = null;

	public static int SUCCESS = 0;
	public static int FAIL = 1;
	public static int PST_READY = 0;
	public static int PST_PLAY_REQ = 1;
	public static int PST_PLAYING = 2;
	public static int PST_PLAY_PAUSE= 3;

	public static int RST_READY = 0;
	public static int RST_RECORDING = 1;
	public static int RST_WAITING = 2;

	/**
	 * Air and local playback keep separate state machines. Each goes READY to PLAYING on a
	 * successful play, toggles between PLAYING and PLAY_PAUSE, and returns to READY on stop.
	 */
	private int mAirPlayStatus = PST_READY;
	private int mLocalPlayStatus = PST_READY;
	private int mRecStatus = RST_READY;
	
	/**
	 * Set only by StartPlayingNotifyMessage and cleared by airPlay and airStop. They report that
	 * the framework has confirmed a start, not merely that a play request succeeded.
	 */
	private boolean mIsChStart = false;
	private boolean mIsWeakSignal = false;
	private boolean mIsRadioChStart = false;
	private boolean mIsScanStart = false;

	/**
	 * Last requested volume, kept while muted so that unmuting can restore it.
	 */
	private int mVolume = 0;
	private boolean mMuteVolume = false;
	
	private boolean mIsDockMode = false;
	

	public TDMBServiceHelper() {
		 numCreator++;
		 if (framework == null) {
			 framework = new TMIDMBFrameWork();
		 }
		 GLog.w(TAG, "TDMBServiceHelper::TDMBServiceHelper() - numCreator=" + numCreator);
	}
	
	/**
	 * Calls load before Initialize. Any result other than 0 or -4 triggers exactly one Finalize
	 * and a retry, and the retry's result is returned unchecked. For example, if the first call
	 * gives -1, Finalize runs, and a second Initialize returning 0 makes this method return 0. The
	 * helper is registered regardless of the outcome.
	 */
	public int helperInitialize() {
		framework.load();
		int ret = framework.Initialize();
		if (ret != 0 && ret != -4) {
			framework.Finalize();
			ret = framework.Initialize();
		}
		framework.setHelper(this);
		GLog.w(TAG, "TDMBServiceHelper::helperInitialize() returns " + ret);

		return ret;
	}
	
	public void helperFinalize() {		
		int ret = framework.Finalize();
		GLog.w(TAG, "TDMBServiceHelper::helperFinalize() returns " + ret);
	}
	
	/**
	 * Always finalizes first, then registers this helper before re-initializing. The channel list
	 * is reloaded only when Initialize returns 0. The returned value is Initialize's result, not
	 * LoadChannelList's.
	 */
	public int helperRefresh() {
		framework.load();		
		framework.Finalize();
		
		framework.setHelper(this);
		int ret = framework.Initialize();
		if (ret == 0) {
			framework.LoadChannelList();
		}
		GLog.w(TAG, "TDMBServiceHelper::helperRefresh() returns " + ret);
		
		return ret;
	}
	
	public void helperFinalizeAfterReload() {		
		framework.load();		
		framework.Finalize();
		GLog.w(TAG, "TDMBServiceHelper::helperFinalize()");		
	}

	/**
	 * The scanning flag is set before the call and stays true even if ScanStart fails; only
	 * scanStop clears it.
	 */
	public int scanStart(byte bLNAGain) {
		mIsScanStart = true;
		int ret = framework.ScanStart(bLNAGain);
		GLog.w(TAG, "TDMBServiceHelper::scanStart() returns " + ret);		
		return ret;
	}
	
	public int scanStop() {
		mIsScanStart = false;
		int ret = framework.ScanStop();
		GLog.w(TAG, "TDMBServiceHelper::scanStop() returns " + ret);		
		return ret;
	}

	public int requestBaseBandStatistics() {
		int ret = framework.GetBaseBandStatistics();
		GLog.w(TAG, "TDMBServiceHelper::requestBaseBandStatistics() returns " + ret);
		return ret;
	}
	
	public int LoadChannelList() {
		int ret = framework.LoadChannelList();
		GLog.w(TAG, "TDMBServiceHelper::LoadChannelList() returns " + ret);
		return ret;
	}

	/**
	 * Clears both start flags first, so isChannelStart stays false until the framework's start
	 * notification arrives. The status moves to PLAYING only when Play returns 0. This is the only
	 * synchronized method; the state fields are not otherwise guarded.
	 */
	public synchronized int airPlay(byte bFlag, int nEid, int nFreq, int nSid, int nCid) {		
		GLog.w(TAG, "TDMBServiceHelper::airPlay(" + bFlag + ", " + nEid + ", " + nFreq + ", " + nSid + ", " + nCid + ")");
		mIsChStart = mIsRadioChStart = false;
		int ret = framework.Play(bFlag, nEid, nFreq, nSid, nCid);
		if (ret == 0) {
			airSetStatus(PST_PLAYING);
		}
		GLog.w(TAG, "TDMBServiceHelper::airPlay() returns " + ret);
		return ret;
	}

	/**
	 * Returns 1 without touching the framework unless the air state is PLAYING. The result of
	 * PlayInActivate is ignored, so a paused call always reports 0.
	 */
	public int airPause() {
		int ret = 1;
		if (airIsStatus(PST_PLAYING)) {
			framework.PlayInActivate((byte)0);	// Audio & Video inactivate
			airSetStatus(PST_PLAY_PAUSE);
			ret = 0;
		}
		GLog.w(TAG, "TDMBServiceHelper::airPause() returns " + ret);
		return ret;
	}
	
	/**
	 * Differs from airPause only in the flag passed. It still records PLAY_PAUSE, so airResume
	 * cannot tell the two kinds of pause apart.
	 */
	public int airPauseOnlyVideo() {
		int ret = 1;
		if (airIsStatus(PST_PLAYING)) {
			framework.PlayInActivate((byte)1);	//Only Video inactivate
			airSetStatus(PST_PLAY_PAUSE);
			ret = 0;
		}
		GLog.w(TAG, "TDMBServiceHelper::airPauseOnlyVideo() returns " + ret);
		return ret;
	}
	
	
	public int airResume() {
		int ret = 1;
		if (airIsStatus(PST_PLAY_PAUSE)) {
			framework.PlayActivate();
			airSetStatus(PST_PLAYING);
			ret = 0;
		}
		GLog.w(TAG, "TDMBServiceHelper::airResume() returns " + ret);
		return ret;
	}

	/**
	 * Runs without any status check, so it also resets an already stopped player. The air listener
	 * is told after the status becomes READY.
	 */
	public void airStop() {
		mIsChStart = mIsRadioChStart = false;
		
		framework.Stop();
		airSetStatus(PST_READY);
		GLog.w(TAG, "TDMBServiceHelper::airStop() mIsChStart = " + mIsChStart);	
		if(onAirListener != null) {
			onAirListener.onAirPlayStop() ; 
		}
	}

	private void airSetStatus(int st){
		GLog.w(TAG, "Air Player Status: " + mAirPlayStatus + " -> " + st);
		mAirPlayStatus = st;
	}
	
	public boolean airIsStatus(int sts){
		GLog.w(TAG, "Air Player Status check request " + sts + " on " + mAirPlayStatus);
		if (mAirPlayStatus == sts) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The local status changes only when PlayLocalFile returns 0; otherwise it keeps its previous
	 * value.
	 */
	public int localPlay(String filename) {
		int ret = framework.PlayLocalFile(filename);		
		if (ret == 0){
			localSetStatus(PST_PLAYING);
		} 
		GLog.w(TAG, "TDMBServiceHelper::localPlay(" + filename + ") returns " + ret);		
		return ret;
	}
	
	/**
	 * Returns 1 without calling the framework unless the local state is PLAYING. Otherwise it
	 * returns Pause's result and records the pause only on 0.
	 */
	public int localPause() {
		int ret = 1;
		if (!localIsStatus(PST_PLAYING)){
			GLog.e(TAG, "TDMBServiceHelper::localPause() fails under wrong status");
			ret = 1;
		} else {
			ret = framework.Pause();
			if(ret == 0) {
				localSetStatus(PST_PLAY_PAUSE);
			}
			GLog.w(TAG, "TDMBServiceHelper::localPause() returns " + ret);
		}
		return ret;
	}
	
	/**
	 * Mirror of localPause: requires PLAY_PAUSE and moves back to PLAYING only when Resume returns
	 * 0.
	 */
	public int localResume() {
		int ret = 1;
		if (!localIsStatus(PST_PLAY_PAUSE)){
			GLog.e(TAG, "TDMBServiceHelper::localResume() fails under wrong status");
			ret = 1;
		} else {
			ret = framework.Resume();
			if(ret == 0) {
				localSetStatus(PST_PLAYING);
			}
			GLog.w(TAG, "TDMBServiceHelper::localResume() returns " + ret);
		}
		return ret;
	}
	
	/**
	 * Calls the same framework Stop as airStop but resets only the local state, touches no flags
	 * and notifies no listener.
	 */
	public void localStop() {
		framework.Stop();
		localSetStatus(PST_READY);
		GLog.w(TAG, "TDMBServiceHelper::localStop()");
	}

	/**
	 * Shows the last frame while the local state is PLAYING or PLAY_PAUSE; when READY it does
	 * nothing.
	 */
	public void localDisplayLastFrame() {
		GLog.e(TAG, "TDMBServiceHelper::localDisplayLastFrame()");
		if (!localIsStatus(PST_READY)) {
			framework.ShowLastFrame();
		}
	}
	
	private void localSetStatus(int st){
		GLog.w(TAG, "Local Player Status: " + mLocalPlayStatus + " -> " + st);
		mLocalPlayStatus = st;
	}

	public boolean localIsStatus(int sts){
		GLog.w(TAG, "Local Player Status check request " + sts + " on " + mLocalPlayStatus);
		if (mLocalPlayStatus == sts) {
			return true;
		} else {
			return false;
		}
	}
	
	public int localSeek(int msec) {
		int ret = framework.Seek(msec);
		GLog.w(TAG, "TDMBServiceHelper::localSeek(" + msec + ") returns " + ret);
		return ret;
	}

	public int localGetTimeStamp() {
		int ret = framework.GetTimeStamp();
		GLog.w(TAG, "TDMBServiceHelper::localGetTimeStamp() returns " + ret);		
		return ret;
	}

	public int localGetPlayingTime(String filename) {
		int ret = framework.GetFileDuration(filename);
		GLog.w(TAG, "TDMBServiceHelper::localGetPlayingTime(" + filename + ") returns " + ret);		
		return ret;
	}
	

	/**
	 * Recording, timestamp and capture calls pass arguments straight to the framework and return
	 * its result after logging.
	 */
	public int recorderStart(String filename, int nMaxDurationMs, int nMaxFileSize) {
		int ret = framework.RecStart(filename, nMaxDurationMs, nMaxFileSize);
		GLog.w(TAG, "TDMBServiceHelper::recorderStart(" + filename + ", " + nMaxDurationMs + ", " + nMaxFileSize + ") returns " + ret);
		return ret;
	}
	
	public int recorderStop() {
		int ret = framework.RecStop();
		GLog.w(TAG, "TDMBServiceHelper::recorderStop() returns " + ret);
		return ret;
	}
	
	public int recorderGetRecordingTimeStamp() {
		int ret = framework.GetRecordingDuration();
		GLog.w(TAG, "TDMBServiceHelper::recorderGetRecordingTimeStamp() returns " + ret);
		return ret;
	}
	
	public int recorderGetTimeStamp() {
		int ret = framework.GetDuration();
		GLog.w(TAG, "TDMBServiceHelper::recorderGetTimeStamp() returns " + ret);
		return ret;
	}
	
	public int captureScreen(String filename, short snCaptype, int nCount) {
		int ret =  framework.ScreenCapture(filename, snCaptype, nCount);
		GLog.w(TAG, "TDMBServiceHelper::captureScreen(" + filename + ", " + snCaptype + ", " + nCount+ ") returns " + ret);
		return ret;
	}
	
	public void setTimeMachine(byte dir, int sec) {
		framework.SetTimeMachine(dir, sec);
		GLog.w(TAG, "TDMBServiceHelper::setTimeMachine()");
	}
	
	/**
	 * The holder is handed over before InitSurface, and only InitSurface's result is returned.
	 */
	public int setSurface(SurfaceHolder sh) {
		framework.SetSurface(sh);
		int ret = framework.InitSurface();
		GLog.w(TAG, "TDMBServiceHelper::setSurface() returns " + ret);
		return ret;
	}

	public void releaseSurface() {
		framework.ReleaseSurface();
		GLog.w(TAG, "TDMBServiceHelper::releaseSurface()");
	}
	
	/**
	 * Acts only on a change of mute state, so repeated calls with the same value do nothing. For
	 * example, after setVolume(7) and muteVolume(true), the framework gets 0; setVolume(3) then
	 * only stores 3; muteVolume(false) sends 3.
	 */
	public void muteVolume(boolean on) {
		GLog.w(TAG, "TDMBServiceHelper::muteVolume(" + on + ")");
		if( !mMuteVolume && on ) {
			mMuteVolume = true;			
			framework.SetVolume(0);
		} else if( mMuteVolume && !on ) {
			mMuteVolume = false;
			framework.SetVolume(mVolume);
		}
	}

	/**
	 * The value is always stored, but it reaches the framework only when not muted.
	 */
	public void setVolume(int nVolume) {
		mVolume = nVolume;
		if(!mMuteVolume) {
			framework.SetVolume(nVolume);
			GLog.w(TAG, "TDMBServiceHelper::setVolume(" + nVolume + ")");
		} else {
			GLog.w(TAG, "TDMBServiceHelper::setVolume(" + nVolume + ") on mute!");
		}
	}

	public boolean isWeakSignalArea() {
		return mIsWeakSignal;
	}

	public boolean isChannelStart() {
		return mIsChStart;
	}

	public boolean isRadioChannelStart() {
	    return mIsRadioChStart;
	}
	
	public boolean isScanStart() {
		return mIsScanStart;
	}
	
	public void setDockStation( boolean isDock){
		mIsDockMode = isDock;			
	}
	
	public boolean isDockStation(){
		return mIsDockMode;			
	}
	
	/**
	 * True only for PLAYING; a paused air session reports false.
	 */
	public boolean isAirPlaying(){
		GLog.w(TAG, "TDMBServiceHelper::isAirPlaying(" + mAirPlayStatus + ")");
		if( mAirPlayStatus == PST_PLAYING ){
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		numCreator--;
		GLog.w(TAG, "finalize() - numCreator=" + numCreator);
	}	

	/**
	 * Each listener is null until set, and every callback checks for null, so events with no
	 * listener are dropped after logging.
	 */
	private OnBaseBandListener onBaseBandListener = null ;
	private OnAirListener onAirListener = null ; 
	private OnCaptureListener onCaptureListener = null ; 
	private OnLocalPlayListener onLocalPlayListener = null ; 
	private OnReceivingDLSListener onReceivingDLSListener = null ; 
	private OnRecorderListener onRecorderListener = null ; 
	private OnScanningChannelsListener onScanningChannelListener = null ;
	
	public void setOnBaseBandListener(OnBaseBandListener baseBandListener){
		 onBaseBandListener = baseBandListener ; 
	}
		
	public void setOnAirListener(OnAirListener AirListener){
		 onAirListener = AirListener ; 
	}
		
	public void setOnCaptureListener(OnCaptureListener CaptureListener){
		 onCaptureListener = CaptureListener ; 
	}
		
	public void setOnLocalPlayListener(OnLocalPlayListener LocalPlayListener){
		 onLocalPlayListener = LocalPlayListener ; 
	}
	
	public void setOnReceivingDLSListener(OnReceivingDLSListener ReceivingDLSListener){
		 onReceivingDLSListener = ReceivingDLSListener ; 
	}
	
	public void setOnRecorderListener(OnRecorderListener RecorderListener){
		 onRecorderListener = RecorderListener ; 
	}
	
	public void setOnScanningChannelsListener(OnScanningChannelsListener ScanningChannelListener){
		 onScanningChannelListener = ScanningChannelListener ;
	}

	/**
	 * Forwards the baseband figures unchanged, in the same argument order.
	 */
	public void BaseBandStatisticsNotifyMessage(int SNR, int BER, int RSSI, int InBandPwr,	
			int IsRfLocked, int IsDemodLocked, int Freq, int TransMode, int  totPackets, int errPackets, int PreBER ) {
		GLog.w(TAG, "TDMBServiceHelper()::BaseBandStatisticsNotifyMessage()");		
		if(onBaseBandListener != null){
			onBaseBandListener.onReceivingBaseBandStatistics(SNR, BER, RSSI, InBandPwr, IsRfLocked,
					IsDemodLocked, Freq, TransMode, totPackets, errPackets, PreBER); 
		}
	}

	/**
	 * The weak-signal flag is updated only when an air listener is set. A value of 1 means weak;
	 * any other value counts as leaving the weak area.
	 */
	public void IsWeakSignalNotifyMessage(byte bWeakSig) {
		GLog.w(TAG, "TDMBServiceHelper()::IsWeakSignalNotifyMessage(" + bWeakSig + ")");
		
		if(onAirListener != null){
			if(bWeakSig == 1) {	// in weak signal area
				mIsWeakSignal = true;
				onAirListener.onEnteringWeakSigArea() ; 
			} else {
				mIsWeakSignal = false;
				onAirListener.onExitingWeakSigArea() ;
			}
		}
	}	
	
	public void DLSNotifyMessage(byte[] desc, byte svcType){
		GLog.w(TAG, "TDMBServiceHelper()::DLSNotifyMessage()");
		
		if(onReceivingDLSListener != null){
			onReceivingDLSListener.onReceivingDLS(desc, svcType) ;
		}
	}
	
	/**
	 * The local status is reset before the listener runs, so the listener already sees READY.
	 */
	public void LocalPlayCompleteNotifyMessage(){
		GLog.w(TAG, "TDMBServiceHelper()::LocalPlayCompleteNotifyMessage()");
		localSetStatus(PST_READY);
		
		if(onLocalPlayListener != null){
			onLocalPlayListener.onLocalPlayingComplete();
		}
	}

	public void	RecordingCompleteNotifyMessage( int nRet )
	{
		GLog.w(TAG, "TDMBServiceHelper()::RecordingCompleteNotifyMessage()");
		if(onRecorderListener != null)
			onRecorderListener.onRecordingComplete(nRet);
	}
	
	public void CompleteScreenCaptureNotifyMessage( int nRet , String strRet , short snCaptype)
	{
		GLog.w(TAG, "TDMBServiceHelper()::CompleteScreenCaptureNotifyMessage()");
		if(onCaptureListener != null)
			onCaptureListener.onCapturingComplete(nRet, strRet, snCaptype) ;
		
	}
	
	/**
	 * Air playback takes priority: if the air state is not READY, the event counts as an air
	 * start. In that case bflag 0 sets the channel flag, 1 sets the radio flag, and any other
	 * value sets neither. The weak-signal flag is also cleared. Otherwise the event goes to the
	 * local listener when local playback is active; with both states READY it is ignored.
	 */
	public void StartPlayingNotifyMessage(byte bflag){	
		GLog.w(TAG, "TDMBServiceHelper()::StartPlayingNotifyMessage() mIsChStart = " + mIsChStart);
		
		if (!airIsStatus(PST_READY)) {
			GLog.w(TAG, "TDMBServiceHelper()::StartPlayingNotifyMessage() return = " + bflag);
			
			if( bflag == 0 ) {
				mIsChStart = true;
			} else if( bflag ==1 ){
				mIsRadioChStart = true;
			}
			mIsWeakSignal = false;
			if(onAirListener != null) {
				onAirListener.onAirPlayStart();
			}
		} else if (!localIsStatus(PST_READY)) {
			if(onLocalPlayListener != null)
				onLocalPlayListener.onLocalPlayStarted() ;
		}
	}
	
	/**
	 * Scan results and progress are only forwarded; neither callback changes mIsScanStart.
	 */
	public void ScanNotifyMessage(byte type, int eidx, int freq, int sid, int cid, String desc, byte bLast) {
		GLog.w(TAG, "TDMBServiceHelper()::NotifyChannelInfo()");
		if(onScanningChannelListener != null)
			onScanningChannelListener.onChannelInfo(type, eidx, freq, sid, cid, desc, bLast);
	}
		
	public  void ScanningProgressNotifyMessage(int progress){
		GLog.w(TAG, "TDMBServiceHelper()::ScanningProgressNotifyMessage(" + progress +")");
		if(onScanningChannelListener != null)
			onScanningChannelListener.onScanningProgress(progress);
	}
}
