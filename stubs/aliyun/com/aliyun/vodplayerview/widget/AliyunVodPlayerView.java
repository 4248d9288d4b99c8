package com.aliyun.vodplayerview.widget;

/**
 * Stand-in for Aliyun's player view widget (not the SDK itself): only the nested callback
 * interface the app implements.
 */
public class AliyunVodPlayerView {

    public interface ReplaySourceCallback {
        void setReplaySource();
    }
}
