/*
 * An Observable that registers itself with a DeviceSnapshotListener while it has observers and
 * unregisters when none remain. addObserver compares the count before and after, so a duplicate
 * observer, which Observable ignores, does not register again. Removing the last observer, or
 * calling deleteObservers, unregisters. Start, interval and running state pass straight through to
 * the service, and subclasses supply run from ThrowingAction.
 */
package com.mibetro.midrive.base.ui.helpers;

import com.mibetro.midrive.base.callback.ThrowingAction;
import com.mibetro.midrive.base.service.DeviceSnapshotListener;

import java.util.Observable;
import java.util.Observer;

public abstract class ServiceObservable extends Observable implements ThrowingAction {
    private DeviceSnapshotListener service;

    public ServiceObservable(DeviceSnapshotListener service) {
        this.service = service;
    }

    @Override
    public synchronized void addObserver(Observer observer) {
        int count = countObservers();
        super.addObserver(observer);
        if (count != countObservers()) {
            onObserverAdded();
        }
    }

    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        // Runs whenever the set is empty after a delete, even if the observer was not present, so
        // unregister can be called more than once.
        if (countObservers() <= 0) {
            onObserversEmpty();
        }
    }

    @Override
    public synchronized void deleteObservers() {
        super.deleteObservers();
        onObserversEmpty();
    }

    public void onObserverAdded() {
        service.register(this);
    }

    public void onObserversEmpty() {
        service.unregister(this);
    }

    public void startService() {
        service.start();
    }

    public void setInterval(long interval) {
        service.setInterval(interval);
    }

    public boolean isRunning() {
        return service.isRunning();
    }

}
