/*
 * Closes any number of streams in one call and skips nulls, so a caller can pass streams it may
 * never have opened.
 */
package com.beldavia.android.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtil {
	/**
	 * Closes each non-null stream; a failure to close one does not stop the others.
	 */
	public static void closeAll(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
