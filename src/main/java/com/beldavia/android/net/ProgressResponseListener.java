package com.beldavia.android.net;

public abstract interface ProgressResponseListener {
  public abstract void onProgressResponse(long bytesRead, long contentLength,
                                          boolean done);
}
