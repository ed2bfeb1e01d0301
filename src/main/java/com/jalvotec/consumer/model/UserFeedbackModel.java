package com.jalvotec.consumer.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of the feedback form: the moods ("think") and the topics ("share") the user can
 * pick, each in the server's order.
 */
public class UserFeedbackModel {

    private final List<String> thinkList = new ArrayList<>();
    private final List<String> shareList = new ArrayList<>();

    /**
     * Both arrays are required; a reply without them throws.
     */
    public UserFeedbackModel(JSONObject json) throws JSONException {
        JSONArray think = json.getJSONArray("think");
        for (int i = 0; i < think.length(); i++) {
            thinkList.add(think.getString(i));
        }
        JSONArray share = json.getJSONArray("share");
        for (int i = 0; i < share.length(); i++) {
            shareList.add(share.getString(i));
        }
    }

    public List<String> getThinkList() {
        return thinkList;
    }

    public List<String> getShareList() {
        return shareList;
    }
}
