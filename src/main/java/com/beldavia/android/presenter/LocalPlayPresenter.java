/*
 * Drives a screen that plays a local video file: it binds the activity's views and listeners,
 * creates and releases a MediaPlayer, and turns button presses, seek-bar moves and swipes into
 * player seeks, pauses and window-brightness changes. The presenter keeps no playback state of its
 * own and instead reads and writes fields on the activity, such as playstate, isCcmplete,
 * doSeekBar, seekorigen, seekend and origenbright. Timed work goes through LocalPlayHandler: a
 * one-second position refresh, a five-second auto-hide of the top and bottom bars, and a one-off
 * title fill shortly after the views are bound. Create must run before the other calls, because
 * initView creates the player and looks up every view the other methods touch; Destroy stops and
 * releases that player.
 */
package com.beldavia.android.presenter;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.utils.LocalPlayGestureListener;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.LocalPlayActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class LocalPlayPresenter implements Presenter {
	/**
	 * Created with the presenter and holding only a weak reference to the activity, so queued
	 * messages do not keep a finished screen alive.
	 */
	public LocalPlayHandler mLocalPlayHandler;
	public LocalPlayActivity mLocalPlayActivity;

	public LocalPlayPresenter(LocalPlayActivity activity){
		this.mLocalPlayActivity = activity;
		mLocalPlayHandler=new LocalPlayHandler(activity);
	}
	@Override
	public void Create() {
		initView();
	}

	@Override
	public void Start() {

	}

	@Override
	public void Stop() {
		// Only a playing video is paused on stop; a paused or finished one is left as it is.
		if(mLocalPlayActivity.playstate==LocalPlayActivity.PLAY_STATE_START)
			doPause();
	}

	@Override
	public void Resume() {
		// A paused video is paused again so the icons and the player match the stored state, and a
		// video that was playing is started again.
		if(mLocalPlayActivity.playstate==LocalPlayActivity.PLAY_STATE_PAUSE){
			doPause();
		}else if(mLocalPlayActivity.playstate==LocalPlayActivity.PLAY_STATE_START)
			doStart();
	}

	@Override
	public void Pause() {
		
	}

	/**
	 * Puts the window in sticky immersive full screen, with the status and navigation bars hidden
	 * and the layout drawn under them.
	 */
	private void hideNavigationBar() {  
		final View decorView = mLocalPlayActivity.getWindow().getDecorView();  
		decorView .setSystemUiVisibility(  
			      View.SYSTEM_UI_FLAG_LAYOUT_STABLE  
			      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  
			      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN    
			      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide navigation bar  
			      | View.SYSTEM_UI_FLAG_FULLSCREEN  
			      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			      );
		decorView
	    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	  
	      @Override
	      public void onSystemUiVisibilityChange(int visibility) {
	        // Whenever the system clears the full-screen flag, for example after a swipe from the
	        // edge, the same hiding flags are applied again at once.
	        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
	  
	          decorView
	          .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	              | View.SYSTEM_UI_FLAG_FULLSCREEN
	              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	          
	        }
	      }
	    });
    }  
	
	/**
	 * Sets only the stable-layout and sticky flags, which drops the hide flags, and swaps in an
	 * empty listener so the re-hiding listener above no longer brings them back.
	 */
	protected void showBottomUIMenu() {
	               View decorView = mLocalPlayActivity.getWindow().getDecorView();
	         decorView .setSystemUiVisibility(
	             View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	               | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	       decorView
	     .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	       
	       @Override
	       public void onSystemUiVisibilityChange(int visibility) {
	       }
	     });
	}
	@Override
	public void Destroy() {
		// Stop before release. Pending messages are dropped so the time refresh and the bar hiding
		// do not reach the released player or the closed screen.
		mLocalPlayActivity.mMediaPlayer.stop();
		mLocalPlayActivity.mMediaPlayer.release();
		mLocalPlayHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void initView() {
		// Every view lookup below depends on this layout being set first; the fast-seek, big-play
		// and brightness overlays start invisible and are shown only by gestures or pause.
		mLocalPlayActivity.setContentView(R.layout.activity_local_play);
		mLocalPlayActivity.waitDialog=BasePresenter.createLoadingDialog(mLocalPlayActivity, mLocalPlayActivity.getString(R.string.keyword_loding));
		mLocalPlayActivity.waitDialog.setCancelable(true);
		mLocalPlayActivity.surfaceView=(SurfaceView)mLocalPlayActivity.findViewById(R.id.surfaceView);
		mLocalPlayActivity.tochLauer=(RelativeLayout)mLocalPlayActivity.findViewById(R.id.tochlayer);
		mLocalPlayActivity.tochLauer.setOnClickListener(mLocalPlayActivity.doSurfaceListener);
		mLocalPlayActivity.mGestureDetector=new GestureDetector(mLocalPlayActivity,new LocalPlayGestureListener(mLocalPlayActivity));
		mLocalPlayActivity.tochLauer.setOnTouchListener(mLocalPlayActivity);
		mLocalPlayActivity.buttomLayer2=(RelativeLayout)mLocalPlayActivity.findViewById(R.id.buttomlayer2);
		mLocalPlayActivity.btnLocalPlayPause2=(ImageView)mLocalPlayActivity.findViewById(R.id.start_pause2);
		mLocalPlayActivity.mTime2=(TextView)mLocalPlayActivity.findViewById(R.id.playtime2);
		mLocalPlayActivity.fullTime2=(TextView)mLocalPlayActivity.findViewById(R.id.playtimetotal2);
		mLocalPlayActivity.mSeekBar2=(SeekBar)mLocalPlayActivity.findViewById(R.id.seekbar2);
		mLocalPlayActivity.toLocalPlayer2=(RelativeLayout)mLocalPlayActivity.findViewById(R.id.toplayer2);
		mLocalPlayActivity.mBack2=(ImageView)mLocalPlayActivity.findViewById(R.id.back2);
		mLocalPlayActivity.mTitle2=(TextView)mLocalPlayActivity.findViewById(R.id.title2);
		mLocalPlayActivity.mBack2.setOnClickListener(mLocalPlayActivity.doBackListener);
		mLocalPlayActivity.fastLayer2=(RelativeLayout)mLocalPlayActivity.findViewById(R.id.fast2);
		mLocalPlayActivity.fastTime2=(TextView)mLocalPlayActivity.findViewById(R.id.fast_time2);
		mLocalPlayActivity.fastImage2=(ImageView)mLocalPlayActivity.findViewById(R.id.fast_image2);
		mLocalPlayActivity.fastLayer2.setVisibility(View.INVISIBLE);
		mLocalPlayActivity.bigLocalPlay2=(RelativeLayout)mLocalPlayActivity.findViewById(R.id.bigplay2);
		mLocalPlayActivity.bigLocalPlayImg2=(ImageView)mLocalPlayActivity.findViewById(R.id.bigplayimg2);
		mLocalPlayActivity.bigLocalPlay2.setVisibility(View.INVISIBLE);
		mLocalPlayActivity.bigLocalPlay2.setOnClickListener(mLocalPlayActivity.doPalyListener);
		mLocalPlayActivity.bright2=(RelativeLayout)mLocalPlayActivity.findViewById(R.id.bright2);
		mLocalPlayActivity.bright2.setVisibility(View.INVISIBLE);
		// The player and its listeners are created here, before the surface callback is added
		// further down.
		initVodLocalPlayer();
		// Playback type comes from the intent extra "type" and is 0 when the extra is absent.
		mLocalPlayActivity.LocalPlayType=mLocalPlayActivity.getIntent().getIntExtra("type", 0);
		mLocalPlayActivity.surfaceView.getHolder().addCallback(mLocalPlayActivity.mSurfaceHolderCallback);
		mLocalPlayActivity.btnLocalPlayPause2.setOnClickListener(mLocalPlayActivity.setLocalPlayPause);
		mLocalPlayActivity.mSeekBar2.setOnSeekBarChangeListener(mLocalPlayActivity.mOnSeekBarChangeListener);
		hideNavigationBar();
		// Shows the top and bottom bars and starts their five-second auto-hide timer.
		showNavBar();
		// The title is filled in 50 ms later through the handler rather than inside this method.
		mLocalPlayHandler.sendEmptyMessageDelayed(LocalPlayActivity.PLAY_INIT_DATA, 50L);
	}

	private void initVodLocalPlayer() {
		mLocalPlayActivity.mMediaPlayer = new MediaPlayer();
		mLocalPlayActivity.mMediaPlayer.setOnPreparedListener(mLocalPlayActivity.mOnPrepared);
		mLocalPlayActivity.mMediaPlayer.setOnErrorListener(mLocalPlayActivity.mOnErrorListener);
		mLocalPlayActivity.mMediaPlayer.setOnCompletionListener(mLocalPlayActivity.mOnCompletionListener);
		mLocalPlayActivity.mMediaPlayer.setOnBufferingUpdateListener(mLocalPlayActivity.mOnBufferingUpdateListener);
	}
	
	public void initLocalPlayInfo(){
		mLocalPlayActivity.mTitle2.setText(mLocalPlayActivity.getIntent().getStringExtra("title"));
	}
	public void setSource(){
		try {
			// The file path comes from the intent extra "path"; when no file exists there, only a
			// message is shown and the player gets no data source.
			File mFile = new File(mLocalPlayActivity.getIntent().getStringExtra("path"));
			if (mFile.exists()) {
				mLocalPlayActivity.mMediaPlayer.setDataSource(mFile.getPath());
			} else {
				ViewUtils.showMessage(mLocalPlayActivity, "该视频已经被删除");
			}
		} catch (IOException e) {
			// A failing setDataSource is only printed, and the player stays without a source.
			e.printStackTrace();
		}
	}
	public void setStartPause(){
		// Any state other than playing, including paused or finished, starts playback.
		if(mLocalPlayActivity.playstate==LocalPlayActivity.PLAY_STATE_START){
			doPause();
		}else{
			doStart();
		}
	
	}
	public void updataProgressTime(SeekBar mSeekbar) {
		mLocalPlayActivity.fullTime2.setText(AppUtils.formatTime(mLocalPlayActivity.mMediaPlayer.getDuration()));
		// Maps the seek-bar position onto the duration in milliseconds; the long cast keeps the
		// product from overflowing, since 7200000 ms times 1000 is about 7.2 billion, well past
		// the int range.
		int currentDuration = (int) ((long) mLocalPlayActivity.mMediaPlayer.getDuration()
				* mSeekbar.getProgress() / mSeekbar.getMax());
		mLocalPlayActivity.mTime2.setText(AppUtils.formatTime(currentDuration));
	}
	public void setCurrentDuration(SeekBar mSeekBar) {
		// With max 1000, progress 250 and a 600000 ms duration, the seek target is 600000*250/1000
		// = 150000 ms.
		int seek = (int) ((long) mLocalPlayActivity.mMediaPlayer.getDuration() * mSeekBar.getProgress() / mSeekBar.getMax());
		mLocalPlayActivity.mMediaPlayer.seekTo(seek);
	}
	public void setCurrentDuration(int data) {
		// Same mapping as above, but the given value is treated as a progress against the main
		// seek bar's maximum.
		int seek = (int) ((long) mLocalPlayActivity.mMediaPlayer.getDuration() * data / mLocalPlayActivity.mSeekBar2.getMax());
		mLocalPlayActivity.mMediaPlayer.seekTo(seek);
	}
	public boolean doBack(){
		mLocalPlayActivity.finish();
		return true;
	}
	
	/**
	 * The back key closes the screen and is reported as handled; every other key returns false so
	 * the caller can pass it on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		//按下键盘上返回按钮
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return doBack();
		}
		return false;
	}
	public void doStart(){
		// Once isCcmplete is set, this only calls setSource: it neither starts the player nor
		// changes playstate.
		if(!mLocalPlayActivity.isCcmplete){
			mLocalPlayActivity.playstate=LocalPlayActivity.PLAY_STATE_START;
			mLocalPlayActivity.mMediaPlayer.start();
			mLocalPlayActivity.btnLocalPlayPause2.setImageResource(R.drawable.playpause);
			mLocalPlayActivity.bigLocalPlay2.setVisibility(View.INVISIBLE);
		}else{
			setSource();
		}
		
	}
	public void doPause(){
		// The small button always shows the play icon; a finished video gets the replay image on
		// the big button and the player is not paused.
		mLocalPlayActivity.btnLocalPlayPause2.setImageResource(R.drawable.playstart);
		if(mLocalPlayActivity.isCcmplete){
			mLocalPlayActivity.bigLocalPlayImg2.setImageResource(R.drawable.replay);
		}else{
			mLocalPlayActivity.playstate=LocalPlayActivity.PLAY_STATE_PAUSE;
			mLocalPlayActivity.bigLocalPlayImg2.setImageResource(R.drawable.playstart);
			mLocalPlayActivity.mMediaPlayer.pause();
		}
		
	}

	public void onSurfaceClick() {
		showNavBar();
	}
	
	public void gustureleft(float des){
		// The pending time refresh is cancelled so it cannot overwrite the seek bar while the
		// finger moves; hidFast starts it again when the gesture ends.
		mLocalPlayHandler.removeMessages(LocalPlayActivity.EVENT_LocalPlay_UPDATA_TIME);
		int value=(int) des;
		// The swipe distance is scaled by screen width: with max 1000, width 1080 and a 270 px
		// swipe, add is 250, so a start of 400 becomes 150; a result at or below 0 is set to 0.
		int add=(mLocalPlayActivity.mSeekBar2.getMax()*value)/InterskyApplication.mAppScreenDenineModel.getScreenWidth();
		if(mLocalPlayActivity.seekorigen-add<=0)
			mLocalPlayActivity.mSeekBar2.setProgress(0);
		else{
			mLocalPlayActivity.mSeekBar2.setProgress(mLocalPlayActivity.seekorigen-add);
		}
		// The new progress is kept in seekend so doAtcionUp can tell whether the finger actually
		// moved the position.
		mLocalPlayActivity.seekend=mLocalPlayActivity.mSeekBar2.getProgress();
		mLocalPlayActivity.mLocalPlayPresenter.showFast(true);
	}
	public  void gustureRight(float des){
		mLocalPlayHandler.removeMessages(LocalPlayActivity.EVENT_LocalPlay_UPDATA_TIME);
		int value=(int) des;
		int add=(mLocalPlayActivity.mSeekBar2.getMax()*value)/InterskyApplication.mAppScreenDenineModel.getScreenWidth();
		// Mirror of the left swipe, clamped at the bar's maximum instead of at 0.
		if(mLocalPlayActivity.seekorigen+add>mLocalPlayActivity.mSeekBar2.getMax())
			mLocalPlayActivity.mSeekBar2.setProgress(mLocalPlayActivity.mSeekBar2.getMax());
		else{
			mLocalPlayActivity.mSeekBar2.setProgress(mLocalPlayActivity.seekorigen+add);
		}
		mLocalPlayActivity.seekend=mLocalPlayActivity.mSeekBar2.getProgress();
		showFast(false);
	}
	public  void gustureUp(float des){
		showBright();
		int value=(int) des;
		int add=0;
		Configuration mConfiguration = mLocalPlayActivity.getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the swipe is scaled by screen height to the 0..255 range: 540 px on a
			// 1080 px high screen adds 127.
			add=(255*value)/InterskyApplication.mAppScreenDenineModel.getScreenHeight();
		} else {
		    // In portrait 255*value/200 is an integer division before the density is applied: a
		    // 100 px swipe gives 127, times a density of 2.0 gives 254.
		    add=(int)((255*value)/200*InterskyApplication.mAppScreenDenineModel.density);
		}
		if(mLocalPlayActivity.origenbright+add>255)
			setBright(255);
		else{
			setBright(mLocalPlayActivity.origenbright+add);
		}
	}
	public  void gustureDown(float des){
		showBright();
		int value=(int) des;
		int add=0;
		Configuration mConfiguration = mLocalPlayActivity.getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			add=(255*value)/InterskyApplication.mAppScreenDenineModel.getScreenHeight();
		} else {
		    add=(int)(value*255/200*InterskyApplication.mAppScreenDenineModel.density);
		}
		// The value is not clamped here; setBright itself turns any value of 0 or less, other than
		// exactly -1, into 1.
		setBright(mLocalPlayActivity.origenbright-add);
	}
	public void setBright(int value){
		 Window window = mLocalPlayActivity.getWindow();  
         WindowManager.LayoutParams lp = window.getAttributes();  
         // -1 is passed through so the window falls back to the system brightness; other values
         // are divided by 255, so 128 becomes about 0.502.
         if(value==-1)
        	 lp.screenBrightness= -1;
         else
        	 lp.screenBrightness= (value>0?value:1)/ (float)255;
         window.setAttributes(lp); 
	}
	public int getBright(){
		int bright=0;
		 try {  
             // Reads the system-wide brightness setting; when it is not found, 0 is returned.
             bright=Settings.System.getInt(mLocalPlayActivity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);  
         } catch (Settings.SettingNotFoundException e) {  
       
         }
		 return  bright;
	}
	public void doAtcionUp(){
		mLocalPlayActivity.doSeekBar=false;
		// The player seeks only when the swipe changed the position; both markers are then reset
		// to 0 for the next gesture.
		if(mLocalPlayActivity.seekend!=mLocalPlayActivity.seekorigen)
			setCurrentDuration(mLocalPlayActivity.mSeekBar2);
		mLocalPlayActivity.seekorigen=0;
		mLocalPlayActivity.seekend=0;
		// Hiding the fast overlay also calls upDataTime, which restarts the one-second refresh
		// cancelled during the swipe.
		hidFast();
		hidBright();
	}
	public void showFast(boolean ieleft){
		mLocalPlayActivity.fastLayer2.setVisibility(View.VISIBLE);
		if(ieleft)
			mLocalPlayActivity.fastImage2.setImageResource(R.drawable.fast_left);
		else{
			mLocalPlayActivity.fastImage2.setImageResource(R.drawable.fast_right);
		}
		// The preview time is taken from the seek bar, not from the player, because no seek has
		// happened yet during the swipe.
		int seektime=(int) (((long) mLocalPlayActivity.mMediaPlayer.getDuration()*mLocalPlayActivity.mSeekBar2.getProgress())/mLocalPlayActivity.mSeekBar2.getMax());
		
		mLocalPlayActivity.fastTime2.setText(AppUtils.formatTime(seektime)+"/"+AppUtils.formatTime(mLocalPlayActivity.mMediaPlayer.getDuration()));
		mLocalPlayActivity.mTime2.setText(AppUtils.formatTime(seektime));
	}
	public void hidFast(){
		mLocalPlayActivity.fastLayer2.setVisibility(View.INVISIBLE);
		upDataTime();
	}
	
	public void showBright(){
		mLocalPlayActivity.bright2.setVisibility(View.VISIBLE);
	}
	public void hidBright(){
		mLocalPlayActivity.bright2.setVisibility(View.INVISIBLE);
	
	}
	public void upDataTime(){
		// While the user holds the seek bar, no view is changed and the refresh is only scheduled
		// again, so the bar is not pulled back under the finger.
		if(!mLocalPlayActivity.doSeekBar){
			mLocalPlayActivity.fullTime2.setText(AppUtils.formatTime(mLocalPlayActivity.mMediaPlayer.getDuration()));
			mLocalPlayActivity.mTime2.setText(AppUtils.formatTime(mLocalPlayActivity.mMediaPlayer.getCurrentPosition()));
			// Seek bar progress runs on a 0..1000 scale here: position 90000 ms of 600000 ms gives
			// 90000*1000/600000 = 150; it is left as it is while the duration is not known (0). The
			// 1004 timer re-arms every second until the position reaches the duration.
			if(mLocalPlayActivity.mMediaPlayer.getDuration()>0)
				mLocalPlayActivity.mSeekBar2.setProgress((int) (mLocalPlayActivity.mMediaPlayer.getCurrentPosition()*1000L/mLocalPlayActivity.mMediaPlayer.getDuration()));
			if(mLocalPlayActivity.mMediaPlayer.getDuration()!=mLocalPlayActivity.mMediaPlayer.getCurrentPosition())
				mLocalPlayHandler.sendEmptyMessageDelayed(LocalPlayActivity.EVENT_LocalPlay_UPDATA_TIME, 1000);
		}else
			mLocalPlayHandler.sendEmptyMessageDelayed(LocalPlayActivity.EVENT_LocalPlay_UPDATA_TIME, 1000);
	}
	public void showNavBar(){
		mLocalPlayActivity.buttomLayer2.setVisibility(View.VISIBLE);
		mLocalPlayActivity.toLocalPlayer2.setVisibility(View.VISIBLE);
		// Any pending hide is dropped and a new one is scheduled, so each call gives the bars
		// another full five seconds.
		mLocalPlayHandler.removeMessages(LocalPlayActivity.EVENT_LocalPlay_CHECK_NAVEBAR);
		mLocalPlayHandler.sendEmptyMessageDelayed(LocalPlayActivity.EVENT_LocalPlay_CHECK_NAVEBAR, 5000);
	}
	
	public void hidNavBar(){
		Configuration mConfiguration = mLocalPlayActivity.getResources().getConfiguration(); //获取设置的配置信息
		int ori = mConfiguration.orientation; //获取屏幕方向
		// While the seek bar is held, hiding is put off by another five seconds instead of
		// happening now.
		if(mLocalPlayActivity.doSeekBar){
			mLocalPlayHandler.removeMessages(LocalPlayActivity.EVENT_LocalPlay_CHECK_NAVEBAR);
			mLocalPlayHandler.sendEmptyMessageDelayed(LocalPlayActivity.EVENT_LocalPlay_CHECK_NAVEBAR, 5000);
		}else{
			mLocalPlayActivity.buttomLayer2.setVisibility(View.INVISIBLE);
			mLocalPlayActivity.toLocalPlayer2.setVisibility(View.INVISIBLE);
		}
	}
	
	
	public static class LocalPlayHandler extends Handler{
		
	    WeakReference<LocalPlayActivity> mActivity;
	    
	    LocalPlayHandler(LocalPlayActivity activity){
	        mActivity=new WeakReference<LocalPlayActivity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	        LocalPlayActivity theActivity=mActivity.get();
	        // Messages that arrive after the activity has been collected are dropped.
	        if(theActivity==null) return;
	        @SuppressWarnings("unused")
			Intent intent=new Intent();
	     
	        // Each message code is routed to the matching presenter method on the main thread;
	        // unknown codes are ignored.
	        switch (msg.what){
	        case LocalPlayActivity.EVENT_LocalPlay_CHECK_NAVEBAR:
	        	theActivity.mLocalPlayPresenter.hidNavBar();
	        break;
	        case LocalPlayActivity.EVENT_LocalPlay_UPDATA_TIME:
	        	theActivity.mLocalPlayPresenter.upDataTime();
	        	break;
	        case LocalPlayActivity.PLAY_INIT_DATA:
	        	theActivity.mLocalPlayPresenter.initLocalPlayInfo();
	        	break;
	        
	          default:
	               break;
	        }
        
	    }
	}
}
