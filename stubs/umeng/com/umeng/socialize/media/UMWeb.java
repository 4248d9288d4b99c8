package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK's web page share (not the SDK itself): a link with title,
 * description and thumbnail. The getters let tests read what was shared.
 */
public class UMWeb {
    private final String mUrl;
    private String mTitle;
    private String mDescription;
    private UMImage mThumb;

    public UMWeb(String url) {
        mUrl = url;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }

    public String toUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public UMImage getThumbImage() {
        return mThumb;
    }
}
