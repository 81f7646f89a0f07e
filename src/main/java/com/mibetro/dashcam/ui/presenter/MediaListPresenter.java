/*
 * Contract for a presenter that drives a media file list. It attaches to list views, holds the
 * data, manages selection mode and selected items, and controls the loading and empty states.
 */
package com.mibetro.dashcam.ui.presenter;

import android.view.View;

import com.mibetro.dashcam.model.MediaFileItem;

public interface MediaListPresenter {
    public void selectAll();

    public void clearSelection();

    public void deleteSelected();

    public void reload();

    public void setData(Object object);

    public void attachView(View listView);

    public void detachView(View listView);

    public void setSelectionMode(boolean selectMode);

    public boolean hasSelection();

    public void hideLoading();

    public void showEmpty();

    public void onDataChanged();

    public void onItemLongPressed(MediaFileItem item);
    public void onItemSelected(MediaFileItem item);
}
