/*
 * Shows a payment-waiting screen on top of the WeChat pay handling inherited from
 * WXPayShareActivity: once the parent's onCreate has run, it inflates the wx_pay layout and puts a
 * running loading animation into the progress image.
 */
package com.mibetro.mijia.app.wxapi;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibetro.midrive.base.ui.widget.v4.LoadingDrawable;
import com.mibetro.midrive.share.activity.WXPayShareActivity;
import com.mibetro.mijia.app.R;

public class WXPayEntryActivity extends WXPayShareActivity {

    private View loadingView;
    private ImageView progressImage;
    private LoadingDrawable progressDrawable;
    private TextView payText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_pay);

        loadingView = findViewById(R.id.pay_loading);
        progressImage = (ImageView) findViewById(R.id.pay_progress);
        payText = (TextView) findViewById(R.id.pay_text);

        // The drawable is tied to loadingView and given a single color, full opacity and zero
        // progress. It is started before it is attached to progressImage, so it is already
        // animating when first drawn.
        progressDrawable = new LoadingDrawable(this, loadingView);
        progressDrawable.setColors(new int[]{0xFF23BBB6});
        progressDrawable.setAlpha(255);
        progressDrawable.setProgress(0);
        progressDrawable.start();

        progressImage.setImageDrawable(progressDrawable);
    }
}
