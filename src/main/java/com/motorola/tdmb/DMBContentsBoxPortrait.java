/*
 * Shows stored media entries as a scrolling grid in portrait, with a navigate mode, a multi-select
 * mode with a delete action, and a pick mode that returns one chosen entry to the caller. onCreate
 * chooses a database manager (preloaded, regular, or regular filtered by "type=0") and hands it to
 * the grid view, which reports clicks, checks and scrolling back through the Listener callbacks.
 * mMode and mLastMode decide which title bar and menu groups are shown; setMode must run before
 * changeMode, which redraws for the new mode. checkStatus holds one flag per cursor row and is
 * rebuilt after each row change. Deletion asks for confirmation, runs on a worker thread while the
 * grid is detached, then posts its results back to the main thread.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the grid's listener for clicks, checks, scrolling and layout, and as the exit listener
 * that onResume registers with the system manager.
 */
public class DMBContentsBoxPortrait extends Activity implements DMBContentsBoxGridViewSpecial.Listener,
                            DMBSystemManager.OnForceToExitListener {

    private static final String TAG = "DMBContentsBoxPortrait";
    
    /**
     * Set to null by setLandscapeLayout, which is why most later uses check it first.
     */
    DMBContentsBoxGridViewSpecial mGvs;

    Spinner mSpinner;
    /**
     * Menu items found once when the menu is inflated; they stay null until then, so the code that
     * toggles them needs the options menu to exist.
     */
    MenuItem mSelItem;
    MenuItem mUnSelItem;

    ContextMenu mContextMenu;
    View mNoImagesView;
    View mBottomDetail;
    boolean mLayoutComplete;
    /**
     * Non-null only after the first inflation, so it also marks that the menu resources were
     * loaded once and need not be inflated again.
     */
    MenuInflater mInflater;
    /**
     * Kept so drawNavigator and drawMulPicker can run onCreateOptionsMenu again to refresh the
     * groups; while it is null that call returns false and changes nothing.
     */
    Menu mOptionMenu;

    TextView mIndicator;
    TextView mSelector;

    private final int PICK_PRELOADED = 0;
    private final int PICK_DYNAMIC = 1;

    /**
     * -1 while no source is chosen; isPreloaded sets it from the intent extra, and the spinner
     * moves it between the two values. The values match spinner positions, since setSpinner passes
     * pick_mode straight to setSelection.
     */
    private int pick_mode = -1;

    /**
     * Replaced in the spinner listener, onActivityResult and rebake; each replacement hands the
     * new cursor to startManagingCursor and to the grid.
     */
    private DMBContentsBoxDB dbManager;

    int mInclusion = 5;
    
    /**
     * One flag per row, indexed like the manager's rows; any requery or removal must be followed
     * by createCheckList or a matching remove so indices stay aligned.
     */
    ArrayList<Boolean> checkStatus;
    /**
     * Volatile because the progress dialog's cancel listener sets it on the main thread while the
     * delete worker reads it in onRemoveImageBegin.
     */
    volatile boolean mCancelDelete = false;
    ProgressDialog mDeletingDialog;
    HashMap mBadImages;
    
    /**
     * Kept in step with checkStatus by onImageChecked, selectAll and unSelectAll; the delete path
     * uses it to choose between single and multiple removal.
     */
    int mCheckedCount;
    int mSpinnerPos = 0;
    int mIndex = -1;
    /**
     * Last first-visible block reported by the grid; repeats of the same value skip the indicator
     * refresh.
     */
    int mFirstPos = -1;
    String mBucketName = null;
    int mAlbumSize = 0;
    String mBucketId = null;
    String mTagName;
    
    int mSelIndex;
    
    int mType = 0;
    
    int mTargetScroll;

    int mTagId = -1;
    int mMode = DMBContentsBoxGlobalConfig.MODE_NAV;
    /**
     * setMode copies the old mode here, so Back in multi-select and the REQUEST_CODE result can
     * return to the mode used before.
     */
    int mLastMode = -1;
    /**
     * Id of the bar currently shown, hidden when another mode's bar is drawn; -1 until the first
     * draw sets it.
     */
    int mBarId = -1;

    /**
     * Static because the static getSectionByDay reads month names from it; it is filled in
     * onCreate, so the month fallback there needs onCreate to have run.
     */
    private static ArrayAdapter<CharSequence> mMonAdapter;

    static final int CROP_MSG = 0;
    static final int REQUEST_CODE = 1;
    static final int TAG_REQUEST_CODE = 2;
    
    /**
     * Uses the numeric value of a string resource id as the request code, matched again in
     * onActivityResult.
     */
    private static final int IMAGE_VIEW_REQUEST_CODE = R.string.view;
    private static final int SELECT_ITEMS_MENU_ID = R.id.selectitems;
    private static final int SLIDE_ITEMS_MENU_ID = R.id.slideshow;
    
    /**
     * Kept inside the row range by setCurrentIndex; the indicator and the viewer return path read
     * it.
     */
    int mCurrentImageInd;

    int mOrientation;
    int mGId;
    boolean mSortAscending = false;

    BroadcastReceiver mReceiver = null;
    BroadcastReceiver mTagReceiver = null;
    
    /**
     * Created with the activity on the main thread; the delete worker and the refresh helpers post
     * their view updates here.
     */
    Handler mHandler = new Handler();
    
    boolean mPausing = false;
    
    boolean mStopThumbnailChecking = false;
    DMBContentsBoxThread mThumbnailCheckThread;

    View.OnCreateContextMenuListener mContMenuListener = null;
    
    private boolean mFileNameAsked = false;
    private boolean mCamSavePos = true;

    // for accelerometer sensor
    private boolean SENSOR_ENABLE = false;
    private SensorManager mSensorManager = null;
    private int sensorIndex;
    private MotionEvent e1 = null;
    private MotionEvent e2 = null;
    private int velocityFactor = 50;
    private int tiltStart = 10;
    private int tiltEnd = 80;
    private MySensorListener mSensorListener = null;

    @Override
    public void onCreate(Bundle icicle) {
        GLog.d(TAG, "onCreate");
        super.onCreate(icicle);
        
        // Must be requested before setContentView; the draw methods later fill the custom title
        // with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // Locking pick intents to portrait keeps them from taking the landscape handoff below,
        // which would lose the pick result.
        if (isPickIntent()) {
            /* don't allow the screen to change orientation, if
             * we are in pick intent.
             */
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);            
        }
        
        setContentView(R.layout.dmb_portrait);
        
        DMBSystemManager.disableRecentAppDialog(this);

        // The activity finishes here without setting up the grid or the database manager.
        if (TDMB.needRestartTask()) {
            finish();
        } else {
            // A landscape start that is not a pick hands over to the landscape activity at once,
            // with no POS extra.
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (!isPickIntent())) {
                finish();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, DMBContentsBoxLandscape.class);
                startActivity(intent);
            } else {
                // Pick intents read either the preloaded store or the regular store filtered by
                // "type=0"; any other launch reads every regular entry.
                if (dbManager == null) {
                    if (isPickIntent()) {
                        // isPreloaded also stores the choice in pick_mode, which setSpinner reads
                        // when changeMode draws the title below.
                        if (isPreloaded()) {
                            dbManager = new DMBContentsBoxPreloadedDBManager(this);
                            dbManager.open().getAllEntries();
                        } else {
                            dbManager = new DMBContentsBoxDBManager(this);
                            dbManager.open().getAllEntries("type=0");
                        }
                    } else {
                        dbManager = new DMBContentsBoxDBManager(this);
                        dbManager.open().getAllEntries();
                    }
                    // Ties the cursor's lifecycle to the activity's.
                    startManagingCursor(dbManager.returnCursor());
                }
                // Must exist before any section label is built, since getSectionByDay reads month
                // names from it.
                mMonAdapter = ArrayAdapter.createFromResource(this, R.array.month,
                        R.layout.spinner_item);
                
                // mGvs is still null here, so setMode only records the mode; the grid receives it
                // at the setMode call further down.
                setMode(DMBContentsBoxGlobalConfig.MODE_NAV);
                changeMode();
                mNoImagesView = findViewById(R.id.no_images);
                
                // Read again after drawNavigator so the field points at the indicator in the
                // inflated content view.
                mIndicator = (TextView) findViewById(R.id.sec_indicator);      
                mBottomDetail = findViewById(R.id.bottom_detail);  
                
                if (SENSOR_ENABLE) {
                    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                }

                mGvs = (DMBContentsBoxGridViewSpecial)findViewById(R.id.grid);
                mBottomDetail.setVisibility(View.GONE);
                
                // The grid gets its handler, listener, data and mode before requestLayout, the
                // same order used by rebake and the spinner listener.
                mGvs.init(mHandler);
                mGvs.setListener(this);
                mGvs.setContentsBoxDB(dbManager);
                mGvs.setMode(mMode);
                mGvs.requestLayout();

                setViewStatus();
                // With at least one row the highlight starts on the first entry.
                if (dbManager.getCount() > 0) {
                    mGvs.mShowSelection = true;
                    mGvs.mCurrentSelection = 0;
                }
                
                // The landscape activity passes POS to restore the selection. getInt yields 0 when
                // the key is absent, and a 0 with no rows is skipped so the selection is not set
                // on an empty grid.
                Bundle b = getIntent().getExtras();
                if (b != null) {
                    int pos = b.getInt("POS");
                    if (!(pos == 0 && dbManager.getCount() == 0)) {
                        mGvs.mCurrentSelection = pos;
                        mGvs.mShowSelection = true;
                        mGvs.setFlowPos(mGvs.mCurrentSelection);
                    }
                }
            }
        }
    }

    /**
     * Fills the spinner through DMBContentsBoxGlobalConfig and decides whether the spinner or the
     * plain title is shown; the returned selection is only logged.
     */
    private void setSpinner(Context context,Activity activity) {
        mSpinner = (Spinner) activity.findViewById(R.id.spinner);
        if (mSpinner != null) {
            int showReg = DMBContentsBoxGlobalConfig.setSpinner(mSpinner, mSpinnerPos,
                            mInclusion, this);
            GLog.d(TAG, "spinner selection is: "+showReg);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Position 0 means the preloaded store and position 1 the regular store
                    // filtered by "type=0". Each branch acts only when pick_mode names the other
                    // store, so a callback for the selection already in force, such as the one set
                    // below, changes nothing.
                    mSpinnerPos = position;
                    switch (position) {
                    case 0:
                        if (pick_mode == PICK_DYNAMIC) {
                            pick_mode = PICK_PRELOADED;
                            mCurrentImageInd = 0;
                            // The old manager is closed before its replacement opens; the check
                            // list and the grid are then rebuilt for the new rows.
                            dbManager.close();
                            dbManager = new DMBContentsBoxPreloadedDBManager(DMBContentsBoxPortrait.this);
                            dbManager.open().getAllEntries();
                            startManagingCursor(dbManager.returnCursor());
                            createCheckList();
                            mGvs.init(mHandler);
                            mGvs.setListener(DMBContentsBoxPortrait.this);
                            mGvs.setContentsBoxDB(dbManager);
                            mGvs.setMode(mMode);
                            mGvs.requestLayout();
                        }
                        break;

                    case 1:
                        if (pick_mode == PICK_PRELOADED) {
                            pick_mode = PICK_DYNAMIC;
                            mCurrentImageInd = 0;
                            dbManager.close();
                            dbManager = new DMBContentsBoxDBManager(DMBContentsBoxPortrait.this);
                            dbManager.open().getAllEntries("type=0");
                            startManagingCursor(dbManager.returnCursor());
                            createCheckList();
                            mGvs.init(mHandler);
                            mGvs.setListener(DMBContentsBoxPortrait.this);
                            mGvs.setContentsBoxDB(dbManager);
                            mGvs.setMode(mMode);
                            mGvs.requestLayout();
                        }
                        break;
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // pick_mode is still -1 for normal launches and for pick intents without extras
            // (isPreloaded returns false without setting it), so those show the title instead of
            // the spinner.
            if (pick_mode == -1) {
                mSpinner.setVisibility(View.GONE);
                activity.findViewById(R.id.dmbtitle).setVisibility(
                        View.VISIBLE);
            } else {
                mSpinner.setSelection(pick_mode, false);
                mSpinner.setVisibility(View.VISIBLE);
                activity.findViewById(R.id.dmbtitle)
                        .setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a list of all-false flags, one per current row; with no manager the list is empty.
     * mCheckedCount is not touched here.
     */
    private void createCheckList() {
        checkStatus = null;
        checkStatus = new ArrayList<Boolean>();
        int num = 0;
        if (dbManager != null) {
            num = dbManager.getCount();
        }
        for (int i = 0; i < num; i++) {
            checkStatus.add(i, false);
        }
    }

    /**
     * Clamps into the row range: with 10 rows, 12 becomes 9 and -3 becomes 0; with no rows, 5
     * becomes -1.
     */
    private void setCurrentIndex(int index) {
        if (index < 0) {
            index = 0;
        } else if (dbManager != null && index >= dbManager.getCount()) {
            index = dbManager.getCount() - 1;
        }
        mCurrentImageInd = index;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The center key goes straight to onKeyDown and onKeyUp, so it skips both the blocked-key
        // check and the focused view's own handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                onKeyDown(event.getKeyCode(), event);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                onKeyUp(event.getKeyCode(), event);
                return true;
            }
        }
        // Keys reported as blocked by DMBSystemManager are consumed without any handling.
        if (DMBSystemManager.isBlockedKey(event.getKeyCode(), 0)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pick intents and the single picker show no options menu.
        if (isPickIntent()) {
            return false;
        }
        if (menu == null || DMBContentsBoxGlobalConfig.isModeSinPicker(mMode)) {
            return false;
        }

        if (mInflater == null) {
            mOptionMenu = menu;
            mInflater = getMenuInflater();
            mInflater.inflate(R.menu.groups, menu);
            mSelItem = menu.findItem(R.id.select_all);
            mUnSelItem = menu.findItem(R.id.unselect_all);
        }

        // The pick group is shown outside navigate mode and the top group inside it; this runs on
        // every call, because draw methods call this method again after a mode change.
        boolean modeNav = isModeNav();
        menu.setGroupVisible(R.id.pickmenu, !modeNav);
        menu.setGroupVisible(R.id.topmenu, modeNav);
        initMenuItem();
        setMenuItemStatus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Slideshow and select return true; the other handled items fall through to return false.
        switch (item.getItemId()) {
            case SLIDE_ITEMS_MENU_ID:
                loadSlideShow();
                return true;
            case SELECT_ITEMS_MENU_ID:
                setMode(DMBContentsBoxGlobalConfig.MODE_MULPIC);
                changeMode();
                return true;
            case R.id.camerasettings: {
                Intent cameraSettingIntent = new Intent();
                cameraSettingIntent.setClass(this, DMBContentsBoxSettings.class);
                startActivity(cameraSettingIntent);
            }
                break;
            case R.id.select_all:
                selectAll();
                break;
            case R.id.unselect_all:
                unSelectAll();
                break;
            case R.id.delete:                
                removeImage();
                break;
            default:
                break;
        }
        return false;
    }
    
    private boolean isModeNav() {
        return (mMode == DMBContentsBoxGlobalConfig.MODE_NAV);
    }

    /**
     * Does nothing before the menu exists or when the id is not in it.
     */
    private void setMenuItemEnable(int id, boolean enable) {
        if (mOptionMenu != null) {
            MenuItem item = mOptionMenu.findItem(id);
            if (item != null) {
                item.setEnabled(enable);
            }
        }
    }

    /**
     * Long presses are left unconsumed in navigate mode and consumed in the other modes.
     */
    public boolean onLongClick(View v) {
        if (isModeNav()) {
            return false;
        }
        return true;
    }

    /**
     * Example: the grid reports 6 after 3, so the current index becomes 6 (clamped) and the
     * indicator shows the section of entry 6; another report of 6 does nothing.
     */
    public void onFirstVisibleBlockChanged(int pos) {
        if (pos != mFirstPos) {
            mFirstPos = pos;
            setCurrentIndex(pos);
            refreshIndicator(pos);
        }
    }

    /**
     * Created on first use; keys are boxed row indexes.
     */
    public void onFindBadImage(int index) {
        if (mBadImages == null) {
            mBadImages = new HashMap();
        }
        mBadImages.put(index, true);
    }

    /**
     * Out-of-range indexes, including any index when there are no rows, are ignored.
     */
    public void onImageClicked(int index) {
        if (index < 0 || index >= dbManager.getCount()) {
            return;
        }

        // A pick returns the entry's path and file name as the result and closes the activity.
        if (isPickIntent()) {
            Intent intent = new Intent();
            intent.putExtra("path", dbManager.getMediaPath(index));
            intent.putExtra("name", dbManager.getMediaFileName(index));
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            if (mMode == DMBContentsBoxGlobalConfig.MODE_MULPIC) {
                onImageChecked(index);
            } else {
                loadImageView(index);
            }
        }
    }

    /**
     * Flips the row's flag, adjusts the count, and tells the grid to redraw the check and move the
     * selection there.
     */
    public void onImageChecked(int index) {
        if (getCheckStatus(index)) {
            setUnChecked(index);
            mCheckedCount--;
        } else {
            setChecked(index);
            mCheckedCount++;
        }

        if (mGvs != null) {
            mGvs.onCheck(index);
            mGvs.select(index);
        }

        // The title text is set through the handler, reading mCheckedCount when the posted task
        // runs.
        mHandler.post(refreshRightTitle());
        refreshMulSelMenu();
    }
    
    /**
     * Needs the options menu to have been inflated. Example: with 3 rows, checking the third sets
     * the count to 3 and shows "unselect all"; unchecking one hides it again.
     */
    void refreshMulSelMenu() {
        if (mCheckedCount == dbManager.getCount()) {
            mUnSelItem.setVisible(true);
            mSelItem.setVisible(false);
        } else if(mUnSelItem.isVisible()){
            mUnSelItem.setVisible(false);
            mSelItem.setVisible(true); 
        }
    }

    public void onLayoutComplete(boolean changedSize) {
        mLayoutComplete = true;
    }

    public boolean canHandleTouchEvent() {
        return true;
    }

    /**
     * Fills the bottom detail panel: file name, then a duration for video or audio entries, then
     * the entry time.
     */
    private void showDetails(int position) {      
        int media_type = dbManager.getMediaType(position);
        
        TextView fileNameTextView = (TextView) findViewById(R.id.bottom_details_filename);
        TextView timenameTextView = (TextView) findViewById(R.id.bottom_details_timename);
        TextView durationTextView = (TextView) findViewById(R.id.bottom_details_duration);
        
        fileNameTextView.setText(dbManager.getMediaFileName(position));
        
        if (media_type == DMBContentsBoxDB.TYPE_VIDEO || media_type == DMBContentsBoxDB.TYPE_AUDIO) {          
            durationTextView.setVisibility(View.VISIBLE);
            // If the playback helper is not valid the task is restarted and the time field is left
            // unchanged.
            if (!TDMB.validateHelper()) {
                TDMB.restartTask(this);
                return;
            }
            durationTextView.setText(DMBContentsBoxVideoUtil.stringForTime(TDMB.helper.
                    localGetPlayingTime(dbManager.getVideoPath(position))));
            
        }
        else
            durationTextView.setVisibility(View.INVISIBLE);
       
        // Formats the stored millisecond time, for example as year-month-day hour:minute:second on
        // a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(dbManager.getMediaTime(position));
        timenameTextView.setText(formatter.format(date));
    }

    /**
     * Calling this twice with the same mode makes mLastMode equal to that mode and drops the
     * earlier one.
     */
    private void setMode(int mode) {
        mLastMode = mMode;
        mMode = mode;
        if (mGvs != null) {
            mGvs.setMode(mMode);
        }
    }

    /**
     * Any other mode value draws nothing.
     */
    private void changeMode() {
        switch (mMode) {
            case DMBContentsBoxGlobalConfig.MODE_SINPIC:
                drawSinglePicker();
                break;
    
            case DMBContentsBoxGlobalConfig.MODE_MULPIC:
                drawMulPicker();
                break;
    
            case DMBContentsBoxGlobalConfig.MODE_NAV:
                drawNavigator();
                break;
        }
    }

    /**
     * Installs the single-selection title and spinner; the single bar becomes the current bar.
     */
    private void drawSinglePicker() {    
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.singlesel_title);
    
        setSpinner(getWindow().getContext(),this);
        mBarId = R.id.single_bar;
    }

    private void drawNavigator() {
        // When the navigate bar already exists the title layout is in place, so only visibility
        // changes and the menu groups refresh; otherwise the navigate title is installed for the
        // first time.
        if (setVisibilityByID(R.id.nav_bar, View.VISIBLE)) {
            findViewById(mBarId).setVisibility(View.GONE);
            onCreateOptionsMenu(mOptionMenu);
        } else {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.navigate_title);
    
            setSpinner(getWindow().getContext(),this);
        }
    
        mIndicator = (TextView) findViewById(R.id.sec_indicator);      
    
        refreshIndicator(mCurrentImageInd);
        
        mBarId = R.id.nav_bar;
    }

    /**
     * Hides the previous bar and context menu group 2, then shows the multi-select bar, installing
     * its title on first use with the counter reset to "0 Selected".
     */
    private void drawMulPicker() {
        setVisibilityByID(mBarId, View.GONE);
        if (mContextMenu != null) {
            mContextMenu.setGroupVisible(2, false);
        }
        
        if (!setVisibilityByID(R.id.mul_bar, View.VISIBLE)) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.mulsel_title);
            mSelector = (TextView) findViewById(R.id.selector);
            mSelector.setText("0 Selected");
        }
    
        // The indicator now points at the multi-select bar's own text view.
        mIndicator = (TextView) findViewById(R.id.mul_indicator);
        onCreateOptionsMenu(mOptionMenu);
        refreshIndicator(mCurrentImageInd);
        mBarId = R.id.mul_bar;
    }
    
    /**
     * The return value tells whether the view exists, which the draw methods use to detect whether
     * a title layout is already installed.
     */
    private boolean setVisibilityByID(int id, int View_visibility) {
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(View_visibility);
            return true;
        }
        return false;
    }

    /**
     * Returns the first checked row, or -1 when none is checked. Example: flags false, true, true
     * give 1.
     */
    private int isChecked() {
        for (int i = 0; i < checkStatus.size(); i++) {
            if (checkStatus.get(i).booleanValue() == true) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each unchecked row goes through onImageClicked, which in multi-select mode checks it and
     * updates the grid; the flag and count are then set directly for every row.
     */
    private void selectAll() {
        GLog.e(TAG, "selectAll " + dbManager.getCount());
        int totalCnt = dbManager.getCount();
        for (int i = 0; i < totalCnt; i++) {
                if (!checkStatus.get(i)) {
                    onImageClicked(i);
                }
                checkStatus.set(i, true);
        }
        mUnSelItem.setVisible(true);
        mSelItem.setVisible(false);
        mCheckedCount = totalCnt;
        mHandler.post(refreshRightTitle());
    }

    /**
     * Only opens the confirmation when at least one row is checked.
     */
    private void removeImage() {
        if (isChecked() != -1) {
            deleteImageImpl(this, mDeletePhotoRunnable);
        }
    }
    
    private void updateScreen() {
        mGvs.requestLayout();
    }

    /**
     * Deletes the row by primary id and drops its flag, so later flags shift down with the rows.
     */
    private void delSingleImage(int index) {
        dbManager.remove(dbManager.getPrimaryId(index));
        checkStatus.remove(index);
    }
    
    /**
     * Removes rows by primary id in list order and reports each one to the callback, numbered from
     * 0. A callback whose onRemoveImageBegin returns true (cancel) stops the loop before that row.
     * The callback may be null.
     */
    public void removeImages(List<Long> imageIdList,
            DMBContentsBoxRemoveCallback callback) {
        // The index is incremented before each call, so the first row is reported as 0. A cancel
        // stops the loop before that row; rows removed earlier stay removed.
        Iterator<Long> iter = imageIdList.iterator();
        int index = -1;
        while (iter.hasNext()) {
            Long l = iter.next();
            if (null != callback) {
                if (callback.onRemoveImageBegin(++index)) {
                    break;
                }
            }
            boolean success = dbManager.removeOnly(l);
            if (null != callback) {
                callback.onRemoveImageFinish(success);
            }
        }
    }

    void delMultiImage() {
        // Primary ids are collected first because removal and requery shift row positions.
        ArrayList<Boolean> checkers = checkStatus;
        List<Long> idList = new ArrayList<Long>();
        synchronized (checkers) {
            for (int i = 0; i < checkStatus.size(); i++) {
                if (checkStatus.get(i).booleanValue() == true) {
                    idList.add(Long.valueOf(dbManager.getPrimaryId(i)));
                }
            }
        }
        GLog.d(TAG,"remove count="+idList.size());
        GLog.d(TAG,"before:"+dbManager.getCount());
        removeImages(idList, new DMBContentsBoxRemoveCallback() {
            public boolean onRemoveImageBegin(final int i) {
                final String msgTemp = getResources().getString(
                        R.string.progress_deleting_items);
                // Example: the third removal of five shows the values 3 and 5 in the progress
                // text.
                final String msg = String.format(msgTemp, i + 1, mCheckedCount);
                mHandler.post(new Runnable() {
                    public void run() {
                        mDeletingDialog.setMessage(msg);
                    }
                });
                return mCancelDelete;
            }

            public void onRemoveImageFinish(boolean success) {
                // The cursor is requeried after every single removal.
                dbManager.requery();
            }

        });
        // The flags are rebuilt to match the rows left after removal.
        createCheckList();
        GLog.d(TAG, "after:" + dbManager.getCount());
    }

    private void deleteImageImpl(Activity activity, Runnable onDelete) {
        final Runnable deletePhotoRunnable = onDelete;

        // Created before the dialog so the cancel listener can ask whether it is still running.
        final Thread dthread = new Thread(onDelete);
        mCancelDelete = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.confirm_delete_title);

        String msg = getDelMessage();
        builder.setMessage(msg);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (deletePhotoRunnable != null) {
                            // The progress dialog is indeterminate and cancelable; cancelling it
                            // stops the loop in removeImages only while the worker thread is
                            // alive.
                            mDeletingDialog=ProgressDialog.show(
                                    DMBContentsBoxPortrait.this, null, getResources()
                                            .getString(R.string.wait), true,true);

                            mDeletingDialog.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        GLog.d(TAG,"deleting dialog cancelled!!!");
                                        if (dthread.isAlive()) {
                                            mCancelDelete=true;
                                        }
                                    }
                            });
                            // The grid reads no rows until the worker hands them back.
                            mGvs.setContentsBoxDB(null);
                            dthread.start();
                        }
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining leaves multi-select mode and clears the checks.
                        backKeyHandler();
                    }
                });
        builder.create().show();
    }

    /**
     * With one checked item, that item's media type decides between the image message and the
     * video message. Media type 0 gets the image message. With several items, the checked count
     * goes into the message.
     */
    private String getDelMessage() {
        String msg = "";
        if (mCheckedCount == 1) {
            if (dbManager.getMediaType(isChecked()) == DMBContentsBoxDB.TYPE_IMAGE) {
                msg = getResources().getString(R.string.confirm_delete_1_image_message);
            }
            else {
                msg = getResources().getString(R.string.confirm_delete_1_video_message);
            }
        } else {
            msg = getResources().getString(R.string.confirm_delete_items);
            // The checked count fills the message, for example 4.
            msg = String.format(msg, mCheckedCount);
        }
        return msg;
    }
    
    /**
     * Assumes the flag list covers every row; onResume rebuilds it before calling this method. It
     * then resets the menu items and the counter.
     */
    private void unSelectAll() {
        if (dbManager != null) {
            for (int i = 0; i < dbManager.getCount(); i++) {               
                checkStatus.set(i, false);
                    mGvs.onCheck(i);
            }
            initMenuItem();
            mCheckedCount = 0;
            mHandler.post(refreshRightTitle());
        }
    }

    private void initMenuItem() {
        // Runs only once the menu is inflated and outside navigate mode, leaving "select all"
        // visible.
        if ((mSelItem != null) && !isModeNav()) {
            mUnSelItem.setVisible(false);
            mSelItem.setVisible(true);
        }
    }

    /**
     * Each call returns a new task that reads mCheckedCount when it runs, not when it is created.
     */
    private Runnable refreshRightTitle() {
        return new Runnable() {
            public void run() {
                if (mSelector != null) {
                    mSelector.setText(String.valueOf(mCheckedCount) + " Selected");
                }
            }
        };
    }

    @Override    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GLog.d(TAG, "onActivityResult !!!!!!!!!!!!!!!");
        // The managed cursor can be closed while another activity is in front. The old manager is
        // closed and a new one, with the same source and filter that onCreate chose, is handed to
        // the grid.
        if (dbManager != null && dbManager.isCursorClosed()) {
            GLog.e(TAG, "Cursor is already closed!!!!!");
            dbManager.close();
            if (isPickIntent()) {
                if (isPreloaded()) {
                    dbManager = new DMBContentsBoxPreloadedDBManager(this);
                    dbManager.open().getAllEntries();
                } else {
                    dbManager = new DMBContentsBoxDBManager(this);
                dbManager.open().getAllEntries("type=0");
            }
            } else {
                dbManager = new DMBContentsBoxDBManager(this);
                dbManager.open().getAllEntries();
            }
            startManagingCursor(dbManager.returnCursor());
            if (mGvs != null) {
                mGvs.setContentsBoxDB(dbManager);
            }
        }

        // CROP_MSG passes the result straight to the caller and closes; REQUEST_CODE returns to
        // the mode used before; TAG_REQUEST_CODE leaves multi-select.
        switch (requestCode) {
            case CROP_MSG: {
                setResult(resultCode, data);
                finish();
                break;
            }
                
            case REQUEST_CODE:
                setMode(mLastMode);
                changeMode();
                break;
                
            case TAG_REQUEST_CODE:
                backKeyHandler();
                break;

            // The viewer may report DATA_DIRTY; otherwise resultCode is used as the position to
            // return to.
            case IMAGE_VIEW_REQUEST_CODE: {
                boolean dirty = false;
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        dirty = extras.getBoolean("DATA_DIRTY");
                        GLog.d(TAG,"Dirty=" + dirty);
                    }
                }
                // If dirty we have to rebake our cursor
                updateScreen(resultCode, dirty);
                break;
            }
            
            // An edit result is always treated as a data change.
            case DMBContentsBoxGlobalConfig.PICTURE_EDIT_RESULT:
            	updateScreen(resultCode, true);
            	break;

        }
    }

    /**
     * Dirty data reloads the rows; otherwise resultCode is used as a row index. Example: 7 with 5
     * rows becomes 4, and -1 (RESULT_OK) becomes 0.
     */
    private void updateScreen(int resultCode, boolean dirty) {
        if (dirty) {
            rebake();
            setViewStatus();
        } else {
            if (resultCode != mCurrentImageInd) {
                setCurrentIndex(resultCode);
            }
            if (mGvs != null) {
                mGvs.mCurrentSelection = mCurrentImageInd;
                mGvs.mShowSelection=true;
                mGvs.setFlowPos(mGvs.mCurrentSelection);
                mGvs.setStartPosition(mCurrentImageInd);
            }
        }
    }
    
    /**
     * Saves the grid selection, stops and detaches the grid, then starts the landscape activity
     * with the selection as POS and finishes.
     */
    private void setLandscapeLayout() {
        mOrientation = Configuration.ORIENTATION_LANDSCAPE;

        if (mGvs != null) {
            mSelIndex = mGvs.mCurrentSelection;

            mGvs.onPause();
            mGvs.onStop();
            mGvs.setVisibility(View.GONE);
            mGvs.setOnCreateContextMenuListener(null);
            mGvs = null;
        }
        
        if (SENSOR_ENABLE) {
            sensorIndex = 2;
            if ((mSensorManager.getSensors() & 1) != 0) {
                mSensorListener = new MySensorListener();
                Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                mSensorManager.registerListener(mSensorListener, gsensor,
                                SensorManager.SENSOR_DELAY_GAME);
            }
        } 

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("POS", mSelIndex);
        intent.setClass(this, DMBContentsBoxLandscape.class);
        startActivity(intent);
        finish();
    }

    /**
     * Requires the grid to exist.
     */
    int getClickedImageIndex() {
        return mGvs.mCurrentSelection;
    }

    /**
     * Positions past the end of the flag list read as unchecked.
     */
    public boolean getCheckStatus(int position) {
        if (position >= checkStatus.size())
            return false;
        else
            return checkStatus.get(position).booleanValue();
    }

    void setChecked(int position) {
        checkStatus.set(position, true);
    }

    void setUnChecked(int position) {
        checkStatus.set(position, false);
    }

    private void loadImageView(final int pos) {
        if (pos >= 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (intent != null) {
                intent.putExtra("GalleryMode", true);
                intent.putExtra("POS", pos);
                intent.setClass(this, DMBContentsBoxViewImage.class);
                // Rename state is reset before the viewer opens; the video and slideshow launches
                // do not do this.
                DMBContentsBoxViewImage.initRenameState();
                startActivityForResult(intent, IMAGE_VIEW_REQUEST_CODE);
            }
        }
    }

    /**
     * Same launch as loadImageView with the playvideo extra added.
     */
    private void loadVideoView(final int pos) {
        if (pos >= 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (intent != null) {
                intent.putExtra("GalleryMode", true);
                intent.putExtra("POS", pos);
                intent.putExtra("playvideo", true);
                intent.setClass(this, DMBContentsBoxViewImage.class);
                startActivityForResult(intent, IMAGE_VIEW_REQUEST_CODE);
            }
        }
    }

    /**
     * Runs on the worker thread started by deleteImageImpl, while the grid holds no rows (see
     * deleteImageImpl), so only this thread reads the cursor and the check list. Every view
     * change is posted to mHandler, which was created on the main thread with the activity. One
     * checked item is removed directly; more than one goes through delMultiImage, which reports
     * progress.
     */
    private Runnable mDeletePhotoRunnable = new Runnable() {
        public void run() {       
            // The cached thumbnails are dropped before rows change under them.
            mGvs.clearCache();
            int index = isChecked();
            if (index != -1) {
                GLog.e(TAG, "mCount=" + mCheckedCount);
                    if (mCheckedCount == 1) {
                        delSingleImage(index);
                    } else {
                        delMultiImage();
                    }
                }
            
            // Hands the rows back to the grid, closes the progress dialog and leaves multi-select
            // mode on the main thread. The cancel listener is cleared first so that cancel() does
            // not set mCancelDelete.
            mHandler.post(new Runnable() {
                public void run() {
                    mGvs.setContentsBoxDB(dbManager);
                    if (mDeletingDialog != null) {
                        mDeletingDialog.setOnCancelListener(null);
                        mDeletingDialog.cancel();
                        mDeletingDialog=null;
                }
                // With no rows left, the no-images view replaces the grid content.
                if (0 == dbManager.getCount()) {
                    setViewStatus();
                }
                updateScreen();
                // Leaves multi-select mode and clears the checks.
                backKeyHandler();
                }});
        }
    };

    /**
     * Starts the viewer's slideshow at the first entry.
     */
    private void loadSlideShow() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (intent != null) {
            intent.putExtra("slideshow", true);
            intent.putExtra("GalleryMode", true);
            intent.putExtra("POS", 0);
            intent.setClass(this, DMBContentsBoxViewImage.class);
            startActivityForResult(intent, IMAGE_VIEW_REQUEST_CODE);
        }
    }

    @Override    
    public void onConfigurationChanged(Configuration newConfig) {
        // Pick intents are locked to portrait, so a landscape change for them is ignored without
        // calling super.
        if ((isPickIntent()) && (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            return; // don't change anything, this should not reach here
        }
        super.onConfigurationChanged(newConfig);
        GLog.d(TAG, "onConfigurationChanged");

        // Checks the orientation of the screen
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                GLog.d(TAG, "SCREEN_ORIENTATION_PORTRAIT");
                break;
            }
            // Portrait needs no change; landscape hands over to the landscape activity.
            case Configuration.ORIENTATION_LANDSCAPE: {
                GLog.d(TAG, "SCREEN_ORIENTATION_LANDSCAPE");
                setLandscapeLayout();
                break;
            }
        }
    }

    @Override    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;        
        // The center key, when a current image is available, opens or checks the selected entry;
        // other keys go to the default handling.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER
                || mSelectedImageGetter.getCurrentImage() == null) {
            handled = super.onKeyUp(keyCode, event);
        } else {
            onImageClicked(mGvs.mCurrentSelection);
            handled = true;
        }
        return handled;
    }

    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;       
        // Selection moves inside a grid of rows. Example with 3 columns and 8 entries: UP from 1
        // stays (first row), LEFT from 3 stays (first column), RIGHT from 7 stays (last entry).
        int sel = mGvs.mCurrentSelection;
        int columns = mGvs.mCurrentSpec.mColumns;
        int count = 0;
        if(dbManager!=null)
            count = dbManager.getCount();
        if (mGvs.mShowSelection) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    handled = backKeyHandler();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (sel / columns != 0) {
                        sel -= columns;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (sel / columns != (count - 1) / columns) {
                        // Does nothing in the last row. Clamped so a DOWN press into a partly
                        // filled last row lands on the last item.
                        sel = Math.min(count - 1, sel + columns);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (sel > 0 && sel % columns != 0) {
                        sel--;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (sel != count - 1 && sel % columns < (columns - 1)) {
                        sel++;
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        } else {
            // With no visible selection, any arrow selects the first fully visible entry. Example
            // with 3 columns: visible range starting at 6 whose row is scrolled partly above the
            // top gives 9, then clamped to the last entry.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    handled = backKeyHandler();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    int range[] = new int[2];               
                    DMBContentsBoxGridViewSpecial.ImageBlockManager ibm = mGvs.mImageBlockManager;
                    final boolean haveVisibleRange = ibm != null;
                    if (haveVisibleRange) {
                        mGvs.mImageBlockManager.getVisibleRange(range);
                        int topPos = range[0];
                        Rect r = mGvs.getRectForPosition(topPos);
                        if (r.top < mGvs.getScrollY()) {
                            topPos += columns;
                        }
                        topPos = Math.min(count - 1, topPos);
                        sel = topPos;
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        
        // A handled key, Back in multi-select included, reselects sel, which is unchanged when no
        // move happened.
        if (handled) {
            mGvs.select(sel);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Back in multi-select clears the checks and returns to the previous mode; in other modes it
     * returns false so the default Back handling runs.
     */
    private boolean backKeyHandler() {
        if (mMode == DMBContentsBoxGlobalConfig.MODE_MULPIC) {
            unSelectAll();
            setMode(mLastMode);
            changeMode();
            setViewStatus();          
            return true;
        }
        return false;
    }

    /**
     * A pick intent is one whose action is ACTION_PICK.
     */
    private boolean isPickIntent() {
        String action = getIntent().getAction();
        return (Intent.ACTION_PICK.equals(action));
    }

    /**
     * The first call stores the extra in pick_mode and later calls read only pick_mode. Example:
     * isPreloaded true sets pick_mode to 0 and returns true; with no extras it returns false and
     * pick_mode stays -1.
     */
    private boolean isPreloaded() {
        if (pick_mode == -1) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                return false;
            }
            if (extras.getBoolean("isPreloaded")) {
                pick_mode = PICK_PRELOADED;
            } else {
                pick_mode = PICK_DYNAMIC;
            }
            return extras.getBoolean("isPreloaded");
        } else {
            return pick_mode == PICK_PRELOADED;
        }
    }

    /**
     * A missing manager is created on the regular store, filtered by "type=0" for picks; an
     * existing one is requeried. The flags and the grid are then rebuilt in the order onCreate
     * uses.
     */
    private void rebake() {
        if (dbManager == null) {
            dbManager = new DMBContentsBoxDBManager(this);
            if (isPickIntent()) {
                dbManager.open().getAllEntries("type=0");
            } else {
                dbManager.open().getAllEntries();
            }
            startManagingCursor(dbManager.returnCursor());
        } else {
            dbManager.requery();
        }
        createCheckList();

        if (null != mGvs) {
            mGvs.clearCache();
            mGvs.init(mHandler);
            mGvs.setListener(this);
            mGvs.setContentsBoxDB(dbManager);
            mGvs.setMode(mMode);
            mGvs.requestLayout();
        }
    }
    
    private static final String INSTANCE_STATE_SY = "scrollY";
    private static final String INSTANCE_STATE_IMG = "currentImg";
    private static final String FILE_NAME = "fileName";
    private static final String FILE_URI = "fileUri";
    private static final String FILE_NAME_ASKED = "fileNameAsked";
    
    /**
     * Only logs and delegates; no state of this class is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GLog.d(TAG, "DMBContentsBoxPortrait onSaveInstanceState was called!");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        GLog.e(TAG, "DMBContentsBoxPortrait onRestoreInstanceState was called! ");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Restores the scroll offset and stores the screen preferences each time the activity starts.
     */
    @Override    
    public void onStart() {
        GLog.d(TAG, "DMBContentsBoxPortrait onStart was called!");
        super.onStart();
        GLog.e(TAG, "mTargetScroll=" + mTargetScroll);
        if (null != mGvs) {
            mGvs.scrollTo(0, mTargetScroll);
        }
        DMBContentsBoxGlobalConfig.saveScreenPrefs(this, mCamSavePos, mType, mMode);
    }

    @Override    
    public void onResume() {
        GLog.d(TAG, "DMBContentsBoxLandscape onResume was called!");
        super.onResume();
        
        DMBSystemManager.refreshBrightness(this);
        TDMB.registerSleepExitReceiver(this);
         
        // When the system manager cannot be validated the task restarts and the rest of onResume
        // is skipped. A finishing application only triggers finish, and the remaining steps still
        // run.
        if (!TDMB.validateSystemManager(getApplicationContext())) {
            TDMB.restartTask(this);
            return;
        } else {
            if (TDMB.systemMgr.isFinishingApplication()) {
                finish();
            } 
            
            TDMB.systemMgr.setOnForceToExitListener(this);
        }
        
        // The rows are reloaded and the checks cleared on every resume, so a return to this screen
        // drops any selection.
        dbManager.requery();   
        createCheckList();
        mPausing = false;
        unSelectAll();
        setViewStatus();
        if(mBottomDetail.getVisibility() == View.VISIBLE){
            refreshTagText(mCurrentImageInd);
        }     
        
        if (SENSOR_ENABLE && (mOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
            if ((mSensorManager.getSensors() & 1) != 0) {
                mSensorListener = new MySensorListener();
                Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
                mSensorManager.registerListener(mSensorListener, gsensor,
                                SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    @Override    
    public void onPause() {
        GLog.d(TAG, "DMBContentsBoxPortrait onPause was called!");
        super.onPause();
        
        // Marks the activity as paused and pauses the grid.
        mPausing = true;
    
        if (mGvs != null) {
            mGvs.onPause();
        }       
    }

    @Override    
    public void onStop() {
        GLog.d(TAG, "DMBContentsBoxPortrait onStop was called!");
        super.onStop();
        // Calls the bitmap utility's status method when the activity stops.
        DMBContentsBoxBitmapUtil.status();
    }

    /**
     * Stops the grid and closes the manager; the field is set to null afterward.
     */
    @Override    
    protected void onDestroy() {
        GLog.d(TAG, "DMBContentsBoxPortrait onDestroy was called!");
        super.onDestroy();
        if (null != mGvs) {
            mGvs.onStop();
        }
        
        if (dbManager != null) {
            dbManager.close();
            dbManager = null;
        }
    
    }

    /**
     * Out-of-range indexes are ignored; the label is built on the calling thread and set through
     * the handler.
     */
    void refreshIndicator(final int index) {
        if (dbManager == null || index < 0 || index >= dbManager.getCount()) {
            return;
        }
        final String sec = buildSection(index);
        mHandler.post(new Runnable() {
            public void run() {
                if (mIndicator != null) {
                    mIndicator.setText(sec);
                }
            }
        });
    }
    
    /**
     * Checks the range now and the panel's visibility again when the posted task runs.
     */
    void refreshTagText(final int pos){
        if (dbManager == null || pos < 0 || pos >= dbManager.getCount()) {
            return ;
        }
        mHandler.post(new Runnable() {
            public void run() {
                if(mBottomDetail.getVisibility() == View.VISIBLE){
                    showDetails(pos);
                }
            }
        });      
    }

    /**
     * The stored time is in milliseconds and is labelled by getSectionByDay.
     */
    String buildSection(int index) {
        String section;
        Date imageDate = new Date(dbManager.getMediaTime(index));
        section = getSectionByDay(imageDate);
        return section;
    }

    /**
     * Toggles between the no-images view and the indicator, then refreshes the menu items to
     * match.
     */
    private void setViewStatus() {
        if (dbManager != null && dbManager.getCount() > 0) {
            mNoImagesView.setVisibility(View.GONE);
            if (mIndicator != null) {
                mIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            mNoImagesView.setVisibility(View.VISIBLE);
            if (mIndicator != null) {
                mIndicator.setVisibility(View.GONE);
                mIndicator.setEnabled(false);
            }
        }
        setMenuItemStatus();
    }

    /**
     * Select needs at least one row; slideshow needs at least one image row.
     */
    private void setMenuItemStatus() {
        setMenuItemEnable(SELECT_ITEMS_MENU_ID, shownMenuSelItem());
        setMenuItemEnable(SLIDE_ITEMS_MENU_ID, shownMenu());
    }

    private boolean shownMenuSelItem() {
        if (dbManager == null || dbManager.getCount() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Scans rows in order and stops at the first image.
     */
    private boolean shownMenu() {
        if (dbManager == null || dbManager.getCount() == 0) {
            return false;
        }
        for (int i = 0; i < dbManager.getCount(); i++) {
            if (dbManager.getMediaType(i) == DMBContentsBoxDB.TYPE_IMAGE)
                return true;
        }
        return false;
    }
    
    /**
     * Finishes only while the window has focus and returns whether it did.
     */
    public boolean onForceToExit() {
        GLog.e(TAG, "onForceToExit()");
        if (hasWindowFocus()) {
            finish();
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Labels a time as "Today", "Yesterday", "This Week", or else the month's name and year,
     * checked in that order so the earliest match wins. The bounds are exclusive.
     */
    public static final String getSectionByDay(Date takenDate) {
        Calendar c_taken = Calendar.getInstance();
        c_taken.setTime(takenDate);

        // Today
        Calendar c_todayBegin = Calendar.getInstance(); // Today's begin time
        int today_year = c_todayBegin.get(Calendar.YEAR);
        int today_mon = c_todayBegin.get(Calendar.MONTH);
        int today_date = c_todayBegin.get(Calendar.DATE);
        c_todayBegin.set(today_year, today_mon, today_date, 0, 0, 0);
        long todayBegin = c_todayBegin.getTimeInMillis();
        Calendar c_todayEnd = (Calendar)c_todayBegin.clone(); // Today's end time
        // Setting hour 24 on the lenient calendar rolls over to the start of the next day.
        c_todayEnd.set(Calendar.HOUR_OF_DAY, 24);
        long todayEnd = c_todayEnd.getTimeInMillis();
        long takenD = c_taken.getTimeInMillis();

        if (takenD < todayEnd && takenD > todayBegin) {
            return "Today"; // Today
        }

        // Yesterday
        long yesEnd = todayBegin;
        Calendar c_yesBegin = (Calendar)c_todayBegin.clone(); // Yesterday's
                                                              // begin time
        c_yesBegin.set(Calendar.DATE, today_date - 1);
        long yesBegin = c_yesBegin.getTimeInMillis();
        if (takenD < yesEnd && takenD > yesBegin) {
            return "Yesterday"; // Yesterday
        }

        // This week
        long weekEnd = todayEnd;
        // DAY_OF_WEEK counts Sunday as 1, so the week starts on Sunday. Example: day-of-month 10
        // with DAY_OF_WEEK 4 gives day 7.
        int firstDayWeek = today_date - c_todayBegin.get(Calendar.DAY_OF_WEEK)
                + 1; // First day of the week
        c_todayBegin.set(Calendar.DATE, firstDayWeek);
        long weekBegin = c_todayBegin.getTimeInMillis();
        if (takenD < weekEnd && takenD > weekBegin) {
            return "This Week"; // This week
        }

        // Other month
        StringBuffer buffer = new StringBuffer("");
        int taken_mon = c_taken.get(Calendar.MONTH);
        int taken_year = c_taken.get(Calendar.YEAR);
        // Anything outside this week, even in the current month, gets the month-and-year label;
        // month names come from the array loaded in onCreate.
        buffer.append(mMonAdapter.getItem(taken_mon)).append(" ").append(taken_year);
        return buffer.toString();
    }
    
    /* New Sensor API */
    private class MySensorListener implements SensorEventListener {
        public void onSensorChanged(SensorEvent event) {

        }
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    public DMBContentsBoxPortrait() {
    }    
    
    /**
     * Returns the bitmap for the grid's current selection, or null when the selection is out of
     * range, which lets onKeyUp pass the center key to the default handling.
     */
    private DMBContentsBoxSelectedImageGetter mSelectedImageGetter = new DMBContentsBoxSelectedImageGetter() {
        public DMBContentsBoxIBitmap getCurrentImage() {
            int pos = mGvs.mCurrentSelection;
            if (pos >= 0 && pos < dbManager.getCount()) {
                    return dbManager.getBitmapByOptions(pos);
            } else {
                return null;
            }
        }
    };
}
