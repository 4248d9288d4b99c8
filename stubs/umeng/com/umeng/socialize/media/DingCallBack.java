package com.umeng.socialize.media;

import android.app.Activity;

/**
 * Stand-in for the Umeng share SDK's DingTalk callback activity (not the SDK itself): a plain
 * Activity, as no DingTalk app answers here.
 */
public class DingCallBack extends Activity {
}
