/*
 * Holds the account, profile and settings flags of one user, plus the request token and refresh
 * strings with their date strings. All strings start empty and all flags start false, so a fresh
 * User reads as logged out.
 */
package com.beldavia.android.model;

public class User {
	public String mUserAccount = "";
	public String mUserPassWord = "";
	public String mIcon = "";
	public String mUserName = "";
	public String mBirthday = "";
	public String mSex = "";
	public String mVip = "";
	public boolean islogin = false;
	public boolean acceptPush = false;// 是否接收信息
	public boolean flowWatch = false;// 是否流量播放
	public boolean flowDowanload = false;// 是否流量下载
	// --------下面是网络请求-----------
	public String taken = "";
	public String takendete = "";
	public String refalsh = "";
	public String refalshdete = "";

}
