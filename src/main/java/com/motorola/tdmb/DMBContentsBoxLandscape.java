/*
 * Shows stored media rows in a landscape flow view, with a navigation mode, a multi-select mode
 * for deleting, and a pick mode that returns the tapped row's path and name to the caller.
 * onCreate chooses a database manager (preloaded rows, or the regular rows filtered by "type=0"
 * for picks) and draws the title bar for the current mode. checkStatus holds one flag per cursor
 * row and is rebuilt whenever the rows change. Mode switches always go through setMode and then
 * changeMode, and setMode records mLastMode so Back and some activity results can return to the
 * previous mode. Deletion runs on a worker thread that reads checkStatus and mCheckedCount and
 * posts its UI work through mHandler, and a portrait rotation outside pick mode hands the position
 * over to DMBContentsBoxPortrait.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import java.util.List;

public class DMBContentsBoxLandscape extends Activity  
	implements DMBSystemManager.OnForceToExitListener {

    private static final String     TAG = "DMBContentsBoxLandscape";
    private static final String     INSTANCE_STATE_SY = "scrollY";
    private static final String     INSTANCE_STATE_IMG = "currentImg";
    private static final String     FILE_NAME_ASKED = "fileNameAsked";
    private static final String     FILE_NAME = "fileName";
    private static final String     FILE_URI = "fileUri";
    /**
     * Menu item ids and the viewer request code come from resource ids; IMAGE_VIEW_REQUEST_CODE
     * shares the onActivityResult switch with CROP_MSG, REQUEST_CODE and TAG_REQUEST_CODE, so all
     * of them must be distinct.
     */
    private static final int     SELECT_ITEMS_MENU_ID = R.id.selectitems;
    private static final int     SLIDE_ITEMS_MENU_ID = R.id.slideshow;
    private static final int     IMAGE_VIEW_REQUEST_CODE = R.string.view;

    ProgressDialog mDeletingDialog;
    /**
     * Passed unchanged to DMBContentsBoxGlobalConfig.setSpinner when the title spinner is set up.
     */
    int mInclusion = 5;   

    int mGId;       
    static final int CROP_MSG = 0;
    static final int REQUEST_CODE = 1;
    static final int TAG_REQUEST_CODE = 2;
    DMBFlowAdapter mFlowAdapter;
    DMBContentsBoxFlowView mFlowView;
    View mBottomDetail;
    /**
     * Static so that the static getSectionByDay can read month names; it is only assigned in
     * onCreate's landscape branch, so getSectionByDay needs such an instance to have been created
     * first.
     */
    static private ArrayAdapter<CharSequence> mMonAdapter;
    private DMBContentsBoxDB dbManager;
    /**
     * One flag per cursor row, at the same index as the row; createCheckList replaces it with an
     * all-false list sized to the current row count.
     */
    ArrayList< Boolean > checkStatus;
    Spinner mSpinner;
    TextView mSelector;
    TextView mIndicator;          


    private int sensorIndex;

    /**
     * Set by the progress dialog's cancel listener on the UI thread and read by the delete worker
     * thread in onRemoveImageBegin, hence volatile.
     */
    volatile boolean mCancelDelete = false ;
   
    int mSpinnerPos = 0;
    int mIndex = -1;
    int mFirstPos=-1;
    String mBucketName = null;
    int mAlbumSize = 0;
    String mBucketId = null;
    int mType = 0;

    /**
     * mMode drives the title bar, the menus and how clicks are handled; mLastMode is the mode
     * before the last setMode call, and mBarId is the id of the title bar currently shown, which
     * the next draw method hides.
     */
    int mMode = DMBContentsBoxGlobalConfig.MODE_NAV;
    int mLastMode = -1;      
    int mBarId = -1;          
    MenuInflater mInflater;
    /**
     * Kept in step with checkStatus by the click handlers; selectAll and unSelectAll set it
     * directly, and it sizes the delete message and the progress text.
     */
    int mCheckedCount;
    Menu mOptionMenu;           
    MenuItem mSelItem;
    MenuItem mUnSelItem;        
    int mOrientation;
    int mSelIndex;
    int mTargetScroll;
    View mNoImagesView;
    boolean mLayoutComplete;
    boolean mSortAscending = false;
    /**
     * Filled by onFindBadImage with row positions as keys.
     */
    HashMap mBadImages;
    
    ContextMenu mContextMenu;
    /**
     * Created with the activity on the UI thread, so runnables posted from the delete worker run
     * on the UI thread.
     */
    Handler mHandler = new Handler();
    boolean mPausing = false;    
    
    DMBContentsBoxThread mThumbnailCheckThread;
    boolean mStopThumbnailChecking = false;
    
    // Help to remember current selected camera image
    int mCurrentImageInd;
    View.OnCreateContextMenuListener mContMenuListener = null;
    
    private boolean mFileNameAsked = false;
    private boolean mCamSavePos = true;
    /**
     * With this false, mSensorManager is never fetched and the tilt listener is never registered.
     */
    private boolean SENSOR_ENABLE = false;

    private SensorManager mSensorManager = null; 
    
    private MotionEvent e1 = null;
    
    private MotionEvent e2 = null;
    
    /**
     * A tilt reading inside the band from tiltStart to tiltEnd becomes a fling velocity of
     * velocityFactor times the reading.
     */
    private int velocityFactor = 50;
    
    private int tiltStart = 10;
    
    private int tiltEnd = 80;
    
    private MySensorListener mSensorListener = null;
    /**
     * pick_mode stays -1 outside pick mode; isPreloaded sets it to PICK_PRELOADED or PICK_DYNAMIC,
     * and the value doubles as the spinner position (0 preloaded, 1 regular rows).
     */
    private final int PICK_PRELOADED = 0;
    private final int PICK_DYNAMIC = 1;
    private int pick_mode = -1;
    
    @Override
    public void onCreate(Bundle icicle) {

        GLog.d(TAG, "onCreate");
        super.onCreate(icicle);

        // The custom title feature has to be requested before setContentView; the draw methods
        // later fill it with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        if(isPickIntent()){
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	        
        }
        	        
        setContentView(R.layout.dmb_landscape);      
    	
        DMBSystemManager.disableRecentAppDialog(this);
        // When TDMB reports that a restart is needed, the activity only finishes and sets nothing
        // else up.
        if (TDMB.needRestartTask()) {
            finish();
        } else if (isPickIntent() == false
                   && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            finish();
            Intent portraitIntent = new Intent(Intent.ACTION_VIEW);
            portraitIntent.setClass(this, DMBContentsBoxPortrait.class);
            startActivity(portraitIntent);
        } else {
            // Only landscape gets here: a portrait launch has handed over, pick requests are held in landscape.
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            // Source choice: pick with preloaded rows uses the preloaded manager with every entry,
            // any other pick uses the regular manager limited to "type=0", and a normal launch
            // uses every regular entry; isPreloaded also sets pick_mode here, which setSpinner
            // reads during changeMode below.
            if (dbManager == null) {
                if (isPickIntent()) {
                    if (isPreloaded() == true) {
                        dbManager = new DMBContentsBoxPreloadedDBManager(this);
                        dbManager.open().getAllEntries();
                    } else {
                        dbManager =new DMBContentsBoxDBManager(this);
                        dbManager.open().getAllEntries("type=0");
                    }
                } else {
                    dbManager =new DMBContentsBoxDBManager(this);
                    dbManager.open().getAllEntries();   
                }
                // Lets the activity manage the cursor's lifecycle; onActivityResult rebuilds the
                // manager if the cursor is found closed.
                startManagingCursor(dbManager.returnCursor());  
            }
            mMonAdapter = ArrayAdapter.createFromResource(
                                                          this, R.array.month, R.layout.spinner_item);
    
            // mFlowView is still null at this point, so setMode cannot pass the mode on; it is
            // copied onto the flow view directly once the view is found.
            setMode(DMBContentsBoxGlobalConfig.MODE_NAV);  
            changeMode();               
            mNoImagesView = findViewById(R.id.no_images);
            mIndicator = (TextView) findViewById(R.id.sec_indicator);       
            mBottomDetail= findViewById(R.id.bottom_detail);
            if (SENSOR_ENABLE) {
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            }
    
            mFlowView = (DMBContentsBoxFlowView) findViewById(R.id.landscapeview);
    
            mFlowView.mMode = mMode; 
            setFlowViewListener();
            // The tilt listener reads the third value of each orientation event.
            sensorIndex = 2;
            setViewStatus();
            // POS carries the position over from the portrait screen and is only taken when there
            // are rows; checkStatus is not built here but in onResume's createCheckList.
            Bundle extra = getIntent().getExtras();
            if (extra != null && dbManager.getCount() > 0) {
                mCurrentImageInd = extra.getInt("POS");
            }
        }
    }
    
    /**
     * In pick mode the spinner is shown, preset to pick_mode, and changing it swaps the manager
     * between the preloaded and the regular rows; otherwise the spinner is hidden and the plain
     * title is shown.
     */
    private void setSpinner(Context cont, Activity act) {

        mSpinner = (Spinner) act.findViewById(R.id.spinner);
        if(mSpinner != null) {
        	if(pick_mode != -1){
        		mSpinnerPos = pick_mode;
        	}
            // The returned selection is only logged.
            int s = DMBContentsBoxGlobalConfig.setSpinner(mSpinner, mSpinnerPos,mInclusion, this);
            GLog.d(TAG, "spinner selection is: " + s);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, 
                                               View view, int position, long id) {
                        mSpinnerPos = position;
                        switch(position) {
                        // The swap runs only when the chosen entry differs from pick_mode, so
                        // picking the current entry again does nothing. Order matters: close the
                        // old manager, open and manage the new cursor, rebuild checks sized to the
                        // new count, update visibility, then give the flow view a new adapter
                        // starting at row 0.
                        case 0:
                            if(pick_mode == PICK_DYNAMIC){
                            	pick_mode = PICK_PRELOADED;
                            	mCurrentImageInd = 0;
                                dbManager.close();
                            	dbManager = new DMBContentsBoxPreloadedDBManager(DMBContentsBoxLandscape.this);
                                dbManager.open().getAllEntries();   
                                startManagingCursor(dbManager.returnCursor());  
                                createCheckList();
                                setViewStatus();

                                resetFlowViewAdapter();
                                mFlowView.setCheckStatus(checkStatus);
                            }
                            break;
                        case 1:
                            if(pick_mode == PICK_PRELOADED){
                            	pick_mode = PICK_DYNAMIC;
                            	mCurrentImageInd = 0;
                                dbManager.close();
                            	dbManager = new DMBContentsBoxDBManager(DMBContentsBoxLandscape.this);
                                dbManager.open().getAllEntries("type=0");   
                                startManagingCursor(dbManager.returnCursor());  
                                createCheckList();
                                setViewStatus();

                                resetFlowViewAdapter();
                                mFlowView.setCheckStatus(checkStatus);
                            }
                            break;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

            if(pick_mode == -1){
            	mSpinner.setVisibility(View.GONE);  
            	act.findViewById(R.id.dmbtitle).setVisibility(View.VISIBLE);
            }else{
                // The listener is already attached; if it fires for this same position, the
                // pick_mode checks in onItemSelected make it a no-op.
                mSpinner.setSelection(pick_mode, false);
                mSpinner.setVisibility(View.VISIBLE);       
            	act.findViewById(R.id.dmbtitle).setVisibility(View.GONE);
            }
        }
    }

	/**
	 * A null manager gives an empty list; mCheckedCount is not touched here, so callers reset it
	 * themselves (onResume through unSelectAll, the delete flow through backKeyHandler).
	 */
	private void createCheckList() {
        checkStatus = null;
        checkStatus = new ArrayList< Boolean >();
        int num = 0;
        if(dbManager != null) {
            num = dbManager.getCount();
        }
        for(int i =0; i < num; i++) {
            checkStatus.add(i,false);
        }
        if(mFlowView != null) mFlowView.setCheckStatus(checkStatus);
	}
    
    /**
     * Clamps into the row range: with 5 rows, 7 becomes 4 and -3 becomes 0; with 0 rows, 3 becomes
     * -1.
     */
    private void setCurrentIndex(int pos) {
        if(pos < 0) {
            pos = 0;
        } else {
            if(dbManager != null 
               && pos >= dbManager.getCount()) {
                pos = dbManager.getCount() - 1;
            }
        }
        mCurrentImageInd = pos;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The centre key is sent straight to onKeyDown and onKeyUp and consumed, so it never
        // reaches the focused view.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ) {
            if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
                onKeyDown(event.getKeyCode(), event);
                return true;
            }
            else if ( event.getAction() == KeyEvent.ACTION_UP ) {
                onKeyUp(event.getKeyCode(), event);
                return true;
            }
        }
        // Keys that DMBSystemManager reports as blocked are swallowed here.
        if ( DMBSystemManager.isBlockedKey(event.getKeyCode(), 0) ) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No options menu in pick mode or in single-picker mode.
        if(isPickIntent())
        	return false;
        else if(menu == null || DMBContentsBoxGlobalConfig.isModeSinPicker(mMode) == true) return false;

        // The menu is inflated only once; a non-null mInflater marks that, and the menu plus the
        // two select items are cached for later toggling. drawNavigator and drawMulPicker call
        // this with mOptionMenu, which is null until the system has created the menu, so the null
        // check above turns those early calls into no-ops.
        if(mInflater == null) {
            mOptionMenu = menu;
            mInflater = getMenuInflater();
            mInflater.inflate(R.menu.groups, menu);
            mSelItem = menu.findItem(R.id.select_all);
            mUnSelItem = menu.findItem(R.id.unselect_all);
        }

        boolean nav = isModeNav();
        // The pick group is shown outside navigation mode and the top group inside it.
        menu.setGroupVisible(R.id.pickmenu, !nav);  
        menu.setGroupVisible(R.id.topmenu, nav);    
        initMenuItem();     
        // Enable the select and "slideshow" menu items depending on the content.
        setMenuItemStatus();  
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only slideshow and select-items report the event as handled; the remaining cases fall
        // through to return false.
        switch (item.getItemId()) {
        case R.id.slideshow:
            loadSlideShow();
            return true;
        case SELECT_ITEMS_MENU_ID:
            setMode(DMBContentsBoxGlobalConfig.MODE_MULPIC);
            changeMode();
            return true;
        case R.id.camerasettings:
        	Intent preferences = new Intent();
        	preferences.setClass(this, DMBContentsBoxSettings.class);
        	startActivity(preferences);
        	break;
        case R.id.select_all :
            selectAll();
            break;
        case R.id.unselect_all :
            unSelectAll();
            break;
        case R.id.delete :
            removeImage();
        }
        return false;
    }

    private boolean isModeNav() {
        return mMode == DMBContentsBoxGlobalConfig.MODE_NAV;
    }
    
    /**
     * Does nothing before the menu has been created or when the id is not in it.
     */
    private void setMenuItemEnable(int Id, boolean enable) {
        if(mOptionMenu != null) {
            MenuItem item = mOptionMenu.findItem(Id);
            if(item != null) item.setEnabled(enable);
        }
    }

    public boolean onLongClick(View v) {
        return  !isModeNav();
    }

    /**
     * Acts only when the first visible block moves to a different position.
     */
    public void onFirstVisibleBlockChanged(int pos) {
        if(pos != mFirstPos) {
            mFirstPos = pos;
            setCurrentIndex(pos);
            refreshIndicator(pos);
        }
    }
    
    public void onFindBadImage(int pos) {
        if(mBadImages == null) {
            mBadImages = new HashMap();
        }
        mBadImages.put(pos,true);   
    }

    /**
     * Positions outside the row range are ignored; in multi-select a click toggles the check,
     * otherwise it opens the viewer.
     */
    public void onImageClicked(int position) {
        if (position >= 0
            && position < dbManager.getCount()) {
            if(mMode == DMBContentsBoxGlobalConfig.MODE_MULPIC) {
                onImageChecked(position);
            } else {
                loadImageView(position);
            }
        }
    }

    /**
     * Flips the flag and adjusts the count by one; the selected-count title is updated through the
     * handler.
     */
    public void onImageChecked(int pos) {
        if(getCheckStatus(pos)) {
            setUnChecked(pos);
            mCheckedCount--;                
        } else {
            setChecked(pos);
            mCheckedCount++;
        }    
        mHandler.post(refreshRightTitle());
        refreshMulSelMenu();
    }

    /**
     * When every row is checked only Unselect All is offered; otherwise Select All comes back only
     * if Unselect All was showing. mSelItem and mUnSelItem must already be set, which happens when
     * the menu is first created.
     */
    void refreshMulSelMenu() {
        if(mCheckedCount == dbManager.getCount()) {
            mUnSelItem.setVisible(true);
            mSelItem.setVisible(false); 
        } else {
            if(mUnSelItem.isVisible()) {
                mUnSelItem.setVisible(false);
                mSelItem.setVisible(true);
            }
        }
    }

    public void onLayoutComplete(boolean changed) {
        mLayoutComplete = true;
    }

    public boolean canHandleTouchEvent() {
        return true;
    }

    private void showDetails(int pos) { 
        // Fills the bottom detail panel for one row: file name, a duration for video and audio
        // only, and the time formatted as yyyy-MM-dd HH:mm:ss.
        int type = dbManager.getMediaType(pos);
        TextView filename = (TextView) findViewById(R.id.bottom_details_filename);
        TextView timename = (TextView) findViewById(R.id.bottom_details_timename);
        TextView duration = (TextView) findViewById(R.id.bottom_details_duration);
        filename.setText(dbManager.getMediaFileName(pos));
        if (type == DMBContentsBoxDB.TYPE_VIDEO
            || type == DMBContentsBoxDB.TYPE_AUDIO) {          
            duration.setVisibility(View.VISIBLE);
            // Without a valid helper the task restarts and the time field is left as it was.
            if (TDMB.validateHelper() == false) {
                TDMB.restartTask(this);
                return;
            }
            // The duration is the playing time that TDMB.helper reports for the row's video path.
            duration.setText(DMBContentsBoxVideoUtil.stringForTime(TDMB.helper.localGetPlayingTime(dbManager.getVideoPath(pos))));
        } else {
            duration.setVisibility(View.INVISIBLE);
        }
        SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");             
        Date date = new Date(dbManager.getMediaTime(pos));
        timename.setText(sformat.format(date));
    }

    /**
     * Calling setMode(mLastMode) swaps the two fields, so Back and the REQUEST_CODE result return
     * to the mode in use before the last switch.
     */
    private void setMode(int mode) {
        mLastMode = mMode;
        mMode = mode;
        if(mFlowView != null) {
            mFlowView.mMode = mode;
        }
    }
   
    private void changeMode() {
        // A mode outside the three listed cases redraws nothing.
        switch(mMode) {
        case DMBContentsBoxGlobalConfig.MODE_SINPIC :
            drawSinglePicker();
            break;
        case DMBContentsBoxGlobalConfig.MODE_MULPIC :
            drawMulPicker();
            break;
        case DMBContentsBoxGlobalConfig.MODE_NAV :
            drawNavigator();
            break;
        }
    }

    /**
     * Installs the single-select title layout and sets up its spinner; mBarId records this bar so
     * the next draw method can hide it.
     */
    private void drawSinglePicker() {
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                                  R.layout.singlesel_title);  
        setSpinner(getWindow().getContext(),this);
        mBarId = R.id.single_bar;
    }
   
    private void drawNavigator() {
        // Finding nav_bar means the navigation title is already installed, so it is only shown
        // again with the previous bar hidden and the menu refreshed; otherwise the navigation
        // title layout is installed and its spinner set up.
        if (setVisibilityByID(R.id.nav_bar, View.VISIBLE) == true) {
            findViewById(mBarId).setVisibility(View.GONE);
            onCreateOptionsMenu(mOptionMenu);
        } else {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
                                      R.layout.navigate_title);
            setSpinner(getWindow().getContext(),this);
        }
        // The indicator is looked up again because the installed title decides which view is
        // current.
        mIndicator = (TextView) findViewById(R.id.sec_indicator);   
        refreshIndicator(mCurrentImageInd); 
        mBarId = R.id.nav_bar;
    }

    /**
     * Hides the current bar and context-menu group 2, then shows the multi-select bar; the first
     * time, when mul_bar does not exist yet, the multi-select title is installed with its counter
     * set to "0 Selected".
     */
    private void drawMulPicker() {
        setVisibilityByID(mBarId, View.GONE);
        if(mContextMenu != null) {
            mContextMenu.setGroupVisible(2, false);
        }
        if (setVisibilityByID(R.id.mul_bar, View.VISIBLE) == false) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
                                      R.layout.mulsel_title);
            mSelector = (TextView) findViewById(R.id.selector);
            mSelector.setText("0 Selected");
        }
        mIndicator = (TextView) findViewById(R.id.mul_indicator);
        onCreateOptionsMenu(mOptionMenu);
        refreshIndicator(mCurrentImageInd); 
        mBarId = R.id.mul_bar;
    }

    /**
     * Returns false when no view has that id, which the draw methods take to mean their title
     * layout is not installed yet.
     */
    private boolean setVisibilityByID(int id, int vis) {
        boolean ret = true;
        View v = findViewById(id);
        if (v != null) {
            v.setVisibility(vis);
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * Returns the first checked index or -1; for example [false, true, true] gives 1.
     */
    private int isChecked() {
        int pos = -1;
        for(int i=0; i<checkStatus.size(); i++) {
            if(checkStatus.get(i)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Checks every row, hands the list to the flow view, swaps the menu to Unselect All and sets
     * the count to the row count.
     */
    private void selectAll() {
        GLog.e(TAG, "selectAll "+String.valueOf(dbManager.getCount()));
        int num = dbManager.getCount();
        for(int i = 0; i < num; i++) {
            checkStatus.set(i,true);            
        }
        mFlowView.setSelectedAll(true);
        mFlowView.setCheckStatus(checkStatus);
        mUnSelItem.setVisible(true);
        mSelItem.setVisible(false); 
        mCheckedCount = num;    
        mHandler.post(refreshRightTitle());
    }

    private void removeImage() {
   
        // Nothing happens when no row is checked; otherwise a confirmation dialog runs
        // mDeletePhotoRunnable on a new thread.
        if(isChecked() == -1) return;
        else {
            // Show the confirm delete dialog and if it is true then delete image
                deleteImageImpl(this, mDeletePhotoRunnable);
        }
    }

    /**
     * Rebuilds the flow view's adapter from the current cursor.
     */
    private void updateScreen() {           
        resetFlowViewAdapter();
    }

    /**
     * Runs on the delete worker thread. The database row is removed by primary id and the matching
     * flag is removed, so later flags shift down by one.
     */
    private void delSingleImage(int pos) {
        dbManager.remove(dbManager.getPrimaryId(pos));
        checkStatus.remove(pos);
    }

    /**
     * Delete images specified by given ids.
     * @param imgIDs images to be deleted
     * @param cb callbacks to control remove state
     */
    public void removeImages(List<Long> imgIDs,
                             DMBContentsBoxRemoveCallback cb) {
        // Each id is removed in list order; when onRemoveImageBegin returns true the loop stops
        // before removing that item, so a cancel during the third of five leaves the first two
        // removed.
        for(int i = 0; i < imgIDs.size(); i++) {
            Long idx = imgIDs.get(i);
            if (cb != null) {
                if (cb.onRemoveImageBegin(i) == true) {
                    break;
                }
            }
            // removeOnly's result for each id is passed on to onRemoveImageFinish.
            boolean result = dbManager.removeOnly(idx);
            if (cb != null) {
                cb.onRemoveImageFinish(result);
            }
        }
    }

    /**
     * Runs on the delete worker thread. Primary ids are collected before anything is removed,
     * because each removal is followed by a requery that shifts row positions.
     */
    void delMultiImage() {
        List<Long> removeList = new ArrayList<Long>();       
        synchronized(checkStatus){
	        for(int i = 0; i < checkStatus.size(); i++) {
	            if(checkStatus.get(i)) {                    
	                removeList.add(Long.valueOf(dbManager.getPrimaryId(i)));
	            }
	        }
        }
        GLog.d(TAG, "remove count="+String.valueOf(removeList.size()));
        GLog.d(TAG, "before:" + String.valueOf(dbManager.getCount()));  
        removeImages(removeList , new DMBContentsBoxRemoveCallback() {
            public boolean onRemoveImageBegin(int posToDel) {
                int contextStringID = R.string.progress_deleting_items;
                String msgTemp = getResources().getString(
                                                          contextStringID);
                // The progress text gets the 1-based item number and the total checked, for
                // example 3 and 5 for the third of five; it is posted because the dialog belongs
                // to the UI thread.
                final String msg = String.format(msgTemp,
                                                 posToDel + 1,        
                                                 mCheckedCount);
                mHandler.post(new Runnable() {
                        public void run() {
                            mDeletingDialog.setMessage(msg);
                        }
                    });
                // Returning the cancel flag lets a cancel from the progress dialog stop the loop
                // before the next removal.
                return mCancelDelete;       
            }
            public void onRemoveImageFinish(boolean ok) {
                dbManager.requery();
            }
        });
        // The check list is rebuilt all-false and sized to the remaining row count.
        createCheckList();     
        GLog.d(TAG, "after:" + String.valueOf(dbManager.getCount()));
    }
   
    // Show confirm delete dialog & delete image
    private void deleteImageImpl(Activity activity, 
                                 final Runnable onDelete) {
        
        // The thread is created up front but started only when the user confirms; the cancel
        // listener uses it to set the flag only while the worker is still alive.
        final Thread dthread = new Thread(onDelete);

        mCancelDelete = false;

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setIcon(android.R.drawable.ic_dialog_alert);                
        b.setTitle(R.string.confirm_delete_title);
        b.setMessage(getDelMessage());
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {    
                if (onDelete != null) {
                    // Show cancelable progress bar
                    mDeletingDialog = ProgressDialog.show(DMBContentsBoxLandscape.this, null, getResources().getString(R.string.wait), true, true);
                    mDeletingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                GLog.d(TAG, "deleting dialog cancelled!!!");
                                if (dthread.isAlive()) mCancelDelete = true;
                            }
                        });
                    // The flow reads no rows until the worker's refresh gives it a new adapter.
                    mFlowView.setAdapter(null, mCurrentImageInd);
                    dthread.start();
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the confirmation leaves multi-select through the Back handling.
                backKeyHandler();
            }
        });
        b.create().show();
    }
    
    /**
     * Worker body: exactly one checked row takes the single-row path, otherwise every checked row
     * is removed; the UI follow-up is then posted to the handler.
     */
    private Runnable mDeletePhotoRunnable = new Runnable() {
            public void run() {
                int ith = isChecked();
                if (ith != -1) {
                    GLog.e(TAG, "mCount=" + String.valueOf(mCheckedCount));
                    if (mCheckedCount == 1) {
                        delSingleImage(ith);
                    } else {
                        delMultiImage();                                
                    }
                } 
                mHandler.post(new Runnable() {
                        public void run() {
                            if (mDeletingDialog != null) {
                                // The cancel listener is cleared first so that this cancel() does
                                // not set mCancelDelete.
                                mDeletingDialog.setOnCancelListener(null);
                                mDeletingDialog.cancel();
                                mDeletingDialog = null;
                            }
                            // The empty-state view is updated only when no rows remain;
                            // updateScreen then gives the flow view a fresh adapter, and
                            // backKeyHandler leaves multi-select.
                            if (dbManager.getCount() == 0) {
                                setViewStatus();
                            }
                            updateScreen();
                            backKeyHandler();
                        }
                    });
            }
        };

    // Returns the clicked image, or the top image when nothing is clicked
    private DMBContentsBoxSelectedImageGetter mSelectedImageGetter = new DMBContentsBoxSelectedImageGetter() {
            public DMBContentsBoxIBitmap getCurrentImage() {
                int currentSelection = -1;
                // The clicked index is used when a click is pending or outside navigation mode;
                // otherwise, or when nothing is clicked, the top image is used. onKeyUp only tests
                // the result for null.
                if (mFlowView.mOnClick || !isModeNav()) {
                    currentSelection = mFlowView.getClickedImageIndex();
                }
                if (currentSelection == -1) {
                    currentSelection = mFlowView.getTopImageIndex();
                }
                if (currentSelection >= 0 && currentSelection < dbManager.getCount()) {
                    return dbManager.getBitmapByOptions(currentSelection);
                }
                return null;
            }
        };
    
    /**
     * With one checked item, type 0 gets the image wording and any other type the video wording.
     */
    private String getDelMessage() {
        String msg;
        // Runs on the UI thread before the worker starts, so isChecked here finds the single
        // checked row.
        if(mCheckedCount == 1) {
            if (dbManager.getMediaType(isChecked()) 
                == DMBContentsBoxDB.TYPE_IMAGE) {
                msg = getResources().getString( R.string.confirm_delete_1_image_message);
            } else {
                msg = getResources().getString( R.string.confirm_delete_1_video_message);
            }
        } else {
            msg = getResources().getString(R.string.confirm_delete_items);
            // The count is formatted into the multi-item message.
            msg = String.format(msg, mCheckedCount);        
        }
        return msg;
    }
    
    /**
     * Clears every flag, tells the flow view, restores Select All and resets the count and the
     * title; onResume relies on this to start each visit with nothing selected.
     */
    private void unSelectAll() {
        if(dbManager != null) {
            for(int i = 0; i < dbManager.getCount(); i++) {
                checkStatus.set(i,false);
            }
            mFlowView.setSelectedAll(false);
            mFlowView.setCheckStatus(checkStatus);
            initMenuItem();
            mCheckedCount = 0;
            mHandler.post(refreshRightTitle());
        }
    }

    private void initMenuItem() {
        // The menu items are only touched once they exist and only outside navigation mode.
        if(mSelItem != null && !isModeNav() ) {
            mUnSelItem.setVisible(false);
            mSelItem.setVisible(true);  
        }
    }

    /**
     * Each call builds a new runnable that reads mCheckedCount when it runs rather than when it is
     * built.
     */
    private Runnable refreshRightTitle() {
        return new Runnable() {
            public void run() {
                if(mSelector != null) {
                    mSelector.setText(String.valueOf(mCheckedCount) 
                                      + " Selected");
                }
            }
        };
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        GLog.d(TAG, "onActivityResult !!!!!!!!!!!!!!!");

        // The managed cursor can be closed while another activity is on top. The old manager is
        // closed and a new one, with the same source and filter rules as in onCreate, is handed
        // to the flow view.
        if (dbManager != null && dbManager.isCursorClosed() == true) {
            GLog.e(TAG, "Cursor is already closed!!!!!");
            dbManager.close();
            if (isPickIntent()) {
                if (isPreloaded() == true) {
                    dbManager = new DMBContentsBoxPreloadedDBManager(this);
                    dbManager.open().getAllEntries();
                } else {
                    dbManager = new DMBContentsBoxDBManager(this);
                    dbManager.open().getAllEntries("type=0");
                }
            } else {
                dbManager =new DMBContentsBoxDBManager(this);
                dbManager.open().getAllEntries();
            }
            startManagingCursor(dbManager.returnCursor());
            resetFlowViewAdapter();
        }

        switch (requestCode) {
        case REQUEST_CODE:
            // Returning with REQUEST_CODE restores the mode that was active before the last
            // switch.
            setMode(mLastMode);
            changeMode();
            break;
        case TAG_REQUEST_CODE:
            backKeyHandler();
            break;
        // The viewer's resultCode is used as the image position to return to, and DATA_DIRTY
        // forces a full reload.
        case IMAGE_VIEW_REQUEST_CODE:
            {
                boolean dirty = false;
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        dirty = extras.getBoolean("DATA_DIRTY");
                        GLog.d(TAG, "Dirty=" + dirty);
                    }
                }
                updateScreen(resultCode, dirty);
                break;
            }
        case CROP_MSG:
            // The crop result is passed through unchanged to this activity's caller, and the
            // activity finishes.
            setResult(resultCode, data);
            finish();
            break;
        // These results always reload the data, whatever came back.
        case DMBContentsBoxGlobalConfig.PICTURE_EDIT_RESULT:
            updateScreen(resultCode,true);
            break;
        default:
            break;
        }
    }

    /**
     * A dirty result requeries and rebuilds everything; otherwise resultCode is clamped into the
     * row range and the flow view restarts there, so a viewer returning 12 with 10 rows lands on
     * 9.
     */
    private void updateScreen(int resultCode, boolean dirty) {
        if (dirty) {
            rebake();
            setViewStatus();
        } else {
            if (resultCode != mCurrentImageInd) {
                setCurrentIndex(resultCode);
            }
            if (mFlowView != null)
                mFlowView.setStartPosition(mCurrentImageInd);
        }
    }

    /**
     * Detaches the flow view and its listeners, stops the tilt listener, and starts the portrait
     * screen with the current index as POS before finishing.
     */
    private void setPortraitLayout() {
        if (mFlowView != null) {
            mSelIndex = mFlowView.getClickedImageIndex();              
            mFlowView.onStop(); 
            mFlowView.setVisibility(View.GONE);
            mFlowView.setOnFrameClickListener(null);
            mFlowView.setOnFrameOnTopListener(null);
            mFlowView.setOnCreateContextMenuListener(null);            
            mFlowView = null;
            mBottomDetail.setVisibility(View.GONE);
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            mSensorListener = null;
        }
        Intent gotoPort = new Intent(Intent.ACTION_VIEW);
        gotoPort.putExtra("POS", mCurrentImageInd);
        gotoPort.setClass(this, DMBContentsBoxPortrait.class);
        startActivity(gotoPort);
        this.finish();
    }
    
    int getClickedImageIndex() {
        return mFlowView.getClickedImageIndex();
    }
    
    /**
     * Listeners are installed only when none is set, so calling this again does not replace them.
     */
    private void setFlowViewListener() {
        if(mFlowView == null) return;
        if(mFlowView.getOnFrameClickListener() == null) {
            mFlowView.setOnFrameClickListener(new DMBContentsBoxFlowView.OnFrameClickListener() {
                    public void onFrameClick(int pos) {
                            // Multi-select toggles the flag and keeps the count between 0 and the
                            // row count, for example 0 stays 0 when a row is unchecked.
                            if(mMode == DMBContentsBoxGlobalConfig.MODE_MULPIC) {
	                            boolean isChecked = checkStatus.get(pos);
	                            mCheckedCount = isChecked ? Math.max(0, mCheckedCount - 1) : Math.min(dbManager.getCount(), mCheckedCount + 1);
	                            checkStatus.set(pos, !isChecked);
	                            mFlowView.setCheckStatus(checkStatus);
	                            mHandler.post(refreshRightTitle());
	                            refreshMulSelMenu();
                            } else if (!DMBContentsBoxGlobalConfig.isModeSinPicker(mMode)) {                        
                                // In pick mode the tapped row's path and name go back with
                                // RESULT_OK and the activity finishes; the single-picker mode
                                // ignores frame clicks.
                                if(isPickIntent()){
                                	Intent intent = new Intent();
                                	intent.putExtra("path", dbManager.getMediaPath(pos));
	                        		intent.putExtra("name", dbManager.getMediaFileName(pos));
	                        		setResult(RESULT_OK, intent);
	                        		finish();
                                }else{
	                                // Save current & open it
	                                mCurrentImageInd = pos;
	                                loadImageView(pos);
                                }
                            }
                    }
                });
        }
        if(mFlowView.getOnFrameOnTopListener() == null) {
            mFlowView.setOnFrameOnTopListener(new DMBContentsBoxFlowView.OnFrameOnTopListener() {
                    // The row that reaches the top becomes the current index, and the bottom
                    // details follow it only while they are visible.
                    public void onFrameOnTop(int pos) {
                        mCurrentImageInd = pos;
                        refreshIndicator(pos);
                        if(mBottomDetail.getVisibility() == View.VISIBLE){
	                        refreshTagText(pos);
                        }
                    }
                });
        }
    }

    /**
     * Without rows the flow view gets a null adapter; in either case it is positioned at
     * mCurrentImageInd.
     */
    void resetFlowViewAdapter() {
        if(dbManager == null || dbManager.getCount() == 0) {
            GLog.e(TAG, "mAllImages.isEmpty()");
            mFlowAdapter = null;
        } else {
            mFlowAdapter = new DMBFlowAdapter(dbManager, mHandler,this);
        }
        mFlowView.setAdapter(mFlowAdapter, mCurrentImageInd);
    }
    
    /**
     * Positions past the end of the list count as unchecked, which covers a list shorter than the
     * rows.
     */
    public boolean getCheckStatus(int pos){
        if(pos >= checkStatus.size()) return false;
        else return checkStatus.get(pos);
    }

    void setChecked(int pos) {
        checkStatus.set(pos, true);
        if (mFlowView != null) {
            mFlowView.setCheckStatus(checkStatus);
        }
    }

    void setUnChecked(int pos) {
        checkStatus.set(pos,false);
        if(mFlowView != null) mFlowView.setCheckStatus(checkStatus);
    }
    
    /**
     * Opens the viewer at the row with GalleryMode set, resetting its rename state first; the
     * result returns under IMAGE_VIEW_REQUEST_CODE.
     */
    private void loadImageView(int pos) {
        if (pos >= 0) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            if (view != null ) {
                view.putExtra("GalleryMode", true);
                view.putExtra("POS", pos);              
                view.setClass(this, DMBContentsBoxViewImage.class);
                DMBContentsBoxViewImage.initRenameState() ;
                startActivityForResult(view, IMAGE_VIEW_REQUEST_CODE);    
            }
        }
    }

    /**
     * Same as loadImageView, plus the playvideo flag.
     */
    private void loadVideoView(int pos) {
        if (pos >= 0) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            if (view != null ) {
                view.putExtra("GalleryMode", true);
                view.putExtra("POS", pos);
                view.putExtra("playvideo", true);
                view.setClass(this, DMBContentsBoxViewImage.class);
                startActivityForResult(view, IMAGE_VIEW_REQUEST_CODE);    
            }
        }
    }
    
    private void loadSlideShow() {
        int pos = 0;
        // The slideshow starts at the top image when in landscape, otherwise at row 0.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pos = mFlowView.getTopImageIndex();
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        if (view != null ) {
            view.putExtra("slideshow", true);
            view.putExtra("GalleryMode", true);
            view.putExtra("POS", pos);              
            view.setClass(this, DMBContentsBoxViewImage.class);
            startActivityForResult(view, IMAGE_VIEW_REQUEST_CODE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// A pick request that turns to portrait is ignored completely, without even calling super,
    	// so it stays in landscape.
    	if(isPickIntent() && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){

    	}else{
	        super.onConfigurationChanged(newConfig);
	
	        GLog.d(TAG, "onConfigurationChanged");
	        switch(newConfig.orientation) {
	        case Configuration.ORIENTATION_SQUARE :
	            GLog.d(TAG, "SCREEN_ORIENTATION_SQUARE");
	            break;
	        case Configuration.ORIENTATION_PORTRAIT :
	            GLog.d(TAG, "SCREEN_ORIENTATION_PORTRAIT");
	            // Any other portrait change hands over to the portrait screen and finishes this
	            // one.
	            setPortraitLayout();
	            break;
	        }
    	}
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        
        // Centre release clicks the top image when the selected-image getter finds a current
        // image; otherwise the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if(mSelectedImageGetter.getCurrentImage() != null){
                int topPos = mFlowView.getTopImageIndex();
                handled = mFlowView.performItemClick(topPos);
            } else {
                handled = super.onKeyUp(keyCode, event);
            }
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Any key press clears the pending click, so in navigation mode the selected-image getter
        // falls back to the top image.
        mFlowView.mOnClick = false;

        // Left and right scroll the flow; up, down and centre are consumed without action; Back is
        // consumed only when it leaves multi-select, and any other key goes to the default
        // handling.
        switch ( keyCode ) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            mFlowView.scrollToPrevious(); 
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            mFlowView.scrollToNext(); 
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            break;
        case KeyEvent.KEYCODE_BACK:
            handled = backKeyHandler();
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            break;
        default:
            handled = false;
            break;
        }
        
        if (handled) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only multi-select responds: it clears all checks, returns to the previous mode, redraws it
     * and refreshes the empty state. Returning false lets Back reach the default handling.
     */
    private boolean backKeyHandler() {
        if(mMode == DMBContentsBoxGlobalConfig.MODE_MULPIC) {
            unSelectAll();
            setMode(mLastMode);
            changeMode();
            setViewStatus();
            return true;
        } else return false;
    }

    private class MySensorListener implements SensorEventListener {
        /**
         * A reading between 10 and 80 flings with a positive velocity, for example 30 gives 1500,
         * and one between -80 and -10 flings with a negative velocity; each direction first asks
         * canScroll, and readings outside both bands are ignored.
         */
        public void onSensorChanged(SensorEvent event) {
            if (mFlowView != null) {
                //if angle degree is in range[10,80] then scrolling right
                if (event.values[sensorIndex] > tiltStart && event.values[sensorIndex] < tiltEnd) {
                    if (mFlowView.canScroll(false))
                        mFlowView.onFling(e1, e2, velocityFactor * event.values[sensorIndex], 0);
                //if angle degree is in range[-80,-10] then scrolling left
                } else if (event.values[sensorIndex] < -tiltStart && event.values[sensorIndex] > -tiltEnd
                           && mFlowView.canScroll(true)) {
                    mFlowView.onFling(e1, e2, velocityFactor * event.values[sensorIndex], 0);
                }
            }
        }
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

	/**
	 * A pick request is one whose action is ACTION_PICK.
	 */
	private boolean isPickIntent(){
		String action = getIntent().getAction();
		return Intent.ACTION_PICK.equals(action);
	}
	
	  /**
	   * The first call reads the isPreloaded extra and stores the answer in pick_mode; later calls
	   * answer from pick_mode. With no extras the answer is false and pick_mode stays -1.
	   */
	  private boolean isPreloaded(){
		  if(pick_mode == -1){
              Bundle extras = getIntent().getExtras();
              if (extras == null) {
                  return false;
              }
              if(extras.getBoolean("isPreloaded") == true){
            	  pick_mode = PICK_PRELOADED;
              }else{
            	  pick_mode = PICK_DYNAMIC;
              }
              return extras.getBoolean("isPreloaded");
		  }else{
			  return (pick_mode == PICK_PRELOADED);
		  }
	  }
    /**
     * Without a manager a regular one is created, limited to "type=0" for picks; otherwise the
     * existing cursor is requeried. The checks and the adapter are then rebuilt to match the new
     * rows.
     */
    private void rebake() {
        // Reset cursor
        if(dbManager == null) {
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
        resetFlowViewAdapter();
        mFlowView.setCheckStatus(checkStatus);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        GLog.d(TAG, "DMBContentsBoxLandscape onSaveInstanceState was called!");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        GLog.e(TAG, "DMBContentsBoxLandscape onRestoreInstanceState was called! ");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including the first after onCreate, so the flow view always sees
        // freshly queried rows.
        if (mFlowView != null) {
            rebake();
            mFlowView.onResume();
        }
    }
    @Override
    public void onResume() {
        GLog.d(TAG, "DMBContentsBoxLandscape onResume was called!");
        super.onResume();
        DMBSystemManager.refreshBrightness(this);
		TDMB.registerSleepExitReceiver(this);
		// Without a valid system manager the task restarts; if the application is finishing the
		// activity finishes, but the steps below still run.
		if (TDMB.validateSystemManager(getApplicationContext()) == false) {
			TDMB.restartTask(this);
			return;
		} else if (TDMB.systemMgr.isFinishingApplication()) {
			finish();
		}
		TDMB.systemMgr.setOnForceToExitListener(this);
        // The cursor is requeried and checks rebuilt before unSelectAll, which then clears the
        // selection, count and title for this visit.
        dbManager.requery();
        createCheckList();
        mPausing = false;
        unSelectAll();
        setViewStatus();
        if(mBottomDetail.getVisibility() == View.VISIBLE){
            refreshTagText(mCurrentImageInd);
        }
        
        // The tilt listener is only registered when sensors are enabled, in landscape, and when an
        // orientation sensor is available.
        if(SENSOR_ENABLE){
	        //Register the sensor
	        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && (mSensorManager.getSensors() & SensorManager.SENSOR_ORIENTATION) != 0) {
	            mSensorListener = new MySensorListener();
	            Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
	            mSensorManager.registerListener(mSensorListener, gsensor, SensorManager.SENSOR_DELAY_GAME);
	        }
        }
    }
    
    @Override
    public void onPause() {
        GLog.d(TAG, "DMBContentsBoxLandscape onPause was called!");
        super.onPause();
        mPausing = true;
        if (mFlowView != null) {
            // The listener is unregistered only while the flow view still exists and a sensor
            // manager was obtained.
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(mSensorListener);
                mSensorListener = null;
            } 
        } 
    }
    
    @Override
    public void onStop() {
        GLog.d(TAG, "DMBContentsBoxLandscape onStop was called!");
        super.onStop();
        if (mFlowView != null) {
            mFlowView.onPause();
        }
        DMBContentsBoxBitmapUtil.status();
    }
    
    @Override
    protected void onDestroy() {
        GLog.d(TAG, "DMBContentsBoxLandscape onDestroy was called!");
        super.onDestroy();
        // The manager is closed and cleared after the flow view stops.
        if (mFlowView != null) {
            mFlowView.onStop();
        }
        if (dbManager != null) {
            dbManager.close();
            dbManager = null;
        }
    }
    
    void refreshIndicator(int pos) {
        // Out-of-range positions and a missing manager are ignored; the section text is computed
        // now and set on the UI thread.
        if(dbManager == null || pos < 0 || pos >= dbManager.getCount()) return;
        final String sec = buildSection(pos);
        mHandler.post(new Runnable() {
                public void run() {
                    if(mIndicator != null) mIndicator.setText(sec);
                }
            });
    }
    
    void refreshTagText(final int pos) {
        if(dbManager == null || pos < 0 || pos >= dbManager.getCount()) return;
        mHandler.post(new Runnable() {
                public void run() {
                    // Visibility is checked again when the post runs because the panel may have
                    // been hidden in between.
                    if(mBottomDetail.getVisibility() == View.VISIBLE){
                        showDetails(pos);
                    }
                }
            });
    }
  
    /**
     * Turns a row's time into a section label through getSectionByDay.
     */
    String buildSection(int pos) {
        Date imageDate = new Date(dbManager.getMediaTime(pos));
        return getSectionByDay(imageDate);
    }

    private void setViewStatus() {
        // No rows hides the flow view and the indicator and shows the no-images view; rows reverse
        // that. The menu enablement is refreshed either way.
        if (dbManager == null || dbManager.getCount() <= 0) {
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mFlowView.setVisibility(View.GONE);
            } 
            mNoImagesView.setVisibility(View.VISIBLE);
            if(mIndicator != null){
                mIndicator.setVisibility(View.GONE);
                mIndicator.setEnabled(false);
            }
        } else {
            GLog.d("setViewStatus", "all images =" + dbManager.getCount());
            if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mFlowView.setVisibility(View.VISIBLE);
            }
            mNoImagesView.setVisibility(View.GONE);
            if(mIndicator != null) mIndicator.setVisibility(View.VISIBLE);
        }
        setMenuItemStatus();
    }

    private void setMenuItemStatus() {
        // Select is enabled when there is any row, slideshow only when at least one row is an
        // image.
        setMenuItemEnable(SELECT_ITEMS_MENU_ID, shownMenuSelItem());        
        setMenuItemEnable(SLIDE_ITEMS_MENU_ID, shownMenu());
    }

    private boolean shownMenuSelItem() {
        if (dbManager != null && dbManager.getCount() > 0) {
            return true;
        }
        return false;
    }

    private boolean shownMenu() {
        if (dbManager == null || dbManager.getCount() == 0) return false;
        // Stops at the first image row; with no image rows it returns false.
        for (int i = 0; i < dbManager.getCount(); i++) {
            if (dbManager.getMediaType(i) == DMBContentsBoxDB.TYPE_IMAGE) {
                 return true;
             }
        }
        return false;
    }

    public boolean onForceToExit() {
		GLog.e(TAG, "onForceToExit()");
		boolean exited = false;
		// Only finishes while the window has focus and reports whether it did.
		if (hasWindowFocus()) { // Is this the top activity
			exited = true;
			finish();
		}
		return exited;
    }
    
    /**
     * Labels a time as Today, Yesterday or This Week, or otherwise as month name and year. The
     * today window runs from today's start to the next midnight, with both ends excluded.
     */
    public static final String getSectionByDay(Date takenDate) {

        java.util.Calendar c_taken = java.util.Calendar.getInstance();
        c_taken.setTime(takenDate);
        
        java.util.Calendar c_todayBegin = java.util.Calendar.getInstance();
        int today_year = c_todayBegin.get(Calendar.YEAR);
        int today_mon = c_todayBegin.get(Calendar.MONTH);
        int today_date = c_todayBegin.get(Calendar.DATE);

        // set to Today's begin
        c_todayBegin.set (today_year, today_mon, today_date, 0, 0, 0);
        long todayBegin = c_todayBegin.getTimeInMillis();
        
        // set to Today's end
        java.util.Calendar c_todayEnd = (Calendar) c_todayBegin.clone();
        // Calendar is lenient, so hour 24 rolls over to the next day's midnight.
        c_todayEnd.set (Calendar.HOUR_OF_DAY, 24);
        long todayEnd = c_todayEnd.getTimeInMillis();

        String s;
        long takenD = c_taken.getTimeInMillis();
        if (takenD < todayEnd && takenD > todayBegin) {
            s = "Today";
        } else {
            // set to yesterday's begin
            long yesEnd = todayBegin;
            java.util.Calendar c_yesBegin = (Calendar) c_todayBegin.clone();
            // Day today_date - 1 rolls back into the previous month when today is the 1st, because
            // of lenient Calendar.
            c_yesBegin.set(Calendar.DATE, today_date - 1);
            long yesBegin = c_yesBegin.getTimeInMillis();
            if (takenD < yesEnd 
                && takenD > yesBegin) {
                s = "Yesterday";
            } else {
                // Take care of Start and End of the week issues.
                int firstDayWeek = today_date 
                    - c_todayBegin.get(Calendar.DAY_OF_WEEK ) + 1; 
                c_todayBegin.set (Calendar.DATE, firstDayWeek);
                long weekBegin = c_todayBegin.getTimeInMillis();

                if (takenD < todayEnd && takenD > weekBegin) {
                    s = "This Week";
                } else {
                    StringBuffer b = new StringBuffer("");
                    int taken_mon = c_taken.get(Calendar.MONTH);
                    int taken_year = c_taken.get(Calendar.YEAR);
                    // Calendar.MONTH is 0-based, so month index 2 picks the third entry of the
                    // month array.
                    b.append(mMonAdapter.getItem(taken_mon)).append(" ")
                    .append(String.valueOf(taken_year));
                    s = b.toString(); 
                }
            }
        }
        return s;
    }

}
