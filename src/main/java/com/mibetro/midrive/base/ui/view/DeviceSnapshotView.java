package com.mibetro.midrive.base.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mibetro.midrive.base.ui.helpers.ServiceObservable;

import java.util.Observer;

/**
 * Home-stream card for one device. Subclasses render the snapshot in update(Observable, Object),
 * which the device's ServiceObservable calls.
 */
public abstract class DeviceSnapshotView extends FrameLayout implements Observer {
    private ServiceObservable observable;

    public DeviceSnapshotView(Context context) {
        super(context);
    }

    public DeviceSnapshotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceSnapshotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Observes the given observable and stops observing the previous one, so a recycled view only
     * follows its current device. Setting the same one again is harmless, since Observable ignores
     * duplicate observers. Null just detaches.
     */
    public void setObservable(ServiceObservable observable) {
        if (this.observable != null && this.observable != observable) {
            this.observable.deleteObserver(this);
        }
        this.observable = observable;
        if (observable != null) {
            observable.addObserver(this);
        }
    }
}
