/*
 * Implements okhttp's CookieJar with an in-memory map from host to cookie list, guarded by the
 * instance lock. A response replaces cookies of the same name and path and appends new ones. A
 * request gets the host's unexpired cookies that match its url, and expired ones are removed as
 * they are met. Nothing outlives the process.
 */
package com.beldavia.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * okhttp 的 Cookie 管理: 按 host 保存在内存中, 同名 cookie 以新值替换, 过期的不再发送.
 */
public class CookiesManager implements CookieJar {
	private final Map<String, List<Cookie>> cookieStore = new HashMap<String, List<Cookie>>();

	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		List<Cookie> saved = cookieStore.get(url.host());
		if (saved == null) {
			saved = new ArrayList<Cookie>();
			cookieStore.put(url.host(), saved);
		}
		for (Cookie cookie : cookies) {
			Iterator<Cookie> it = saved.iterator();
			while (it.hasNext()) {
				Cookie old = it.next();
				// Name and path identify a cookie here; two cookies differing only in domain on
				// one host replace each other.
				if (old.name().equals(cookie.name()) && old.path().equals(cookie.path())) {
					it.remove();
				}
			}
			saved.add(cookie);
		}
	}

	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		List<Cookie> result = new ArrayList<Cookie>();
		List<Cookie> saved = cookieStore.get(url.host());
		if (saved != null) {
			long now = System.currentTimeMillis();
			Iterator<Cookie> it = saved.iterator();
			while (it.hasNext()) {
				Cookie cookie = it.next();
				if (cookie.expiresAt() < now) {
					it.remove();
				} else if (cookie.matches(url)) {
					result.add(cookie);
				}
			}
		}
		return result;
	}
}
