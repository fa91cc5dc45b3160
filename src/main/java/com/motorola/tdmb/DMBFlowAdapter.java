/*
 * Feeds the contents-box flow view with bitmaps read from a DMBContentsBoxDB by list position. The
 * view gets work items from the two createWorkItem overloads. Each ImageWorkItem keeps its
 * position and, when asked, loads the stored bitmap, flags it as video from the stored media type,
 * and passes it to transform for a scaled copy. Full thumbnails come back null when loading fails,
 * while mini thumbnails fall back to an error bitmap. Count, item and emptiness are read straight
 * from the database adapter, and the frame drawable loaded at construction is drawn into the
 * placeholder.
 */
package com.motorola.tdmb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

class DMBFlowAdapter extends DMBContentsBoxFlowViewAdapter {

    private static final String TAG = "DMBFlowAdapter";

    private DMBContentsBoxDB dbAdapter;

    /**
     * The handler and context go into inherited fields; mContext must be set before initPaint,
     * which reads resources from it.
     */
    public DMBFlowAdapter(DMBContentsBoxDB _dbAdapter, Handler _hdlr, Context _ctx) {
        dbAdapter = _dbAdapter;
        mHandler = _hdlr;
        mContext = _ctx;
        initPaint();
    }

    private void initPaint() {
        mGridPainter.setColor(Color.BLACK);
        mGridPainter.setStyle(Paint.Style.STROKE);
        // Sets up the inherited grid paint as an 8-pixel black outline.
        mGridPainter.setStrokeWidth(8);
        mFrameGalleryMask = mContext.getResources().getDrawable(R.drawable.frame_gallery_preview_album_land);
    }
    
    // create image flow view work item
    @Override
    WorkItem createWorkItem(int _pos, int _orientation, int _width, int _height,
                                             LoadedCallback _onLoadedRunnable, boolean _postBack) {
        WorkItem ret;
        try {
            // _orientation is stored in the item's mTag; if construction throws
            // IndexOutOfBoundsException the method returns null, and callers must handle that.
            ret = new ImageWorkItem(_pos, _orientation, _width, _height, _onLoadedRunnable, _postBack);
        } catch (IndexOutOfBoundsException e) {
            GLog.e(TAG, "Exception of illegal index! " + e);
            ret = null;
        }
        return ret;
    }

    // create mini thumb flow view work item
    @Override
    WorkItem createWorkItem(int _pos) {
        WorkItem ret;
        try {
            // Only the position is set here, because mini-thumbnail loading needs no size or
            // callback.
            ret = new ImageWorkItem(_pos);
        } catch (IndexOutOfBoundsException e) {
            GLog.e(TAG, "Exception of illegal index! " + e);
            ret = null;
        }
        return ret;
    }

    class ImageWorkItem extends WorkItem {

        private static final String TAG = "ImageWorkItem";
        /**
         * The only field that identifies the item; equals and hashCode use nothing else.
         */
        int position;
        
        ImageWorkItem(int _pos) {
            super();
            position = _pos;
        }

        ImageWorkItem(int _pos, int _width, int _height) {
            super();
            position = _pos;
            mWidth = _width;
            mHeight = _height;
        }

        ImageWorkItem(int _pos, int orient, int _width, int _height, LoadedCallback _onLoadedRunnable, boolean _postBack) {
            super();
            position = _pos;
            mTag = orient;
            mWidth = _width;
            mHeight = _height;
            mOnLoadedRunnable = _onLoadedRunnable;
            mPostBack = _postBack;
        }

        // Loads the full bitmap, scales it and recycles the source bitmap.
        @Override
        public Bitmap getThumbBitmap() {
            boolean  bVideoEnabled = false;
            Bitmap sInBitmap = null;
            Bitmap sScaledBitmap = null;

            try {
                // The media type only decides the video flag passed to transform; the third
                // argument is true here, and getMiniThumb passes true only when it scales the
                // error bitmap.
                if (dbAdapter.getMediaType(this.position) == DMBContentsBoxDB.TYPE_VIDEO)
                    bVideoEnabled = true; 
                sInBitmap = dbAdapter.getBitmap(this.position);
                sScaledBitmap = transform(sInBitmap, bVideoEnabled, true );

            } catch (Exception e) {
                GLog.e(TAG, "couldn't load thumbBitmap!! " + e );

            } catch (OutOfMemoryError e1) {
                GLog.e(TAG, "No memory while load bitmap!! " + e1);

            } finally {                
                // Runs whether or not transform succeeded, so a loaded source is recycled on every
                // path; after an exception or OutOfMemoryError the method returns null.
                if (sInBitmap != null)
                    DMBContentsBoxBitmapUtil.recycleBitmap(sInBitmap); 
            }
                
            return sScaledBitmap;
        }

        // Falls back to the error bitmap when the source can't be loaded.
        @Override
        Bitmap getMiniThumb() {
            boolean  bVideoEnabled = false;
            // bMiniLoaded stays true when the source loaded and turns false when the error bitmap
            // replaces it. mBadMini holds the opposite, so mBadMini is true for the fallback.
            boolean  bMiniLoaded = true;
            Bitmap sInBitmap = null;
            Bitmap sScaledBitmap = null;

            try {
                if (dbAdapter.getMediaType(position) == DMBContentsBoxDB.TYPE_VIDEO)
                    bVideoEnabled = true;
                sInBitmap = dbAdapter.getBitmap(this.position);

            } catch (Exception e) {
                GLog.e(TAG, "couldn't load mini thumbBitmap!! " + e.toString() );
                sInBitmap = null;
            } catch (OutOfMemoryError e1) {
                GLog.e(TAG, "No memory while load mini bitmap!! " + e1);
                sInBitmap = null;
            }

            if (sInBitmap == null || sInBitmap.isRecycled()) {                
                // A missing or already recycled source is replaced by the error bitmap for the
                // same media type, so scaling goes ahead on that fallback instead of stopping.
                sInBitmap = getErrorBitmap(bVideoEnabled);
                bMiniLoaded = false;
            }

            mBadMini = !bMiniLoaded;
            sScaledBitmap = transform(sInBitmap, bVideoEnabled, !bMiniLoaded);
            
            // Only a bitmap loaded from the database is recycled; the one from getErrorBitmap is
            // left untouched.
            if (bMiniLoaded)
                DMBContentsBoxBitmapUtil.recycleBitmap(sInBitmap);

            return sScaledBitmap;
        }
        
        Bitmap getPlaceholder(int width, int height) {
            // Built once and kept in mPlaceholder, so later calls return the same bitmap and
            // ignore their width and height.
            if (mPlaceholder == null) {
                mPlaceholder = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);                
                mPlaceholder.eraseColor(Color.BLACK);                    
                Canvas sCanvas = new Canvas(mPlaceholder);
                final int sWidth = sCanvas.getWidth();
                final int sHeight = sCanvas.getHeight();
                // The frame extends 4 pixels past each edge, so a 100x80 placeholder gets bounds
                // -4,-4 to 104,84 and the frame's outer 4 pixels fall outside the canvas.
                mFrameGalleryMask.setBounds(-4, -4, sWidth + 4, sHeight + 4);
                mFrameGalleryMask.draw(sCanvas);
            }

            return mPlaceholder;
        }

        @Override
        public boolean equals(Object o) {
            if ( !(o instanceof ImageWorkItem)) {
                return false;
            }
            ImageWorkItem other = (ImageWorkItem) o;
            // Items at the same position are equal even when their size, orientation or callback
            // differ.
            return position == other.position;
        }

        @Override
        public int hashCode() {
            int result = TAG.hashCode();
            // Starts from the hash of TAG and adds the position, which keeps it consistent with
            // equals; positions 1 and 2, for example, give hashes that differ by exactly 1.
            result = 37 * result + position;
            return result;
        }
    }

    @Override
    public int getCount() {
        return dbAdapter.getCount();
    }

    @Override
    public Bitmap getItem(int position) {
        return dbAdapter.getBitmap(position);
    }

    @Override
    public boolean isEmpty() {
        // A null database adapter counts as empty instead of being dereferenced.
        return (dbAdapter == null) ? true : (dbAdapter.getCount() == 0);
    }
}
