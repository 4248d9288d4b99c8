/*
 * Pairs a type string with an untyped item, which callers must cast.
 */
package com.beldavia.android.model;

public class Top {
	public String type;
	public Object mItem;
}
