/*
 * Plays a local video file on a SurfaceView while the activity stays a thin view layer. Lifecycle,
 * surface-creation, preparation, seek-bar, touch, key and click events are forwarded to a
 * LocalPlayPresenter built with this activity, and the presenter keeps a reference back to it
 * (used here to reach the wait dialog). Playback starts in two steps: surfaceCreated sets the
 * source and begins asynchronous preparation, then onPrepared hides the wait dialog, refreshes the
 * time display and starts playing.
 */
package com.beldavia.android.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldavia.android.model.Video;
import com.beldavia.android.presenter.LocalPlayPresenter;

import java.io.File;

public class LocalPlayActivity extends Activity implements View.OnTouchListener{
	/**
	 * Playback states sit at 1100–1103 and event codes at 1002–1006, so the two kinds of value
	 * never overlap.
	 */
	public static final int PLAY_STATE_START = 1100;
	public static final int PLAY_STATE_PAUSE = 1101;
	public static final int PLAY_STATE_STOP = 1102;
	public static final int PLAY_STATE_COMPLETE = 1103;
	public static final int EVENT_GET_VIDEO_LIST_SUCCESS=1002;
	public static final int EVENT_GET_VIDEO_LIST_FAIL=1003;
	public static final int EVENT_LocalPlay_UPDATA_TIME=1004;
	public static final int EVENT_LocalPlay_CHECK_NAVEBAR=1005;
	public static final int PLAY_INIT_DATA = 1006;
	public LocalPlayPresenter mLocalPlayPresenter = new LocalPlayPresenter(this);
	public RelativeLayout buttomLayer2;
	public MediaPlayer mMediaPlayer;
	public SurfaceView surfaceView;
	/**
	 * Starts stopped.
	 */
	public int playstate=PLAY_STATE_STOP;
	public ImageView btnLocalPlayPause2;
	public SeekBar mSeekBar2;
	public TextView mTime2;
	public TextView fullTime2;
	public RelativeLayout fastLayer2;
	public RelativeLayout toLocalPlayer2,tochLauer,bright2;
	public ImageView fastImage2;
	public TextView fastTime2,mTitle2;
	public ImageView mBack2;
	public ImageView bigLocalPlayImg2;
	public RelativeLayout bigLocalPlay2;
	//标识是否播放完
	public boolean isCcmplete = false; 
	//手势检测
	public GestureDetector mGestureDetector; 
	//视频详细数据
    public Video mVideo = null;
    public Dialog waitDialog;
    public int origenbright = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalPlayPresenter.Create();
	}

	@Override
	protected void onDestroy() {
		mLocalPlayPresenter.Destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		mLocalPlayPresenter.Resume();
		super.onResume();
	}

	@Override
	protected void onStop() {
		mLocalPlayPresenter.Stop();
		super.onStop();
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	public SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			
			// setSource runs first so the player has its source before preparation; the intent
			// must carry a "path" string extra, since a missing one gives null and new File(null)
			// throws NullPointerException.
			mLocalPlayPresenter.setSource();
			// A deleted file leaves the player without a source, which must not be prepared.
			if (!new File(getIntent().getStringExtra("path")).exists()) return;
			// prepareAsync returns at once; playback begins later in mOnPrepared, not here.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setDisplay(holder);
		
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	};
	
	public MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	};
	
	public MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
            playstate=PLAY_STATE_COMPLETE;
		}
	}; 
	
	public MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false reports the error as unhandled, so MediaPlayer then calls the
			// completion listener, which sets PLAY_STATE_COMPLETE.
			return false;
		}
	};
	
	public MediaPlayer.OnPreparedListener mOnPrepared = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			// waitDialog is reached through the presenter's back-reference and must already be set
			// when preparation finishes; the time display is refreshed before doStart begins
			// playback.
			mLocalPlayPresenter.mLocalPlayActivity.waitDialog.hide();
			mLocalPlayPresenter.upDataTime();
			mLocalPlayPresenter.doStart();
		}
	};
	
	public View.OnClickListener setLocalPlayPause= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mLocalPlayPresenter.setStartPause();
		}
	};
	
	public SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener= new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mLocalPlayPresenter.setCurrentDuration(seekBar);
			doSeekBar=false;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// While doSeekBar is true, progress changes only refresh the time text through
			// updataProgressTime; the seek itself waits for onStopTrackingTouch, which applies the
			// final position before clearing the flag.
			doSeekBar = true;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			 if(doSeekBar){
				 mLocalPlayPresenter.updataProgressTime(seekBar);}
			
		}
	};
	/**
	 * Raised by onStartTrackingTouch and by ACTION_DOWN in onTouch; in this class only
	 * onStopTrackingTouch clears it.
	 */
	public boolean doSeekBar=false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The presenter sees each key first; a true return consumes it, otherwise default handling
		// applies, such as Back finishing the activity.
		if (mLocalPlayPresenter.onKeyDown(keyCode,event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public View.OnClickListener doBackListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mLocalPlayPresenter.doBack();
		}
	};
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event, including ACTION_UP and ACTION_DOWN after their side effects, is then
		// passed to mGestureDetector, whose result decides whether the touch is consumed; the
		// detector must be assigned before touches arrive.
		if(event.getAction()==MotionEvent.ACTION_UP) mLocalPlayPresenter.doAtcionUp();
		else if(event.getAction()==MotionEvent.ACTION_DOWN) doSeekBar=true;
		return mGestureDetector.onTouchEvent(event);
	}
	
	public int LocalPlayType=0;
	public boolean isDownload = false;
	public View.OnClickListener doPalyListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mLocalPlayPresenter.doStart();
		}
	};
	
	public View.OnClickListener doSurfaceListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mLocalPlayPresenter.onSurfaceClick();
		}
	};
	
	public int seekorigen=0;
	public int seekend=0;
}
