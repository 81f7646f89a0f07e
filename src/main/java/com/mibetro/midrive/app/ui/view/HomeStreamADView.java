/*
 * Shows one advertisement image in the home stream and opens its landing page in WebViewActivity
 * when the image is tapped. Content arrives through update as an Observer: an Advertisement sets
 * the ad and loads its logo, while null, a missing logo or a false Boolean fall back to a gray
 * placeholder. Taps reach the image through a TouchClickDispatcher, to which dispatchTouch and
 * hasTargetAt delegate. initViews wires the dispatcher after inflation, once the image id exists.
 */
package com.mibetro.midrive.app.ui.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.Advertisement;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.ui.activity.WebViewActivity;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.ui.helpers.TouchClickDispatcher;
import com.mibetro.midrive.base.ui.helpers.TouchTarget;
import com.mibetro.midrive.base.ui.view.DeviceSnapshotView;
import com.mibetro.midrive.base.util.CommonUtils;

import java.util.Observable;

public class HomeStreamADView extends DeviceSnapshotView implements View.OnClickListener, TouchTarget {
    public static final String TAG = "HomeStreamADView";

    private ImageDisplayer imageLoader;

    private ImageView imageView;

    private Advertisement advertisement;

    private TouchClickDispatcher viewHelper;

    public HomeStreamADView(Context context) {
        super(context);
        initServices(context);
    }

    public HomeStreamADView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initServices(context);
    }

    public HomeStreamADView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initServices(context);
    }

    private void initServices(Context context) {
        imageLoader = ServiceProvider.getImageDisplayer(context);
        // Created in every constructor so the dispatcher exists before onFinishInflate registers
        // the image click.
        viewHelper = new TouchClickDispatcher(context, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        imageView = (ImageView) findViewById(R.id.image);

        // Registered through the dispatcher rather than on the view itself, so the click is raised
        // by touches routed in through dispatchTouch.
        viewHelper.setClickListener(R.id.image, this);
    }

    @Override
    public void onClick(View v) {
        // Before any Advertisement has arrived the tap does nothing; after one, the last received
        // ad stays in use even when later updates show the placeholder.
        if (advertisement != null) {
            Bundle param = new Bundle();
            param.putString("url", buildAdUrl(advertisement.getAdvertisementId()));
            CommonUtils.startActivity(getContext(), WebViewActivity.class, param);
        }
    }

    private String buildAdUrl(String adId) {
        AppConfigs.Interfaces interfaces = AppConfigLoader.getInstance(getContext()).getConfig().interfaces;
        TokenRequestBody params = new TokenRequestBody(getContext());
        params.addParam("advertisementId", adId);
        // The URL is the configured host, then the fixed ad page path, then the token body's
        // string form with advertisementId added, joined directly with no separator of its own.
        return interfaces.host + "/advertisementApi/goAdvertisementPage/" + params.toString();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null) {
            // Clearing the image URL tag together with setting the gray drawable keeps the tag in
            // step with what is shown.
            imageView.setTag(R.integer.image_url_tag, "");
            imageView.setImageResource(R.drawable.bg_ad_gray);
        } else if (data instanceof Advertisement) {
            advertisement = (Advertisement) data;

            if (!TextUtils.isEmpty(advertisement.getLogo())) {
                imageLoader.displayImage(advertisement.getLogo(), imageView);
            } else {
                imageView.setTag(R.integer.image_url_tag, "");
                imageView.setImageResource(R.drawable.bg_ad_gray);
            }
        } else if (data instanceof Boolean) {
            boolean valid = (boolean) data;
            // A true value leaves the current image untouched; only false swaps in the
            // placeholder.
            if (!valid) {
                imageView.setTag(R.integer.image_url_tag, "");
                imageView.setImageResource(R.drawable.bg_ad_gray);
            }
        }
    }

    @Override
    public boolean dispatchTouch(float x, float y) {
        return viewHelper.dispatchTouch(x, y);
    }

    @Override
    public boolean hasTargetAt(float x, float y) {
        return viewHelper.hasTargetAt(x, y);
    }
}
