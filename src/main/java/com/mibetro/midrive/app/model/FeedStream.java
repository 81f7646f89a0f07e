package com.mibetro.midrive.app.model;

import java.util.List;

/**
 * One page of the user's feeds.
 */
public class FeedStream {

    private List<Feed> feeds;

    public List<Feed> getFeeds() {
        return feeds;
    }

    public void setFeeds(List<Feed> feeds) {
        this.feeds = feeds;
    }
}
