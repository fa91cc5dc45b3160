/*
 * Plays one recorded file from local storage through the shared TDMB.helper, drawing onto a
 * SurfaceView and adding a seek bar, a play/pause button, a three-frame screen capture and a
 * details dialog. Playback is driven by the surface life cycle: surfaceCreated hands the holder to
 * mSurfaceCtrl, its completion arrives in onSetSurfaceComplete, and doActionAfterSurfaceCreated
 * then carries out whatever actionOnStart holds. surfaceDestroyed reads actionOnStop to decide
 * whether to stop or pause, and records in actionOnStart what the next surface should do. Helper
 * callbacks and timers post messages to mPlayHandler, which polls the play position every PERIOD
 * ms while playing. Almost every helper call first goes through TDMB.validateHelper and calls
 * TDMB.restartTask instead when that fails.
 */
package com.motorola.tdmb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Besides the surface and touch callbacks, it also acts as the helper's local-play and capture
 * listener, as the system manager's force-exit listener, and as the Runnable that decodes captured
 * frames once a capture finishes.
 */
public class DMBContentsBoxVideoPlayer 
extends Activity 
implements SurfaceHolder.Callback ,
           DMBService.OnLocalPlayListener,
           DMBService.OnCaptureListener,
           DMBSystemManager.OnForceToExitListener,
           DMBSurfaceControl.OnSurfaceControlListener,
           View.OnTouchListener,
           Runnable
{
	public static final String TAG = "DMBContentsBoxVideoPlayer";
	
	private SurfaceHolder holder;         
	/**
	 * Does the asynchronous surface setup; when setSurface finishes, it calls back
	 * onSetSurfaceComplete. Its isSurfaceViewInit state gates the redraw of the last frame and the
	 * release of the surface.
	 */
	private DMBSurfaceControl mSurfaceCtrl;
	
	private SeekBar seekbar;
	private ImageButton control;
	private SurfaceView surfaceview;
	private ImageView firstFrame;
	
	private View mProgressBar;
	private View mCaptureBar;
	private TextView currentTime;
	/**
	 * The array length is the compile-time constant CAPTURE_CNT, so it is already known here even
	 * though CAPTURE_CNT is declared further down. onCreate fills the slots from three layout ids
	 * and tags each slot with its index.
	 */
	private DMBCaptureView[] captureViews = new DMBCaptureView[CAPTURE_CNT];
		
	/**
	 * Read from the "type" intent extra. Comparing it with DMBContentsBoxDB.TYPE_AUDIO chooses the
	 * placeholder image and whether capture is offered.
	 */
	private int nType = 0;
	/**
	 * Total length in ms as reported by localGetPlayingTime. duration holds the same value as a
	 * float, so progress and seek conversions divide in floating point.
	 */
	private int totalms;
	/**
	 * Passed to showDetails when the detail icon is clicked.
	 */
	private int db_pos;           // index of the file in the db
	private String mFileName = "";
	private String mImageName = "";
	
	public static final int CAPTURE_CNT = 3;
	
    private static final int MSG_PLAY_STARTED = 0;
    private static final int MSG_PLAY_COMPLETED = 1;
	private static final int MSG_PLAY_COMPLETED_EXIT = 2;
	private static final int MSG_PLAY_PROGRESS = 3;
	private static final int MSG_DISPLAY_LATEST = 4;
	private static final int MSG_SURFACE_CREATED = 5;
	
	private static final String IMAGE_FORMAT = ".jpg";
	private static final String CAPTURE_FORMAT = "capture_";
	
	private static final String LOCAL_SAVED_POS = "LOCAL_SAVED_POS";
	
    /**
     * The last seek-bar progress set by the user's finger, in seek-bar units. onStopTrackingTouch
     * turns it into milliseconds.
     */
    private int seekDestination = 0;
    private float duration;
    /**
     * A seek-bar progress value, not milliseconds. It is restored from saved state, and when it is
     * above zero, onLocalPlayStarted seeks to it.
     */
    private int lastPosition = 0;
    private int seekMax = 0;
    /**
     * Interval, in ms, for the progress poll, the resume delay, the focus retry and the deferred
     * redraw of the last frame.
     */
    private final int PERIOD = 250;
    /**
     * Set by run() when captured frames are shown. The thread started on each capture click waits
     * for it and then clears it.
     */
    private volatile boolean captureCompleted = false;
    
    public final int ACTION_NONE = 0;
    public final int ACTION_PLAY = 1;
    public final int ACTION_STOP = 2;
    public final int ACTION_PAUSE = 3;
    public final int ACTION_RESUME = 4;
    /**
     * Consumed by doActionAfterSurfaceCreated. It starts as ACTION_PLAY so that the first usable
     * surface begins playback, and it is reset to ACTION_NONE once acted on.
     */
    private int actionOnStart = ACTION_PLAY;
    /**
     * Read by surfaceDestroyed. onResume and the incoming-call broadcast set it to ACTION_PAUSE;
     * the back key sets ACTION_STOP.
     */
    private int actionOnStop = ACTION_PAUSE;
    
    private BroadcastReceiver mInteractionReceiver = null;
    private IntentFilter mInteractionIntentFilter = null;
    
    
    private BroadcastReceiver mScreenReceiver = null;
    private IntentFilter mScreenIntentFilter = null;
	
	private AudioManager mAudioMgr = null;
	
	@Override
	public boolean onTouch(View v, MotionEvent evt) {
		GLog.e(TAG, "onTouch()");
        boolean handled = false;
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            if (v.getId() == surfaceview.getId()) {
                toggleVisibilityProgressBar();
                handled = true;
            } 
        }
        return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	GLog.e(TAG, "DMBContentsBoxVideoPlayer::onCreate()");
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	Window window = getWindow();
    	if (window != null) {
    		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	setContentView(R.layout.movie_views);
    	DMBSystemManager.disableRecentAppDialog(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// Checked before any extras are read or views are looked up, so a finished instance sets
		// up nothing.
		if (TDMB.needRestartTask() == true)
		{
			finish();
			return;
		}
    	
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	nType = extras.getInt("type");
            mFileName = extras.getString("filePath");
            db_pos = extras.getInt("pos"); 
        }

        // On failure this returns before any views, listeners or receivers are set up, and leaves
        // the rest to the restarted task.
        if (TDMB.validateHelper() == false)
        {
        	TDMB.restartTask(this);
        	return;
        }
        
        // Calls airStop unless the helper already reports PST_READY, before the local file is
        // queried and played.
        if (TDMB.helper.airIsStatus(TDMBServiceHelper.PST_READY) == false)
        	TDMB.helper.airStop();
        
        totalms = TDMB.helper.localGetPlayingTime(mFileName);
        duration = totalms;
               
        mProgressBar = findViewById(R.id.progressBar);
        mCaptureBar = findViewById(R.id.captureBar);
    	currentTime = (TextView)findViewById(R.id.currentTime);
        seekbar = (SeekBar)findViewById(R.id.seek);
        // Read once. Every conversion between milliseconds and seek-bar units in this class uses
        // this value.
        seekMax = seekbar.getMax();
        seekbar.setOnSeekBarChangeListener(seekBarChangeListener);
        surfaceview = (SurfaceView)findViewById(R.id.surface);
        surfaceview.setOnTouchListener(this);
        firstFrame = (ImageView)findViewById(R.id.firstFrame);
        
        // Audio gets a fixed drawable. Video gets the thumbnail whose path getImagePath derives
        // from the file name, and that image stays visible until MSG_PLAY_STARTED hides it.
        if (nType == DMBContentsBoxDB.TYPE_AUDIO) {
        	firstFrame.setImageResource(R.drawable.tdmb_radio_default_plyer);
        } else {
        	firstFrame.setImageBitmap(BitmapFactory.decodeFile(getImagePath(mFileName)));
        }
                
        mSurfaceCtrl = new DMBSurfaceControl();
        mSurfaceCtrl.setOnSurfaceControlListener(this);
        
        holder = surfaceview.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces have their content supplied by the producer rather than drawn by
        // the view.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        control = (ImageButton)findViewById(R.id.control);
        control.setOnClickListener(controlClickListener);
        
        initLocalVideo();
        // Ensures that the first completed surface setup starts playback from the beginning, or
        // from a restored position.
        setActionOnStart(ACTION_PLAY);
        
        ImageButton capture = (ImageButton) findViewById(R.id.capture);   // findViewById - find a view that was identified by the id attribute from the XML that was processed
        capture.setOnClickListener(captureClickListener);   
        if (nType == DMBContentsBoxDB.TYPE_AUDIO) {
        	capture.setVisibility(View.INVISIBLE);
        	firstFrame.setVisibility(View.VISIBLE);
        }
        
        // When DMBContext reports no free capture space, the capture button is hidden whatever the
        // media type.
        if (DMBContext.getCaptureFreeSpace() == 0) {
        	capture.setVisibility(View.INVISIBLE);
        }
    
    	captureViews[0] = (DMBCaptureView) findViewById(R.id.capture0);
    	captureViews[1] = (DMBCaptureView) findViewById(R.id.capture1);
    	captureViews[2] = (DMBCaptureView) findViewById(R.id.capture2);
        
        // setHandler reads these tags back to rebuild the name of the captured file for the
        // clicked thumbnail.
        for(int i = 0; i < captureViews.length; i++) {
        	captureViews[i].setTag(i);
        }
        
        findViewById(R.id.bottom_detail_icon).setOnClickListener(detailClickListener);
        
        // The interaction receiver is registered here and again in every onResume, and is
        // unregistered in onStop. The screen receiver stays registered until onDestroy.
        interactionReceive();
        screenReceive();
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// The restored value is the seek-bar progress saved by onSaveInstanceState. A missing key
    	// gives 0, which means play from the start.
    	lastPosition = savedInstanceState.getInt(LOCAL_SAVED_POS, 0);
    	GLog.e(TAG, "DMBContentsBoxVideoPlayer::onRestoreInstanceState() - " + lastPosition);
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
    protected void onResume() {
        GLog.e(TAG, "DMBContentsBoxVideoPlayer::onResume()");
        
        DMBSystemManager.refreshBrightness(this);
        TDMB.registerSleepExitReceiver(this);

        // Undoes the mute applied by the alarm broadcast when the user comes back.
        if (DMBSystemManager.isVolumeMuted()) {
        	DMBSystemManager.muteVolume(this, false);
        }
        
        // super.onResume is still called before restarting, because Activity requires it on every
        // path out of this method.
        if (TDMB.validateSystemManager(getApplicationContext()) == false) {
        	super.onResume();
        	TDMB.restartTask(this);
        	return;
        }
        if (TDMB.systemMgr.isFinishingApplication()) {
        	finish();
        }
        TDMB.systemMgr.setOnForceToExitListener(this);
        
        if (TDMB.validateHelper() == false) {
        	super.onResume();
        	TDMB.restartTask(this);
        	return;
        }
        
        // Listeners are registered again on every resume, so helper callbacks reach the instance
        // that is currently in the foreground.
        TDMB.helper.setOnLocalPlayListener(this);
        TDMB.helper.setOnCaptureListener(this);

        registerReceiver(mInteractionReceiver, mInteractionIntentFilter);

        // Resets the behaviour to pause on leaving, so the next surfaceDestroyed pauses and later
        // resumes unless the back key sets ACTION_STOP.
        setActionOnStop(ACTION_PAUSE);
        
        mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If another app is playing music, a pause command is broadcast to the music service so
        // the two do not play together.
        if (mAudioMgr.isMusicActive() == true) {
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            sendBroadcast(intent);
        }
        super.onResume();
    }
    
    
	@Override
    protected void onPause() {
        GLog.e(TAG, "DMBContentsBoxVideoPlayer::onPause()");
        // Stops the focus-check retry loop and any redraw of the last frame that is still pending
        // while in the background.
        mFocusCheckHandler.removeCallbacks(mFocusCheckThread);
        mPlayHandler.removeMessages(MSG_DISPLAY_LATEST);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Saves the seek-bar progress rather than milliseconds. For example, with seekMax 1000 and
    	// progress 250 on a 120000 ms file, onLocalPlayStarted later seeks to 30000 ms.
    	lastPosition = 0;
    	if (seekbar != null) lastPosition = seekbar.getProgress();
    	outState.putInt(LOCAL_SAVED_POS, lastPosition);
    	GLog.e(TAG, "DMBContentsBoxVideoPlayer::onSaveInstanceState() - " + lastPosition);
    	super.onSaveInstanceState(outState);
    }
    
    /**
     * Clears the poll, completion and start messages. MSG_DISPLAY_LATEST and MSG_SURFACE_CREATED
     * are removed separately by their callers.
     */
    private void removeAllPlayMessages() {
    	mPlayHandler.removeMessages(MSG_PLAY_PROGRESS);
    	mPlayHandler.removeMessages(MSG_PLAY_COMPLETED_EXIT);
    	mPlayHandler.removeMessages(MSG_PLAY_COMPLETED);
    	mPlayHandler.removeMessages(MSG_PLAY_STARTED);
    }
    
    @Override
    protected void onStop() {
        GLog.e(TAG, "DMBContentsBoxVideoPlayer::onStop() - " + actionOnStop);
        if (DMBSystemManager.isVolumeMuted()) {
        	DMBSystemManager.muteVolume(this, false);
        }
        // Cancels surface work still in flight and drops queued messages, so nothing touches the
        // views or the helper after the activity is hidden.
        mSurfaceCtrl.cancelAllInProgress();
        // Pairs with the registration in onResume.
        unregisterReceiver(mInteractionReceiver);
        removeAllPlayMessages();
        mPlayHandler.removeMessages(MSG_SURFACE_CREATED);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        GLog.e(TAG, "DMBContentsBoxVideoPlayer::onDestroy()");
        // The null check covers an instance that finished in onCreate before screenReceive ran.
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
        }
        super.onDestroy();
    }
    
    private void initLocalVideo() {
    	GLog.w(TAG, "initLocalVideo()");
    	// Stops any progress poll and shows the play icon. This is the idle state before the first
    	// surface arrives.
    	mPlayHandler.removeMessages(MSG_PLAY_PROGRESS);
    	control.setImageResource(R.drawable.ic_vplay);
    }
    
	/**
	 * Returns true only when localPlay returns 0; on success it shows the control bar and the
	 * pause icon. It does not post MSG_PLAY_PROGRESS itself: doActionAfterSurfaceCreated or
	 * onLocalPlayStarted starts polling.
	 */
	private boolean startLocalVideo() {
		GLog.w(TAG, "startLocalVideo()");
		
		if (TDMB.validateHelper() == false) {
        	TDMB.restartTask(this);
        } else if (TDMB.helper.localPlay(mFileName) == 0) {
        	toggleVisibilityProgressBar(true);
        	control.setImageResource(R.drawable.ic_vpause);
        	return true;
        }
    
        return false;
    }
	
	/**
	 * On success the poll is stopped so the bar freezes at the paused position, and the icon
	 * switches to play.
	 */
	private boolean pauseLocalVideo() {
	    GLog.w(TAG, "pauseLocalVideo()");
	    
	    if (TDMB.validateHelper() == false) {
        	TDMB.restartTask(this);
        } else if (TDMB.helper.localPause() == 0) {
    		mPlayHandler.removeMessages(MSG_PLAY_PROGRESS);
    		control.setImageResource(R.drawable.ic_vplay);
    		return true;
    	}
	    
		return false;
	}
	
	/**
	 * On success polling restarts after one PERIOD rather than at once.
	 */
	private boolean resumeLocalVideo() {
		GLog.w(TAG, "resumeLocalVideo()");
		
		if (TDMB.validateHelper() == false) {
        	TDMB.restartTask(this);
        } else if (TDMB.helper.localResume() == 0) {
    		mPlayHandler.sendMessageDelayed(mPlayHandler.obtainMessage(MSG_PLAY_PROGRESS), PERIOD);
    		control.setImageResource(R.drawable.ic_vpause);
    		return true;
    	}
		
		return false;		
	}
	
	/**
	 * The result of localStop is not checked, so this returns true whenever the helper is valid.
	 */
	private boolean stopLocalVideo() {
		
		if (TDMB.validateHelper() == false) {
        	TDMB.restartTask(this);
        	return false;
         }

		TDMB.helper.localStop();
		mPlayHandler.removeMessages(MSG_PLAY_PROGRESS);
		control.setImageResource(R.drawable.ic_vplay);
		return true;
	}
	
	/**
	 * Asks the helper to draw the last decoded frame again. It is used when a paused file gets a
	 * new surface, and at completion.
	 */
	private void displayLatestFrame() {
		
		if (TDMB.validateHelper() == false) {
        	TDMB.restartTask(this);
        } else {
        	TDMB.helper.localDisplayLastFrame();
        }
	}
	
	/**
	 * An invalid helper also returns false, so callers treat it as "not in that state".
	 */
	private boolean checkLocalVideoStatus(int status) {
		
		if (TDMB.validateHelper() == false) {
        	TDMB.restartTask(this);
        	return false;
        }
		
		return TDMB.helper.localIsStatus(status);
	}
	    
	private void setActionOnStart(int action) {
		GLog.i(TAG, "setActionOnStart: " + actionOnStart + " -> " + action);
		actionOnStart = action;
	}
	
	private boolean isActionOnStart(int action) {
		GLog.i(TAG, "isActionOnStart: check " + action + " on " + actionOnStart);
		return actionOnStart == action;
	}
	
	private void setActionOnStop(int action) {
		GLog.i(TAG, "setActionOnStop: " + actionOnStop + " -> " + action);
		actionOnStop = action;
	}
	
	private boolean isActionOnStop(int action) {
		GLog.i(TAG, "isActionOnStop: check" + action + " on " + actionOnStop);
		return actionOnStop == action;
	}
	
	/**
	 * Clamps the time to the total and scales it to seek-bar units. For example, 45000 ms of
	 * 180000 with seekMax 1000 gives 250. The label shows both times through stringForTime.
	 */
	private void setProgressBar(int currentMSec, int totalMSec, float fTotalMSec)
	{		
		int nCurrentPos = currentMSec;
		if (currentMSec > totalMSec) nCurrentPos = totalMSec;
		
    	int nSetVal = (int) (nCurrentPos / fTotalMSec * seekMax);
        seekbar.setProgress(nSetVal);

    	currentTime.setText(" " + DMBContentsBoxVideoUtil.stringForTime(nCurrentPos) + " / " + DMBContentsBoxVideoUtil.stringForTime(totalMSec) + " ");
	}
	    
	/**
	 * Created during field initialisation, so it uses the looper of the thread that builds the
	 * activity. Helper callbacks post here to move work onto that thread.
	 */
	private Handler mPlayHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
            {
            // Reads the helper's timestamp and re-posts itself every PERIOD. The loop ends only
            // when MSG_PLAY_PROGRESS is removed by pause, stop, touch tracking, completion, onStop
            // or the surface release.
            case MSG_PLAY_PROGRESS:
            	{
            		if (TDMB.validateHelper() == false) {
                    	TDMB.restartTask(DMBContentsBoxVideoPlayer.this);
                    	return;
                    }
            		
            		int currentms = TDMB.helper.localGetTimeStamp();
            		setProgressBar(currentms, totalms, duration);
            		mPlayHandler.sendMessageDelayed(mPlayHandler.obtainMessage(MSG_PLAY_PROGRESS), PERIOD);
            	}
                break; 
            // Stops polling, redraws the last frame and pins the bar at 100%. After 300 ms,
            // MSG_PLAY_COMPLETED_EXIT stops the helper and finishes the activity.
            case MSG_PLAY_COMPLETED:
            	{
            		mPlayHandler.removeMessages(MSG_PLAY_PROGRESS);
            		displayLatestFrame();
            		
            		int currentms = totalms;
            		setProgressBar(currentms, totalms, duration);
            		mPlayHandler.sendMessageDelayed(mPlayHandler.obtainMessage(MSG_PLAY_COMPLETED_EXIT), 300);
            	}
            	break;
            case MSG_PLAY_COMPLETED_EXIT:
            	{
            		stopLocalVideo();                                              
            		finish();
            	}
            	break;
            case MSG_PLAY_STARTED:
            	{
            		// Hides the thumbnail once video frames are arriving. For audio the radio
            		// image stays visible.
            		if (nType != DMBContentsBoxDB.TYPE_AUDIO)
            			firstFrame.setVisibility(View.INVISIBLE);
                		
            	}
            	break;
            case MSG_DISPLAY_LATEST:
            	{
            		displayLatestFrame();
                }
            	break;
            case MSG_SURFACE_CREATED:
            	{
            		// Acts only on the last of several queued MSG_SURFACE_CREATED messages, so a
            		// burst of surface completions runs doActionAfterSurfaceCreated once.
            		if (!mPlayHandler.hasMessages(MSG_SURFACE_CREATED)) {
            			doActionAfterSurfaceCreated();
            		}
            	}
            	break;
            default:
                break;
            }
        }
    };
	
	/**
	 * Every branch that acts resets actionOnStart to ACTION_NONE, so a later surface does not
	 * replay it. With ACTION_PLAY and no saved position, polling starts right away; otherwise
	 * onLocalPlayStarted starts it after seeking. For ACTION_NONE while paused, the focus check is
	 * started so the paused frame reappears.
	 */
	private void doActionAfterSurfaceCreated() {
		if (isActionOnStart(ACTION_RESUME)) {
			resumeLocalVideo();
			setActionOnStart(ACTION_NONE);
		} else if (isActionOnStart(ACTION_PLAY)) {
			startLocalVideo();
			setActionOnStart(ACTION_NONE);
			if (lastPosition == 0) mPlayHandler.sendMessage(mPlayHandler.obtainMessage(MSG_PLAY_PROGRESS));
        } else if (isActionOnStart(ACTION_NONE) && checkLocalVideoStatus(TDMBServiceHelper.PST_PLAY_PAUSE)) {
        	GLog.e(TAG, "doActionAfterSurfaceCreated()");
        	mFocusCheckHandler.removeCallbacks(mFocusCheckThread);
        	mFocusCheckHandler.post(mFocusCheckThread);
        }
	}
	
    /**
     * Only used to post mFocusCheckThread and to remove it again. No messages are handled.
     */
    private Handler mFocusCheckHandler = new Handler() {
        public void handleMessage(Message msg) {
        	
        }
    };
    
    private Runnable mFocusCheckThread = new Runnable() {
    	// While the window lacks focus, this retries every PERIOD. Once the window has focus, if
    	// the surface is initialised, no start action is pending and playback is paused, it asks
    	// for a redraw of the last frame after one PERIOD; otherwise the loop just ends.
    	public synchronized void run() {
    		GLog.e(TAG, "focus=" + hasWindowFocus() + ", init=" + mSurfaceCtrl.isSurfaceViewInit() + ", ACTION_NONE=" + isActionOnStart(ACTION_NONE));
    		if (hasWindowFocus() == false) {
    			mFocusCheckHandler.postDelayed(mFocusCheckThread, PERIOD);
    		} else if (mSurfaceCtrl.isSurfaceViewInit() && isActionOnStart(ACTION_NONE) && checkLocalVideoStatus(TDMBServiceHelper.PST_PLAY_PAUSE)) {
    			mPlayHandler.sendMessageDelayed(mPlayHandler.obtainMessage(MSG_DISPLAY_LATEST), PERIOD);
    		}
    	}
    };
    
    /**
     * Reached from both surfaceDestroyed and the back key, so it can run twice. The
     * isSurfaceViewInit guard keeps releaseSurface to the first run. Clearing mDecodeHandler drops
     * a pending decode of captured frames.
     */
    private void _release_surface() {
    	if (mSurfaceCtrl.isSurfaceViewInit()) mSurfaceCtrl.releaseSurface();
        
        mPlayHandler.removeMessages(MSG_PLAY_PROGRESS);
        
        mDecodeHandler.removeCallbacksAndMessages(null);
        
        mSurfaceCtrl.reset();
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    	GLog.e(TAG, "surfaceChanged()");
    	
    }
    
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
    	GLog.w(TAG, "DMBContentsBoxVideoPlayer::surfaceCreated()");
    	
    	// reset clears the previous surface state before the new holder is handed over; completion
    	// comes back through onSetSurfaceComplete.
    	mSurfaceCtrl.reset();
    	mSurfaceCtrl.setSurface(surfaceholder);
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    	GLog.w(TAG, "DMBContentsBoxVideoPlayer::surfaceDestroyed()");
		// With ACTION_STOP, playback is stopped unless the helper is already in PST_READY, and the
		// next surface plays from the start.
		if (isActionOnStop(ACTION_STOP)) {
			if (!checkLocalVideoStatus(TDMBServiceHelper.PST_READY)) {
				stopLocalVideo();
				setActionOnStart(ACTION_PLAY);
			}
		} else if (isActionOnStop(ACTION_PAUSE)) {
			if (checkLocalVideoStatus(TDMBServiceHelper.PST_PLAYING)) {
				pauseLocalVideo();
				setActionOnStart(ACTION_RESUME);
			} else {
				setActionOnStart(ACTION_NONE);
			}
		} else {
			setActionOnStart(ACTION_NONE);
		}
		_release_surface();
    }
    
    @Override
    public void onSetSurfaceComplete() {	
    	GLog.w(TAG, "DMBContentsBoxVideoPlayer::onSetSurfaceComplete()");  
    	
    	// Posted instead of acted on, so the work runs on mPlayHandler's thread and repeated
    	// completions collapse in the MSG_SURFACE_CREATED check.
    	mPlayHandler.sendMessage(mPlayHandler.obtainMessage(MSG_SURFACE_CREATED));
    	
    }
    
    @Override
    public void onLocalPlayStarted()
    {
    	GLog.d(TAG, "DMBContentsBoxVideoPlayer::onLocalPlayStarted()");
    	// Restores the saved seek-bar position. For example, with lastPosition 500, seekMax 1000
    	// and duration 200000, nMovePosition is 100000 ms. A result of 0 ms skips the seek, but
    	// polling still starts.
    	if (lastPosition > 0) {
    		float fMovePosition = 0;
            int nMovePosition = 0;
            fMovePosition = (((float) lastPosition /
                    seekMax) * duration);
            nMovePosition = (int) fMovePosition;
            if (nMovePosition > 0) TDMB.helper.localSeek(nMovePosition);
            mPlayHandler.sendMessage(mPlayHandler.obtainMessage(MSG_PLAY_PROGRESS));
    	}
    	mPlayHandler.sendMessage(mPlayHandler.obtainMessage(MSG_PLAY_STARTED));
    }
    
    @Override
    public void onLocalPlayingComplete()
    {
    	GLog.e(TAG, "DMBContentsBoxVideoPlayer::onLocalPlayingComplete()");
    	// Only posts; the completion sequence itself runs in mPlayHandler's thread.
    	mPlayHandler.sendMessage(mPlayHandler.obtainMessage(MSG_PLAY_COMPLETED));
    }
    
    @Override
    public void onCapturingComplete(int nRet, String filename, short cnt)
    {
    	// Ignores the result, name and count arguments and always posts this activity's run(),
    	// which reads the fixed capture file names.
    	mDecodeHandler.post(this);
    }

	private void toggleVisibilityProgressBar() {
	    // Any state other than INVISIBLE, including GONE, is treated as shown and gets hidden.
	    if (mProgressBar.getVisibility() == View.INVISIBLE) {
	        toggleVisibilityProgressBar(true);
	    } else {
	        toggleVisibilityProgressBar(false);
	    }
	}
	
	private void toggleVisibilityProgressBar(boolean visible) {
	    if (visible) {
	        mProgressBar.setVisibility(View.VISIBLE);
	    } else {
	        mProgressBar.setVisibility(View.INVISIBLE);
	    }
	}
	
	/**
	 * An ImageView that draws a light grey stroked border over its image once a bitmap has been
	 * set.
	 */
	public static class DMBCaptureView extends ImageView {
		private Paint mPaint;
		private Rect bounds;

    	private final int WIDTH = 162;
    	private final int HEIGHT = 122;
        private final int STROKE_WIDTH = 3;
        /**
         * Field initialisers run after the ImageView constructor, so getResources is available
         * here.
         */
        private final float density = getResources().getDisplayMetrics().density;

		public DMBCaptureView(Context context) {
			super(context);
			mPaint = new Paint();
		}
		
		public DMBCaptureView(Context context, AttributeSet attrs) {
			super(context, attrs);
			mPaint = new Paint();
		}

		public DMBCaptureView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			mPaint = new Paint();
		}

		@Override
		public void setImageBitmap(Bitmap bm) {
			super.setImageBitmap(bm);

	        mPaint.setColor(0xffdddddd);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeWidth(STROKE_WIDTH);

	        int width = (int) (WIDTH * density);
	        int height = (int) (HEIGHT * density);
	        
	        bounds = new Rect((STROKE_WIDTH - 1) / 2, (STROKE_WIDTH - 1) / 2, width - (STROKE_WIDTH - 1), height - (STROKE_WIDTH - 1));
		}

		/**
		 * The border is drawn over the image after the normal image drawing, once a bitmap has set
		 * its bounds.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
	        if (bounds != null) {
	        	canvas.drawRect(bounds, mPaint);
	        }
		}
	}

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Only user changes are stored. The calls to setProgress from the poll report fromUser
        // false and are ignored.
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            GLog.e(TAG, "onProgressChanged progress=" + progress + ", fromUser=" + fromUser);
            if (fromUser) {
            	seekDestination = progress;
            }
        }
        
        public void onStartTrackingTouch(SeekBar seekBar) {
        	GLog.e(TAG, "onStartTrackingTouch");
        	// Stops polling so the bar does not jump under the user's finger while dragging.
        	mPlayHandler.removeMessages(MSG_PLAY_PROGRESS);
        }
        
        public void onStopTrackingTouch(SeekBar seekBar) {
            GLog.e(TAG, "onStopTrackingTouch");
            float fMovePosition = 0;
            int nMovePosition = 0;
            
            // Turns progress into milliseconds. For example, seekDestination 300 with seekMax 1000
            // on a 60000 ms file gives 18000 ms. Negative results are raised to 0.
            fMovePosition = (((float) seekDestination /
                    seekMax) * duration);
            
            nMovePosition = (int) fMovePosition;
            if (nMovePosition < 0) {
                nMovePosition = 0;
            }

            if (TDMB.validateHelper() == false) {
            	TDMB.restartTask(DMBContentsBoxVideoPlayer.this);
            	return;
            }

            int ret = TDMB.helper.localSeek(nMovePosition);
            // The bar is set to the target only when localSeek returns 0. Polling restarts either
            // way, so the next poll shows the actual position.
            if (ret == 0) {
                seekbar.setProgress(seekDestination);
            }
            mPlayHandler.sendMessageDelayed(mPlayHandler.obtainMessage(MSG_PLAY_PROGRESS), PERIOD);
        }
    };
    
    private View.OnClickListener captureClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // The thread waits until run() sets captureCompleted after the frames are shown, then
            // clears it for the next capture.
            new Thread(new Runnable() {
                public void run() {
                    while (!captureCompleted) {
                    }
                    
                    setCaptureStatus(false);
                }
            }).start();

            // Capture is requested only when DMBContentsBoxDBManager.createDir succeeds. The
            // request asks for CAPTURE_CNT frames under the tmp capture path, and the result
            // arrives in onCapturingComplete.
            if (DMBContentsBoxDBManager.createDir()) {
            	
            	if (TDMB.validateHelper() == false) {
                	TDMB.restartTask(DMBContentsBoxVideoPlayer.this);
                	return;
                }
            	
                TDMB.helper.captureScreen("/data/mdtv/tdmb/tmp/capture", (short)CAPTURE_CNT, 80*2560);
            }
        }
    };
    
    private View.OnClickListener detailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	showDetails(db_pos);
        }
    };
    
    /**
     * Accepts only paths ending in ".ts" that contain a slash and a dot, and maps the base name to
     * a ".tpg" file under the fixed directory. For example, "/a/b/clip.ts" becomes
     * "/data/mdtv/tdmb/clip.tpg". A path with no slash gives lastSlash 0 and returns null.
     */
    private String getImagePath(String videoFilePath) {
    	if (videoFilePath == null) {
    		GLog.e(TAG, "Wrong video file path=null");
    		return null;
    	} else if (!videoFilePath.endsWith(".ts")) {
    		GLog.e(TAG, "Wrong video file path=" + videoFilePath);
    		return null;
    	}
    		
    	int lastSlash = videoFilePath.lastIndexOf('/') + 1;
    	int lastDot = videoFilePath.lastIndexOf('.');
    	if (lastSlash <= 0 || lastDot <= 0) {
    		GLog.e(TAG, "Wrong video file path=" + videoFilePath);
    		return null;
    	}
    		
    	return "/data/mdtv/tdmb/" + videoFilePath.substring(lastSlash, lastDot) + ".tpg";
    }
    
    private Handler mMoveHandler = new Handler() {
    	public void handleMessage(Message msg) 
    	{
    		
    	}
    };
    
    // capturing done
    private Handler mDecodeHandler = new Handler() {
    	// Never handles messages. It only runs posted runnables, and _release_surface clears it.
    	public void handleMessage(Message msg) 
    	{
    		
    	}
    	
    };
    
    /**
     * called after capturing completes; decodes the captured images and shows them
     */
    @Override
    public void run() {
        // Hides the control bar so that the capture thumbnails are not covered.
        toggleVisibilityProgressBar(false);

        Bitmap[] capturelist = new Bitmap[CAPTURE_CNT];
        for(int i = 0; i < capturelist.length; i++) {
            // Stops at the first missing capture file. captureCompleted then stays false, the
            // capture bar stays hidden, and earlier slots keep their new bitmaps.
            if (!new File("/data/mdtv/tdmb/tmp/" + CAPTURE_FORMAT + i + IMAGE_FORMAT).exists()) return;
            capturelist[i] = BitmapFactory.decodeFile("/data/mdtv/tdmb/tmp/" + CAPTURE_FORMAT + i + IMAGE_FORMAT);
            // A frame that fails to decode leaves that slot's previous image in place.
            if(capturelist[i] != null) {
                captureViews[i].setImageBitmap(capturelist[i]);
            }
        }

        // Releases the thread started by the capture click, then attaches the save handlers and
        // shows the bar.
        setCaptureStatus(true);
        setHandler(captureViews);
        mCaptureBar.setVisibility(View.VISIBLE);
    }
    
    /**
     * Writes the flag that the capture thread waits on. run() and the capture thread are the only
     * writers.
     */
    private synchronized void setCaptureStatus(boolean isCaptured) {
        captureCompleted = isCaptured;
    }

    /**
     * The click listener is set again on each capture, replacing the previous one. A click moves
     * capture_<tag>.jpg to a name from makeContentsName and records it with saveCapturedFile when
     * the move returns a name; the capture bar is then hidden.
     */
    private void setHandler(DMBCaptureView[] views) {
    	for(int i = 0; i < views.length; i++) {
        	views[i].setOnClickListener(new View.OnClickListener() {
        		public void onClick(final View view) {
        			mMoveHandler.post(new Runnable() {
        				public void run() {
    	        			// Builds the same name as CAPTURE_FORMAT + index + IMAGE_FORMAT in
    	        			// run(), using the index stored as the view's tag in onCreate.
    	        			String srcCapturePath = "capture_" + ((Integer)view.getTag()).intValue() + ".jpg";
    	        			String retName = DMBContentsBoxDBManager.moveCapturedFile(srcCapturePath, DMBContext.makeContentsName(CAPTURE_FORMAT));
    	        			if (retName != null) {
    	        				DMBContentsBoxDBManager.saveCapturedFile(DMBContentsBoxVideoPlayer.this, retName);
    	        			}
        				};
        			});

        			if (mCaptureBar.getVisibility() == View.VISIBLE) {
        				mCaptureBar.setVisibility(View.INVISIBLE);
    	        	} 
                }
            });
    	}
    }
    
    /**
     * The received-message action is in the filter but is skipped explicitly. An incoming call
     * sets ACTION_PAUSE, so the coming loss of the surface pauses playback. An alarm mutes the
     * volume, and onResume and onStop unmute it again.
     */
    private void interactionReceive() {
    	mInteractionReceiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			String action = intent.getAction();
    		
    			if (action != null && !action.equals("com.moto.contacts.action.RECEIVED_MSG")) {
    				if (action.equals("com.motorola.intent.action.INCOMING_CALL")) {
    					setActionOnStop(ACTION_PAUSE);
    				} else if (action.equals("com.android.alarmclock.ALARM_ALERT")) {
    					DMBSystemManager.muteVolume(DMBContentsBoxVideoPlayer.this, true);
    				}
    			}
    		}
    	};
    		
    	mInteractionIntentFilter = new IntentFilter();
    	mInteractionIntentFilter.addAction("com.moto.contacts.action.RECEIVED_MSG");
    	mInteractionIntentFilter.addAction("com.motorola.intent.action.INCOMING_CALL");
    	mInteractionIntentFilter.addAction("com.android.alarmclock.ALARM_ALERT");
    	registerReceiver(mInteractionReceiver, mInteractionIntentFilter);
    }
    
    /**
     * On screen-on, if the surface is ready, no start action is pending and playback is paused,
     * the focus check is restarted so the paused frame is drawn again once the window has focus.
     */
    private void screenReceive() {
    	mScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action != null) {
                	if (action.equals(Intent.ACTION_SCREEN_ON)) {
                		GLog.e(TAG, "ACTION_SCREEN_ON");
                		if (mSurfaceCtrl.isSurfaceViewInit() && isActionOnStart(ACTION_NONE) && checkLocalVideoStatus(TDMBServiceHelper.PST_PLAY_PAUSE)) {
                			mFocusCheckHandler.removeCallbacks(mFocusCheckThread);
                        	mFocusCheckHandler.post(mFocusCheckThread);
                        }
                    } 
                }
            }
        };
                
        mScreenIntentFilter = new IntentFilter();
        mScreenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(mScreenReceiver, mScreenIntentFilter);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		boolean handled = false;
		switch(keyCode) {
		// An open capture bar is only hidden and the key is consumed. Otherwise ACTION_STOP makes
		// the coming surfaceDestroyed stop playback instead of pausing it, and the surface is
		// released before the default handling finishes the activity.
		case KeyEvent.KEYCODE_BACK:
			GLog.w(TAG, "DMBContentsBoxVideoPlayer::onKeyDown(KEYCODE_BACK)");
			if (mCaptureBar.getVisibility() == View.VISIBLE) {
				mCaptureBar.setVisibility(View.INVISIBLE);
				handled = true;
			} else {
				setActionOnStop(ACTION_STOP);
				_release_surface();
			}
			break;
		}
		
		if (!handled) {
			// Every key other than a consumed back press goes to the default handling, which
			// finishes the activity for back.
			handled = super.onKeyDown(keyCode, keyevent);
		}
		
		return handled;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		int keyCode = event.getKeyCode();
		// Keys that DMBSystemManager.isBlockedKey reports are swallowed here, before onKeyDown or
		// any view sees them.
		if (DMBSystemManager.isBlockedKey(keyCode, 0)) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	private View.OnClickListener controlClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The helper state decides the action: PST_PLAYING pauses, PST_PLAY_PAUSE resumes, and
            // any other state, including an invalid helper, starts from the beginning.
            if (checkLocalVideoStatus(TDMBServiceHelper.PST_PLAYING)) {
            	pauseLocalVideo();
            } else if (checkLocalVideoStatus(TDMBServiceHelper.PST_PLAY_PAUSE)) {
            	resumeLocalVideo();
            } else {	
            	startLocalVideo();
            }
        }
    };
    
    /**
     * Opens the database and builds a dialog for the entry at pos. It shows the date added, a
     * second row with image resolution or media length depending on the type, and a third row with
     * the file size. The adapter is closed before the dialog is shown and on each restart path.
     */
    public void showDetails(int pos) {
    	String length;
       	Bitmap bitmap;    	
    	DMBContentsBoxDB dbAdapter = new DMBContentsBoxDBManager(this);
    	dbAdapter.open().getAllEntries();

    	if (dbAdapter != null ) {
    		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

    		if (builder != null) {
    			View view = View.inflate(this, R.layout.detailsview, null);
    			view.findViewById(R.id.details_attrname_0)
    			.setVisibility(View.GONE);
    			view.findViewById(R.id.details_attrvalu_0)
    			.setVisibility(View.GONE);

    			SimpleDateFormat Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			// getMediaTime is passed to Date as milliseconds and shown in the local time zone.
    			Date Time = new Date(dbAdapter.getMediaTime(pos));
    			((TextView)view.findViewById(R.id.details_attrname_1)).
    			setText(R.string.details_date_added);
                ((TextView)view.findViewById(R.id.details_attrvalu_1))
                .setText(Formatter.format(Time));

                // For images the row shows the bitmap's width and height, e.g. "320 X 240 px".
                if (dbAdapter.getMediaType(pos) == DMBContentsBoxDB.TYPE_IMAGE) {
                    bitmap = dbAdapter.getBitmap(pos);
                    String w, h;
                    w = String.valueOf(bitmap.getWidth());
                    h = String.valueOf(bitmap.getHeight());
                    w = w + " X " + h + " px";
                    ((TextView)view.findViewById(R.id.details_attrname_2))
                    .setText(R.string.details_image_resolution);
                    ((TextView)view.findViewById(R.id.details_attrvalu_2))
                    .setText(w);
                } else if(dbAdapter.getMediaType(pos) == DMBContentsBoxDB.TYPE_VIDEO) {
                	if (TDMB.validateHelper() == false) {
                		dbAdapter.close();
                		TDMB.restartTask(this);
                		return;
                	}
                	
                    // Video and audio both show the play time from the helper, formatted by
                    // stringForTime under the video-length label.
                    length = DMBContentsBoxVideoUtil.stringForTime(TDMB.helper.localGetPlayingTime(dbAdapter.getVideoPath(pos)));
                    ((TextView)view.findViewById(R.id.details_attrname_2))
                    .setText(R.string.details_video_length);
                    ((TextView)view.findViewById(R.id.details_attrvalu_2))
                    .setText(length);
                } else if(dbAdapter.getMediaType(pos) == DMBContentsBoxDB.TYPE_AUDIO) {
                	if (TDMB.validateHelper() == false) {
                		dbAdapter.close();
                    	TDMB.restartTask(this);
                    	return;
                    }
                	
                    length = DMBContentsBoxVideoUtil.stringForTime(TDMB.helper.localGetPlayingTime(dbAdapter.getVideoPath(pos)));
                    ((TextView)view.findViewById(R.id.details_attrname_2))
                    .setText(R.string.details_video_length);
                    ((TextView)view.findViewById(R.id.details_attrvalu_2))
                    .setText(length);
	            } else {
	                // Unknown types hide the second row completely.
	                view.findViewById(R.id.details_attrname_2).setVisibility(View.GONE);
	                view.findViewById(R.id.details_attrvalu_2).setVisibility(View.GONE);
	            }

                File f = new File(dbAdapter.getVideoPath(pos));
                if (f != null) {
                    InputStream inputstream = null;
                    try{
                        inputstream =  new FileInputStream(f);       
                    } catch (FileNotFoundException e){
                    	GLog.e(TAG,e.toString());    
                    }
                    String filesize = "";
                    if (inputstream != null) {
                        try {
                            // The count that available() reports right after opening is shown as
                            // the file size.
                            long fs = inputstream.available();
                            filesize = formatFileSize(this, fs);
                        } catch(IOException e) {
                        	GLog.e(TAG,e.toString());
                        } finally {
                            ((TextView)view.
                            findViewById(R.id.details_attrname_3))
                            .setText(R.string.details_file_size);
                            ((TextView)view.
                            findViewById(R.id.details_attrvalu_3))
                            .setText(filesize);

                            try {
                                inputstream.close();
        						} catch(IOException e) {
        							e.printStackTrace();
        						}
        				}
        			}
        		}
        		view.findViewById(R.id.tag_edit)
        			.setVisibility(View.GONE);
        		view.findViewById(R.id.tag_edit1)
    				.setVisibility(View.GONE);
        		view.findViewById(R.id.gotomap)
        			.setVisibility(View.GONE);
        		
                View Title = View.inflate(this, R.layout.details_title, null);
                TextView titleTextView = (TextView)Title.findViewById(R.id.alertTitle);
                titleTextView.setText(dbAdapter.getMediaFileName(pos)); 
                
                dbAdapter.close();
                builder.setCustomTitle(Title);
                builder.setView(view).show();
            }
        }
	}
    
    /**
     * Divides by 1024 while the value is above 900, up to petabytes. For example, 1500000 bytes
     * becomes 1464.8 KB and then 1.43 MB, shown as "1.43" plus the megabyte suffix. Values of 100
     * or more drop the decimals, e.g. 512 bytes becomes "512". A null context returns "".
     */
    public static String formatFileSize(Context context, long number) {
        if(context == null) {
            return "";
        }
        float result = number; 
        int suffix = R.string.byteShort; 
        if (result > 900) 
        {
            suffix = R.string.kilobyteShort;
            result = result / 1024; 
        } 
        if (result > 900) 
        {
            suffix = R.string.megabyteShort ;
            result = result / 1024; 
        } 
        if (result > 900) 
        {
            suffix = R.string.gigabyteShort ;
            result = result / 1024; 
        } 
        if (result > 900) 
        {
            suffix = R.string.terabyteShort ;
            result = result / 1024; 
        } 
        if (result > 900) 
        {
            suffix = R.string.petabyteShort ;
            result = result / 1024; 
        } 
        String value;
        if (result < 100) 
        {
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            value = String.format("%.2f%s", result, context.getText(suffix).toString());
        } 
        else 
        {
            value = String.format("%.0f%s", result, context.getText(suffix).toString());
        }
        return value;
    }

	@Override
	public boolean onForceToExit() {
		GLog.e(TAG, "onForceToExit()");
		// Finishes only while the window has focus and reports true. Otherwise it returns false
		// and leaves the exit to the caller.
		if (hasWindowFocus()) {
			finish();
			return true;
		} else {
			return false;
		}
	}
	
}
