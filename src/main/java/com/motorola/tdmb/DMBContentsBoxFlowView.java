/*
 * Shows adapter-supplied bitmaps as a horizontal carousel whose frames sit on an ellipse in the
 * X-Z plane: the nearer a frame is to the horizontal center, the larger its depth Z and the larger
 * it is drawn, and frames with Z at or below zero are hidden. Layout works out the ellipse from
 * the view size, puts the top frame at the center and fills frames outward to the virtual edges.
 * Drags and flings feed trackMotionScroll, which shifts every frame, drops hidden frames and
 * refills the leading side. When movement ends, the deepest frame is snapped to the center and
 * larger thumbnails are requested. FrameManager holds the frames in left-to-right order, and
 * FrameTree sorts them by Z so they draw back to front.
 */
package com.motorola.tdmb;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

public class DMBContentsBoxFlowView extends View implements GestureDetector.OnGestureListener {
	private static final String TAG = "ImageFlowView";

	private static final int INVALID_POSITION = -1;
	public static final int FRAME_SIZE = 300;

	private static final int ARRAY_INITIAL_CAPACITY = 18;
	private static final int ARRAY_CAPACITY_INCREMENT = 9;

	// Coordinates X-Z of the ellipse circle
	private int centerOfOval = 400, ovalXAxis = 400, ovalZAxis = 500;
	/**
	 * Camera depth of the observer; a frame whose Z equals this value gets a zero camera
	 * translation, so it is drawn at its source scale.
	 */
	private float observationDistance = ovalZAxis;
	/**
	 * X range where calculateZ returns a non-negative depth; outside it a frame gets Z of -1 and
	 * is hidden.
	 */
	private int virtualLeftEdge, virtualRightEdge;
	/**
	 * Width and height requested from the adapter for each frame bitmap; computeCoordinates sets
	 * it to the view height minus padding on both sides, e.g. 480 - 20 - 20 = 440.
	 */
	private int frameSize = FRAME_SIZE;

	/**
	 * Horizontal distance between the centers of neighbouring frames when frames are filled in.
	 */
	private int mSpacing = 100;
	private int mPadding = 20;
	/**
	 * Widens the ellipse beyond each side of the view, so frames reach zero depth outside the
	 * visible area instead of at the screen edge.
	 */
	private int mScreenBuffer = 200;
	private int mDepthRatio = 4; // Depth Axis Length equals mDepthRatio times
	// Width Axis Length
	private int mAnimationDuration = 200;
	private int mGravity;

	private boolean mRotative = false;

	private GestureDetector mGestureDetector;

	private static final int PICK_SINGLE = 0;
	private static final int PICK_MULTI = 1;
	/**
	 * Selection mode; under PICK_MULTI a tap toggles the tapped frame's selection, and drawing
	 * shows a check mark on selected frames in either pick mode.
	 */
	int mMode;
	/**
	 * Indexed by adapter position when a frame is built, so it needs an entry for every position
	 * that can become a frame.
	 */
	ArrayList<Boolean> mCheckStatus = null;
	
	/**
	 * Adapter position of the frame hit by the last ACTION_DOWN; it keeps its old value when a
	 * touch misses every frame.
	 */
	private int mClickedImagePos = INVALID_POSITION;

	OnFrameClickListener mOnItemClickListener = null;
	OnFrameOnTopListener mOnItemOnTopListener = null;

	/**
	 * Whether its Scroller is finished is how the whole view decides that no fling or snap
	 * animation is running.
	 */
	private FlingRunnable mFlingRunnable = new FlingRunnable();
	Handler mHandler = new Handler();
	boolean mOnClick = false;
	
	private FrameManager mFrameManager;
	/**
	 * Frame meant to sit at the center; it is reassigned to the frame with the largest Z after
	 * layout and movement, and set ahead of time by scrollToChild.
	 */
	private FrameManager.ImageFrame mTopFrame;
	/**
	 * Frame under the last ACTION_DOWN, or null when the touch missed every frame.
	 */
	private FrameManager.ImageFrame mDownTouchFrame;
	/**
	 * Rectangle reused by pointToPosition for every hit test, so no allocation happens per touch.
	 */
	private Rect mTouchRegion;

	private int viewWidth, viewHeight;
	private boolean mShouldStopFling;
	private boolean mSuppressSelectionChanged;

	public DMBContentsBoxFlowView(Context context) {
		this(context, null);
	}

	public DMBContentsBoxFlowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DMBContentsBoxFlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Get All Custom Attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageFlow, defStyle, 0);

		// A missing attribute reads as -1 and leaves mGravity at its default of 0.
		int gVal = a.getInt(R.styleable.ImageFlow_gravity, -1);
		if (gVal >= 0) {
			mGravity = gVal;
		}
		// Only positive durations replace the 200 ms default used by startUsingDistance.
		int animationDuration = a.getInt(R.styleable.ImageFlow_animationDuration, -1);
		if (animationDuration > 0) {
			setAnimationDuration(animationDuration);
		}
		mSpacing = a.getDimensionPixelSize(R.styleable.ImageFlow_spacing, mSpacing);
		mPadding = a.getDimensionPixelSize(13, mPadding);
		mScreenBuffer = a.getDimensionPixelSize(R.styleable.ImageFlow_screenBuffer, mScreenBuffer);
		mDepthRatio = a.getInt(R.styleable.ImageFlow_depthRatio, mDepthRatio);
		mRotative = a.getBoolean(R.styleable.ImageFlow_rotative, mRotative);
		a.recycle();

		// Long press is enabled so that onLongPress can start the view's long-click handling.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(true);
		mFrameManager = null;
	}

	public int getCount() {
		return (mFrameManager == null || mFrameManager.mAdapter == null) ? 0
				: mFrameManager.mAdapter.getCount();
	}

	/**
	 * Changes only the frames now in the window; frames built later take their state from
	 * mCheckStatus instead.
	 */
	public void setSelectedAll(boolean isAllChecked) {
		if (mFrameManager == null)
			return;
		int frameCount = mFrameManager.mFrameCount;
		FrameManager.ImageFrame f = null;
		for (int index = 0; index < frameCount; index ++) {
			f = mFrameManager.getFrameAt(index);
			f.mSelected = isAllChecked;
		}
		invalidate();
	}
	
	/**
	 * The list is read only when a frame is constructed, so frames already in the window keep
	 * their state until a layout rebuilds them.
	 */
	public void setCheckStatus(ArrayList<Boolean> stats) {
		mCheckStatus = null;
		mCheckStatus = stats;
	}

	public boolean isPickMode() {
		return (mMode == PICK_SINGLE) || (mMode == PICK_MULTI);
	}

	public final int getClickedImageIndex() {
		return mClickedImagePos;
	}
	
	/**
	 * Besides recording the position, this rewrites the resource index of the last touched frame;
	 * if that frame is the top frame, getTopImageIndex then reports the new index too.
	 */
	public void setClickedImageIndex(int index) {
		mClickedImagePos = index;
		if (mDownTouchFrame != null) {
			mDownTouchFrame.mResource = index;
		}
	}

	public final int getTopImageIndex() {
		return (mTopFrame == null) ? -1 : mTopFrame.mResource;
	}
	
	/**
	 * Only frames now in the window are searched; a position outside the window gives false.
	 */
	public final boolean isBadThumb(int resIndex) {
		FrameManager.ImageFrame frame = mFrameManager.findFrameWithRes(resIndex);
		return (frame != null) ? frame.mBadThumb : false;
	}
	/**
	 * Set the animation duration in millis
	 * 
	 * @param animationDurationMillis
	 */
	public void setAnimationDuration(int animationDurationMillis) {
		mAnimationDuration = animationDurationMillis;
	}

	/**
	 * Sets spacing between images in coverflow mode
	 * 
	 * @param spacing
	 *            the spacing between each image is the coverflow mode.
	 */
	public void setSpacing(int spacing) {
		if (mSpacing != spacing) {
			mSpacing = spacing;
			requestLayout();
		}
	}

	/**
	 * Sets gravity of the images in coverflow mode
	 * 
	 * @param gravity
	 *            the gravity describes how each image is placed vertically in
	 *            the coverflow mode
	 */
	public void setGravity(int gravity) {
		if (mGravity != gravity) {
			mGravity = gravity;
			requestLayout();
		}
	}

	/**
	 * Sets whether the images are rotative or not
	 * 
	 * @param rotative
	 *            the images are rotative if set to "true", otherwise the first
	 *            and last images are not connected
	 */
	public void setRotative(boolean rotative) {
		if (mRotative != rotative) {
			mRotative = rotative;
			requestLayout();
		}
	}

	/**
	 * Injects a new image flow adapter to the view
	 * 
	 * @param ia
	 *            the new adapter
	 * @param startPos
	 *            the position of the image shown on top
	 * @return <code>false</code> if the start position was out of bounds,
	 *         <code>true</code> otherwise
	 */
	public boolean setAdapter(DMBFlowAdapter ia, int startPos) {
		// Stops the old adapter and drops its frames before the new adapter is attached.
		if (mFrameManager != null) {
			mFrameManager.finish();
			mFrameManager = null;
		}
		// An empty or null adapter leaves no frame manager, so layout and drawing do nothing, and
		// the call still returns true.
		if (ia != null && !ia.isEmpty()) {
			try {
				mFrameManager = new FrameManager(ia, startPos);
				return true;
			} catch (IndexOutOfBoundsException e) {
				GLog.e(TAG, "Start Pos Out Of Bounds! " + e);
				mFrameManager = new FrameManager(ia, 0);
			} finally {
				requestLayout();
			}
		} else {
			GLog.d(TAG, "sets image flow apater as null");
			return true;
		}
		return false;
	}

	/**
	 * Sets the index of the image being displayed on top
	 * 
	 * @param pos
	 *            the initial position
	 * @return <code>true</code> if set successfully, <code>false</code>
	 *         otherwise
	 */
	public boolean setStartPosition(int pos) {
		if (mFrameManager == null) {
			return false;
		}
		// Takes effect at the next layout, which clears the window and rebuilds it around this
		// position.
		if (pos >= 0 && pos < mFrameManager.mAdapter.getCount()) {
			mFrameManager.mTopImagePosition = pos;
			requestLayout();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether the view can scroll in the given direction
	 * 
	 * @param toLeft
	 * @return true if there is an image to scroll to
	 */
	public boolean canScroll(boolean toLeft) {
		// In rotative mode any non-empty window can scroll. Otherwise the answer depends on the
		// top frame's neighbour, and getNextImageIdFrom/getPrevImageIdFrom also return -1 once
		// every adapter item already has a frame.
		if (mFrameManager == null || mFrameManager.mFrameCount <= 0) {
			return false;
		}

		if (mRotative) {
			return true;
		}

		if (toLeft) {
			int pos = mFrameManager.getNextImageIdFrom(mTopFrame.mResource);
			return pos >= 0;
		}

		int pos = mFrameManager.getPrevImageIdFrom(mTopFrame.mResource);
		return pos >= 0;
	}

	/**
	 * Scroll to the previous image element
	 * 
	 * @return return true if the scroll happens
	 */
	public boolean scrollToPrevious() {
		if (mFrameManager == null) {
			return false;
		}
		// Runs only when no animation is in progress, and steps by array slot (the frame left of
		// the top frame), not by adapter position.
		if (mFlingRunnable.mScroller.isFinished()) {
			int topPos = mFrameManager.indexOfChild(mTopFrame);
			if (mFrameManager.mFrameCount > 0 && topPos > 0) {
				return scrollToChild(mFrameManager.getFrameAt(topPos - 1));
			}
		}
		return false;
	}

	/**
	 * Scroll to the next image element
	 * 
	 * @return return true if the scroll happens
	 */
	public boolean scrollToNext() {
		if (null == mFrameManager) {
			return false;
		}
		if (mFlingRunnable.mScroller.isFinished()) {
			int topPos = mFrameManager.indexOfChild(mTopFrame);
			if (mFrameManager.mFrameCount > 0 && topPos < mFrameManager.mFrameCount - 1) {
				return scrollToChild(mFrameManager.getFrameAt(topPos + 1));
			}
		}
		return false;
	}

	/**
	 * Cancels pending loads and releases the bitmaps of every frame through removeFromArray.
	 */
	private void clearWindow() {
		if (mFrameManager != null && mFrameManager.mFrameCount > 0) {
			mFrameManager.removeAllFromArray();
		}
	}

	/**
	 * Register a callback to be invoked when an image is clicked
	 * 
	 * @param listener
	 *            The callback that will be invoked
	 */
	public void setOnFrameClickListener(OnFrameClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * @return The callback to be invoked with a item in this flow item view is
	 *         clicked
	 */
	public final OnFrameClickListener getOnFrameClickListener() {
		return mOnItemClickListener;
	}

	/**
	 * Fires an image's click event programmatically
	 * 
	 * @param position
	 *            the position of the item in this adapter
	 * @return true if the call assigned to the image and succeeds
	 */
	public boolean performItemClick(int position) {
		if (mFrameManager == null || mFrameManager.mAdapter == null) {
			return false;
		}

		if (position >= 0 && position < mFrameManager.mAdapter.getCount()) {
			// In multi-pick mode the selection is toggled only when the item has a frame in the
			// window; the listener is called either way.
			if (mMode == PICK_MULTI) {
				FrameManager.ImageFrame f = mFrameManager.findFrameWithRes(position);
				if (f != null) {
					f.setSelected(!f.mSelected);
				}
			}
			return callClickListener(position);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns whether a listener was present to receive the click.
	 */
	private boolean callClickListener (int position) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onFrameClick(position);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Register a callback to be invoked when a frame comes to the top
	 * 
	 * @param listener
	 *            The callback that will be invoked
	 */
	public void setOnFrameOnTopListener(OnFrameOnTopListener listener) {
		mOnItemOnTopListener = listener;
	}

	/**
	 * @return The callback to be invoked when a frame comes to the top
	 */
	public final OnFrameOnTopListener getOnFrameOnTopListener() {
		return mOnItemOnTopListener;
	}

	/**
	 * On pause, pause the adapter
	 */
	public void onPause() {
		if (mFrameManager != null) {
			mFrameManager.onPause();
		}
	}

	/**
	 * On resume, resume the adapter
	 */
	public void onResume() {
		if (mFrameManager != null) {
			mFrameManager.onResume();
		}
	}

	/**
	 * Stop the adapter and release the frame manager
	 */
	public void onStop() {
		if (mFrameManager != null) {
			mFrameManager.onStop();
			mFrameManager = null;
		}
	} 

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Need to get width/height
		GLog.i(TAG, "[enter] onLayout!!");
		// No adapter or an empty one means there is nothing to place.
		if (mFrameManager == null || mFrameManager.mAdapter == null
				|| mFrameManager.mAdapter.isEmpty()) {
			return;
		}

		// The window is always rebuilt from scratch, so frames from a previous size or position
		// never survive a layout.
		clearWindow();
		// A portrait or zero-sized view leaves the window empty, and onDraw draws nothing in
		// portrait either.
		if (!computeCoordinates()) {
			GLog.e(TAG, "Still in portrait mode !!!");
			return;
		}

		int midX = centerOfOval;
		int startPos = mFrameManager.mTopImagePosition;

		// The start item is placed exactly at the center, where Z is deepest, and becomes the
		// first frame in the array.
		mTopFrame = mFrameManager.makeAndAddFrame(startPos, midX, true);
		mDownTouchFrame = mTopFrame;

		// The right side must be filled before the left side: fillToRight reads the last array
		// slot and fillToLeft the first, and both begin from the single top frame.
		fillToRight();
		fillToLeft();
		// Picks the frame with the largest Z as top, notifies the on-top listener, and then
		// thumbnails are requested for the new window.
		setSelectionToTopChild();
		onFinishedMovement();
	}

	/**
	 * Example: an 800x480 view with buffer 200 and depth ratio 4 gives center 400, X semi-axis
	 * 600, Z semi-axis 2400, virtual edges -200 and 1000, and frameSize 440.
	 */
	private boolean computeCoordinates() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		
		GLog.d(TAG, "viewWidth=" + viewWidth + " viewHeight=" + viewHeight);
		// Fails for portrait or unmeasured views, leaving the previous geometry in place.
		if (viewHeight > viewWidth || viewHeight == 0 || viewWidth == 0) {
			return false;
		}

		centerOfOval = viewWidth / 2;
		ovalXAxis = viewWidth / 2 + mScreenBuffer;
		ovalZAxis = ovalXAxis * mDepthRatio;
		virtualLeftEdge = centerOfOval - ovalXAxis;
		virtualRightEdge = centerOfOval + ovalXAxis;
		observationDistance = ovalZAxis;
		frameSize = viewHeight - mPadding - mPadding;
		return true;
	}

	/**
	 * Appends frames at mSpacing steps right of the last frame until the next center would reach
	 * the right virtual edge or the last frame lies outside the ellipse. With center 400, spacing
	 * 100 and edge 1000, frames land at 500 through 900, and 1000 stops the loop.
	 */
	private void fillToRight() {
		if (mTopFrame == null) {
			return;
		}

		int numChildren = mFrameManager.mFrameCount;
		FrameManager.ImageFrame nextb = mFrameManager.getFrameAt(numChildren - 1);
		if (nextb == null) {
			return;
		}
		int midX = nextb.midX + mSpacing;
		int newResPos = nextb.mResource;
		float newZ = nextb.Z;
		while (midX < virtualRightEdge && newZ >= 0) {
			int pos_next;
			pos_next = mFrameManager.getNextImageIdFrom(newResPos);
			// A negative id means the adapter is exhausted in non-rotative mode, or every item
			// already has a frame.
			if (pos_next < 0) {
				break;
			}
			nextb = mFrameManager.makeAndAddFrame(pos_next, midX, true);
			if (nextb == null) {
				break;
			}
			newZ = nextb.Z;
			newResPos = pos_next;
			midX = nextb.midX + mSpacing;
		}
		// Records the rightmost adapter position, which getLimitedMotionScrollAmount and
		// detachOffScreenChildren read; if nothing was added it stays the previous rightmost
		// frame.
		mFrameManager.mResOfRightEdge = newResPos;
	}

	/**
	 * Mirror of fillToRight: prepends frames at mSpacing steps left of the first frame, e.g. at
	 * 300 down to -100 for a left edge of -200, then records the leftmost position.
	 */
	private void fillToLeft() {
		if (mTopFrame == null) {
			return;
		}

		FrameManager.ImageFrame nextb = mFrameManager.getFrameAt(0);
		if (nextb == null) {
			return;
		}
		int midX = nextb.midX - mSpacing;
		int newResPos = nextb.mResource;
		float newZ = nextb.Z;
		while (midX > virtualLeftEdge && newZ >= 0) {
			int pos_prev = mFrameManager.getPrevImageIdFrom(newResPos);
			if (pos_prev < 0) {
				break;
			}
			nextb = mFrameManager.makeAndAddFrame(pos_prev, midX, false);
			if (nextb == null) {
				break;
			}
			newZ = nextb.Z;
			newResPos = pos_prev;

			midX = nextb.midX - mSpacing;
		}
		mFrameManager.mResOfLeftEdge = newResPos;
	}

	@Override
	public void onDraw(Canvas canvas) {
		long timeBefore = System.currentTimeMillis();
		// Same portrait check as computeCoordinates, so stale frames are not drawn after a
		// rotation to portrait.
		if (viewHeight <= viewWidth) {
			if (mFrameManager != null) {
				mFrameManager.drawFromTop(canvas);
			}
		}
		@SuppressWarnings("unused")
		long timeAfter = System.currentTimeMillis();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mOnClick = true;
		boolean retValue = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// Release and cancel both trigger snapping, but only when no fling is running; a running
		// fling snaps by itself when it ends.
		if (action == MotionEvent.ACTION_UP) {
			onUp();
		} else if (action == MotionEvent.ACTION_CANCEL) {
			onCancel();
		}
		return retValue;
	}

	void onUp() {
		if (mFlingRunnable.mScroller.isFinished()) {
			if (mTopFrame != null) {
				scrollIntoSlots();
			}
		}
	}

	void onCancel() {
		onUp();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Touching during an animation halts the scroller at once without snapping, so the gesture
		// continues from wherever the frames stopped.
		if (!mFlingRunnable.mScroller.isFinished()) {
			mFlingRunnable.suppressStop(false);
		}
		int touchedFrameIndex = pointToPosition((int)e.getX(), (int)e.getY());
		// A valid hit records both the frame and its adapter position; returning false for a miss
		// makes the detector ignore the rest of the gesture.
		if (touchedFrameIndex >= 0 && touchedFrameIndex < mFrameManager.mFrameCount) {
			mDownTouchFrame = mFrameManager.getFrameAt(touchedFrameIndex);
			mClickedImagePos = mDownTouchFrame.mResource;
			return true;
		} else {
			mDownTouchFrame = null;
			return false;
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mFlingRunnable.mScroller.isFinished()) {
			// With no animation running, a tap on the top frame (or on any frame in multi-pick
			// mode) counts as a click and toggles the selection in multi-pick mode. A tap on any
			// other frame animates that frame to the center instead.
			if (mDownTouchFrame == mTopFrame || mMode == PICK_MULTI) {
				if (mDownTouchFrame != null) {
					if (mMode == PICK_MULTI) {
						mDownTouchFrame.setSelected(!mDownTouchFrame.mSelected);
					}
					callClickListener(mDownTouchFrame.mResource);
					return false;
				}
			} else {
				scrollToChild(mDownTouchFrame);
				return false;
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Long presses are ignored in either pick mode, and otherwise only count when they land on
		// a frame.
		if (isPickMode()){
			return;
		}
		int pos = pointToPosition((int)e.getX(), (int)e.getY());
		if (pos != INVALID_POSITION) {
			performLongClick();
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mFrameManager == null) {
			return false;
		}
		// Dragging is disabled when every adapter item already has a frame.
		if (mFrameManager.mFrameCount == mFrameManager.mAdapter.getCount()) {
			return false;
		}
		if (mSuppressSelectionChanged) {
			mSuppressSelectionChanged = false;
		}
		// The detector reports distanceX as previous minus current position, so it is negated: a
		// finger moving left gives a negative delta and moves the frames left.
		trackMotionScroll(-1 * (int) distanceX);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The velocity is negated to match trackMotionScroll, where a positive delta moves frames
		// to the right.
		mSuppressSelectionChanged = true;
		mFlingRunnable.startUsingVelocity(-(int) velocityX);
		return true;
	}

	private void onFinishedMovement() {
		GLog.i(TAG, "onFinishedMovement");
		if (mSuppressSelectionChanged) {
			mSuppressSelectionChanged = false;
		}
		// Thumbnails are requested only for frames in the current window, once movement has
		// stopped, so they are not loaded for every frame passed during a fling.
		if (mFrameManager == null || mFrameManager.mAdapter.isEmpty()) {
			return;
		}
		mFrameManager.loadBigmaps();
	}

	void trackMotionScroll(int deltaX) {
		// Frames may be emptied by detachOffScreenChildren or onLayout, so this is checked before
		// any offsets are applied.
		if (mFrameManager.mFrameCount == 0) {
			return;
		}
		if (deltaX == 0) {
			return;
		}
		boolean toLeft = (deltaX < 0);

		// Edge limiting applies when the carousel does not wrap, or when it wraps but every item
		// is already shown, since wrapping then has no new frame to bring in.
		int limitedDeltaX = (!mRotative || mFrameManager.allItemsDisplayed()) ?
				getLimitedMotionScrollAmount(toLeft, deltaX) : deltaX;
		// The move is applied only when the limit left it unchanged; any clamped delta ends the
		// movement with no offset at all.
		if (limitedDeltaX == deltaX) {
			offsetAllChildren(limitedDeltaX);
			detachOffScreenChildren(toLeft);

			// Every frame went off screen (a large fling step), so layout rebuilds the window
			// around the mTopImagePosition set by detachOffScreenChildren.
			if (mFrameManager.mFrameCount == 0) {
				requestLayout();
				return;
			}
			// Frames moving left expose space on the right, so new frames are appended on that
			// side.
			if (toLeft) {
				fillToRight();
			} else {
				fillToLeft();
			}
			invalidate();
		} else {
			// Reached an edge: stop moving
			mFlingRunnable.endFling(false);
			onFinishedMovement();
		}
	}

	/**
	 * Applies only when the outermost frame on the leading side holds the adapter's first or last
	 * item. Example: moving left with the last item at midX 600 and center 400 gives a difference
	 * of -200, so a delta of -300 becomes -200. If that frame has already reached the center, a
	 * fixed 10 in the moving direction is returned.
	 */
	int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
		int extremeItemPosition = 0;
		int extremeFramePosition = INVALID_POSITION;
		FrameManager.ImageFrame extremeFrame;
		int itemCount = mFrameManager.mAdapter.getCount();

		if (motionToLeft) {
			extremeItemPosition = itemCount - 1;
			extremeFramePosition = mFrameManager.mResOfRightEdge;
			extremeFrame = mFrameManager.getFrameAt(mFrameManager.mFrameCount - 1);
		} else {
			extremeItemPosition = 0;
			extremeFramePosition = mFrameManager.mResOfLeftEdge;
			extremeFrame = mFrameManager.getFrameAt(0);
		}

		if (extremeItemPosition == extremeFramePosition) {
			int extremeFrameCenter = extremeFrame.midX;
			if (motionToLeft) {
				if (extremeFrameCenter <= centerOfOval) {
					return -10;
				}
			} else {
				if (extremeFrameCenter >= centerOfOval) {
					return 10;
				}
			}
			int centerDifference = centerOfOval - extremeFrameCenter;

			deltaX = motionToLeft
					? Math.max(centerDifference, deltaX) : Math.min(centerDifference, deltaX);
		}
		return deltaX;
	}

	/**
	 * Each frame moves independently; a frame pushed outside the ellipse becomes hidden but keeps
	 * its previous midX and Z.
	 */
	private void offsetAllChildren(int delta_X) {
		int numChildren = mFrameManager.mFrameCount;
		for (int i = numChildren - 1; i >= 0; --i) {
			FrameManager.ImageFrame ob = mFrameManager.getFrameAt(i);
			if (!ob.moveDeltaX(delta_X)) {
			}
		}
	}

	/**
	 * Counts hidden frames from the trailing end only, stopping at the first visible one. Example:
	 * moving left over five frames with slots 0 and 1 hidden removes two from slot 0; moving right
	 * with slots 3 and 4 hidden removes two starting at slot 3.
	 */
	private void detachOffScreenChildren(boolean toLeft) {
		int numChildren = mFrameManager.mFrameCount;
		int startIndexOfRemove = 0;
		int countOfRemove = 0;
		FrameManager.ImageFrame b;
		if (toLeft) {
			for (int i = 0; i < numChildren; ++i) {
				b = mFrameManager.getFrameAt(i);
				if (b.mVisible) {
					break;
				}
				++countOfRemove;
			}
		} else {
			for (int i = numChildren - 1; i >= 0; --i) {
				b = mFrameManager.getFrameAt(i);
				if (b.mVisible) {
					break;
				}
				startIndexOfRemove = i;
				++countOfRemove;
			}
		}

		// When every frame is hidden, the next layout starts from the edge item on the leading
		// side.
		if (countOfRemove == numChildren) {
			if (toLeft) {
				mFrameManager.mTopImagePosition = mFrameManager.mResOfRightEdge;
			} else {
				mFrameManager.mTopImagePosition = mFrameManager.mResOfLeftEdge;
			}
		}

		if (countOfRemove > 0) {
			mFrameManager.removeFromArray(startIndexOfRemove, countOfRemove);
		}
	}

	/**
	 * Drives both flings and fixed-distance snaps by reposting itself on the view each frame and
	 * feeding the scroller's x change to trackMotionScroll.
	 */
	private class FlingRunnable implements Runnable {
		private int mLastFlingX;
		Scroller mScroller = new Scroller(getContext());
		boolean breaked = false;

		private void startCommon() {
			// Drops any pending step so that two animations never run at once.
			removeCallbacks(this);
		}

		public void startUsingVelocity(int initialVelocity) {
			if (initialVelocity == 0) {
				return;
			}
			startCommon();

			int velocity = initialVelocity;

			// Velocity is clamped to ±1500 pixels per second before the fling starts.
			if (velocity > 1500) {
				velocity = 1500;
			} else if (velocity < -1500) {
				velocity = -1500;
			}

			mLastFlingX = 0;

			// A negative fling starts at Integer.MAX_VALUE so the scroller's x can decrease while
			// staying inside its 0..Integer.MAX_VALUE range.
			if (velocity < 0) {
				mLastFlingX = Integer.MAX_VALUE;
			}
			mScroller.fling(mLastFlingX, 0, velocity, 0, 0, Integer.MAX_VALUE, 0, 0);
			post(this);
		}

		public void startUsingDistance(int distance) {
			if (distance == 0) {
				return;
			}
			startCommon();
			mLastFlingX = 0;
			// Scrolls x from 0 to -distance, so the summed deltas (last x minus current x) equal
			// distance; e.g. distance 150 moves the frames 150 pixels right.
			mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
			post(this);
		}

		public void stop(boolean scrollIntoSlots) {
			removeCallbacks(this);
			breaked = false;
			endFling(scrollIntoSlots);
		}

		/**
		 * Same as stop but marks the fling as interrupted; onDown uses it without snapping.
		 */
		public void suppressStop(boolean scrollIntoSlots) {
			removeCallbacks(this);
			breaked = true;
			endFling(scrollIntoSlots);
		}

		/**
		 * Forcing the scroller finished is what lets the tap, snap and scrollTo methods see the
		 * view as idle again.
		 */
		private void endFling(boolean scrollIntoSlots) {
			mScroller.forceFinished(true);
			if (scrollIntoSlots) {
				scrollIntoSlots();
			}
		}

		@Override
		public void run() {
			if (mFrameManager == null) {
				return;
			}
			if (mFrameManager.mFrameCount == 0) {
				endFling(false);
				return;
			}
			mShouldStopFling = false;

			final Scroller scroller = mScroller;
			boolean more = scroller.computeScrollOffset();
			final int x = scroller.getCurrX();
			// Positive delta moves frames right; each step is capped just under one view width.
			int delta = mLastFlingX - x;
			if (delta > 0) {
				delta = Math.min(viewWidth - 1, delta);
			} else {
				delta = Math.max(-(viewWidth - 1), delta);
			}
			trackMotionScroll(delta);
			// When the scroll ends, snapping centers the deepest frame, or loads thumbnails if it
			// is already centered.
			if (!more || mShouldStopFling) {
				endFling(true);
			} else {
				mLastFlingX = x;
				post(this);
			}
		}
	}

	private void setSelectionToTopChild() {
		if (mFrameManager == null) {
			return;
		}
		// Returns -1 for an empty window, in which case the previous mTopFrame is kept.
		int topFrameIndex = mFrameManager.getTopFrameIndex();
		if (topFrameIndex >= 0) {
			mTopFrame = mFrameManager.getFrameAt(topFrameIndex);
		}
		if (mOnItemOnTopListener != null && mTopFrame != null) {
			// The listener is posted so it runs after the current layout or scroll step; it reads
			// mTopFrame when it runs, so it reports the top frame at that moment.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOnItemOnTopListener != null) {
						mOnItemOnTopListener.onFrameOnTop(mTopFrame.mResource);
					}
				}
			});
		}
	}

	private boolean scrollToChild(FrameManager.ImageFrame child) {
		if (child == null) {
			return false;
		}else {
			// Positive when the child is left of center, so the frames move right by that amount.
			int distance = centerOfOval - child.midX;

			mFlingRunnable.startUsingDistance(distance);
			// Set before the animation runs; at the end scrollIntoSlots picks the top frame again
			// by depth.
			mTopFrame = child;
			return true;
		}
	}

	/**
	 * Chooses the deepest frame and animates it to the exact center, which in turn snaps again
	 * when it finishes; only an already centered frame ends the movement.
	 */
	private void scrollIntoSlots() {
		if (mFrameManager == null) {
			return;
		}
		setSelectionToTopChild();
		if (mFrameManager.mFrameCount != 0 && mTopFrame != null) {
			int selectedCenter = mTopFrame.midX;
			int scrollAmount = centerOfOval - selectedCenter;

			if (scrollAmount != 0) {
				mFlingRunnable.startUsingDistance(scrollAmount);
			} else {
				onFinishedMovement();
			}
		}
	}

	/**
	 * Finds the index of the frame containing the given point. Frames right of
	 * the center are searched from the first one, then all frames are searched
	 * from the last one.
	 */
	private int pointToPosition(int x, int y) {
		if (mFrameManager == null) {
			return INVALID_POSITION;
		}
		// The rectangle is allocated on first use and reused afterwards.
		Rect hitRect = mTouchRegion;
		if (hitRect == null) {
			mTouchRegion = new Rect();
			hitRect = mTouchRegion;
		}
		int count = mFrameManager.mFrameCount;
		if (x > centerOfOval) {
			for (int idx = 0; idx < count; idx++) {
				FrameManager.ImageFrame f = mFrameManager.getFrameAt(idx);
				f.getHitRect(hitRect);
				if (hitRect.contains(x, y)) {
					return idx;
				}
			}
		}
		for (int idx = count - 1; idx >= 0; idx--) {
			FrameManager.ImageFrame f = mFrameManager.getFrameAt(idx);
			f.getHitRect(hitRect);
			if (hitRect.contains(x, y)) {
				return idx;
			}
		}
		return INVALID_POSITION;
	}

	/**
	 * Holds the window of live frames in left-to-right array order, plus the adapter and edge
	 * bookkeeping; mFrameCount slots are in use and the rest stay null.
	 */
	class FrameManager {
		private final String TAG = "FrameManager";

		DMBFlowAdapter mAdapter;
		private ImageFrame[] mWindowFrames;
		Drawable mChecker = null;	
		int mFrameCount;
		int mTopImagePosition;
		int mResOfLeftEdge;
		int mResOfRightEdge;
		
		public FrameManager(DMBFlowAdapter adapter, int startPos) {
			// Rejecting a bad start position lets setAdapter fall back to position 0.
			if ((startPos < 0) || (startPos >= adapter.getCount())) {
				throw new IndexOutOfBoundsException("index=" + startPos
						+ " is out of bound of adapter!");
			}
			mAdapter = adapter;
			int adapterSize = mAdapter.getCount();
			// The array starts at no more than 18 slots and grows by 9 when full.
			int capacity = Math.min(adapterSize, ARRAY_INITIAL_CAPACITY);
			mWindowFrames = new ImageFrame[capacity];
			mFrameCount = 0;
			mTopImagePosition = startPos;
		}

		public void onPause() {
			if (mAdapter != null) {
				mAdapter.pause();
			}
		}

		public void onResume() {
			if (mAdapter != null) {
				mAdapter.resume();
			}
		}

		public void onStop() {
			if (mAdapter != null) {
				mAdapter.stop();
			}
		}

		/**
		 * Releases every frame's bitmaps and pending loads before stopping the adapter.
		 */
		void finish() {
			removeAllFromArray();
			onStop();
		}

		/**
		 * Appends when the flag is true, otherwise inserts at slot 0; the frame's position and
		 * depth are fixed by the midX passed in.
		 */
		ImageFrame makeAndAddFrame(int resIndex, int midX, boolean fromLeft) {
			ImageFrame nb = null;
			nb = new ImageFrame(resIndex, midX);
			if (nb != null) {
				mFrameManager.addInArray(nb, (fromLeft ? -1 : 0));
			}
			return nb;
		}

		/*****************************************************************************
		 * ImageFrame class *
		 ****************************************************************************/
		class ImageFrame {
			/**
			 * mContent moves from BLANK to MINI when the small bitmap arrives, and to THUMBNAIL
			 * when the larger one arrives; only sources delivered through these callbacks are
			 * recycled by this class.
			 */
			private static final int BLANK = 0;
			private static final int MINI = 1;
			private static final int THUMBNAIL = 2;
			private static final String TAG = "ImageFrame";

			boolean mSelected = false;
			boolean mBadThumb = false;
			/**
			 * Depth on the ellipse; larger means nearer the viewer and drawn later, on top.
			 */
			float Z;
			int midX, midY;
			int width, height;
			/**
			 * Screen bounds of the scaled bitmap, centered on midX/midY; used for hit testing and
			 * drawing.
			 */
			int leftX, rightX, topY, bottomY;
			boolean mVisible;
			Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix mMatrix = new Matrix();
			/**
			 * Unscaled bitmap from the adapter; mDisplay is the copy transformed by mMatrix and is
			 * null while the frame is hidden.
			 */
			Bitmap mSource;
			Bitmap mDisplay;
			/**
			 * Adapter position shown by this frame; equality and hashing use it.
			 */
			int mResource;
			int mContent;

			ImageFrame(int r, int x) {
				// Calculate and set the Z-Axis value and the visibility
				midX = x;
				midY = calculateY(midX);
				Z = calculateZ(midX);
				if (Z <= 0) {
					mVisible = false;
				} else {
					mVisible = true;
				}
				// Calculate and set the Matrix to get new bitmap
				setScaleMatrix();
				mResource = r;
				// The adapter's immediate return value becomes the source while content is BLANK;
				// a later callback replaces it.
				mSource = loadMinimap();
				mContent = BLANK;

				if (mVisible) {
					// scaleDisplay needs a non-null source, so the adapter must return a bitmap
					// here for visible frames.
					scaleDisplay();
				} else {
					mDisplay = null;
				}

				if (mCheckStatus != null) {
					mSelected = mCheckStatus.get(mResource);
				}

			}

			/**
			 * Returns true only when the frame moved and stayed inside the ellipse. Its display
			 * bitmap is always released first, and a hidden frame keeps its old position and
			 * depth.
			 */
			public boolean moveDeltaX(int delta_X) {
				int newMX = calculateX(delta_X);
				if (newMX == midX) {
					return false;
				}

				float newZ = calculateZ(newMX);

				if (mDisplay != null) {
					DMBContentsBoxBitmapUtil.recycleBitmap(mDisplay);
					mDisplay = null;
				}

				if (newZ <= 0) {
					mVisible = false;
					return false;
				} else {
					mVisible = true;
					midX = newMX;
					Z = newZ;
					setScaleMatrix();
					scaleDisplay();
					return true;
				}
			}

			/**
			 * Example: a 440x440 source scaled down to 380x380 with midX 700 and midY 240 gives
			 * bounds 510..890 by 50..430.
			 */
			private boolean scaleDisplay() {
				mDisplay = Bitmap.createBitmap(mSource, 0, 0, mSource.getWidth(), mSource.
				getHeight(), mMatrix, false);
				width = mDisplay.getWidth();
				height = mDisplay.getHeight();

				leftX = midX - width / 2;
				rightX = leftX + width;
				topY = midY - height / 2;
				bottomY = topY + height;
				return true;
			}

			public void getHitRect(Rect outRect) {
				outRect.set(leftX, topY, rightX, bottomY);
			}

			public void setSelected(boolean isSelected) {
				mSelected = isSelected;
				invalidate();
			}

			private int calculateX(int delta_X) {
				return midX + delta_X;
			}

			private int calculateY(int X) {
				// Every frame is centered at half the view height.
				int Y = viewHeight / 2;
				switch (mGravity) {
				}
				return Y;
			}

			/**
			 * Z = sqrt(a² - a²·dx²/b²), with a the Z semi-axis and b the X semi-axis. For center
			 * 400, b 600 and a 2400: X 400 gives 2400, X 700 gives about 2078, X 1000 gives 0, and
			 * anything outside the edges gives -1.
			 */
			private float calculateZ(int X) {
				if (X >= virtualLeftEdge && X <= virtualRightEdge) {
					long deltaX = (X - centerOfOval) * (X - centerOfOval);
					long fza = ovalZAxis * ovalZAxis;
					long fxa = ovalXAxis * ovalXAxis;
					float fs = FloatMath.sqrt(fza - (fza * deltaX) / fxa);
					return fs;
				} else {
					return -1;
				}
			}

			/**
			 * Translates along the camera's z axis by observationDistance minus Z: zero at the
			 * center, growing toward the sides, so off-center frames come out smaller.
			 */
			private void setScaleMatrix() {
			    Camera mCamera = new Camera();
			    mCamera.translate(0.0f, 0.0f, observationDistance - Z);
			    mCamera.getMatrix(mMatrix);
			}

			private void setPaint() {
			}

			Bitmap loadMinimap() {
				// The callback may run after the frame has moved or changed, so it locks the frame
				// and applies the bitmap only while no bitmap from a callback has been stored yet;
				// a small bitmap never replaces a thumbnail.
				DMBContentsBoxFlowViewAdapter.LoadedCallback callback = new DMBContentsBoxFlowViewAdapter.LoadedCallback() {
					@Override
					public void run(Bitmap source, boolean isBad) {
						if (source == null) {
							GLog.e(TAG, "CAN NOT GET BITMAP!!!");
							return;
						}
						synchronized (ImageFrame.this) {
							if (mContent == BLANK) {
								if (mDisplay != null) {
								    DMBContentsBoxBitmapUtil.recycleBitmap(mDisplay);
								}
								mDisplay = null;
								mSource = source;
								mBadThumb = isBad;
								mContent = MINI;
								// postInvalidate is used because it may be called from any thread.
								if (mVisible) {
									scaleDisplay();
									postInvalidate();
								} else {
									mDisplay = null;
								}
							}
						}
					}
				};
				return mAdapter.getMiniBitmap(mResource, frameSize, frameSize, callback,
						mVisible, true);
			}

			void loadBigmap() {
				// Replaces whatever source the frame holds with the thumbnail, recycling the old
				// source only if a callback delivered it.
				DMBContentsBoxFlowViewAdapter.LoadedCallback callback = new DMBContentsBoxFlowViewAdapter.LoadedCallback() {
					@Override
					public void run(Bitmap source, boolean isBad) {
						if (source == null) {
							GLog.e(TAG, "CAN NOT GET BITMAP!!!");
							return;
						}
						synchronized (ImageFrame.this) {
							if (mDisplay != null) {
							    DMBContentsBoxBitmapUtil.recycleBitmap(mDisplay);
							    mDisplay = null;
							}
							mDisplay = null;
							if(mSource != null && mContent != BLANK){
								DMBContentsBoxBitmapUtil.recycleBitmap(mSource);
							}
							mSource = source;
							mBadThumb = isBad;
							mContent = THUMBNAIL;

							if (mVisible) {
								scaleDisplay();
								postInvalidate();
							} else {
								mDisplay = null;
							}
						}
					}
				};
				mAdapter.getThumbBitmap(mResource, frameSize, frameSize, callback, mVisible, true);
			}

			@Override
			public boolean equals(Object obj) {
				// Frames are equal when they show the same adapter position, whatever their place
				// on screen.
				if (obj.getClass() != ImageFrame.class) {
					return false;
				}
				ImageFrame ibobj = (ImageFrame) obj;
				return (ibobj.mResource == mResource);
			}

			@Override
			public int hashCode() {
				return mResource;
			}
		}

		/*****************************************************************************
		 * Frame Operations *
		 ****************************************************************************/
		void loadBigmaps() {
			// Requests a thumbnail for each frame that does not yet have one, including hidden
			// frames.
			int count = mFrameCount;
			for (int idx = 0; idx < count; idx++) {
				ImageFrame f = mWindowFrames[idx];
				if (f.mContent == ImageFrame.THUMBNAIL) {
					continue;
				}
				GLog.i(TAG, "loadBigmaps");
				f.loadBigmap();
			}
		}

		/**
		 * Cancels loads only for frames holding the small bitmap, whose thumbnail request may
		 * still be pending.
		 */
		void cancelLoadingBigmaps() {
			GLog.i(TAG, "cancelLoadingBigmaps");
			int count = mFrameCount;
			for (int idx = 0; idx < count; idx++) {
				ImageFrame f = mWindowFrames[idx];
				if (f.mContent != ImageFrame.MINI) {
					continue;
				}
				mAdapter.cancel(f.mResource);
			}
		}

		/**
		 * Example with 5 items and j = 4: rotative mode wraps to 0 and non-rotative mode gives -1.
		 * Both modes give -1 once every item has a frame, so no item appears twice.
		 */
		int getNextImageIdFrom(int j) {
			if (mAdapter.getCount() <= mFrameCount) {
				return -1;
			} else if (mRotative) {
				return (j != mAdapter.getCount() - 1) ? j + 1 : 0;
			} else {
				return (j + 1 < mAdapter.getCount()) ? j + 1 : -1;
			}
		}

		int getPrevImageIdFrom(int j) {
			if (mAdapter.getCount() <= mFrameCount) {
				return -1;
			} else if (mRotative) {
				return (j != 0) ? j - 1 : mAdapter.getCount() - 1;
			} else {
				return (j - 1 >= 0) ? j - 1 : -1;
			}
		}

		boolean allItemsDisplayed() {
			// True when the window holds at least as many frames as the adapter has items.
			if (mAdapter.getCount() <= mFrameCount) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Gives null for any index outside the array; slots at or beyond mFrameCount are null as
		 * well.
		 */
		ImageFrame getFrameAt(int i) {
			ImageFrame b = null;
			try {
				b = mWindowFrames[i];
			} catch (IndexOutOfBoundsException e) {
				b = null;
			}
			return b;
		}

		/**
		 * Linear search over the live frames; returns the first one showing the position, or null.
		 */
		ImageFrame findFrameWithRes(int resid) {
			ImageFrame b = null;
			int count = mFrameCount;
			for (int idx = 0; idx < count; idx++) {
				b = mWindowFrames[idx];
				if (b.mResource == resid) {
					return b;
				}
			}
			return null;
		}

		/**
		 * Compares by identity, not by equals, and gives -1 when the frame is not in the window.
		 */
		int indexOfChild(ImageFrame child) {
			final int count = mFrameCount;
			final ImageFrame[] children = mWindowFrames;

			for (int i = 0; i < count; i++) {
				if (children[i] == child) {
					return i;
				}
			}
			return -1;
		}

		void drawFromTop(Canvas canvas) {
			// Visible frames go into a tree ordered by Z, and an in-order walk draws the
			// shallowest first, so the center frame ends up painted over its neighbours.
			FrameTree sortTree = new FrameTree(canvas);
			for (int idx = DMBContentsBoxFlowView.this.mFrameManager.mFrameCount - 1; idx >= 0;
					idx -- ) {
				FrameManager.ImageFrame ob = getFrameAt(idx);
				if (ob.mVisible) {
					sortTree.insert(idx);
				}
			}
			sortTree.inorderDraw(sortTree.root);
		}

		int getTopFrameIndex() {
			// Includes hidden frames and returns the one with the largest Z. Equal depths go to
			// the right, so among ties the frame inserted last (the lowest array index) wins.
			FrameTree sortTree = new FrameTree();
			for (int idx = mFrameCount - 1; idx >= 0; idx-- ) {
				sortTree.insert(idx);
			}
			return sortTree.getLastNode();
		}

		/*****************************************************************************
		 * Frame Array Operations *
		 ****************************************************************************/
		void addInArray(ImageFrame child, int index) {
			// A negative index means append. Example: a full 18-slot array grows to 27 slots
			// before the frame is stored at slot 18.
			if (index < 0) {
				index = mFrameCount;
			}
			ImageFrame[] children = mWindowFrames;
			final int count = mFrameCount;
			final int size = children.length;

			if (index == count) {
				if (size == count) {
					mWindowFrames = new ImageFrame[size + ARRAY_CAPACITY_INCREMENT];
					System.arraycopy(children, 0, mWindowFrames, 0, size);
					children = mWindowFrames;
				}

				children[mFrameCount++] = child;
			} else if (index < count) {
				if (size == count) {
					mWindowFrames = new ImageFrame[size + ARRAY_CAPACITY_INCREMENT];
					System.arraycopy(children, 0, mWindowFrames, 0, index);
					System.arraycopy(children, index, mWindowFrames, index + 1, count - index);
					children = mWindowFrames;
				} else {
					// Shifts the tail one slot right in place to open the insert slot.
					System.arraycopy(children, index, children, index + 1, count - index);
				}

				children[index] = child;

				mFrameCount++;
			} else {
				throw new IndexOutOfBoundsException("index=" + index + " count=" + count);
			}
		}

		/**
		 * Cancels the frame's load and releases its bitmaps before closing the gap and clearing
		 * the freed last slot.
		 */
		void removeFromArray(int index) {
			final ImageFrame[] children = mWindowFrames;
			final int count = mFrameCount;
			if (index < 0 || index >= count) {
				throw new IndexOutOfBoundsException();
			}
			if (children != null) {
				final ImageFrame b = children[index];
				mAdapter.cancel(b.mResource);
				if (b.mContent != ImageFrame.BLANK) {
					DMBContentsBoxBitmapUtil.recycleBitmap(b.mSource);
				}
				if (b.mDisplay != null) {
					DMBContentsBoxBitmapUtil.recycleBitmap(b.mDisplay);
					b.mDisplay = null;
				}
				if (index == count - 1) {
					children[--mFrameCount] = null;
				} else if (index >= 0 && index < count) {
					System.arraycopy(children, index + 1, children, index, count - index - 1);
					children[--mFrameCount] = null;
				}
			}
		}

		/**
		 * The range is clipped to the live frames. Example: six frames with start 1 and count 2
		 * give end 3; slots 3..5 shift to 1..3, slots 4 and 5 are cleared, and the count becomes
		 * 4.
		 */
		void removeFromArray(int start, int count) {
			final ImageFrame[] children = mWindowFrames;
			final int childrenCount = mFrameCount;
			start = Math.max(0, start);
			int end = Math.min(childrenCount, start + count);
			if (start == end) {
				return;
			}
			int i;
			for (i = start; i < end; i++) {
				final ImageFrame b = children[i];
				mAdapter.cancel(b.mResource);
				// A source still at BLANK came from the adapter's direct return value and is not
				// recycled here.
				if (b.mContent != ImageFrame.BLANK) {
					DMBContentsBoxBitmapUtil.recycleBitmap(b.mSource);
				}
				if (b.mDisplay != null) {
					DMBContentsBoxBitmapUtil.recycleBitmap(b.mDisplay);
					b.mDisplay = null;
				}
				// When the range reaches the end, the slots are cleared in the loop because no
				// shift follows.
				if (end == childrenCount) {
					children[i] = null;
				}
			}
			if (end != childrenCount) {
				final int delta = end - start;
				System.arraycopy(children, end, children, start, childrenCount - end);
				for (i = childrenCount - delta; i < childrenCount; i++) {
					children[i] = null;
				}
			}
			mFrameCount -= end - start;
		}

		void removeAllFromArray() {
			removeFromArray(0, mFrameCount);
		}

		Drawable getCheckerDrawable() {
			if (mChecker == null) {
				// Loaded once and shared by all frames for the selection mark.
				mChecker = DMBContentsBoxFlowView.this.getResources().getDrawable(R.drawable.ic_btn_selected);
			}
			return mChecker;
		}

		/*****************************************************************************
		 * FrameTree class *
		 ****************************************************************************/
		class FrameTree {
			private final String TAG = "SortTree";

			/**
			 * Set only for drawing trees; trees used for picking the top frame never draw.
			 */
			Canvas mCanvas;
			Node root;
			/**
			 * Track the shallowest and deepest nodes as they are inserted.
			 */
			Node leftLeaf, rightLeaf;

			public FrameTree() {
				mCanvas = null;
				root = null;
				leftLeaf = null;
				rightLeaf = null;
			}

			public FrameTree(Canvas canvas) {
				mCanvas = canvas;
				root = null;
				leftLeaf = null;
				rightLeaf = null;
			}

			/*****************************************************************************
			 * Tree Node *
			 ****************************************************************************/
			class Node {
				int dataId;
				Node leftchild;
				Node rightchild;

				Node(int id) {
					dataId = id;
				}
			}

			/*****************************************************************************
			 * Tree Operations *
			 ****************************************************************************/
			void insert(int data) {
				// Nodes store array indices and compare frame Z values at insert time, so frames
				// must not move while a tree is in use. Smaller Z goes left and equal or larger Z
				// goes right.
				Node newnode = new Node(data);

				if (root != null) {
					Node current = root;
					Node parent;
					while (true) {
						parent = current;
						FrameManager.ImageFrame nib = getFrameAt(data);
						FrameManager.ImageFrame cib = getFrameAt(current.dataId);
						if (nib.Z < cib.Z) {
							current = current.leftchild;
							if (current == null) {
								parent.leftchild = newnode;
								FrameManager.ImageFrame lib = getFrameAt(leftLeaf.dataId);
								if (nib.Z < lib.Z) {
									leftLeaf = newnode;
								}
								return;
							}
						} else {
							current = current.rightchild;
							if (current == null) {
								parent.rightchild = newnode;
								FrameManager.ImageFrame rib = getFrameAt(rightLeaf.dataId);
								if (nib.Z >= rib.Z) {
									rightLeaf = newnode;
								}
								return;
							}
						}
					}
				} else {
					root = newnode;
					leftLeaf = newnode;
					rightLeaf = newnode;
				}
			}

			/**
			 * Visits nodes from smallest to largest Z, so deeper frames paint over shallower ones.
			 */
			void inorderDraw(Node localroot) {
				if (localroot != null) {
					inorderDraw(localroot.leftchild);
					drawImage(getFrameAt(localroot.dataId), mCanvas);
					inorderDraw(localroot.rightchild);
				}
			}

			void drawImage(ImageFrame ob, Canvas canvas) {
				Paint p = ob.mPaint;
				try {
					// A failing draw, such as one on a recycled bitmap, is caught below and
					// logged, so the remaining frames still draw.
					canvas.drawBitmap(ob.mDisplay, ob.leftX, ob.topY, p);
					if (isPickMode()) {
						if (ob.mSelected) {
							Drawable checker = getCheckerDrawable();
							// The check mark goes in the top corner facing away from the center:
							// top right for frames at or right of center, top left otherwise,
							// inset 2 pixels.
							if (ob.midX >= centerOfOval) {
								checker.setBounds(ob.rightX - 23, ob.topY + 2, 
										ob.rightX - 2, ob.topY + 21);
							} else {
								checker.setBounds(ob.leftX + 2, ob.topY + 2, 
										ob.leftX + 23, ob.topY + 21);
							}
							checker.draw(canvas);
						}
					}
				} catch (RuntimeException e) {
					GLog.e(TAG, "draw bitmap exception " + e);
				}
			}

			/**
			 * Follows right children to the node with the largest Z and returns its array index,
			 * or -1 for an empty tree.
			 */
			int getLastNode() {
				if (root == null) {
					GLog.e(TAG, "The sort tree is empty!!");
					return -1;
				} else {
					Node localroot = root;
					int index = localroot.dataId;
					while (localroot.rightchild != null) {
						localroot = localroot.rightchild;
						index = localroot.dataId;
					}
					return index;
				}
			}
		}
	}

	/*****************************************************************************
	 * Listeners and Callbacks *
	 ****************************************************************************/
	/**
	 * Interface definition for a callback to be invoked when an image in this
	 * view has been clicked.
	 */
	public interface OnFrameClickListener {
		/**
		 * Receives the adapter position of the clicked frame.
		 */
		void onFrameClick(int resIndex);
	}

	/**
	 * Receives the adapter position of the frame now at the center; it is called through the
	 * view's Handler after layout or snapping.
	 */
	public interface OnFrameOnTopListener {
		void onFrameOnTop(int resIndex);
	}
}
