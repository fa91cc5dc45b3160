package com.motorola.tdmb;

/**
 * Gives access to the image currently selected in the contents box.
 */
interface DMBContentsBoxSelectedImageGetter {
    /**
     * Get the currently selected image.
     * 
     * @return DMBContentsBoxIBitmap instance
     * 
     */
    public abstract DMBContentsBoxIBitmap getCurrentImage();

}
