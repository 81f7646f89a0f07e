/*
 * Feeds a ViewFlow banner that scrolls without end through home-hero adverts, and shows a single
 * placeholder page until adverts arrive. The list starts with one placeholder item and setAdverts
 * replaces it. While more than one item exists, getCount reports Integer.MAX_VALUE and every
 * position is reduced modulo the real item count, so the flow can start near the middle of that
 * range and move either way. Each page loads its picture through the image displayer, sharing one
 * weakly held listener per picture URL. A tap opens the advert in WebViewActivity, but only while
 * auto-scroll is on.
 */
package com.mibetro.midrive.app.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibetro.midrive.app.R;
import com.mibetro.midrive.app.config.AppConfigLoader;
import com.mibetro.midrive.app.model.AppConfigs;
import com.mibetro.midrive.app.model.DBValidAdvertHomeHero;
import com.mibetro.midrive.app.ui.activity.WebViewActivity;
import com.mibetro.midrive.app.ui.view.HomeTopBannerDefaultItem;
import com.mibetro.midrive.app.ui.widget.viewflow.CircleFlowIndicator;
import com.mibetro.midrive.app.ui.widget.viewflow.ViewFlow;
import com.mibetro.midrive.app.ui.widget.viewflow.ViewFlowAdapter;
import com.mibetro.midrive.base.model.TokenRequestBody;
import com.mibetro.midrive.base.service.ImageDisplayer;
import com.mibetro.midrive.base.service.ServiceProvider;
import com.mibetro.midrive.base.service.callback.ImageLoadListener;
import com.mibetro.midrive.base.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BannerAdapter extends ViewFlowAdapter {

    private static final int TYPE_PLACEHOLDER = 0;
    private static final int TYPE_ADVERT = 1;

    private Context context;
    private ViewFlow viewFlow;
    private CircleFlowIndicator indicator;

    private ImageDisplayer imageLoader;

    private LayoutInflater inflater;

    private OnBannerDoubleClickListener clickListener;
    /**
     * Never empty: it starts with the placeholder, and setAdverts only swaps it for a non-empty
     * list, so the modulo in getItem and bindItem never divides by zero.
     */
    private List<BannerItem> items = new ArrayList<>();

    /**
     * Lets the placeholder animate in only the first time it is bound, not on every rebind while
     * the flow pages.
     */
    private boolean firstBind = true;

    /**
     * Keyed by picture URL and held weakly, so once nothing else keeps a listener alive, the next
     * bind for that URL makes a fresh one.
     */
    private Map<String, WeakReference<BannerImageListener>> imageListeners = new HashMap<>();

    private boolean loaded;

    /**
     * Cleared by stopAutoScroll; while it is false, taps on an advert do nothing.
     */
    private boolean autoScroll = true;

    public BannerAdapter(Context context, ViewFlow viewFlow, CircleFlowIndicator indicator) {
        this.context = context;
        this.viewFlow = viewFlow;
        this.indicator = indicator;
        if (null != indicator) {
            this.viewFlow.setFlowIndicator(indicator);
        }
        this.viewFlow.setSideBuffer(1);
        this.viewFlow.setTimeSpan(4000);

        imageLoader = ServiceProvider.getImageDisplayer(context);

        inflater = LayoutInflater.from(context);

        // With only this item getCount returns 1, so the placeholder page is shown alone and
        // cannot be scrolled.
        this.items.add(new BannerItem(TYPE_PLACEHOLDER));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void startAutoScroll() {
        if (items.size() > 1) {
            int pos = viewFlow.getSelectedItemPosition();
            // The selected position keeps growing as the flow advances. When fewer than
            // 100,000,000 steps remain before Integer.MAX_VALUE, it is moved back to the middle
            // with the same remainder, so the same page stays shown. For 3 items at position
            // 2147400000: 2147483647 / 3 / 2 = 357913941, times 3 is 1073741823, plus 2147400000 %
            // 3 = 0, giving 1073741823.
            if (Integer.MAX_VALUE - pos < 100000000) {
                pos = (Integer.MAX_VALUE / items.size() / 2) * items.size() + (pos % items.size());
                viewFlow.setSelection(pos);
            }
            viewFlow.startAutoFlow();
        }
        autoScroll = true;
    }

    public void stopAutoScroll() {
        viewFlow.stopAutoFlow();
        autoScroll = false;
    }

    public void setAdverts(List<DBValidAdvertHomeHero> adverts) {
        // A null or empty list is ignored, and the current items and the loaded flag stay as they
        // were.
        if (null != adverts && adverts.size() != 0) {
            items.clear();
            // Auto flow stops while the items are replaced, and restarts below only when there is
            // more than one advert.
            viewFlow.stopAutoFlow();
            for (DBValidAdvertHomeHero advert : adverts) {
                items.add(new BannerItem(TYPE_ADVERT, advert));
            }

            if (items.size() > 1) {
                // Starting at a multiple of the count in the middle of the range shows the first
                // advert with room to scroll both ways; for 2 adverts that is (2147483647 / 2 / 2)
                // * 2 = 1073741822.
                viewFlow.setSelection((Integer.MAX_VALUE / items.size() / 2) * items.size());
                viewFlow.startAutoFlow();
            } else {
                // A single advert makes getCount return 1, so position 0 is the only page and auto
                // flow stays stopped.
                viewFlow.setSelection(0);
            }

            if (null != indicator) {
                // Lays the indicator out again after the real item count has changed.
                indicator.requestLayout();
            }
            loaded = true;
        }
    }

    @Override
    public int getCount() {
        return items.size() != 1 ? Integer.MAX_VALUE : 1;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position % items.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (null == view) {
            // Pages are inflated without a parent, and bindItem casts the root to
            // HomeTopBannerDefaultItem, so the layout's root has to be that view.
            view = inflater.inflate(R.layout.item_home_view_flow, null);
        }

        bindItem(position, view);

        return view;
    }

    private void bindItem(int position, View view) {
        int pos = position % items.size();
        final BannerItem bannerItem = items.get(pos);
        final HomeTopBannerDefaultItem item = (HomeTopBannerDefaultItem) view;
        if (null != bannerItem.advert) {
            String url = bannerItem.advert.getPicUrl();
            item.hideCar();
            // The tag records which URL this recycled page now wants; BannerImageListener only
            // paints views whose tag still equals the URL that finished loading.
            item.setTag(url);

            BannerImageListener listener;
            WeakReference<BannerImageListener> listenerRef = imageListeners.get(url);
            if (null == listenerRef || null == (listener = listenerRef.get())) {
                listener = new BannerImageListener();
                imageListeners.put(url, new WeakReference<>(listener));
            }
            listener.trackView(item);
            // A load starts on every bind, even when a listener for the URL already exists; each
            // completion paints all views tracked so far and then forgets them.
            imageLoader.loadImage(bannerItem.advert.getPicUrl(), listener);

            item.setGestureClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps act only when the advert has a link URL and auto-scroll is on. When an
                    // advertisement id is present, the link is replaced by a server page URL from
                    // buildAdvertUrl.
                    if (!TextUtils.isEmpty(bannerItem.advert.getLinkUrl()) && autoScroll) {
                        Bundle bundle = new Bundle();
                        if (!TextUtils.isEmpty(bannerItem.advert.getAdvertisementId())) {
                            bundle.putString("url", buildAdvertUrl(context, bannerItem.advert.getAdvertisementId()));
                        } else {
                            bundle.putString("url", bannerItem.advert.getLinkUrl());
                        }
                        if (!TextUtils.isEmpty(bannerItem.advert.getTitle())) {
                            bundle.putString("page_initial_title", bannerItem.advert.getTitle());
                        }
                        CommonUtils.startActivity(context, WebViewActivity.class, bundle);
                    }
                }
            });
        } else {
            item.showCar();
            // Clearing the tag keeps a still-running advert image load from painting over the
            // placeholder.
            item.setTag(null);
            item.setGestureClickListener(null);

            if (firstBind) {
                firstBind = false;
                item.animateIn();
            }
        }

        // Set on every page, placeholder or advert; it stays null until setClickListener is
        // called.
        item.setGestureDoubleClickListener(clickListener);
    }

    private String buildAdvertUrl(Context context, String advertisementId) {
        AppConfigs.Interfaces configs = AppConfigLoader.getInstance(context).getConfig().interfaces;
        TokenRequestBody params = new TokenRequestBody(context);
        params.addParam("advertisementId", advertisementId);
        // Joins the configured interface host, the fixed advert page path, and the string form of
        // the token request body with the advertisement id added.
        return configs.host + "/advertisementApi/goAdvertisementPage/" + params.toString();
    }

    @Override
    public int getRealCount() {
        // Returns the number of distinct pages, unlike the virtual count from getCount.
        return items.size();
    }

    public void setClickListener(OnBannerDoubleClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class BannerImageListener implements ImageLoadListener {

        private List<WeakReference<View>> views = new ArrayList<>();

        public void trackView(View view) {
            views.add(new WeakReference<>(view));
        }

        @Override
        public void onLoadingStarted(String imageUrl, View view) {

        }

        @Override
        public void onLoadingProgress(String imageUrl, View view, int percent) {

        }

        @Override
        public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
            // Views that were collected, or that now show another URL, are skipped.
            for (WeakReference<View> ref : views) {
                if (null != ref) {
                    View v = ref.get();
                    if (null != v && imageUrl.equals(v.getTag())) {
                        v.setBackgroundDrawable(new BitmapDrawable(loadedImage));
                    }
                }
            }

            // Tracked views are dropped after one completion, so a later load of the same URL only
            // reaches views that bindItem tracks again.
            views.clear();
        }

        @Override
        public void onLoadingCancelled(String imageUrl, View view) {

        }
    }

    public interface OnBannerDoubleClickListener {
        public void onDoubleClick(View view);
    }

    public static class BannerItem {
        int type;
        /**
         * Null for the placeholder; bindItem chooses the page kind by this field, not by type.
         */
        DBValidAdvertHomeHero advert;

        public BannerItem(int type) {
            this.type = type;
        }

        public BannerItem(int type, DBValidAdvertHomeHero advert) {
            this.type = type;
            this.advert = advert;
        }
    }
}
