// Stand-in for the maker's common library: the job started to build a model.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class CreateModelModel extends BaseModel {

    String jobId;

    public String getJobId() {
        return jobId;
    }
}
