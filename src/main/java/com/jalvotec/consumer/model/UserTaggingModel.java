package com.jalvotec.consumer.model;

/**
 * A tagging field that a feed asks for with each scan, and the user's answer to it (the value).
 * The type is 0 for String, 1 for Boolean, 2 for Location and 3 for any other kind.
 */
public class UserTaggingModel extends ScanAttributeModel {

    private String scanAttributeId;
    private String name;
    private int type;

    /**
     * A field not answered yet: its value is empty (never null, as the feed's stored fields and the
     * requests read it).
     */
    public UserTaggingModel() {
        setValue("");
    }

    /**
     * A copy of the field with its answer, stored state and ids.
     */
    public UserTaggingModel(UserTaggingModel other) {
        super(other);
        scanAttributeId = other.scanAttributeId;
        name = other.name;
        type = other.type;
    }

    public String getScanAttributeId() {
        return scanAttributeId;
    }

    public void setScanAttributeId(String scanAttributeId) {
        this.scanAttributeId = scanAttributeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
