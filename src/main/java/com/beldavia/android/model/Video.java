/*
 * Holds one video entry of a course directory; mVip is an int and mSize a long.
 */
package com.beldavia.android.model;

public class Video {
	public String mCourseDirectoryId = "";
	public String mCourseId = "";
	public String mVideoId = "";
	public int mVip = 0;
	public String mTitle = "";
	public String duration = "";
	public String image = "";
	public long mSize = 0;
}
