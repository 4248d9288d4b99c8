/*
 * Pairs a result string with an untyped item, which callers must cast.
 */
package com.beldavia.android.model;

public class NetObject {
	public String result;
	public Object item;
}
