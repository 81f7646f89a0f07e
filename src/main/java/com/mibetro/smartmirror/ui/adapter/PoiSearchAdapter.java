/*
 * Shows stored search-history POIs with their name and address, reusing row views through a holder
 * kept in the view tag. Tapping a row opens SendPoiActivity with the POI's coordinates, name and
 * address, then saves the POI back to the database with a fresh timestamp. setPois stores the list
 * by reference, and the caller must refresh the list view after changing it.
 */
package com.mibetro.smartmirror.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibetro.midrive.base.util.CommonUtils;
import com.mibetro.smartmirror.R;
import com.mibetro.smartmirror.config.DatabaseManager;
import com.mibetro.smartmirror.model.DBSearchPoi;
import com.mibetro.smartmirror.ui.activity.map.SendPoiActivity;

import java.util.List;

public class PoiSearchAdapter extends BaseAdapter {

    public List<DBSearchPoi> pois = null;
    PoiSearchViewHolder holder = null;
    private Context context;

    public PoiSearchAdapter(Context context) {
        this.context = context;
    }

    public void setPois(List<DBSearchPoi> pois) {
        this.pois = pois;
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

    public List<DBSearchPoi> getPois() {
        return pois;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Recycled convert views carry their holder as a tag, so only newly inflated rows do the
        // view lookups.
        final DBSearchPoi item = pois.get(i);
        if (null == convertView) {
            holder = new PoiSearchViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_route, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.name_text);
            holder.addressView = (TextView) convertView.findViewById(R.id.address_text);
            convertView.setTag(holder);
        } else {
            holder = (PoiSearchViewHolder) convertView.getTag();
        }
        holder.nameView.setText(item.getName());
        holder.addressView.setText(item.getAddress());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are the same keys the result list passes to SendPoiActivity, except
                // baseDeviceId, which this bundle lacks.
                Bundle bundle = new Bundle();
                bundle.putDouble("latitude", item.getLatitude());
                bundle.putDouble("longitude", item.getLongitude());
                bundle.putString("title", item.getName());
                bundle.putString("snippet", item.getAddress());
                CommonUtils.startActivity(context, SendPoiActivity.class, bundle);
                savePoi(item);
            }
        });
        return convertView;
    }

    /**
     * Any stored record with the same longitude string is removed, and this POI is re-added with
     * the current time, so reopening a history entry refreshes its timestamp.
     */
    private void savePoi(DBSearchPoi poi) {
        DatabaseManager manager = DatabaseManager.getInstance(context);
        DBSearchPoi oldPoi = manager.findSearchPoiByLongitude(String.valueOf(poi.getLongitude()));
        if (oldPoi != null) {
            manager.removeSearchPoi(oldPoi);
        }
        poi.setTime(System.currentTimeMillis());
        manager.addSearchPoi(poi);
    }

    static final class PoiSearchViewHolder {
        TextView nameView;
        TextView addressView;
    }
}
