/*
 * Joins name/value pairs into a query string of the form k1=v1&k2=v2. format encodes with a
 * charset and format2 does not.
 */
package com.beldavia.android.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class URLEncodedUtils {

	public static String format(List<NameValuePair> nvps, String charset) {
		String param2 = "";
		try {
			for (int i = 0; i < nvps.size(); i++) {
				// Each key and value goes through URLEncoder, so [("a","x y"),("b","1")] with
				// UTF-8 gives "a=x+y&b=1". An empty list gives "".
				param2 += URLEncoder.encode(nvps.get(i).getKey(), charset) + "="
						+ URLEncoder.encode(nvps.get(i).getValue(), charset);
				if (i != nvps.size() - 1) {
					param2 += "&";
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return param2;
	}

	// 不做URL编码, 直接拼接参数
	public static String format2(List<NameValuePair> nvps) {
		String param2 = "";
		for (int i = 0; i < nvps.size(); i++) {
			// Values are joined as given, so ("q","a&b") produces "q=a&b", and a server would read
			// that as two parameters.
			param2 += nvps.get(i).getKey() + "=" + nvps.get(i).getValue();
			if (i != nvps.size() - 1) {
				param2 += "&";
			}
		}
		return param2;
	}
}
