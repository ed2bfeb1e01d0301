// Stand-in for the maker's common library: the user's workshop collections.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class CollectionsModel extends BaseModel {

    final List<CollectionModel> collections = new ArrayList<>();

    public List<CollectionModel> getCollections() {
        return collections;
    }

    public void add(CollectionModel collection) {
        collections.add(collection);
    }
}
