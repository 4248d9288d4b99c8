/*
 * Holds one article's data in public fields. Every string starts empty and every counter starts at
 * zero, so an unfilled field reads as "" or 0 rather than null.
 */
package com.beldavia.android.model;

public class Article {
	public String mArticleId = "";
	public String mArticleCatId = "";
	public String mTitle = "";
	public String mImage = "";
	public String mSource = "";
	public String mSourceUrl = "";
	public String mKeywords = "";
	public String mLink = "";
	public String des = "";
	public int isTop = 0;
	public int mPageView = 0;
	public int praise = 0;

	public String collectid = "";
	public boolean collected = false;
	public boolean prised = false;
	public String mDescription = "";
	public String mCreateTime = "";
	public String mUpdatetime = "";
}
