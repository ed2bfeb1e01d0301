/*
 * Collects FeedModel entries in insertion order; add appends to the same live list that getFeeds
 * returns.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;

public class FeedsModel extends BaseModel {
    private ArrayList<FeedModel> feeds = new ArrayList<>();

    public void add(FeedModel feed) {
        feeds.add(feed);
    }

    public ArrayList<FeedModel> getFeeds() {
        return feeds;
    }

}
