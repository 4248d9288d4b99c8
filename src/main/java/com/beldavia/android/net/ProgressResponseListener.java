/*
 * Declares a download progress callback; note that contentLength comes before bytesRead, the
 * reverse of ProgressRequestListener.
 */
package com.beldavia.android.net;

public abstract interface ProgressResponseListener {
  public abstract void onProgressResponse(long contentLength, long bytesRead,
                                          boolean done);
}
