// Stand-in for the maker's common library: a list of workshop records.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class RecordsModel extends BaseModel {

    final List<RecordModel> records = new ArrayList<>();

    public List<RecordModel> getRecords() {
        return records;
    }

    public void add(RecordModel record) {
        records.add(record);
    }
}
