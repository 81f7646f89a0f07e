/*
 * Contract for a lifecycle-aware loader that reports its loading, ready and error states and can
 * retry. Once registered as an observer, it receives each lifecycle event together with its owner.
 */
package com.mibetro.dashcam.ui.presenter;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;

public interface MainLoadPresenter extends LifecycleObserver {
    public void startLoad();

    public boolean hasError();

    public boolean isReady();

    public boolean isLoading();

    public void retry();

    /**
     * The Lifecycle library calls these annotated methods only after the presenter has been added
     * to an owner's Lifecycle with addObserver.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    void onCreate(LifecycleOwner owner);

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart(LifecycleOwner owner);

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop(LifecycleOwner owner);

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    void onResume(LifecycleOwner owner);

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause(LifecycleOwner owner);

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy(LifecycleOwner owner);
}
