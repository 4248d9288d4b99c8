/*
 * Minimal presenter that sets the example layout and ties an ExampleReceiver to the activity's
 * lifecycle: the receiver is registered in Create and unregistered in Destroy. ExampleHandler
 * follows the same weak-reference pattern as the other presenters but handles no message codes.
 */
package com.beldavia.android.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.beldavia.R;
import com.beldavia.android.receiver.ExampleReceiver;
import com.beldavia.android.view.activity.ExampleActivity;

import java.lang.ref.WeakReference;

public class ExamplePresenter implements Presenter {
    public ExampleActivity mExampleActivity;
    public ExampleHandler mExampleHandler;
    /**
     * The receiver is built when the presenter is built and holds a reference back to it.
     */
    public ExampleReceiver mExampleReceiver = new ExampleReceiver(this);
    public ExamplePresenter(ExampleActivity mExampleActivity){
        this.mExampleActivity = mExampleActivity;
        mExampleHandler = new ExampleHandler(mExampleActivity);
    }
    @Override
    public void Create() {

        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction("");
        // Create and Destroy must be paired: Android's unregisterReceiver throws for a receiver
        // that is not registered.
        mExampleActivity.registerReceiver(mExampleReceiver, filter);
    }

    @Override
    public void initView() {
        mExampleActivity.setContentView(R.layout.activity_example);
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
        // Unregistering here releases the receiver's hold on the activity.
        mExampleActivity.unregisterReceiver(mExampleReceiver);
    }

    public static class ExampleHandler extends Handler{
        /**
         * Held weakly so queued messages do not keep a finished activity alive.
         */
        WeakReference<ExampleActivity> mActivity;

        ExampleHandler(ExampleActivity theActivity){
            mActivity = new WeakReference(theActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            ExampleActivity theActivity = mActivity.get();
            // Messages arriving after the activity has been collected are ignored.
            if (theActivity == null) return;
            Intent mIntent = new Intent();
            switch(msg.what){
                default:
                    break;
            }
        }
    }
}
