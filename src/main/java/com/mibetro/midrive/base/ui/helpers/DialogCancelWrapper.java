/*
 * Wraps a cancel listener so it fires at most once and can be dropped when the dialog's window
 * goes away. onCancel forwards to the listener and then clears it. attachTo hooks the dialog's
 * decor view so that detaching the window also clears the listener, releasing the reference.
 */
package com.mibetro.midrive.base.ui.helpers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ViewTreeObserver;

public class DialogCancelWrapper implements DialogInterface.OnCancelListener {
    private DialogInterface.OnCancelListener listener;

    public static DialogCancelWrapper wrap(DialogInterface.OnCancelListener listener) { return new DialogCancelWrapper(listener); };

    private DialogCancelWrapper(DialogInterface.OnCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel(dialog);
            listener = null;
        }
    }

    public void attachTo(Dialog dialog) {
        // Below API 18 nothing is attached, and the listener is cleared only by a first cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dialog.getWindow().getDecorView().getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
                @Override
                public void onWindowAttached() {
                }

                @Override
                public void onWindowDetached() {
                    if (listener != null) {
                        listener = null;
                    }
                }
            });
        }
    }
}
