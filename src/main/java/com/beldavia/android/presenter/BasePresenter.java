/*
 * Supplies the shared screen behaviour for a BaseActivity. Create registers the activity with
 * AppActivityManager, attaches a gesture detector with the activity as listener, builds the wait
 * dialog and sets the status bar colour. Destroy dismisses that dialog and passes the activity to
 * AppActivityManager.finishActivity. Create must run before Destroy. The helpers put a toolbar
 * above a content layout, close the screen on the back key or a rightward fling, build loading
 * dialogs and check whether the app is in the foreground.
 */
package com.beldavia.android.presenter;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldavia.R;
import com.beldavia.android.utils.AppActivityManager;
import com.beldavia.android.utils.ToolBarHelper;
import com.beldavia.android.utils.ViewUtils;
import com.beldavia.android.view.InterskyApplication;
import com.beldavia.android.view.activity.BaseActivity;

import java.util.List;

@SuppressLint("NewApi")
public class BasePresenter implements Presenter {

	private BaseActivity mBaseActivity;

	public BasePresenter(BaseActivity mBaseActivity) {
		this.mBaseActivity = mBaseActivity;
	}

	@Override
	public void Create() {
		AppActivityManager.getAppActivityManager().addActivity(mBaseActivity);
		mBaseActivity.mGestureDetector = new GestureDetector(mBaseActivity,
				mBaseActivity);
		// With a context and a message, the static overload is chosen: the spinning dialog, which
		// it makes non-cancelable, so the next line makes it cancelable again.
		mBaseActivity.waitDialog = createLoadingDialog(mBaseActivity,mBaseActivity.getString(R.string.keyword_loding));
		mBaseActivity.waitDialog.setCancelable(true);
		ViewUtils.setSutColor(
				mBaseActivity,
				ContextCompat.getColor(mBaseActivity,
						R.color.toolbar));
	}

	@Override
	public void Start() {
		
	}

	@Override
	public void Stop() {
		
	}

	@Override
	public void Resume() {

		
	}

	@Override
	public void Pause() {
		
	}

	@Override
	public void Destroy() {
		// waitDialog is built in Create, so Destroy depends on Create having run.
		mBaseActivity.waitDialog.dismiss();
		AppActivityManager.getAppActivityManager().finishActivity(mBaseActivity);
	}

	@Override
	public void initView() {
	}
	/**
	 * Finishes the activity on back but returns false, so the key is not reported as handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mBaseActivity.finish();
		}
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean returnvalue = false;

		// Only a rightward fling closes the screen. It must travel more than
		// getHorizontalMinDistance horizontally, and further horizontally than vertically in either
		// direction. For example, dx 200 with dy -50 passes, but dx 200 with dy 250 does not. Any
		// nonzero horizontal speed counts.
		if (e1.getX() - e2.getX() > InterskyApplication.mAppScreenDenineModel
				.getHorizontalMinDistance()
				&& Math.abs(velocityX) > 0) {
			// Fling left

		} else if (e2.getX() - e1.getX() > InterskyApplication.mAppScreenDenineModel
				.getHorizontalMinDistance()
				&& Math.abs(velocityX) > 0) {
			if (((e2.getX() - e1.getX()) > (e2.getY() - e1.getY()))
					&& ((e2.getX() - e1.getX()) > (e1.getY() - e2.getY()))) {
				// valid left right fling
				if (mBaseActivity.flagFillBack) {
					// Reached only when the activity's flagFillBack is set; isdestory is set
					// before finish.
					mBaseActivity.isdestory = true;
					mBaseActivity.finish();
					returnvalue = true;
				}
			}
		}
		// true only when the fling finished the screen.
		return returnvalue;
	}

	/**
	 * Sets the layout under the toolbar, as setToolBar does, and hands the touches on it to the
	 * gesture detector, so a rightward fling closes the screen.
	 */
	public void setGesture(int layoutResID) {
		setToolBar(layoutResID);
		View mUserView = mBaseActivity.mToolBarHelper.getContentView();
		mUserView.setOnTouchListener(mBaseActivity);
	}

	/**
	 * Wraps the layout in ToolBarHelper and shows the wrapped view as the content. The toolbar
	 * becomes the support action bar, with an empty black title, a back icon and the activity's
	 * mBackListener on navigation clicks. Callers read mActionBar and mToolBarHelper after this
	 * runs.
	 */
	public void setToolBar(int layoutResID) {
		mBaseActivity.mToolBarHelper = new ToolBarHelper(mBaseActivity,
				layoutResID);
		mBaseActivity.mActionBar = mBaseActivity.mToolBarHelper.getToolBar();
		mBaseActivity
				.setContentView(mBaseActivity.mToolBarHelper.getContentView());
		mBaseActivity.mActionBar.setTitleTextColor(Color.BLACK);
		mBaseActivity.mActionBar.setTitle("");
		mBaseActivity.mActionBar.setNavigationIcon(R.drawable.back);
		mBaseActivity.setSupportActionBar(mBaseActivity.mActionBar);
		mBaseActivity.mActionBar
				.setNavigationOnClickListener(mBaseActivity.mBackListener);
		// Removes the toolbar's start and end content padding.
		mBaseActivity.mActionBar.setContentInsetsRelative(0, 0);
	}

	/**
	 * Builds a plain cancelable dialog from the loading_dialog layout, with no animation; this is
	 * separate from the static version below.
	 */
	public Dialog createLoadingDialog( String msg) {
		Dialog loadingDialog = new Dialog(mBaseActivity,
				R.style.loading_dialog);
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(R.layout.loading_dialog);
		TextView tv = (TextView) loadingDialog.findViewById(R.id.text);
		tv.setText(msg);
		return loadingDialog;
	}
	
	/**
	 * Inflates loading_dialog2, starts the rotate animation on its image, and fills the dialog
	 * with that view; this dialog cannot be cancelled.
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog2, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView view = (TextView) v.findViewById(R.id.text);
		view.setText(msg);
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.rotate_animation);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog1);
		loadingDialog.setCancelable(false);
		loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}

	/**
	 * True only if a running process named exactly after the package has foreground importance. A
	 * process whose name differs, such as the package name with a suffix, does not match, and a
	 * null list from the system counts as not in the foreground.
	 */
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) mBaseActivity
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		String packageName = mBaseActivity.getApplicationContext()
				.getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

}
