/*
 * Holds one course category; totals are stored as strings and isSelect starts false.
 */
package com.beldavia.android.model;

public class CourseClass {
	public String mCourseCatId = "";
	public String mSort = "";
	public String mCatName = "";
	public String mChildrenTotal = "";
	public String mCourseTotal = "";
	public boolean isSelect = false;

}
