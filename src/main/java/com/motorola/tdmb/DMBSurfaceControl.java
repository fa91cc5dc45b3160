/*
 * Hands a SurfaceHolder to TDMB.helper, retrying once a second until the helper accepts it or five
 * attempts have been made. setSurface counts each attempt; on a non-zero helper result it posts a
 * delayed message that calls setSurface again with the saved holder, and on success it sets the
 * init flag and notifies the listener. reset clears the holder, flag and count, and
 * cancelAllInProgress drops a queued retry. The flag and the count change only through two
 * synchronized command methods.
 */
package com.motorola.tdmb;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

public class DMBSurfaceControl {

	public static final int STATE_CHECK = 0;
	public static final int STATE_SET = 1;
	
	private static final String TAG = "DMBSurfaceControl";
	
	private final int MAX_RETRIAL = 5; 
	
	private final int RETRY_COUNT_INIT = 0;
	private final int RETRY_COUNT_GET = 1;
	private final int RETRY_COUNT_INC = 2;
	
	private final int MSG_SURFACE_RECREATE = 0;
	private final int RETRY_WAIT_INTERVAL = 1000;
	private OnSurfaceControlListener mListener = null;
	
	private boolean mIsSurfaceInit;
	private SurfaceHolder holder;
	private int mSurfaceRecreateCount;
	
	private Handler mRetryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_SURFACE_RECREATE:
				// Skips this run while another retry is still queued, so stacked messages lead to
				// a single attempt.
				if (mRetryHandler.hasMessages(MSG_SURFACE_RECREATE)) {
					break;
				}
				if (holder != null) {
					setSurface(holder); 
				}
				break;
			default:
				break;
			}
		}
	};
	
	public DMBSurfaceControl() {
		super();
		
		GLog.e(TAG, "DMBSurfaceViewControl object is created.");

		mIsSurfaceInit = false;
		mSurfaceRecreateCount = 0;
		holder = null;
	}
	
	public void reset() {
		holder = null;
		manageState(STATE_SET, false);
		manageRecreateCount(RETRY_COUNT_INIT);
	}	

	public boolean setSurface(SurfaceHolder surfaceHolder) {
		
		boolean retValue = false;
		
		if (surfaceHolder == null) {
			GLog.e(TAG, "setSurface(null)!");
		}
		else {
			holder = surfaceHolder;
			
			if (false == TDMB.validateHelper()) {
				GLog.e(TAG, "setSurface() - helper object is null!");
			}
			else if (manageRecreateCount(RETRY_COUNT_INC) > MAX_RETRIAL) {
				GLog.e(TAG, "setSurface() - reach to maximum trial limit!");
			}			
			else {
				if (TDMB.helper.setSurface(surfaceHolder) == 0) {
					retValue = true;
					manageState(STATE_SET, true);
					if (mListener != null) {
						mListener.onSetSurfaceComplete();
					}
					GLog.d(TAG, "setSurface() returns true");
				}else {
					
					// A non-zero helper result queues a retry in 1000 ms, and this call still
					// returns false.
					mRetryHandler.sendMessageDelayed(mRetryHandler.obtainMessage(MSG_SURFACE_RECREATE), RETRY_WAIT_INTERVAL);
					GLog.d(TAG, "queuing setSurface() to retry reopen overlay");
				}
			}
		}
		
		return retValue;
	}
	
	public void releaseSurface() {
		GLog.d(TAG, "releaseSurface()");
		
		if (false == TDMB.validateHelper()) {
			GLog.e(TAG, "releaseSurface() - helper object is null!");
		}
		else {
			TDMB.helper.releaseSurface();
		}
	}
	
	public void cancelAllInProgress() {
		if (mRetryHandler.hasMessages(MSG_SURFACE_RECREATE)) {
			mRetryHandler.removeMessages(MSG_SURFACE_RECREATE);
		}
	}
	
	public boolean isSurfaceViewInit() {
		// True once a surface has been accepted; construction and reset leave it false.
		return manageState(STATE_CHECK, true);
	}
	
	public void setOnSurfaceControlListener(OnSurfaceControlListener listener) {
		if(listener != null)
			mListener = listener;
	}
	
	public interface OnSurfaceControlListener {
		public void onSetSurfaceComplete();
	}
	
	/**
	 * STATE_CHECK reports whether the flag equals arg; STATE_SET stores arg and returns it.
	 */
	private synchronized boolean manageState(int command, boolean arg) {
		boolean retValue = false;
		
		switch(command) {
		case STATE_CHECK:
			if(mIsSurfaceInit == arg)
				retValue = true;
			break;
		case STATE_SET:
			mIsSurfaceInit = arg;
			retValue = arg;
			break;
		default:
			GLog.e(TAG, "manageState(" + command + ", " + arg + ") - invalid command!");
			return retValue;
		}
		GLog.d(TAG, "manageState(" + command + ", " + arg + ") returns " + retValue);
		
		return retValue;
	}
	
	private synchronized int manageRecreateCount(int command) {
		// The default is one over the limit, so an unknown command reads as retries exhausted.
		int retValue = MAX_RETRIAL + 1;
		
		switch(command) {
		case RETRY_COUNT_INIT:
			retValue = 0;
			mSurfaceRecreateCount = retValue;
			break;
		case RETRY_COUNT_GET:
			retValue = mSurfaceRecreateCount;
			break;
		case RETRY_COUNT_INC:
			retValue = ++mSurfaceRecreateCount;
			break;
		default:
			GLog.d(TAG, "manageRecreateCount(" + command + ") - invalid command!");
			return retValue;
		}
		GLog.d(TAG, "manageRecreateCount(" + command + ") returns " + retValue);
		return retValue;
	}
}
