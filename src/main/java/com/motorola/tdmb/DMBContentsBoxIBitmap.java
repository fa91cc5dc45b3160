package com.motorola.tdmb;

import android.graphics.Bitmap;

/**
 * It is to operate with loaded bitmap.
 */
public class DMBContentsBoxIBitmap {
    /** The loaded bitmap.*/ 
    private Bitmap mBitmap;
    
    /**  The specific position associated with the bitmap.*/ 
    private int mPos;
        
    /**
     * Keeps the bitmap together with its position; neither value is checked.
     */
    public DMBContentsBoxIBitmap(Bitmap bitmap, int pos) { 
        mBitmap = bitmap;
        mPos = pos;
    }
    
    public Bitmap getBitmap() { 
        return mBitmap;
    }
    
    public int getPosition() {  
        return mPos;
    } 
}
