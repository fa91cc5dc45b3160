/*
 * Shows content-box entries, browsed by swipe or run as a timed slideshow, with rename, delete and
 * details actions. A background ImageGetter thread fetches bitmaps for a requested position and
 * posts them to mHandler. There the callback from setImage or loadNextImage places them, either in
 * three side-by-side views inside ScrollHandler or in two alternating slideshow views. onResume
 * creates the getter and defers setImage to the first layout; DoPause stops it and recycles all
 * bitmaps, and _donePause makes late callbacks discard theirs. mCurrentPosition, mMode and the
 * zoom snapshot are shared by all these paths.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Views the pictures in the app.
 */
public class DMBContentsBoxViewImage extends Activity implements DMBSystemManager.OnForceToExitListener {
	private static final int GALLERY_APP = 1;
	/**
	 * Bundle keys written by onSaveInstanceState and read by onRestoreInstanceState; both methods
	 * must use the same constants or restored state silently falls back to the defaults.
	 */
	private static final String INSTANCE_STATE_IMG = "currentImg";
	private static final String INSTANCE_STATE_SLIDESHOW = "slideshow";
	private static final String INSTANCE_IS_FIRST = "isFirst";
	private static final String INSTANCE_DONE_PAUSE = "doPause";
	private static final String INSTANCE_FIRST_CREATED = "firstRun";
	
	/**
	 * Static, so it is shared by every instance. onScroll sets it; onFling, finger lift and
	 * onResume clear it. While it is set, dispatchTouchEvent sends touches over the on-screen
	 * buttons to the middle image, so a drag that crosses a button keeps scrolling.
	 */
	private static boolean isOnScroll = false;
	private boolean mSortAscending = false;
	private ImageView mDetailInfoButton;
	private ImageView mVideoMarkButton;

	/**
	 * When set, onResume reruns init and then restores the position it had before, so re-reading
	 * the launch extra cannot move the viewer away from the current image.
	 */
	private boolean mImageEdited = false;
	
	/**
	 * Whether the image is too large to display.
	 */
	private boolean mImageTooBig = false;
	
	/**
	 * Whether the SD card is full.
	 */
	private boolean mSDFull = false;
	
	
	/**
	 * The two values mMode takes; setMode switches the visible container and the window flags
	 * between them.
	 */
	private static final int MODE_NORMAL = 1;
	private static final int MODE_SLIDESHOW = 2;
	private static final boolean sUseBounce = false;
	private static final boolean sAnimateTransitions = true;
	static final String SLIDE_SHOW_EXTRA = "slideshow";
	private static final String DEFAULT_FONT_SIZE = "25";
	private static final String DEFAULT_LANGUAGE = "all";
	
	private static final float DEFAULT_SCALE = 1.0f;
	static final String POS_EXTRA = "POS";
	static final String GALLERY_MODE_EXTRA = "GalleryMode";
	static final String DOCK_MODE_EXTRA = "DockMode";
	static final String TAG = "DMBContentsBoxViewImage";
	/**
	 * saveZoomState multiplies these by (1 - scale) and subtracts the product from the matrix
	 * translation. It uses ratioX on the X axis for landscape and ratioY on the X axis for
	 * portrait.
	 */
	private static final float ratioX = 240f;
	private static final float ratioY = 427f;
	/**
	 * Created on the thread that constructs the activity, so every posted runnable runs on the UI
	 * thread. That covers getter results, slideshow steps and control dismissal; messages
	 * themselves are ignored.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	@SuppressWarnings("deprecation")
	private boolean isCurrentImageShareable() {
		return false;
	}

	/**
	 * Offsets loaded around a position, in this order. Browsing loads the current entry, then the
	 * next, then the previous; offset + 1 indexes mImageViews. The slideshow loads only the
	 * requested entry.
	 */
	private static final int[] sOrder_adjacents = {0, 1, -1};
	private static final int[] sOrder_slideshow = {0};

	static final int sBaseScrollDuration = 1000;
	/**
	 * Width of the gap between the three browse views. onLayout places image2 at width + sPadding,
	 * and setImage and onTouchEventPrivate scroll to that same value to show the middle view.
	 */
	static final int sPadding = 20;
	static final int sHysteresis = 40;
	private static final int PREV_VIDEO = 1;
	private static final int NEXT_VIDEO = 2;
	private static final int DELETE_VIDEO = 3;
	static final int SETTING_MENU_ID = 203;
	static final int SLIDESHOW_MENU_ID = 204;
	static final int RENAME_MENU_ID = 205;
	private static boolean isRenaming = false;
	
	private int mAnimationIndex;
	private ScrollHandler mScroller;
	private Animation[] mSlideShowInAnimation;
	private Animation[] mSlideShowOutAnimation;
	private SharedPreferences mPrefs;
	private DMBContentsBoxDB dbManager;
	
	/**
	 * The two slideshow views take turns; mSlideShowImageCurrent indexes the one currently in
	 * front.
	 */
	private ImageViewTouch[] mSlideShowImageViews = new ImageViewTouch[2];
	/**
	 * Index 0 holds the previous entry, 1 the current one and 2 the next; only index 1 is zoomed,
	 * focused or measured for the zoom logic.
	 */
	private ImageViewTouch[] mImageViews = new ImageViewTouch[3];
	/**
	 * A permutation of positions used while shuffle is on. In that case mCurrentPosition holds an
	 * index into this array rather than a position. Leaving the slideshow maps it back before
	 * setMode clears the array.
	 */
	private int[] mShuffleOrder;
	private ImageGetter mGetter;
	/**
	 * Sequence index at which the slideshow started; startLoadNextImage stops or loops when the
	 * next index would come back to it.
	 */
	private int mLastSlideShowImage;
	/**
	 * Position recorded by saveZoomState. restoreZoomState applies the saved zoom only if the
	 * current image is still at this position.
	 */
	private int dataPos;
	private int mSlideShowImageCurrent;
	private int mCurrentOrientation;
	private int mCurrentPosition;
	private int mSlideShowInterval;
	private Runnable mDismissOnScreenControlsRunnable;
	private SecureRandom mRandom = new SecureRandom();
	private boolean mUseShuffleOrder = false;
	boolean mDataDirty;
	private boolean mSlideShowLoop = false;
	/**
	 * Value given to setResult when rename returns; the activity's own result code is the current
	 * position instead.
	 */
	private final int mInvokeApp = 1;
	/**
	 * While true, setImage neither shifts bitmaps between the three views nor animates the scroll,
	 * and it then clears the flag. onResume, the layout callback and setMode set it again before a
	 * fresh load.
	 */
	private boolean mFirst = true;
	/**
	 * True until the first onResume completes. Only then does the activity read the start position
	 * from the intent, create the getter there, and auto-play a video or audio entry.
	 */
	private boolean isFirstCreating = true;

	
	/**
	 * Removing the pending runnable before posting makes repeated calls restart the 3000 ms
	 * countdown instead of queueing several dismissals.
	 */
	private void scheduleDismissOnScreenControls() {
		mHandler.removeCallbacks(mDismissOnScreenControlsRunnable);
		mHandler.postDelayed(mDismissOnScreenControlsRunnable, 3000);
	}
	
	/**
	 * Fades the detail button in or out over 500 ms. The two AlphaAnimation objects are shared
	 * with the dismiss runnable, so the duration set here also applies there.
	 */
	private void updateDetailButton()
	{
		Animation a;
		boolean detailIsVisible = (mDetailInfoButton.getVisibility() == View.VISIBLE);
		
		if (!detailIsVisible) {
			a = mShowPrevImageViewAnimation;
			a.setDuration(500);
			a.startNow();
			mDetailInfoButton.setAnimation(a);
			mDetailInfoButton.setVisibility(View.VISIBLE);
		} else {
			a = mHidePrevImageViewAnimation;
			a.setDuration(500);
			a.startNow();
			mDetailInfoButton.setAnimation(a);
			mDetailInfoButton.setVisibility(View.GONE);
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		
		boolean result;
		int ibCenterX;
		int ibCenterY;
		int ibRadius;
		int vbCenterX;
		int vbCenterY;
		int vbRadius;
	
		// Any touch in slideshow is consumed, and lifting the finger ends the show. With shuffle
		// on, mCurrentPosition is mapped through mShuffleOrder first, because setMode(MODE_NORMAL)
		// clears that array and then loads mCurrentPosition.
		if (mMode == MODE_SLIDESHOW) {
			if (m.getAction() == MotionEvent.ACTION_UP) {
				if (mUseShuffleOrder) {
					mCurrentPosition = mShuffleOrder[mCurrentPosition];
				}
				setMode(MODE_NORMAL);
				mDetailInfoButton.setVisibility(View.VISIBLE);
				scheduleDismissOnScreenControls();
			}
			result = true;
		} else if(mMode == MODE_NORMAL) {
			// Each button gets a square hit zone: its centre plus or minus half its width plus 50
			// px. A 60 px button at left 400 has centre 430 and half-size 80, so x from 351 to 509
			// hits.
			ibCenterX = (mDetailInfoButton.getLeft() + mDetailInfoButton.getRight())/2;
			ibCenterY = (mDetailInfoButton.getTop() + mDetailInfoButton.getBottom())/2;
			ibRadius = (mDetailInfoButton.getRight() - mDetailInfoButton.getLeft())/2 + 50;

			vbCenterX = (mVideoMarkButton.getLeft() + mVideoMarkButton.getRight())/2;
			vbCenterY = (mVideoMarkButton.getTop() + mVideoMarkButton.getBottom())/2;
			vbRadius = (mVideoMarkButton.getRight() - mVideoMarkButton.getLeft())/2 + 50;
			if (mDetailInfoButton.getVisibility()==View.VISIBLE && 
					Math.abs(m.getX() - ibCenterX)< ibRadius && 
					Math.abs(m.getY() - ibCenterY) < ibRadius ) {
				// A drag already in progress keeps going to the image. A move that starts over a
				// button is swallowed, and only downs and ups reach the button, which lets its
				// click fire.
				if (isOnScroll) {
					result = mImageViews[1].onTouchEvent(m);
				} else if (m.getAction() == MotionEvent.ACTION_MOVE ) {
					result = true;
				}else {
					result = mDetailInfoButton.onTouchEvent(m);
				}
			} 
			else if(mVideoMarkButton.getVisibility()==View.VISIBLE && 
					Math.abs(m.getX() - vbCenterX) < vbRadius&&  
					Math.abs(m.getY() - vbCenterY) < vbRadius)
			{
				if (isOnScroll) {
					result = mImageViews[1].onTouchEvent(m);
				} else if (m.getAction() == MotionEvent.ACTION_MOVE ) {
					result = true;
				}else {
					result = mVideoMarkButton.onTouchEvent(m);
				}
			}
			else {
				// Everything outside the zones goes straight to the middle image's own touch
				// handler; super.dispatchTouchEvent is not called on any path.
				result = mImageViews[1].onTouchEvent(m);
			}
			
		} else {
			result = true;
		}
	
		return result;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent k) {

		boolean handled = true;
		// In slideshow a key down is handed to the first slideshow view, which sends it to
		// ImageViewTouch.onKeyDown. Back at scale 1 therefore finishes the activity there.
		if (mMode == MODE_SLIDESHOW && k.getAction() == KeyEvent.ACTION_DOWN) {
			mSlideShowImageViews[0].dispatchKeyEvent(k);
			handled = true;
		} else {
			// The matching key up ends the slideshow the same way a touch does, and then continues
			// through the normal key route below.
			if (mMode == MODE_SLIDESHOW && k.getAction() == KeyEvent.ACTION_UP) {
				if (mUseShuffleOrder) {
					mCurrentPosition = mShuffleOrder[mCurrentPosition];
				}
				setMode(MODE_NORMAL);
				mDetailInfoButton.setVisibility(View.VISIBLE);
				scheduleDismissOnScreenControls();
			}
			// Keys that DMBSystemManager reports as blocked are consumed here and never reach the
			// activity or its views.
			if (DMBSystemManager.isBlockedKey(k.getKeyCode(), 0)) {
				handled = true;
			} else {
				handled = super.dispatchKeyEvent(k);
			}
		}

		return handled;
	}

	private boolean isPickIntent() {
		String action = getIntent().getAction();
		return (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT
				.equals(action));
	}

	private void animateScrollTo(int xNew, int yNew) {
		mScroller.startScrollTo(xNew, yNew);
	}

	private DMBContentsBoxMenuHelper.MenuItemsResult mImageMenuRunnable;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		GLog.i(TAG, "In View Image onCreateOptionsMenu!");
		super.onCreateOptionsMenu(menu);

			// The helper's result object is kept so that onPrepareOptionsMenu and
			// onMenuItemSelected can notify it. Its menu invoker only returns the viewer to normal
			// mode.
			mImageMenuRunnable = DMBContentsBoxMenuHelper.addImageMenuItems(menu,
					-1, true, this, mHandler,
					mDeletePhotoRunnable, new DMBContentsBoxMenuHelper.MenuInvoker() {
						public void run(DMBContentsBoxMenuHelper.MenuCallback cb) {
							setMode(MODE_NORMAL);
						}
					});
			 MenuItem item = menu.add(196608, SETTING_MENU_ID, 200, R.string.camerasettings);
			 item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			 public boolean onMenuItemClick(MenuItem item) {
					 Intent intent = new Intent();
					 intent.setClass(DMBContentsBoxViewImage.this, DMBContentsBoxSettings.class);
					 startActivity(intent);
			     return true;
			     }
			 });
			 item.setIcon(android.R.drawable.ic_menu_preferences);

			// Starting a slideshow hides both buttons, records the current position as the start
			// index, and requests it with no delay. firstCall is true, so a shuffle order is built
			// before the first load.
			item = menu.add(196608, SLIDESHOW_MENU_ID, 201, R.string.slide_show);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			 public boolean onMenuItemClick(MenuItem item) {
				 mVideoMarkButton.setVisibility(View.GONE);
				 mDetailInfoButton.setVisibility(View.GONE);
				 mLastSlideShowImage = mCurrentPosition;
					setMode(MODE_SLIDESHOW);
					loadNextImage(mCurrentPosition, 0, true);
					return true;
				}
			 });
			item.setIcon(R.drawable.ic_menu_slideshow);
			
			
			// The delete item added by the helper gets its listener replaced. The confirmation
			// dialog then picks image or video wording from the current entry's type and runs
			// mDeletePhotoRunnable on OK.
			item = menu.findItem(DMBContentsBoxMenuHelper.MENU_IMAGE_DELETE);
			if( item != null ) {
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					 public boolean onMenuItemClick(MenuItem item) {
						 boolean isPhoto = dbManager.getMediaType(mCurrentPosition) == DMBContentsBoxDB.TYPE_IMAGE;
					     deleteImageImpl(mDeletePhotoRunnable, isPhoto);
					     return true;
				     }
				 });
			}
			
			 // Rename opens the rename activity with request code 1000, handled in
			 // onActivityResult. isRenaming stays set until the result arrives, and onResume
			 // checks it before auto-playing.
			 item = menu.add(196608, RENAME_MENU_ID, 202, R.string.changeFileName);
			 item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			 public boolean onMenuItemClick(MenuItem item) {
					 Intent data = new Intent();
					 data.putExtra("filename", dbManager.getMediaFileName(mCurrentPosition));
					 data.putExtra("type", dbManager.getMediaType(mCurrentPosition));
					 data.putExtra("pos", mCurrentPosition);
					 data.setClass(DMBContentsBoxViewImage.this, DMBContentsBoxRenamePicture.class);
					 startActivityForResult(data, 1000);
					 isRenaming = true;
			     return true;
			     }
			 });
			 item.setIcon(R.drawable.ic_menu_edit);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		GLog.i(TAG, "In View Image onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);
		// Opening the menu always ends a running slideshow.
		setMode(MODE_NORMAL);
		if (mImageMenuRunnable != null) {
			mImageMenuRunnable.gettingReadyToOpen(menu, mSelectedImageGetter
					.getCurrentImage());
		}
		menu.setGroupVisible(2, true);
		menu.setGroupVisible(196608, true);

		menu.findItem(SETTING_MENU_ID).setVisible(true);
		menu.findItem(SLIDESHOW_MENU_ID).setVisible(true);
		
		// Hides every item whose id is between 10 and 30 inclusive; only items with other ids,
		// such as the 200-range ones added above, stay visible.
		for (int i = 10; i <= 30; i += 1) { 
			MenuItem item = menu.findItem(i);
			if (item != null) {
				item.setVisible(false);
			} 
		} 
		return true;
	}

	/**
	 * Zoom snapshot written by saveZoomState and read by restoreZoomState; moveX and moveY are
	 * offsets passed to panBy.
	 */
	float finalScale = 1.0f;
	private float moveX = 0;
	private float moveY = 0;

	/**
	 * Reads the scale and translation from the middle view's supplementary matrix, not its full
	 * image matrix.
	 */
	private void saveZoomState(Configuration newConfig, boolean orientationChanged) {
		
		GLog.i(TAG, "saveZoomState gets called.");
		dataPos = mSelectedImageGetter.getCurrentImage().getPosition();
		
		Matrix saveMatrix = new Matrix();
		saveMatrix.set(mImageViews[1].mSuppMatrix);
		float[] values = new float[9];
		saveMatrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		
		// Landscape example with scale 2 and translation -300 on X: moveX = -300 - (1 - 2) * 240 =
		// -60. In portrait the two ratios swap axes.
		if (orientationChanged) {
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				moveX = values[Matrix.MTRANS_X] - (1.0f - scale) * ratioX;
				moveY = values[Matrix.MTRANS_Y] - (1.0f - scale) * ratioY;
			}
			else
			{
				moveX = values[Matrix.MTRANS_X] - (1.0f - scale) * ratioY;
				moveY = values[Matrix.MTRANS_Y] - (1.0f - scale) * ratioX;
			}
			
			// Float.compare tests exact equality, so an unzoomed image stays at 1. A zoomed one is
			// converted by mRatioSwitchOrientation: multiplied when leaving the orientation the
			// ratio was computed in, divided when returning. With scale 2 and ratio 0.75 that
			// gives 1.5 and a maximum zoom of 6.75.
			if (Float.compare(scale, 1.0f) != 0)
			{
				if (mIsOrigOrientation)
				{
					finalScale = mRatioSwitchOrientation * scale;
					mImageViews[1].mMaxZoom = 9.0f * mRatioSwitchOrientation;
				}
				else
				{
					finalScale = scale / mRatioSwitchOrientation;
					mImageViews[1].mMaxZoom = 9.0f;
				}
			}
			else
			{
				finalScale = 1.0f;
			}
			
			// Each orientation change flips the flag, so the multiply and divide branches
			// alternate. initSwitchOrientationRatio resets it to true whenever a new full image
			// loads.
			mIsOrigOrientation = !mIsOrigOrientation;
		}
		else
		{
			finalScale = scale;
			moveX = values[Matrix.MTRANS_X] - (1.0f - scale) * ratioX;
			moveY = values[Matrix.MTRANS_Y] - (1.0f - scale) * ratioY;
		}
		
		// A converted scale below 1 is raised to 1, so the saved zoom never shrinks the image
		// below its base fit.
		if (finalScale < 1.0f)
		{
			finalScale = 1.0f;
		}
		
		GLog.i(TAG, "saveZoomState finalScale = " + finalScale + ", moveX = " + moveX + ", moveY = " + moveY);
	}
	
	private void restoreZoomState() {
		GLog.i(TAG, "In View Image restoreZoomState finalScale = " + finalScale + ", moveX = " + moveX + ", moveY = " + moveY);
		DMBContentsBoxIBitmap img = mSelectedImageGetter.getCurrentImage();
		// A null image or a different position means the snapshot belongs to another entry, so
		// nothing is applied.
		if (img == null || img.getPosition() != dataPos) {
			return;
		}
		GLog.i(TAG, "set restoreZoomState.");
		
		// zoomTo runs only when the view's scale is below 1; otherwise only the pan and the
		// recentre are applied.
		if(mImageViews[1].getScale() < 1.0f) {
			mImageViews[1].zoomTo(finalScale);
		}
		mImageViews[1].panBy(moveX, moveY);

		mImageViews[1].center(true, true, false);

	}
	
	/** 
	 * Get the ration of x between portrait display and landscape display  showing the same image
	 */
	private float mRatioSwitchOrientation = 1.0f;
	/**
	 * the flag indicate if current orientation is original one or switched one
	 */
	private boolean mIsOrigOrientation = true;
	
	/**
	 * Computes, for the middle view's bitmap, how much tighter the fit becomes when view width and
	 * height swap. For an 800x480 bitmap in a 480x800 view, ratioOrig = max(1.667, 0.6) = 1.667
	 * and ratioSwitch = max(1, 1) = 1. That takes the third branch, giving 1 / 1.667 = 0.6. The
	 * last branch covers a bitmap that fits the current view but exceeds the swapped one.
	 */
	private void initSwitchOrientationRatio() {
		int vw = mImageViews[1].getWidth();     //3 images have the same size. 
		int vh = mImageViews[1].getHeight(); 
		if (mImageViews[1].mBitmapDisplayed != null)
		{
			int iw = mImageViews[1].mBitmapDisplayed.getWidth();
			int ih = mImageViews[1].mBitmapDisplayed.getHeight();
			float ratioOrig = Math.max((float) iw / vw, (float) ih / vh);
			float ratioSwitch = Math.max((float) iw / vh, (float) ih / vw);
			if (ratioOrig > 1.0f && ratioSwitch > 1.0f)
			{
				mRatioSwitchOrientation = ratioSwitch/ratioOrig;
			}
			else if (ratioOrig <= 1.0f && ratioSwitch <= 1.0f)
			{
				mRatioSwitchOrientation = 1.0f;
			}
			else if (ratioOrig > 1.0f && ratioSwitch <= 1.0f)
			{
				mRatioSwitchOrientation = 1.0f/ratioOrig;
			}
			else
			{
				mRatioSwitchOrientation = ratioSwitch;
			}
		}
		else
		{
			mRatioSwitchOrientation = 1.0f;
		}
		
		mIsOrigOrientation = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		GLog.e(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		
		// Zoom is captured before anything else changes, while the matrix still describes the old
		// orientation.
		saveZoomState(newConfig, true);
		
		// The neighbours' thumbnails are freed and nulled, so wantsThumbnail reports them as
		// wanted on the next load.
		if (mImageViews[0].mThumbBitmap != null) {
			DMBContentsBoxBitmapUtil.recycleBitmap(mImageViews[0].mThumbBitmap);
			mImageViews[0].mThumbBitmap = null;
		}
		
		if (mImageViews[2].mThumbBitmap != null) {
			DMBContentsBoxBitmapUtil.recycleBitmap(mImageViews[2].mThumbBitmap);
			mImageViews[2].mThumbBitmap = null;
		}
		
		mCurrentOrientation = newConfig.orientation;
		
		// When the new orientation differs from the one in resources, all three views are emptied
		// and the helper applies the orientation setting from preferences.
		if (newConfig.orientation != getResources().getConfiguration().orientation) {
			GLog.i(TAG, "request orientation : old = " + getResources().getConfiguration().orientation + ", new = " + newConfig.orientation);
			for (ImageViewTouch iv: mImageViews) {
				iv.setImageBitmapResetBase(null, false, true);
			}
			
			DMBContentsBoxMenuHelper.requestOrientation(this, mPrefs);
		}
		
		// Portrait and landscape each have their own pair of button views; the fields are rebound
		// here so later visibility changes act on the pair for the new layout. Other orientation
		// values keep the old binding.
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				GLog.d(TAG, "SCREEN_ORIENTATION_PORTRAIT");
				mDetailInfoButton = (ImageView)findViewById(R.id.detail_info);
				mVideoMarkButton = (ImageView)findViewById(R.id.video_indicator);
				updateOnScreenButtons();
				break;
			
			case Configuration.ORIENTATION_LANDSCAPE:
				GLog.d(TAG, "SCREEN_ORIENTATION_LANDSCAPE");
				mDetailInfoButton = (ImageView)findViewById(R.id.detail_info1);
				mVideoMarkButton = (ImageView)findViewById(R.id.video_indicator1);
				updateOnScreenButtons();
				break;
		}
	}
	
	/**
	 * Hides all four button views first, because the pair for the other orientation may still be
	 * visible. In normal mode it then shows the play button for video or audio entries and the
	 * detail button, and schedules dismissal.
	 */
	private void updateOnScreenButtons()
	{
		findViewById(R.id.detail_info).setVisibility(View.GONE);
		     findViewById(R.id.detail_info1).setVisibility(View.GONE);
		     findViewById(R.id.video_indicator).setVisibility(View.GONE);
			 findViewById(R.id.video_indicator1).setVisibility(View.GONE);
			 
			 if (mMode == MODE_NORMAL) {
				 if(dbManager.getMediaType(mSelectedImageGetter.getCurrentImage().getPosition()) == DMBContentsBoxDB.TYPE_VIDEO) {
					 mVideoMarkButton.setVisibility(View.VISIBLE);
				 } else if (dbManager.getMediaType(
									mSelectedImageGetter.getCurrentImage().getPosition()) == DMBContentsBoxDB.TYPE_AUDIO) {
					 mVideoMarkButton.setVisibility(View.VISIBLE);
				 }
				 mDetailInfoButton.setVisibility(View.VISIBLE);
				 scheduleDismissOnScreenControls();
			 }
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The default dispatch runs first, and only then is the helper told which item was chosen.
		boolean b = super.onMenuItemSelected(featureId, item);
		if (mImageMenuRunnable != null)
			mImageMenuRunnable.aboutToCall(item, mSelectedImageGetter
					.getCurrentImage());

		return b;
	}
	
	/**
	 * The incoming bitmap is always replaced: video and audio get the generic album picture,
	 * everything else the missing-thumbnail picture.
	 */
	private Bitmap setMissingBitmap(int pos, Bitmap b) {
		GLog.i(TAG, "Get bitmap failed, return missing icon!");
		if(dbManager.getMediaType(pos) == DMBContentsBoxDB.TYPE_VIDEO) {
			b = DMBContentsBoxBitmapUtil.decodeResource(getResources(), R.drawable.ic_gallery_album_generic);
		} else if (dbManager.getMediaType(pos) == DMBContentsBoxDB.TYPE_AUDIO) {
			b = DMBContentsBoxBitmapUtil.decodeResource(getResources(), R.drawable.ic_gallery_album_generic);
		} else {
			b = DMBContentsBoxBitmapUtil.decodeResource(getResources(), R.drawable.ic_missing_thumbnail_picture);
		}
		
		return b;
	}

	private void setImage(int pos) {
		// Does nothing until the first layout has completed, since the scroll targets depend on
		// the measured view width. It also does nothing for a null database or a position outside
		// 0 to count - 1.
		if(!mLayoutComplete)
			return;
		if ((null == dbManager) || (pos < 0) || (pos >= dbManager.getCount()))
			return;
		// A move to a lower position counts as moving left; equal positions count as moving right.
		boolean left = mCurrentPosition > pos;
		mCurrentPosition = pos;
		DMBContentsBoxImageViewTouchBase current = mImageViews[1];
		// Resetting the supplementary matrix drops any zoom or pan on the middle view before its
		// contents change.
		current.mSuppMatrix.reset();
		current.setImageMatrix(current.getImageViewMatrix());
		// Bitmaps are shifted between views instead of reloaded. Moving left, the middle goes
		// right and the left goes middle; moving right, the reverse. At position 0 or the last
		// position, the outer view that would show a non-existent entry is blanked.
		if (!mFirst) {
			if (left) {
				mImageViews[2].copyFrom(mImageViews[1]);
				mImageViews[1].copyFrom(mImageViews[0]);
				if (pos == 0) {
					mImageViews[0].setImageBitmap(null, true);
				}
			} else {
				mImageViews[0].copyFrom(mImageViews[1]);
				mImageViews[1].copyFrom(mImageViews[2]);
				if (pos == dbManager.getCount() - 1) {
					mImageViews[2].setImageBitmap(null, true);
				}
			}
		}

		for (ImageViewTouch iv: mImageViews) {
			iv.mIsZooming = false;
		}

		// Scroll target is width + sPadding, where image2 starts. With width 480 the target is
		// 500. Moving right from scroll 500 starts at 0, where image1 now holds the old middle,
		// and slides to 500, so the old image appears to slide out.
		int width = mImageViews[1].getWidth();
		int margin = sPadding + width;

		int to = margin;
		int from;
		// On a first load the scroll jumps straight to the target with no visible slide.
		if (mFirst) {
			from = to;
			mFirst = false;
		} else {
			from = left ? margin + mScroller.getScrollX()
					: mScroller.getScrollX() - margin;
		}
		mScroller.scrollTo(from, 0);
		animateScrollTo(to, 0);

		ImageGetterCallback cb = new ImageGetterCallback() {
			public void completed(boolean wasCanceled) {
				mImageViews[1].setFocusableInTouchMode(true);
				mImageViews[1].requestFocus();
				GLog.i(TAG, "setImage completed!");
			}

			// offset + 1 maps offsets -1, 0 and 1 onto view indexes 0, 1 and 2. A thumbnail is
			// asked for only when that view has none yet, which is how shifted views avoid a
			// reload.
			public boolean wantsThumbnail(int pos, int offset) {
				DMBContentsBoxImageViewTouchBase ivt = mImageViews[offset + 1];
				return ivt.mThumbBitmap == null;
			}

			// A full image is asked for only for the middle view, only while it shows nothing or a
			// thumbnail, and never for video or audio entries, which keep their thumbnail.
			public boolean wantsFullImage(int pos, int offset) {
				DMBContentsBoxImageViewTouchBase ivt = mImageViews[offset + 1];
				if (ivt.mBitmapDisplayed != null && !ivt.mBitmapIsThumbnail) {
					return false;
				}
				if (offset != 0)
					return false;
				if (dbManager.getMediaType(pos + offset) == DMBContentsBoxDB.TYPE_VIDEO) {
					return false;
				} else if (dbManager.getMediaType(pos + offset) == DMBContentsBoxDB.TYPE_AUDIO) {
					return false;
				} else {
					return true;
				}
			}

			public int[] loadOrder() {
				return sOrder_adjacents;
			}

			// The getter reads these sizes before each full-image load; browsing and slideshow
			// both return 480 by 854.
			public int fullImageShortSizeToUse(int pos, int offset) {
				return 480;
			}
			
			public int fullImageLongSizeToUse(int pos, int offset) {
				return 854;
			}

			public void imageLoaded(int pos, int offset, Bitmap bitmap,
					boolean isThumb) {
				GLog.i(TAG, "image loaded in setImage!");
				// Each warning flag is shown once, then cleared, so the toast appears for one load
				// only.
				if(mImageTooBig) {
					Toast.makeText(DMBContentsBoxViewImage.this, getResources().getString(R.string.image_is_too_big), Toast.LENGTH_LONG).show();
					mImageTooBig = false;
				}
				if (mSDFull) {
					Toast.makeText(DMBContentsBoxViewImage.this, getResources().getString(R.string.not_enough_space), Toast.LENGTH_LONG).show();
					mSDFull = false;
				}
				if (bitmap != null) {
					// A bitmap that arrives after DoPause would land in views it has just emptied,
					// so it is recycled instead.
					if (_donePause) {
						DMBContentsBoxBitmapUtil.recycleBitmap(bitmap);
					}
					else
					{
						ImageViewTouch ivt = mImageViews[offset + 1];
						DMBContentsBoxImageViewTouchBase.ImageData data = new DMBContentsBoxImageViewTouchBase.ImageData();

						int sw = ivt.getWidth();
						int sh = ivt.getHeight();
						int bw = bitmap.getWidth();
						int bh = bitmap.getHeight();
						int iw = bitmap.getWidth();
						int ih = bitmap.getHeight();
						
						Bitmap b = null;
						GLog.i(TAG, "rect:" + sw + "," + sh + "," + iw + "," + ih + "," + bw + "," + bh);
						{
							if (iw > sw || ih > sh) {
								if(bw < sw && bh < sh)
								{
									b = scaleLoadedBitmap(bitmap, sw, sh);
									if (b != null) {
										if (bitmap != null) {
											DMBContentsBoxBitmapUtil.recycleBitmap(bitmap);
										}
										bitmap = b;
									}
								}
								
							} else if (iw <= sw && ih <= sh) {
								if (bw < iw && bh < ih) {
									b = scaleLoadedBitmap(bitmap, iw, ih);
									if (b != null) {
										if (bitmap != null) {
											DMBContentsBoxBitmapUtil.recycleBitmap(bitmap);
										}
										bitmap = b;
									}
								}
							}
							data.bitmap = bitmap;
						}
						
						// The thumbnail flag is passed on so the view records whether it now holds
						// a thumbnail, which wantsFullImage checks on the next request.
						ivt.setImageBitmapResetBase(data, false, isThumb);
						ivt.center(true, true, false);
						// The orientation ratio is recomputed only when the middle view receives
						// its full image, because it needs that bitmap's real size.
						if (offset == 0 && !isThumb)
						{
							initSwitchOrientationRatio();
						}
					}
				}
			}
		};
		
		// mGetter is null between DoPause and the next onResume; in that case no load is
		// requested, but the buttons below are still updated.
		if (mGetter != null) {
			mGetter.setPosition(pos, cb);
		}
		mDetailInfoButton.setVisibility(View.VISIBLE);
		scheduleDismissOnScreenControls();
		// getCurrentImage reads the database at mCurrentPosition, which was set above to pos.
		DMBContentsBoxIBitmap img = mSelectedImageGetter.getCurrentImage();
		if(dbManager.getMediaType(img.getPosition()) == DMBContentsBoxDB.TYPE_VIDEO) {
			mVideoMarkButton.setVisibility(View.VISIBLE);
		}  else if(dbManager.getMediaType(img.getPosition()) == DMBContentsBoxDB.TYPE_AUDIO) {
			mVideoMarkButton.setVisibility(View.VISIBLE);
		} else {
			mVideoMarkButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Draws the source onto a new RGB_565 canvas of the destination size filled with black,
	 * centred. Both factors are raised to at least 1, so the source is never shrunk, and the
	 * smaller one is used. For 320x240 into 480x800, wL = 1.5 and wH = 3.33, so 1.5 is used.
	 * Offsets are 0 and 220, giving the rect 0,220 to 480,580. If allocation fails, the source
	 * bitmap itself is returned.
	 */
	private Bitmap scaleLoadedBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
		GLog.i(TAG, "need do scale to:" + dstWidth + ":" + dstHeight + " rect");
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		Bitmap b = null;
		Bitmap back = null;
		try {
			back = b = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.RGB_565);
		} catch(java.lang.OutOfMemoryError ex) {
			GLog.e(TAG, "out of memory, couldn't generate fullscreen scale image.");
			back = null;
		} catch (Exception e) {
			GLog.e(TAG, "couldn't generate fullscreen scale image.");
			back = null;
		}
		
		if(null != back) {
		
			Canvas canvas = new Canvas(b);
			canvas.drawColor(Color.BLACK);
			float wL = (float)dstWidth / bw; 
			float wH = (float)dstHeight / bh;
			if (wL < 1.0f) {
				wL = 1.0f;
			}
			if (wH < 1.0f) {
				wH = 1.0f;
			}
			//set targeting dest rect
			int offset_x = 0;
			int offset_y = 0;
			
			if (wL > wH) {
				offset_x = (int) ((dstWidth - bw*wH) * 0.5f);  //center offsets
				offset_y = (int) ((dstHeight - bh*wH) * 0.5f);
			}
			else
			{
				offset_x = (int) ((dstWidth - bw*wL) * 0.5f);  //center offsets
				offset_y = (int) ((dstHeight - bh*wL) * 0.5f);
			}
			
		
			Rect dresRect = new Rect(offset_x, offset_y, dstWidth-offset_x, dstHeight-offset_y);
			GLog.i(TAG, "dest rect: " + offset_x + ":" + offset_y + ":" + (dstWidth-offset_x) + ":" + (dstHeight - offset_y));
			Paint paint = new Paint();
			canvas.drawBitmap(bitmap, (Rect) null, dresRect, paint);
	    	
		} else {
			back = bitmap;
		}
		return back;
	}

	
	@Override
	public void onCreate(Bundle instanceState) {
		
		GLog.e(TAG, "onCreate()");
		super.onCreate(instanceState);
		
		mInstanceState = instanceState;
		mCurrentOrientation = getResources().getConfiguration().orientation;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.dmbcontentsbox_viewimage);
		
		DMBSystemManager.disableRecentAppDialog(this);
		
		// When the app reports that its task must restart, the activity finishes before any view
		// or database setup.
		if(TDMB.needRestartTask())
		{
			finish();
		}
		else
		{
	 
			// The database is opened and all entries loaded; the cursor is handed to the activity
			// so its lifecycle deactivates and requeries it.
			if (dbManager == null) {
				dbManager = new DMBContentsBoxDBManager(this);
				dbManager.open().getAllEntries();
				startManagingCursor(dbManager.returnCursor());
			}
			
			mRandom.setSeed(System.currentTimeMillis());
		
			// initialize the image container
			mImageViews[0] = (ImageViewTouch)findViewById(R.id.image1);
			mImageViews[1] = (ImageViewTouch)findViewById(R.id.image2);
			mImageViews[2] = (ImageViewTouch)findViewById(R.id.image3);
			mImageViews[1].setEnableAnimation(true);
			
			mScroller = (ScrollHandler) findViewById(R.id.scroller);
			
			// -1 makes each slideshow transition pick a random animation. setMode overwrites it
			// from preferences when a slideshow starts.
			mAnimationIndex = -1;
			
			// The in and out arrays are parallel: the same index picks a matching pair, and
			// loadNextImage relies on both having the same length.
			mSlideShowInAnimation = new Animation[] {
					makeInAnimation(R.anim.transition_in),
					makeInAnimation(R.anim.slide_in),
					makeInAnimation(R.anim.slide_in_vertical)
			};
			mSlideShowOutAnimation = new Animation[] {
					makeOutAnimation(R.anim.transition_out),
					makeOutAnimation(R.anim.slide_out),
					makeOutAnimation(R.anim.slide_out_vertical)
			};
			

			// initialize the images of the slideshow
			mSlideShowImageViews[0] = (ImageViewTouch) findViewById(R.id.image1_slideShow);
			mSlideShowImageViews[1] = (ImageViewTouch) findViewById(R.id.image2_slideShow);
			// Slideshow views start empty and invisible; loadNextImage makes them visible one at a
			// time.
			for (int i = 0; i < mSlideShowImageViews.length; i++) {
				mSlideShowImageViews[i].setImageBitmapResetBase(null, true, true);
				mSlideShowImageViews[i].setVisibility(View.INVISIBLE);
			}
		
			// With no entries a toast is shown and the activity finishes. Image loading itself
			// starts later, in onResume.
			if ((dbManager == null) || (dbManager.getCount() == 0)) {
				Toast.makeText(this, "No pictures to show", Toast.LENGTH_SHORT).show();
				finish();
			}
			else
				DMBContentsBoxMenuHelper.requestOrientation(this, mPrefs);
		}
	}
	
	private boolean videoInited = false;
	
	/**
	 * On first creation the start position comes from POS_EXTRA; out-of-range values become 0 and
	 * the value also becomes the slideshow start index. init then runs on a worker thread, and
	 * mBuildListChecker polls for it to finish before the first image is set.
	 */
	private void setStartImage()
	{
		GLog.i(TAG, "set start image first!");
		if(isFirstCreating) {
			Bundle extras = getIntent().getExtras();
			if(extras != null) { 
				mCurrentPosition = extras.getInt(POS_EXTRA);
				if (dbManager != null) {
					if (mCurrentPosition < 0 || mCurrentPosition >= dbManager.getCount()) {
						mCurrentPosition = 0;
					}
					mLastSlideShowImage = mCurrentPosition;
				}
			}
		}
		Thread buildlistThread = new Thread(new Runnable() {
			public void run() {
				
				init(mInstanceState);
				mBuildListFinish = true;
			}
		});
		
		buildlistThread.start();
		mHandler.post(mBuildListChecker);
		
	}
	
	private void initOnScreenButtons() {
		// The dismiss runnable fades out the detail button only if it is visible;
		// scheduleDismissOnScreenControls posts it 3 s after the controls are shown.
		mDismissOnScreenControlsRunnable = new Runnable() {
		        public void run() {
		        	Animation a;
		            if (mDetailInfoButton.getVisibility() == View.VISIBLE) {
		            	a = mHidePrevImageViewAnimation;
		            	a.setDuration(500);
		    	    	a.startNow();
		    	    	mDetailInfoButton.setAnimation(a);
						mDetailInfoButton.setVisibility(View.GONE);
		            }
		        }
		    };

			// Both orientation variants get the same listeners, so a click works whichever pair is
			// active. The pair matching the current orientation is bound to the fields and the
			// other is hidden.
			findViewById(R.id.detail_info).setOnClickListener(new View.OnClickListener() { 	
				public void onClick(View v) { 
					setDetailButtonClick(); 
				} 
			}); 
			findViewById(R.id.detail_info1).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					setDetailButtonClick(); 
				} 
			}); 
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
			  mDetailInfoButton = (ImageView) findViewById(R.id.detail_info1);
			  findViewById(R.id.detail_info).setVisibility(View.GONE);
			} else {
			  mDetailInfoButton = (ImageView) findViewById(R.id.detail_info);
			  findViewById(R.id.detail_info1).setVisibility(View.GONE);
			}
			
			findViewById(R.id.video_indicator).setOnClickListener(new View.OnClickListener() { 	
				public void onClick(View v) { 
					setVideoButtonClick(); 
				} 
			}); 
			
			findViewById(R.id.video_indicator1).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					setVideoButtonClick(); 
				} 
			}); 
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
				mVideoMarkButton = (ImageView) findViewById(R.id.video_indicator1);
			  findViewById(R.id.video_indicator).setVisibility(View.GONE);
			} else {
				mVideoMarkButton = (ImageView) findViewById(R.id.video_indicator);
				findViewById(R.id.video_indicator1).setVisibility(View.GONE);
			}
	}
	
	private void setDetailButtonClick() {
		DMBContentsBoxIBitmap img = mSelectedImageGetter.getCurrentImage();
		showDetails(img.getPosition());		
	}
	
	private void setVideoButtonClick() {
		DMBContentsBoxIBitmap img = mSelectedImageGetter.getCurrentImage();
		playVideo(img.getPosition());
	}
	

	/**
	 * The player receives the entry's type, its video-path column, its file name and its position;
	 * audio entries go through the same player.
	 */
	private void playVideo(int pos) {
		Intent intent = new Intent();
		
		intent.putExtra("type", dbManager.getMediaType(pos));
		intent.putExtra("filePath", dbManager.getVideoPath(pos));
		intent.putExtra("fileName", dbManager.getMediaFileName(pos));
		intent.putExtra("pos", pos);
		
		intent.setClass(this, DMBContentsBoxVideoPlayer.class);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			                			   Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1000, the rename started from the menu, is handled.
		switch(requestCode) {
			case 1000:
				if (resultCode == RESULT_OK) {
					String imagenew = data.getStringExtra("new");
					int pos = data.getIntExtra("pos", -1);
					if (imagenew == null) {
						return;
					}
					// The position echoed back by the rename activity overrides mCurrentPosition,
					// so the rename applies to the entry that was asked about.
					if (pos >= 0) {
						if (pos != mCurrentPosition) {
							GLog.e(TAG, "mCurrentPosition is changed from " + pos + " to " + mCurrentPosition);
							mCurrentPosition = pos;
						}
					}
					
					// The old name and the primary id are read after the position is settled. The
					// update is keyed by primary id rather than position.
					String imageprev = dbManager.getMediaFileName(mCurrentPosition);
					int safeid = dbManager.getPrimaryId(mCurrentPosition);
					// For an image named a.jpg renamed to clip, the main and small files both
					// become clip.jpg and the row's name becomes clip.jpg. An unchanged name
					// returns early; a name already in the database shows an error toast and
					// returns.
					if(dbManager.getMediaType(mCurrentPosition) == DMBContentsBoxDB.TYPE_IMAGE) {
						String imagewhat =imagenew.concat(".jpg");
						if (imagewhat == null) {
							return;
						}
						if(imagewhat.equals(imageprev)) {
							GLog.i(TAG, "onActivityResult() imagewhat : "+imagewhat+", prev : "+imageprev);
							return;
						}
						if(dbManager.getCompareName(imagewhat)) {
							GLog.i(TAG, "onActivityResult() Duplicate IMAGE_FORMAT");
							isRenaming = false;
							Toast.makeText(this, getResources().getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
							return;
						} 
						
						File prev = new File("/data/mdtv/tdmb/"+imageprev);
						if (prev != null && prev.exists()) {
							prev.renameTo(new File("/data/mdtv/tdmb/"+imagenew+".jpg"));
						}
						File prev1 = new File("/data/mdtv/tdmb/small/"+imageprev);
						if (prev1 != null && prev1.exists()) {
							prev1.renameTo(new File("/data/mdtv/tdmb/small/"+imagenew+".jpg"));
						}
						ContentValues updateValues = new ContentValues();
						updateValues.put("path","/data/mdtv/tdmb/"+imagenew+".jpg");
						updateValues.put("smallpath","/data/mdtv/tdmb/small/"+imagenew+".jpg");
						updateValues.put("name",imagenew+".jpg");
						dbManager.update(safeid, updateValues);
					}else if(dbManager.getMediaType(mCurrentPosition) == DMBContentsBoxDB.TYPE_VIDEO) {
						String imageoldpath = dbManager.getMediaPath(mCurrentPosition);
						String imageoldsmallpath = dbManager.getMediaSmallPath(mCurrentPosition);
						String videowhat =imagenew.concat(".ts");
						if (videowhat == null) {
							return;
						}
						if(videowhat.equals(imageprev)) {
						
							GLog.i(TAG, "onActivityResult() videowhat : "+videowhat+", prev : "+imageprev);
							return;
						}
						if(dbManager.getCompareName(videowhat)) {
							GLog.i(TAG, "onActivityResult() Duplicate VIDEO_FORMAT");
							isRenaming = false;
							Toast.makeText(this, getResources().getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
							return;
						} 
						File prev = new File(imageoldpath);
						if (prev != null && prev.exists()) {
							prev.renameTo(new File("/data/mdtv/tdmb/"+imagenew+".tpg"));
						}
						File prev1 = new File(imageoldsmallpath);
						if (prev1 != null && prev1.exists()) {
							prev1.renameTo(new File("/data/mdtv/tdmb/small/"+imagenew+".tpg"));
						}
						File prev2 = new File("/data/mdtv/tdmb/video/"+imageprev);
						if (prev2 != null && prev2.exists()) {
							prev2.renameTo(new File("/data/mdtv/tdmb/video/"+imagenew+".ts"));
						}
						ContentValues updateValues = new ContentValues();
						updateValues.put("path","/data/mdtv/tdmb/"+imagenew+".tpg");
						updateValues.put("smallpath","/data/mdtv/tdmb/small/"+imagenew+".tpg");
						updateValues.put("videopath","/data/mdtv/tdmb/video/"+imagenew+".ts");
						updateValues.put("name",imagenew+".ts");
						dbManager.update(safeid, updateValues);
					}else if(dbManager.getMediaType(mCurrentPosition) == DMBContentsBoxDB.TYPE_AUDIO) {
						String imageoldpath = dbManager.getMediaPath(mCurrentPosition);
						String imageoldsmallpath = dbManager.getMediaSmallPath(mCurrentPosition);
						String audiowhat =imagenew.concat(".dab");
						if (audiowhat == null) {
							return;
						}
						if(audiowhat.equals(imageprev)) {
						
							GLog.i(TAG, "onActivityResult() audiowhat : "+audiowhat+", prev : "+imageprev);
							return;
						}
						if(dbManager.getCompareName(audiowhat)) {
							GLog.i(TAG, "onActivityResult() Duplicate AUDIO_FORMAT");
							isRenaming = false;
							Toast.makeText(this, getResources().getString(R.string.rename_error), Toast.LENGTH_SHORT).show();
							return;
						} 
						File prev = new File(imageoldpath);
						File prev2 = new File("/data/mdtv/tdmb/video/"+imageprev);
						if (prev2 != null && prev2.exists()) {
							prev2.renameTo(new File("/data/mdtv/tdmb/video/"+imagenew+".dab"));
						}
						ContentValues updateValues = new ContentValues();
						updateValues.put("path","/system/etc/TDMB/res/contents/tdmb_radio_default_l.png");
						updateValues.put("smallpath","/system/etc/TDMB/res/contents/tdmb_radio_default_s.png");
						updateValues.put("videopath","/data/mdtv/tdmb/video/"+imagenew+".dab");
						updateValues.put("name",imagenew+".dab");
						dbManager.update(safeid, updateValues);
					}
					// Requery reloads the cursor so later position-based reads see the new name
					// and paths.
					dbManager.requery();
				} else if(resultCode == RESULT_CANCELED) {
					// A cancelled rename still synchronises the position with the one the rename
					// activity reports.
					int pos = data.getIntExtra("pos", -1);
					if (pos >= 0) {
						if (pos != mCurrentPosition) {
							GLog.e(TAG, "mCurrentPosition is changed from " + pos + " to " + mCurrentPosition);
							mCurrentPosition = pos;
						}
					}
				} 
				isRenaming = false;
			break;
		}
	}


	/**
	 * Reads POS_EXTRA from the launch intent, defaulting to 0 when the key is absent. Positions
	 * outside 0 to count - 1 become 0. Without extras the position is left as it is.
	 */
	private void initByExtra()
	{
		Bundle extras = getIntent().getExtras();
		if(extras != null) { 
			mCurrentPosition = extras.getInt(POS_EXTRA);
			if (dbManager != null) {
				if (mCurrentPosition < 0 || mCurrentPosition >= dbManager.getCount()) {
					mCurrentPosition = 0;
				}
				mLastSlideShowImage = mCurrentPosition;
			}
		}
	}
	
	/**
	 * Reposts itself every 100 ms until the worker thread sets mBuildListFinish. It then runs
	 * ScrollHandler's layout callback directly, so the first setImage happens even if no new
	 * layout pass comes. It first runs after onResume returns, by which time that callback has
	 * been installed.
	 */
	Runnable mBuildListChecker = new Runnable() {
		public void run() {
			if (mBuildListFinish) {

				mScroller.mFirstLayoutCompletedCallback.run();
			} else {
				GLog.i(TAG, "check image list build status.");
				mHandler.postDelayed(mBuildListChecker, 100);
			}
			
		}
	};
	
	private void init(Bundle instanceState) {
		initByExtra();
	}
	
	private Animation makeInAnimation(int id) {
		Animation inAnimation = AnimationUtils.loadAnimation(this, id);
		return inAnimation;
	}

	private Animation makeOutAnimation(int id) {
		Animation outAnimation = AnimationUtils.loadAnimation(this, id);
		return outAnimation;
	}

	private int mMode = MODE_NORMAL;

	private void setMode(int mode) {
		// A request for the current mode does nothing, so repeated calls, as from
		// onPrepareOptionsMenu, are cheap.
		if (mMode != mode) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			findViewById(R.id.slideShowContainer).setVisibility(
					mode == MODE_SLIDESHOW ? View.VISIBLE : View.GONE);
			findViewById(R.id.abs).setVisibility(
					mode == MODE_NORMAL ? View.VISIBLE : View.GONE);
			Window win = getWindow();
			mMode = mode;
			if (mode == MODE_SLIDESHOW) { 
			   win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// Entering a slideshow clears the browse views, keeps the screen on, and reads the
				// preferences: shuffle defaults off, repeat on, transition index 0, interval 3 s.
				// A stored interval of 5 gives 5000 ms; text that does not parse falls back to
				// index 0 and 3000 ms.
				for (ImageViewTouch ivt : mImageViews) {
					ivt.clear();
				}
				findViewById(R.id.slideShowContainer).getRootView()
						.requestLayout();

				mUseShuffleOrder = mPrefs.getBoolean(
						"pref_gallery_slideshow_shuffle_key", false);
				mSlideShowLoop = mPrefs.getBoolean(
						"pref_gallery_slideshow_repeat_key", true);
				try {
					mAnimationIndex = Integer
							.parseInt(mPrefs.getString(
									"pref_gallery_slideshow_transition_key",
									"0"));
				} catch (Exception ex) {
					GLog.e(TAG, "couldn't parse preference: "
							+ ex.toString());
					mAnimationIndex = 0;
				}
				try {
					mSlideShowInterval = Integer.parseInt(mPrefs.getString(
							"pref_gallery_slideshow_interval_key", "3")) * 1000;
					GLog.i(TAG, "mSlideShowInterval="+mSlideShowInterval);
				} catch (Exception ex) {
					GLog.e(TAG, "couldn't parse preference: "
							+ ex.toString());
					mSlideShowInterval = 3000;
				}

			if (mUseShuffleOrder) {
					generateShuffleOrder();
				}
			} else {
				GLog.v(TAG,
						"slide show mode off, mCurrentPosition == "
								+ mCurrentPosition);
				// Leaving a slideshow cancels the getter's current load, clears both slideshow
				// views and drops the shuffle order. When a getter exists it reloads
				// mCurrentPosition with mFirst set, so the browse views refill without a slide
				// animation.
				win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (mGetter != null)
					mGetter.cancelCurrent();
				DMBContentsBoxImageViewTouchBase dst = mImageViews[1];
				dst.mLastXTouchPos = -1;
				dst.mLastYTouchPos = -1;
				for (ImageViewTouch ivt : mSlideShowImageViews) {
					ivt.clear();
				}
				mShuffleOrder = null;
				if (mGetter != null) {
					mFirst = true;

					GLog.i(TAG, "setMode to NORMAL_MODE, setImage!");
					setImage(mCurrentPosition);
				}
			}
			mScroller.requestLayout();
		}
	}

	/**
	 * The array is reused when its length still matches the entry count. nextInt(i) returns 0 to i
	 * - 1, so slot i always swaps with an earlier slot. With 3 entries and r = 0 at both steps,
	 * 0,1,2 becomes 2,1,0 and then 1,2,0.
	 */
	private void generateShuffleOrder() {
		if (mShuffleOrder == null
				|| mShuffleOrder.length != dbManager.getCount()) {
			mShuffleOrder = new int[dbManager.getCount()];
		}
		/** fill array 0,1,2,3 .... */
		for (int i = 0; i < mShuffleOrder.length; i++) {
			mShuffleOrder[i] = i;
		}

		/** shuffle array */
		for (int i = mShuffleOrder.length - 1; i > 0; i--) {
			int r = mRandom.nextInt(i);
			int tmp = mShuffleOrder[r];
			mShuffleOrder[r] = mShuffleOrder[i];
			mShuffleOrder[i] = tmp;
		}
	}

	/**
	 * Set by the layout callback installed in onResume; setImage does nothing before it is true.
	 */
	private boolean mLayoutComplete;
	/**
	 * Shared by updateDetailButton and the dismiss runnable; each use resets the duration and
	 * restarts it.
	 */
	private Animation mHidePrevImageViewAnimation = new AlphaAnimation(1, 0);
	private Animation mShowPrevImageViewAnimation = new AlphaAnimation(0, 1);
	private boolean mBuildListFinish = false;
	/**
	 * requestedPos is a sequence index, mapped through mShuffleOrder before loading. The deadline
	 * is fixed before the load starts, so load time counts toward the interval. With a 3000 ms
	 * interval and a 1200 ms load, the image is shown 1800 ms after it arrives.
	 */
	private void loadNextImage(final int requestedPos, final long delay, final boolean firstCall) {
		if (firstCall && mUseShuffleOrder) {
			generateShuffleOrder();
		}
		final long targetDisplayTime = System.currentTimeMillis() + delay;
		ImageGetterCallback cb = new ImageGetterCallback() {
			public void completed(boolean wasCanceled) {
			}

			public boolean wantsThumbnail(int pos, int offset) {
				return true;
			}

			public boolean wantsFullImage(int pos, int offset) {
				return false;
			}

			public int[] loadOrder() {
				return sOrder_slideshow;
			}

			public int fullImageShortSizeToUse(int pos, int offset) {
				return 480;
			}
			
			public int fullImageLongSizeToUse(int pos, int offset) {
				return 854;
			}

			public void imageLoaded(int pos, int offset, final Bitmap bitmap,
					final boolean isThumb) {
				long timeRemaining = Math.max(0, targetDisplayTime
						- System.currentTimeMillis());
				// A missing bitmap skips straight to the next step without changing the display.
				if (bitmap == null) {
					startLoadNextImage();
				} else {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							// The show may have ended while the delay ran; the bitmap is then
							// recycled so it is not left unused.
							if (mMode == MODE_NORMAL) {
								GLog.i(TAG, "mode has been changed back to normal. slideshow quit.");
								DMBContentsBoxBitmapUtil.recycleBitmap(bitmap);		//try to release resource
								return;
							}
							// The new image always goes into the view that is not in front, and
							// that view is brought to front before the in animation starts; the
							// old view is hidden with the matching out animation.
							DMBContentsBoxImageViewTouchBase oldView = mSlideShowImageViews[mSlideShowImageCurrent];
							mSlideShowImageCurrent++;
							if (mSlideShowImageCurrent == mSlideShowImageViews.length) {
								mSlideShowImageCurrent = 0;
							}
							DMBContentsBoxImageViewTouchBase newView = mSlideShowImageViews[mSlideShowImageCurrent];
							newView.setVisibility(View.VISIBLE);
							DMBContentsBoxImageViewTouchBase.ImageData data = new DMBContentsBoxImageViewTouchBase.ImageData();
							data.bitmap = bitmap;
							newView.setImageBitmapResetBase(data,
									isThumb, isThumb);
							newView.bringToFront();

							int animation;
							if (mAnimationIndex == -1) {
								animation = mRandom
										.nextInt(mSlideShowInAnimation.length);
							} else {
								animation = mAnimationIndex;
							}

							Animation aIn = mSlideShowInAnimation[animation];
							newView.setAnimation(aIn);
							newView.setVisibility(View.VISIBLE);
							aIn.startNow();
							
							
							Animation aOut = mSlideShowOutAnimation[animation];
							oldView.setVisibility(View.INVISIBLE);
							oldView.setAnimation(aOut);
							aOut.startNow();
							startLoadNextImage();
						}
					}, timeRemaining);
				}
			}

			// Runs after each step. When the next step would come back to mLastSlideShowImage, it
			// either stops or, in loop mode, continues. Worked numbers with 5 items starting at 3
			// and no loop: it shows 3, 4, 0, 1, 2, then stays on 2, the last one shown, and returns
			// to normal mode.
			public void startLoadNextImage() {
				// mCurrentPosition becomes the sequence index just shown, so a touch or key that
				// ends the show maps it through mShuffleOrder to the image on screen.
				mCurrentPosition = requestedPos;
				mHandler.post(new Runnable() {
					public void run() {
						if ((mCurrentPosition + 1) % dbManager.getCount() == mLastSlideShowImage) {
							if (!mSlideShowLoop) {
								if (mUseShuffleOrder) {
									mCurrentPosition = mShuffleOrder[mCurrentPosition];
								}
								setMode(MODE_NORMAL);
								return;
							} else {
								if (mUseShuffleOrder) {
									generateShuffleOrder();
								}
							}
						}
						GLog.v(TAG, "mCurrentPosition is now "
								+ mCurrentPosition);
						loadNextImage(
								(mCurrentPosition + 1)
										% dbManager.getCount(),
								mSlideShowInterval, false);
					}
				});
			}
		};
		// With shuffle on, the sequence index is mapped to a real position here. When mGetter is
		// null no load is requested and the chain stops.
		if (mGetter != null) {
			int pos = requestedPos;
			if (mShuffleOrder != null)
				pos = mShuffleOrder[pos];
			mGetter.setPosition(pos, cb);
		}
	}

	private void makeGetter() {
		// The ImageGetter constructor starts its worker thread at once; DoPause stops it and drops
		// the reference.
		mGetter = new ImageGetter();
	}

	private Bundle mInstanceState;

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		GLog.e(TAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(state);
		// Missing keys fall back to position 0, normal mode and false flags. A restored instance
		// therefore does not re-read the launch extra or auto-play.
		mCurrentPosition = state.getInt(INSTANCE_STATE_IMG, 0);
		mMode = state.getBoolean(INSTANCE_STATE_SLIDESHOW, false) ? MODE_SLIDESHOW : MODE_NORMAL;
		isFirstCreating = state.getBoolean(INSTANCE_FIRST_CREATED, false);
		mFirst = state.getBoolean(INSTANCE_IS_FIRST, false);
		_donePause = state.getBoolean(INSTANCE_DONE_PAUSE, false);
		
		GLog.e(TAG, "isFirstCreating=" + isFirstCreating + ", mCurrentPosition=" + mCurrentPosition + ", mMode=" + mMode + ", mFirst=" + mFirst + ", _donePause=" + _donePause);
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		
		GLog.e(TAG, "onSaveInstanceState()");
		// The zoom snapshot is taken without an orientation change. Its fields are not put in the
		// bundle; they serve a later onResume of this same instance through restoreZoomState.
		saveZoomState(getResources().getConfiguration(), false);
		super.onSaveInstanceState(b);
			b.putBoolean(INSTANCE_STATE_SLIDESHOW,
					mMode == MODE_SLIDESHOW);
			b.putInt(INSTANCE_STATE_IMG, mCurrentPosition);
			b.putBoolean(INSTANCE_FIRST_CREATED, isFirstCreating);
			b.putBoolean(INSTANCE_IS_FIRST, mFirst);
			b.putBoolean(INSTANCE_DONE_PAUSE, _donePause);
		
	}
	
	@Override
	public void onResume() {
	
		super.onResume();
		GLog.e(TAG, "onResume()");
		DMBSystemManager.refreshBrightness(this);
		TDMB.registerSleepExitReceiver(this);
		DMBContentsBoxViewImage.isOnScroll = false;
		
		// If the system manager cannot be validated, the task is restarted and nothing else in
		// onResume runs.
		boolean valid = TDMB.validateSystemManager(getApplicationContext());
		if(!valid)
		{
			TDMB.restartTask(this);
            return;
		}
		
		if(TDMB.systemMgr.isFinishingApplication())
		{
			finish();
		}
		
		TDMB.systemMgr.setOnForceToExitListener(this);

		mImageViews[1].setEnableAnimation(true);
		// Clearing _donePause re-enables image callbacks and lets the next DoPause run.
		_donePause = false;
		mFirst = true;
		if (dbManager.getCount() == 0) {
			finish();
		}
		if (dbManager != null && dbManager.getCount() != 0) {
			{
				if(isFirstCreating)
				{
					// Only the first resume creates the getter here. Later resumes create it
					// further down, after DoPause has cleared it.
					makeGetter();
					
					Intent it = getIntent();
					Bundle extra = null;
					boolean slideShow = false;
					extra = it.getExtras();
					if(extra != null) {
						slideShow = extra.getBoolean(SLIDE_SHOW_EXTRA, false);
					}
					mBuildListFinish = false;
					// Normal start loads asynchronously through setStartImage. A slideshow start
					// reads the position synchronously and begins the show immediately.
					if(!slideShow) {
						setStartImage();
					} else {
						init(mInstanceState);
						if(dbManager != null) {
							if(dbManager.getCount() > 0) {
								setMode(MODE_SLIDESHOW);
								loadNextImage(mCurrentPosition, 0, true);
							}
						}
					}
					
				}
			}
			
			initOnScreenButtons();

			// init re-reads the launch extra, so the position is saved first and put back
			// afterwards.
			int p = mCurrentPosition;
			if (mImageEdited) {
				init(mInstanceState);
				mImageEdited = false;
			}
			mCurrentPosition = p;
		
			if(dbManager!=null) {
				if(dbManager.getCount()!=0){
					if (mGetter == null) {
						makeGetter();
					}
					// All views are emptied before loading, so the next setImage requests every
					// thumbnail afresh.
					for (DMBContentsBoxImageViewTouchBase iv : mImageViews) {
						iv.recycleBitmaps();
					}
					for (DMBContentsBoxImageViewTouchBase iv : mSlideShowImageViews) {
						iv.recycleBitmaps();
					}
					// ScrollHandler calls this on layouts whose bounds changed, and
					// mBuildListChecker calls it once after the start position is ready. It marks
					// layout complete and reloads the current image with its zoom, unless the
					// activity is paused.
					mScroller.setLayoutCompletedCallback(new Runnable() {
						public void run() {
								mFirst = true;
								mLayoutComplete = true;
								if (!_donePause) {
									if (dbManager != null) {
										if (dbManager.getCount() != 0) {
											GLog.i(TAG, "setLayoutCompleted, setImage!");
											setImage(mCurrentPosition);
											restoreZoomState();
										}
									}		
								}	
						}
					});

	
						GLog.i(TAG, "onResume, setImage!");
						// This direct call does nothing until a layout has completed; it only
						// takes effect when resuming an instance that was already laid out.
						setImage(mCurrentPosition);
						GLog.i(TAG, "mCurrentPosition="+mCurrentPosition);
						DMBContentsBoxMenuHelper.requestOrientation(this, mPrefs);
						GLog.i(TAG, "mCurrentPosition="+mCurrentPosition);
						restoreZoomState();	
						GLog.i(TAG, "mCurrentPosition="+mCurrentPosition);
						DMBContentsBoxBitmapUtil.status();
						
					
					GLog.i(TAG, "mCurrentPosition="+mCurrentPosition);
					
					// On first entry in normal mode, a video or audio entry starts the player at
					// once, unless a rename is pending.
					if (isFirstCreating && mMode != MODE_SLIDESHOW) {
						if (false == isRenaming) {
							if (DMBContentsBoxDB.TYPE_VIDEO == dbManager.getMediaType(mCurrentPosition)) {	//enter, thru' captured video
								 setVideoButtonClick();
							}
							else if (DMBContentsBoxDB.TYPE_AUDIO == dbManager.getMediaType(mCurrentPosition)) {	//enter, thru' captured audio
								 setVideoButtonClick();
							}
						}
					}
						
					isFirstCreating = false;
				} else {
					finish();
				}
			}
		} else { 
			finish();
		}
	}

	/**
	 * True from DoPause until the next onResume; setImage's callback and the layout callback check
	 * it to drop work that arrives in between.
	 */
	private boolean _donePause = false;

	@Override
	public void onPause() {
		GLog.e(TAG, "onPause()");
		super.onPause();

		DoPause();
		DMBContentsBoxBitmapUtil.status();
	
	}
	/**
	 * Runs once per resume, because _donePause blocks a second run until onResume clears it. The
	 * getter thread, if the resume made one, is stopped and joined before the bitmaps are
	 * recycled. Any callback already posted runs after this returns, so it sees _donePause or
	 * normal mode and recycles its bitmap.
	 */
	private void DoPause() {
		synchronized (this) {
			if (_donePause == false) {
				GLog.i(TAG, "DoPause");
				if (mGetter != null) {
					mGetter.cancelCurrent();
					mGetter.stop();
					mGetter = null;
				}
				// mGetter is already null, so switching to normal mode here skips setMode's
				// reload.
				setMode(MODE_NORMAL);
			

				for (DMBContentsBoxImageViewTouchBase iv : mImageViews) {
					iv.recycleBitmaps();
				}
				for (DMBContentsBoxImageViewTouchBase iv : mSlideShowImageViews) {
					iv.recycleBitmaps();
				}
			
				_donePause = true;	
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		GLog.e(TAG, "onDestroy()");
		// The database is closed and nulled before the superclass finishes destroying the
		// activity.
		if (dbManager != null) {
			dbManager.close();
			dbManager = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GLog.e(TAG, "onStart()");
		// The cursor is reloaded each time the activity becomes visible, so returning from the
		// player or another screen shows current data.
		if(dbManager!=null)
			dbManager.requery();
	}

	@Override
	public void onStop() {
		super.onStop();
		GLog.e(TAG, "onStop()");
		DMBContentsBoxBitmapUtil.status();
	}

	/**
	 * Owns one worker thread that serves one request at a time. mReady is true while the thread
	 * waits for work. setPosition cancels a busy load and waits for the thread to become ready
	 * before handing over the new position and callback. Results are posted to mHandler.
	 */
	class ImageGetter {
		private int mCurrentPosition = -1;
		private boolean mCancelCurrent = false;
		private boolean mDone = false;
		private boolean mReady = false;
		
		private ImageGetterCallback mCB;

		private DMBContentsBoxImageManager.IGetBitmap_cancelable mLoad;

		private synchronized DMBContentsBoxImageManager.IGetBitmap_cancelable getLoad() {
			return mLoad;
		}

		private synchronized int getCurrentPosition() {
			return mCurrentPosition;
		}

		/**
		 * Acts only while the thread is busy, cancelling the pending cancelable load if one is
		 * set; the flag is cleared again before the lock is released.
		 */
		private void cancelCurrent() {
			synchronized (this) {
				if (!mReady) {
					mCancelCurrent = true;
					DMBContentsBoxImageManager.IGetBitmap_cancelable load = getLoad();
					if (load != null) {
						GLog.v(TAG, "canceling load object");
						load.cancel();
					}
					mCancelCurrent = false;
				}
			}
		}

		private boolean isCanceled() {
			synchronized (this) {
				return mCancelCurrent;
			}
		}

		private Thread mGetterThread = new Thread(new Runnable() {
			private Runnable callback(final int position, final int offset, final boolean isThumb,
					final Bitmap bitmap) {
				return new Runnable() {
					public void run() {
						// mCurrentPosition here is ImageGetter's last requested position, not the
						// activity's. A result for an older request, or one that arrives after a
						// cancel, is recycled instead of delivered.
						if (isCanceled() || position != mCurrentPosition) {
							if (bitmap != null) {
								DMBContentsBoxBitmapUtil.recycleBitmap(bitmap);
							}
						} else {
							mCB.imageLoaded(position, offset, bitmap, isThumb);
						}
					}
				};
			}
			
			private Runnable completedCallback(final boolean wasCanceled) {
				return new Runnable() {
					public void run() {
						mCB.completed(wasCanceled);
					}
				};
			}

			public void run() {

				int lastPosition = -1;

				// Runs until stop sets mDone.
				while (!mDone) {
					synchronized (ImageGetter.this) {
						// Setting mReady and notifying wakes a setPosition that is waiting for the
						// previous request to end.
						mReady = true;
						ImageGetter.this.notify();
						// The thread sleeps when nothing has been requested or the request was
						// already served. An interrupt goes back to the top of the loop.
						if (getCurrentPosition() == -1
								|| lastPosition == getCurrentPosition()) {
							try {
								ImageGetter.this.wait();
							} catch (InterruptedException e) {
								continue;
							}
						}
						// The request is captured under the lock. Clearing mReady marks the thread
						// busy, so a new setPosition will cancel before replacing it.
						lastPosition = getCurrentPosition();
						mReady = false;
					}

					if (lastPosition != -1) {

						// All bitmaps for the load order are fetched first, then delivered in the
						// same order; offsets outside the list are skipped. Browsing at position 0
						// of 5 loads positions 0 and 1 and skips -1.
						int imageCount = dbManager.getCount();
						int[] order = mCB.loadOrder();
						Bitmap[] image = new Bitmap[order.length];
						int i, offset;
						for (i = 0; i < order.length; i++) {
							offset = order[i];
							if (lastPosition + offset < 0) {
								continue;
							}
							if (lastPosition + offset >= imageCount) {
								continue;
							}
							image[i] = dbManager.getBitmap(lastPosition+offset);
						}
						for (i = 0; i < order.length; i++) {
							offset = order[i];
							if (lastPosition + offset < 0) {
								continue;
							}
							if (lastPosition + offset >= imageCount) {
								continue;
							}
							// Delivery stops at the first bitmap that could not be fetched or when
							// the request is cancelled.
							if (image[i] == null || isCanceled())
								break;
							if (!mCB.wantsThumbnail(lastPosition, offset)) {
								continue;
							}

							GLog.i(TAG,
									"starting THUMBNAIL load at offset "
											+ offset);
							Bitmap b = null;
							try {
								b = image[i];
							} catch(NullPointerException ex) {
								ex.printStackTrace();
								b = null;
							} catch (Exception e) {
								GLog.e(TAG, "couldn't get thumb bitmap, not null pointer exception.");
								b = null;
							}
							if(null == b) {
								b = setMissingBitmap(lastPosition+offset, b);
							}
							mHandler.post(callback(lastPosition, offset, true, b));
						}

						for (i = 0; i < order.length; i++) {
							offset = order[i];
							if (lastPosition + offset < 0) {
								continue;
							}
							if (lastPosition + offset >= imageCount) {
								continue;
							}
							if (!mCB.wantsFullImage(lastPosition, offset)) {
								continue;
							}
							
							GLog
									.i(TAG,
											"starting FULL IMAGE load at offset "
													+ offset);
							int shortSize = mCB.fullImageShortSizeToUse(
									lastPosition, offset);
							int longSize = mCB.fullImageLongSizeToUse(lastPosition, offset);
							// A full image is fetched only while mLoad holds a loader, which is
							// cleared after use; a failed or out-of-memory fetch delivers null
							// unless cancelled.
							if (mLoad != null) {
								Bitmap b = null;
								try {
									b = mLoad.get();
								} catch (java.lang.OutOfMemoryError ex) {
									GLog.e(TAG, "couldn't load full size bitmap for ");
									b = null;
								} catch (Exception e) {
									GLog.e(TAG, "couldn't get full bitmap, not out of memory exception.");
									b = null;
								}
								mLoad = null;
								if (b != null) {
									if (isCanceled()) {
										DMBContentsBoxBitmapUtil.recycleBitmap(b);
									} else {
										mHandler.post(callback(
												lastPosition, offset, false, b));
									}
								} else {
									if (!isCanceled()) {
										mHandler.post(callback(
												lastPosition, offset, false, null));
									}
								}
							}
						}
						// Completion is posted once per request, after all its results, with the
						// cancel state at that moment.
						mHandler.post(completedCallback(isCanceled()));
					}
				}
			}
		});

		public ImageGetter() {
			mGetterThread.setName("ImageGettter");
			mGetterThread.start();
		}

		/**
		 * If the thread is busy, this cancels its load and waits on the monitor until the thread
		 * reports ready. The new position and callback are then stored and the thread is woken to
		 * serve them.
		 */
		public void setPosition(int position, ImageGetterCallback cb) {
			synchronized (this) {
				if (!mReady) {
					try {
						mCancelCurrent = true;
						DMBContentsBoxImageManager.IGetBitmap_cancelable load = getLoad();
						if (load != null) {
							load.cancel();
						}
						this.notify();
						wait();
						mCancelCurrent = false;
					} catch (InterruptedException e) {
					}
				}
			}
			mCurrentPosition = position;
			mCB = cb;
			synchronized (this) {
				this.notify();
			}
		}

		/**
		 * Sets mDone, wakes a waiting thread and joins it, so no new results are posted after this
		 * returns. Results posted earlier can still run on the handler.
		 */
		public void stop() {
			synchronized (this) {
				mDone = true;
				this.notify();
			}
			try {
				mGetterThread.join();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Called from both threads: the want, order and size methods run on the getter thread, while
	 * imageLoaded and completed run on mHandler's thread.
	 */
	interface ImageGetterCallback {
		void imageLoaded(int pos, int offset, Bitmap bitmap,
				boolean isThumbnail);

		boolean wantsThumbnail(int pos, int offset);

		boolean wantsFullImage(int pos, int offset);

		int fullImageShortSizeToUse(int pos, int offset);
		
		int fullImageLongSizeToUse(int pos, int offset);

		void completed(boolean wasCanceled);

		int[] loadOrder();
	}
	
	/**
	 * A horizontal strip of the three browse views, scrolled as a whole; a Scroller drives the
	 * animated moves and computeScroll applies them frame by frame.
	 */
	static class ScrollHandler extends LinearLayout {
		private Scroller mScrollerHelper;
		private Runnable mFirstLayoutCompletedCallback = null;
		private int mWidth = -1;

		public ScrollHandler(Context context, AttributeSet attrs) {
			super(context, attrs);
			mScrollerHelper = new Scroller(context);
		}

		public ScrollHandler(Context context) {
			super(context);
			mScrollerHelper = new Scroller(context);
		}

		public void setLayoutCompletedCallback(Runnable r) {
			mFirstLayoutCompletedCallback = r;
		}

		public void startScrollTo(int newX, int newY) {
			int oldX = getScrollX();
			int oldY = getScrollY();
			
			int deltaX = newX - oldX;
			int deltaY = newY - oldY;

			// The middle view's width is cached the first time it is positive.
			if (mWidth <= 0) {
				mWidth = findViewById(R.id.image2)
						.getWidth();
			}
			
			int viewWidth = mWidth;
			
			// Scroll duration is proportional to the distance, at most one second
			int duration;
			// Width 480 and deltaX 240 give 500 ms; deltaX -500 gives 1041, capped to 1000. A zero
			// width makes the move instant.
			if (viewWidth > 0) {
				duration = Math.abs(deltaX) * 1000 / viewWidth;
			} else {
				duration = 0;
			}
			if(duration > 1000)
				duration = 1000;
			mScrollerHelper.startScroll(oldX, oldY, deltaX, deltaY,
					duration);
			invalidate();
		}

		@Override
		public void computeScroll() {
			// While the scroller still runs, the new offset is applied and another frame is
			// requested.
			if (mScrollerHelper.computeScrollOffset()) {
				scrollTo(mScrollerHelper.getCurrX(), mScrollerHelper.getCurrY());
				postInvalidate();
			}
		}

		/**
		 * Lays the three views out one parent width each, with 20 px gaps for the padding views.
		 * For width 480: image1 spans 0-480, image2 500-980 and image3 1000-1480, so image2 starts
		 * at width + sPadding as setImage expects.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			int width = right - left;

			int x = 0;
			for (View v : new View[] { findViewById(R.id.image1), findViewById(R.id.image2),
					findViewById(R.id.image3), }) {
				v.layout(x, 0, x + width, bottom);
				x += width + sPadding;
			}
			findViewById(R.id.padding1).layout(width, 0, width + sPadding,
					bottom);
			findViewById(R.id.padding2).layout(width + sPadding + width, 0,
					width + sPadding + width + sPadding, bottom);

			// Runs on every layout pass whose bounds changed, not only the first, so a rotation
			// also reloads the current image through this callback.
			if (changed && mFirstLayoutCompletedCallback != null) {
				mFirstLayoutCompletedCallback.run();
			}
		}
	}

	/**
	 * The constructors cast the context to this activity, so the view can only be created with
	 * this activity as its context; any other throws ClassCastException.
	 */
	public static class ImageViewTouch extends DMBContentsBoxImageViewTouchBase {
		
		int moveX = 0;
		protected boolean isMultiTouch = false;
		protected float centerX = -1;
		protected float centerY = -1;
		private DMBContentsBoxViewImage mDMBContentsBoxViewImage;
		
		public ImageViewTouch(Context context) {
			super(context);
			mDMBContentsBoxViewImage = (DMBContentsBoxViewImage) context;
		}

		public ImageViewTouch(Context context, AttributeSet attrs) {
			super(context, attrs);
			mDMBContentsBoxViewImage = (DMBContentsBoxViewImage) context;
		}
		
		protected void postTranslate(float dx, float dy, boolean bounceOK) {
			super.postTranslate(dx, dy);
			center(true, false, false);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			GLog.i(TAG, "dispatch key event to ImageViewTouch!" + event);
			boolean handled = true;
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: 
					// Back at exactly scale 1 returns the current position as the result code,
					// with the dirty flag as an extra, and finishes. When zoomed, the base class
					// handles Back.
					if (Float.compare(getScale(), 1.0f) == 0)
					{ //if image is not zoomed, back key will be handled
						Intent data = new Intent();
						data.putExtra("DATA_DIRTY", mDMBContentsBoxViewImage.mDataDirty);
						GLog.i(TAG, "mDataDirty="+mDMBContentsBoxViewImage.mDataDirty);
						mDMBContentsBoxViewImage.setResult(mDMBContentsBoxViewImage.mCurrentPosition, data);
			 	        mDMBContentsBoxViewImage.finish();
					}
					else
					{
						handled = super.onKeyDown(keyCode, event);
					}
					break;
				default:
					handled = super.onKeyDown(keyCode, event);
					break;
			}
			return handled;
		}
		
		/**
		 * Maps the bitmap's left edge or right edge through the view matrix and tests it against
		 * the margin. With maxOffset 40, a left edge mapped to x = 55 returns true. A 480 px
		 * bitmap whose right edge maps to 420 in a 480 px view returns true, since 460 < 480.
		 */
		protected boolean isShiftedToNextImage(boolean left, int maxOffset) {
			boolean res = false;
			Bitmap bitmap = mBitmapDisplayed;
			Matrix m = getImageViewMatrix();
			
			// Checks whether the bitmap edge has moved past the given margin
			if (left) {
				float[] t1 = new float[] { 0, 0 };
				m.mapPoints(t1);

				res = t1[0] > 0 + maxOffset;
			} else {
				int width;
				
				if (bitmap != null) {
					width = bitmap.getWidth();
				} else {
					width = getWidth();
				}
				
				float[] t1 = new float[] { width, 0 };
				m.mapPoints(t1);
				res = t1[0] + maxOffset < getWidth();
			}

			return res;
		}
		
		/**
		 * These let the base class move and read the shared ScrollHandler rather than this view's
		 * own scroll.
		 */
		protected void scrollX(int deltaX) {
			mDMBContentsBoxViewImage.mScroller.scrollBy(deltaX, 0);
			
		}
		
		protected int getScrollOffset() {
			return mDMBContentsBoxViewImage.mScroller.getScrollX();
		}
		
		@Override
	    protected void onDraw(Canvas canvas) {
			// A missing or recycled bitmap clears the drawable first, because drawing a recycled
			// bitmap throws.
			if (mBitmapDisplayed == null || mBitmapDisplayed.isRecycled())
			{
				setImageDrawable(null);
			}
			
			super.onDraw(canvas);
	    }
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return onTouchEventPrivate(event);
		}

		private GestureDetector mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					// Returning true from onDown is what makes the detector deliver the rest of
					// the gesture.
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						GLog.i(TAG, "onFling! X =" +velocityX);
							// At scale 1 or less a fling changes entry: positive velocity goes to
							// the previous one, negative to the next. Out-of-range targets are
							// ignored. When zoomed, the velocity flings the ScrollHandler's
							// scroller instead.
							if (getScale() <= 1.0f) {
								int nextImagePos = (velocityX > 0) ?
			                            mDMBContentsBoxViewImage.mCurrentPosition-1 :
			                            mDMBContentsBoxViewImage.mCurrentPosition + 1;
								if (nextImagePos >= 0 && nextImagePos < mDMBContentsBoxViewImage.dbManager.getCount()) {
									// The switch holds the activity's monitor, the same one
									// DoPause holds.
									synchronized (mDMBContentsBoxViewImage) {
										GLog.i(TAG, "onFling setImage!");
										mDMBContentsBoxViewImage.setMode(MODE_NORMAL);
					                    mDMBContentsBoxViewImage.setImage(nextImagePos);
									}
								}
							} else {
								mDMBContentsBoxViewImage.mScroller.mScrollerHelper.fling(getScrollX(), getScrollY(),
			                            (int) velocityX, (int) velocityY, 0, 0, 0, 0);
							}
							
						isOnScroll = false;
							return true;
					}
					
					public void onLongPress(MotionEvent e) {
						GLog.i(TAG, "onLongPress!");
						super.onLongPress(e);
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// When zoomed the drag pans the image; otherwise it moves the whole
						// three-view strip by the same distance.
						if (getScale() > 1.0f) {	// zoomed in
							postTranslate(-distanceX, -distanceY, false);
							center(true, true, false);
						} else {
							// Do not consider bouncing effect in ImageViewTouchBase while scrolling to next image
							mDMBContentsBoxViewImage.mScroller.scrollBy((int) distanceX, 0);
							center(true, true, false);
							moveX = (int) (moveX + distanceX);
						}
						isOnScroll = true;
						return true;
					}

				@Override
					public void onShowPress(MotionEvent e) {
					
						super.onShowPress(e);
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						// A tap toggles the detail button and restarts the 3 s dismissal.
						mDMBContentsBoxViewImage.updateDetailButton();
				    	mDMBContentsBoxViewImage.scheduleDismissOnScreenControls();
						return (super.onSingleTapUp(e));
					}
					
				});

		public boolean onTouchEventPrivate(MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			// A drag ends when the finger lifts, whether or not it became a fling.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				isOnScroll = false;
			}
			
			// On lift at exactly scale 1 the strip animates back to the middle slot. getScrollX
			// here is this view's own scroll, normally 0, so the target is width + sPadding.
			if (event.getAction() == MotionEvent.ACTION_UP && Float.compare(getScale(), 1.0f) == 0) {
				int margin = mDMBContentsBoxViewImage.sPadding + getWidth();
				int to = margin - getScrollX();
				mDMBContentsBoxViewImage.animateScrollTo(to, 0);
				center(true, true, false);
			}
	
			return true;
		}
	}


	public void showDetails(int pos)
	{
		if (dbManager != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (builder != null) {
				View d = View.inflate(this, R.layout.detailsview, null);
				
				d.findViewById(R.id.details_attrname_0).setVisibility(View.GONE);
				d.findViewById(R.id.details_attrvalu_0).setVisibility(View.GONE);
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// The stored media time is used as milliseconds since the epoch.
				Date date_taken = new Date(dbManager.getMediaTime(pos));
				((TextView)d.findViewById(R.id.details_attrname_1)).setText(R.string.details_date_added);
				((TextView)d.findViewById(R.id.details_attrvalu_1)).setText(sdf.format(date_taken));
				
				// The second row shows image resolution, read from a decoded bitmap, or the
				// playing time for video and audio. If the helper is not valid the task restarts
				// and no dialog is shown. Other types hide the row.
				if(dbManager.getMediaType(pos) == DMBContentsBoxDB.TYPE_IMAGE) {
					Bitmap b = dbManager.getBitmap(pos);
					String dimensionsString = b.getWidth() + " X " + b.getHeight() + " px";	
					((TextView)d.findViewById(R.id.details_attrname_2)).setText(R.string.details_image_resolution);
					((TextView)d.findViewById(R.id.details_attrvalu_2)).setText(dimensionsString);
				}else if(dbManager.getMediaType(pos) == DMBContentsBoxDB.TYPE_VIDEO) {
					
					 if( !TDMB.validateHelper() )
					 {
						 TDMB.restartTask(this);
						 return;
					}
				int logTime = TDMB.helper.localGetPlayingTime(dbManager.getVideoPath(pos));
				String timerString = DMBContentsBoxVideoUtil.stringForTime(logTime);
					((TextView)d.findViewById(R.id.details_attrname_2)).setText(R.string.details_video_length);
					((TextView)d.findViewById(R.id.details_attrvalu_2)).setText(timerString);
				}else if(dbManager.getMediaType(pos) == DMBContentsBoxDB.TYPE_AUDIO) {
    		
					 if( !TDMB.validateHelper() )
					{
						 TDMB.restartTask(this);
							 return;
					}
				int logTime = TDMB.helper.localGetPlayingTime(dbManager.getVideoPath(pos));
    			String timerString = DMBContentsBoxVideoUtil.stringForTime(logTime);
    			((TextView)d.findViewById(R.id.details_attrname_2)).setText(R.string.details_video_length);
    			((TextView)d.findViewById(R.id.details_attrvalu_2)).setText(timerString);
				}else {
					d.findViewById(R.id.details_attrname_2).setVisibility(View.GONE);
					d.findViewById(R.id.details_attrvalu_2).setVisibility(View.GONE);
				}
					File f = null;
					// Video and audio sizes come from the video-path file, other types from the
					// media path; a file that cannot be opened leaves the size row as laid out.
					if(dbManager.getMediaType(pos) == DMBContentsBoxDB.TYPE_VIDEO) {
						f = new File(dbManager.getVideoPath(pos));
					}else if(dbManager.getMediaType(pos) == DMBContentsBoxDB.TYPE_AUDIO) {
						f = new File(dbManager.getVideoPath(pos));
					} else {
						f = new File(dbManager.getMediaPath(pos));
					}
					 if(f != null ) {  
					     String sizeString = "";
					     InputStream data = null;
						  try {
							  data = new FileInputStream(f);
						  } catch (FileNotFoundException ex)
						  {
							  GLog.e(TAG, ex.toString());
						  }
						 
						  if(data!=null) {
						    try {
							  // For a freshly opened regular file, available() returns its length.
							  long size = data.available();
							  sizeString = DMBContentsBoxViewImage.formatFileSize(this, size);
						    } catch (IOException ex)
						    {
						    	GLog.e(TAG, ex.toString());
						    }
						    finally
						    {
						    	((TextView)d.findViewById(R.id.details_attrname_3)).setText(R.string.details_file_size);
						        ((TextView)d.findViewById(R.id.details_attrvalu_3)).setText(sizeString);
							  try
							  {
								  data.close();
				
							  } catch (IOException ex)
							  {
								  ex.printStackTrace();
							  }
						    }
						  }
					}
						
			      	d.findViewById(R.id.tag_edit).setVisibility(View.GONE);
			    	d.findViewById(R.id.tag_edit1).setVisibility(View.GONE);
			  
			    	d.findViewById(R.id.gotomap).setVisibility(View.GONE);
					
					View titleView = View.inflate(this, R.layout.details_title, null);
					TextView titleText = (TextView)titleView.findViewById(R.id.alertTitle);
					titleText.setText(dbManager.getMediaFileName(pos));
					builder.setCustomTitle(titleView);
					
					builder.setView(d).show();
				}
			}
		}
		
		
/**
 * Turns seconds into HH:MM:SS with two-digit fields; 3725 gives 01:02:05. Hours of 100 or more
 * print all their digits.
 */
public static String  formatVideoLength(int length){
	
	String str = "";
	if (length / 3600 > 0) {
		int i = length / 3600;
		if (i >= 10)
			str += Integer.toString(i) + ":";
		else
			str += "0" + Integer.toString(i) + ":";
		length = length % 3600;
	} else {
		str += "00:";
	}
	if (length / 60 > 0) {
		int i = length / 60;
		if (i >= 10)
			str += Integer.toString(i) + ":";
		else
			str += "0" + Integer.toString(i) + ":";
		length = length % 60;
	} else {
		str += "00:";
	}
	if (length >= 10) {
		str += Integer.toString(length);
	} else
		str += "0" + Integer.toString(length);

	return str;
	
	
	
}	

/**
 * Divides by 1024 while the value exceeds 900, so units change above 900 rather than at 1024.
 * Values under 100 get two decimals: 950 bytes gives 0.93 KB and 5,000,000 bytes gives 4.77 MB.
 * String.format uses the default locale, so the decimal separator may differ. A null context gives
 * an empty string.
 */
public static String formatFileSize(Context context, long number)
{
	if (context == null)
    {
        return "";
    }
    float result = number;
    int suffix = R.string.byteShort;
    if (result > 900)
    {
        suffix = R.string.kilobyteShort;
        result = result / 1024;
    }
    if (result > 900)
    {
    	suffix = R.string.megabyteShort;
        result = result / 1024;
    }
    if (result > 900)
    {
        suffix = R.string.gigabyteShort;
        result = result / 1024;
    }
    if (result > 900)
    {
        suffix = R.string.terabyteShort;
        result = result / 1024;
    }
    if (result > 900)
    {
        suffix = R.string.petabyteShort;
        result = result / 1024;
    }
    String value;
    if (result < 100)
    {
        value = String.format("%.2f%s", result, context.getText(suffix).toString());
    }
    else
    {
        value = String.format("%.0f%s", result, context.getText(suffix).toString());
    }
    return value;
}
	

		/**
		 * The message depends only on isPhoto, so audio entries get the video wording. OK runs
		 * onDelete if it is not null; Cancel only closes the dialog.
		 */
		void deleteImageImpl(final Runnable onDelete, boolean isPhoto) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setTitle(R.string.confirm_delete_title);
			if(isPhoto) {
				b.setMessage(R.string.confirm_delete_1_image_message);
			} else {
				b.setMessage(R.string.confirm_delete_1_video_message);
			}
			b.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int x) {
							if (onDelete != null) { 
								onDelete.run();
							}
						}
					});
			b.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface v, int x) {
						}
					});
			b.create().show();
			
		}

	/**
	 * Finishes the activity if it has window focus.
	 */
	@Override
	public boolean onForceToExit() {
	   GLog.e(TAG, "onForceToExit()");
	   boolean handled;
	   
	   if(hasWindowFocus()) {
		  finish();
		  handled = true;
	   } else {
		  handled = false;
	   }
	   return handled;
	}
	
	/**
	 * Removes the current entry by primary id and empties the browse views. With no entries left
	 * it returns the dirty flag and finishes. Otherwise, deleting the last of 3 entries, at
	 * position 2, leaves a count of 2 and moves to position 1.
	 */
	protected Runnable mDeletePhotoRunnable = new Runnable() {
	     public void run() {		
		    if (dbManager != null) {
     			if (mCurrentPosition >= 0 && mCurrentPosition < dbManager.getCount())
     			{
     				dbManager.remove(dbManager
							.getPrimaryId(mCurrentPosition));
     				
     				for (DMBContentsBoxImageViewTouchBase iv : mImageViews) {
						iv.recycleBitmaps();
					}
					
     				mDataDirty = true;
					if (dbManager.getCount() == 0) 
					{
						Intent data = new Intent();
						data.putExtra("DATA_DIRTY", mDataDirty);
						GLog.i(TAG, "mDataDirty="+mDataDirty);
						setResult(mCurrentPosition, data);
				 		finish();
				 	} else {
				 		if (mCurrentPosition == dbManager.getCount())
				 			mCurrentPosition -= 1;
				 		GLog.e(TAG, "setImage! in delete runnable!");
				 		setImage(mCurrentPosition);
				 		// The orientation is then locked to the current one.
				 		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				 				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				 	}
     			}
     		}
	     }
	 }; 
		
		/**
		 * Static, so other screens can clear a rename flag that an unfinished rename left set.
		 */
		public static void initRenameState() {
			isRenaming = false;
		}
		
		/**
		 * Reopens the database when the manager is missing or its cursor has been closed, and
		 * hands the new cursor to the activity.
		 */
		private void validateDBManager(){
			
			Log.e(TAG, "validateDBManager()");
			if (dbManager == null) {
				Log.e(TAG, "-- dbManager is null");
				dbManager = new DMBContentsBoxDBManager(this);
				dbManager.open().getAllEntries();
				startManagingCursor(dbManager.returnCursor());
			} else { 
				if(dbManager.isCursorClosed()) { 
					Log.e(TAG, "-- Cursor is already closed");
					dbManager.close();
					dbManager = new DMBContentsBoxDBManager(this);
					dbManager.open().getAllEntries();
					startManagingCursor(dbManager.returnCursor());
				}
			}
		}	
	      
		
		DMBContentsBoxSelectedImageGetter mSelectedImageGetter = new DMBContentsBoxSelectedImageGetter() {
			// Reads the entry at mCurrentPosition. On null it revalidates the database and tries
			// once more, and may still return null.
			public DMBContentsBoxIBitmap getCurrentImage() {

				DMBContentsBoxIBitmap image = dbManager.getBitmapByOptions(mCurrentPosition);
						
				if(image == null) {
					validateDBManager();
					image = dbManager.getBitmapByOptions(mCurrentPosition);
				}
				
				return image;
			}

		};
}
