/*
 * Shows a dialog where the user either follows the system screen brightness or picks one of 20
 * levels on a seek bar. It keeps the window of the owning activity at the chosen level while the
 * dialog is open. initLayout loads the shared DMBSystemManager state into the check box and seek
 * bar, and the listeners apply brightness to the owner straight away. onClick saves the choice or
 * refreshes brightness, then flags the owner to be finished in onStop. A static HiddenMenu
 * collects the codes of keys other than back. A back press checks the collected sequence and may
 * toggle the HW message or log setting; touches, drags, check box changes and state saves cancel
 * that sequence.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class TDMBSettingsBrightness extends AlertDialog implements
SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener {

    private final String TAG = "TDMBSettingsBrightness";

    /**
     * Static, so every instance shares it: onStart sets it, onStop clears it, and needUpdate
     * reports it.
     */
    private static boolean mActive = false;
    /**
     * Static and shared by all dialogs, so key input gathered by one instance persists until
     * onStop calls reset.
     */
    private static HiddenMenu mHiddenKey = new HiddenMenu();

    private final String STATE_USE_SYS_BRIGHTNESS = "useSysBrightness";
    private final String STATE_SELECTED_BRIGHTNESS = "selectedBrightness";

    private CheckBox mCheckBox;
    private TextView mGauge;
    private SeekBar mSeekBar;    
    private View mBody;

    private Activity ownerActivity;

    private int mOldBrightness;
    private boolean mUseSysBrightness = false;
    /**
     * Set by either button or the back key, and read after super.onStop to finish the owner
     * activity.
     */
    private boolean mFinishOwner = false;
    /**
     * Holds the 1-based brightness level read back from saved state; restoreBrightnessDialog turns
     * it into seek bar progress by subtracting one.
     */
    private int mProgress = 0;

    public TDMBSettingsBrightness(Activity activity) {
        super(activity);

        GLog.e(TAG, "TDMBSettingsBrightness()");

        this.ownerActivity = activity;

        this.setTitle(R.string.brightness_setting);
        
        this.setButton(DialogInterface.BUTTON_POSITIVE, this.ownerActivity.getResources()
                .getText(R.string.alert_dialog_ok), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, this.ownerActivity.getResources()
                .getText(R.string.alert_dialog_cancel), this);        

        mBody = getLayoutInflater().inflate(R.layout.brightness_setting, null);

        setView(mBody);
        initLayout();
    }

    private void initLayout() {
        GLog.e(TAG, "initLayout()");

        mCheckBox = (CheckBox) mBody.findViewById(R.id.follow_system);
        mGauge = (TextView) mBody.findViewById(R.id.brightness_guage);
        
        mSeekBar = (SeekBar) mBody.findViewById(R.id.adjust_bright);

        mCheckBox.setOnCheckedChangeListener(this);
        mUseSysBrightness = DMBSystemManager.useSystemBrightness;
        mCheckBox.setChecked(mUseSysBrightness);
        
        // When the dialog follows the system, the system value is read again and copied into
        // activityBrightness, so the seek bar below starts at the system level.
        if(mUseSysBrightness) {
            DMBSystemManager.systemBrightness = DMBSystemManager.readSystemBrightness(ownerActivity);
            DMBSystemManager.activityBrightness = DMBSystemManager.systemBrightness;
        } 
        mSeekBar.setOnSeekBarChangeListener(this);
        
        // A maximum of 19 gives progress values 0 to 19 for brightness levels 1 to 20. The gauge
        // shows level times 5, so progress 9 is level 10, shown as 50%.
        mSeekBar.setMax(19);
        
        mOldBrightness = DMBSystemManager.activityBrightness;
        mSeekBar.setProgress(mOldBrightness - 1);
    }
    
    @Override
    public Bundle onSaveInstanceState() {
        GLog.e(TAG, "onSaveInstanceState()");
        Bundle b = super.onSaveInstanceState();
        b.putBoolean(STATE_USE_SYS_BRIGHTNESS, mUseSysBrightness);
        // Saved as a 1-based level, the same form onRestoreInstanceState reads into mProgress.
        // Saving state also cancels any hidden key sequence in progress.
        b.putInt(STATE_SELECTED_BRIGHTNESS, mSeekBar.getProgress() + 1);
        mHiddenKey.reject();
        return b;
    }  
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        GLog.e(TAG, "onRestoreInstanceState()");
        // These values are only stored in fields here; restoreBrightnessDialog is what applies
        // them to the views and the window.
        mUseSysBrightness = savedInstanceState.getBoolean(STATE_USE_SYS_BRIGHTNESS);
        mProgress = savedInstanceState.getInt(STATE_SELECTED_BRIGHTNESS);
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onStart() {
        GLog.e(TAG, "onStart()");
        mActive = true;
        super.onStart();
    }
    
    public boolean needUpdate() {
        GLog.e(TAG, "needUpdate() returns " + mActive);
        return mActive;
    }

    /**
     * Pushes the restored fields back into the views and the owner window, binding the views first
     * if they are not yet bound. When following the system, brightness is read fresh and the gauge
     * shows it as a percentage. Otherwise the seek bar level is applied, and onProgressChanged
     * updates the gauge.
     */
    public void restoreBrightnessDialog() {

        GLog.e(TAG, "restoreBrightnessDialog()");
        
        if ( mCheckBox == null ) {
            initLayout();
        }
        
        mCheckBox.setText(this.ownerActivity.getResources()
                .getText(R.string.follow_system_brightness));

        mCheckBox.setChecked(mUseSysBrightness);
        mSeekBar.setProgress(mProgress - 1);

        if(mUseSysBrightness) {
            int readBright = DMBSystemManager.readSystemBrightness(ownerActivity);
            DMBSystemManager.systemBrightness = readBright;
            DMBSystemManager.setActivityBrightness(ownerActivity, readBright);
            mGauge.setText(DMBContext.makeString(readBright * 5, "%"));
        } else {
            DMBSystemManager.setActivityBrightness(ownerActivity, mSeekBar.getProgress() + 1);
        }
    }
    
    private void toggleHWMessageSetting() {
        GLog.e(TAG, "toggleHWMessageSetting()");
        if ( DMBSystemManager.displayHWMessage ) {
            DMBSystemManager.displayHWMessage = false;
            Toast.makeText(ownerActivity, "HW message is turned off", Toast.LENGTH_SHORT).show();
        } else {
            DMBSystemManager.displayHWMessage = true;
            Toast.makeText(ownerActivity, "HW message is turned on", Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleLogSetting() {
        GLog.e(TAG, "toggleLogSetting()");
        boolean bLogSetting;
        // Inverts the current log state, saves it through DMBSystemManager and reports the new
        // state in a toast.
        if ( !DMBSystemManager.isLogActive() ) {
            bLogSetting = true;
        } else {
            bLogSetting = false;
        }
        DMBSystemManager.saveLogSetting(ownerActivity.getApplicationContext(), bLogSetting);
        if ( bLogSetting ) {
            Toast.makeText(ownerActivity, "Log message is turned on", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(ownerActivity, "Log message is turned off", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLog.e(TAG, "onCreate()");
    }

    @Override
    protected void onStop() {

        GLog.e(TAG, "onStop()");
        mActive = false;
        // Reloading the layout from DMBSystemManager makes the next showing start from the saved
        // values, not from the ones this session left behind.
        initLayout();
        mHiddenKey.reset();        
        super.onStop();

        // Runs after super.onStop, so the owner activity is finished only once the dialog has
        // stopped and only if a button or back ended it.
        if ( mFinishOwner ) {
            ownerActivity.finish();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        mHiddenKey.reject();
        return super.onTouchEvent(event);
    }
    
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // OK saves the choice. In system mode, the system brightness is read again so the
            // saved level matches the value at the moment of saving.
            DMBSystemManager.useSystemBrightness = mUseSysBrightness;

            if (mUseSysBrightness) {
                DMBSystemManager.systemBrightness = DMBSystemManager.readSystemBrightness(ownerActivity);
                DMBSystemManager.saveUseSystemBrightnessPref(ownerActivity, true);
                DMBSystemManager.saveActivityBrightnessPref(ownerActivity,
                        DMBSystemManager.systemBrightness);
            } else {
                DMBSystemManager.saveUseSystemBrightnessPref(ownerActivity, false);
                DMBSystemManager.saveActivityBrightnessPref(ownerActivity,
                        mSeekBar.getProgress() + 1);
            }
            mFinishOwner = true;
            break;
        // Cancel saves nothing and asks DMBSystemManager to refresh the owner's brightness.
        case DialogInterface.BUTTON_NEGATIVE:
            DMBSystemManager.refreshBrightness(ownerActivity);
            mFinishOwner = true;
            break;
        }        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Logs the key shifted by 41 as a character, the same offset HiddenMenu.push applies.
        GLog.dumpLog(GLog.I, TAG, "keyCode=", String.valueOf((char) (keyCode + 41)));

        // Back is never added to the hidden sequence; it only checks the keys gathered so far, and
        // a match counts only if nothing cancelled the sequence since the last reset.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        DMBSystemManager.refreshBrightness(ownerActivity);                 
	        mFinishOwner = true;


		    if ( mHiddenKey.isMatchHWMessage() ) {
		        toggleHWMessageSetting();
		    } 
		    if ( mHiddenKey.isMatchLog() ) {
		        toggleLogSetting(); 
            }
        } else {
		    mHiddenKey.push(keyCode);
        }
        
        // Every key, back included, still goes through the default dialog handling.
        return super.onKeyDown(keyCode, event);        
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromTouch) {
        try {
            // If the brightness mode setting is missing, getInt throws, the exception is printed,
            // and nothing is applied or shown.
            int dAutomatic = Settings.System.getInt(
                    ownerActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
            
            GLog.d(TAG, "onProgressChanged() dAutomatic " + dAutomatic);
            
            // Under automatic mode, seek bar moves are neither applied nor shown.
            if (dAutomatic == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                DMBSystemManager.setActivityBrightness(ownerActivity, progress + 1);
                mGauge.setText(DMBContext.makeString((progress+1) * 5, "%"));
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();        
        }
    }

    /**
     * Dragging the seek bar cancels the hidden key sequence.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHiddenKey.reject();
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Applies the choice at once. Checked hides the seek bar and uses the cached systemBrightness
     * without reading it again; unchecked shows the bar and uses its level, e.g. progress 4 is
     * level 5, shown as 25%.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        mUseSysBrightness = isChecked;
        int readBright;
        
        if (isChecked == true) {
            mSeekBar.setVisibility(View.GONE);
            readBright = DMBSystemManager.systemBrightness;
            DMBSystemManager.setActivityBrightness(ownerActivity, readBright);
            mGauge.setText(DMBContext.makeString(readBright * 5, "%"));
        } else {
            mSeekBar.setVisibility(View.VISIBLE);
            readBright = mSeekBar.getProgress() + 1;
            DMBSystemManager.setActivityBrightness(ownerActivity, readBright);
            mGauge.setText(DMBContext.makeString(readBright * 5, "%"));
        }
        mHiddenKey.reject();   
    }

/**
 * Turns each pushed key code into one character by adding encKey, then compares everything typed
 * since the last reset with two fixed sequences. After reject, further pushes are ignored and both
 * match queries return false until reset.
 */
private static class HiddenMenu {

    private static final String TAG = "HiddenMenu";

    private final String hiddenHWMessageKey = "BBBAAABBAABA";
    private final String hiddenLogKey = "BABBBAAABBAA";
    private final int encKey = 41;

    private int pos = 0;
    private boolean reject = false;
    private boolean matchHWMessage = false;
    private boolean matchLog = false;
    
    /**
     * Both sequences are 12 characters long, so the buffer is sized for 12 keys.
     */
    private int maxLength = Math.max(hiddenHWMessageKey.length(), hiddenLogKey.length());

    private StringBuffer inputKey = new StringBuffer(maxLength); 

    public HiddenMenu() { }

    private void resetKeyBuffer() {
        try {
            inputKey.delete(0, inputKey.length());
        } catch (StringIndexOutOfBoundsException sioobe) {
            sioobe.printStackTrace();
        }
    }

    public void reject() {
        reject = true;
    }
        
    public void push(int key) {

        if (!reject) {
            // pos counts accepted keys, so the 13th push sets reject and cancels even a match
            // already made.
            if ( pos  >= inputKey.capacity()) {
                reject = true; 
            } else {            
                String decodedKey = String.valueOf((char) (key + encKey));
    
                inputKey.append(decodedKey);
    
                String inString = inputKey.toString();
    
                // The whole buffer must equal a sequence exactly, so any extra key typed before it
                // prevents a match; once set, a match flag stays set until reset.
                if ( inString.equals(hiddenHWMessageKey) ) {
                    matchHWMessage = true;
                }
    
                if ( inString.equals(hiddenLogKey) ) {
                    matchLog = true;
                }
                pos++;
            }
        }
    }

    public boolean isMatchHWMessage() {
        return !reject && matchHWMessage;
    }

    public boolean isMatchLog() {
        return !reject && matchLog;
    }

    /**
     * Empties the buffer and clears the counter, the reject state and both match flags, so a new
     * sequence can begin.
     */
    public void reset() {
        resetKeyBuffer();
        pos = 0;
        reject = false;
        matchHWMessage = false;
        matchLog = false;
    }
}

}
