/*
 * Ends the DMB playback application in response to broadcasts: a sleep-timer expiry, home, camera
 * or mode button presses, and a go-sleep notice. registerReceiver binds the receiver to an owner
 * activity, and onReceive sends each action to one of three process methods. Those methods mute
 * the sound, clear the sleep keys in the "SettingsCheck" preferences, show a toast and post one
 * shared teardown Runnable on a Handler. The Runnable stops air or local playback, finalizes the
 * helper, re-enables the keyguard, unmutes and force-stops the app through the owner's context.
 * When a receiver is registered, an expiry from getSleepExpirationTimeFromNow that is already
 * stored and has already passed is replayed as a sleep-exit broadcast.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.List;

public class DMBSleepExitHelper {
	private static final String TAG = "DMBSleepExitHelper";
	
	/**
	 * Stored under "SleepExpiredTime" to mean no pending expiry; every exit path writes 0 there to
	 * clear it.
	 */
	public static final int SLEEP_EXPIRED_TIME_NONE = 0;
	
    /**
     * Sleep-timer choices that getSleepExpirationTimeFromNow maps to 5, 10, 15, 30 and 60 minutes
     * from now; OFF yields no expiry.
     */
    public static final int SLEEP_EXIT_MODE_OFF = 0;
    public static final int SLEEP_EXIT_MODE_1 = 1;
    public static final int SLEEP_EXIT_MODE_2 = 2;
    public static final int SLEEP_EXIT_MODE_3 = 3;
    public static final int SLEEP_EXIT_MODE_4 = 4;
    public static final int SLEEP_EXIT_MODE_5 = 5;
    
    /**
     * Values of the "SleepCheck" and "SleepWakeupCheck" preference keys; the force-exit and
     * go-sleep paths reset both to YET.
     */
    public static final int SLEEP_EXIT_CHECK_YET = 0;
    public static final int SLEEP_EXIT_CHECK_DONE = 1;
    
    /**
     * Pairs of package name and short class name for base activities that may be in front of the
     * app without forcing teardown on screen off; isExceptionalApp needs an exact match on both.
     */
    static private final String[][] exceptionsAppTbl = {
    	{"com.android.contacts", ".DialtactsActivity"},
    	{"com.android.mms", ".ui.ConversationList"},
    	{"com.android.phone", ".InCallScreen"}
    };

    /**
     * Activities that, when they are the topmost running task, make needToDestroyAppByScreenOff
     * judge the task behind them instead.
     */
    static private final String[][] exceptionsFGTbl = {
    	{"com.android.phone", ".InCallScreen"}
    };

    
    /**
     * Listener interface for Application Launch event after T-DMB destruction
     */
	public interface OnLauncherStartListener {
		/**
		 * Called by processForceExitIntent before teardown is scheduled, and only when the helper
		 * validates.
		 */
		public void onLauncherStart();
	}
	
	/**
	 * class data definition
	 */

	private OnLauncherStartListener listener = null;
	/**
	 * Its context registers the receiver, supplies the preferences and is force-stopped by the
	 * teardown Runnable; it stays null until registerReceiver gets a non-null activity.
	 */
	private Activity ownerActivity = null;
	private BroadcastReceiver receiver = null;
	/**
	 * Tracks whether receiver is registered on ownerActivity, so that unregistering and switching
	 * owners don't unregister twice.
	 */
	private boolean registered = false;
	private IntentFilter filter = null;
	/**
	 * Teardown work posted on handler, not a separate thread, so it runs on the looper of the
	 * thread that built this helper.
	 */
	private Runnable thread = null;
	private Handler handler = null;
	
	/**
	 * Constructor
	 */
	public DMBSleepExitHelper() {
		// Handler() binds to the current thread's Looper, so the helper must be constructed on a
		// thread that has one.
		initHandler();
		initThread();
		initFilter();
		initReceiver();
	}
	
	/**
	 * Set Event Listener
	 */
	public void setOnLauncherStartListener(OnLauncherStartListener callback) {
		listener = callback;
	}
	
	private void initHandler() {
		if (handler == null) {
			handler = new Handler();
		}
	}
	
	private void initThread() {
		if (thread == null) {
			thread = new Runnable() {
				public void run() {
					// Stops whichever playback is active, air first and otherwise local, then
					// finalizes the helper; all of this is skipped if the helper doesn't validate.
					if (true == TDMB.validateHelper()) {
						if (TDMB.helper.isAirPlaying()) {
							TDMB.helper.airStop();
						}
						else if (TDMB.helper.localIsStatus(TDMBServiceHelper.PST_PLAYING)) {
							TDMB.helper.localStop();
						}
						
						TDMB.helper.helperFinalize();
					}
					
					// Keyguard, volume and force stop all need the owner's application context, so
					// without an owner the app is not terminated.
					if (ownerActivity != null) {
						Context context = ownerActivity.getApplicationContext();
						if (TDMB.validateSystemManager(context)) {
							TDMB.systemMgr.reenableKeyguard();
							// Undoes the mute that each process method applies before the
							// application is force-stopped.
							if (DMBSystemManager.isVolumeMuted()) {
								DMBSystemManager.muteVolume(ownerActivity, false);
							}
							TDMB.systemMgr.forceStopApplication(context);
						}
					}
					else {
						GLog.e(TAG, "DMBSleepExitHelper::Thread failed to terminate application - owner is null!!!");
					}
				}
			};
		}
	}
	
	private void initFilter() {
		if (filter == null) {
			filter = new IntentFilter();
			
			// Each action added here needs a matching branch in onReceive, or it is received and
			// ignored.
			filter.addAction("com.motorola.intent.action.SLEEPEXT_TDMB_APPLICATION");
			filter.addAction("com.motorola.intent.action.GOHOME");
			filter.addAction("android.intent.action.CAMERA_BUTTON");
			filter.addAction("motorola.intent.action.MODE_BUTTON");
			filter.addAction("com.motorola.intent.action.GOSLEEP");
		}
	}
	
	private void initReceiver() {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null) {
						GLog.e(TAG, "SleepExitReciever receives null intent!");
						return;
					}
                    String action = intent.getAction();
                    if (action == null) {
                        GLog.e(TAG, "SleepExitReciever receives null action!");
                        return;
                    }
                    else {
                    	GLog.e(TAG, "SleepExitReciever receives " + action);
                    }
                    // Sleep expiry goes to processSleepExitIntent; the camera, mode and home
                    // buttons go to processForceExitIntent; go-sleep goes to processGoSleepIntent.
                    if (action.equals("com.motorola.intent.action.SLEEPEXT_TDMB_APPLICATION")) {
                        processSleepExitIntent(context);
                    }
                    else if (action.equals("android.intent.action.CAMERA_BUTTON")) {
                    	processForceExitIntent(context);
                    }
                    else if (action.equals("motorola.intent.action.MODE_BUTTON")) {
                        processForceExitIntent(context);
                    }
                    else if (action.equals("com.motorola.intent.action.GOHOME")) {
                    	processForceExitIntent(context);
                    }
                    else if (action.equals("com.motorola.intent.action.GOSLEEP")) {
                    	processGoSleepIntent(context);
                    }

				}
			};
		}
	}
	
    /**
     * Handles the sleep-timer expiry. If the helper is gone, the owner's task is restarted
     * instead. Otherwise it mutes, disables the keyguard, turns the backlight on and zeroes the
     * stored expiry, so processLostSleepExpiration won't fire it again.
     */
    private void processSleepExitIntent(Context context) {
    	// protect against nullification of variables by some other fatal reason
		if (context == null) {
			GLog.e(TAG, "processSleepExitIntent receives null context!");
			return;
		}
	    
		Resources res = context.getResources();
	    if (false == TDMB.validateHelper()) {
	    	// hard termination case -> restart the task
			TDMB.restartTask(ownerActivity);
	    }
	    else {
	    	if (TDMB.validateSystemManager(context)) {
	    		TDMB.helper.muteVolume(true);
	    		TDMB.setFinishingFatal(false);
	    		TDMB.systemMgr.disableKeyguard();
			    TDMB.systemMgr.turnOnBacklight();
			    
			    // Clear specifics for Sleep Exit
			    SharedPreferences settingsCheck = context.getSharedPreferences("SettingsCheck", Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settingsCheck.edit();
			    
			    editor.putLong("SleepExpiredTime", 0);
			    editor.commit();
				
			    // The toast shows either way; only when finishApplication reports false is the
			    // teardown Runnable posted, 2000 ms later.
			    if (TDMB.systemMgr.finishApplication()) {
				    Toast.makeText(context, res.getText(R.string.sleep_expired_message), Toast.LENGTH_LONG).show();
			    }
			    else {
				    Toast.makeText(context, res.getText(R.string.sleep_expired_message), Toast.LENGTH_LONG).show();
			    	handler.postDelayed(thread, 2000);
			    }
	    	}
	    	else {
	    		GLog.e(TAG, "TDMB.systemMgr is NULL on com.motorola.intent.action.SLEEPEXT_TDMB_APPLICATION");
	    	}
	    }
    }

    /**
     * Button-driven exit: it notifies the listener first, then resets all three sleep keys and
     * posts teardown after 300 ms. Nothing happens if the helper doesn't validate.
     */
    private void processForceExitIntent(Context context) {
    	// protect against nullification of variables by some other fatal reason
		if (context == null) {
			GLog.e(TAG, "processForceExitIntent receives null context!");
			return;
		}
	    	    		
		Resources res = context.getResources();
	    if (true == TDMB.validateHelper()) { // error check is in the function
	    	if (listener != null) {
	    		listener.onLauncherStart();
			}
	    	
	    	if (TDMB.validateSystemManager(context)) {
	    		TDMB.helper.muteVolume(true);
	    		TDMB.setFinishingFatal(false);

	    		// Clear specifics for Sleep Exit
		    	SharedPreferences settingsCheck = context.getSharedPreferences("SettingsCheck", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settingsCheck.edit();
			    
			    editor.putInt("SleepCheck", SLEEP_EXIT_CHECK_YET);
			    editor.putInt("SleepWakeupCheck", SLEEP_EXIT_CHECK_YET);
			    editor.putLong("SleepExpiredTime", 0);
			    editor.commit();
			    
			    Toast.makeText(context, res.getText(R.string.tdmb_end_message), Toast.LENGTH_LONG).show();
			    
			    handler.postDelayed(thread, 300);
	    	}
	    	else {
	    		GLog.e(TAG, "TDMB.systemMgr is NULL on processForceExitIntent()");
	    	}
	    }
    }

    /**
     * Screen-off exit. Unlike the other paths, it first asks needToDestroyAppByScreenOff and
     * returns without change when the app is in the foreground or sits right behind an allowed
     * activity; otherwise teardown is posted after 200 ms.
     */
    private void processGoSleepIntent(Context context) {
    	// protect against nullification of variables by some other fatal reason
		if (context == null) {
			GLog.e(TAG, "processGoSleepIntent receives null context!");
			return;
		}
		else if (this.ownerActivity == null) {
			GLog.e(TAG, "processGoSleepIntent receives null activity!");
			return;
		}
	    
		if (!needToDestroyAppByScreenOff(this.ownerActivity)) {
			GLog.dumpLog(GLog.E, TAG, this.ownerActivity.getClass().getName(), " is either foreground or parent of other app");
			GLog.e(TAG, "So we don't have to handle this.");
			return;
		}

		Resources res = context.getResources();
	    if (true == TDMB.validateHelper()) { // error check is in the function
	    	if (TDMB.validateSystemManager(context)) {
	    		TDMB.helper.muteVolume(true);
	    		TDMB.setFinishingFatal(false);

				// Clear specifics for Sleep Exit
		    	SharedPreferences settingsCheck = context.getSharedPreferences("SettingsCheck", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settingsCheck.edit();
			    
			    editor.putInt("SleepCheck", SLEEP_EXIT_CHECK_YET);
			    editor.putInt("SleepWakeupCheck", SLEEP_EXIT_CHECK_YET);
			    editor.putLong("SleepExpiredTime", 0);
			    editor.commit();
			    
			    Toast.makeText(context, res.getText(R.string.tdmb_end_message), Toast.LENGTH_LONG).show();
			    
			    handler.postDelayed(thread, 200);
	    	}
	    	else {
	    		GLog.e(TAG, "TDMB.systemMgr is NULL on processGoSleepIntent()");
	    	}
        	GLog.e(TAG, "T-DMB will be destroyed for preparing sleep");
	    }
    }
    
    /**
     * True only when SleepCheck is YET, SleepWakeupCheck is DONE and a non-zero expiry is not
     * later than now, both on the elapsedRealtime clock. Example: a stored 900000 with now at
     * 900001 gives true, and with now at 899999 gives false.
     */
    private boolean isSleepExitExpiredOnLowMemory() {
    	if (ownerActivity == null) {
    		return false;
    	}

    	SharedPreferences settingsCheck = ownerActivity.getSharedPreferences("SettingsCheck", Context.MODE_PRIVATE);
    	
		int check = settingsCheck.getInt("SleepCheck", SLEEP_EXIT_CHECK_YET);
		int wakeupcheck = settingsCheck.getInt("SleepWakeupCheck", SLEEP_EXIT_CHECK_YET);
		long expiredTime = settingsCheck.getLong("SleepExpiredTime", SLEEP_EXPIRED_TIME_NONE);
		if ((check == SLEEP_EXIT_CHECK_YET) && (wakeupcheck == SLEEP_EXIT_CHECK_DONE) && (expiredTime != SLEEP_EXPIRED_TIME_NONE)) {
			long nowElapsedRealtime = SystemClock.elapsedRealtime();
			if (nowElapsedRealtime >= expiredTime) {
				return true;
			}
		}
		return false;
    }

    /**
     * Zeroes the stored expiry before broadcasting, so the replayed sleep exit can't trigger again
     * on the next registration. The action matches this helper's own filter, which
     * registerReceiver has just registered.
     */
    private void processLostSleepExpiration() {
    	if (!isSleepExitExpiredOnLowMemory()) {
			return;
		}
    	
    	// initialization of real-time expired time
    	SharedPreferences settingsCheck = ownerActivity.getSharedPreferences("SettingsCheck", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settingsCheck.edit();
	    editor.putLong("SleepExpiredTime", 0);
	    editor.commit();
	    
    	// broadcast Sleep Exit immediately
    	Intent intent = new Intent("com.motorola.intent.action.SLEEPEXT_TDMB_APPLICATION");
		if (intent != null) {
			ownerActivity.sendBroadcast(intent);
		}
    }
    
    /**
     * Register Sleep Exit Listener 
     */
	public void registerReceiver(Activity activity) {
		// First call needs a non-null activity. The same owner, while registered, is skipped to
		// avoid a double registration. A different owner is unregistered from the old one, if
		// still registered there, before switching.
		if (this.ownerActivity == null) {
			if (activity == null) {
				GLog.e(TAG, "registerReceiver() receives null activity!");
				return;
			}
			this.ownerActivity = activity;
		}
		else {
			// A null activity with an existing owner keeps the old owner and goes on to
			// registration. So does the same owner when it isn't registered.
			if (activity != null) {
				if (this.ownerActivity.equals(activity)) {
					if (registered) {
						GLog.e(TAG, "registerReceiver() skipped - same owner!");
						return;
					}
				}
				else {
					if (this.receiver != null && registered) {
						this.ownerActivity.unregisterReceiver(receiver);
					}
					this.ownerActivity = activity;
					GLog.e(TAG, "registerReceiver() changed owner");
				}
			}
		}
		
		// Rebuilds any piece the constructor made if it is null, so registration never runs with a
		// null receiver, filter, handler or Runnable.
		if (receiver == null) {
			initReceiver();
		}
		
		if (filter == null) {
			initFilter();
		}
		
		if (handler == null) {
			initHandler();
		}
		
		if (thread == null) {
			initThread();
		}
		
		// Registration must come before processLostSleepExpiration, so that the replayed broadcast
		// has a receiver with the owner set.
		this.ownerActivity.registerReceiver(receiver, filter);
		registered = true;
		
		processLostSleepExpiration();
	}
	
	/**
	 * Unregister Sleep Exit Listener
	 */
	public void unregisterReceiver() {
		// ownerActivity is kept, so a later registerReceiver with the same activity registers
		// again on it.
		if (receiver != null && registered) {
			ownerActivity.unregisterReceiver(receiver);
			registered = false;
		}
	}
	
	/**
	 * Sleep Exit expiration time computed from now
	 */
	public static long getSleepExpirationTimeFromNow(int setting) {
		long returnValue = 0;
		
		switch (setting) {
		case SLEEP_EXIT_MODE_OFF:
			returnValue = SLEEP_EXPIRED_TIME_NONE;
			break;
		case SLEEP_EXIT_MODE_1:
			returnValue = SystemClock.elapsedRealtime() + 300000;
			break;
		case SLEEP_EXIT_MODE_2:
			returnValue = SystemClock.elapsedRealtime() + 600000;
			break;
		case SLEEP_EXIT_MODE_3:
			returnValue = SystemClock.elapsedRealtime() + 900000;
			break;
		case SLEEP_EXIT_MODE_4:
			returnValue = SystemClock.elapsedRealtime() + 1800000;
			break;
		case SLEEP_EXIT_MODE_5:
			returnValue = SystemClock.elapsedRealtime() + 3600000;
			break;
		default:
			// no action
			break;
		}
		
		return returnValue;
	}	
	
    /**
     * Linear exact-match search of exceptionsAppTbl; a null name returns false.
     */
    private boolean isExceptionalApp(String compPackageName, String compActivityName) {
    	if (compPackageName != null && compActivityName != null) {
    		int maxPkg = exceptionsAppTbl.length;
    		for (int i=0; i<maxPkg; i++) {
    			if (exceptionsAppTbl[i][0].equals(compPackageName) &&
    					exceptionsAppTbl[i][1].equals(compActivityName)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    /**
     * Same search as isExceptionalApp, over exceptionsFGTbl.
     */
    private boolean isExceptionalForegroundApp(String compPackageName, String compActivityName) {
    	if (compPackageName != null && compActivityName != null) {
    		int maxPkg = exceptionsFGTbl.length;
    		for (int i=0; i<maxPkg; i++) {
    			if (exceptionsFGTbl[i][0].equals(compPackageName) &&
    					exceptionsFGTbl[i][1].equals(compActivityName)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
    
    // Decides whether T-DMB has to be destroyed when the screen goes off,
    // based on the foreground task and the task right behind it
    private boolean needToDestroyAppByScreenOff(Activity activity) {
    	if (activity == null) {
    		GLog.e(TAG, "needToDestroyAppByScreenOff(null)");
			return false;
    	}
    	
    	ApplicationInfo appInfo = activity.getApplicationInfo();
		if (appInfo == null) {
    		GLog.e(TAG, "needToDestroyAppByScreenOff() failed to get owner's Application Information!!!");
			return false;
		}
    	
    	String appPkgName = appInfo.packageName;
    	if (appPkgName == null) {
    		GLog.e(TAG, "needToDestroyAppByScreenOff() failed to get owner's Package Name!!!");
			return false;
    	}
    	
    	ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
    	if (am == null) {
    		GLog.e(TAG, "needToDestroyAppByScreenOff() failed to get ActivityManager!!!");
			return false;
    	}
    	
    	// The number of running processes only sets how many recent and running tasks are
    	// requested.
    	List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
    	if (processes == null) {
    		GLog.e(TAG, "needToDestroyAppByScreenOff() failed to get Running Application Processes!!!");
    		return false;
    	}
    	
    	int acceptableAppID = -1;
		int acceptableNextAppID = -1;
    	int numProc = processes.size();
    	List<ActivityManager.RecentTaskInfo> recents = am.getRecentTasks(numProc, 0);
    	if (recents == null) {
    		GLog.e(TAG, "needToDestroyAppByScreenOff() failed to get Recent Application Tasks!!!");
    		return false;
    	}
    	else {
    		// Takes the first two recent tasks with a non-negative id: the first is the front
    		// candidate and the second the task behind it. Example: ids -1, 12, 7 give 12 and 7.
    		for (int i=0; i<recents.size(); i++) {
    			ActivityManager.RecentTaskInfo rtinfo = recents.get(i);
    			if (rtinfo != null) {
        			if (rtinfo.id >= 0) {
        				if (acceptableAppID < 0) {
        					acceptableAppID = rtinfo.id;
        				}
        				else if (acceptableNextAppID < 0) {
        					acceptableNextAppID = rtinfo.id;
        					break;
        				}
        			}
    			}
    		}
    		
    		// With no usable recent task, the answer is teardown.
    		if (acceptableAppID < 0) {
    			GLog.e(TAG, "needToDestroyAppByScreenOff() - no foreground application!!!");
    			return true;
    		}
    	}
    	
    	List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(numProc);
    	if (tasks == null) {
    		GLog.e(TAG, "needToDestroyAppByScreenOff() failed to get Running Tasks!!!");
    		return false;
    	}
    	else {
        	for (int i=0; i<tasks.size(); i++) {
        		ActivityManager.RunningTaskInfo tinfo = tasks.get(i);
        		if ((tinfo != null) && (tinfo.baseActivity != null)) {
            		String pkgName = tinfo.baseActivity.getPackageName();
            		String baseName = tinfo.baseActivity.getShortClassName();
        			if ((pkgName != null) && (baseName != null)) {
        				// If the topmost running task is an allowed foreground activity, it
        				// becomes the candidate and the old candidate moves behind it. The app
        				// then survives only as that next task.
        				if (i == 0) {
        					if (isExceptionalForegroundApp(pkgName, baseName)) {
        						acceptableNextAppID = acceptableAppID;
        						acceptableAppID = tinfo.id;
        					}
        				}
        				
            			// The candidate task keeps the app when it is this app's package and
            			// forces teardown when it isn't listed in exceptionsAppTbl; a listed app
            			// lets the loop go on.
            			if (tinfo.id == acceptableAppID) {
   							if (pkgName.equals(appPkgName)) {
   								GLog.e(TAG, "needToDestroyAppByScreenOff() return false - TDMB is FG");
   								return false;
   							}
   							else if (!isExceptionalApp(pkgName, baseName)) {
   								GLog.e(TAG, "needToDestroyAppByScreenOff() return true - unacceptable app is FG");
   								return true;
   							}
            			}
            			else if (tinfo.id == acceptableNextAppID && acceptableNextAppID >= 0) {
           					if (!pkgName.equals(appPkgName)) {
           						GLog.e(TAG, "needToDestroyAppByScreenOff() return true - acceptable app is FG but the next is not TDMB");
       							return true;
           					}
						}
        			}
        		}
        	}
    	}

    	// Reached when no rule decides, for example when neither chosen task id appears among the
    	// running tasks.
    	GLog.e(TAG, "needToDestroyAppByScreenOff() return false - no case");
		return false;
    }
    
}
