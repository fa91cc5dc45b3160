/*
 * Gathers the T-DMB app's device-side controls in one place: screen and CPU wake locks, the
 * keyguard, coordinated app exit, window brightness, media-volume muting, object files on disk,
 * the log switch and key blocking. Each instance owns its own wake locks, keyguard lock and exit
 * flag, all obtained in the constructor. The static members share brightness, mute and log state
 * across activities through static fields backed by SharedPreferences. initBrightness and
 * initLogSetting load that state and are meant to run before refreshBrightness or isLogActive are
 * relied on. Object files go through saveObjectToFile and readObjectFromFile, which write and read
 * the same fixed directory.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Instance methods act on the locks fetched at construction, and static methods act on state
 * shared by every activity; the two halves share nothing.
 */
public class DMBSystemManager {

    private final static String TAG = "DMBSystemManager";

    public static final String DMB_PACKAGE = "com.motorola.tdmb";
    public static final String DMB_ROOT_CLASS = DMB_PACKAGE + ".TDMB";
    /**
     * Intent action, package and class names kept as shared constants so senders and matchers
     * spell them the same way.
     */
    public static final String DMB_ALARM_ALERT = "com.android.alarmclock.ALARM_ALERT";
    public static final String DMB_ALARM_CHANGED = "android.intent.action.ALARM_CHANGED";
    public static final String DMB_BATT_CHANGED = "android.intent.action.BATTERY_CHANGED";
    public static final String DMB_GOTO_HOME = "com.motorola.intent.action.GOHOME";
    public static final String DMB_INCOMING_CALL = "com.motorola.intent.action.INCOMING_CALL";
    public static final String DMB_RECEIVED_MSG = "com.moto.contacts.action.RECEIVED_MSG";
    public static final String DMB_SCREEN_LOCK = "com.motorola.intent.action.BUTTON_LOCK";
    public static final String DMB_SCREEN_UNLOCK = "com.motorola.intent.action.BUTTON_UN_LOCK";
    public static final String DMB_GOTO_SLEEP = "com.motorola.intent.action.GOSLEEP";
    public static final String DMB_SLEEPEXIT_INTENT = "com.motorola.intent.action.SLEEPEXT_TDMB_APPLICATION";
    public static final String DMB_GOTO_CAMERA = "android.intent.action.CAMERA_BUTTON";
    public static final String DMB_GOTO_MEDIAGALLERY = "motorola.intent.action.MODE_BUTTON";
    public static final String DIALER_CLASS = "com.android.contacts.DialtactsActivity";
    public static final String CONTACT_PACKAGE = "com.android.contacts";
    public static final String MMS_PACKAGE = "com.android.mms";
    public static final String MMS_LIST_CLASS = "com.android.mms.ui.ConversationList";
    public static final String DMB_MUSICSVC_CMD = "com.android.music.musicservicecommand";
    public static final String EXTRA_MUSICSVC_CMD = "command";
    public static final String EXTRA_MUSICSVC_CMD_PAUSE = "pause";

    /**
     * Extra keys for the fields of a channel carried in an intent.
     */
    public static final String EXTRA_CH_INFO = "Channel_Info";
    public static final String EXTRA_CH_IDX = "Channel_Index";
    public static final String EXTRA_CH_DESC = "Channel_Desc";
    public static final String EXTRA_CH_SID = "Channel_SID";
    public static final String EXTRA_CH_FREQ = "Channel_Freq";
    public static final String EXTRA_CH_CID = "Channel_CID";
    public static final String EXTRA_CH_EIDX = "Channel_Ensemble";
    public static final String EXTRA_CH_TYPE = "Channel_Type";
    public static final String EXTRA_CH_MODE = "Channel_Mode";
    public static final String EXTRA_CH_FILE = "Channel_File";

    /**
     * PREF_SETTING is used below as a SharedPreferences file name; the PREF_ITEM_ constants are
     * keys inside such files.
     */
    public static final String PREF_SUBCHECK = "SubCheck";
    public static final String PREF_MAINCHECK = "MainCheck";
    public static final String PREF_MAINVALUE = "MainValueCheck";
    public static final String PREF_SETTING = "SettingsCheck";

    public static final String PREF_ITEM_INIT_RETVAL = "InitRetValueCheck";
    public static final String PREF_ITEM_SUBVALUE = "SubValueCheck";
    public static final String PREF_ITEM_SUB_T_INFO = "SubValue_T_Info";
    public static final String PREF_ITEM_SUB_T_IDX = "SubValue_T_idx";
    public static final String PREF_ITEM_SUB_T_DESC = "SubValue_T_desc";
    public static final String PREF_ITEM_SUB_T_SID = "SubValue_T_sid";
    public static final String PREF_ITEM_SUB_T_FREQ = "SubValue_T_freq";
    public static final String PREF_ITEM_SUB_T_CID = "SubValue_T_cid";
    public static final String PREF_ITEM_SUB_T_EIDX = "SubValue_T_eidx";
    public static final String PREF_ITEM_SUB_T_TYPE = "SubValue_T_type";

    public static final String PREF_ITEM_SUB_F_INFO = "SubValue_F_Info";
    public static final String PREF_ITEM_SUB_F_IDX = "SubValue_F_idx";
    public static final String PREF_ITEM_SUB_F_DESC = "SubValue_F_desc";
    public static final String PREF_ITEM_SUB_F_SID = "SubValue_F_sid";
    public static final String PREF_ITEM_SUB_F_FREQ = "SubValue_F_freq";
    public static final String PREF_ITEM_SUB_F_CID = "SubValue_F_cid";
    public static final String PREF_ITEM_SUB_F_EIDX = "SubValue_F_eidx";
    public static final String PREF_ITEM_SUB_F_TYPE = "SubValue_F_type";
    public static final String PREF_ITEM_SUB_F_CUR_IDX = "SubValue_F_Current_Index";

    public static final String PREF_ITEM_SUB_R_INFO = "SubValue_R_Info";
    public static final String PREF_ITEM_SUB_R_IDX = "SubValue_R_idx";
    public static final String PREF_ITEM_SUB_R_DESC = "SubValue_R_desc";
    public static final String PREF_ITEM_SUB_R_SID = "SubValue_R_sid";
    public static final String PREF_ITEM_SUB_R_FREQ = "SubValue_R_freq";
    public static final String PREF_ITEM_SUB_R_CID = "SubValue_R_cid";
    public static final String PREF_ITEM_SUB_R_EIDX = "SubValue_R_eidx";
    public static final String PREF_ITEM_SUB_R_TYPE = "SubValue_R_type";

    public static final String PREF_ITEM_SLEEP = "SleepCheck";
    public static final String PREF_ITEM_WALLPAPER_NAME = "wallpaperName";
    public static final String PREF_ITEM_WALLPAPER_PATH = "wallpaperPath";

    public static final String PREF_ITEM_SLEEP_TIME = "SleepExpiredTime";
    public static final String PREF_ITEM_SLEEP_WAKEUP = "SleepWakeupCheck";
    public static final String PREF_ITEM_SCRNLOCK = "ScreenLockCheck";
    public static final String PREF_ITEM_DISPSIZE = "DisplaySizeCheck";
    public static final String PREF_ITEM_TIMEMACHINE = "TimeMachineCheck";

    public static final String PREF_LOG = "ActivateLog";

    public static final String PREF_SYSTEM_BRIGHTNESS = "UseSystemBrightness";
    public static final String PREF_ITEM_BRIGHTNESS = "Brightness";
    /**
     * Shared brightness values on the activity scale of 1 to 20; activityBrightness at or below 0
     * means no user value was stored (readUserBrightness defaults to -1).
     */
    public static int systemBrightness = 20;
    public static int activityBrightness = 20;
    /**
     * When true, refreshBrightness follows the system setting instead of the stored user value; it
     * is loaded only by initBrightness.
     */
    public static boolean useSystemBrightness = false;
    public static boolean displayHWMessage = false;
    /**
     * Key inside the PREF_SETTING file holding the stream volume saved before a mute.
     */
    public static final String PREF_VOLUME = "MediaVolume";
    public static final String PREF_WALLPAPER = "wallpaper";
    /**
     * Set by initLogSetting and saveLogSetting, read by isLogActive.
     */
    private static boolean enableLogMessage = false;
    private PowerManager mPwrMgr = null;
    private PowerManager.WakeLock mWakeOnLock = null;
    private PowerManager.WakeLock mWakeOffLock = null;

    /**
     * Records whether this instance disabled the keyguard, so disable and reenable calls stay
     * paired and repeats are ignored.
     */
    private boolean mKeyguardOff = false;
    /**
     * True only after disableSleep acquires the partial lock with no timeout; turnOnBacklight and
     * enableSleep clear it.
     */
    private boolean mSleepDisabled = false;

    private OnForceToExitListener onForceToExitListener = null;
    /**
     * Latches true once an exit has been accepted or forced, so finishApplication returns at once
     * on later calls.
     */
    private boolean mIsFinishingApplication = false;

    /**
     * System brightness runs 0 to 255 and activity brightness 1 to 20; dividing by 20.0f maps the
     * activity scale onto the window's 0 to 1 float, so 20 becomes 1.0f.
     */
    private static final int MIN_SYS_BRIGHTNESS = 0;
    private static final int MAX_SYS_BRIGHTNESS = 255;
    public static final int MAX_BRIGHTNESS = 20;
    private static final float MAX_F_BRIGHTNESS = 20.0f;
    public static final int MIN_BRIGHTNESS = 1;
    private static final float MIN_F_BRIGHTNESS = 1.0f;
    /**
     * Static so every activity sees one mute state; it also stops a second mute from saving 0 as
     * the volume to restore.
     */
    private static boolean muted = false;

    /**
     * Called by finishApplication; the returned value is stored as the finishing flag, so
     * returning true means exit has begun and later calls skip the listener.
     */
    public interface OnForceToExitListener {
        public boolean onForceToExit();
    }

    /**
     * With a null context every lock stays null and each method below then only logs or does
     * nothing. Both wake locks are made non-reference-counted, so one release drops the lock no
     * matter how many acquires came before it.
     */
    public DMBSystemManager(Context context) {
        if (context != null) {
            mPwrMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (mPwrMgr != null) {
                mWakeOnLock = mPwrMgr.newWakeLock(
                        BACKLIGHT_ON, TAG);
                if (mWakeOnLock != null) {
                    mWakeOnLock.setReferenceCounted(false);
                }
                mWakeOffLock = mPwrMgr.newWakeLock(
                        BACKLIGHT_OFF, TAG);
                if (mWakeOffLock != null) {
                    mWakeOffLock.setReferenceCounted(false);
                }
                GLog.e(TAG, "WakeLock initialization is " + (mWakeOnLock != null && mWakeOffLock != null));
            } else {
                GLog.e(TAG, "Fail to obtain a reference about PowerManager");
            }
            mKeyguardMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (mKeyguardMgr != null) {
                mKeyguardLock = mKeyguardMgr.newKeyguardLock(TAG);
                GLog.e(TAG, "KeyguardLock initialization is " + (mKeyguardLock != null));
            } else {
                GLog.e(TAG, "Fail to obtain a reference about KeyguardManager");
            }

            mActivityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            GLog.e(TAG, "mActivityMgr initialization is " + (mKeyguardLock != null));
        }
    }

    public boolean isDisabledSleep() {
        return mSleepDisabled;
    }

    /**
     * Drops any held lock, then holds the partial wake lock with no timeout, so the CPU stays
     * awake until enableSleep or another backlight call releases it.
     */
    public void disableSleep() {
        if (mWakeOffLock != null) {
            GLog.w(TAG, "disableSleep() - success");
            releaseAllBacklightRequest();
            mWakeOffLock.acquire();
            mSleepDisabled = true;
        } else
            GLog.w(TAG, "disableSleep() - fail");
    }

    public void enableSleep() {
        // Releases only when the lock is held and was taken by disableSleep; a timed hold from
        // turnOffBacklight leaves the flag false, so this path logs failure and lets the timeout
        // release it.
        if (mWakeOffLock != null && mWakeOffLock.isHeld() && mSleepDisabled) {
            GLog.w(TAG, "enableSleep() - success");
            mWakeOffLock.release();
            mSleepDisabled = false;
        } else
            GLog.w(TAG, "enableSleep() - fail");
    }

    /**
     * Timeout in milliseconds for the timed acquires below.
     */
    private final int DEFAULT_TIMEOUT = 5000;

    /**
     * Holds a bright screen lock that also wakes the screen, released automatically after 5000 ms.
     * The flag is cleared because the untimed partial lock from disableSleep was just dropped.
     */
    public void turnOnBacklight() {
        if (mWakeOnLock != null) {
            GLog.w(TAG, "turnOnBacklight()");
            releaseAllBacklightRequest();
            mWakeOnLock.acquire(DEFAULT_TIMEOUT);
            mSleepDisabled = false;
        } else {
            GLog.e(TAG, "Fail to turn on backlight");
        }
    }

    /**
     * Same as the default version, but the bright lock is released after the caller's timeout in
     * milliseconds.
     */
    public void turnOnBacklight(int timeout) {
        if (mWakeOnLock != null) {
            GLog.w(TAG, "turnOnBacklight(" + timeout + ")");
            releaseAllBacklightRequest();
            mWakeOnLock.acquire(timeout);
            mSleepDisabled = false;
        } else {
            GLog.e(TAG, "Fail to turn on backlight");
        }
    }

    /**
     * Swaps any bright lock for a 5000 ms partial lock, which keeps the CPU up but no longer holds
     * the screen on.
     */
    public void turnOffBacklight() {
        if (mWakeOffLock != null) {
            GLog.w(TAG, "turnOffBacklight()");
            releaseAllBacklightRequest();
            mWakeOffLock.acquire(DEFAULT_TIMEOUT);
        } else {
            GLog.e(TAG, "Fail to turn off backlight");
        }
    }

    private final int BACKLIGHT_ON = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
    private final int BACKLIGHT_OFF = PowerManager.PARTIAL_WAKE_LOCK;

    /**
     * Called before every acquire in this class, so at most one of the two locks is held at a
     * time. Each release is guarded by isHeld, so a lock is only released while it is held.
     */
    private void releaseAllBacklightRequest() {
        if (mWakeOnLock != null && mWakeOnLock.isHeld()) {
            mWakeOnLock.release();
            GLog.i(TAG, "mWakeOnLock is released");
        }

        if (mWakeOffLock != null && mWakeOffLock.isHeld()) {
            mWakeOffLock.release();
            GLog.i(TAG, "mWakeOffLock is released");
        }
    }

    private KeyguardManager mKeyguardMgr = null;
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    /**
     * Does nothing without a keyguard lock or when this instance already disabled it.
     */
    public void disableKeyguard() {
        if (mKeyguardLock != null && !mKeyguardOff) {
            GLog.w(TAG, "disableKeyguard()");
            mKeyguardLock.disableKeyguard();
            mKeyguardOff = true;
        }
    }

    /**
     * Only undoes a disable made by this instance; without one the call is ignored.
     */
    public void reenableKeyguard() {
        if (mKeyguardLock != null && mKeyguardOff) {
            GLog.w(TAG, "reenableKeyguard()");
            mKeyguardLock.reenableKeyguard();
            mKeyguardOff = false;
        }
    }

    public void exitKeyguardSecurely() {

    }

    /**
     * A null listener clears it, after which finishApplication returns false until an exit is
     * forced.
     */
    public void setOnForceToExitListener(OnForceToExitListener listener) {
        synchronized (this) {
            onForceToExitListener = listener;
        }
    }

    /**
     * Trace: already finishing returns true without asking the listener again; with a listener,
     * its answer becomes the latched flag; with none, the flag is set false and false is returned.
     */
    public boolean finishApplication() {

        GLog.e(TAG, "Try to finish whole activities of T-DMB");
        if (mIsFinishingApplication) {
            return true;
        } else if (onForceToExitListener != null) {
            mIsFinishingApplication = onForceToExitListener.onForceToExit();
        } else {
            mIsFinishingApplication = false;
        }

        return mIsFinishingApplication;
    }

    private ActivityManager mActivityMgr = null;

    /**
     * The flag is set before restartPackage is called, so isFinishingApplication already reports
     * true during the stop. A null context only logs.
     */
    public void forceStopApplication(Context context) {
        String packageName;
        if (context == null) {
            GLog.e(TAG, "forceStopApplication(null)");
        } else {
            packageName = context.getApplicationInfo().packageName;
            GLog.e(TAG, "forceStopApplication(" + packageName + ")");
            mIsFinishingApplication = true;
            mActivityMgr.restartPackage(packageName);
        }
    }

    public boolean isFinishingApplication() {
        return mIsFinishingApplication;
    }

    /**
     * Truncates toward zero: 0.5f gives 10, and 0.99f gives 19 because 19.8 is cut.
     */
    public static int convertFloatBrightnessToInt(float oldValue) {
        int newValue;

        newValue = (int) (oldValue * MAX_F_BRIGHTNESS);

        return newValue;
    }

    /**
     * Divides by 20.0f: 10 gives 0.5f and 20 gives 1.0f, so values in 1 to 20 land in 0.05f to
     * 1.0f.
     */
    public static float convertIntBrightnessToFloat(int oldValue) {
        float newValue;

        newValue = oldValue / MAX_F_BRIGHTNESS;

        return newValue;
    }

    /**
     * Scales 0 to 255 onto 0 to 20 with rounding, then snaps to a multiple of 5, rounding up when
     * the remainder exceeds 2. Examples: 102 gives 8.0, so 8, remainder 3, result 8 + 5 - 3 = 10;
     * 89 gives 6.98, so 7, remainder 2, result 5; 255 gives 20; 0 gives 0.
     */
    public static int convertSystemBrightnessToActivity(int systemValue) {
        int activityValue;

        float fSysValue = systemValue;
        float fMaxActivity = MAX_BRIGHTNESS;
        float fMaxSysBright = MAX_SYS_BRIGHTNESS;

        activityValue = Math.round((fSysValue * fMaxActivity) / fMaxSysBright);
        int remainder = activityValue % 5;
        if (remainder > 2) {
            activityValue += 5;
        }
        activityValue = activityValue - remainder;
        return activityValue;
    }

    /**
     * A null activity sets both values to full brightness, 20, and leaves useSystemBrightness
     * unchanged. Otherwise the stored user value is used, unless system brightness is preferred or
     * no user value was ever saved (-1), in which case the converted system value is copied in.
     */
    public static void initBrightness(Activity mainActivity) {
        if (mainActivity == null) {
            systemBrightness = MAX_BRIGHTNESS;
            activityBrightness = MAX_BRIGHTNESS;
        } else {
            GLog.e(TAG, "initSystemBrightness(" + mainActivity.getClass().getName() + ")");
            systemBrightness = DMBSystemManager.readSystemBrightness(mainActivity);
            activityBrightness = DMBSystemManager.readUserBrightness(mainActivity);
            useSystemBrightness = DMBSystemManager.readToUseSystemBrightnessPref(mainActivity);
            if (useSystemBrightness || activityBrightness <= 0) {
                activityBrightness = systemBrightness;
            }
        }
    }

    /**
     * A missing setting is read as 255, so the result is 20. A converted 0 is raised to
     * MIN_BRIGHTNESS, so results are always 1, 5, 10, 15 or 20.
     */
    public static int readSystemBrightness(Activity activity) {
        int systemBrightness = Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, MAX_SYS_BRIGHTNESS);
        int retBrightness = DMBSystemManager.convertSystemBrightnessToActivity(systemBrightness);
        if (retBrightness == 0) {
            retBrightness = MIN_BRIGHTNESS;
        }
        GLog.w(TAG, "System brightness is " + systemBrightness + ", and coversion brightness is " + retBrightness);
        return retBrightness;
    }

    /**
     * Returns -1 when nothing was saved; values written by saveActivityBrightnessPref are already
     * clamped to 1 to 20.
     */
    public static int readUserBrightness(Activity activity) {
        int userBrightness = activity.getSharedPreferences(
                DMBSystemManager.PREF_SETTING,
                Context.MODE_PRIVATE).getInt(DMBSystemManager.PREF_ITEM_BRIGHTNESS, -1);

        GLog.w(TAG, "Activity brightness is " + userBrightness);
        return userBrightness;
    }

    /**
     * A null activity yields false, the same as a missing preference.
     */
    public static boolean readToUseSystemBrightnessPref(Activity activity) {
        boolean use;

        if (activity == null) {
            use = false;
        } else {
            GLog.e(TAG, "readToUseSystemBrightnessPref(" + activity.getClass().getName() + ")");
            SharedPreferences myPref = activity.getSharedPreferences(DMBSystemManager.PREF_SETTING,
                    Context.MODE_PRIVATE);
            use = myPref.getBoolean(DMBSystemManager.PREF_SYSTEM_BRIGHTNESS, false);
            GLog.e(TAG, "readToUseSystemBrightnessPref() returns " + use);
        }
        return use;
    }

    /**
     * Clamps to 1 to 20 (25 becomes 20, 0 becomes 1) and also updates the static
     * activityBrightness, so the next refreshBrightness applies it without re-reading preferences.
     * commit writes synchronously.
     */
    public static void saveActivityBrightnessPref(Activity activity, int brightness) {
        if (activity != null) {
            GLog.e(TAG, "saveActivityBrightnessPref(" + activity.getClass().getName() + ", " + brightness + ")");
            int activity_brightness = Math.min(Math.max(brightness, DMBSystemManager.MIN_BRIGHTNESS), DMBSystemManager.MAX_BRIGHTNESS);
            SharedPreferences myPref = activity.getSharedPreferences(DMBSystemManager.PREF_SETTING,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPref.edit();
            activityBrightness = activity_brightness;
            editor.putInt(DMBSystemManager.PREF_ITEM_BRIGHTNESS, activity_brightness);
            editor.commit();
        }
    }

    /**
     * Only writes the preference; the static useSystemBrightness keeps its old value until
     * initBrightness runs again.
     */
    public static void saveUseSystemBrightnessPref(Activity activity, boolean use) {
        if (activity != null) {
            GLog.e(TAG, "saveUseSystemBrightnessPref(" + activity.getClass().getName() + ", " + use + ")");
            SharedPreferences myPref = activity.getSharedPreferences(DMBSystemManager.PREF_SETTING,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPref.edit();
            editor.putBoolean(DMBSystemManager.PREF_SYSTEM_BRIGHTNESS, use);
            editor.commit();
        }
    }

    /**
     * Clamps to 1 to 20, converts to the float scale (15 becomes 0.75f) and sets it as this
     * window's screenBrightness; setAttributes pushes the changed parameters back to the window.
     */
    public static void setActivityBrightness(Activity activity, int brightness) {
        if (activity != null) {
            GLog.e(TAG, "setActivityBrightness(" + activity.getClass().getName() + ", " + brightness + ")");
            int activity_brightness = Math.min(Math.max(brightness, DMBSystemManager.MIN_BRIGHTNESS), DMBSystemManager.MAX_BRIGHTNESS);
            float fBrightness = DMBSystemManager.convertIntBrightnessToFloat(activity_brightness);
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            GLog.w(TAG, "Activity brightness is changed from " + lp.screenBrightness + " to " + fBrightness);
            lp.screenBrightness = fBrightness;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * The activity must be non-null because its class name is read first. The system value is
     * re-read only when following the system or when no user value exists; otherwise the cached
     * activityBrightness is applied as it is.
     */
    public static void refreshBrightness(Activity activity) {
        GLog.e(TAG, "refreshBrightness(" + activity.getClass().getName() + ")");
        if (useSystemBrightness || activityBrightness <= 0) {
            systemBrightness = DMBSystemManager.readSystemBrightness(activity);
            activityBrightness = systemBrightness;
        }
        DMBSystemManager.setActivityBrightness(activity, activityBrightness);
        GLog.w(TAG, "useSystemBrightness=" + useSystemBrightness
                + ", systemBrightness=" + systemBrightness + ", activityBrightness=" + activityBrightness);
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the caller's own intent object. Both caught failures show the
     * same toast, and only the permission case also logs; any other exception reaches the caller.
     */
    public static void startActivityOnNewTask(Intent intent, Activity currentActivity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            currentActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(currentActivity,
                    currentActivity.getResources().getText(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(currentActivity,
                    currentActivity.getResources().getText(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
            GLog.e(TAG, "T-DMB does not have the permission to launch " + intent +
                    ". Make sure to create a MAIN intent-filter for the corresponding activity "
                    + "or use the exported attribute for this activity.", e);
        }
    }

    /**
     * Returns defaultVolume for a null activity or when no volume was saved.
     */
    private static int readPreviousMediaVolume(Activity activity, int defaultVolume) {
        int volume = defaultVolume;
        if (activity != null) {
            GLog.e(TAG, "readPreviousMediaVolume(" + activity.getClass().getName() + ")");
            SharedPreferences myPref = activity.getSharedPreferences(DMBSystemManager.PREF_SETTING,
                    Context.MODE_PRIVATE);
            volume = myPref.getInt(DMBSystemManager.PREF_VOLUME, defaultVolume);
            GLog.e(TAG, "readPreviousMediaVolume() returns " + volume);
        }
        return volume;
    }

    public static void savePreviousMediaVolume(Activity activity, int volume) {
        if (activity != null) {
            GLog.e(TAG, "savePreviousMediaVolume(" + activity.getClass().getName() + ", " + volume + ")");
            SharedPreferences myPref = activity.getSharedPreferences(DMBSystemManager.PREF_SETTING,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPref.edit();
            editor.putInt(DMBSystemManager.PREF_VOLUME, volume);
            editor.commit();
        }
    }

    /**
     * Resets only the flag; the stream volume itself is not touched.
     */
    public static void initMuteStatus() {
        muted = false;
    }

    public static boolean isVolumeMuted() {
        return muted;
    }

    /**
     * Only the music stream is changed, with no flags on setStreamVolume. Repeating the same
     * request only logs, so a second mute cannot overwrite the saved volume with 0.
     */
    public static void muteVolume(Activity activity, boolean mute) {
        if (activity == null) {
            GLog.e(TAG, "muteVolume(null, " + mute + ")");
        } else {
            Context context = activity.getApplicationContext();
            if (context == null) {
                GLog.e(TAG, "muteVolume(" + activity.getClass().getName() + ", " + mute + ") - null context");
            } else {
                AudioManager volControl = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (volControl == null) {
                    GLog.e(TAG, "muteVolume(" + activity.getClass().getName()
                            + ", " + mute + ") - AudioManager is null");
                } else {
                    int curVolume;
                    int streamType = AudioManager.STREAM_MUSIC;
                    GLog.e(TAG, "muteVolume(" + activity.getClass().getName() + ", " + mute + ")");

                    // Mute path: save the current volume, then set it to 0.
                    if (mute && !muted) {
                        curVolume = volControl.getStreamVolume(streamType);
                        DMBSystemManager.savePreviousMediaVolume(activity, curVolume);
                        volControl.setStreamVolume(streamType, 0, 0);
                        muted = true;
                    } else if (!mute && muted) {
                        int maxVolume = volControl.getStreamMaxVolume(streamType);
                        int defaultVolume = 0;
                        if (maxVolume != 0) {
                            defaultVolume = maxVolume / 2;
                        }
                        curVolume = DMBSystemManager.readPreviousMediaVolume(activity, defaultVolume);
                        volControl.setStreamVolume(streamType, curVolume, 0);
                        muted = false;
                    } else {
                        GLog.e(TAG, "muteVolume() muted=" + muted + ", mute=" + mute);
                    }
                }
            }
        }
    }

    /**
     * Its boolean result decides whether saveObjectToFile goes on to write.
     */
    private static boolean createSerializationPath() {
        return DMBContentsBoxDBManager.createDir();
    }

    /**
     * Checks the same fixed directory that saveObjectToFile and readObjectFromFile build paths
     * under.
     */
    private static boolean existsSerializationPath() {
        File tmpdirPath = new File("/data/mdtv/tdmb/tmp/");
        return tmpdirPath.exists();
    }

    /**
     * File format: the object's class name as a String, then the object itself. Any old file is
     * deleted first. Returns true once flush succeeds; a later close failure does not change that.
     * Every error is printed, not thrown, and the file stream is closed on all paths after it
     * opens.
     */
    private static boolean putObjectIntoFile(String fullPath, Object contents) {
        if (fullPath == null || contents == null) {
            GLog.w(TAG, "putObjectIntoFile(" + fullPath + ", ?)");
            return false;
        }
        File objectFile = new File(fullPath);
        if (objectFile.exists()) {
            objectFile.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fullPath);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return false;
        } catch (SecurityException se) {
            se.printStackTrace();
            return false;
        }
        if (fos == null) {
            return false;
        }

        boolean written = false;
        try {
            ObjectOutput objOut = new ObjectOutputStream(fos);
            if (objOut == null) {
                GLog.w(TAG, "putObjectIntoFile() - fail to create object file");
            } else {
                // a failed write skips closing the object stream and reports failure
                try {
                    objOut.writeObject(contents.getClass().getName());
                    objOut.writeObject(contents);
                    objOut.flush();
                    written = true;
                    try {
                        objOut.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } catch (NotSerializableException nse) {
                    nse.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        GLog.w(TAG, "putObjectIntoFile(" + fullPath + ", ?) return " + written);
        return written;
    }

    /**
     * Reads the class-name record, then the object. The name is used only for logging, and
     * whatever object was read is returned even without a name. A missing file, an I/O or class
     * error, or a first record that is not a String (the cast failure is caught by the outer
     * handler) gives null.
     */
    private static Object getObjectFromFile(String fullPath) {
        if (fullPath == null) {
            GLog.w(TAG, "getObjectFromFile(null)");
            return null;
        }
        File objectFile = new File(fullPath);
        if (!objectFile.exists()) {
            GLog.w(TAG, "getObjectFromFile() - file is not existed");
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fullPath);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return null;
        } catch (SecurityException se) {
            se.printStackTrace();
            return null;
        }
        if (fis == null) {
            return null;
        }

        String objName = null;
        Object contents = null;
        try {
            ObjectInput objIn = new ObjectInputStream(fis);
            if (objIn == null) {
                GLog.w(TAG, "getObjectFromFile() - fail to open object file");
            } else {
                try {
                    objName = (String) objIn.readObject();
                    contents = objIn.readObject();
                    try {
                        objIn.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (ClassNotFoundException cnfe) {
                    cnfe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both records must be present for the read to be logged as a success; the return value
        // does not depend on this check.
        if (objName == null || contents == null) {
            GLog.w(TAG, "getObjectFromFile(" + fullPath + ") fail to read");
        } else {
            GLog.w(TAG, "getObjectFromFile(" + fullPath + ") successes to read " + objName);
        }
        return contents;
    }

    /**
     * Creates the directory only when it is missing; if that fails, false is returned and nothing
     * is written. Saving under the same name replaces the previous file, for example "x" always
     * maps to x.dat.
     */
    public static boolean saveObjectToFile(String name, Object obj) {
        boolean ret = true;
        if (!DMBSystemManager.existsSerializationPath()) {
            ret = DMBSystemManager.createSerializationPath();
        }
        if (!ret) {
            GLog.w(TAG, "saveObjectToFile(" + name + ", ?)");
            ret = false;
        } else {
            String fullPath = "/data/mdtv/tdmb/tmp/" + name + ".dat";
            ret = DMBSystemManager.putObjectIntoFile(fullPath, obj);
            GLog.w(TAG, "saveObjectToFile(" + name + ", ?) returns " + ret);
        }
        return ret;
    }

    /**
     * Uses the same path rule as saveObjectToFile; a null name becomes "null.dat" through string
     * concatenation. The caller must cast the result and handle null when the file is missing or
     * unreadable.
     */
    public static Object readObjectFromFile(String name) {
        String fullPath = "/data/mdtv/tdmb/tmp/" + name + ".dat";
        Object obj = DMBSystemManager.getObjectFromFile(fullPath);
        GLog.w(TAG, "saveObjectToFile(" + name + ") returns " + obj);
        return obj;
    }

    /**
     * Sets the window's animation style id to 0 in its layout parameters; a null activity, window
     * or parameters object makes this a no-op.
     */
    public static void disableTransitionAnimation(Activity activity) {
        if (activity != null) {
            Window wnd = activity.getWindow();
            if (wnd != null) {
                WindowManager.LayoutParams attr = wnd.getAttributes();
                if (attr != null) {
                    attr.windowAnimations = 0;
                }
            }
        }
    }

    /**
     * Adds a raw window flag; a null activity or window makes this a no-op.
     */
    public static void disableRecentAppDialog(Activity activity) {
        if (activity != null) {
            Window wnd = activity.getWindow();
            if (wnd != null) {
                wnd.addFlags(0x08000000);
            }
        }
    }

    /**
     * PREF_LOG is used both as the preferences file name and as the key inside it. defValue is
     * returned for a null context or a missing entry.
     */
    public static boolean readLogSetting(Context context, boolean defValue) {
        boolean curValue;
        if (context == null) {
            curValue = defValue;
        } else {
            GLog.e(TAG, "readLogSetting(" + context.getClass().getName() + ")");
            SharedPreferences myPref = context.getSharedPreferences(DMBSystemManager.PREF_LOG,
                    Context.MODE_PRIVATE);
            curValue = myPref.getBoolean(DMBSystemManager.PREF_LOG, defValue);
            GLog.e(TAG, "readLogSetting() returns " + curValue);
        }
        return curValue;
    }

    /**
     * Also updates the static flag, so isLogActive reflects the new value right away without
     * another initLogSetting.
     */
    public static void saveLogSetting(Context context, boolean value) {
        if (context != null) {
            GLog.e(TAG, "saveLogSetting(" + context.getClass().getName() + ", " + value + ")");
            SharedPreferences myPref = context.getSharedPreferences(DMBSystemManager.PREF_LOG,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myPref.edit();
            editor.putBoolean(DMBSystemManager.PREF_LOG, value);
            editor.commit();
            enableLogMessage = value;
        }
    }

    /**
     * A null context, or a missing stored value, leaves logging off.
     */
    public static void initLogSetting(Context context) {
        if (context == null) {
            GLog.e(TAG, "initLogSetting(NULL)");
            enableLogMessage = false;
        } else {
            GLog.e(TAG, "initLogSetting(" + context.getClass().getName() + ")");
            enableLogMessage = DMBSystemManager.readLogSetting(context, false);
        }
    }

    public static boolean isLogActive() {
        return enableLogMessage;
    }

    /**
     * whitekey exempts one key, and KEYCODE_UNKNOWN means no exemption. Only camera, search and
     * page-up are blocked. For example, keycode CAMERA with whitekey CAMERA gives false, and with
     * whitekey UNKNOWN gives true.
     */
    public static boolean isBlockedKey(int keycode, int whitekey) {
        boolean blocked;
        if (whitekey != KeyEvent.KEYCODE_UNKNOWN && whitekey == keycode) {
            blocked = false;
        } else {
            switch (keycode) {
                case KeyEvent.KEYCODE_CAMERA:
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_PAGE_UP:
                    blocked = true;
                    break;
                default:
                    blocked = false;
                    break;
            }
        }

        return blocked;
    }
}
