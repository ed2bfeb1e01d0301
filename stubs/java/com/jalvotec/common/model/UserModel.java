// Stand-in for the maker's common library: the signed-in user (parsed by ModelParser, kept by Prefs as Gson JSON).
package com.jalvotec.common.model;

import com.jalvotec.android.common.model.BaseModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserModel extends BaseModel {

    String id;
    String firstName;
    String lastName;
    String status;
    String type;
    String organization;
    String organizationInternalName;
    OrganizationModel organizationModel;
    boolean hasNeedToChangePassword;
    boolean internalUser;
    boolean automationUser;
    String birthday;
    String gender;
    String height;
    String heightUnit;
    String weight;
    String weightUnit;
    Map<String, List<LocationModel>> locations = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrganizationInternalName() {
        return organizationInternalName;
    }

    public OrganizationModel getOrganizationModel() {
        return organizationModel;
    }

    public boolean isHasNeedToChangePassword() {
        return hasNeedToChangePassword;
    }

    public boolean isInternalUser() {
        return internalUser;
    }

    public boolean isAutomationUser() {
        return automationUser;
    }

    /**
     * Field name to the locations in it; never null.
     */
    public Map<String, List<LocationModel>> getLocations() {
        if (locations == null) {
            locations = new LinkedHashMap<>();
        }
        return locations;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeightUnit() {
        return heightUnit;
    }

    public void setHeightUnit(String heightUnit) {
        this.heightUnit = heightUnit;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeightUnit() {
        return weightUnit;
    }

    public void setWeightUnit(String weightUnit) {
        this.weightUnit = weightUnit;
    }
}
