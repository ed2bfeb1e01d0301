/*
 * Reads the signed-in user's organization from the app's stored preferences to answer whether it
 * is a B2B organization and which logo it has, with a neutral answer whenever the stored user or
 * its organization is absent.
 */
package com.jalvotec.consumer.demo;

import android.content.Context;

import com.jalvotec.common.model.OrganizationModel;
import com.jalvotec.common.model.UserModel;
import com.jalvotec.consumer.utils.Prefs;

public class B2BConstants {

    /**
     * Returns false rather than failing when no user model is stored or the user has no
     * organization model.
     */
    public static boolean isB2B(Context context) {
        UserModel userModel = new Prefs(context).getUserModel();
        if (userModel == null) return false;

        OrganizationModel organizationModel = userModel.getOrganizationModel();
        if (organizationModel == null) return false;

        return organizationModel.isB2BOrganiztion();
    }


    /**
     * Returns null when the user or organization is missing, so callers must handle a null logo.
     */
    public static String getLogo(Context context) {
        UserModel userModel = new Prefs(context).getUserModel();
        if (userModel == null) return null;

        OrganizationModel organizationModel = userModel.getOrganizationModel();
        if (organizationModel == null) return null;

        return organizationModel.getLogo();
    }
}
