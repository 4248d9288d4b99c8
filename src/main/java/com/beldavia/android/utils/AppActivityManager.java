/*
 * Keeps one process-wide stack of open activities, built lazily by the synchronized getter.
 * Screens are added with addActivity and removed with finishActivity, and getCurrentActivity reads
 * the oldest one still on the stack.
 */
package com.beldavia.android.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the open BaseActivity screens. BasePresenter adds a screen in Create and removes it in
 * Destroy through finishActivity; the two calls stay paired.
 */
public class AppActivityManager {

	private static AppActivityManager mAppActivityManager;
	private Stack<Activity> mActivities = new Stack<Activity>();

	private AppActivityManager() {
	}

	/**
	 * Synchronized so that two threads calling it for the first time cannot each build their own
	 * instance.
	 */
	public static synchronized AppActivityManager getAppActivityManager() {
		if (mAppActivityManager == null) {
			mAppActivityManager = new AppActivityManager();
		}
		return mAppActivityManager;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	/**
	 * Removes the screen from the stack and finishes it, unless it is already finishing or
	 * destroyed (Destroy runs inside onDestroy, also when a configuration change recreates it).
	 */
	public void finishActivity(Activity activity) {
		// Removing first keeps the screen off the stack even when it is already finishing, so
		// getCurrentActivity never returns it afterwards.
		mActivities.remove(activity);
		if (!activity.isFinishing() && !activity.isDestroyed()) {
			activity.finish();
		}
	}

	/**
	 * The screen the app currently runs on: the bottom of the stack (MainActivity once the splash
	 * has finished), below any login or register screens opened on top of it.
	 * RegisterPresenter.startMain starts it with CLEAR_TOP to close those screens and return there.
	 * Null when no screen is open.
	 */
	public Activity getCurrentActivity() {
		return mActivities.isEmpty() ? null : mActivities.firstElement();
	}
}
