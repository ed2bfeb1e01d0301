package com.jalvotec.consumer.model;

/**
 * A smart-cup row. A static row holds fixed text (such as a "less than" value) instead of a number,
 * so it is shown as it is rather than rounded or scaled.
 */
public class SmartCupItemModel extends TableItemModel {

    private boolean isStatic;

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }
}
