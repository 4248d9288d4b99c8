/*
 * Builds signed API requests: signedFields puts method, appkey, token and timestamp ahead of the
 * caller's pairs, getSign hashes that list, and signedForm turns both into a form that doFelash
 * and upLoadImage queue on NetTaskManager. Login state goes from prasLogin into the "login_info"
 * preferences, and initUser copies it into the shared User, whose token then signs every request;
 * setLoginFlag writes both places so they agree. isexpired, checkVip and getVipDay all read the
 * server's date format through parseDate. The remaining methods are independent bitmap, size,
 * time, file and network helpers.
 */
package com.beldavia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.beldavia.R;
import com.beldavia.android.model.User;
import com.beldavia.android.net.NameValuePair;
import com.beldavia.android.net.NetTask.PostNetTask;
import com.beldavia.android.net.NetTaskManager;
import com.beldavia.android.net.NetUtils;
import com.beldavia.android.net.URLEncodedUtils;
import com.beldavia.android.view.InterskyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Static helpers: request time and sign, login state in the "login_info" preferences, token and
 * VIP dates, bitmaps, sizes and files.
 */
public class AppUtils {
	// 服务器所有日期时间的格式
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final long DAY = 24L * 60 * 60 * 1000;

	public static String getDateAndTime() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" to Unix seconds, e.g. the request timestamp.
	 */
	public static String dateToStamp(String date) {
		Date d = parseDate(date);
		// An empty or unparsable date falls back to the current time, so a timestamp is always
		// produced.
		long ms = d != null ? d.getTime() : System.currentTimeMillis();
		return String.valueOf(ms / 1000);
	}

	/**
	 * md5 (hex) of "k1=v1&k2=v2..." over the list in its order.
	 */
	public static String getSign(List<NameValuePair> parms) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(URLEncodedUtils.format2(parms).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes "ff" and
				// not a negative number; each byte always gives two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// MD5 and UTF-8 are required on every Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The server's "message" of a reply; the network error text when there is no reply (null) or
	 * it carries no message.
	 */
	public static String getfailmessage(String json) {
		if (json != null) {
			try {
				JSONObject jo = new JSONObject(json);
				if (jo.has("message")) {
					return jo.getString("message");
				}
			} catch (JSONException e) {
				// not JSON: no readable reason
			}
		}
		return InterskyApplication.mApp.getString(R.string.keyword_networkwrong);
	}

	/**
	 * Attachment url of a round image, rebuilt from its cache key cut by the caller to
	 * "&lt;hash&gt;&lt;size&gt;" (e.g. "ab12" + "120"): the size suffix is removed to get the hash.
	 */
	public static String praseClodAttchmentUrl(String key, int size) {
		String suffix = String.valueOf(size);
		// A key that does not end with the size digits is used whole as the hash.
		String hash = key.endsWith(suffix) ? key.substring(0, key.length() - suffix.length()) : key;
		return NetUtils.getInstance().getAttachmentUrl(hash, size);
	}

	public static String getguid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Loads the stored login (preferences "login_info") into InterskyApplication.mApp.mUser.
	 */
	public static void initUser(Context context) {
		SharedPreferences sp = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// Fills the existing shared User object in place; keys never written yield "" and false.
		User user = InterskyApplication.mApp.mUser;
		user.mUserAccount = sp.getString("username", "");
		user.mUserPassWord = sp.getString("password", "");
		user.mIcon = sp.getString("usericon", "");
		user.mUserName = sp.getString("userrealname", "");
		user.mSex = sp.getString("usersex", "");
		user.mBirthday = sp.getString("userbirthdad", "");
		user.mVip = sp.getString("uservip", "");
		user.taken = sp.getString("usertoken", "");
		user.takendete = sp.getString("usertokendete", "");
		user.refalsh = sp.getString("userflash", "");
		user.refalshdete = sp.getString("userflashdete", "");
		user.islogin = sp.getBoolean("userloginflag", false);
		user.acceptPush = sp.getBoolean("userpush", false);
		user.flowWatch = sp.getBoolean("userfwatch", false);
		user.flowDowanload = sp.getBoolean("userfdown", false);
	}

	/**
	 * Stores a login reply ({data:{user:{..}, token:{..}}}) in "login_info" and sets the login flag.
	 */
	public static void prasLogin(Context context, String json) {
		SharedPreferences.Editor ed = context.getSharedPreferences("login_info",
				Context.MODE_PRIVATE).edit();
		try {
			JSONObject data = new JSONObject(json).getJSONObject("data");
			JSONObject user = data.getJSONObject("user");
			ed.putString("usericon", user.getString("head_pic"));
			ed.putString("userrealname", user.getString("nickname"));
			int sex = user.getInt("sex");
			// Only 0, 1 and 2 map to a label; any other value writes nothing, so the stored sex
			// from an earlier login stays.
			if (sex >= 0 && sex <= 2) {
				ed.putString("usersex", new String[] {"保密", "男", "女"}[sex]);
			}
			ed.putString("userbirthdad", user.getString("birthday"));
			ed.putString("uservip", user.getString("expiry_date"));
			JSONObject token = data.getJSONObject("token");
			ed.putString("usertoken", token.getString("token"));
			ed.putString("usertokendete", token.getString("token_expires"));
			ed.putString("userflash", token.getString("refresh"));
			ed.putString("userflashdete", token.getString("refresh_expires"));
			ed.putBoolean("userloginflag", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Commit runs even after a JSONException, so the keys put before the missing one are
		// stored while the login flag keeps its old value.
		ed.commit();
	}

	public static void setLoginFlag(Context context, boolean login) {
		context.getSharedPreferences("login_info", Context.MODE_PRIVATE).edit()
				.putBoolean("userloginflag", login).commit();
		// Also sets the in-memory flag, because initUser is what normally copies the preference
		// into the User.
		InterskyApplication.mApp.mUser.islogin = login;
	}

	/**
	 * Whole days left before the stored token expires. 0 also when the token has expired but the
	 * refresh token has not (it can still be refreshed); -1 when both have expired or cannot be read.
	 */
	public static int isexpired(Context context) {
		SharedPreferences sp = context.getSharedPreferences("login_info", Context.MODE_PRIVATE);
		Date token = parseDate(sp.getString("usertokendete", ""));
		Date refresh = parseDate(sp.getString("userflashdete", ""));
		long now = System.currentTimeMillis();
		if (token != null && token.getTime() > now) {
			// Integer division drops partial days: 36 hours left gives 1, and 5 hours left gives
			// 0, the same value as an expired token that can still be refreshed.
			return (int) ((token.getTime() - now) / DAY);
		}
		// A missing or unparsable refresh date counts as expired, giving -1.
		return refresh != null && refresh.getTime() > now ? 0 : -1;
	}

	/**
	 * Asks for a new token with the refresh token; the reply text comes back as okEvent (String),
	 * a failure as failEvent.
	 */
	public static void doFelash(Context context, int okEvent, int failEvent, Handler handler) {
		User user = InterskyApplication.mApp.mUser;
		// The request carries the current, possibly expired, token through signedFields, plus the
		// account as client_id and the stored refresh token.
		NetTaskManager.getInstance().addNetTask(new PostNetTask(
				NetUtils.getInstance().praseUrl("/api/v1/User"), handler, okEvent, failEvent,
				context, signedForm(new MultipartBody.Builder(), signedFields("refresh.user.token",
						"client_id", user.mUserAccount, "refresh", user.refalsh)), ""));
	}

	/**
	 * Posts the head image (the file part is already in builder, see HeadThread) to the
	 * attachment store. The reply text comes back as event, a failure as 1202.
	 */
	public static void upLoadImage(Context context, File file, MultipartBody.Builder builder,
			int event, Handler handler) {
		NetTaskManager.getInstance().addNetTask(new PostNetTask(
				NetUtils.getInstance().praseUrl("/api/v1/Attachment"), handler, event, 1202,
				context, signedForm(builder, signedFields("add.attachment.item")), ""));
	}

	/**
	 * The fields of a signed request, in the order they are signed: method, appkey, token and
	 * timestamp, then the given name/value pairs.
	 */
	public static List<NameValuePair> signedFields(String method, String... fields) {
		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new NameValuePair("method", method));
		parms.add(new NameValuePair("appkey", "your_app_key"));
		parms.add(new NameValuePair("token", InterskyApplication.mApp.mUser.taken));
		parms.add(new NameValuePair("timestamp", dateToStamp(getDateAndTime())));
		// Fields are read as name, value pairs; an odd count makes fields[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			parms.add(new NameValuePair(fields[i], fields[i + 1]));
		}
		return parms;
	}

	/**
	 * The fields and their sign as parts of a multipart form (builder may already hold parts).
	 */
	public static RequestBody signedForm(MultipartBody.Builder builder, List<NameValuePair> parms) {
		builder.setType(MultipartBody.FORM);
		for (NameValuePair parm : parms) {
			builder.addFormDataPart(parm.getKey(), parm.getValue());
		}
		// The sign covers only the listed fields, not parts already in the builder such as an
		// uploaded file, and is added after them.
		return builder.addFormDataPart("sign", getSign(parms)).build();
	}

	/**
	 * VIP is valid while its expiry date ("yyyy-MM-dd HH:mm:ss") is in the future.
	 */
	public static boolean checkVip(String date) {
		Date d = parseDate(date);
		// Null, empty or unparsable dates count as not VIP.
		return d != null && d.getTime() > System.currentTimeMillis();
	}

	/**
	 * Days of VIP left, a started day counting as one; 0 when expired.
	 */
	public static int getVipDay(String date) {
		Date d = parseDate(date);
		long left = d == null ? 0 : d.getTime() - System.currentTimeMillis();
		// Rounds up: 25 hours left gives (25h + 24h - 1 ms) / 24h = 2 days; exactly 24 hours gives
		// 1.
		return left > 0 ? (int) ((left + DAY - 1) / DAY) : 0;
	}

	private static Date parseDate(String date) {
		if (date == null || date.length() == 0) {
			return null;
		}
		try {
			// A new formatter per call, because SimpleDateFormat keeps parse state and is not
			// thread-safe; Locale.US keeps the digits ASCII.
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	// 文件大小, 如 "512B", "1.5MB"
	public static String getSizeText(long size) {
		return sizeText(size, 0);
	}

	// 存储空间, 以 MB 起, 如 "300.0MB", "12.4GB"
	public static String getSizeText2(long size) {
		return sizeText(size, 2);
	}

	private static String sizeText(long size, int unit) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		// unit gives the starting unit; with 2, size is counted in MB from the start, so 500 bytes
		// prints "0.0MB".
		double value = size / Math.pow(1024, unit);
		// Stops at TB, so larger values stay in TB with a big number: 1536 bytes from unit 0
		// becomes 1.5 and "1.5KB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			// Only sizes under 1024 starting in bytes reach here, printed as a whole number, such
			// as "512B".
			return size + units[0];
		}
		return String.format(Locale.US, "%.1f%s", value, units[unit]);
	}

	/**
	 * Milliseconds as "mm:ss", or "h:mm:ss" from one hour on.
	 */
	public static String formatTime(int ms) {
		// Negative input is clamped to 0, giving "00:00"; 3725000 ms is 3725 s, h = 1, giving
		// "1:02:05".
		int seconds = Math.max(ms, 0) / 1000;
		int h = seconds / 3600;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * The largest centred circle of the bitmap, transparent outside.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int size = Math.min(w, h);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first as the opaque destination; with SRC_IN the bitmap drawn next
		// keeps pixels only where the circle is.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Negative offsets centre the longer side: a 200x100 bitmap gives size 100 and is drawn at
		// x = -50.
		canvas.drawBitmap(bitmap, (size - w) / 2f, (size - h) / 2f, paint);
		return output;
	}

	/**
	 * Scales the shorter side to edgeLength and crops the centre square; edgeLength 0 or less
	 * returns the bitmap unchanged.
	 */
	public static Bitmap centerSquareScaleBitmap(Bitmap bitmap, int edgeLength) {
		if (bitmap == null || edgeLength <= 0) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The long cast keeps the multiplication from overflowing int. For 400x200 and edge 100,
		// longer = 400 * 100 / 200 = 200, so the scaled size is 200x100 and the crop starts at x =
		// 50. A square scales to edge x edge.
		int longer = (int) ((long) Math.max(w, h) * edgeLength / Math.min(w, h));
		int sw = w > h ? longer : edgeLength;
		int sh = w > h ? edgeLength : longer;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
		return Bitmap.createBitmap(scaled, (sw - edgeLength) / 2, (sh - edgeLength) / 2,
				edgeLength, edgeLength);
	}

	/**
	 * Decodes a file, subsampled so that it stays at least width x height; 0 decodes it whole.
	 * Null when the file is missing or not an image.
	 */
	public static Bitmap decodeBitmap2(String path, int width, int height) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (width > 0 && height > 0) {
			// This first pass reads only the image size into outWidth and outHeight, without
			// decoding pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sample = 1;
			// Doubles the sample while the halved image still covers the target: 4000x3000 for
			// 1000x700 goes 1 to 2 to 4, stopping at 8 because 500 < 1000, and decodes to
			// 1000x750.
			while (options.outWidth / (sample * 2) >= width
					&& options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options.inSampleSize = sample;
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Deletes everything inside the folder; the folder itself stays.
	 */
	public static void deleteDir(String path) {
		// listFiles returns null when the path is not a folder or cannot be read, so nothing is
		// deleted.
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// The subfolder is emptied first because File.delete fails on a folder that still
				// has content.
				deleteDir(file.getPath());
			}
			file.delete();
		}
	}

	/**
	 * File path of a picked image (file:, content: or a media document uri); "" if unknown.
	 */
	public static String getFileAbsolutePath(Context context, Uri uri) {
		if (uri == null) {
			return "";
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String selection = null;
		String[] args = null;
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// "image:42"
			args = new String[] {DocumentsContract.getDocumentId(uri).split(":")[1]};
			selection = MediaStore.Images.Media._ID + "=?";
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		String path = "";
		// Other content URIs are queried directly for their DATA column, with no selection.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] {MediaStore.Images.Media.DATA}, selection, args, null);
		if (cursor != null) {
			// An empty result or a null column leaves "", the same value as an unknown URI.
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	public static boolean hasWifiConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// True only when the active network is connected and is Wi-Fi; a missing manager or no
		// active network gives false.
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
