/*
 * Holds one purchasable level option; status starts at 1 and select starts false.
 */
package com.beldavia.android.model;

public class PayItem {
	public String user_level_id = "";
	public String name = "";
	public String amount = "";
	public String days = "";
	public String icon = "";
	public String sort = "";
	public int status = 1;
	public boolean select = false;
	
}
