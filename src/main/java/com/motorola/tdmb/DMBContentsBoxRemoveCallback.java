/*
 * Callback pair around removing an image: begin for a position, then the outcome.
 */
package com.motorola.tdmb;

public interface DMBContentsBoxRemoveCallback {
    
    public boolean onRemoveImageBegin(int position);
    public void onRemoveImageFinish(boolean success);
}
