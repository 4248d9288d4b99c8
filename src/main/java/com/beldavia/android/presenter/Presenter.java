/*
 * Lifecycle hooks that an activity forwards to its presenter, plus view setup.
 */
package com.beldavia.android.presenter;

public interface Presenter {
    void initView();
    void Start();
    void Stop();
    void Resume();
    void Pause();
    void Destroy();
    void Create();
}
