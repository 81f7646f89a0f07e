package com.mibetro.mijia.app.wxapi;

import android.os.Bundle;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.share.activity.WXPayShareActivity;
import com.mibetro.mijia.app.R;

public class WXPayEntryActivity extends WXPayShareActivity {

    private View loadingView;
    private ImageView progressImage;
    private CircularProgressDrawable progressDrawable;
    private TextView payText;

    /**
     * Inflates the pay screen after the parent's setup. The spinner drawable is shown in
     * progressImage, so the ids must exist in R.layout.wx_pay or these casts and calls fail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_pay);

        loadingView = findViewById(R.id.pay_loading);
        progressImage = (ImageView) findViewById(R.id.pay_progress);
        payText = (TextView) findViewById(R.id.pay_text);

        progressDrawable = new CircularProgressDrawable(this);
        // One fully opaque ARGB color; alpha 255 and rotation 0 start the animation fully visible
        // from the beginning.
        progressDrawable.setColorSchemeColors(0xFF23BBB6);
        progressDrawable.setAlpha(255);
        progressDrawable.setProgressRotation(0);
        progressDrawable.start();

        progressImage.setImageDrawable(progressDrawable);
    }
}
