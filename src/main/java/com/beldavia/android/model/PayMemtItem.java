/*
 * Holds one payment method's fields; status starts at 1 and select starts false.
 */
package com.beldavia.android.model;

public class PayMemtItem {
	public String payment_id = "";
	public String name = "";
	public String code = "";
	public String image = "";
	public String model = "";
	public String sort = "";
	public int status = 1;
	public boolean select = false;
	
	
	
}
