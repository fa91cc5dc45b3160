/*
 * Dialog-style activity that lets the user rename one piece of contents and returns the new base
 * name to its caller. It receives the current file name, a type code and a list position as
 * extras, strips the extension that matches the type, and shows both the full name and the
 * editable base name. Save and cancel each finish with a result carrying the position; save also
 * carries the new name and first checks that it is not empty and that no file with that name
 * already exists.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class DMBContentsBoxRenamePicture extends Activity
										implements DMBSystemManager.OnForceToExitListener{

	private final String TAG = "DMBContentsBoxRenamePicture";
	private TextView filename;
	private EditText text_edit;
	private Button save_btn;
	private Button cancel_btn;
	/**
	 * Static, so it holds the last position received by any instance of this activity.
	 */
	private static int position = 0;
	private String name;
	private int type = 0;
	private final String IMAGE_FORMAT = ".jpg"; 
	private final String VIDEO_FORMAT = ".ts"; 
	private final String AUDIO_FORMAT = ".dab";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLog.e(TAG, "onCreate()");
		setContentView(R.layout.rename_picture);
		DMBSystemManager.disableRecentAppDialog(this);

        if (TDMB.needRestartTask()) {
        	finish();
        	return;
        }

		filename = (TextView) findViewById(R.id.filename);
		text_edit = (EditText) findViewById(R.id.text_edit);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			name = bundle.getString("filename");
			type = bundle.getInt("type");
			position = bundle.getInt("pos");
			if (name != null) {
				filename.setText(name);
				if(type == DMBContentsBoxDB.TYPE_IMAGE){
					// The extension is dropped by length only, without checking that the name
					// really ends with it; the name must be at least that long or substring
					// throws. For example "clip.ts" of the video type becomes "clip".
					name = name.substring(0, name.length() - IMAGE_FORMAT.length()); 
				} else if(type == DMBContentsBoxDB.TYPE_VIDEO){
					name = name.substring(0, name.length() - VIDEO_FORMAT.length());
				} else {
					name = name.substring(0, name.length() - AUDIO_FORMAT.length());
				}
				// An empty base name, as with a file named just ".jpg", leaves the edit field
				// blank.
				if (name.length() > 0) {
					text_edit.setText(name);
				}
			}
		}

		save_btn = (Button) findViewById(R.id.save_button);
		save_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String newFileName = null;
				newFileName = checkFileName(text_edit.getText().toString());
				// A null result means the name was empty or already taken; the activity then stays
				// open so the user can try again.
				if (newFileName != null) {
					Intent intent = new Intent();
					// Only the base name without extension is returned under "new"; the caller
					// must add the extension itself.
					intent.putExtra("new", newFileName);
					intent.putExtra("pos", position);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					return;
				}
			}
		});
		
		cancel_btn = (Button) findViewById(R.id.cancel_button);
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {				
				Intent intent = new Intent();
				intent.putExtra("pos", position);
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});		

	}

	/**
	 * Returns a cancelled result when the back key is pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {

		// Records a cancelled result with the position, then lets the default handling run.
		case KeyEvent.KEYCODE_BACK:
			GLog.w(TAG, "DMBContentsBoxRenamePicture::onKeyDown(KEYCODE_BACK)");
			Intent intent = new Intent();
			intent.putExtra("pos", position);
			setResult(RESULT_CANCELED, intent);
			break;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Swallows keys that the system manager reports as blocked.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Blocked keys are consumed here, so they never reach onKeyDown.
		if (DMBSystemManager.isBlockedKey(event.getKeyCode(), 0))

			return true;

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		GLog.e(TAG, "onCreate()");
		DMBSystemManager.refreshBrightness(this);
		TDMB.registerSleepExitReceiver(this);

		if (!TDMB.validateSystemManager(getApplicationContext())) {
			// super.onResume() is still called on this early return, because Android requires it
			// and throws otherwise.
			super.onResume();
			TDMB.restartTask(this);
			return;
		}

		// Finishing does not stop the rest of the method, so the force-exit listener is still
		// registered.
		if (TDMB.systemMgr.isFinishingApplication()) {
			finish();
		}

		TDMB.systemMgr.setOnForceToExitListener(this);

		super.onResume();
	}

	private String checkFileName(String filename){
		if(filename == null)
			return null;
		
		if(filename.length() == 0)
			return null;
		
		File newFile = null;
		// Image names are checked in /data/mdtv/tdmb/, while video and audio names are both
		// checked in the video directory. For example type video with "clip" tests
		// /data/mdtv/tdmb/video/clip.ts.
		if(type == DMBContentsBoxDB.TYPE_IMAGE){
			newFile = new File("/data/mdtv/tdmb/" + filename + IMAGE_FORMAT);
            if(newFile.exists())
            	return null;			
		} else if(type == DMBContentsBoxDB.TYPE_VIDEO){
			newFile = new File("/data/mdtv/tdmb/video/" + filename + VIDEO_FORMAT);
            if(newFile.exists())
            	return null;			
		} else {
			newFile = new File("/data/mdtv/tdmb/video/" + filename + AUDIO_FORMAT);
            if(newFile.exists())
            	return null;			
		}
			
		return filename;
	}
	
	/**
	 * Finishes only while this window has focus and reports whether it did, so an activity in the
	 * background returns false.
	 */
	public boolean onForceToExit() {
		GLog.e(TAG, "onForceToExit()");
		if (!hasWindowFocus())
			return false;

		finish();
		return true;
	}

}
