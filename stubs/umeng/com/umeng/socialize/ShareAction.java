package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Stand-in for the Umeng share SDK's ShareAction (not the SDK itself). There is no share panel
 * and no platform app: open() shares to the first platform of the display list at once, on the
 * calling thread, reporting onStart then onResult to the callback. The last shared page is kept
 * for tests (lastShared).
 */
public class ShareAction {

    private static volatile UMWeb sLastShared;

    private UMWeb mWeb;
    private SHARE_MEDIA[] mDisplayList = new SHARE_MEDIA[0];
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
    }

    /**
     * The text is ignored in this stub, unlike Umeng's ShareAction, which sends it with the shared
     * content.
     */
    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        mDisplayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public void open() {
        sLastShared = mWeb;
        SHARE_MEDIA platform = mDisplayList.length > 0 ? mDisplayList[0] : null;
        if (mListener != null) {
            mListener.onStart(platform);
            mListener.onResult(platform);
        }
    }

    /** The UMWeb of the last open(), or null. */
    public static UMWeb lastShared() {
        return sLastShared;
    }
}
