/*
 * Lists POI search results with the search keyword highlighted in each name, and handles a row tap
 * according to the source string given at construction. Every tap first records the POI in search
 * history through DatabaseManager. Then "home" and "company" return the POI as the activity result
 * and close the activity, while "search" opens SendPoiActivity with the POI's coordinates, name,
 * address and device id. Callers set data with setPois, and neither setter notifies the adapter,
 * so the caller must refresh the list itself.
 */
package com.mibetro.smartmirror.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibetro.midrive.app.map.model.PoiEntity;
import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DatabaseManager;
import com.mibetro.smartmirror.model.DBSearchPoi;
import com.mibetro.smartmirror.ui.activity.map.SendPoiActivity;
import com.mibetro.smartmirror.util.MediaHelper;

import java.util.List;

public class PoiListAdapter extends BaseAdapter {

    /**
     * Holds the caller's list by reference; clearPois empties that same list object.
     */
    public List<PoiEntity> pois = null;
    /**
     * A scratch holder shared across getView calls; each call reassigns it before use.
     */
    PoiListViewHolder holder = null;
    private Activity activity;
    private String source;
    private String deviceId;
    private String keyword;

    public PoiListAdapter(Activity activity, String source, String deviceId) {
        this.activity = activity;
        this.source = source;
        this.deviceId = deviceId;
    }

    public void setPois(String keyword, List<PoiEntity> pois) {
        this.pois = pois;
        this.keyword = keyword;
    }

    public void clearPois() {
        if (pois != null) {
            pois.clear();
        }
    }

    @Override
    public int getCount() {
        return pois == null ? 0 : pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<PoiEntity> getPois() {
        return pois;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final PoiEntity item = pois.get(i);
        if (null == convertView) {
            holder = new PoiListViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_search_poi, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.name_text);
            holder.divider = convertView.findViewById(R.id.line);
            holder.addressView = (TextView) convertView.findViewById(R.id.address_text);
            convertView.setTag(holder);
        } else {
            holder = (PoiListViewHolder) convertView.getTag();
        }
        // Only the first occurrence is coloured. Example: name "Central Park" with keyword "Park"
        // gives start 8 and end 12, so characters 8 to 11 are tinted. A name without the keyword
        // gives start -1 and is shown plain.
        int start = item.getName().indexOf(keyword);
        int end = start + keyword.length();
        if (start >= 0) {
            SpannableString ss = new SpannableString(item.getName());
            ss.setSpan(new ForegroundColorSpan(Color.rgb(38, 187, 182)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.nameView.setText(ss);
        } else {
            holder.nameView.setText(item.getName());
        }
        // The first row hides its divider, so no line appears above the top result.
        if (i == 0) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.addressView.setText(item.getAddress());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePoi(item);
                // Any other source value only saves the POI and does nothing else on tap.
                if (source.equals("home")) {
                    finishWithPoi(source, item);
                } else if (source.equals("company")) {
                    finishWithPoi(source, item);
                } else if (source.equals("search")) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("latitude", item.getLatitude());
                    bundle.putDouble("longitude", item.getLongitude());
                    bundle.putString("title", item.getName());
                    bundle.putString("snippet", item.getAddress());
                    bundle.putString("baseDeviceId", deviceId);
                    CommonUtils.startActivity(activity, SendPoiActivity.class, bundle);
                }
            }
        });
        return convertView;
    }

    /**
     * The tapped POI travels back under the extra key data with RESULT_OK, and the activity
     * finishes right after.
     */
    private void finishWithPoi(String type, PoiEntity device) {
        Intent data = new Intent();
        data.putExtra("data", device);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * History keeps the POI keyed by its longitude string. Any stored record with a matching
     * longitude is removed, and the tapped POI is added with the current time, so a repeat pick
     * gets a fresh timestamp instead of a second entry. Example: longitude 116.397 is looked up as
     * "116.397".
     */
    private void savePoi(PoiEntity poi) {
        DatabaseManager manager = DatabaseManager.getInstance(activity);
        DBSearchPoi oldPoi = manager.findSearchPoiByLongitude(String.valueOf(poi.getLongitude()));
        if (oldPoi != null) {
            manager.removeSearchPoi(oldPoi);
        }
        poi.setTime(Long.valueOf(System.currentTimeMillis()));
        manager.addSearchPoi(MediaHelper.toSearchPoi(poi));
    }

    static final class PoiListViewHolder {
        TextView nameView;
        TextView addressView;
        View divider;
    }
}
