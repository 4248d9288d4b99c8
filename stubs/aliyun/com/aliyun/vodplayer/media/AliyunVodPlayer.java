package com.aliyun.vodplayer.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

/**
 * Stand-in for Aliyun's VOD player (not the SDK itself). It decodes and shows nothing, but keeps
 * the state, the duration (from the source) and a position that advances with the clock while
 * started; it reports prepared, buffering, completion and errors to its listeners on the main
 * thread.
 */
public class AliyunVodPlayer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IAliyunVodPlayer.PlayerState mState = IAliyunVodPlayer.PlayerState.Idle;
    private long mDuration = 0;
    /** Position in ms when last paused or seeked, and the clock at that moment while started. */
    private long mPosition = 0;
    private long mStartedAt = 0;
    private IAliyunVodPlayer.OnPreparedListener mOnPreparedListener;
    private IAliyunVodPlayer.OnErrorListener mOnErrorListener;
    private IAliyunVodPlayer.OnCompletionListener mOnCompletionListener;
    private IAliyunVodPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mState = IAliyunVodPlayer.PlayerState.Completed;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion();
            }
        }
    };

    /**
     * The context is ignored, so no decoder or surface is created; the SDK's player is built on
     * it.
     */
    public AliyunVodPlayer(Context context) {
    }

    /**
     * Reports prepared (after buffering 100) on the next main-loop turn, or an error when the
     * source has no URL or no length.
     */
    public void prepareAsync(final AliyunLocalSource source) {
        mHandler.removeCallbacksAndMessages(null);
        mState = IAliyunVodPlayer.PlayerState.Idle;
        mPosition = 0;
        mDuration = source.getDuration();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (source.getSource() == null || source.getSource().length() == 0 || mDuration <= 0) {
                    mState = IAliyunVodPlayer.PlayerState.Error;
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(4003, 0, "no playable source");
                    }
                    return;
                }
                mState = IAliyunVodPlayer.PlayerState.Prepared;
                if (mOnBufferingUpdateListener != null) {
                    mOnBufferingUpdateListener.onBufferingUpdate(100);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared();
                }
            }
        });
    }

    public void start() {
        if (mState == IAliyunVodPlayer.PlayerState.Prepared || mState == IAliyunVodPlayer.PlayerState.Paused) {
            mState = IAliyunVodPlayer.PlayerState.Started;
            mStartedAt = SystemClock.uptimeMillis();
            mHandler.postDelayed(mComplete, mDuration - mPosition);
        }
    }

    public void pause() {
        if (mState == IAliyunVodPlayer.PlayerState.Started) {
            mPosition = getCurrentPosition();
            mHandler.removeCallbacks(mComplete);
            mState = IAliyunVodPlayer.PlayerState.Paused;
        }
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
        mPosition = 0;
        mState = IAliyunVodPlayer.PlayerState.Stopped;
    }

    public void release() {
        stop();
        mState = IAliyunVodPlayer.PlayerState.Released;
    }

    public void seekTo(int position) {
        mPosition = Math.max(0, Math.min(position, mDuration));
        if (mState == IAliyunVodPlayer.PlayerState.Started) {
            mStartedAt = SystemClock.uptimeMillis();
            mHandler.removeCallbacks(mComplete);
            mHandler.postDelayed(mComplete, mDuration - mPosition);
        }
    }

    public long getCurrentPosition() {
        if (mState == IAliyunVodPlayer.PlayerState.Started) {
            return Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mStartedAt);
        }
        return mPosition;
    }

    public long getDuration() {
        return mDuration;
    }

    public IAliyunVodPlayer.PlayerState getPlayerState() {
        return mState;
    }

    /** Nothing is drawn. */
    public void setDisplay(SurfaceHolder holder) {
    }

    /** Nothing is drawn. */
    public void surfaceChanged() {
    }

    public void setOnPreparedListener(IAliyunVodPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IAliyunVodPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(IAliyunVodPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(IAliyunVodPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }
}
