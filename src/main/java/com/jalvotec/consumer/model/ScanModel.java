/*
 * Represents one scan: its local id, feed id, raw JSON, status code, date and result, plus links
 * to a parent scan and to child scans, a batch id and lists of scan attributes grouped by key.
 * Equality and hashing use only the id and the feed id, so two instances with the same pair match
 * in sets and maps whatever their other fields hold. jsonToScanAttributes turns a JSON array into
 * UserTaggingModel entries and reads no instance state.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanModel extends BaseModel {

    /**
     * These are the status codes stored in the status field; a new scan starts as PENDING.
     */
    public static final int PENDING = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;
    public static final int ERROR = 3;
    public static final int CANCELED = 4;
    public static final int PRE_PROCESSED = 5;

    private int id;
    private String feedId;
    private String json = "";
    private int status = PENDING;
    private String date;
    private ScanResultModel scanResultModel;
    private String recordId;
    private String networkErrorStatus = "";
    /**
     * Starts at -1 rather than 0, so an unset parent id differs from the default value of id.
     */
    private int parentId = -1;
    private String childAlgo;
    private int minValidScans;
    /**
     * Neither children nor attributeModels has a setter; callers change them through the live
     * collections that their getters return.
     */
    private List<ScanModel> children = new ArrayList<>();
    private String batchId;
    private Map<String, List<ScanAttributeModel>> attributeModels = new HashMap<>();
    private boolean isDemoMode = false;

    public boolean isDemoMode() {
        return isDemoMode;
    }

    public void setDemoMode(boolean demoMode) {
        isDemoMode = demoMode;
    }

    public Map<String, List<ScanAttributeModel>> getAttributeModels() {
        return attributeModels;
    }

    public List<ScanModel> getChildren() {
        return children;
    }

    public String getChildAlgo() {
        return childAlgo;
    }

    public void setChildAlgo(String childAlgo) {
        this.childAlgo = childAlgo;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getMinValidScans() {
        return minValidScans;
    }

    public void setMinValidScans(int minValidScans) {
        this.minValidScans = minValidScans;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ScanResultModel getScanResultModel() {
        return scanResultModel;
    }

    public void setNetworkErrorStatus(final String result) {
        this.networkErrorStatus = result;
    }

    public String getNetworkErrorStatus() {
        return this.networkErrorStatus;
    }

    public void setScanResultModel(ScanResultModel scanResultModel) {
        this.scanResultModel = scanResultModel;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    @Override
    public boolean equals(Object o) {
        // The identity and same-class checks come first, so a subclass instance never equals a
        // plain ScanModel. After that the ids must match, and the feed ids must either both be
        // null or be equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScanModel scanModel = (ScanModel) o;

        if (id != scanModel.id) return false;
        return feedId != null ? feedId.equals(scanModel.feedId) : scanModel.feedId == null;

    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only id and feedId; for id 2 and a null feedId the result is
        // 31*2+0 = 62.
        int result = id;
        result = 31 * result + (feedId != null ? feedId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes scanResultModel and each child through their own toString, so a child that has
        // children of its own expands recursively. networkErrorStatus, attributeModels and the
        // demo flag are left out.
        return "ScanModel{" +
                "\nid=" + id +
                "\n feedId='" + feedId + '\'' +
                "\n json='" + json + '\'' +
                "\n status=" + status +
                "\n date='" + date + '\'' +
                "\n scanResultModel=\n" + scanResultModel +
                "\n recordId='" + recordId + '\'' +
                "\n parentId=" + parentId +
                "\n childAlgo='" + childAlgo + '\'' +
                "\n minValidScans=" + minValidScans +
                "\n children=" + children +
                "\n batchId=" + batchId +
                '}';
    }


    /**
     * Converts JSONArray of scan attributes to list of user tagging models
     * @param data Json Array
     * @return List of user tagging models
     */
    public List<UserTaggingModel> jsonToScanAttributes(final JSONArray data) {

        // Created before the try so it can still be returned when parsing stops early.
        List<UserTaggingModel> scanAttributeModels = new ArrayList<>();
        try {
            // Each element must be an object with string fields "value", "id" and "_type". A
            // missing field or an element that is not an object throws JSONException, which ends
            // the loop; the elements parsed so far are kept, and the element being parsed is not
            // added.
            for (int index = 0; index < data.length(); index++) {
                //get JSONObject from JSON array
                UserTaggingModel taggingModel = new UserTaggingModel();
                JSONObject scanAttributeJSON = data.getJSONObject(index);
                taggingModel.setValue(scanAttributeJSON.getString("value"));
                taggingModel.setScanAttributeId(scanAttributeJSON.getString("id"));
                String typeString = scanAttributeJSON.getString("_type");
                // "String", "Boolean" and "Location" map to types 0, 1 and 2. Any other _type
                // leaves setType uncalled, and the model is still added.
                switch (typeString) {
                    case "String":
                        taggingModel.setType(0);
                        break;

                    case "Location":
                        taggingModel.setType(2);
                        break;

                    case "Boolean":
                        taggingModel.setType(1);
                        break;
                }
                scanAttributeModels.add(taggingModel);
            }
        }  catch (JSONException e) {
            // The exception is only printed, so the caller gets the partial list rather than an
            // error.
            e.printStackTrace();
        }

        return scanAttributeModels;
    }
}
