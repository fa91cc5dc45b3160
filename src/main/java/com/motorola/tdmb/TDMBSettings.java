/*
 * Shows a three-row TDMB settings list (screen size or wallpaper, sleep timer, brightness), built
 * from SharedPreferences and DMBSystemManager state. onCreate reads the stored values into
 * label/summary field pairs and wraps them in SettingsList rows for SettingsListAdapter. A tap on
 * a row opens a dialog or starts the wallpaper picker. Confirming a choice writes it to the
 * "SettingsCheck" preferences, schedules or cancels the sleep alarm where needed, rebuilds the
 * adapter and finishes the activity. The wallpaper picker runs as two chained activity results
 * before the chosen path and name are stored under the "wallpaper" preferences.
 */
package com.motorola.tdmb;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TDMBSettings extends ListActivity implements DMBSystemManager.OnForceToExitListener {
	private static final String TAG = "TDMBSettings";
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_DISPLAY_YES_NO_MESSAGE = 1;
	private static final int DIALOG_SLEEP_YES_NO_MESSAGE = 2;
	private static final int DIALOG_WALLPAPER_VIEWMODE = 3;
    private static final int DIALOG_BRIGHTNESS_YES_NO_MESSAGE = 4;

	/**
	 * Read from the "Channel_Type" extra. 1 turns the first row into the wallpaper row; any other
	 * value, including 0 when the extra or intent is absent, gives the screen-size row.
	 */
	private int SubStartCheck = 0;

	/**
	 * Stored selections loaded in onCreate. Cancel and back in the dialogs copy them back into the
	 * pending indexes below.
	 */
	private int DisplaySizeCheck = 0;
	private int SleepCheck = 0;
	private int SleepWakeupCheck = 0;
	
	/**
	 * Label and summary of rows one to three. Every change builds a fresh adapter from these six
	 * fields, so each must hold its current text before the rebuild.
	 */
	private String MainList1 = "";
	private String SubList1 = "";
	private String MainList2 = "";
	private String SubList2 = "";
	private String MainList3 = "";
	private String SubList3 = "";
	
	/**
	 * Pending choices in the screen-size and sleep dialogs. They seed each dialog's checked item
	 * and are read when OK is pressed.
	 */
	private int MainListIndex = 0;
	private int SubListIndex = 0;
	/**
	 * Chooses the landscape or portrait content box after the wallpaper pick returns. It stays
	 * true unless the view-mode dialog sets it.
	 */
	private boolean isLandscapeMode = true;
	
	private BroadcastReceiver mInteractionReceiver = null;
	private IntentFilter mInteractionIntentFilter = null;
	/**
	 * Kept so onResume can ask the same dialog instance to restore itself.
	 */
	private TDMBSettingsBrightness brightnessDialog = null;

	/**
	 * Called through DMBSystemManager's listener. It finishes only while this window has focus and
	 * returns whether it did.
	 */
	@Override
	public boolean onForceToExit() {
		GLog.e(TAG,"onForceToExit()");
		if (hasWindowFocus()) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Populates the rows from stored state. It exits at once when TDMB.needRestartTask() is true,
	 * before any field or adapter is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tdmb_settingslist);
		DMBSystemManager.disableRecentAppDialog(this);
		GLog.e(TAG,"onCreate()");
		if (TDMB.needRestartTask()) {
			finish();
			return;
		}
		ArrayList<SettingsList> m_orders = new ArrayList<SettingsList>();
		Intent intent = getIntent();
		if (intent == null) {
			SubStartCheck = 0;
		} else {
			Bundle ext = intent.getExtras();
			if (ext == null) {
				SubStartCheck = 0;
			} else {
				SubStartCheck = ext.getInt("Channel_Type");
			}
		}
		SharedPreferences SettingsCheck = getSharedPreferences("SettingsCheck", MODE_PRIVATE);
		DisplaySizeCheck = SettingsCheck.getInt("DisplaySizeCheck", 0);
		SleepCheck = SettingsCheck.getInt("SleepCheck", 0);
		if(SubStartCheck==1) {
			MainList1 = getResources().getString(R.string.setting_item_wallpaper);
			SharedPreferences wallpaper = getSharedPreferences("wallpaper", MODE_PRIVATE);
			String path = wallpaper.getString("wallpaperPath", "default");
			String name = wallpaper.getString("wallpaperName", "default");
			if (path == null || path.equals("default")) {
				SubList1 = getResources().getString(R.string.Settings_Wallpaper_default);
			} else {
				SubList1 = name;
			}
		} else {
			MainList1 = getResources().getString(R.string.setting_item_screen_size);
			// Values other than 0 or 1 leave SubList1 empty and MainListIndex at 0.
			if(DisplaySizeCheck == 0) {
				MainListIndex = 0;
				SubList1 = "4:3";
			} else if(DisplaySizeCheck == 1) {
				MainListIndex = 1;
				SubList1 = "16:9";
			}
		}
		MainList2 = getResources().getString(R.string.setting_item_sleep);
		// SleepCheck 0 to 5 picks the matching summary string and dialog index. Any other stored
		// value leaves SubList2 empty and SubListIndex at 0.
		if(SleepCheck == 0) {
			SubListIndex = 0;
			SubList2 = getResources().getText(R.string.summary_list_preference_sleep0).toString();
		} else if(SleepCheck == 1) {
			SubListIndex = 1;
			SubList2 = getResources().getText(R.string.summary_list_preference_sleep1).toString();
		} else if(SleepCheck == 2) {
			SubListIndex = 2;
			SubList2 = getResources().getText(R.string.summary_list_preference_sleep2).toString();
		} else if(SleepCheck == 3) {
			SubListIndex = 3;
			SubList2 = getResources().getText(R.string.summary_list_preference_sleep3).toString();
		} else if(SleepCheck == 4) {
			SubListIndex = 4;
			SubList2 = getResources().getText(R.string.summary_list_preference_sleep4).toString();
		} else if(SleepCheck == 5) {
			SubListIndex = 5;
			SubList2 = getResources().getText(R.string.summary_list_preference_sleep5).toString();
		}
		
		MainList3 = getResources().getString(R.string.setting_item_brightness);
		// activityBrightness is multiplied by five for display, so 12 is passed to makeString as
		// 60 with a percent sign.
		if (DMBSystemManager.useSystemBrightness) {
			SubList3 = getResources().getString(R.string.follow_system_brightness);
		} else {
			SubList3 = DMBContext.makeString(
					DMBSystemManager.activityBrightness * 5, "%");
		}
		
		SettingsList p1 = new SettingsList(MainList1, SubList1);
		SettingsList p2 = new SettingsList(MainList2, SubList2);
		SettingsList p3 = new SettingsList(MainList3, SubList3);

		m_orders.add(p1);
		m_orders.add(p2);
		m_orders.add(p3);
		
		// Row order here sets the click positions 0, 1 and 2 that onListItemClick relies on.
		SettingsListAdapter m_adapter = new SettingsListAdapter(this, R.layout.tdmb_settingsrow, m_orders);
		setListAdapter(m_adapter);
		interactionReceive();
	}
	
	/**
	 * Registers a receiver for two interaction broadcasts. onPause unregisters it and onResume
	 * registers it again.
	 */
	private void interactionReceive(){
		mInteractionReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("com.moto.contacts.action.RECEIVED_MSG")) {
					} else if (action.equals("com.motorola.intent.action.INCOMING_CALL")) {
					}
				}
			}
		};
		mInteractionIntentFilter = new IntentFilter();
		mInteractionIntentFilter.addAction("com.moto.contacts.action.RECEIVED_MSG");
		mInteractionIntentFilter.addAction("com.motorola.intent.action.INCOMING_CALL");
		registerReceiver(mInteractionReceiver, mInteractionIntentFilter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row 0 opens the wallpaper picker in wallpaper mode and the screen-size dialog otherwise.
		// Rows 1 and 2 open the sleep and brightness dialogs.
		if(position == 0) {
			if(SubStartCheck == 1) {
				Intent intent =  new Intent("android.intent.action.PICK");
				intent.setClass(this, DMBContentsBoxPickAdapter.class);
				startActivityForResult(intent, DMBContext.LOADING_WALLPAPER_REQUEST_CODE);
			} else {
				showDialog(DIALOG_DISPLAY_YES_NO_MESSAGE);
			}
		} else if(position == 1) {
			showDialog(DIALOG_SLEEP_YES_NO_MESSAGE);
		} else if(position == 2) {
			showDialog(DIALOG_BRIGHTNESS_YES_NO_MESSAGE);
		}
		super.onListItemClick(l,v,position,id);
	}

	/**
	 * showDialog calls this once per id and reuses the returned dialog, so each dialog's initial
	 * checked item comes from the index at first display.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DISPLAY_YES_NO_MESSAGE:
			return new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					R.string.title_list_preference_tv).setSingleChoiceItems(
					R.array.entries_list_preference_tv,
					MainListIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MainListIndex = whichButton;
						}
					}).setOnKeyListener(
					new DialogInterface.OnKeyListener() {

						public boolean onKey(DialogInterface dlg, int keyCode,
								KeyEvent event) {
							// Back restores the stored selection and finishes the activity.
							// Returning false still lets the dialog handle the key itself.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								MainListIndex = DisplaySizeCheck;
								finish();
							}
							return false;
						}
					}).setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SharedPreferences SettingsCheck = getSharedPreferences("SettingsCheck",
									MODE_PRIVATE);
							SharedPreferences.Editor editor = SettingsCheck.edit();
							MainList1 = getResources().getString(R.string.setting_item_screen_size);
							// Only indexes 0 and 1 are written. The entries array's order must
							// keep 4:3 first and 16:9 second.
							if(MainListIndex == 0) {
								MainListIndex = 0;
								SubList1 = "4:3";
								editor.putInt("DisplaySizeCheck", 0);
							} else if(MainListIndex == 1) {
								MainListIndex = 1;
								SubList1 = "16:9";
								editor.putInt("DisplaySizeCheck", 1);
							}
							editor.commit();
							ArrayList<SettingsList> m_orders = new ArrayList<SettingsList>();
							
							SettingsList p1 = new SettingsList(MainList1, SubList1);
							SettingsList p2 = new SettingsList(MainList2, SubList2);
							SettingsList p3 = new SettingsList(MainList3, SubList3);

							m_orders.add(p1);
							m_orders.add(p2);
							m_orders.add(p3);
							
							SettingsListAdapter m_adapter = new SettingsListAdapter(TDMBSettings.this, R.layout.tdmb_settingsrow, m_orders);
							TDMBSettings.this.setListAdapter(m_adapter);
							finish();
						}
					}).setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MainListIndex = DisplaySizeCheck;
							finish();
						}
					}).create();
		// Sleep dialog: OK persists the index and either cancels the sleep alarm or sets it to go
		// off at the computed expiration time.
		case DIALOG_SLEEP_YES_NO_MESSAGE:
			return new AlertDialog.Builder(this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					R.string.title_list_preference_sleep).setSingleChoiceItems(
					R.array.entries_list_preference_sleep,
					SubListIndex,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SubListIndex = whichButton;
						}
					}).setOnKeyListener(
					new DialogInterface.OnKeyListener() {

						public boolean onKey(DialogInterface dlg, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								SubListIndex = SleepCheck;
								finish();
							}
							return false;
						}
					}).setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent_r = new Intent(TDMBSettings.this,
									TDMBSleepReceiver.class);
							intent_r
									.putExtra("SleepMode_Info", "SleepMode");
							// Request code 0 and an intent aimed at TDMBSleepReceiver give the
							// same PendingIntent on each confirm. Extras do not count when intents
							// are matched, so cancel finds the alarm set by an earlier choice.
							PendingIntent pendingIntent = PendingIntent
									.getBroadcast(TDMBSettings.this, 0, intent_r, 0);
							AlarmManager sleepalarm = (AlarmManager) TDMBSettings.this
									.getSystemService(ALARM_SERVICE);
							SharedPreferences SettingsCheck = getSharedPreferences("SettingsCheck",
									MODE_PRIVATE);
							SharedPreferences.Editor editor = SettingsCheck.edit();
							MainList2 = getResources().getString(R.string.setting_item_sleep);
							// The result is passed to AlarmManager with ELAPSED_REALTIME_WAKEUP,
							// so it is read on the elapsed-realtime clock. It is stored as
							// SleepExpiredTime for every choice.
							long expirationTime = DMBSleepExitHelper.getSleepExpirationTimeFromNow(SubListIndex);
							
							// Index 0 turns the timer off: it cancels the alarm and also clears
							// SleepWakeupCheck. Indexes 1 to 5 replace any pending alarm with one
							// at the new time.
							if(SubListIndex == 0) {
								SubListIndex = 0;
								SubList2 = getResources().getText(R.string.summary_list_preference_sleep0).toString();
								sleepalarm.cancel(pendingIntent);
								editor.putInt("SleepCheck", 0);
								editor.putInt("SleepWakeupCheck", 0);
								editor.putLong("SleepExpiredTime", expirationTime);
							} else if(SubListIndex == 1) {
								SubListIndex = 1;
								SubList2 = getResources().getText(R.string.summary_list_preference_sleep1).toString();
								sleepalarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expirationTime, pendingIntent);
								editor.putInt("SleepCheck", 1);
								editor.putLong("SleepExpiredTime", expirationTime);
							} else if(SubListIndex == 2) {
								SubListIndex = 2;
								SubList2 = getResources().getText(R.string.summary_list_preference_sleep2).toString();
								sleepalarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expirationTime, pendingIntent);
								editor.putInt("SleepCheck", 2);
								editor.putLong("SleepExpiredTime", expirationTime);
							} else if(SubListIndex == 3) {
								SubListIndex = 3;
								SubList2 = getResources().getText(R.string.summary_list_preference_sleep3).toString();
								sleepalarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expirationTime, pendingIntent);
								editor.putInt("SleepCheck", 3);
								editor.putLong("SleepExpiredTime", expirationTime);
							} else if(SubListIndex == 4) {
								SubListIndex = 4;
								SubList2 = getResources().getText(R.string.summary_list_preference_sleep4).toString();
								sleepalarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expirationTime, pendingIntent);
								editor.putInt("SleepCheck", 4);
								editor.putLong("SleepExpiredTime", expirationTime);
							} else if(SubListIndex == 5) {
								SubListIndex = 5;
								SubList2 = getResources().getText(R.string.summary_list_preference_sleep5).toString();
								sleepalarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, expirationTime, pendingIntent);
								editor.putInt("SleepCheck", 5);
								editor.putLong("SleepExpiredTime", expirationTime);
							}
							// commit writes synchronously, so the values are stored before
							// finish() ends the activity below.
							editor.commit();
							ArrayList<SettingsList> m_orders = new ArrayList<SettingsList>();
							
							SettingsList p1 = new SettingsList(MainList1, SubList1);
							SettingsList p2 = new SettingsList(MainList2, SubList2);
							SettingsList p3 = new SettingsList(MainList3, SubList3);

							m_orders.add(p1);
							m_orders.add(p2);
							m_orders.add(p3);
							
							SettingsListAdapter m_adapter = new SettingsListAdapter(TDMBSettings.this, R.layout.tdmb_settingsrow, m_orders);
							TDMBSettings.this.setListAdapter(m_adapter);
							finish();
						}
					})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int whichButton) {
							SubListIndex = SleepCheck;
							finish();
						}
					}).create();
		// Records grid or landscape view in isLandscapeMode, then starts the same picker that row
		// 0 uses.
		case DIALOG_WALLPAPER_VIEWMODE:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.alert_dialog_viewmode_select_title)
			.setMessage(R.string.alert_dialog_viewmode_select_message)
			.setPositiveButton(R.string.alert_dialog_viewmode_grid,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isLandscapeMode = false;
							Intent intent =  new Intent("android.intent.action.PICK");
							intent.setClass(TDMBSettings.this, DMBContentsBoxPickAdapter.class);
							TDMBSettings.this.startActivityForResult(intent, DMBContext.LOADING_WALLPAPER_REQUEST_CODE);
						}
					})
			.setNegativeButton(R.string.alert_dialog_viewmode_landscape,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isLandscapeMode = true;
							Intent intent =  new Intent("android.intent.action.PICK");
							intent.setClass(TDMBSettings.this, DMBContentsBoxPickAdapter.class);
							TDMBSettings.this.startActivityForResult(intent, DMBContext.LOADING_WALLPAPER_REQUEST_CODE);
						}
					}).create();
        // Created once and kept in brightnessDialog, so onResume works on the instance the user
        // saw.
        case DIALOG_BRIGHTNESS_YES_NO_MESSAGE:
        	if (brightnessDialog == null) {
        		brightnessDialog = new TDMBSettingsBrightness(this);
        	}
        	return brightnessDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case DMBContext.REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				String path = data.getStringExtra("path");
				String name = data.getStringExtra("name");
				// An empty or null path leaves the stored wallpaper unchanged. A path saved
				// without a name keeps the previously stored wallpaperName.
				if (path != null && path.length() > 0) {
					SharedPreferences wallpaper = getSharedPreferences("wallpaper", MODE_PRIVATE);
					SharedPreferences.Editor editor = wallpaper.edit();
					editor.putString("wallpaperPath", path);
					if (name != null && name.length() > 0) {
						editor.putString("wallpaperName", name);
					}
					editor.commit();
				}
				// The row summary changes only when a non-empty name arrives, independent of
				// whether a path was saved.
				if (name != null && name.length() > 0) {
					SubList1 = name;
					ArrayList<SettingsList> m_orders = new ArrayList<SettingsList>();
					SettingsList p1 = new SettingsList(MainList1, SubList1);
					SettingsList p2 = new SettingsList(MainList2, SubList2);
					SettingsList p3 = new SettingsList(MainList3, SubList3);

					m_orders.add(p1);
					m_orders.add(p2);
					m_orders.add(p3);
					SettingsListAdapter m_adapter = new SettingsListAdapter(this, R.layout.tdmb_settingsrow, m_orders);
					setListAdapter(m_adapter);
				}
			}
			break;
		case DMBContext.LOADING_WALLPAPER_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Intent i = new Intent("android.intent.action.PICK");
				i.putExtra("isPreloaded", true);
				// true picks DMBContentsBoxLandscape and false picks DMBContentsBoxPortrait. Its
				// result returns under REQUEST_CODE and is handled by the case above.
				if (isLandscapeMode == true) {
					i.setClass(this, DMBContentsBoxLandscape.class);
				} else {
					i.setClass(this, DMBContentsBoxPortrait.class);
				}
				TDMBSettings.this.startActivityForResult(i, DMBContext.REQUEST_CODE);
			}
			break;
		}
	}

	/**
	 * One list row: a label shown as the top text and a summary shown as the bottom text.
	 */
	class SettingsList {
		private String MainList;
		private String SubList;

		public SettingsList(String _MainList, String _SubList) {
			MainList = _MainList;
			SubList = _SubList;
		}

		public String getMainList() {
			return MainList;
		}

		public String getSubList() {
			return SubList;
		}
	}

	/**
	 * Binds SettingsList rows to the tdmb_settingsrow layout, keeping its own reference to the
	 * backing list for getView.
	 */
	private class SettingsListAdapter extends ArrayAdapter<SettingsList> {

		private ArrayList<SettingsList> items;

		public SettingsListAdapter(Context context, int textViewResourceId,
				ArrayList<SettingsList> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * Reuses convertView when the list supplies one and inflates a new row only when it is
		 * null. Missing text views or null entries are skipped rather than filled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.tdmb_settingsrow, null);
			}
			SettingsList p = items.get(position);
			if (p != null) {
				TextView tt = (TextView) v.findViewById(R.id.top_text);
				TextView bt = (TextView) v.findViewById(R.id.bottom_text);
				if (tt != null) {
					tt.setText(p.getMainList());
				}
				if(bt != null){
					bt.setText(p.getSubList());
				}
			}
			return v;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GLog.e(TAG,"onResume()");
		DMBSystemManager.refreshBrightness(this);
		TDMB.registerSleepExitReceiver(this);
		registerReceiver(mInteractionReceiver, mInteractionIntentFilter);
		if (!TDMB.validateSystemManager(getApplicationContext())) {
			TDMB.restartTask(this);
		} else {
			if (TDMB.systemMgr.isFinishingApplication()) {
				finish();
			}
			TDMB.systemMgr.setOnForceToExitListener(this);
			// Reloads the wallpaper summary from preferences, so a wallpaper stored by the picker
			// flow shows on return. An absent path shows the default label; otherwise the stored
			// name, which is "default" if none was ever saved.
			if (SubStartCheck == 1) {
				MainList1 = getResources().getString(R.string.Settings_Wallpaper);
				SharedPreferences wallpaper = getSharedPreferences("wallpaper", MODE_PRIVATE);
				String path = wallpaper.getString("wallpaperPath", "default");
				String name = wallpaper.getString("wallpaperName", "default");
				if (path == null || path.equals("default")) {
					SubList1 = getResources().getString(R.string.Settings_Wallpaper_default);
				} else {
					SubList1 = name;
				}
				ArrayList<SettingsList> m_orders = new ArrayList<SettingsList>();
				SettingsList p1 = new SettingsList(MainList1, SubList1);
				SettingsList p2 = new SettingsList(MainList2, SubList2);
				SettingsList p3 = new SettingsList(MainList3, SubList3);

				m_orders.add(p1);
				m_orders.add(p2);
				m_orders.add(p3);
				SettingsListAdapter m_adapter = new SettingsListAdapter(this, R.layout.tdmb_settingsrow, m_orders);
				setListAdapter(m_adapter);
			}
			// needUpdate decides whether the brightness dialog must be rebuilt after the pause.
			if (brightnessDialog != null && brightnessDialog.needUpdate()) {
				brightnessDialog.restoreBrightnessDialog();
			}
		}
	}
	
	@Override
	protected void onPause() {
		GLog.e(TAG,"onPause()");
		// Balances the registerReceiver call made in onResume.
		unregisterReceiver(mInteractionReceiver);
		super.onPause();
	}
	
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if(DMBSystemManager.isBlockedKey(keyCode, 0)){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
