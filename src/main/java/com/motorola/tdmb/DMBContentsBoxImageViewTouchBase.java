package com.motorola.tdmb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

/**
 * An ImageView whose picture is fitted to the view by the base matrix and zoomed and panned on top
 * of that by the supplementary matrix.
 */
public class DMBContentsBoxImageViewTouchBase extends ImageView {

    public static class ImageData {
        public Bitmap bitmap;
    }

    protected Matrix mBaseMatrix = new Matrix();
    protected Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    /** The picture shown, and the thumbnail this view keeps (often the same bitmap). */
    protected Bitmap mBitmapDisplayed;
    protected Bitmap mThumbBitmap;
    protected boolean mBitmapIsThumbnail;

    protected int mLastXTouchPos = -1;
    protected int mLastYTouchPos = -1;
    protected float mMaxZoom = 9.0f;
    protected boolean mIsZooming = false;

    public DMBContentsBoxImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    public DMBContentsBoxImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Shows data's bitmap fitted to the view; null data clears the view. resetSupp drops the zoom.
     */
    public void setImageBitmapResetBase(ImageData data, boolean resetSupp, boolean isThumb) {
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        setImageBitmap(data == null ? null : data.bitmap, isThumb);
    }

    /**
     * A thumbnail replaces the one the view keeps; a bitmap that is no longer held is recycled.
     */
    public void setImageBitmap(Bitmap bitmap, boolean isThumb) {
        Bitmap oldShown = mBitmapDisplayed;
        Bitmap oldThumb = mThumbBitmap;
        mBitmapDisplayed = bitmap;
        mBitmapIsThumbnail = isThumb;
        if (isThumb) {
            mThumbBitmap = bitmap;
        }
        super.setImageBitmap(bitmap);
        if (oldShown != null && oldShown != mBitmapDisplayed && oldShown != mThumbBitmap) {
            DMBContentsBoxBitmapUtil.recycleBitmap(oldShown);
        }
        if (oldThumb != null && oldThumb != oldShown && oldThumb != mThumbBitmap) {
            DMBContentsBoxBitmapUtil.recycleBitmap(oldThumb);
        }
        fitToView();
    }

    /**
     * Takes over the other view's pictures and zoom; the other view is left empty.
     */
    public void copyFrom(DMBContentsBoxImageViewTouchBase other) {
        recycleBitmaps();
        mSuppMatrix.set(other.mSuppMatrix);
        mThumbBitmap = other.mThumbBitmap;
        mBitmapDisplayed = other.mBitmapDisplayed;
        mBitmapIsThumbnail = other.mBitmapIsThumbnail;
        other.mThumbBitmap = null;
        other.mBitmapDisplayed = null;
        other.mSuppMatrix.reset();
        other.setImageDrawable(null);
        super.setImageBitmap(mBitmapDisplayed);
        fitToView();
    }

    public void setEnableAnimation(boolean enable) {
        // Zoom and centring take effect at once; there is no animation to turn on or off.
    }

    public void clear() {
        mSuppMatrix.reset();
        recycleBitmaps();
    }

    public void recycleBitmaps() {
        Bitmap shown = mBitmapDisplayed;
        Bitmap thumb = mThumbBitmap;
        mBitmapDisplayed = null;
        mThumbBitmap = null;
        setImageDrawable(null);
        if (shown != null) {
            DMBContentsBoxBitmapUtil.recycleBitmap(shown);
        }
        if (thumb != null && thumb != shown) {
            DMBContentsBoxBitmapUtil.recycleBitmap(thumb);
        }
    }

    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms about the view's centre, up to mMaxZoom.
     */
    public void zoomTo(float scale) {
        scale = Math.min(scale, mMaxZoom);
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(getImageViewMatrix());
        center(true, true, false);
    }

    public void panBy(float dx, float dy) {
        postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    protected void postTranslate(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
    }

    /**
     * Centres a picture smaller than the view on each axis asked for, and pulls a larger one back
     * so it leaves no gap at an edge.
     */
    public void center(boolean vertical, boolean horizontal, boolean animate) {
        if (mBitmapDisplayed == null) {
            return;
        }
        RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = 0;
        float deltaY = 0;
        if (vertical) {
            deltaY = centerDelta(rect.top, rect.bottom, getHeight());
        }
        if (horizontal) {
            deltaX = centerDelta(rect.left, rect.right, getWidth());
        }
        postTranslate(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }

    private static float centerDelta(float start, float end, int size) {
        if (end - start < size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void fitToView() {
        mBaseMatrix.reset();
        if (mBitmapDisplayed != null && getWidth() > 0 && getHeight() > 0) {
            float width = mBitmapDisplayed.getWidth();
            float height = mBitmapDisplayed.getHeight();
            float scale = Math.min(getWidth() / width, getHeight() / height);
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        }
        setImageMatrix(getImageViewMatrix());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitToView();
    }

    /**
     * Back on a zoomed picture returns it to its fitted size.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getScale() > 1.0f) {
            zoomTo(1.0f);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
