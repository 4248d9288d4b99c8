/*
 * Immutable key and value of one request parameter, set in the constructor and only read
 * afterwards.
 */
package com.beldavia.android.net;

/**
 * A request parameter: the key and value of one form field, also the element type of the signed
 * list (AppUtils.getSign).
 */
public class NameValuePair {
	private final String key;
	private final String value;

	public NameValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
