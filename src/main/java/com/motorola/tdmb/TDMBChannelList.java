/*
 * Lists the stored channels of the open tab and plays a tapped one into the preview surface.
 * Scans, favorites, capture, recording, time machine and baseband statistics all run through the
 * shared TDMB.helper. Channels live in TDMB._slmgr, which is loaded from the channel DB and saved
 * to the ScanListManager file; favorites live in mFavorites, which is read again from the favorite
 * DB each time the Favorite tab is shown. Tuner callbacks come from another thread and post their
 * results to mHandler, which updates dialogs and views on the UI thread. mPlayingChannel and
 * mRecordingChannel record what plays and records, and onPrepareOptionsMenu derives the visible
 * menu items from them.
 */
package com.motorola.tdmb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the stored channels of the open tab (TV, Radio or Favorite) and plays a tapped one in the
 * preview. The channel scan replaces the list, the channel DB and the saved ScanListManager. The
 * menu and the keys act on the channel that plays: favorites, channel up/down, capture, record,
 * time machine and signal statistics.
 */
public class TDMBChannelList extends ListActivity implements DMBSystemManager.OnForceToExitListener,
		DMBService.OnScanningChannelsListener, DMBService.OnAirListener, SurfaceHolder.Callback,
		DMBService.OnCaptureListener, DMBService.OnRecorderListener, DMBService.OnBaseBandListener,
		DMBSleepExitHelper.OnLauncherStartListener {
	private static final String TAG = "TDMBChannelList";

	/**
	 * Channel types as ScanList.GetType returns them; showTab filters on them.
	 */
	private static final byte TYPE_TV = 0;
	private static final byte TYPE_RADIO = 1;
	/**
	 * The Favorite tab; as a ScanListManager type it accepts channels of any type.
	 */
	private static final byte TYPE_FAVORITE = 2;

	/**
	 * Results of a recording, as the tuner reports them in onRecordingComplete.
	 */
	public static final int REC_SUCCESS = 0;
	/**
	 * Codes 0 to 4 keep the recorded file in saveRecording; REC_CANCELED and any other code delete
	 * it.
	 */
	public static final int REC_TIMELIMIT = 1;
	public static final int REC_SLEEP = 2;
	public static final int REC_LOWMEM = 3;
	public static final int REC_NOSVC = 4;
	public static final int REC_CANCELED = 5;

	/**
	 * Area bytes handed to scanStart.
	 */
	private static final byte AREA_NATIONAL = 0;
	/**
	 * The two buttons of the area dialog pass these to startScan.
	 */
	private static final byte AREA_METRO = 1;

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog the first time its id is shown.
	 */
	private static final int DIALOG_DB_EMPTY = 1;
	private static final int DIALOG_AREA_SELECT = 2;
	private static final int DIALOG_NO_SERVICE = 3;
	private static final int DIALOG_PLAY_ERROR = 4;
	private static final int DIALOG_ADD_FAVORITE = 5;
	private static final int DIALOG_DELETE_FAVORITE = 6;
	private static final int DIALOG_FAVORITE_ERROR = 7;
	private static final int DIALOG_NO_CAPTURE_SPACE = 8;
	private static final int DIALOG_NO_REC_SPACE = 9;
	private static final int DIALOG_RADIO_NO_REC_SPACE = 10;

	private static final int MENU_SCAN = 1;
	private static final int MENU_ADD = 2;
	private static final int MENU_DELETE = 3;
	private static final int MENU_CAPTURE = 4;
	private static final int MENU_RECORD = 5;
	private static final int MENU_RADIO_RECORD = 6;
	private static final int MENU_TIMEMACHINE_ON = 7;
	private static final int MENU_TIMEMACHINE_OFF = 8;
	private static final int MENU_HWMESSAGE = 9;
	private static final int MENU_CONTENTSBOX = 10;
	private static final int MENU_SETTING = 11;

	/**
	 * What mHandler receives from the tuner callbacks.
	 */
	private static final int MSG_SCAN_PROGRESS = 1;
	private static final int MSG_CHANNEL_INFO = 2;
	private static final int MSG_PLAY_START = 3;
	private static final int MSG_WEAK_SIGNAL = 4;
	private static final int MSG_CAPTURE_DONE = 5;
	private static final int MSG_RECORD_DONE = 6;
	private static final int MSG_BASEBAND = 7;

	private byte mTabType = TYPE_TV;
	/**
	 * Rebuilt together with the list adapter in showTab, so list row n is always mTabChannels[n].
	 */
	private ArrayList<ScanList> mTabChannels = new ArrayList<ScanList>();
	/**
	 * Collected during a scan; they replace the stored channels only when the scan ends with at
	 * least one.
	 */
	private ArrayList<ScanList> mFoundChannels = new ArrayList<ScanList>();
	/**
	 * Index given to each channel found; startScan resets it for every scan.
	 */
	private int mScanIndex = 0;
	/**
	 * Null while nothing plays; stopChannel and a failed airPlay clear it.
	 */
	private ScanList mPlayingChannel = null;
	/**
	 * The favorites, in the order the Favorite tab lists them, and the one that plays there.
	 */
	private ScanListManager mFavorites = new ScanListManager();
	/**
	 * Position in mFavorites of the favorite that plays; channel up/down moves it.
	 */
	private int mFavoriteIndex = 0;
	/**
	 * Non-null while a recording runs, which makes record() stop it instead of starting one;
	 * saveRecording clears it.
	 */
	private ScanList mRecordingChannel = null;
	/**
	 * Taken when the add or delete item is chosen, and used later when the confirmation dialog's
	 * OK is pressed.
	 */
	private ScanList mFavoriteTarget = null;

	/**
	 * Non-null exactly while a scan runs; the handler treats it as the scan-running flag.
	 */
	private ProgressDialog mScanDialog = null;
	private SurfaceView mPreview = null;
	private View mLoading = null;
	private ImageView mRadioWallpaper = null;
	private DMBSurfaceControl mSurfaceCtrl = new DMBSurfaceControl();

	/**
	 * The tuner reports from a thread of its own; its notices are handled here on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCAN_PROGRESS:
				if (mScanDialog != null) {
					// arg1 is the ratio from onScanningProgress, against setMax(100).
					mScanDialog.setProgress(msg.arg1);
				}
				break;
			case MSG_CHANNEL_INFO:
				// Notices that were on their way when the scan was stopped are dropped.
				if (mScanDialog == null) {
					break;
				}
				// A notice without a channel still counts for its last flag.
				if (msg.obj != null) {
					mFoundChannels.add((ScanList) msg.obj);
				}
				// arg1 carries the last flag from onChannelInfo.
				if (msg.arg1 == 1) {
					onScanFinished();
				}
				break;
			case MSG_PLAY_START:
				mLoading.setVisibility(View.GONE);
				break;
			case MSG_WEAK_SIGNAL:
				Toast.makeText(TDMBChannelList.this, getText(R.string.bad_signal), Toast.LENGTH_SHORT).show();
				break;
			case MSG_CAPTURE_DONE:
				// arg1 0 means the capture succeeded; the capture screen gets the contents name
				// made from the playing channel's index.
				if (msg.arg1 == 0 && mPlayingChannel != null) {
					Intent intent = new Intent(TDMBChannelList.this, TDMBCapture.class);
					intent.putExtra(DMBContext.EXTRA_CAPTURE_FIELD, DMBContext.makeContentsName(mPlayingChannel.GetIndex()));
					startActivity(intent);
				} else {
					Toast.makeText(TDMBChannelList.this, getText(R.string.capturing_canceled), Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_RECORD_DONE:
				saveRecording(msg.arg1);
				break;
			case MSG_BASEBAND:
				// obj is the figures text built in onReceivingBaseBandStatistics.
				new AlertDialog.Builder(TDMBChannelList.this).setTitle(R.string.Menu_HWMessage)
						.setMessage((String) msg.obj).setPositiveButton(R.string.alert_dialog_ok, null).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tdmb_channellist);
		DMBSystemManager.disableRecentAppDialog(this);
		GLog.e(TAG, "onCreate()");
		// Leaves before any view is looked up, so later callbacks such as onPause find mLoading
		// null.
		if (TDMB.needRestartTask()) {
			finish();
			return;
		}

		mPreview = (SurfaceView) findViewById(R.id.video_preview);
		mPreview.getHolder().addCallback(this);
		mLoading = findViewById(R.id.video_loading);
		mRadioWallpaper = (ImageView) findViewById(R.id.radio_wallpaper);
		getListView().setEmptyView(findViewById(R.id.empty));

		findViewById(R.id.TV_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(TYPE_TV);
			}
		});
		findViewById(R.id.Radio_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(TYPE_RADIO);
			}
		});
		findViewById(R.id.Favorite_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(TYPE_FAVORITE);
			}
		});
		TDMB.setOnLauncherStartListener(this);

		// Both the stored channels and the first tab load only while the scan list manager is
		// valid.
		if (TDMB.validateScanListManager()) {
			loadStoredChannels();
			showTab(TYPE_TV);
			// A pending live-folder favorite plays first; the scan prompt appears only without one
			// and with no stored channel.
			if (!playLiveFolderFavorite() && TDMB._slmgr.GetTotalItemCount() == 0) {
				showDialog(DIALOG_DB_EMPTY);
			}
		}
	}

	/**
	 * TDMB leaves the favorite that a live-folder item names in the SubCheck preferences; it opens
	 * the Favorite tab and plays once.
	 */
	private boolean playLiveFolderFavorite() {
		SharedPreferences subCheck = getSharedPreferences(DMBSystemManager.PREF_SUBCHECK, MODE_PRIVATE);
		// A play request needs both values; each defaults to 0 when absent.
		boolean play = subCheck.getInt(DMBSystemManager.PREF_ITEM_SUBVALUE, 0) == 2
				&& subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_INFO, 0) == 1;
		// Both values are reset before playing, so each request is used once even when play fails.
		subCheck.edit().putInt(DMBSystemManager.PREF_ITEM_SUBVALUE, 0).putInt(DMBSystemManager.PREF_ITEM_SUB_F_INFO, 0).commit();
		if (play) {
			// showTab loads mFavorites, so channel up/down works from this favorite.
			showTab(TYPE_FAVORITE);
			mFavoriteIndex = subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_CUR_IDX, 0);
			ScanList favorite = new ScanList();
			favorite.SetScanList((byte) subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_TYPE, 0),
					subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_IDX, 0),
					subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_EIDX, 0),
					subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_FREQ, 0),
					subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_SID, 0),
					subCheck.getInt(DMBSystemManager.PREF_ITEM_SUB_F_CID, 0),
					subCheck.getString(DMBSystemManager.PREF_ITEM_SUB_F_DESC, null));
			// Plays the channel built from the stored fields, without a lookup in the favorite DB.
			playChannel(favorite);
		}
		return play;
	}

	@Override
	protected void onResume() {
		super.onResume();
		GLog.e(TAG, "onResume()");
		DMBSystemManager.refreshBrightness(this);
		TDMB.registerSleepExitReceiver(this);
		// Any missing shared object restarts the task, and nothing below runs.
		if (!TDMB.validateSystemManager(getApplicationContext()) || !TDMB.validateHelper()
				|| !TDMB.validateScanListManager()) {
			TDMB.restartTask(this);
			return;
		}
		if (TDMB.systemMgr.isFinishingApplication()) {
			finish();
		}
		TDMB.systemMgr.setOnForceToExitListener(this);
		// Applied on every resume, so a size changed in the settings shows on return.
		applyDisplaySize();
	}

	/**
	 * The preview takes the shape chosen in the settings: 4:3, or 16:9 when DisplaySizeCheck is 1.
	 */
	private void applyDisplaySize() {
		int size = getSharedPreferences(DMBSystemManager.PREF_SETTING, MODE_PRIVATE).getInt(DMBSystemManager.PREF_ITEM_DISPSIZE, 0);
		ViewGroup.LayoutParams params = mPreview.getLayoutParams();
		int width = getResources().getDisplayMetrics().widthPixels;
		// Height follows the screen width: 480 pixels wide gives 270 for 16:9 and 360 for 4:3.
		params.height = size == 1 ? width * 9 / 16 : width * 3 / 4;
		mPreview.setLayoutParams(params);
	}

	@Override
	protected void onPause() {
		GLog.e(TAG, "onPause()");
		// Play stops whenever the activity leaves the foreground.
		stopChannel();
		super.onPause();
	}

	/**
	 * Fills TDMB._slmgr with the channels stored by the last scan.
	 */
	private void loadStoredChannels() {
		DMBChannelListDBAdapter dbAdapter = new DMBChannelListDBAdapter(this);
		// A failed open leaves TDMB._slmgr as it was.
		if (dbAdapter.open() == null) {
			return;
		}
		// returnCursor gives the rows this query loaded, so the query must come first.
		dbAdapter.getAllEntries();
		TDMB._slmgr.RemoveAllChannel();
		addChannels(dbAdapter.returnCursor(), TDMB._slmgr);
		dbAdapter.close();
		// The refreshed list is written to the ScanListManager file.
		DMBSystemManager.saveObjectToFile("ScanListManager", TDMB._slmgr);
	}

	/**
	 * Adds the rows of a channel or favorite table, whose columns stand in the same order.
	 */
	private static void addChannels(Cursor cur, ScanListManager channels) {
		// An empty table adds nothing; the cursor is closed either way.
		if (cur.moveToFirst()) {
			do {
				ScanList scanlist = new ScanList();
				scanlist.SetScanList((byte) cur.getInt(DMBChannelListDBAdapter.TYPE_COLUMN),
						cur.getInt(DMBChannelListDBAdapter.IDX_COLUMN),
						cur.getInt(DMBChannelListDBAdapter.EIDX_COLUMN),
						cur.getInt(DMBChannelListDBAdapter.FREQ_COLUMN),
						cur.getInt(DMBChannelListDBAdapter.SID_COLUMN),
						cur.getInt(DMBChannelListDBAdapter.CID_COLUMN),
						cur.getString(DMBChannelListDBAdapter.DESC_COLUMN));
				channels.AddScanList(scanlist);
			} while (cur.moveToNext());
		}
		cur.close();
	}

	private void showTab(byte type) {
		mTabType = type;
		// The list is rebuilt from scratch, so no stale rows survive a tab switch.
		mTabChannels.clear();
		ArrayList<String> names = new ArrayList<String>();
		ScanListManager channels = TDMB._slmgr;
		if (type == TYPE_FAVORITE) {
			// Favorites are read from their DB again, so adds and deletes show at once.
			loadFavorites();
			channels = mFavorites;
		}
		for (short i = 0; i < channels.GetTotalItemCount(); i++) {
			ScanList scanlist = channels.getAt(i);
			// The Favorite tab keeps every channel; TV and Radio keep only their own type.
			if (type == TYPE_FAVORITE || scanlist.GetType() == type) {
				mTabChannels.add(scanlist);
				names.add(scanlist.GetChannelName());
			}
		}
		findViewById(R.id.TV_button).setSelected(type == TYPE_TV);
		findViewById(R.id.Radio_button).setSelected(type == TYPE_RADIO);
		findViewById(R.id.Favorite_button).setSelected(type == TYPE_FAVORITE);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void loadFavorites() {
		// Cleared first, so a failed open leaves the Favorite tab empty.
		mFavorites.RemoveAllChannel();
		DMBFavoriteDBAdapter dbAdapter = new DMBFavoriteDBAdapter(this);
		if (dbAdapter.open() == null) {
			return;
		}
		dbAdapter.getAllEntries();
		addChannels(dbAdapter.returnCursor(), mFavorites);
		dbAdapter.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mTabType == TYPE_FAVORITE) {
			// Channel up/down in the Favorite tab continues from the tapped favorite.
			mFavoriteIndex = position;
		}
		playChannel(mTabChannels.get(position));
		super.onListItemClick(l, v, position, id);
	}

	private void playChannel(ScanList channel) {
		if (!TDMB.validateHelper()) {
			TDMB.restartTask(this);
			return;
		}
		// Set before airPlay so the menu sees the channel; a failed start clears it again below.
		mPlayingChannel = channel;
		mLoading.setVisibility(View.VISIBLE);
		showRadioWallpaper(channel.GetType() == TYPE_RADIO);
		// The listener is set before play starts so the start notice reaches this activity.
		TDMB.helper.setOnAirListener(this);
		// A non-zero result means play did not start.
		if (TDMB.helper.airPlay(channel.GetType(), channel.GetEnsembleIndex(), channel.GetFreq(),
				channel.GetServiceID(), channel.GetCID()) != 0) {
			mPlayingChannel = null;
			mLoading.setVisibility(View.GONE);
			showDialog(DIALOG_PLAY_ERROR);
		}
	}

	private void stopChannel() {
		// TDMB.helper can be null here, so it is checked before use.
		if (TDMB.helper != null && TDMB.helper.isAirPlaying()) {
			TDMB.helper.airStop();
		}
		// mLoading is null when onCreate returned early, and onPause still calls this.
		if (mLoading == null) {
			return;
		}
		mPlayingChannel = null;
		mLoading.setVisibility(View.GONE);
		showRadioWallpaper(false);
	}

	/**
	 * A radio channel shows the wallpaper picked in the settings, else the default picture.
	 */
	private void showRadioWallpaper(boolean show) {
		if (show) {
			String path = getSharedPreferences(DMBSystemManager.PREF_WALLPAPER, MODE_PRIVATE)
					.getString(DMBSystemManager.PREF_ITEM_WALLPAPER_PATH, DMBContext.PRELOADED_DEFAULT);
			Drawable wallpaper = null;
			if (path != null && !path.equals(DMBContext.PRELOADED_DEFAULT)) {
				// createFromPath gives null for a file it cannot read, which falls back to the
				// default picture.
				wallpaper = Drawable.createFromPath(path);
			}
			if (wallpaper == null) {
				mRadioWallpaper.setImageResource(R.drawable.tdmb_radio_default_1);
			} else {
				mRadioWallpaper.setImageDrawable(wallpaper);
			}
			mRadioWallpaper.setVisibility(View.VISIBLE);
		} else {
			mRadioWallpaper.setVisibility(View.GONE);
		}
	}

	/**
	 * The channel the menu acts on: the one that plays, else the one selected in the list.
	 */
	private ScanList currentChannel() {
		// With nothing selected the position is negative, so the bounds check skips it.
		int selected = getListView().getSelectedItemPosition();
		if (mPlayingChannel == null && selected >= 0 && selected < mTabChannels.size()) {
			return mTabChannels.get(selected);
		}
		return mPlayingChannel;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items exist from the start; onPrepareOptionsMenu shows only those that apply.
		menu.add(0, MENU_SCAN, 0, R.string.Menu_Scan);
		menu.add(0, MENU_ADD, 0, R.string.Menu_Add);
		menu.add(0, MENU_DELETE, 0, R.string.Menu_Delete);
		menu.add(0, MENU_CAPTURE, 0, R.string.Capture_label);
		menu.add(0, MENU_RECORD, 0, R.string.Record_label);
		menu.add(0, MENU_RADIO_RECORD, 0, R.string.radio_record_label);
		menu.add(0, MENU_TIMEMACHINE_ON, 0, R.string.Menu_TimemachineOn);
		menu.add(0, MENU_TIMEMACHINE_OFF, 0, R.string.Menu_TimemachineOff);
		menu.add(0, MENU_HWMESSAGE, 0, R.string.Menu_HWMessage);
		menu.add(0, MENU_CONTENTSBOX, 0, R.string.Menu_Contentsbox);
		menu.add(0, MENU_SETTING, 0, R.string.Menu_Setting);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ScanList channel = currentChannel();
		boolean tv = mPlayingChannel != null && mPlayingChannel.GetType() == TYPE_TV;
		boolean radio = mPlayingChannel != null && mPlayingChannel.GetType() == TYPE_RADIO;
		boolean timeMachine = getSharedPreferences(DMBSystemManager.PREF_SETTING, MODE_PRIVATE)
				.getInt(DMBSystemManager.PREF_ITEM_TIMEMACHINE, 0) == 1;
		menu.findItem(MENU_ADD).setVisible(channel != null && mTabType != TYPE_FAVORITE);
		menu.findItem(MENU_DELETE).setVisible(channel != null && mTabType == TYPE_FAVORITE);
		// Capture is hidden while a recording runs; the record item stays visible so the same item
		// can stop it.
		menu.findItem(MENU_CAPTURE).setVisible(tv && mRecordingChannel == null);
		menu.findItem(MENU_RECORD).setVisible(tv);
		menu.findItem(MENU_RADIO_RECORD).setVisible(radio);
		// The stored time machine setting decides whether the on or the off item shows.
		menu.findItem(MENU_TIMEMACHINE_ON).setVisible(mPlayingChannel != null && !timeMachine);
		menu.findItem(MENU_TIMEMACHINE_OFF).setVisible(mPlayingChannel != null && timeMachine);
		menu.findItem(MENU_HWMESSAGE).setVisible(mPlayingChannel != null && DMBSystemManager.displayHWMessage);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item needs the helper, so it is checked before any of them runs.
		if (!TDMB.validateHelper()) {
			TDMB.restartTask(this);
			return true;
		}
		switch (item.getItemId()) {
		case MENU_SCAN:
			showDialog(DIALOG_AREA_SELECT);
			return true;
		case MENU_ADD:
			// The target is kept now, because the dialog's OK comes later, when play may have
			// changed.
			mFavoriteTarget = currentChannel();
			showDialog(DIALOG_ADD_FAVORITE);
			return true;
		case MENU_DELETE:
			mFavoriteTarget = currentChannel();
			showDialog(DIALOG_DELETE_FAVORITE);
			return true;
		case MENU_CAPTURE:
			capture();
			return true;
		case MENU_RECORD:
		case MENU_RADIO_RECORD:
			record();
			return true;
		case MENU_TIMEMACHINE_ON:
		case MENU_TIMEMACHINE_OFF:
			boolean on = item.getItemId() == MENU_TIMEMACHINE_ON;
			TDMB.helper.setTimeMachine((byte) (on ? 1 : 0), 0);
			// The setting is stored so onPrepareOptionsMenu shows the opposite item next time.
			getSharedPreferences(DMBSystemManager.PREF_SETTING, MODE_PRIVATE).edit()
					.putInt(DMBSystemManager.PREF_ITEM_TIMEMACHINE, on ? 1 : 0).commit();
			return true;
		case MENU_SETTING:
			Intent settings = new Intent(this, TDMBSettings.class);
			// The settings screen gets the playing channel's type, or TYPE_TV when nothing plays.
			settings.putExtra(DMBSystemManager.EXTRA_CH_TYPE, mPlayingChannel == null ? TYPE_TV : (int) mPlayingChannel.GetType());
			startActivity(settings);
			return true;
		case MENU_CONTENTSBOX:
			startActivity(new Intent(Intent.ACTION_VIEW).setClass(this, DMBContentsBoxLandscape.class));
			return true;
		case MENU_HWMESSAGE:
			// The listener is set before the broadcast, so the statistics come back through
			// onReceivingBaseBandStatistics.
			TDMB.helper.setOnBaseBandListener(this);
			Intent intent = new Intent(this, TDMBSignalReceiver.class);
			intent.putExtra("SignalMode_Info", "SignalMode");
			sendBroadcast(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * One row of the channel columns, used for both the channel DB and the favorite DB.
	 */
	private static ContentValues channelValues(ScanList scanlist) {
		ContentValues values = new ContentValues();
		values.put(DMBChannelListDBAdapter.KEY_TYPE, scanlist.GetType());
		values.put(DMBChannelListDBAdapter.KEY_IDX, scanlist.GetIndex());
		values.put(DMBChannelListDBAdapter.KEY_EIDX, scanlist.GetEnsembleIndex());
		values.put(DMBChannelListDBAdapter.KEY_FREQ, scanlist.GetFreq());
		values.put(DMBChannelListDBAdapter.KEY_SID, scanlist.GetServiceID());
		values.put(DMBChannelListDBAdapter.KEY_CID, scanlist.GetCID());
		values.put(DMBChannelListDBAdapter.KEY_DESC, scanlist.GetChannelName());
		return values;
	}

	private void addFavorite(ScanList channel) {
		DMBFavoriteDBAdapter dbAdapter = new DMBFavoriteDBAdapter(this);
		// Stays -1 when there is no channel or the open fails, which shows the error dialog like a
		// failed insert.
		long row = -1;
		if (channel != null && dbAdapter.open() != null) {
			row = dbAdapter.insert(channelValues(channel));
			dbAdapter.close();
		}
		if (row < 0) {
			showDialog(DIALOG_FAVORITE_ERROR);
		}
	}

	private void deleteFavorite(ScanList channel) {
		DMBFavoriteDBAdapter dbAdapter = new DMBFavoriteDBAdapter(this);
		boolean removed = false;
		if (channel != null && dbAdapter.open() != null) {
			// Rows are removed by the channel's index.
			removed = dbAdapter.remove(channel.GetIndex());
			dbAdapter.close();
		}
		if (!removed) {
			showDialog(DIALOG_FAVORITE_ERROR);
		}
		// The tab is reloaded whether or not the delete succeeded.
		showTab(TYPE_FAVORITE);
	}

	/**
	 * DPAD right and left play the next and the previous channel of the open tab, wrapping around.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Both keys are consumed even when there is nothing to change to.
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			changeChannel(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void changeChannel(boolean up) {
		ScanList next;
		if (mTabType == TYPE_FAVORITE) {
			if (mFavorites.GetTotalItemCount() == 0) {
				return;
			}
			mFavorites.SetupScanListChange(mFavoriteIndex);
			// The index may point past a favorite list that has since shrunk: index 5 with 3
			// favorites starts from 2.
			int current = Math.min(mFavoriteIndex, mFavorites.GetTotalItemCount() - 1);
			mFavoriteIndex = up ? mFavorites.NextScanList_Favorite(current) : mFavorites.PreviousScanList_Favorite(current);
			next = mFavorites.getAt((short) mFavoriteIndex);
		} else {
			// The position is found by channel name; nothing playing or a name not found starts
			// from 0.
			int position = mPlayingChannel == null ? 0 : Math.max(0, TDMB._slmgr.findPosition(mPlayingChannel.GetChannelName()));
			TDMB._slmgr.SetupScanListChange(position);
			// Next and previous take the tab's type, so only channels of that type are reached.
			next = up ? TDMB._slmgr.NextScanList(mTabType) : TDMB._slmgr.PreviousScanList(mTabType);
		}
		if (next != null) {
			playChannel(next);
		}
	}

	private void capture() {
		if (DMBContext.getCaptureFreeSpace() == 0) {
			showDialog(DIALOG_NO_CAPTURE_SPACE);
			return;
		}
		// The contents box folders are created before the tuner writes into them.
		DMBContentsBoxDBManager.createDir();
		TDMB.helper.setOnCaptureListener(this);
		// A non-zero result means the capture did not start.
		if (TDMB.helper.captureScreen(DMBContext.CAPTURE_PATH + "capture", DMBContext.NUM_SNAPSHOT, 80 * 2560) != 0) {
			Toast.makeText(this, getText(R.string.capturing_canceled), Toast.LENGTH_SHORT).show();
		}
	}

	public void onCapturingComplete(int ret, String path, short count) {
		// Runs on the tuner's thread; only the result code goes to the handler.
		mHandler.obtainMessage(MSG_CAPTURE_DONE, ret, 0).sendToTarget();
	}

	private static String recordFile(boolean radio) {
		// Every recording goes to this fixed name first; saveRecording gives it its final name.
		return DMBContext.RECORD_FORMAT + (radio ? DMBContext.AUDIO_FORMAT : DMBContext.VIDEO_FORMAT);
	}

	/**
	 * Starts recording the channel that plays into the video folder, or stops the recording.
	 */
	private void record() {
		// The stop's result arrives through onRecordingComplete, and saveRecording then clears
		// mRecordingChannel.
		if (mRecordingChannel != null) {
			TDMB.helper.recorderStop();
			return;
		}
		// The record items show only while a TV or radio channel plays, so mPlayingChannel is set
		// here.
		boolean radio = mPlayingChannel.GetType() == TYPE_RADIO;
		long freeSpace = radio ? DMBContext.getAudioRecordingFreeSpace() : DMBContext.getVideoRecordingFreeSpace();
		if (freeSpace == 0) {
			showDialog(radio ? DIALOG_RADIO_NO_REC_SPACE : DIALOG_NO_REC_SPACE);
			return;
		}
		DMBContentsBoxDBManager.createDir();
		TDMB.helper.setOnRecorderListener(this);
		// The free space is capped to the int range: 3,000,000,000 bytes becomes 2,147,483,647.
		if (TDMB.helper.recorderStart(DMBContext.VIDEO_PATH + recordFile(radio), DMBContext.MAX_REC_TIMELIMIT,
				(int) Math.min(freeSpace, Integer.MAX_VALUE)) == 0) {
			// Marked as recording only when the start succeeded.
			mRecordingChannel = mPlayingChannel;
		} else {
			Toast.makeText(this, getText(radio ? R.string.radio_recording_failed : R.string.recording_failed),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onRecordingComplete(int ret) {
		mHandler.obtainMessage(MSG_RECORD_DONE, ret, 0).sendToTarget();
	}

	/**
	 * The message that a recording's result means.
	 */
	static int recordingMessage(int result, boolean radio) {
		// Unknown result codes fall to the failure message.
		switch (result) {
		case REC_SUCCESS:
			return radio ? R.string.radio_recording_success : R.string.recording_success;
		case REC_TIMELIMIT:
			return radio ? R.string.radio_recording_timelimit_success : R.string.recording_timelimit_success;
		case REC_SLEEP:
			return radio ? R.string.radio_recording_sleep_success : R.string.recording_sleep_success;
		case REC_LOWMEM:
			return radio ? R.string.radio_recording_lowmem_success : R.string.recording_lowmem_success;
		case REC_NOSVC:
			return radio ? R.string.radio_recording_nosvc_success : R.string.recording_nosvc_success;
		case REC_CANCELED:
			return radio ? R.string.radio_recording_canceled : R.string.recording_canceled;
		default:
			return radio ? R.string.radio_recording_failed : R.string.recording_failed;
		}
	}

	/**
	 * A recording that ended with something to keep lands in the contents box under a new name
	 * (a TV one with its still picture); a failed or canceled one is removed.
	 */
	private void saveRecording(int result) {
		ScanList channel = mRecordingChannel;
		// Cleared first, so a new recording can start after any outcome; null means there is
		// nothing to save.
		mRecordingChannel = null;
		if (channel == null) {
			return;
		}
		boolean radio = channel.GetType() == TYPE_RADIO;
		File recorded = new File(DMBContext.VIDEO_PATH + recordFile(radio));
		File still = new File(DMBContext.VIDEO_PATH + DMBContext.RECORD_FORMAT + DMBContext.VIDEO_THUM_FORMAT);
		// Results 0 to 4 (success, time limit, sleep, low memory, no service) keep the file; every
		// other result deletes it.
		if (result >= REC_SUCCESS && result <= REC_NOSVC) {
			String name = DMBContext.makeContentsName(channel.GetIndex());
			// The fixed temporary name becomes the contents name plus the audio or video
			// extension.
			recorded.renameTo(new File(DMBContext.VIDEO_PATH + name + (radio ? DMBContext.AUDIO_FORMAT : DMBContext.VIDEO_FORMAT)));
			if (radio) {
				DMBContentsBoxDBManager.saveAudioRecordedFile(this, name);
			} else {
				DMBContentsBoxDBManager.moveRecordedFile(still.getName(), name);
				DMBContentsBoxDBManager.saveVideoRecordedFile(this, name);
			}
		} else {
			recorded.delete();
		}
		// The still picture's temporary file is deleted in every outcome; for TV it has already
		// gone to moveRecordedFile.
		still.delete();
		Toast.makeText(this, getText(recordingMessage(result, radio)), Toast.LENGTH_LONG).show();
	}

	public void onReceivingBaseBandStatistics(int SNR, int BER, int RSSI, int InBandPwr, int IsRfLocked,
			int IsDemodLocked, int Freq, int TransMode, int totPackets, int errPackets, int PreBER) {
		// Built on the tuner's thread and shown in a dialog by the handler.
		String figures = "SNR " + SNR + "\nBER " + BER + "\nRSSI " + RSSI + "\nInBandPwr " + InBandPwr
				+ "\nIsRfLocked " + IsRfLocked + "\nIsDemodLocked " + IsDemodLocked + "\nFreq " + Freq
				+ "\nTransMode " + TransMode + "\ntotPackets " + totPackets + "\nerrPackets " + errPackets
				+ "\nPreBER " + PreBER;
		mHandler.obtainMessage(MSG_BASEBAND, figures).sendToTarget();
	}

	/**
	 * The home, camera and mode buttons end the app; play stops first.
	 */
	public void onLauncherStart() {
		stopChannel();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DB_EMPTY:
			return new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title_scan)
					.setMessage(R.string.alert_dialog_msg_db_empty)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// OK on the empty-list prompt goes straight on to the area choice.
							showDialog(DIALOG_AREA_SELECT);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
		case DIALOG_AREA_SELECT:
			return new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_area_select_title)
					.setMessage(R.string.alert_dialog_area_select_message)
					.setPositiveButton(R.string.alert_dialog_National, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startScan(AREA_NATIONAL);
						}
					}).setNegativeButton(R.string.alert_dialog_Metro, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startScan(AREA_METRO);
						}
					}).create();
		case DIALOG_NO_SERVICE:
			return messageDialog(R.string.alert_dialog_title_scan, R.string.alert_dialog_msg_no_svc);
		case DIALOG_PLAY_ERROR:
			return messageDialog(R.string.alert_dialog_title_error, R.string.alert_dialog_msg_error_1);
		case DIALOG_ADD_FAVORITE:
			return new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_two_buttons_add_title)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							addFavorite(mFavoriteTarget);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
		case DIALOG_DELETE_FAVORITE:
			return new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_two_buttons_del_title)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							deleteFavorite(mFavoriteTarget);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
		case DIALOG_FAVORITE_ERROR:
			return messageDialog(R.string.alert_dialog_title_error, R.string.alert_dialog_favorite_error);
		case DIALOG_NO_CAPTURE_SPACE:
			return messageDialog(R.string.alert_dialog_title_error, R.string.alert_dialog_msg_no_capturespace);
		case DIALOG_NO_REC_SPACE:
			return messageDialog(R.string.alert_dialog_title_error, R.string.alert_dialog_msg_no_recspace);
		case DIALOG_RADIO_NO_REC_SPACE:
			return messageDialog(R.string.alert_dialog_title_error, R.string.radio_alert_dialog_msg_no_recspace);
		default:
			return super.onCreateDialog(id);
		}
	}

	private Dialog messageDialog(int title, int message) {
		return new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.alert_dialog_ok, null).create();
	}

	private void startScan(byte area) {
		if (!TDMB.validateHelper()) {
			TDMB.restartTask(this);
			return;
		}
		// Play stops before the tuner scans.
		stopChannel();
		mFoundChannels.clear();
		mScanIndex = 0;
		mScanDialog = new ProgressDialog(this);
		mScanDialog.setTitle(R.string.progress_dialog_scanning);
		mScanDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mScanDialog.setMax(100);
		// Not cancelable, so only the stop button ends a scan early.
		mScanDialog.setCancelable(false);
		mScanDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.alert_dialog_stop_scan),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The listener is removed before the stop, and the null dialog makes the
						// handler drop notices still on their way.
						TDMB.helper.setOnScanningChannelsListener(null);
						TDMB.helper.scanStop();
						mScanDialog = null;
					}
				});
		mScanDialog.show();
		// The listener is set before the scan starts so no notice is missed.
		TDMB.helper.setOnScanningChannelsListener(this);
		// A scan that fails to start ends at once; with nothing found that shows the no-service
		// dialog.
		if (TDMB.helper.scanStart(area) != 0) {
			onScanFinished();
		}
	}

	/**
	 * The channels found replace the list, the saved ScanListManager and the channel DB; a scan
	 * that found none leaves them as they were.
	 */
	private void onScanFinished() {
		// No more scan notices are wanted once the scan has ended.
		TDMB.helper.setOnScanningChannelsListener(null);
		mScanDialog.dismiss();
		mScanDialog = null;
		if (mFoundChannels.isEmpty()) {
			showDialog(DIALOG_NO_SERVICE);
			return;
		}
		// The memory list and the DB table are both emptied, then refilled in the order the
		// channels were found.
		TDMB._slmgr.RemoveAllChannel();
		DMBChannelListDBAdapter dbAdapter = new DMBChannelListDBAdapter(this);
		dbAdapter.open();
		dbAdapter.removeAll();
		for (ScanList scanlist : mFoundChannels) {
			TDMB._slmgr.AddScanList(scanlist);
			dbAdapter.insert(channelValues(scanlist));
		}
		dbAdapter.close();
		// The new list is written to the ScanListManager file, the way loadStoredChannels leaves
		// it.
		DMBSystemManager.saveObjectToFile("ScanListManager", TDMB._slmgr);
		// The open tab is redrawn from the new channels.
		showTab(mTabType);
	}

	public void onScanningProgress(int ratio) {
		mHandler.obtainMessage(MSG_SCAN_PROGRESS, ratio, 0).sendToTarget();
	}

	/**
	 * A notice with a null name carries no channel; a last flag of 1 ends the scan.
	 */
	public void onChannelInfo(byte type, int eidx, int freq, int sid, int cid, String desc, byte last) {
		ScanList scanlist = null;
		if (desc != null) {
			scanlist = new ScanList();
			// Each channel with a name takes the next scan index.
			scanlist.SetScanList(type, mScanIndex++, eidx, freq, sid, cid, desc);
		}
		// last goes as arg1; obj is null for a notice with no channel.
		mHandler.obtainMessage(MSG_CHANNEL_INFO, last, 0, scanlist).sendToTarget();
	}

	public void onAirPlayStart() {
		mHandler.sendEmptyMessage(MSG_PLAY_START);
	}

	public void onAirPlayStop() {
	}

	public void onEnteringWeakSigArea() {
		mHandler.sendEmptyMessage(MSG_WEAK_SIGNAL);
	}

	public void onExitingWeakSigArea() {
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCtrl.setSurface(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// In-progress work is cancelled before the surface is released, and the control is then
		// reset.
		mSurfaceCtrl.cancelAllInProgress();
		mSurfaceCtrl.releaseSurface();
		mSurfaceCtrl.reset();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Blocked keys are swallowed before any handler, onKeyDown included, sees them.
		if (DMBSystemManager.isBlockedKey(event.getKeyCode(), 0)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onForceToExit() {
		GLog.e(TAG, "onForceToExit()");
		boolean ret = false;
		// Only a window that has focus finishes and reports true.
		if (hasWindowFocus()) {
			finish();
			ret = true;
		}
		return ret;
	}
}
