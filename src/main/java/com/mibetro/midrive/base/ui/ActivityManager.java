/*
 * Tracks CustomActivity instances across the app through the observer built by
 * createLifecycleObserver. It records live activities by hash code, the currently resumed
 * activity, and a count of started activities that decides foreground versus background. Resume
 * listeners get the resumed activity on the main thread, unless that activity is in fullscreen
 * mode. Visibility listeners are told when the started count moves from zero to one or drops back
 * to zero. Listeners are held through WeakReference, so the caller must keep a strong reference,
 * and collected ones are pruned during iteration. Add and remove calls are posted to the main
 * handler and take effect after they return.
 */
package com.mibetro.midrive.base.ui;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.os.Looper;

import com.mibetro.midrive.base.callback.ThrowingBiConsumer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ActivityManager {
    /**
     * Created on the first getInstance call.
     */
    private static ActivityManager instance;
    /**
     * Values are weak so this map does not keep an activity alive. Entries are removed only on
     * ON_DESTROY.
     */
    private Map<Integer, WeakReference<CustomActivity>> activityMap = new HashMap<>();
    /**
     * Set on resume and cleared when that same activity pauses. It is null while no activity is
     * resumed.
     */
    private WeakReference<CustomActivity> currentActivity;
    /**
     * Example: A starts (count 1), B starts (2), A stops (1) with no notification; B stops (0) and
     * visibility listeners are notified.
     */
    private int startedCount = 0;

    /**
     * WeakReference does not override equals, so these sets cannot deduplicate by listener;
     * addVisibilityListener scans for an equal referent itself.
     */
    private Set<WeakReference<ThrowingBiConsumer<CustomActivity, Lifecycle.State>>> resumeListeners = new HashSet<>();
    private Set<WeakReference<ThrowingBiConsumer<CustomActivity, Boolean>>> visibilityListeners = new HashSet<>();

    /**
     * Every listener callback is posted here, so listeners always run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ActivityManager() {

    }

    public static ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    /**
     * The returned observer must be added to each CustomActivity's Lifecycle for any tracking to
     * happen. Every observer shares this manager's state.
     */
    protected LifecycleObserver createLifecycleObserver() {
        return new ActivityLifecycleObserver() {
            @Override
            public void onCreate(LifecycleOwner source) {
                if (source instanceof CustomActivity) {
                    CustomActivity activity = (CustomActivity) source;
                    activityMap.put(activity.hashCode(), new WeakReference<>(activity));
                }
            }

            @Override
            public void onStart(LifecycleOwner source) {
                if (source instanceof CustomActivity) {
                    CustomActivity activity = (CustomActivity) source;
                    // Notifying before the increment marks the move from 0 to 1 started
                    // activities. Using <= also covers a count that has gone below zero.
                    if (startedCount <= 0) {
                        notifyVisibilityChanged(activity, false);
                    }
                    startedCount++;
                }
            }

            @Override
            public void onResume(LifecycleOwner source) {
                if (source instanceof CustomActivity) {
                    CustomActivity activity = (CustomActivity) source;
                    if (currentActivity != null) {
                        // Only the old weak reference is cleared; the previous activity itself is
                        // unaffected.
                        currentActivity.clear();
                    }
                    currentActivity = new WeakReference<>(activity);
                    Iterator<WeakReference<ThrowingBiConsumer<CustomActivity, Lifecycle.State>>> iterator = resumeListeners.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<ThrowingBiConsumer<CustomActivity, Lifecycle.State>> listener = iterator.next();
                        // Dead references are removed. Each live listener gets its own posted
                        // Runnable, so it runs after this callback returns, in the set's
                        // unspecified order.
                        if (listener != null && listener.get() != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Fullscreen mode is checked when the Runnable runs, not when
                                    // it is posted.
                                    if (activity != null && !activity.isFullscreenMode()) {
                                        try {
                                            listener.get().accept(activity, Lifecycle.State.RESUMED);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            iterator.remove();
                        }
                    }
                }

            }

            @Override
            public void onPause(LifecycleOwner source) {
                if (source instanceof CustomActivity) {
                    CustomActivity activity = (CustomActivity) source;
                    if (currentActivity != null) {
                        // Only the activity recorded as current clears it. Pausing any other
                        // activity leaves currentActivity as it is.
                        if (activity.equals(currentActivity.get())) {
                            currentActivity.clear();
                            currentActivity = null;
                        }
                    }
                }

            }

            @Override
            public void onStop(LifecycleOwner source) {
                if (source instanceof CustomActivity) {
                    CustomActivity activity = (CustomActivity) source;
                    // Decrementing first means that going from 1 to 0 triggers the notification.
                    startedCount--;
                    if (startedCount <= 0) {
                        notifyVisibilityChanged(activity, true);
                    }
                }

            }

            @Override
            public void onDestroy(LifecycleOwner source) {
                if (source instanceof CustomActivity) {
                    CustomActivity activity = (CustomActivity) source;
                    // Once every tracked activity is destroyed, hasActivities returns false.
                    activityMap.remove(activity.hashCode());
                }
            }

        };
    }

    /**
     * Counts map entries, which stay until ON_DESTROY even if their referent has been collected.
     */
    public boolean hasActivities() {
        return activityMap.size() > 0;
    }

    // visibility is true when the last started activity stopped, false when the first one started
    private void notifyVisibilityChanged(CustomActivity activity, boolean visibility) {
        // Listeners run later on the main thread with the values captured now. Dead references are
        // pruned during the same pass.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<WeakReference<ThrowingBiConsumer<CustomActivity, Boolean>>> iterator = visibilityListeners.iterator();
                while (iterator.hasNext()) {
                    WeakReference<ThrowingBiConsumer<CustomActivity, Boolean>> listener = iterator.next();
                    if (listener != null && listener.get() != null) {
                        try {
                            listener.get().accept(activity, visibility);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        });
    }

    /**
     * Also true before any activity has started, since the count begins at 0.
     */
    public boolean isInBackground() {
        return startedCount <= 0;
    }

    /**
     * Only RESUMED is handled; any other state is ignored and the listener is not stored. A
     * listener registered while a non-fullscreen activity is resumed is called at once with it,
     * then stored weakly. Registering the same listener twice stores two references, so it is then
     * called twice per resume.
     */
    public synchronized void addLifecycleListener(Lifecycle.State event, ThrowingBiConsumer<CustomActivity, Lifecycle.State> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event == Lifecycle.State.RESUMED) {
                    CustomActivity activity = null;
                    if (currentActivity != null) {
                        activity = currentActivity.get();
                    }
                    if (activity != null && !activity.isFullscreenMode()) {
                        try {
                            listener.accept(activity, Lifecycle.State.RESUMED);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    resumeListeners.add(new WeakReference<>(listener));
                }
            }
        });
    }

    /**
     * Removes every entry whose referent equals the listener, and any dead entries. Other states
     * are ignored.
     */
    public synchronized void removeLifecycleListener(Lifecycle.State event, ThrowingBiConsumer<CustomActivity, Lifecycle.State> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (event == Lifecycle.State.RESUMED) {
                    Iterator<WeakReference<ThrowingBiConsumer<CustomActivity, Lifecycle.State>>> iterator = resumeListeners.iterator();
                    while (iterator.hasNext()) {
                        WeakReference<ThrowingBiConsumer<CustomActivity, Lifecycle.State>> listenerReference = iterator.next();
                        if (listenerReference != null && listenerReference.get() != null) {
                            if (listenerReference.get().equals(listener)) {
                                iterator.remove();
                            }
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Re-sends a resume notification for the given activity. The set is walked on the calling
     * thread, while the add and remove bodies run later on the main thread outside this lock.
     */
    public synchronized void notifyResumeListeners(CustomActivity activity) {
        Iterator<WeakReference<ThrowingBiConsumer<CustomActivity, Lifecycle.State>>> iterator = resumeListeners.iterator();
        while (iterator.hasNext()) {
            WeakReference<ThrowingBiConsumer<CustomActivity, Lifecycle.State>> listener = iterator.next();
            if (listener != null && listener.get() != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null && !activity.isFullscreenMode()) {
                            try {
                                listener.get().accept(activity, Lifecycle.State.RESUMED);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * A listener equal to one already present is not added again. That early return also skips
     * pruning the rest of the set.
     */
    public synchronized void addVisibilityListener(ThrowingBiConsumer<CustomActivity, Boolean> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<WeakReference<ThrowingBiConsumer<CustomActivity, Boolean>>> iterator = visibilityListeners.iterator();
                while (iterator.hasNext()) {
                    WeakReference<ThrowingBiConsumer<CustomActivity, Boolean>> listenerReference = iterator.next();
                    if (listenerReference != null && listenerReference.get() != null) {
                        if (listenerReference.get().equals(listener)) {
                            return;
                        }
                    } else {
                        iterator.remove();
                    }
                }
                visibilityListeners.add(new WeakReference<>(listener));
            }
        });
    }

    /**
     * Removes entries equal to the listener and any dead references; the removal happens once the
     * posted Runnable runs.
     */
    public synchronized void removeVisibilityListener(ThrowingBiConsumer<CustomActivity, Boolean> listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<WeakReference<ThrowingBiConsumer<CustomActivity, Boolean>>> iterator = visibilityListeners.iterator();
                while (iterator.hasNext()) {
                    WeakReference<ThrowingBiConsumer<CustomActivity, Boolean>> listenerReference = iterator.next();
                    if (listenerReference != null && listenerReference.get() != null) {
                        if (listenerReference.get().equals(listener)) {
                            iterator.remove();
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        });
    }

    private interface ActivityLifecycleObserver extends LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onCreate(LifecycleOwner source);

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onStart(LifecycleOwner source);

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        void onResume(LifecycleOwner source);

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void onPause(LifecycleOwner source);

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onStop(LifecycleOwner source);

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void onDestroy(LifecycleOwner source);

    }
}
