/*
 * Wraps one shared OkHttpClient with a cookie jar and a 35-second connect timeout, and offers
 * blocking POST and GET helpers plus signed attachment URL builders. The blocking methods run the
 * request on the calling thread, so on Android they must be called off the main thread. Most
 * helpers return the body as a string, or null when an IOException is caught. getAttachmentUrl
 * collects the request parameters, signs them with AppUtils.getSign, and joins them without URL
 * encoding.
 */
package com.beldavia.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beldavia.android.define.UrlFunDefine;
import com.beldavia.android.utils.AppUtils;
import com.beldavia.android.view.InterskyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetUtils {
	// ------------------------
	public static NetUtils mNetUtils;
	/**
	 * The client is static but is rebuilt each time NetUtils is constructed, so direct new
	 * NetUtils() calls replace the client for every user of the class.
	 */
	public static OkHttpClient mOkHttpClient;
	public static final int TimeOut = 35000;
	public Map<String, String> cookies;
	public static final int NO_NET_WORK = 10000;

	public NetUtils() {
		// 同步异步的请求
		mOkHttpClient = new OkHttpClient.Builder()
				.cookieJar(new CookiesManager())
				.connectTimeout(TimeOut, TimeUnit.MILLISECONDS).build();

	}

	/**
	 * The method is synchronized, so concurrent first calls create only one instance.
	 */
	public synchronized static NetUtils getInstance() {
		if (mNetUtils == null) {
			mNetUtils = new NetUtils();
		}
		return mNetUtils;
	}

	public String praseUrl(String path) {
		return "https://app.courses.example" + path;
	}

	// 拼接ID
	public String praseDetialUrl(String path, String id) {
		// id is appended right after path with no separator, so path must end with whatever the
		// server expects, for example "/course/" plus "42".
		return "https://app.courses.example" + path + id;
	}

	// 同步post请求 以字符串形式
	public String post(String url, RequestBody formBody) {
		Request request = new Request.Builder().url(url).post(formBody).build();
		try {
			Response response = mOkHttpClient.newCall(request).execute();
			// Both branches return the body, so an error status still yields the server's body
			// text. The method returns null only when an IOException occurs.
			if (response.isSuccessful()) {
				return response.body().string();
			} else {
				return response.body().string();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 同步post请求 以字符串形式
	public String post2(String url, String formBody) {
		// Sends formBody as a raw string under UrlFunDefine.MEDIA_TYPE_JSON rather than as form
		// fields. Error handling matches post.
		Request request = new Request.Builder()
				.url(url)
				.post(RequestBody.create(UrlFunDefine.MEDIA_TYPE_JSON,
						formBody)).build();
		try {
			Response response = mOkHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				return response.body().string();
			} else {
				return response.body().string();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 创建GET请求
	public Call get(String url) {
		Request request = new Request.Builder().url(url).build();
		return mOkHttpClient.newCall(request);
	}

	public String getUrl(Call mCall) {
		try {
			Response response = mCall.execute();
			// A status outside 2xx closes the response and yields null, unlike post, which returns
			// error bodies.
			if (response.isSuccessful()) {
				return response.body().string();
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// 同步GET方法
	public String getDownload(String url) {
		Request request = new Request.Builder().url(url).build();
		try {
			Response response = mOkHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				return response.body().string();
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the raw body stream without checking the status code. The caller must close the
	 * stream to release the connection. The result is null only when execute throws.
	 */
	public InputStream getStresm(String url) {
		Request request = new Request.Builder().url(url).build();
		InputStream is = null;
		try {
			Response response = mOkHttpClient.newCall(request).execute();
			is = response.body().byteStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	// 异步GET
	public void asyncGet(String url) {
		Request request = new Request.Builder().url(url).build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call arg0, IOException arg1) {
			}

			@Override
			public void onResponse(Call arg0, Response arg1) throws IOException {
			}
		});
	}

	/**
	 * 
	 * 判断网络服务是否可用
	 */

	public static Boolean checkNetWorkState(Context context) {
		Boolean flag = false;

		ConnectivityManager manager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		if (manager == null) {

			flag = false;
		} else {

			NetworkInfo networkinfo = manager.getActiveNetworkInfo();

			// Reports true only when there is an active network and it is available. A missing
			// ConnectivityManager or no active network gives false.
			if (networkinfo == null || !networkinfo.isAvailable()) {

				flag = false;
			} else {

				flag = true;
			}

		}

		return flag;

	}

	public Bitmap getBmap(String url) {
		Bitmap bitmap = null;
		Request request = new Request.Builder().url(url).build();
		try {
			Response response = mOkHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				// decodeStream returns null if the bytes are not a decodable image, so a null
				// result covers both a failed request and bad image data.
				bitmap = BitmapFactory.decodeStream(response.body()
						.byteStream());
			}
			response.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// 拼接成链接
	public String getAttachmentUrl(String hash) {
		String timestamp = "";
		String url = praseUrl("/api/v1/Attachment");
		url = url + "?";
		// The timestamp comes from AppUtils.dateToStamp applied to the current date-time string.
		String date = AppUtils.getDateAndTime();
		timestamp = AppUtils.dateToStamp(date);
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new NameValuePair("method", "get.attachment.item"));
		param.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
		// This reads the token from the application's current user, so InterskyApplication.mApp
		// and its mUser must already be set.
		param.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		param.add(new NameValuePair("timestamp", timestamp));
		param.add(new NameValuePair("hash", hash));
		// The sign is computed over the five parameters above, in this order, before sign itself
		// is appended. Adding a parameter after this point leaves it out of the signature.
		String sign = AppUtils.getSign(param);
		param.add(new NameValuePair("sign", sign));
		// The result takes the form
		// base?method=get.attachment.item&appkey=…&token=…&timestamp=…&hash=<hash>&sign=…, with
		// values inserted unencoded.
		return url + URLEncodedUtils.format2(param);
	}

	// 拼接成链接
	public String getAttachmentUrl(String hash, int size) {
		String timestamp = "";
		String url = praseUrl("/api/v1/Attachment");
		url = url + "?";
		String date = AppUtils.getDateAndTime();
		timestamp = AppUtils.dateToStamp(date);
		ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new NameValuePair("method", "get.attachment.item"));
		param.add(new NameValuePair("appkey", "YOUR_APP_KEY"));
		param.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		param.add(new NameValuePair("timestamp", timestamp));
		param.add(new NameValuePair("hash", hash));
		// Width and height both take size and are added before signing, so size 120 adds
		// width=120&height=120 to the signed set.
		param.add(new NameValuePair("width", String.valueOf(size)));
		param.add(new NameValuePair("height", String.valueOf(size)));
		String sign = AppUtils.getSign(param);
		param.add(new NameValuePair("sign", sign));
		return url + URLEncodedUtils.format2(param);
	}

}
