/*
 * Recognises demo feeds, either by exact comparison of a feed id with one of the fixed id
 * constants or by comparing names and titles with values kept in preferences. The feed-model
 * overloads return false for a null model. The facet manipulator uses these checks to pick how a
 * scan result is reshaped.
 */
package com.jalvotec.consumer.demo;

import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.utils.Prefs;

public class DemoConstants {

    public static final String MILK = "f49f0e4d-d7bb-4d78-80aa-6c94dc40af52";
    public static final String SOFT_DRINKS_ID = "052a9537-1b43-442b-af1b-bd86f3c531ce";
    public static final String ALCOHOL_ID = "2ea3442d-bbf3-4896-8797-555af43e430a";

    public static final String BLEND_3 = "3b9da2c1-515e-475b-a8b2-07c321c3ae3e";
    public static final String BLEND_4 = "3734769d-c785-433a-b4e4-14e59ac9baef";

    /**
     * Exact, case-sensitive match between the feed's internal name and the stored skin-care name.
     */
    public static boolean isSkinCare(Prefs prefs, String internalName) {

        return prefs.getSkinCareInternalName().equals(internalName);
    }

    /**
     * Only the title is lowercased, so the stored fragment must itself be lowercase to ever match;
     * a null title gives false.
     */
    public static boolean isDolphin(Prefs prefs, String title) {

        return (title != null) && title.toLowerCase().contains(prefs.getDolphinTitleContains());
    }

    /**
     * Same substring test as the title overload, taking the title from the model by calling
     * getTitle with a null argument.
     */
    public static boolean isDolphin(FeedModel feedModel, Prefs prefs) {

        return (feedModel != null) && feedModel.getTitle(null).toLowerCase().contains(prefs.getDolphinTitleContains());
    }

    /**
     * Constant-first equals makes a null feed id return false instead of throwing.
     */
    public static boolean isBlend4(String feedId) {

        return BLEND_4.equals(feedId);
    }

    public static boolean isBlend3(String feedId) {

        return BLEND_3.equals(feedId);
    }

    public static boolean isMilk(String feedId) {

        return MILK.equals(feedId);
    }

    public static boolean isMilk(FeedModel feedModel) {

        return feedModel != null && MILK.equals(feedModel.getId());
    }

    public static boolean isAlcohol(FeedModel feedModel) {

        return feedModel != null && ALCOHOL_ID.equals(feedModel.getId());
    }

    public static boolean isSoftDrinks(FeedModel feedModel) {

        return feedModel != null && SOFT_DRINKS_ID.equals(feedModel.getId());
    }

    /**
     * Hard-coded to false, so callers that branch on it always take their other path.
     */
    public static boolean isSmartCup() {

        return false;
    }


}
