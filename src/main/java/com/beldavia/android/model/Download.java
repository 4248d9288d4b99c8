/*
 * Tracks one file download: where it comes from, where it is stored, its progress and its status.
 * It is Parcelable so the record can be passed between components. The Parcel constructor and
 * writeToParcel must list the same nine fields in the same order.
 */
package com.beldavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

//下载信息
public class Download implements Parcelable {
	public static final int START = 0;// 下载开始
	public static final int PAUSE = 1;// 下载暂停
	public static final int FINISH = 2;// 下载完成

	public String mName = "";// 文件名称
	public String mPath = "";// 本地路径
	public String mUrl = "";//下载的视频地址
	public String mImg = ""; //视频图片
	public long mFinishSize = 0;// 已完成的文件大小
	public long mSize = 0;// 该文件的总大小
	public String mRecordId = "";// 对应的课程Id
	public long mSpeed = 0;// 更新速度 百分比(人为控制)
	/**
	 * A new object is FINISH (2) unless a constructor sets another status; START is 0 and PAUSE is
	 * 1.
	 */
	public int mStatus = Download.FINISH;// 记录文件的状态
	/**
	 * isSelect is not parcelled, so every unparcelled copy starts unselected.
	 */
	public boolean isSelect = false;//是否选中

	public Download(String mName, String mPath, String mUrl, 
			long mFinishSize, long mSize,
			String mRecordId,int status,String img) {
		this.mName = mName;
		this.mPath = mPath;
		this.mUrl = mUrl;
		this.mFinishSize = mFinishSize;
		this.mSize = mSize;
		this.mRecordId = mRecordId;
		this.mStatus = status;
		this.mImg = img;
	}

	/**
	 * mSpeed comes back from the Parcel here, but the field constructor leaves it at 0.
	 */
	public Download(Parcel source) {
		mName = source.readString();
		mPath = source.readString();
		mUrl = source.readString();
		mFinishSize = source.readLong();
		mSize = source.readLong();
		mRecordId = source.readString();
		mSpeed = source.readLong();
		mStatus = source.readInt();
		mImg = source.readString();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mName);
		dest.writeString(mPath);
		dest.writeString(mUrl);
		dest.writeLong(mFinishSize);
		dest.writeLong(mSize);
		dest.writeString(mRecordId);
		dest.writeLong(mSpeed);
		dest.writeInt(mStatus);
		dest.writeString(mImg);
	}

	public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
		@Override
		public Download createFromParcel(Parcel source) {
			return new Download(source);
		}

		@Override
		public Download[] newArray(int size) {
			return new Download[size];
		}
	};
}
