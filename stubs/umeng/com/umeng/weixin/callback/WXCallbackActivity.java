package com.umeng.weixin.callback;

import android.app.Activity;

/**
 * Stand-in for the Umeng share SDK's WeChat callback activity (not the SDK itself): a plain
 * Activity, as no WeChat app answers here.
 */
public class WXCallbackActivity extends Activity {
}
