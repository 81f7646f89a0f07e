package com.mibetro.midrive.base.ui.widget.v4;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The spinning ring shown while something loads, for an image inside the given parent view; it
 * redraws through its drawable callback once start() runs.
 */
public class LoadingDrawable extends CircularProgressDrawable {

    public LoadingDrawable(Context context, View parent) {
        super(context);
    }

    public void setColors(int[] colors) {
        setColorSchemeColors(colors);
    }

    /**
     * Turns the ring by the given fraction of a full turn.
     */
    public void setProgress(float progress) {
        setProgressRotation(progress);
    }
}
