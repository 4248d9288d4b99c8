/*
 * Declares a callback for upload progress: bytes written so far, total length, and a done flag.
 */
package com.beldavia.android.net;

public abstract interface ProgressRequestListener {
  public abstract void onRequestProgress(long bytesWrite, long contentLength,
                                         boolean done);
}
