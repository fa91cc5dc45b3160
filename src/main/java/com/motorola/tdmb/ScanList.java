/*
 * Holds one scanned channel entry: a type byte, two indexes, a frequency, a service ID, a CID and
 * a channel name. SetScanList sets them all together and the getters read them back.
 * ScanListManager counts type 0 and type 1 entries and matches entries by name.
 */
package com.motorola.tdmb;

class ScanList implements java.io.Serializable {
	
	private byte _type;
	private int _idx;
    private int _eidx;
	private int _freq;
	private int _sid;
	private int _cid;
	private String _channel_name;
	
	
	public ScanList( ) {
	}
	
	
	public void SetScanList(byte type, int idx, int eidx, int freq, int sid, int cid, String desc) {
		_type = type;
		_idx = idx;
        _eidx = eidx;
		_freq = freq;
		_sid = sid;
		_cid = cid;
		_channel_name = desc;
	}
	
	public byte GetType() {
		return _type;
	}
	
	public int GetIndex() {
		return _idx;
	}
	
	public int GetEnsembleIndex() {
		return _eidx;
	}

	public int GetFreq() {
		return _freq;
	}
	
	public int GetServiceID() {
		return _sid;
	}
	
	public int GetCID() {
		return _cid;
	}
	
	public String GetChannelName() {
		return _channel_name;
	}

}
