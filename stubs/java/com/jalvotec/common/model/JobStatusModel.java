// Stand-in for the maker's common library: state of a server job (model build, migration).
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class JobStatusModel extends BaseModel {

    public enum Status {
        queued, running, completed, failed
    }

    Status status;

    public Status getStatus() {
        return status;
    }
}
