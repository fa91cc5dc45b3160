/*
 * Callbacks a listener implements to hear that playback started, that DLS data arrived with its
 * character set, or that local playback, recording or a screen capture has finished.
 */
package com.motorola.tdmb;

public interface TMIDMBChannelNotifyListener 
{    
    public void StartPlayingNotifyMessage(byte type);
    public void DLSNotifyMessage(byte[] desc, byte charSet);
    public void LocalPlayCompleteNotifyMessage();
    public void RecordingCompleteNotifyMessage(int nRet);
    public void CompleteScreenCaptureNotifyMessage(int nRet, String filename, short cnt);
}
