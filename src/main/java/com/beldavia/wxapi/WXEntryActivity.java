/*
 * Declares an activity whose behavior comes entirely from WXCallbackActivity.
 */
package com.beldavia.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{


}
