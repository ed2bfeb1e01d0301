/*
 * Holds one classifier result as set by its caller; nothing is derived or checked, so each field
 * stays null until its setter runs. The type can be written but has no getter, so this class never
 * reads it back.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * One result of a classifier: the class name with its picture, text and info page.
 */
public class ClassificationAttributeResultModel extends BaseModel {

    private String type;
    private String name;
    /**
     * Address of the class picture.
     */
    private String imageUrl;
    /**
     * Address of the class's info page.
     */
    private String pageUrl;
    private String text;
    private String subtitle;

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
