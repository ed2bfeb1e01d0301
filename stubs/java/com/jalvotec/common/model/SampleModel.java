// Stand-in for the maker's common library: one item of a collection with the records scanned for it.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class SampleModel extends BaseModel {

    private final String id;
    private final String collectionId;
    private final String name;
    private final String photo;
    private final int color;
    private final RecordsModel recordsModel;

    public SampleModel(String id, String collectionId, String name, String photo, int color, RecordsModel recordsModel) {
        this.id = id;
        this.collectionId = collectionId;
        this.name = name;
        this.photo = photo;
        this.color = color;
        this.recordsModel = recordsModel != null ? recordsModel : new RecordsModel();
    }

    public String getId() {
        return id;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public int getColor() {
        return color;
    }

    public RecordsModel getRecordsModel() {
        return recordsModel;
    }
}
