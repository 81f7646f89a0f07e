/*
 * Contract for a presenter whose pending work can be stopped through cancel.
 */
package com.mibetro.dashcam.ui.presenter;

public interface CancelablePresenter {
    void cancel();
}
