package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the Umeng share SDK's image (not the SDK itself): an image by URL.
 */
public class UMImage {
    private final String mUrl;

    public UMImage(Context context, String url) {
        mUrl = url;
    }

    public String toUrl() {
        return mUrl;
    }
}
