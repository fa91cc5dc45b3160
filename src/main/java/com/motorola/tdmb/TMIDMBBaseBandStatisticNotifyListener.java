package com.motorola.tdmb;

/**
 * Callback for the baseband statistics that TMIDMBFrameWork.BaseBandStatisticsNotify reports.
 */
public interface TMIDMBBaseBandStatisticNotifyListener
{
    public void BaseBandStatisticsNotifyMessage(int SNR, int BER, int RSSI, int InBandPwr, int IsRfLocked,
            int IsDemodLocked, int Freq, int TransMode, int totPackets, int errPackets, int PreBER);
}
