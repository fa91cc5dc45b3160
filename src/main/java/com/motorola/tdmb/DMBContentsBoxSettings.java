/*
 * Preference screen for the contents box, built from the preference XML resource. Like the other
 * screens it quits at once if the task needs a restart, and on resume it refreshes brightness,
 * registers the sleep-exit receiver, restarts the task when the system manager is not valid, and
 * otherwise registers itself to be closed on a forced exit. Keys reported as blocked are consumed
 * before normal dispatch.
 */
package com.motorola.tdmb;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

/**
 * Preference activity for the contents box.
 */
public class DMBContentsBoxSettings extends PreferenceActivity implements DMBSystemManager.OnForceToExitListener {

    private static final String TAG = "DMBContentsBoxSettings";

    /**
     * Protected so a subclass can supply a different preference XML resource.
     */
    protected int resourceId() {
        return R.xml.gallery_preferences;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(resourceId());

        DMBSystemManager.disableRecentAppDialog(this);

        if (TDMB.needRestartTask()) {
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {

        // super.onResume() runs first here, so the early return after restartTask still meets the
        // Android rule that it be called.
        super.onResume();

        DMBSystemManager.refreshBrightness(this);

        TDMB.registerSleepExitReceiver(this);

        if (!TDMB.validateSystemManager(getApplicationContext())) {
            TDMB.restartTask(this);
            return;
        }

        // The force-exit listener is still registered after this finish, because the method
        // carries on.
        if (TDMB.systemMgr.isFinishingApplication())
            finish();

        TDMB.systemMgr.setOnForceToExitListener(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (DMBSystemManager.isBlockedKey(event.getKeyCode(), 0))

            return true;

        return super.dispatchKeyEvent(event);
    }

    /**
     * Finishes only while this window has focus and reports whether it did.
     */
    public boolean onForceToExit() {
        GLog.e(TAG, "onForceToExit()");
        if (!hasWindowFocus())
            return false;
        finish();
        return true;
    }
}
