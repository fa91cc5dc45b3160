/*
 * Channel scan callbacks: one call per reported channel, plus progress updates during the scan.
 */
package com.motorola.tdmb;

public interface TMIDMBNotifyListener 
{   	
    public void ScanNotifyMessage(byte type, int eidx, int freq, int sid, int cid, String desc, byte bLast);
    public void ScanningProgressNotifyMessage(int nProgress);
}
