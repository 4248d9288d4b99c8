/*
 * Adds nothing to NameValuePair; it only passes the name and value on to it.
 */
package com.beldavia.android.net;

/**
 * A name / value parameter.
 *
 */
public class BasicNameValuePair extends NameValuePair {

    public BasicNameValuePair(final String name, final String value) {
        super(name, value);
    }

}
