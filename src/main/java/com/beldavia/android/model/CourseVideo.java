/*
 * Holds one course video's data and makes it Parcelable so it can travel in Intents or Bundles.
 * writeToParcel and CREATOR must agree on field order and field types, because values are read
 * back by position. The progress fields lastDuring and totalDuring are longs, whose units are set
 * by the callers.
 */
package com.beldavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseVideo implements Parcelable {
	public String mCourseId = "";
	public String mCourseCatId = "";
	public String mTitle = "";
	public String mImage = "";
	public int mPageView = 0;
	public String mVip = "";
	public String des = "";
	public String speaker = "";
	public long lastDuring = 0;
	public long totalDuring = 0;
	public boolean prised = false;
	public boolean collected = false;
	public String hisid = "";
	public int praise = 0;
	public String collectid = "";

	public CourseVideo() {

	}

	public CourseVideo(String mCourseId, String mCourseCatId, String mTitle,
			String mImage, int mPageView, String mVip, String des,
			String speaker, long lastDuring, long totalDuring,
			boolean prised, boolean collected, int praise, String collectid) {
		this.mCourseId = mCourseId;
		this.mCourseCatId = mCourseCatId;
		this.mTitle = mTitle;
		this.mImage = mImage;
		this.mPageView = mPageView;
		this.mVip = mVip;
		this.des = des;
		this.speaker = speaker;
		this.lastDuring = lastDuring;
		this.totalDuring = totalDuring;
		this.prised = prised;
		this.collected = collected;
		this.collectid = collectid;
		this.praise = praise;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCourseId);
		dest.writeString(mCourseCatId);
		dest.writeString(mTitle);
		dest.writeString(mImage);
		dest.writeInt(mPageView);
		dest.writeString(mVip);
		dest.writeString(des);
		dest.writeString(speaker);
		dest.writeLong(lastDuring);
		dest.writeLong(totalDuring);
		// Booleans are written as the strings "true" or "false" and read back with
		// Boolean.valueOf. Boolean.valueOf yields false for anything else, including null.
		dest.writeString(String.valueOf(prised));
		dest.writeString(String.valueOf(collected));
		dest.writeInt(praise);
		dest.writeString(collectid);
	}

	public static final Parcelable.Creator<CourseVideo> CREATOR = new Creator<CourseVideo>() {
		public CourseVideo createFromParcel(Parcel source) {

			// The reads follow the write order above: eight strings, an int and strings
			// interleaved as written, two longs, two boolean strings, the praise int and
			// collectid. hisid is never written, so it comes back empty.
			return new CourseVideo(source.readString(),
					source.readString(), source.readString(),
					source.readString(), source.readInt(), source.readString(),
					source.readString(), source.readString(),
					source.readLong(), source.readLong(), 
					Boolean.valueOf(source.readString()).booleanValue(),
					Boolean.valueOf(source.readString()).booleanValue(),
					source.readInt(), source.readString());
		}

		public CourseVideo[] newArray(int size) {
			return new CourseVideo[size];
		}

	};

}
