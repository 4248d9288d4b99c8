/*
 * Exposes a charset name in a public static field that is not final.
 */
package com.beldavia.android.net;

public class HTTP {
    public static String UTF_8 = "utf8";
}
