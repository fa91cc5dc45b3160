/*
 * Full-screen player for a locally stored stream file through the shared `TDMB.helper`. Playback
 * is driven by the surface life cycle. `surfaceCreated` hands the surface to the helper and, when
 * the helper reports `PST_READY`, starts local playback and toasts the file name.
 * `surfaceDestroyed` stops local playback unless the helper is ready or `bFullScreen` is set, then
 * releases the surface. With `mIsOnAir` at its initial false, the file played is "/data/Video.ts".
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

//---------------------------------------------------------------------------------------
public class TDMBContentsPlayer extends Activity implements SurfaceHolder.Callback
//---------------------------------------------------------------------------------------
{
	private static final String TAG = "[TDMB]"+"UI_APP";

	
	private boolean _bsurface_init = false;
	private boolean bplaying = false;
	private boolean mIsOnAir = false;
	private boolean bFullScreen = false;
	private SurfaceView surfaceview = null;
	private SurfaceHolder holder = null;
	/**
	 * Bare file name; `onCreate` prefixes "/data/" when not on air.
	 */
	private String mFileName = "Video.ts";

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tdmb_contentsplayer);		
		GLog.d(TAG, "[TDMBContentsPlayer]onCreate");		
		DMBSystemManager.disableRecentAppDialog(this);
				
		surfaceview = (SurfaceView)findViewById(R.id.Contents_FullScreen);
		holder = surfaceview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);		
		
		if(TDMB.helper != null)
		{
		}
		
		if(mIsOnAir == false)
		{
			mFileName = "/data/" + mFileName;
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch(keyCode)		
		{
		case KeyEvent.KEYCODE_BACK:
			{
			GLog.d(TAG, "onKeyDown");
				// The surface is released only when `_bsurface_init` is set; the key is still
				// passed to `super`, so Back keeps its usual behavior.
				if(_bsurface_init)
					_release_surface();
				} 
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if(DMBSystemManager.isBlockedKey(event.getKeyCode(), 0))
		{
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	
	private boolean StartVideoPlay()
	{
		boolean result = true;
		
		// Stays -1 unless a local play is attempted, so the on-air case reports failure.
		int nRet = -1;		
		
		if(mIsOnAir == false)
		{
			GLog.d(TAG, ">>>>>>>>>>>>>>> TDMB.helper.PlayLocalFile" + mFileName);
			
			nRet = TDMB.helper.localPlay(mFileName); 
		}
		

		// A `localPlay` result of 0 means success; any other value returns false without a toast.
		if(nRet == 0)
		{
	        GLog.d(TAG, ">>>>>>>>StartVideoPlay() OK");
			bplaying = true;
			DisplayChannelInfo();
		}
		else
		{
			result = false;
		}

		return result;
	}
	

	private void DisplayChannelInfo()
	{
		String info ="";
		
		if(mIsOnAir == false)
			info = mFileName;

		Toast tos = Toast.makeText(this, info, Toast.LENGTH_SHORT);
		tos.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		tos.show();
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		GLog.d(TAG, "[full] TDMBContentsPlayer::surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		
		GLog.d(TAG, ">>>>>Contents Player surfaceDestroyed");

		// When `bFullScreen` is set, the stop is skipped once and the flag is reset; the surface
		// is released in both cases.
		if(bFullScreen == false)
		{
			GLog.d(TAG, ">>>>>>>>>>> surfaceDestroyed OK");
			if(TDMB.helper.airIsStatus(TDMBServiceHelper.PST_READY) == false)
				TDMB.helper.localStop();
		}
		else
			bFullScreen = false;
		
		TDMB.helper.releaseSurface();

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{

		GLog.d(TAG, ">>>>>>Contents Player surfaceCreated");
		
		TDMB.helper.setSurface(surfaceHolder);

		// Playback starts only when the helper reports `PST_READY`; otherwise the surface is
		// handed over with nothing played.
		if(TDMB.helper.airIsStatus(TDMBServiceHelper.PST_READY) == true)
		{
			GLog.d(TAG, ">>>>>> StartContentsPlay");
			StartVideoPlay();
		}

		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	
		GLog.d(TAG, "[full] onDestory");
	}
	
	
	private void _release_surface()
	{
		TDMB.helper.releaseSurface();
	
		_bsurface_init = false;
	}

}
