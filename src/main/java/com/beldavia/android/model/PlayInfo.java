/*
 * Holds a playable URL together with its def, form and defleave values.
 */
package com.beldavia.android.model;

public class PlayInfo {
	public int defleave;
	public String url;
	//分别率
	public String def;
	public String form;
	
	
	
}
