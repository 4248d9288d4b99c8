/*
 * Holds one reply's text and author fields plus a direct reference to a View.
 */
package com.beldavia.android.model;

import android.view.View;

public class Reply {
	public String mReplyId = "";
	public String mReplyContent = "";
	public String mCreateTime = "";
	public String mUserName = "";
	public String mNickName = "";
	public String mHeadPic = "";
	public View view;
}
