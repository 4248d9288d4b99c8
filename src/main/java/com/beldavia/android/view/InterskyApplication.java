/*
 * Created once per process, before any activity. onCreate publishes the instance and the screen
 * model through static fields that other code reads, so those fields stay null until it runs. It
 * also initialises CacheManager with this context and starts the network worker thread.
 */
package com.beldavia.android.view;

import android.app.Application;
import android.util.DisplayMetrics;

import com.beldavia.android.cache.CacheManager;
import com.beldavia.android.model.User;
import com.beldavia.android.net.NetTaskManagerThread;

/**
 * The application: holds the logged-in user and the screen metrics, sets up the app folders and
 * starts the network task thread.
 */
public class InterskyApplication extends Application {
	public static InterskyApplication mApp;
	public static AppScreenDenineModel mAppScreenDenineModel;
	// 由 AppUtils.initUser 从 login_info 填充
	public User mUser = new User();

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		mAppScreenDenineModel = new AppScreenDenineModel(getResources().getDisplayMetrics());
		CacheManager.getInstance(this);
		// 唯一启动网络任务线程的地方, 否则队列中的任务不会执行
		new Thread(new NetTaskManagerThread()).start();
	}

	/**
	 * Screen size and density. The metrics object is the one Resources keeps up to date, so width
	 * and height follow rotation.
	 */
	public static class AppScreenDenineModel {
		public float density;
		private final DisplayMetrics mMetrics;

		public AppScreenDenineModel(DisplayMetrics metrics) {
			mMetrics = metrics;
			// density is copied once here, while width and height are read from the shared metrics
			// on every call.
			density = metrics.density;
		}

		// 滑动关闭页面所需的最小水平距离 (100dp)
		public float getHorizontalMinDistance() {
			// With density 2.0 this gives 200 pixels.
			return 100 * density;
		}

		public int getScreenWidth() {
			return mMetrics.widthPixels;
		}

		public int getScreenHeight() {
			return mMetrics.heightPixels;
		}
	}
}
