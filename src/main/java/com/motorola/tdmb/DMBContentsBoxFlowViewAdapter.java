/*
 * A thread-backed thumbnail loader that subclasses complete by supplying the data set and the
 * decoding. getMiniBitmap and getThumbBitmap ask the subclass for a WorkItem, queue it in
 * mMiniQueue or mQueue, and start the matching worker threads on first use. Each worker takes
 * items from the front of its queue and calls the item's getMiniThumb or getThumbBitmap. It then
 * hands the bitmap to the item's LoadedCallback, either directly or posted through mHandler. In
 * step loading, each delivered mini item is queued again for a full decode. pause, resume and stop
 * coordinate the workers through the volatile mDone and mPause flags and notifyAll on the two
 * queue monitors.
 */
package com.motorola.tdmb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;

public abstract class DMBContentsBoxFlowViewAdapter {
    private static final String TAG = "DMBContentsBoxFlowViewAdapter";

    /**
     * Receives the decoded bitmap together with the item's mBadMini flag for a mini decode, or its
     * mBadThumb flag for a full decode; it runs on the worker thread unless the item asked for a
     * post-back.
     */
    public static interface LoadedCallback {
        public void run(Bitmap b, boolean isBadImage);
    }

    // some working lists
    protected ArrayList<Thread> mDecodeThreads = new ArrayList<Thread>();
    /**
     * Pending full-size decodes, taken from index 0. The list is also the monitor that big workers
     * wait on, and stop() sets mDone while holding it.
     */
    protected ArrayList<WorkItem> mQueue = new ArrayList<WorkItem>();

    protected ArrayList<Thread> mMiniDecodeThreads = new ArrayList<Thread>();
    /**
     * Pending mini decodes, with the same front-first order and wait/notify use as mQueue.
     */
    protected ArrayList<WorkItem> mMiniQueue = new ArrayList<WorkItem>();

    /**
     * Not assigned here; it must be non-null by the time a post-back item finishes decoding, or
     * the worker throws when posting.
     */
    protected Handler mHandler;
    /**
     * Volatile because workers read these flags outside any lock; both flags are shared by the
     * mini and the big workers.
     */
    protected volatile boolean mDone;
    protected volatile boolean mPause;

    /**
     * When true, each mini item whose thumbnail was delivered is forwarded to mQueue for a full
     * decode.
     */
    protected boolean mStepLoading = false;

    protected int mMiniThreadCount = 1;
    protected int mThreadCount = 1;
    protected Bitmap mMissingImageThumbnailBitmap;
    protected Bitmap mMissingVideoThumbnailBitmap;
    protected Bitmap mVideoOverlay;
    protected Bitmap mPlaceholder = null;
    protected Context mContext;
    protected Paint mGridPainter = new Paint();
    /**
     * When non-null, it is drawn over every resized transform result, with bounds reaching 6
     * pixels past each edge.
     */
    protected Drawable mFrameGalleryMask;


    /**
     * Work item for a specific position, decoded by the loader threads
     * and handed to its {@link LoadedCallback} when done.
     */
    protected abstract class WorkItem {
        int mTag;
        /**
         * True routes the callback through mHandler.post instead of calling it on the worker
         * thread.
         */
        boolean mPostBack;
        LoadedCallback mOnLoadedRunnable;
        int mWidth;
        int mHeight;
        /**
         * These flags are passed to the callback; mBadThumb also suppresses the video play overlay
         * in transform.
         */
        boolean mBadMini = false;
        boolean mBadThumb = false;

        @Override
        public abstract int hashCode();

        @Override
        public abstract boolean equals(Object o);

        /**
         * Called on a mini worker thread. A null result drops the item with a log: no callback
         * runs and no step-loading forward happens.
         */
        abstract Bitmap getMiniThumb();

        abstract Bitmap getThumbBitmap();

        /**
         * Returned synchronously from getMiniBitmap while the real decode is still queued.
         */
        abstract Bitmap getPlaceholder(int width, int height);

        /**
         * Decodes each missing-thumbnail bitmap once and caches it in the outer fields. Every
         * caller gets the same instance until recycleBitmaps frees it, so callers must not recycle
         * the result.
         */
        protected Bitmap getErrorBitmap(boolean isVideo) {
            Bitmap b;
            if (isVideo) {
                GLog.e(TAG, "get error bitmap for video");
                if (mMissingVideoThumbnailBitmap == null) {
                    mMissingVideoThumbnailBitmap = DMBContentsBoxBitmapUtil.decodeResource(mContext.getResources(),
                            R.drawable.ic_missing_thumbnail_video);
                }
                b = mMissingVideoThumbnailBitmap;
            } else {
                GLog.e(TAG, "get error bitmap for image");
                if (mMissingImageThumbnailBitmap == null) {
                    mMissingImageThumbnailBitmap = DMBContentsBoxBitmapUtil.decodeResource(mContext.getResources(),
                            R.drawable.ic_missing_thumbnail_picture);
                }
                b = mMissingImageThumbnailBitmap;
            }
            return b;
        }

        /**
         * Resizes to the size this item was created with.
         */
        protected Bitmap transform(Bitmap source, boolean isVideo, boolean keepSize) {
            int targetWidth = mWidth;
            int targetHeight = mHeight;
            return transform(source, isVideo, keepSize, targetWidth, targetHeight);
        }

        /**
         * Returns source itself when it already matches the target. Otherwise it letterboxes (for
         * videos, or for a scale-up with keepSize) or scales and centre-crops, so the result is
         * exactly targetWidth by targetHeight.
         */
        protected Bitmap transform(Bitmap source, boolean isVideo, boolean keepSize, int targetWidth, int targetHeight) {
            Bitmap b2;

            int deltaX = source.getWidth() - targetWidth;
            int deltaY = source.getHeight() - targetHeight;

            if (deltaX == 0 && deltaY == 0) {
                b2 = source;
            } else {
                // A scale-up means the source is smaller in both dimensions. A source that is
                // smaller in only one dimension takes the scaling path unless it is a video.
                boolean scaleUp = deltaX < 0 && deltaY < 0 ? true : false;
                Matrix scaler = new Matrix();
                if (isVideo || (scaleUp && keepSize)) {
                    b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
                    b2.eraseColor(Color.BLACK);
                    Canvas c = new Canvas(b2);
                    //Bitmap contributes part.
                    int deltaXHalf = Math.max(0, deltaX / 2);
                    int deltaYHalf = Math.max(0, deltaY / 2);
                    // For example, a 100x60 source and an 80x80 target give deltaX 20 and deltaY
                    // -20. The crop is src (10,0,90,60), which is 80x60.
                    Rect src = new Rect(
                        deltaXHalf,
                        deltaYHalf,
                        Math.min(targetWidth, source.getWidth()) + deltaXHalf,
                        Math.min(targetHeight, source.getHeight()) + deltaYHalf);
                    //Canvas contributes part.
                    int dstX = (targetWidth - src.width()) / 2;
                    int dstY = (targetHeight - src.height()) / 2;
                    //The dst need contain the src, so just reverse the src.
                    Rect dst = new Rect(
                        dstX,
                        dstY,
                        targetWidth - dstX,
                        targetHeight - dstY
                        );
                    c.drawBitmap(source, src, dst, null);
                    if (isVideo && !mBadThumb) {
                        if (mVideoOverlay == null) {
                            mVideoOverlay = DMBContentsBoxBitmapUtil.decodeResource(mContext.getResources(),
                                    R.drawable.ic_thb_video_play);
                        }
                        int VICwidth = mVideoOverlay.getWidth();
                        int VICheight = mVideoOverlay.getHeight();

                        // The overlay is centred; if it is larger than b2, the offsets go negative
                        // and the canvas clips it.
                        int VICleft = b2.getWidth() / 2 - VICwidth / 2;
                        int VICtop = b2.getHeight() / 2 - VICheight / 2;

                        c.drawBitmap(mVideoOverlay, VICleft, VICtop, null);
                    }
                } else {
                    Bitmap b1;
                    // create a matrix for the transformation
                    float bitmapWidthF = source.getWidth();
                    float bitmapHeightF = source.getHeight();
                    float bitmapAspect = bitmapWidthF / bitmapHeightF;
                    float viewAspect = (float) targetWidth / targetHeight;

                    // A larger bitmap aspect means the source is relatively wider, so the height
                    // is matched and the extra width is cropped. For example, 400x200 into 100x100
                    // scales by 0.5 to 200x100, then crops from x=50.
                    if (bitmapAspect > viewAspect) {
                        float scale = targetHeight / bitmapHeightF;
                        // A scale in [0.9, 1.0] means the source is at most about 11% larger, so
                        // it is used unscaled. By the aspect comparison, both of its dimensions
                        // then still reach the target, so the crop below stays inside it.
                        if (scale < .9F || scale > 1.0F) {
                            scaler.setScale(scale, scale);
                        } else {
                            scaler = null;
                        }
                    } else {
                        // A source that is relatively taller or equal in aspect matches the width
                        // instead, and its surplus height is cropped.
                        float scale = targetWidth / bitmapWidthF;
                        if (scale < .9F || scale > 1.0F) {
                            scaler.setScale(scale, scale);
                        } else {
                            scaler = null;
                        }
                    }

                    if (scaler != null) {
                        // only for values scale < 0.9 or scale > 1.0
                        b1 = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                                source.getHeight(), scaler, true);
                    } else {
                        b1 = source;
                    }

                    int b1w = b1.getWidth();
                    int b1h = b1.getHeight();

                    // The surplus is split evenly, giving a centred crop; after scaling, one axis
                    // has zero surplus.
                    int dx1 = Math.max(0, b1w - targetWidth);
                    int dy1 = Math.max(0, b1h - targetHeight);

                    b2 = Bitmap.createBitmap(b1, dx1 / 2, dy1 / 2,
                            targetWidth, targetHeight);

                    // b1 is only recycled when it is a scaled copy made here, never the caller's
                    // source.
                    if (scaler != null) {
                        // check if we had to create b1
                        DMBContentsBoxBitmapUtil.recycleBitmap(b1);
                    }
                }
                if (mFrameGalleryMask != null) {
                    Canvas mCurCanvas = new Canvas(b2);
                    int w = mCurCanvas.getWidth();
                    int h = mCurCanvas.getHeight();
                    mCurCanvas.drawRect(0, 0, w, h, mGridPainter);
                    mFrameGalleryMask.setBounds(-6, -6, w + 6, h + 6);
                    mFrameGalleryMask.draw(mCurCanvas);
                }
            }

            return b2;
        }
    }

    /**
     * Create a {@link DMBContentsBoxFlowViewAdapter.WorkItem} for a
     * given position. The implementation does not have to store the
     * position, but must implement {@link WorkItem#hashCode()} and
     * {@link WorkItem#equals(Object)} properly, since queued items are
     * matched by equality.
     *
     * @param position position of the data item
     * @return the work item, or null
     */
    abstract WorkItem createWorkItem(int position);

    /**
     * Callers in this class always pass tag 0, so items are matched by the subclass's equals, not
     * by tag.
     */
    abstract WorkItem createWorkItem(int position, int tag, int width, int height, LoadedCallback runable, boolean postBack);

    /**
     * Only sets the flag. Workers test it at the start of each pass, so decodes already under way
     * still deliver their callbacks.
     */
    void pause() {
        GLog.v(TAG, "pause() >>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        mPause = true;
    }

    /**
     * Wakes both waiters on paused flags and waiters on empty queues; a worker whose queue is
     * still empty simply waits again.
     */
    void resume() {
        GLog.v(TAG, "resume() <<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        mPause = false;
        if (mMiniDecodeThreads.size() > 0) {
            synchronized (mMiniQueue) {
                mMiniQueue.notifyAll();
            }
        }

        if (mDecodeThreads.size() > 0) {
            synchronized (mQueue) {
                mQueue.notifyAll();
            }
        }
    }

    /**
     * Stop the underlying threads and clean up.
     */
    void stop() {
        GLog.v(TAG, "stop() >>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // mPause is cleared before waking, so a paused thread does not go back to waiting on its
        // next pass. mDone is set under mQueue, where a mini loader checks it before it starts the
        // big loaders, so none start once stop() has begun.
        synchronized (mQueue) {
            mDone = true;
            mPause = false;
            mQueue.notifyAll();
        }

        // The thread at index 0 is removed only after join returns, so an interrupted join retries
        // the same thread; stop() does not return until every big worker has exited.
        while (mDecodeThreads.size() > 0) {
            Thread t = mDecodeThreads.get(0);
            try {
                t.join();
                mDecodeThreads.remove(0);
            } catch (InterruptedException ie) {
                // Ignore
            }
        }

        // Mini workers are woken only after the big ones have ended. Those waiting on a pause
        // leave the wait because mPause is now false, and those waiting on an empty queue fall
        // through to the mDone check.
        synchronized (mMiniQueue) {
            mMiniQueue.notifyAll();
        }

        while (mMiniDecodeThreads.size() > 0) {
            Thread t = mMiniDecodeThreads.get(0);
            try {
                t.join();
                mMiniDecodeThreads.remove(0);
            } catch (InterruptedException ie) {
                // Ignore
            }
        }
        // The shared bitmaps are freed only after all workers have been joined. Callbacks already
        // posted to mHandler may still run afterwards.
        recycleBitmaps();
    }

    /**
     * Does nothing if mini workers already exist. Otherwise it clears mDone and mPause, which are
     * shared with the big workers, and starts mMiniThreadCount threads.
     */
    void startMini() {
        GLog.v(TAG, "start mini() <<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        synchronized (mMiniDecodeThreads) {
            if (mMiniDecodeThreads.size() > 0) {
                return;
            }

            mDone = false;
            mPause = false;
            for (int i = 0; i < mMiniThreadCount; i++) {
                Thread t = new Thread((new Runnable() {
                    private final String TAG = "Mini-Load-Thread";

                    @Override
                    public void run() {
                        // On exit, the worker clears whatever is left in mMiniQueue, so requests
                        // still pending at stop() are dropped without callbacks.
                        while (!mDone) {
                            synchronized (mMiniQueue) {
                                // Pause is checked only at the top of each pass, so an item
                                // already taken finishes decoding. Only resume() and stop() end
                                // this wait.
                                while (mPause) {
                                    try {
                                        mMiniQueue.wait();
                                    } catch (InterruptedException e) {}
                                }
                            }
                            WorkItem workItem = null;

                            synchronized (mMiniQueue) {
                                if (mMiniQueue.size() > 0) {
                                    workItem = mMiniQueue.remove(0);
                                } else if (!mDone) {
                                    try {
                                        mMiniQueue.wait();
                                    } catch (InterruptedException e) {}
                                }
                            }

                            if (workItem != null) {
                                final Bitmap b = workItem.getMiniThumb();
                                if (b == null) {
                                    GLog.e(TAG, "unable to read mini thumbnail for ");
                                    continue;
                                }
                                if (workItem.mOnLoadedRunnable != null) {
                                    if (workItem.mPostBack) {
                                        // we want this running on the UI thread here
                                        final WorkItem w1 = workItem;
                                        final Bitmap bitmap = b;
                                        // Once stop() has set mDone, post-back results are
                                        // discarded instead of posted, while direct callbacks
                                        // still run.
                                        if (!mDone) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    w1.mOnLoadedRunnable.run(bitmap, w1.mBadMini);
                                                }
                                            });
                                        }
                                    } else {
                                        workItem.mOnLoadedRunnable.run(b, workItem.mBadMini);
                                    }
                                }
                                // In step loading, the same item (matched by equals) is queued for
                                // a full decode after its mini thumbnail is delivered. The big
                                // threads are started if none exist and stop() has not begun.
                                if (mStepLoading) {
                                    // queue the full thumbnail after the mini one
                                    synchronized (mQueue) {
                                        // contains uses the subclass's equals, so a full request
                                        // already queued for the same item is not duplicated. The
                                        // mini item, with its callback and size, is the one that
                                        // gets decoded in full.
                                        if (!mQueue.contains(workItem)) {
                                            mQueue.add(workItem);
                                            mQueue.notifyAll();
                                        }
                                        if (mDecodeThreads.size() == 0 && !mDone) {
                                            startBig();
                                        }
                                    }
                                }
                            }
                        }
                        synchronized (mMiniQueue) {
                            if (mMiniQueue.size() > 0) {
                                mMiniQueue.clear();
                            }
                        }
                    }
                }));
                t.setName(getClass().getSimpleName() + "-Mini-" + i);
                mMiniDecodeThreads.add(t);
                t.start();
            }
        }
    }

    /**
     * Mirrors startMini for the full-size queue. It is called from getThumbBitmap and from mini
     * workers, both while holding mQueue. Clearing the shared mPause also lets paused mini workers
     * leave their wait on their next wake-up.
     */
    void startBig() {

        GLog.v(TAG, "start big() <<<<<<<<<<<<<<<<<<<<<<<<<<<<");

        synchronized (mDecodeThreads) {
            if (mDecodeThreads.size() > 0) {
                return;
            }

            mDone = false;
            mPause = false;
            for (int i = 0; i < mThreadCount; i++) {
                Thread t = new Thread((new Runnable() {
                    private final String TAG = "Image-Load-Thread";

                    @Override
                    public void run() {
                        // Same pass structure as the mini worker, except that nothing is forwarded
                        // after delivery.
                        while (!mDone) {
                            synchronized (mQueue) {
                                while (mPause) {
                                    try {
                                        mQueue.wait();
                                    } catch (InterruptedException e) {}
                                }
                            }
                            WorkItem workItem = null;

                            synchronized (mQueue) {
                                if (mQueue.size() > 0) {
                                    workItem = mQueue.remove(0);
                                } else if (!mDone) {
                                    try {
                                        mQueue.wait();
                                    } catch (InterruptedException e) {}
                                }
                            }

                            if (workItem != null) {
                                final Bitmap b = workItem.getThumbBitmap();

                                if (b == null) {
                                    GLog.e(TAG, "unable to read thumbnail for ");
                                    continue;
                                }

                                if (workItem.mOnLoadedRunnable != null) {
                                    if (workItem.mPostBack) {
                                        // we want this running on the UI thread so
                                        // post it through mHandler
                                        final WorkItem w1 = workItem;
                                        final Bitmap bitmap = b;
                                        if (!mDone) {
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    w1.mOnLoadedRunnable.run(bitmap, w1.mBadThumb);
                                                }
                                            });
                                        }
                                    } else {
                                        workItem.mOnLoadedRunnable.run(b, workItem.mBadThumb);
                                    }
                                }
                            }
                        }
                        // Items still queued when the loop ends are dropped without callbacks.
                        synchronized (mQueue) {
                            if (mQueue.size() > 0) {
                                mQueue.clear();
                            }
                        }
                    }
                }));
                t.setName(getClass().getSimpleName() + "-Big-" + i);
                mDecodeThreads.add(t);
                t.start();
            }
        }
    }

    /**
     * Null or empty check on the data set.
     *
     * @return true if data is empty
     */
    abstract boolean isEmpty();

    /**
     * amount of data
     *
     * @return size
     */
    abstract int getCount();

    /**
     * Retrieve the data object from the data set at index
     *
     * @param index of {@link Object} to return
     * @return {@link Object} at index
     */
    abstract Object getItem(int index);

    /**
     * Remove any queued item which matches tag.
     *
     * @param tag The data object associated with the work item.
     * @return true if the queue had a matching work item.
     */
    boolean cancel(int tag) {
        // Builds a probe item from the tag and removes the entry equal to it from each queue.
        // Items a worker has already taken still complete.
        boolean res = false;
        int existing = -1;
        WorkItem w = createWorkItem(tag);
        // If the subclass cannot build a probe, nothing is cancelled.
        if (w == null) {
            return false;
        }

        synchronized (mMiniQueue) {
            // The enqueue paths skip items already contained, so each queue holds at most one
            // equal entry and a single removal per queue is enough.
            existing = mMiniQueue.indexOf(w);
            if (existing >= 0) {
                mMiniQueue.remove(existing);
                res = true;
            }
        }

        synchronized (mQueue) {
            existing = mQueue.indexOf(w);
            if (existing >= 0) {
                mQueue.remove(existing);
                res = true;
            }
        }

        return res;
    }

    /**
     * Nulls each field after freeing it, so getErrorBitmap and transform decode fresh copies if
     * they are used again.
     */
    protected void recycleBitmaps() {
        if (mMissingImageThumbnailBitmap != null) {
            DMBContentsBoxBitmapUtil.recycleBitmap(mMissingImageThumbnailBitmap);
            mMissingImageThumbnailBitmap = null;
        }
        if (mMissingVideoThumbnailBitmap != null) {
            DMBContentsBoxBitmapUtil.recycleBitmap(mMissingVideoThumbnailBitmap);
            mMissingVideoThumbnailBitmap = null;
        }
        if (mVideoOverlay != null) {
            DMBContentsBoxBitmapUtil.recycleBitmap(mVideoOverlay);
            mVideoOverlay = null;
        }

        if (mPlaceholder != null) {
            DMBContentsBoxBitmapUtil.recycleBitmap(mPlaceholder);
            mPlaceholder = null;
        }
    }

    /**
     * Queues a mini decode and returns the placeholder at once; the decoded bitmap arrives later
     * through runable.
     */
    Bitmap getMiniBitmap(int position, int width, int height, LoadedCallback runable, boolean putToFront, boolean postBack) {
        synchronized (mMiniDecodeThreads) {
            if (mMiniDecodeThreads.size() == 0) {
                startMini();
            }
        }

        WorkItem w = createWorkItem(position, 0, width, height, runable, postBack);

        synchronized (mMiniQueue) {
            // If an equal item is already queued, the new request, with its callback, is discarded
            // unless putToFront. In that case, remove(w) drops the old equal entry and the new
            // item goes to index 0, so the newest callback wins.
            if (mMiniQueue.contains(w)) {
                if (putToFront) {
                    mMiniQueue.remove(w);
                    mMiniQueue.add(0, w);
                }
            } else {
                if (putToFront) {
                    mMiniQueue.add(0, w);
                } else {
                    mMiniQueue.add(w);
                }
                // Notifying only on a fresh add is enough, because a move to the front means the
                // queue was already non-empty.
                mMiniQueue.notifyAll();
            }
        }

        return w.getPlaceholder(width, height);
    }

    /**
     * Same queueing rules as getMiniBitmap, but it returns nothing. The big workers are started
     * while holding mQueue, the lock that stop() takes to set mDone.
     */
    void getThumbBitmap(int position, int width, int height, LoadedCallback runable, boolean putToFront, boolean postBack) {
        synchronized (mQueue) {
            if (mDecodeThreads.size() == 0) {
                startBig();
            }
        }

        WorkItem w = createWorkItem(position, 0, width, height, runable, postBack);

        synchronized (mQueue) {
            if (mQueue.contains(w)) {
                if (putToFront) {
                    mQueue.remove(w);
                    mQueue.add(0, w);
                }
            } else {
                if (putToFront) {
                    mQueue.add(0, w);
                } else {
                    mQueue.add(w);
                }
                mQueue.notifyAll();
            }
        }
    }

}
