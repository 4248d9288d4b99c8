package com.beldavia.android.define;

import okhttp3.MediaType;

/**
 * Content types of request bodies.
 */
public class UrlFunDefine {
	// 上传头像的文件部分 (CacheManager.saveHead 以 PNG 保存圆形头像)
	public static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
	// NetUtils.post2 发送的 JSON 字符串
	public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
}
