/*
 * Holds the result of one scan: ids linking it to its scan and its feed, raw JSON, a date, a
 * result string, a read flag, an optional numeric value and a list of scan attributes. toString
 * gives a labelled text dump of the main fields.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ScanResultModel extends BaseModel {

    private int id;
    private int scanId;
    private String json;
    private String feedId;
    private String date;
    private String result;
    /**
     * Starts false, so a new result counts as unread until setRead(true) is called.
     */
    private boolean isRead = false;
    /**
     * Boxed so it can be null; getValue returns null when no value was set, so unboxing it without
     * a check throws NullPointerException.
     */
    private Double value;
    private List<ScanAttributeModel> attributeModels;


    public ScanResultModel() {
        // Created here so getAttributeModels never returns null; there is no setter, so callers
        // add to this list directly.
        attributeModels = new ArrayList<>();
    }

    public List<ScanAttributeModel> getAttributeModels() {
        return attributeModels;
    }

    public Double getValue() {
        return value;
    }


    public void setValue(Double value) {
        this.value = value;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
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

    public int getScanId() {
        return scanId;
    }

    public void setScanId(int scanId) {
        this.scanId = scanId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // Appends the fields to a StringBuffer and leaves attributeModels out; for id 3 the text
        // begins with "id=3" followed by a newline.
        StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append("id=" + getId() + "\n");
        resultBuffer.append("feedId=" + getFeedId() + "\n");
        resultBuffer.append("json=" + getJson());
        resultBuffer.append("scanId=" + getScanId() + "\n");
        resultBuffer.append("date=" + getDate() + "\n");
        resultBuffer.append("result=" + getResult() + "\n");
        resultBuffer.append("isRead=" + isRead() + "\n");
        resultBuffer.append("value=" + getValue());
        return resultBuffer.toString();
    }
}
