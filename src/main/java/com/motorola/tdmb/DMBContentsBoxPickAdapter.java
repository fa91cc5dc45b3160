package com.motorola.tdmb;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;

public class DMBContentsBoxPickAdapter
    extends Activity implements DMBContentsBoxPreloadedNotifier{

    private static final int DIALOG_PROGRESS = 1;

    private ProgressDialog mProgressDialog;

    /**
     * Called when triggering activity initialization.
     * Check preloaded or not and go on.
     * @param savedInstanceState Saved bundle from caller
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set on the window.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        DMBSystemManager.disableRecentAppDialog(this);

        // Only a PICK intent without the preloaded directory waits on the check. Every other
        // launch finishes at once.
        if (isPickIntent() && !isExistPreloaded()) {
            showDialog(DIALOG_PROGRESS);
            // The check runs off the UI thread and reports back through completeNotifier on this
            // activity.
            new Thread(new Runnable() {
                public void run() {
                    DMBContentsBoxCheckPreloaded.checkPreloaded(
                        DMBContentsBoxPickAdapter.this, 
                        DMBContentsBoxPickAdapter.this); 
                }
            }).start();
        } else {
            finishPickAdapter();
        }
    }


    /**
     * Creates the progress dialog shown while preloaded contents are checked.
     * @param id Dialog id
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setTitle(R.string.preloaded_loading_dialog_title);
                mProgressDialog.setMessage(getResources().getString(
                        R.string.preloaded_loading));
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog = mProgressDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /** Check if intent is PICK or not. */
    private boolean isPickIntent() {
        String action = getIntent().getAction();
        return Intent.ACTION_PICK.equals(action);
    }

    /** Get result from bundle in the action. */
    private boolean isPreloaded() {
        Bundle data = getIntent().getExtras();
        // False when there are no extras or the key is absent.
        return (data == null ? false : data.getBoolean("isPreloaded"));
    }

    /** Check preloaded directory exist or not. */
    private boolean isExistPreloaded() {
        File preloaded = new File("/data/mdtv/tdmb/preloaded/");
        if (preloaded != null && preloaded.exists()) {
            return true;
        }
        return false;
    }

    /**
     * On completion notifier callback.
     * Dismiss the dialog and finish adapter.
     */
    public void completeNotifier() {
        // mProgressDialog exists only after showDialog(DIALOG_PROGRESS), so this must follow that
        // path.
        mProgressDialog.dismiss();
        finishPickAdapter();
    }

    private void finishPickAdapter() {
        final Intent intent = new Intent();
        // The result is always RESULT_OK with an empty intent, whether or not a check ran.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Blocked keys are consumed here and never reach the window.
    	if (DMBSystemManager.isBlockedKey(event.getKeyCode(), 0)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
