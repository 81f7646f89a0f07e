package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.mibetro.midrive.app.R;

/**
 * The home stream's card for a device that no installed plugin supports.
 */
public class HomeStreamUnKnowView extends RelativeLayout {

    public HomeStreamUnKnowView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.home_stream_unknow_layout, this);
    }
}
