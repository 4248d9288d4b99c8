package com.aliyun.vodplayer.media;

/**
 * Stand-in for Aliyun's VOD player SDK class (not the SDK itself): a playable URL, built with
 * AliyunLocalSourceBuilder. setDuration exists only in this stand-in: the stand-in player decodes
 * nothing, so it takes the length from here (the app has it from the play info).
 */
public class AliyunLocalSource {
    private final String mSource;
    private final long mDuration;

    private AliyunLocalSource(String source, long duration) {
        mSource = source;
        mDuration = duration;
    }

    public String getSource() {
        return mSource;
    }

    /** Length in milliseconds (stand-in only). */
    public long getDuration() {
        return mDuration;
    }

    public static class AliyunLocalSourceBuilder {
        private String mSource;
        private long mDuration;

        public void setSource(String source) {
            mSource = source;
        }

        /** Length in milliseconds (stand-in only). */
        public void setDuration(long duration) {
            mDuration = duration;
        }

        public AliyunLocalSource build() {
            return new AliyunLocalSource(mSource, mDuration);
        }
    }
}
