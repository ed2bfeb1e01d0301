package com.jalvotec.consumer.model;

import com.jalvotec.android.common.model.BaseModel;

/**
 * The server job started by a scan-log migration request; its id is polled until the job ends.
 */
public class MigrateDataModel extends BaseModel {

    private String jobId;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
