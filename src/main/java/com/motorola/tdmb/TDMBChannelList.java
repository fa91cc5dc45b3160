package com.motorola.tdmb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the stored channels of the open tab (TV or Radio) and plays a tapped one in the preview.
 * The channel scan replaces the list, the channel DB and the saved ScanListManager.
 */
public class TDMBChannelList extends ListActivity implements DMBSystemManager.OnForceToExitListener,
		DMBService.OnScanningChannelsListener, DMBService.OnAirListener, SurfaceHolder.Callback {
	private static final String TAG = "TDMBChannelList";

	private static final byte TYPE_TV = 0;
	private static final byte TYPE_RADIO = 1;

	/**
	 * Area bytes handed to scanStart.
	 */
	private static final byte AREA_NATIONAL = 0;
	private static final byte AREA_METRO = 1;

	private static final int DIALOG_DB_EMPTY = 1;
	private static final int DIALOG_AREA_SELECT = 2;
	private static final int DIALOG_NO_SERVICE = 3;
	private static final int DIALOG_PLAY_ERROR = 4;

	private static final int MENU_SCAN = 1;

	private static final int MSG_SCAN_PROGRESS = 1;
	private static final int MSG_CHANNEL_INFO = 2;
	private static final int MSG_PLAY_START = 3;
	private static final int MSG_WEAK_SIGNAL = 4;

	private byte mTabType = TYPE_TV;
	private ArrayList<ScanList> mTabChannels = new ArrayList<ScanList>();
	private ArrayList<ScanList> mFoundChannels = new ArrayList<ScanList>();
	private int mScanIndex = 0;
	private ScanList mPlayingChannel = null;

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
					mScanDialog.setProgress(msg.arg1);
				}
				break;
			case MSG_CHANNEL_INFO:
				// Notices that were on their way when the scan was stopped are dropped.
				if (mScanDialog == null) {
					break;
				}
				if (msg.obj != null) {
					mFoundChannels.add((ScanList) msg.obj);
				}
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

		if (TDMB.validateScanListManager()) {
			loadStoredChannels();
			showTab(TYPE_TV);
			if (TDMB._slmgr.GetTotalItemCount() == 0) {
				showDialog(DIALOG_DB_EMPTY);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GLog.e(TAG, "onResume()");
		DMBSystemManager.refreshBrightness(this);
		TDMB.registerSleepExitReceiver(this);
		if (!TDMB.validateSystemManager(getApplicationContext()) || !TDMB.validateHelper()
				|| !TDMB.validateScanListManager()) {
			TDMB.restartTask(this);
			return;
		}
		if (TDMB.systemMgr.isFinishingApplication()) {
			finish();
		}
		TDMB.systemMgr.setOnForceToExitListener(this);
	}

	@Override
	protected void onPause() {
		GLog.e(TAG, "onPause()");
		stopChannel();
		super.onPause();
	}

	/**
	 * Fills TDMB._slmgr with the channels stored by the last scan.
	 */
	private void loadStoredChannels() {
		DMBChannelListDBAdapter dbAdapter = new DMBChannelListDBAdapter(this);
		if (dbAdapter.open() == null) {
			return;
		}
		dbAdapter.getAllEntries();
		Cursor cur = dbAdapter.returnCursor();
		TDMB._slmgr.RemoveAllChannel();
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
				TDMB._slmgr.AddScanList(scanlist);
			} while (cur.moveToNext());
		}
		cur.close();
		dbAdapter.close();
		DMBSystemManager.saveObjectToFile("ScanListManager", TDMB._slmgr);
	}

	private void showTab(byte type) {
		mTabType = type;
		mTabChannels.clear();
		ArrayList<String> names = new ArrayList<String>();
		for (short i = 0; i < TDMB._slmgr.GetTotalItemCount(); i++) {
			ScanList scanlist = TDMB._slmgr.getAt(i);
			if (scanlist.GetType() == type) {
				mTabChannels.add(scanlist);
				names.add(scanlist.GetChannelName());
			}
		}
		findViewById(R.id.TV_button).setSelected(type == TYPE_TV);
		findViewById(R.id.Radio_button).setSelected(type == TYPE_RADIO);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		playChannel(mTabChannels.get(position));
		super.onListItemClick(l, v, position, id);
	}

	private void playChannel(ScanList channel) {
		if (!TDMB.validateHelper()) {
			TDMB.restartTask(this);
			return;
		}
		mPlayingChannel = channel;
		mLoading.setVisibility(View.VISIBLE);
		showRadioWallpaper(channel.GetType() == TYPE_RADIO);
		TDMB.helper.setOnAirListener(this);
		if (TDMB.helper.airPlay(channel.GetType(), channel.GetEnsembleIndex(), channel.GetFreq(),
				channel.GetServiceID(), channel.GetCID()) != 0) {
			mPlayingChannel = null;
			mLoading.setVisibility(View.GONE);
			showDialog(DIALOG_PLAY_ERROR);
		}
	}

	private void stopChannel() {
		if (TDMB.helper != null && TDMB.helper.isAirPlaying()) {
			TDMB.helper.airStop();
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SCAN, 0, R.string.Menu_Scan);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SCAN:
			showDialog(DIALOG_AREA_SELECT);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Context mContext = this;
		switch (id) {
		case DIALOG_DB_EMPTY:
			return new AlertDialog.Builder(mContext).setTitle(R.string.alert_dialog_title_scan)
					.setMessage(R.string.alert_dialog_msg_db_empty)
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showDialog(DIALOG_AREA_SELECT);
						}
					}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
		case DIALOG_AREA_SELECT:
			return new AlertDialog.Builder(mContext).setTitle(R.string.alert_dialog_area_select_title)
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
			return new AlertDialog.Builder(mContext).setTitle(R.string.alert_dialog_title_scan)
					.setMessage(R.string.alert_dialog_msg_no_svc)
					.setPositiveButton(R.string.alert_dialog_ok, null).create();
		case DIALOG_PLAY_ERROR:
			return new AlertDialog.Builder(mContext).setTitle(R.string.alert_dialog_title_error)
					.setMessage(R.string.alert_dialog_msg_error_1)
					.setPositiveButton(R.string.alert_dialog_ok, null).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	private void startScan(byte area) {
		if (!TDMB.validateHelper()) {
			TDMB.restartTask(this);
			return;
		}
		stopChannel();
		mFoundChannels.clear();
		mScanIndex = 0;
		mScanDialog = new ProgressDialog(this);
		mScanDialog.setTitle(R.string.progress_dialog_scanning);
		mScanDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mScanDialog.setMax(100);
		mScanDialog.setCancelable(false);
		mScanDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.alert_dialog_stop_scan),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TDMB.helper.setOnScanningChannelsListener(null);
						TDMB.helper.scanStop();
						mScanDialog = null;
					}
				});
		mScanDialog.show();
		TDMB.helper.setOnScanningChannelsListener(this);
		if (TDMB.helper.scanStart(area) != 0) {
			onScanFinished();
		}
	}

	/**
	 * The channels found replace the list, the saved ScanListManager and the channel DB; a scan
	 * that found none leaves them as they were.
	 */
	private void onScanFinished() {
		TDMB.helper.setOnScanningChannelsListener(null);
		mScanDialog.dismiss();
		mScanDialog = null;
		if (mFoundChannels.isEmpty()) {
			showDialog(DIALOG_NO_SERVICE);
			return;
		}
		TDMB._slmgr.RemoveAllChannel();
		DMBChannelListDBAdapter dbAdapter = new DMBChannelListDBAdapter(this);
		dbAdapter.open();
		dbAdapter.removeAll();
		for (ScanList scanlist : mFoundChannels) {
			TDMB._slmgr.AddScanList(scanlist);
			ContentValues values = new ContentValues();
			values.put(DMBChannelListDBAdapter.KEY_TYPE, scanlist.GetType());
			values.put(DMBChannelListDBAdapter.KEY_IDX, scanlist.GetIndex());
			values.put(DMBChannelListDBAdapter.KEY_EIDX, scanlist.GetEnsembleIndex());
			values.put(DMBChannelListDBAdapter.KEY_FREQ, scanlist.GetFreq());
			values.put(DMBChannelListDBAdapter.KEY_SID, scanlist.GetServiceID());
			values.put(DMBChannelListDBAdapter.KEY_CID, scanlist.GetCID());
			values.put(DMBChannelListDBAdapter.KEY_DESC, scanlist.GetChannelName());
			dbAdapter.insert(values);
		}
		dbAdapter.close();
		DMBSystemManager.saveObjectToFile("ScanListManager", TDMB._slmgr);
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
			scanlist.SetScanList(type, mScanIndex++, eidx, freq, sid, cid, desc);
		}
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
		mSurfaceCtrl.cancelAllInProgress();
		mSurfaceCtrl.releaseSurface();
		mSurfaceCtrl.reset();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (DMBSystemManager.isBlockedKey(event.getKeyCode(), 0)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onForceToExit() {
		GLog.e(TAG, "onForceToExit()");
		boolean ret = false;
		if (hasWindowFocus()) {
			finish();
			ret = true;
		}
		return ret;
	}
}
