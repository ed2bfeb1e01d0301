package com.jalvotec.consumer.model;

import android.content.Context;

import com.jalvotec.android.common.model.BaseModel;
import com.jalvotec.common.model.CollectionModel;
import com.jalvotec.common.model.CollectionsModel;
import com.jalvotec.common.model.EnumItemModel;
import com.jalvotec.common.model.EnumModel;
import com.jalvotec.common.model.RecordModel;
import com.jalvotec.common.model.RecordsModel;
import com.jalvotec.common.model.SampleModel;
import com.jalvotec.consumer.config.C;
import com.jalvotec.consumer.repository.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * The state the workshop screens share: the user's collections, the one being worked on with its
 * items (the enum) and the item being edited, and the collection's records. The screens read it
 * from the Repository under "workshop", and save puts it back there after each change.
 */
public class WorkshopModel extends BaseModel {

    // The list screen redraws from it before the first fetch, and a new collection has no records,
    // so both start empty.
    private CollectionsModel collectionsModel = new CollectionsModel();
    private CollectionModel collectionModel;
    private EnumModel enumModel;
    private EnumItemModel enumItemModel;
    private RecordsModel recordsModel = new RecordsModel();

    public CollectionsModel getCollectionsModel() {
        return collectionsModel;
    }

    public void setCollectionsModel(CollectionsModel collectionsModel) {
        this.collectionsModel = collectionsModel;
    }

    public CollectionModel getCollectionModel() {
        return collectionModel;
    }

    public void setCollectionModel(CollectionModel collectionModel) {
        this.collectionModel = collectionModel;
    }

    public EnumModel getEnumModel() {
        return enumModel;
    }

    public void setEnumModel(EnumModel enumModel) {
        this.enumModel = enumModel;
    }

    public EnumItemModel getEnumItemModel() {
        return enumItemModel;
    }

    public void setEnumItemModel(EnumItemModel enumItemModel) {
        this.enumItemModel = enumItemModel;
    }

    public RecordsModel getRecordsModel() {
        return recordsModel;
    }

    public void setRecordsModel(RecordsModel recordsModel) {
        this.recordsModel = recordsModel;
    }

    /**
     * One sample per item of the enum, in the enum's order. Each holds the records whose sample
     * name is the item's name and the item's colour, C.Workshop.COLORS at the item's position.
     * Without an enum the list is empty.
     */
    public List<SampleModel> getSamples() {
        List<SampleModel> samples = new ArrayList<>();
        if (enumModel == null) {
            return samples;
        }
        String collectionId = collectionModel != null ? collectionModel.getId() : null;
        List<EnumItemModel> items = enumModel.getEnumItemModels();
        for (int i = 0; i < items.size(); i++) {
            EnumItemModel item = items.get(i);
            RecordsModel itemRecords = new RecordsModel();
            if (recordsModel != null) {
                for (RecordModel record : recordsModel.getRecords()) {
                    if (record.getSampleName() != null && record.getSampleName().equals(item.getName())) {
                        itemRecords.add(record);
                    }
                }
            }
            int color = C.Workshop.COLORS[i % C.Workshop.COLORS.length];
            samples.add(new SampleModel(item.getId(), collectionId, item.getName(), item.getPhoto(), color, itemRecords));
        }
        return samples;
    }

    /**
     * Stores this model in the Repository under "workshop", in memory and on disk.
     */
    public void save(Context context) {
        Repository.getInstance().set(context, Repository.WORKSHOP_OBJECT_KEY, this);
    }
}
