/*
 * Keeps videos grouped by name and drives the video grid. Groups and their videos live in an
 * insertion-ordered map, and rebuildItems flattens them into the list the adapter reads: each
 * group header first, then its videos only when the group is expanded. Callers change groups and
 * videos, then call refresh to rebuild the list and redraw. The presenter is also the adapter's
 * listener: it toggles expansion itself, and it forwards clicks to the external listener after
 * updating the highlight.
 */
package com.mibetro.smartmirror.ui.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.mibetro.smartmirror.model.CardvrVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoListPresenter implements
        VideoSelectListener, VideoGroupListener {

    private VideoSelectListener listener;
    private VideoGridAdapter adapter;

    /**
     * Map keys are VideoGroup objects, and groupsByName gives the current object for each name, so
     * the two maps must always be changed together.
     */
    private LinkedHashMap<VideoGroup, ArrayList<CardvrVideo>> groupVideos = new LinkedHashMap<>();

    /**
     * Passed to the adapter once and only ever cleared and refilled here, so the adapter keeps
     * seeing the current rows.
     */
    private ArrayList<Object> flatItems = new ArrayList<>();

    private HashMap<String, VideoGroup> groupsByName = new HashMap<>();

    public VideoListPresenter(Context context, RecyclerView recyclerView,
                              VideoSelectListener listener, int columns) {
        this.listener = listener;
        GridLayoutManager glm = new GridLayoutManager(context, columns);
        recyclerView.setLayoutManager(glm);
        adapter = new VideoGridAdapter(context, flatItems, glm, this, this);
        recyclerView.setAdapter(adapter);
    }

    public void highlightVideo(CardvrVideo video) {
        for (Map.Entry<VideoGroup, ArrayList<CardvrVideo>> entry
                : groupVideos.entrySet()) {
            VideoGroup group = entry.getKey();
            ArrayList<CardvrVideo> videos = entry.getValue();
            for (CardvrVideo newVideo : videos) {
                // Each matching group is marked in turn, so if several groups hold a video with
                // this name, the last one in map order stays selected.
                if (!TextUtils.isEmpty(newVideo.getName()) && newVideo.getName().equals(video.getName())) {
                    adapter.setSelectedGroup(group);
                }
            }
        }
        adapter.setSelectedVideo(video);
    }

    public void refresh() {
        rebuildItems();
        adapter.notifyDataSetChanged();
    }

    public void addGroup(String groupName, ArrayList<CardvrVideo> videos, boolean expanded) {
        VideoGroup group = new VideoGroup(groupName);
        group.expanded = expanded;
        // Re-adding an existing name removes the old group first, so the new one lands at the end
        // of the map order. Example: groups A and B, then addGroup A, gives the order B, A.
        groupVideos.remove(groupsByName.get(groupName));
        groupsByName.put(groupName, group);
        groupVideos.put(group, videos);
    }

    public void addVideo(String groupName, CardvrVideo video) {
        // The group name must have been added already, and the change shows only after refresh.
        groupVideos.get(groupsByName.get(groupName)).add(video);
    }

    public void removeVideo(String groupName, CardvrVideo newVideo) {
        groupVideos.get(groupsByName.get(groupName)).remove(newVideo);
    }

    public void removeGroup(String groupName) {
        groupVideos.remove(groupsByName.get(groupName));
        groupsByName.remove(groupName);
    }

    /**
     * Example: group A expanded with two videos and group B collapsed give four rows: A, video,
     * video, B.
     */
    private void rebuildItems() {
        flatItems.clear();
        for (Map.Entry<VideoGroup, ArrayList<CardvrVideo>> entry
                : groupVideos.entrySet()) {
            VideoGroup group = entry.getKey();
            ArrayList<CardvrVideo> videos = entry.getValue();
            flatItems.add(group);
            if (group.expanded) {
                flatItems.addAll(videos);
            }
        }
    }

    @Override
    public void onExpandChanged(VideoGroup videoGroup, boolean expanded) {
        videoGroup.expanded = expanded;
        refresh();
    }

    @Override
    public void onVideoClick(CardvrVideo video) {
        highlightVideo(video);
        if (listener != null) {
            listener.onVideoClick(video);
        }
    }

    @Override
    public void onGroupClick(VideoGroup title) {
        if (listener != null) {
            listener.onGroupClick(title);
        }
    }
}
