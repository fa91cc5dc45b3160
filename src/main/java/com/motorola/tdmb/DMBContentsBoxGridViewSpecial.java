/*
 * Draws the contents box thumbnails as a grid that scrolls vertically, and turns touches into
 * scroll, tap and long-press calls to a Listener. onLayout sets the column count from the view
 * width. getRectForPosition, positionAt, getVisibleRange and maxScrollY all compute from that one
 * shared LayoutSpec. ImageBlockManager fetches thumbnails from the DB lazily during onDraw and
 * caches them per position until clear(), which setContentsBoxDB, clearCache, onPause and onStop
 * call. Scrolling from gestures, select and setFlowPos goes through scrollToY, which clamps the
 * offset and reports the first visible position when it changes.
 */
package com.motorola.tdmb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

/**
 * The portrait contents box: the thumbnails of the contents box DB in a grid of cells that scrolls
 * vertically. Mode 1 marks the checked cells; a tap reports its cell to the listener.
 */
public class DMBContentsBoxGridViewSpecial extends View {

    /**
     * Callbacks to the hosting screen. canHandleTouchEvent gates all touch handling, and
     * getCheckStatus decides which cells get the check mark in MODE_MULPIC.
     */
    public interface Listener {
        public void onImageClicked(int index);
        public void onImageChecked(int index);
        public boolean onLongClick(View v);
        public void onFirstVisibleBlockChanged(int pos);
        public void onFindBadImage(int index);
        public void onLayoutComplete(boolean changed);
        public boolean canHandleTouchEvent();
        public boolean getCheckStatus(int pos);
    }

    /**
     * How the cells are laid out: mColumns cells of mCellWidth x mCellHeight a row.
     */
    static class LayoutSpec {
        /**
         * Starts at 1 so the divisions by mColumns work before the first onLayout, and onLayout
         * never sets it below 1.
         */
        int mColumns = 1;
        int mCellWidth;
        int mCellHeight;
        /**
         * Gap in pixels before the first column and row and between cells, so one cell step is the
         * cell size plus this spacing.
         */
        int mSpacing = 4;
    }

    /**
     * Keeps the thumbnails of the cells that have been shown and tells which cells are visible.
     */
    class ImageBlockManager {
        /**
         * Keyed by position. A null result is cached as well, so a position whose bitmap failed is
         * not fetched again and onFindBadImage fires once for it until clear().
         */
        private final HashMap<Integer, Bitmap> mThumbs = new HashMap<Integer, Bitmap>();

        /** range[0] and range[1] become the first and the last visible position. */
        void getVisibleRange(int[] range) {
            // A row step is the cell height plus one spacing; example: cell 110, spacing 4, 3
            // columns, scrollY 230, height 400 gives rowHeight 114, first 230/114*3 = 6, last
            // ((630/114)+1)*3-1 = 17.
            int rowHeight = mCurrentSpec.mCellHeight + mCurrentSpec.mSpacing;
            int first = getScrollY() / rowHeight * mCurrentSpec.mColumns;
            // The extra row covers a partly visible bottom row; the leading spacing is ignored, so
            // the range can hold one row more than is visible.
            int last = ((getScrollY() + getHeight()) / rowHeight + 1) * mCurrentSpec.mColumns - 1;
            // Both ends are clamped into 0..count-1; with an empty DB both become 0, so callers
            // still bound the loop by getCount().
            range[0] = Math.max(0, Math.min(first, getCount() - 1));
            range[1] = Math.max(0, Math.min(last, getCount() - 1));
        }

        /**
         * Synchronized with clear(), which setContentsBoxDB may reach from a worker thread, so a
         * fetch and a clear never interleave on the map.
         */
        synchronized Bitmap getThumb(int pos) {
            if (!mThumbs.containsKey(pos)) {
                DMBContentsBoxIBitmap image = mContentsBoxDB == null ? null : mContentsBoxDB.getBitmapByOptions(pos);
                Bitmap thumb = image == null ? null : image.getBitmap();
                if (thumb == null && mListener != null) {
                    mListener.onFindBadImage(pos);
                }
                mThumbs.put(pos, thumb);
            }
            return mThumbs.get(pos);
        }

        /**
         * Recycles every cached bitmap; a reference handed out earlier by getThumb may then be
         * recycled, which onDraw checks with isRecycled.
         */
        synchronized void clear() {
            for (Bitmap thumb : mThumbs.values()) {
                if (thumb != null) {
                    DMBContentsBoxBitmapUtil.recycleBitmap(thumb);
                }
            }
            mThumbs.clear();
        }
    }

    /**
     * Set to true by select(); the frame is drawn only while this is set and the position equals
     * mCurrentSelection.
     */
    boolean mShowSelection = false;
    int mCurrentSelection = -1;
    LayoutSpec mCurrentSpec = new LayoutSpec();
    ImageBlockManager mImageBlockManager = new ImageBlockManager();

    private Listener mListener;
    private DMBContentsBoxDB mContentsBoxDB;
    private Handler mHandler;
    /**
     * In MODE_MULPIC onDraw puts the check mark on the cells the listener reports as checked.
     */
    private int mMode = DMBContentsBoxGlobalConfig.MODE_NAV;
    /**
     * Last position passed to onFirstVisibleBlockChanged; -1 matches no position, so the next
     * report goes out even for position 0.
     */
    private int mFirstVisible = -1;
    private final Paint mPaint = new Paint();
    private final GestureDetector mGestureDetector;
    /**
     * Both overlays are decoded on the first onDraw; the null check on mCheckMark alone decides
     * that.
     */
    private Bitmap mCheckMark;
    private Bitmap mVideoOverlay;

    public DMBContentsBoxGridViewSpecial(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getDimensionPixelSize falls back to 110 pixels when the layout gives no cellWidth or
        // cellHeight, and the TypedArray is recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpecialGridView);
        mCurrentSpec.mCellWidth = a.getDimensionPixelSize(R.styleable.SpecialGridView_cellWidth, 110);
        mCurrentSpec.mCellHeight = a.getDimensionPixelSize(R.styleable.SpecialGridView_cellHeight, 110);
        a.recycle();
        setFocusable(true);
        setVerticalScrollBarEnabled(true);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event is what lets the detector see the rest of the
                // gesture: scroll, tap and long press.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the movement since the last event, positive when the finger moves
                // up, so adding it moves the content with the finger; scrollToY clamps the result.
                scrollToY(getScrollY() + (int) distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only y is shifted into content coordinates, because the view scrolls vertically
                // only.
                int pos = positionAt((int) e.getX(), (int) e.getY() + getScrollY());
                if (pos >= 0 && mListener != null) {
                    // The selection is updated and scrolled into view before the listener hears of
                    // the click.
                    select(pos);
                    mListener.onImageClicked(pos);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null) {
                    mListener.onLongClick(DMBContentsBoxGridViewSpecial.this);
                }
            }
        });
    }

    public void init(Handler handler) {
        mHandler = handler;
        // Forces the next scroll to report its first visible position again.
        mFirstVisible = -1;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * May come from a worker thread (the delete): the cells are redrawn on the UI thread.
     */
    public void setContentsBoxDB(DMBContentsBoxDB db) {
        // The cache is cleared so thumbnails of the old DB are not reused for the same positions;
        // the redraw is posted through the handler from init(), so init must come first.
        mContentsBoxDB = db;
        mImageBlockManager.clear();
        mHandler.post(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    private int getCount() {
        return mContentsBoxDB == null ? 0 : mContentsBoxDB.getCount();
    }

    /**
     * Selects a cell and scrolls it into view; a position outside the cells is ignored.
     */
    public void select(int index) {
        // Also rejects every index while no DB is set, since getCount() is then 0.
        if (index < 0 || index >= getCount()) {
            return;
        }
        mCurrentSelection = index;
        mShowSelection = true;
        Rect r = getRectForPosition(index);
        // Scrolls only as far as needed: up to bring the cell's top to the view top, or down to
        // bring its bottom to the view bottom; a fully visible cell does not move.
        if (r.top < getScrollY()) {
            scrollToY(r.top);
        } else if (r.bottom > getScrollY() + getHeight()) {
            scrollToY(r.bottom - getHeight());
        }
        invalidate();
    }

    public void onCheck(int index) {
        invalidate();
    }

    /**
     * Scrolls so the row of the position the flow showed is at the top.
     */
    public void setFlowPos(int pos) {
        if (pos >= 0 && pos < getCount()) {
            // scrollToY clamps this, so a row near the end stops at the maximum scroll instead of
            // reaching the top.
            scrollToY(getRectForPosition(pos).top);
        }
    }

    public void setStartPosition(int pos) {
        setFlowPos(pos);
    }

    public void clearCache() {
        mImageBlockManager.clear();
    }

    public void onPause() {
        mImageBlockManager.clear();
    }

    public void onStop() {
        mImageBlockManager.clear();
        // Without a listener onTouchEvent refuses all touches and no callbacks fire.
        mListener = null;
    }

    public Rect getRectForPosition(int pos) {
        LayoutSpec spec = mCurrentSpec;
        // Example: pos 7, 3 columns, cell 110, spacing 4 gives row 2, col 1, left 4+114 = 118, top
        // 4+228 = 232, rect (118, 232, 228, 342).
        int row = pos / spec.mColumns;
        int col = pos % spec.mColumns;
        int left = spec.mSpacing + col * (spec.mCellWidth + spec.mSpacing);
        int top = spec.mSpacing + row * (spec.mCellHeight + spec.mSpacing);
        return new Rect(left, top, left + spec.mCellWidth, top + spec.mCellHeight);
    }

    private int positionAt(int x, int y) {
        LayoutSpec spec = mCurrentSpec;
        // Divides by the cell step, then rejects a column past the last, a position past the end,
        // or a point in a spacing gap; with the numbers above, (120, 240) gives position 7, while
        // (116, 240) also gives column 1 but lies left of 118, so -1.
        int col = x / (spec.mCellWidth + spec.mSpacing);
        int row = y / (spec.mCellHeight + spec.mSpacing);
        int pos = row * spec.mColumns + col;
        if (col >= spec.mColumns || pos >= getCount() || !getRectForPosition(pos).contains(x, y)) {
            return -1;
        }
        return pos;
    }

    private int maxScrollY() {
        // Rows round up: 10 items in 3 columns is 4 rows, 4+4*114 = 460 pixels high, so a
        // 400-pixel view can scroll 60; content shorter than the view gives 0.
        int rows = (getCount() + mCurrentSpec.mColumns - 1) / mCurrentSpec.mColumns;
        return Math.max(0, mCurrentSpec.mSpacing + rows * (mCurrentSpec.mCellHeight + mCurrentSpec.mSpacing) - getHeight());
    }

    private void scrollToY(int y) {
        scrollTo(0, Math.max(0, Math.min(y, maxScrollY())));
        reportFirstVisible();
    }

    private void reportFirstVisible() {
        int[] range = new int[2];
        mImageBlockManager.getVisibleRange(range);
        // Reports only a changed first position, with a listener and items present; otherwise
        // mFirstVisible stays, so the change is reported on a later scroll.
        if (range[0] != mFirstVisible && mListener != null && getCount() > 0) {
            mFirstVisible = range[0];
            mListener.onFirstVisibleBlockChanged(mFirstVisible);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LayoutSpec spec = mCurrentSpec;
        // Columns that fit the width: 480 pixels with cell 110 and spacing 4 gives (480-4)/114 =
        // 4.
        spec.mColumns = Math.max(1, (right - left - spec.mSpacing) / (spec.mCellWidth + spec.mSpacing));
        // Re-clamps the scroll offset, since a new width or column count changes the content
        // height.
        scrollToY(getScrollY());
        if (mListener != null) {
            mListener.onLayoutComplete(changed);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false hands the touch back to the parent when there is no listener or it
        // declines.
        if (mListener == null || !mListener.canHandleTouchEvent()) {
            return false;
        }
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCheckMark == null) {
            mCheckMark = DMBContentsBoxBitmapUtil.decodeResource(getResources(), R.drawable.ic_btn_selected);
            mVideoOverlay = DMBContentsBoxBitmapUtil.decodeResource(getResources(), R.drawable.ic_thb_video_play);
        }
        canvas.drawColor(Color.BLACK);
        int[] range = new int[2];
        mImageBlockManager.getVisibleRange(range);
        // Also bounded by getCount(), because the clamped range is 0..0 on an empty DB.
        for (int pos = range[0]; pos <= range[1] && pos < getCount(); pos++) {
            Rect r = getRectForPosition(pos);
            Bitmap thumb = mImageBlockManager.getThumb(pos);
            // A missing or recycled thumbnail is drawn as a dark gray box.
            if (thumb != null && !thumb.isRecycled()) {
                canvas.drawBitmap(thumb, null, r, mPaint);
            } else {
                mPaint.setColor(Color.DKGRAY);
                canvas.drawRect(r, mPaint);
            }
            // mContentsBoxDB is non-null here, since the loop only runs while getCount() is above
            // 0; any type other than TYPE_IMAGE gets the play overlay centred in the cell.
            if (mContentsBoxDB.getMediaType(pos) != DMBContentsBoxDB.TYPE_IMAGE && mVideoOverlay != null) {
                canvas.drawBitmap(mVideoOverlay, r.centerX() - mVideoOverlay.getWidth() / 2,
                        r.centerY() - mVideoOverlay.getHeight() / 2, mPaint);
            }
            if (mMode == DMBContentsBoxGlobalConfig.MODE_MULPIC && mListener != null && mListener.getCheckStatus(pos) && mCheckMark != null) {
                // The check mark sits in the cell's top-right corner.
                canvas.drawBitmap(mCheckMark, r.right - mCheckMark.getWidth(), r.top, mPaint);
            }
            if (mShowSelection && pos == mCurrentSelection) {
                // The frame is drawn in STROKE style, and the paint goes back to FILL so the next
                // cell's gray box is filled.
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(3);
                mPaint.setColor(Color.rgb(0xff, 0xa0, 0x00));
                canvas.drawRect(r, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
            }
        }
    }
}
