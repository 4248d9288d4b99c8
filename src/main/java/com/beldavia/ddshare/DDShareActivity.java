/*
 * Declares an activity that adds nothing to the share library's DingCallBack.
 */
package com.beldavia.ddshare;

import com.umeng.socialize.media.DingCallBack;

public class DDShareActivity extends DingCallBack {

}
