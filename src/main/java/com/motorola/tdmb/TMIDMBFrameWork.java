/*
 * Wraps a native library. load brings in the JNI code, and the native methods drive scanning,
 * playback, recording, screen capture and the video surface. The Notify methods pass events to the
 * TDMBServiceHelper given to setHelper. Each returns without doing anything while no helper is
 * set, so events that arrive before setHelper, or after it was passed null, are dropped.
 */
package com.motorola.tdmb;

import android.view.Surface;
import android.view.SurfaceHolder;

public class TMIDMBFrameWork
{	

	private static final String TAG = "TMI-JAVA";
    	
	private TDMBServiceHelper mHelper = null;
	private Surface mSurface = null;
	private SurfaceHolder mSurfaceHolder = null;

	/**
	 * The helper given here receives every notification; passing null turns forwarding off.
	 */
	public void setHelper(TDMBServiceHelper context)
	{
		mHelper = context;
	}

	/**
	 * Has to run before any native method is called; otherwise the JVM throws
	 * UnsatisfiedLinkError.
	 */
	public void load()
	{
		System.loadLibrary("TMI_dmbfw_moto_jni");
	}
			
	public void NotifyChannelInfo(byte type, int eidx, int freq, int sid, int cid, String desc, byte bLast)
    {
    	if (mHelper == null)
    	{
    		return;
    	}
		// Every reported channel is logged before it is passed on.
		GLog.d(TAG, "type:"+type+" eidx:"+eidx+" freq:"+freq+" sid:"+sid+" cid:"+cid+" desc:"+desc+" bLast:"+bLast);
		mHelper.ScanNotifyMessage(type, eidx, freq, sid, cid, desc, bLast);
	}
	
	public void NotifyChannelScanningProgress(int nProgress)
	{
		if (mHelper == null)
    	{
    		return;
    	}
		mHelper.ScanningProgressNotifyMessage(nProgress);		
	}
	
	public void DLSNotify(byte[] desc, byte charSet)
	{
		if (mHelper == null)
    	{
    		return;
    	}
		mHelper.DLSNotifyMessage(desc, charSet);		
	}
	
	public void LocalPlayCompleteNotify()
	{
		if (mHelper == null)
    	{
    		return;
    	}
		
		mHelper.LocalPlayCompleteNotifyMessage();
	}
	
	public void RecordingCompleteNotify(int nRet)
	{
		if (mHelper == null)
    	{
    		return;
    	}
		
		mHelper.RecordingCompleteNotifyMessage(nRet);
	}
	
	public void CompleteScreenCaptureNotify(int nRet, String filename, short cnt) 
	{
		if (mHelper == null)
    	{
    		return;
    	}
		
		mHelper.CompleteScreenCaptureNotifyMessage(nRet, filename, cnt);
	}
	
	public void BaseBandStatisticsNotify(int SNR, int BER, int RSSI, int InBandPwr, int IsRfLocked, int IsDemodLocked,int Freq,int TransMode, int totPackets, int errPackets, int PreBER)
	{
		if (mHelper != null) 
		{
			mHelper.BaseBandStatisticsNotifyMessage(SNR, BER, RSSI, InBandPwr, IsRfLocked, IsDemodLocked,
												Freq, TransMode, totPackets, errPackets, PreBER);

		}
	}

	public void StartPlayingNotify(byte type)
	{
		if (mHelper == null)
		{
			return;
		}

		mHelper.StartPlayingNotifyMessage(type);
	}

	public void IsWeakSignalNotify(byte chWeak)
	{
		if (mHelper == null)
		{
			return;
		}

		mHelper.IsWeakSignalNotifyMessage(chWeak);
	}
		
	/**
	* SetSurface
	* 
	* @param sh surface holder
	*/ 
	
	public void SetSurface(SurfaceHolder sh) {
		// A null holder leaves the earlier holder and surface in place, so keep-screen-on and the
		// null check below apply to those.
		if (sh != null) {
			mSurfaceHolder = sh;
			mSurface = sh.getSurface();
		}
		
		if(mSurfaceHolder != null) {
			mSurfaceHolder.setKeepScreenOn(true);			
		}
	
		if(mSurface == null)
		{
		    System.out.println("mSurface NULL");
		}
	}

	// JNI 
	
	public native int Initialize();	
	public native int Finalize();
		
	/**
	 * Takes the same type, eidx, freq, sid and cid values that NotifyChannelInfo reports for each
	 * channel.
	 */
	public native int Play(byte type, int eidx, int freq, int sid, int cid);
	public native int LoadChannelList();
	public native int Seek(int position);
	public native int RecStart(String filename, int channel, int mode);
	public native int RecStop();
	public native void SetVolume(int volume);
	
	public native int GetFileDuration(String filename);
	public native int GetDuration();
	public native int GetTimeStamp();
	public native int GetRecordingDuration();
	
	public native int ScreenCapture(String filename, short skipInterval, int totalCount);
	public native void DispDefaultJpegImage(String filename);

	public native int InitSurface();	
	public native int PlayLocalFile(String filename);	
	
	public native void PlayInActivate(byte type);
	public native void PlayActivate();
		
	public native int Pause();
	public native int Resume();
	public native int GetVolume();
	public native int ScanStart(byte type);
	public native int ScanStop();
	public native void Stop();
	public native int GetBaseBandStatistics();
	public native void ReleaseSurface();
	public native void SetTimeMachine(byte duration, int channel);
	public native void ShowLastFrame();
	
}
