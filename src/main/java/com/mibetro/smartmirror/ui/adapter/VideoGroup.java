/*
 * Header model for a named video group; a new group starts expanded until told otherwise.
 */
package com.mibetro.smartmirror.ui.adapter;

public class VideoGroup {

    private final String title;

    public boolean expanded;

    public VideoGroup(String title) {
        this.title = title;
        expanded = true;
    }

    public String getTitle() {
        return title;
    }
}
