/*
 * Keeps an ordered list of ScanList entries and a cursor for stepping through them.
 * SetupScanListChange must run before PreviousScanList or NextScanList: it places the cursor and
 * snapshots the count they wrap around, and until it runs that count is 0 and both return null.
 * The _Favorite methods only compute a neighbouring index from the one passed in.
 */
package com.motorola.tdmb;

import java.util.ArrayList;
import java.util.Iterator;

public class ScanListManager implements java.io.Serializable {
	
	public static final String TAG = "ScanListManager";
	
	/**
	 * Holds the entry count as of the last SetupScanListChange, not the live size. Call it again
	 * after adding or removing entries so the wraparound bounds match the list.
	 */
	private int mScanListCount = 0;
    private int mSelectedIndex = 0;
	
    private ArrayList<ScanList> _scanlist_collection;
	
	public ScanListManager() {
		
		_scanlist_collection = new ArrayList<ScanList>();

	}
	
	public int GetTotalItemCount() {
		return _scanlist_collection.size();
	}
	
	/**
	 * ArrayList.get throws IndexOutOfBoundsException for an index outside 0 to size-1.
	 */
	public ScanList getAt( short idx) {
		return _scanlist_collection.get(idx);
	}
		
	/**
	 * Returns the index of the first entry whose name equals channelName. Returns -1 when
	 * channelName is null or nothing matches. Entries with a null name are skipped.
	 */
	public short findPosition(String channelName) {
		if (channelName == null)
			return -1;
		
		short count = (short) _scanlist_collection.size();
		for (short index = 0; index < count; index++) {
			ScanList scanlist = _scanlist_collection.get(index);
            String listName = scanlist.GetChannelName();
			if(listName != null) {
				if (listName.equals(channelName)) {
					return index;
				}
			}
		}
		return -1;
	}
		
	
	public boolean AddScanList(ScanList scanlist) {
        return _scanlist_collection.add(scanlist);
	}

	public boolean RemoveScanList(ScanList scanlist) {
		return _scanlist_collection.remove(scanlist);
	}
	
	public void RemoveAllChannel() {
        Iterator<ScanList> iterator = _scanlist_collection.iterator();
        while(iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
	}
		
	public void SetupScanListChange(int ch_idx) {
	    mSelectedIndex = ch_idx;
	    mScanListCount = GetTotalItemCount();
	}

	/**
	 * Steps the cursor backward, wrapping from 0 to the last entry, and tries each entry at most
	 * once. Returns null if no entry has channelType. With 3 entries and the cursor at 0 it tries 2,
	 * 1, then 0.
	 */
	public ScanList PreviousScanList(byte channelType) {
	    if (mScanListCount == 0) {
	        return null;
	    }

        for (int idx = 0; (idx++) < mScanListCount;) {
            if (mSelectedIndex == 0) {
                mSelectedIndex = mScanListCount - 1;
            } 
            else {
                mSelectedIndex--;
            }

            ScanList scanlist = _scanlist_collection.get(mSelectedIndex);

            // type 2 accepts any channel type
            if (channelType == 2) {
                return scanlist;
            }

            if (scanlist.GetType() == channelType) {
                return scanlist;
            }
        }
        
        return null;
	}
	
    /**
     * The loop body runs once and breaks, so this returns the wrapped previous index: with 5
     * entries, 3 gives 2 and 0 gives 4. Entry types and the cursor are not touched.
     */
    public int PreviousScanList_Favorite(int curIdx) {
        int prevFavoriteIdx = curIdx;
        
        if (mScanListCount == 0) {
            return 0;
        }

        for (int idx = 0; (idx++) < mScanListCount;) {
            if (curIdx == 0) {
                prevFavoriteIdx = mScanListCount - 1;
            } 
            else {
                prevFavoriteIdx = curIdx - 1;
            }
            break;
        }
        return prevFavoriteIdx;
	}

	
    public ScanList NextScanList(byte channelType) {
        if (mScanListCount == 0) {
            return null;
        }

        // Advances with wraparound and tries each entry at most once: with 3 entries and the
        // cursor at 2, it tries 0, 1, then 2. As in PreviousScanList, after a full pass with no
        // match the cursor is back where it started.
        for (int idx = 0; (idx++) < mScanListCount;) {
            mSelectedIndex++;
            mSelectedIndex = mSelectedIndex % mScanListCount;
            ScanList scanlist = _scanlist_collection.get(mSelectedIndex);
            
            // type 2 accepts any channel type
            if (channelType == 2) {
                return scanlist;
            }

            if (scanlist.GetType() == channelType) {
                return scanlist;
            }
        }
        return null;
    }

    /**
     * Returns (curIdx + 1) modulo the snapshot count, so with 5 entries 4 gives 0. It ignores
     * entry types and leaves the cursor alone.
     */
    public int NextScanList_Favorite(int curIdx) {
        int nextFavoriteIdx = curIdx;
        
        if (mScanListCount == 0) {
            return 0;
        }

        for (int idx = 0; (idx++) < mScanListCount;) {
            nextFavoriteIdx = (curIdx + 1) % mScanListCount;
            break;
        }
        return nextFavoriteIdx;
    }

	/**
	 * Counts entries of type 0. GetRadioItemCount below does the same for type 1.
	 */
	public int GetTVItemCount() {
		int	v_cnt = 0;
		int totalcnt = _scanlist_collection.size();
		
		for( int i = 0; i < totalcnt; i++ ) {
			ScanList sl = _scanlist_collection.get( i );
			if( sl.GetType() == 0 ) {
				v_cnt++;
			}
		}
		
		return v_cnt;
	}
	
	public int GetRadioItemCount() {
		int	r_cnt = 0;
		int totalcnt = _scanlist_collection.size();
		
		for( int i = 0; i < totalcnt; i++ ) {
			ScanList sl = _scanlist_collection.get( i );
			if( sl.GetType() == 1 ) {
				r_cnt++;
			}
		}
		
		return r_cnt;
	}

}
