/*
 * Startup activity that builds the shared broadcast objects and hands off to the channel list. It
 * fills the static `helper`, `_slmgr`, `systemMgr` and `sleepExitHelper` fields that the app's
 * other activities use, then starts `TDMBChannelList`. A live folder URI first looks up a favorite
 * by index and copies its fields into the "SubCheck" preferences. Two static flags steer
 * `onCreate`. `restartTask` sets `finishingFatal`, which makes `onDestroy` schedule a relaunch and
 * makes the relaunched instance finalize and finish. The `validate*` methods rebuild lost statics
 * and set `finishingWithNoData`, so the next `onCreate` skips initialization. "MainValueCheck" in
 * the "MainCheck" preferences decides in `onResume` whether this activity stays open or finishes.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

//--------------------------------------------------------------------------------------------------
public class TDMB extends Activity 
//--------------------------------------------------------------------------------------------------
{
	private static final String TAG = "TDMB";

	//--------------------TDMB Favorite DB---------------------
	DMBFavoriteDBAdapter S_dbAdapter = new DMBFavoriteDBAdapter(this);
	//---------------------------------------------------------
	
	public static final int OBJ_LOST_ROOT = 0x01;
	public static final int OBJ_LOST_HELPER = OBJ_LOST_ROOT << 1;
	public static final int OBJ_LOST_SYSMGR = OBJ_LOST_ROOT << 2;
	public static final int OBJ_LOST_SCANLIST = OBJ_LOST_ROOT << 3;
	
	/**
	 * Static so other activities can reach these objects as `TDMB.helper` and so on; if a
	 * reference comes back null, the `validate*` methods below recreate it.
	 */
	public static ScanListManager _slmgr;
	public static TDMBServiceHelper helper = null;
	public static DMBSystemManager systemMgr = null;
	
	public static DMBSleepExitHelper sleepExitHelper = null;
	
	/**
	 * `finishingFatal` is set by `restartTask` and cleared in `onDestroy`, where the restart is
	 * scheduled. `finishingWithNoData` is set when a `validate*` method had to rebuild an object.
	 */
	private static boolean finishingFatal = false;
	private static boolean finishingWithNoData = false;
	
	/**
	 * Copy of "MainValueCheck" from the "MainCheck" preferences; `onResume` re-reads it before
	 * acting on it.
	 */
	private int MainStartCheck = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GLog.e(TAG, "onCreate()");
		setContentView(R.layout.main);
		DMBSystemManager.disableRecentAppDialog(this);
		
		// This instance was launched by the delayed restart posted in `onDestroy`, so it tears
		// down the helper state and finishes right away instead of initializing.
		if(isFinishingFatal())
		{
			setFinishingWithNoData(false);
			helper = new TDMBServiceHelper();
			helper.helperFinalizeAfterReload();
			//Normal finish condition.
			//will reload application automatically.
			Toast.makeText(this, getText(R.string.tdmb_restart_message), Toast.LENGTH_LONG).show();
			this.finish();
		}
		else if (isFinishingWithNoData())
		{
			// A shared object was rebuilt by a `validate*` call; the flag is cleared and no
			// initialization runs in this pass.
			setFinishingWithNoData(false);
		}
		else
		{
            //***********************************************************************************
            //************ Live Folder *********************************************************
            //***********************************************************************************
			Intent intent = getIntent();
		
			// A live folder launch carries the favorite index as the URI's last path segment.
			// `Integer.parseInt` throws `NumberFormatException` if that segment is not a decimal
			// integer.
			Uri uri = intent.getData();
		
        	if(uri != null)
        	{	       
	        	String sChannelIDX = uri.getLastPathSegment();
			
				if(sChannelIDX != null)
				{
					int ChannelToLaunch = Integer.parseInt(sChannelIDX);
				
					GLog.dumpLog(GLog.D, TAG, "Live Folder -> Channel Idx = ", ChannelToLaunch);
                	
					// Shared Preferences Check
					SharedPreferences SubCheck = getSharedPreferences("SubCheck", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = SubCheck.edit();
					// Written before the database lookup, so it is 2 whenever the URI has a last
					// segment, even if no favorite matches.
					editor.putInt("SubValueCheck", 2);
					editor.commit();
                	
					if((S_dbAdapter.open())!= null)
					{
						S_dbAdapter.getAllEntries();
						Cursor mCursor = S_dbAdapter.returnCursor();
                	
						// Zero-based row position of the match, saved as
						// "SubValue_F_Current_Index". For example, a match on the third row stores
						// 2.
						int count = 0;                 	
						if((mCursor != null))
						{
							if (mCursor.moveToFirst()) 
							{	
								do 
								{
									// Columns are read by position 1 to 7; column 0 is not read
									// here.
									int SubValue_F_type = mCursor.getInt(1);
									int SubValue_F_idx = mCursor.getInt(2);
									int SubValue_F_eidx = mCursor.getInt(3);						
									int SubValue_F_freq = mCursor.getInt(4);
									int SubValue_F_sid = mCursor.getInt(5);
									int SubValue_F_cid = mCursor.getInt(6);
									String SubValue_F_desc = mCursor.getString(7);
                    			
									// The first row whose index equals the requested one wins;
									// `break` stops the scan, and with no match nothing past
									// "SubValueCheck" is written.
									if((SubValue_F_idx) == ChannelToLaunch)
									{
										int SubValue_F_Info = 1;
										GLog.dumpLog(GLog.D, TAG, "Live Folder -> OK -> ", SubValue_F_desc);
                    				
										editor.putInt("SubValue_F_Info", SubValue_F_Info); 
										editor.putInt("SubValue_F_type", SubValue_F_type); 
										editor.putInt("SubValue_F_idx", SubValue_F_idx); 
										editor.putInt("SubValue_F_eidx", SubValue_F_eidx); 
										editor.putInt("SubValue_F_freq", SubValue_F_freq); 
										editor.putInt("SubValue_F_sid", SubValue_F_sid); 
										editor.putInt("SubValue_F_cid", SubValue_F_cid); 
										editor.putString("SubValue_F_desc", SubValue_F_desc); 
										editor.putInt("SubValue_F_Current_Index", count); 
										editor.commit(); 
										GLog.dumpLog(GLog.D, TAG, "Live Folder -> OK -> count : ", count);
										break;
									}
                    			
									count = count + 1;
                    			
								} while(mCursor.moveToNext());                       		
							}
						} 
                	
						S_dbAdapter.close();                	
					}
                //*********************************************************************
                //*********************************************************************
				} 

			}
            //***********************************************************************************
            //***********************************************************************************
            //***********************************************************************************
			GLog.d(TAG, "onCreate()");
			helper = new TDMBServiceHelper();
			// The result is persisted so that `onDestroy`, which may run in a later instance,
			// finalizes the helper only when initialization returned 0.
			int nRet = helper.helperInitialize();
			
			SharedPreferences MainCheck = getSharedPreferences("MainCheck", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = MainCheck.edit();
			editor.putInt("InitRetValueCheck", nRet); 
			editor.commit();
			
			sleepExitHelper = new DMBSleepExitHelper();
			
			// Any non-zero result ends the activity after a toast; -4 gets its own message and
			// every other value gets the generic failure message.
			if(nRet != 0)
			{
				GLog.dumpLog(GLog.D, TAG, "onCreate >> Init Return : ", nRet);
				if(nRet == -4)
					Toast.makeText(this, getText(R.string.initialization_pcplayer_fail_message), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, getText(R.string.initialization_fail_message), Toast.LENGTH_SHORT).show();				
				finish();
			}
			else
			{
	            GLog.d(TAG, "onCreate >> Init_OK");
				Toast.makeText(this, getText(R.string.tdmb_start_message), Toast.LENGTH_SHORT).show();					
				_slmgr = new ScanListManager();
				// Saved to a file so `validateScanListManager` can restore it with
				// `readObjectFromFile` if the static reference is lost.
				DMBSystemManager.saveObjectToFile("ScanListManager", _slmgr);

				systemMgr = new DMBSystemManager(getApplicationContext());

				DMBSystemManager.initBrightness(this);
				DMBSystemManager.initLogSetting(getApplicationContext());
				DMBSystemManager.initMuteStatus();
		
				SharedPreferences SettingsCheck = getSharedPreferences("SettingsCheck", Activity.MODE_PRIVATE);
				SharedPreferences.Editor SettingsEditor = SettingsCheck.edit();
				// Sleep timer state is reset on every successful start.
				SettingsEditor.putInt("SleepCheck", 0); 
				SettingsEditor.putInt("SleepWakeupCheck", 0); 
				SettingsEditor.putLong("SleepExpiredTime", 0); 
				SettingsEditor.commit();

				MainStartCheck = MainCheck.getInt("MainValueCheck", 0);
				// Set to 1 so that the first `onResume` moves it to 3 and keeps the activity alive
				// beneath the channel list.
				editor.putInt("MainValueCheck", 1); 
				editor.commit();

				GLog.d(TAG, "onCreate >> startActivity() >> TDMBChannelList");
						
				Intent i = new Intent(this, TDMBChannelList.class);
				startActivity(i);
				
				mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// If music is already playing, a "pause" command is broadcast to the music service
				// so it does not play over the broadcast audio.
				if (mAudioMgr.isMusicActive()) {
                Intent musicPause = new Intent(
                "com.android.music.musicservicecommand");
                musicPause.putExtra("command", "pause");
                sendBroadcast(musicPause);
                }
			}
		}			
	}


	@Override
	protected void onStart()
	{
	    super.onStart();
	    GLog.e(TAG, "onStart()");
	}


	@Override
	protected void onPause()
	{
	    super.onPause();
	    GLog.e(TAG, "onPause()");
	}


////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume()
	{
		GLog.e(TAG, "onResume()");
		
		// Small state machine over "MainValueCheck". A first resume moves 1 to 3 or 2 to 4 and
		// stays open; a later resume that reads 3 or 4 writes back 1 or 2 and finishes. Trace:
		// `onCreate` writes 1, the first resume writes 3, and returning from the channel list
		// reads 3, writes 1 and finishes.
		SharedPreferences MainCheck = getSharedPreferences("MainCheck", Activity.MODE_PRIVATE);
		MainStartCheck = MainCheck.getInt("MainValueCheck", 0);

		GLog.dumpLog(GLog.D, TAG, "onResume() >> MainStartCheck = ", MainStartCheck);
		
		if(MainStartCheck == 3)
		{			
			SharedPreferences.Editor editor = MainCheck.edit();
			editor.putInt("MainValueCheck", 1); 
			editor.commit();	
			GLog.d(TAG, "onResume() >> finish()");
			finish();
		}
		else if(MainStartCheck == 4)
		{
			SharedPreferences.Editor editor = MainCheck.edit();
			editor.putInt("MainValueCheck", 2);			
			editor.commit();	
			GLog.d(TAG, "onResume() >> finish()");
			finish();
		}
		else if (MainStartCheck == 1)
		{
			SharedPreferences.Editor editor = MainCheck.edit();
			editor.putInt("MainValueCheck", 3);
			editor.commit();		
		}
		else if (MainStartCheck == 2)
		{
			SharedPreferences.Editor editor = MainCheck.edit();
			editor.putInt("MainValueCheck", 4);
			editor.commit();						
		}
		else
		{
			// Any value other than 1 to 4, including the default 0, resets to 1 and finishes.
			SharedPreferences.Editor editor = MainCheck.edit();
			editor.putInt("MainValueCheck", 1); 
			editor.commit();	
			GLog.d(TAG, "onResume() >> finish()");
			finish();
		
		}
		super.onResume();
	}
////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDestroy()
	{
        GLog.e(TAG, "onDestroy()");
        
		// The flag is cleared before the restart is posted, so the relaunched instance is not sent
		// straight back here. The `Runnable` starts `TDMB` on a new task 5000 ms later through
		// `mExitHandler`.
		if (isFinishingFatal())
		{ 	
			finishingFatal = false;			
			mRestartThread = new Runnable()
					{
						public void run()
						{
							GLog.e(TAG, "DMB will be restarted soon!!!");
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setClassName("com.motorola.tdmb", "com.motorola.tdmb.TDMB");
							DMBSystemManager.startActivityOnNewTask(intent,TDMB.this);
						}};
					mExitHandler.postDelayed(mRestartThread, 5000);

			super.onDestroy(); 
		}
		else
		{
			SharedPreferences MainCheck = getSharedPreferences("MainCheck", Activity.MODE_PRIVATE);
			int InitRetValueCheck = MainCheck.getInt("InitRetValueCheck", 0);
			
			// When initialization failed, nothing was set up, so finalize and the closing toast
			// are skipped.
			if(InitRetValueCheck == 0)
			{
				// `validateSystemManager` may create a new manager here, and doing so also sets
				// `finishingWithNoData`.
				if (validateSystemManager(getApplicationContext()) && systemMgr.isFinishingApplication())
				{	
					systemMgr.reenableKeyguard();
				}
				
				helper.helperFinalize();
				Toast.makeText(this, getText(R.string.tdmb_end_message), Toast.LENGTH_SHORT).show();
			}
			
			super.onDestroy();
		}

	}

	
	public static boolean isFinishingFatal()
	{
		return finishingFatal;			
	}
	

	public static void setFinishingFatal(boolean finishing)
	{
		finishingFatal = finishing;
	}
	
	
	public static synchronized boolean isFinishingWithNoData()
	{
		return finishingWithNoData;			
	}
	

	public static synchronized void setFinishingWithNoData(boolean finishing)
	{
		finishingWithNoData = finishing;
	}
		
	
	/**
	 * Other activities call this in `onCreate` and finish when it returns true.
	 */
	public static boolean needRestartTask()
	{
		return isFinishingFatal();
	}

	/**
	 * Only the first call while the flag is clear takes effect: it finishes the requester, unless
	 * it is null or already finishing, and then raises the flag. Later calls do nothing.
	 */
	public static void restartTask(Activity requester)
	{
		if(!finishingFatal)
		{
			if(requester != null && !requester.isFinishing())
			{
				GLog.dumpLog(GLog.E, TAG, "restartTask(", requester.getClass().getName(), ")");
				requester.finish();
			}			
				
			finishingFatal = true;
		}
	}
	
	
	/**
	 * Recreates the helper when the static reference is lost. On success it sets
	 * finishingWithNoData so the next TDMB onCreate skips initialization. Returns false when the
	 * refresh returns non-zero.
	 */
	public static synchronized boolean validateHelper()
	{
		if(helper == null)
		{
			helper = new TDMBServiceHelper();			
			if(helper == null)
			{
				Log.e(TAG, "validateHelper() failed to new TDMBServiceHelper()!!!");
				return false;
			}
			else
			{
				// A freshly created helper is refreshed before use; a non-zero result reports
				// failure, and `helper` keeps the new object.
				if(helper.helperRefresh() != 0)
				{				
					Log.e(TAG, "validateHelper() failed to refresh!!!");
					return false;
				}
				else
				{
					setFinishingWithNoData(true);
				}
			}
		}
		
		return true;
	}
	
	
	/**
	 * Returns false without creating anything when the manager is missing and no `Context` is
	 * given. Logging is set up before the manager is constructed.
	 */
	public static synchronized boolean validateSystemManager(Context context)
	{
		if(systemMgr == null)
		{
			if(context == null)
			{
				Log.e(TAG, "validateSystemManager() failed because of null Context!!!");
				return false;
			}
		
			DMBSystemManager.initLogSetting(context);
			
			systemMgr = new DMBSystemManager(context);			
			if(systemMgr == null)
			{
				Log.e(TAG, "validateSystemManager() failed to new DMBSystemManager!!!");
				return false;
			}
			else
			{
				setFinishingWithNoData(true);
			}
		}

				
		return true;
	}
	
	
	public static synchronized boolean validateScanListManager()
	{
		if(_slmgr == null)
		{
			// Reloads the instance that `onCreate` saved under "ScanListManager"; a null result is
			// reported as failure.
			_slmgr = (ScanListManager)DMBSystemManager.readObjectFromFile("ScanListManager");
			if(_slmgr == null)
			{
				Log.e(TAG, "validateScanListManager() failed to readObjectFromFile!!!");
				return false;
			}
			else
			{
				setFinishingWithNoData(true);
			}
		}
		
		return true;
	}

    /**
     * The helper is created lazily, so registering or setting a listener works even if `onCreate`
     * never ran in this process.
     */
    public static synchronized void registerSleepExitReceiver(Activity activity)
    {
    	if(sleepExitHelper == null)
    		sleepExitHelper = new DMBSleepExitHelper();
    	if(sleepExitHelper != null)
    		sleepExitHelper.registerReceiver(activity);
    }
    
    
    public static synchronized void unregisterSleepExitReceiver()
    {
    	if(sleepExitHelper != null)
    		sleepExitHelper.unregisterReceiver();
    }


	public static void setOnLauncherStartListener (DMBSleepExitHelper.OnLauncherStartListener callback)
	{
    	if(sleepExitHelper == null)
    		sleepExitHelper = new DMBSleepExitHelper();
    	if(sleepExitHelper != null)
    		sleepExitHelper.setOnLauncherStartListener(callback);
	}	    
        
    
	private BroadcastReceiver mInteractionReceiver = null;	
	private IntentFilter mInteractionIntentFilter = null;
	private Runnable mExitThread = null;
	private Runnable mRestartThread = null;
    
	/**
	 * Used only to post the delayed restart `Runnable`. It is created with the activity on the
	 * main thread, and `handleMessage` ignores messages.
	 */
	private Handler mExitHandler = new Handler(){
        public void handleMessage(Message msg)
        {
        	//empty
        }};   
	private AudioManager mAudioMgr = null;
}
