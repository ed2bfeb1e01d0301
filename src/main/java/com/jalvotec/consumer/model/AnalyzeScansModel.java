/*
 * Holds one batch of scan changes: the scans returned, the ids of deleted scans, a last-update
 * string, a flag telling whether more scans remain, and a change total.
 */
package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class AnalyzeScansModel extends BaseModel {

    private String lastUpdate = null;
    private boolean hasMoreScans = false;
    /**
     * Starts at -1 rather than 0, so a model whose total was never set reads -1.
     */
    private int totalChanges = -1;

    private List<ScanModel> scanModelList = new ArrayList<>();
    private List<String> deletedScanIDs = new ArrayList<>();

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public boolean hasMoreScans() {
        return hasMoreScans;
    }

    public void setHasMoreScans(boolean hasMoreScans) {
        this.hasMoreScans = hasMoreScans;
    }

    public int getTotalChanges() {
        return totalChanges;
    }

    public void setTotalChanges(int totalChanges) {
        this.totalChanges = totalChanges;
    }

    public List<ScanModel> getScanModelList() {
        return scanModelList;
    }

    /**
     * Replaces the list rather than merging into it; passing null makes the getter return null.
     */
    public void setScanModelList(List<ScanModel> scanModelList) {
        this.scanModelList = scanModelList;
    }

    public List<String> getDeletedScanIDs() {
        return deletedScanIDs;
    }

    /**
     * Replaces the list as given; null is stored too.
     */
    public void setDeletedScanIDs(List<String> deletedScanIDs) {
        this.deletedScanIDs = deletedScanIDs;
    }
}
