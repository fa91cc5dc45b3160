/*
 * Lets the user pick one of three captured frames, shown from "capture_0.jpg" to "capture_2.jpg"
 * in the temporary capture folder. A touch on a frame moves that file to `mNewName` and, if the
 * move worked, records it in the contents box database. Every touch then finishes the activity.
 * `onPause` shows a success or canceled toast based on `mSelect` and always finishes, so the
 * activity never stays in the background. `onResume` makes sure the shared system manager exists,
 * requesting a task restart if it cannot be rebuilt, and registers for forced exit.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public class TDMBCapture extends Activity implements DMBSystemManager.OnForceToExitListener
{
	private static final String TAG = "TDMBCapture";
	
	/**
	 * Becomes true only after a successful move and save; `onPause` uses it to pick the toast.
	 */
	private boolean mSelect = false;
	private String mNewName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tdmb_capture);
		DMBSystemManager.disableRecentAppDialog(this);
		
		// A fatal restart is pending, so this screen closes without setting up its views.
		if (TDMB.needRestartTask()) 
		{
			finish();
	        return;
	    }
		
		// The target name comes from the "newFileName" extra; with no extras,
		// `DMBContext.makeContentsName(0)` produces one.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			mNewName = extras.getString("newFileName");
		else
			mNewName = DMBContext.makeContentsName(0);
		
		ImageView capture1 = (ImageView)findViewById(R.id.capture_button1);
		capture1.setImageDrawable(Drawable.createFromPath("/data/mdtv/tdmb/tmp/capture_0.jpg"));
		capture1.setSelected(false);
		capture1.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Acts on `ACTION_DOWN`. It returns false, so the event is not marked as consumed.
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					String retName = DMBContentsBoxDBManager.moveCapturedFile("capture_0.jpg", mNewName);
					// A null name means the move failed; nothing is recorded, the activity still
					// finishes, and `onPause` shows the canceled toast.
					if(retName != null)
					{
						DMBContentsBoxDBManager.saveCapturedFile(TDMBCapture.this, retName);
						mSelect = true;
					}
					
					TDMBCapture.this.finish();
				}
				return false;
			}
		});

		ImageView capture2 = (ImageView)findViewById(R.id.capture_button2);
		capture2.setImageDrawable(Drawable.createFromPath("/data/mdtv/tdmb/tmp/capture_1.jpg"));
		capture2.setSelected(false);
		capture2.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					String retName = DMBContentsBoxDBManager.moveCapturedFile("capture_1.jpg", mNewName);
					if(retName != null)
					{
						DMBContentsBoxDBManager.saveCapturedFile(TDMBCapture.this, retName);
						mSelect = true;
					}
					
					TDMBCapture.this.finish();
				}
				return false;
			}
		});	
		
		ImageView capture3 = (ImageView)findViewById(R.id.capture_button3);
		capture3.setImageDrawable(Drawable.createFromPath("/data/mdtv/tdmb/tmp/capture_2.jpg"));
		capture3.setSelected(false);
		capture3.setOnTouchListener(new View.OnTouchListener()
		{			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					String retName = DMBContentsBoxDBManager.moveCapturedFile("capture_2.jpg", mNewName);
					if(retName != null)
					{
						DMBContentsBoxDBManager.saveCapturedFile(TDMBCapture.this, retName);
						mSelect = true;
					}
					
					TDMBCapture.this.finish();
				}
				return false;
			}
		});	
	}


	@Override
	protected void onPause()
	{
		if(mSelect)
			Toast.makeText(this, getResources().getString(R.string.capturing_success), Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, getResources().getString(R.string.capturing_canceled), Toast.LENGTH_SHORT).show();
		
		super.onPause();

		// Finishing here closes the picker whenever it loses the foreground, including when it is
		// covered or the Home key is pressed.
		finish();
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		
		DMBSystemManager.refreshBrightness(this);	
		
		// If the shared manager is missing and cannot be rebuilt, the task restart is requested
		// and the listener is not registered.
		if (TDMB.validateSystemManager(getApplicationContext()) == false)
		{
			TDMB.restartTask(this);
			return;
		}
		
		if(TDMB.systemMgr.isFinishingApplication())
			finish();
		
		TDMB.systemMgr.setOnForceToExitListener(this);	
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Keys that `DMBSystemManager.isBlockedKey` reports are consumed here and never reach the
		// activity.
		if(DMBSystemManager.isBlockedKey(event.getKeyCode(), 0))
		{
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	
	@Override
	public boolean onForceToExit()
	{
		GLog.e(TAG, "onForceToExit()");

		boolean ret = false;
		
		// The activity finishes only when it has window focus; the return value tells the caller
		// whether it exited.
		if(hasWindowFocus())
		{
			finish();
			ret = true;
		}
		
		return ret;
	}
}
