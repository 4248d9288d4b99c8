/*
 * Holds the ExamplePresenter passed in at construction; its onReceive takes no action for any
 * broadcast it gets.
 */
package com.beldavia.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldavia.android.presenter.ExamplePresenter;

/**
 * Description:实例广播接收器
 */

public class ExampleReceiver extends BroadcastReceiver {
    private ExamplePresenter mExamplePresenter;

    public ExampleReceiver(ExamplePresenter mExamplePresenter) {
        this.mExamplePresenter = mExamplePresenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
