/*
 * Extends plain Activity, so none of BaseActivity's toolbar, gesture or broadcast handling
 * applies. Lifecycle calls go to SplashPresenter. The system's permission answers are fed back to
 * it so it can ask for the next permission.
 */
package com.beldavia.android.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.beldavia.android.presenter.SplashPresenter;

/**
 * Launcher screen (a plain Activity, no toolbar). SplashPresenter asks for the storage and wifi
 * permissions one after another, then opens MainActivity.
 */
public class SplashActivity extends Activity {
    public SplashPresenter mSplashPresenter = new SplashPresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSplashPresenter.Create();
    }

    @Override
    protected void onDestroy() {
        mSplashPresenter.Destroy();
        super.onDestroy();
    }

    /**
     * Continues the permission chain whether or not the permission was granted: 2000 (write
     * storage) -> read storage, 2002 (read storage) -> wifi state, 2001 (wifi state) -> main.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2000:
                mSplashPresenter.checkPermissionFile();
                break;
            case 2002:
                mSplashPresenter.checkWifyPermission();
                break;
            case 2001:
                // When mSplashHandler is null, nothing is scheduled and this path opens no screen.
                if (mSplashPresenter.mSplashHandler != null) {
                    // 3000 is the delay in milliseconds, so the next step waits three seconds
                    // after the last permission answer.
                    mSplashPresenter.mSplashHandler.sendEmptyMessageDelayed(1000, 3000);
                }
                break;
            default:
                // Any other request code goes to the platform default.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
