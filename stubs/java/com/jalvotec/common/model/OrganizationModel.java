// Stand-in for the maker's common library: the organization a user belongs to.
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

public class OrganizationModel extends BaseModel {

    String organization;
    String internalName;
    String siteUrl;
    String logo;
    boolean b2b;

    public String getOrganization() {
        return organization;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public String getLogo() {
        return logo;
    }

    public boolean isB2BOrganiztion() {
        return b2b;
    }
}
