package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * One attribute stored with a scan, such as its note ("note"), a photo ("image") or a tagging
 * answer ("user_tagging"). The value is the local one (a note's text or an image's file path), and
 * the server value is what the server keeps for it (an uploaded photo's URL).
 * <p>
 * The status tracks the sync with the server: 0 waits to be added, 1 is in sync, 3 failed, 5 waits
 * to be deleted and 6 is deleted there.
 */
public class ScanAttributeModel extends BaseModel {

    /** The stored row's id; -1 while the attribute has no row yet. */
    private int id = -1;
    private int scanId;
    private String feedId;
    private String userId;
    private String key;
    private String value;
    private String serverValue;
    private int status;
    private boolean mandatory;

    public ScanAttributeModel() {
    }

    /**
     * Copies every field, for subclasses' copy constructors.
     */
    protected ScanAttributeModel(ScanAttributeModel other) {
        id = other.id;
        scanId = other.scanId;
        feedId = other.feedId;
        userId = other.userId;
        key = other.key;
        value = other.value;
        serverValue = other.serverValue;
        status = other.status;
        mandatory = other.mandatory;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getScanId() {
        return scanId;
    }

    public void setScanId(int scanId) {
        this.scanId = scanId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The value read as a whole number; "25" and "25.0" both give 25.
     */
    public int getValueAsInt() {
        return (int) Double.parseDouble(value.trim());
    }

    public String getServerValue() {
        return serverValue;
    }

    public void setServerValue(String serverValue) {
        this.serverValue = serverValue;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * False once the attribute is marked for deletion (5) or deleted (6), so screens stop
     * showing it.
     */
    public boolean isVisibleStatus() {
        return status != 5 && status != 6;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
