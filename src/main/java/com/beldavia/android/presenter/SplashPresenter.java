/*
 * Shows the splash layout, loads the saved user and then checks write-storage, read-storage and
 * Wi-Fi-state permissions in turn before a delayed 1000 message opens MainActivity and finishes
 * the splash. Each check either requests its permission on API 23 and above, with request codes
 * 2000, 2002 and 2001, or moves on to the next check. After a request is made the chain stops in
 * this class, so going on depends on whoever handles the permission result. SplashHandler also
 * handles 1001 and 1002, which open LoginActivity after storing a login response or clearing the
 * login flag.
 */
package com.beldavia.android.presenter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.beldavia.R;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.activity.LoginActivity;
import com.beldavia.android.view.activity.MainActivity;
import com.beldavia.android.view.activity.SplashActivity;

import java.lang.ref.WeakReference;

public class SplashPresenter implements Presenter {
    private SplashActivity mSplashActivity;

    /**
     * Set to null in Destroy; the later permission step checks for null before sending.
     */
    public SplashPresenter.SplashHandler mSplashHandler;

    public SplashPresenter(SplashActivity mActivity) {

        mSplashActivity = mActivity;
        mSplashHandler = new SplashPresenter.SplashHandler(mSplashActivity);
    }

    @Override
    public void initView() {
        mSplashActivity.setContentView(R.layout.activity_splash);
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
        // A null token removes every pending message, including the delayed 1000, so a destroyed
        // splash does not open MainActivity.
        mSplashHandler.removeCallbacksAndMessages(null);
        mSplashHandler = null;
    }

    @Override
    public void Create() {
        initView();
        // Loads the saved user before the permission chain starts.
        AppUtils.initUser(mSplashActivity);
        checkPermission();

    }

    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(mSplashActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Below API 23 permissions are granted at install time, so the chain just moves on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mSplashActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2000);
            } else {
                checkPermissionFile();
            }
        } else {
            checkPermissionFile();
        }
    }

    public void checkPermissionFile() {
        if (ActivityCompat.checkSelfPermission(mSplashActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mSplashActivity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2002);
            } else {
                checkWifyPermission();
            }
        } else {
            checkWifyPermission();
        }

    }

    public void checkWifyPermission() {
        if (ActivityCompat.checkSelfPermission(mSplashActivity, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mSplashActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_WIFI_STATE}, 2001);
            } else {
                if (mSplashHandler != null) {
                    // The 3-second delay keeps the splash visible; the null check covers a call
                    // made after Destroy.
                    mSplashHandler.sendEmptyMessageDelayed(1000, 3000);
                }
            }
        } else {
            if (mSplashHandler != null) {
                mSplashHandler.sendEmptyMessageDelayed(1000, 3000);
            }
        }
    }



    /**
     * SplashHandler Handler
     */
    public static class SplashHandler extends Handler {

        /**
         * Weak, so a delayed message does not hold the splash screen strongly.
         */
        WeakReference<SplashActivity> mActivity;

        SplashHandler(SplashActivity splashActivity) {
            mActivity = new WeakReference<SplashActivity>(splashActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity theActivity = mActivity.get();
            // Messages that arrive after the activity has been collected are ignored.
            if (theActivity == null) return;
            switch (msg.what) {
                case 1000:
                    Intent mainIntent = new Intent(theActivity, MainActivity.class);
                    theActivity.startActivity(mainIntent);
                    // finish removes the splash from the back stack, so Back does not return to
                    // it.
                    theActivity.finish();
                    break;
                case 1001:
                        // Stores the login response carried in msg.obj, reloads the user, then
                        // opens the login screen.
                        AppUtils.prasLogin(theActivity,(String)msg.obj);
                        AppUtils.initUser(theActivity);

                        Intent loginIntent = new Intent(theActivity, LoginActivity.class);
                        theActivity.startActivity(loginIntent);
                        theActivity.finish();

                    break;
                case 1002:
                    // Clears the stored login flag before sending the user to the login screen.
                    AppUtils.setLoginFlag(theActivity, false);

                    Intent loginIntentup = new Intent(theActivity, LoginActivity.class);
                    theActivity.startActivity(loginIntentup);
                    theActivity.finish();

                    break;
                default:
                    break;
            }
        }
    }
}
