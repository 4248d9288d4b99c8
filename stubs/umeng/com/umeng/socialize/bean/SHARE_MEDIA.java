package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share SDK's platform enum (not the SDK itself): the platforms the app
 * lists.
 */
public enum SHARE_MEDIA {
    /**
     * Only four platforms here, unlike Umeng's SHARE_MEDIA, which has many more.
     */
    WEIXIN, WEIXIN_CIRCLE, SINA, QQ
}
