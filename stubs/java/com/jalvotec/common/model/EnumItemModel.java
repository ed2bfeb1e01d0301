// Stand-in for the maker's common library: one item of an enumeration.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class EnumItemModel extends BaseModel {

    String id;
    String enumId;
    String name;
    String photo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEnumId() {
        return enumId;
    }

    public void setEnumId(String enumId) {
        this.enumId = enumId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /** Items are the same item when their ids are (the screens remove copies from the enum's list). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EnumItemModel) || id == null) {
            return false;
        }
        return id.equals(((EnumItemModel) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
