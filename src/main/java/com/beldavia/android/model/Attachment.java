/*
 * Describes one attachment for download and carries it between Android components through Parcel.
 * writeToParcel and CREATOR must keep the same field order, since the stream has no field names.
 * The public fields and setters let a download update the finished size as bytes arrive.
 */
package com.beldavia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

// 附件的Bean结构
public class Attachment implements Parcelable {
	private String mName;// 附件命名
	private long mSize;// 附件大小
	private String mGuid = "";// 附件GUID
	private String mFuJianPath;// 附件文件名称
	private String mFuJianPath2 = "";// 附件文件名称,与上面区别就是指定指定路径名称
	private long mFinishSize = 0;// 附件已经下载的文件大小
	private String mDownloadUrl = "";// 附件的下载地址
	/**
	 * Dete is not written to the Parcel, so an unparcelled copy always has an empty Dete.
	 */
	public String Dete = "";// 下载时间
	private int type = 0;// 类型

	/**
	 * Only type is set here; mName, mFuJianPath and mSize keep their Java defaults (null and 0).
	 */
	public Attachment(int type) {
		this.type = type;
	}

	public Attachment(String mFuJianPath, String mName, long mSize,
			String mGuid, long mFinishSize, String mDownloadUrl) {
		this.mName = mName;
		this.mGuid = mGuid;
		this.mSize = mSize;
		this.mFuJianPath = mFuJianPath;
		this.mFinishSize = mFinishSize;
		this.mDownloadUrl = mDownloadUrl;
	}

	public Attachment(String mFuJianPath, String mName, long mSize,
			String mGuid, long mFinishSize, String mDownloadUrl, int type,
			String mFuJianPath2) {
		this.mName = mName;
		this.mGuid = mGuid;
		this.mSize = mSize;
		this.mFuJianPath = mFuJianPath;
		this.mFuJianPath2 = mFuJianPath2;
		this.mFinishSize = mFinishSize;
		this.mDownloadUrl = mDownloadUrl;
		this.type = type;
	}

	/**
	 * The parameter order differs from the other constructors: name comes first and the path is
	 * fourth, so callers must not swap arguments between overloads. mFuJianPath2 and type keep
	 * their defaults.
	 */
	public Attachment(String mName, String mGuid, long mSize, String mPath,
			String mDownloadUrl) {
		this.mName = mName;
		this.mGuid = mGuid;
		this.mSize = mSize;
		this.mFuJianPath = mPath;

		this.mDownloadUrl = mDownloadUrl;
	}

	public static final Parcelable.Creator<Attachment> CREATOR = new Creator<Attachment>() {
		public Attachment createFromParcel(Parcel source) {
			// Arguments are read in write order (path, name, size, guid, finished size, url, type,
			// path2), which matches the eight-argument constructor's parameter order. Reordering
			// either side would shift values into the wrong fields.
			return new Attachment(source.readString(), source.readString(),
					source.readLong(), source.readString(), source.readLong(),
					source.readString(), source.readInt(), source.readString());
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFuJianPath);
		dest.writeString(mName);
		dest.writeLong(mSize);
		dest.writeString(mGuid);
		dest.writeLong(mFinishSize);
		dest.writeString(mDownloadUrl);
		dest.writeInt(type);
		dest.writeString(mFuJianPath2);
	}

	public String getmFuJianPath() {
		return mFuJianPath;
	}

	public void setmFuJianPath(String mFuJianPath) {
		this.mFuJianPath = mFuJianPath;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public long getmSize() {
		return mSize;
	}

	public void setmSize(long mSize) {
		this.mSize = mSize;
	}

	public String getmGuid() {
		return mGuid;
	}

	public void setmGuid(String mGuid) {
		this.mGuid = mGuid;
	}

	public long getmFinishSize() {
		return mFinishSize;
	}

	public void setmFinishSize(long mFinishSize) {
		this.mFinishSize = mFinishSize;
	}

	public String getmDownloadUrl() {
		return mDownloadUrl;
	}

	public void setmDownloadUrl(String mDownloadUrl) {
		this.mDownloadUrl = mDownloadUrl;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getmFuJianPath2() {
		return mFuJianPath2;
	}

	public void setmFuJianPath2(String mFuJianPath2) {
		this.mFuJianPath2 = mFuJianPath2;
	}

}
