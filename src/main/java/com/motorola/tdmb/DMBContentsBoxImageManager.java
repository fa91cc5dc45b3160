package com.motorola.tdmb;

import android.graphics.Bitmap;

public class DMBContentsBoxImageManager {

    /**
     * A bitmap load that can be canceled from another thread while get() runs.
     */
    public interface IGetBitmap_cancelable {
        public Bitmap get();
        public void cancel();
    }
}
