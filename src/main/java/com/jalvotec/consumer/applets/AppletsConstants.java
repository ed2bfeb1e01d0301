/*
 * Maps applet internal names, as found on feed models, to checks, themes and the activity an
 * applet opens. The is-prefixed predicates compare an internal name against fixed strings.
 * addAdditionalInputs reads the current feed from the Repository and, for the body fat applet,
 * adds a computed BMI to a model's JSON. The Intent helpers pick the next screen from a feed's
 * child widgets and internal name, and from isSingleAppMode. isSingleAppMode always returns false,
 * so the single-app branches are never taken.
 */
package com.jalvotec.consumer.applets;

import android.content.Context;
import android.content.Intent;

import com.jalvotec.common.model.UserModel;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.HomeActivity;
import com.jalvotec.consumer.activities.ResultsActivity;
import com.jalvotec.consumer.activities.ScanActivity;
import com.jalvotec.consumer.activities.SelectChildWidgetActivity;
import com.jalvotec.consumer.activities.SplashScreenActivity;
import com.jalvotec.consumer.activities.bodyfat.BodyFatSummaryActivity;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.FeedsModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.Prefs;
import com.crashlytics.android.Crashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppletsConstants {

    private final static String BANKNOTE_ID_HANDHELD = "9eddb137-7755-4134-a7c8-0a8deefd04ee";
    private final static String BANKNOTE_ID_SCIO_PHONE = "";

    private final static String VERIFICATION_ID_HANDHELD = "b33b569a-adce-4fbf-a131-8ba5a061251b";
    private final static String VERIFICATION_ID_SCIO_PHONE = "f342be8e-d9a9-49d7-935e-6632943109cf";

    private final static String BODY_FAT_ID_HANDHELD = "4f73474c-8627-4df0-be93-a8f7fe46dda5";
    private final static String BODY_FAT_ID_SCIO_PHONE = "afa71729-5437-4c2a-9fc4-b0ec04ef0fe5";

    public final static String BODY_FAT_INTERNAL_NAME = "body-fat-bmi";

    private final static String PRODUCE_SELECTOR_ID_HANDHELD = "335e9b95-1071-4275-a2b6-1107535b54dc";
    private final static String PRODUCE_SELECTOR_ID_SCIO_PHONE = "c68a991d-89bd-42f0-b3a2-e9d273301d95";

    public final static String PRODUCE_SELECTOR_INTERNAL_NAME = "produce-selector";

    /**
     * Each produce name in this group ends in -produce-child, the suffix that
     * isProduceSelectorChild tests for.
     */
    public final static String TOMATO_REGULAR_INTERNAL_NAME = "tomato-regular-produce-child";
    public final static String TOMATO_CHERRY_INTERNAL_NAME = "tomato-cherry-produce-child";
    public final static String MANGO_INTERNAL_NAME = "mango-produce-child";
    public final static String NECTAR_INTERNAL_NAME = "nectar-produce-child";
    public final static String PLUM_INTERNAL_NAME = "plum-produce-child";
    public final static String PINEAPPLE_INTERNAL_NAME = "pineapple-produce-child";
    public final static String PEPPER_INTERNAL_NAME = "pepper-produce-child";

    private final static String LIQUIDS_INTERNAL_NAME = "liquids";
    public final static String APPLES_INTERNAL_NAME = "apple-produce-child";
    public final static String STRAWBERRY_INTERNAL_NAME = "stawberry-produce-child";
    public final static String GRAPES_INTERNAL_NAME = "grapes-produce-child";

    private final static String SMART_CUP_ID_HANDHELD = "0edeeb80-13c0-4b38-8178-f117a046ac00";

    private final static String PILLS_INTERNAL_NAME = "pills";

    private final static String BLEND_INTERNAL_NAME = "blend";

    private final static String PILLS_VERIFICATION_SENSOR_INTERNAL_NAME = "verification-pills-ces-sensor";
    private final static String PILLS_VERIFICATION_DEVICE_INTERNAL_NAME = "verification-pills-ces-handheld";

    private final static String CHOCOLATE_INTERNAL_NAME = "chocolate";

    /**
     * These checks call equals on the constant, so a null internalName returns false without a
     * separate null test.
     */
    public static boolean isTomato(String internalName) {
        return TOMATO_REGULAR_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isCherry(String internalName) {
        return TOMATO_CHERRY_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isMango(String internalName) {
        return MANGO_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isNectar(String internalName) {
        return NECTAR_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isPlum(String internalName) {
        return PLUM_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isPineapple(String internalName) {
        return PINEAPPLE_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isPepper(String internalName) {
        return PEPPER_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isGrapes(String internalName) {
        return GRAPES_INTERNAL_NAME.equals(internalName);
    }

    /**
     * Matches by substring rather than equality, so any name containing -produce-child counts,
     * including the tomato, mango and grape names above. null returns false.
     */
    public static boolean isProduceSelectorChild(String internalName) {
        return internalName != null && internalName.contains("-produce-child");
    }

    public static boolean isProduceSelector(String internalName) {
        return internalName != null && internalName.contains("-produce-child");
    }

    public static boolean isChocolate(String internalName) {
        return internalName != null && (CHOCOLATE_INTERNAL_NAME.equals(internalName));
    }

    public static boolean isBodyFat(String internalName) {
        return internalName != null && (BODY_FAT_INTERNAL_NAME.equals(internalName));
    }

    public static boolean isPills(String internalName) {
        return internalName != null && PILLS_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isLiquids(String internalName) {
        return internalName != null && LIQUIDS_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isBlend(String internalName) {
        return internalName != null && BLEND_INTERNAL_NAME.equals(internalName);
    }

    public static boolean isVerificationPills(String internalName) {
        return internalName != null && (PILLS_VERIFICATION_SENSOR_INTERNAL_NAME.equals(internalName) || PILLS_VERIFICATION_DEVICE_INTERNAL_NAME.equals(internalName));
    }

    /**
     * @return true if only one single applet will be available to the user
     */
    public static boolean isSingleAppMode() {
        return false;
    }

    /**
     * Only the body fat name gets BodyFatTheme; null and every other name fall back to AppTheme.
     */
    public static int getTheme(String internalName) {
        if (internalName == null) {
            return R.style.AppTheme;
        } else if (isBodyFat(internalName)) {
            return R.style.BodyFatTheme;
        }

        return R.style.AppTheme;
    }

    /**
     * Reads the FeedModel stored in the Repository under "feed" to learn which applet is current.
     * getInternalName is called on it directly, so the feed must be present. Only body fat adds
     * inputs; other applets leave jsonModel unchanged.
     */
    public static void addAdditionalInputs(Context context, JSONObject jsonModel, boolean shouldUseGuestUserAttrs) {


        FeedModel feedModel = (FeedModel) Repository.getInstance().get(context, "feed");
        String internalName = feedModel.getInternalName();

        if (isBodyFat(internalName)) {
            // If applet is Body Fat, then add the BMI as additional model input
            addBodyFatAdditionalModelParameters(context, jsonModel, shouldUseGuestUserAttrs);
        }
    }

    /**
     * Computes BMI as weight in kilograms over height in metres squared. It stores the result as
     * the only element of the additional_model_inputs array on jsonModel, replacing any earlier
     * array under that key.
     */
    private static void addBodyFatAdditionalModelParameters(Context context, JSONObject jsonModel, boolean shouldUseGuestUserAttrs) {
        JSONArray jsonAdditionalParams = new JSONArray();

        try {
            Prefs prefs = new Prefs(context);
            String userWeight;
            String userHeight;

            // Guest values come from Prefs as stored strings, while registered users' values are
            // joined as number, space, unit. Both paths must yield a string such as "70 KG",
            // because the parsing below splits on a space.
            if (shouldUseGuestUserAttrs) {
                userWeight = prefs.getBodyFatGuestWeight();
                userHeight = prefs.getBodyFatGuestHeight();
            } else {
                // email registered user
                UserModel userModel = prefs.getUserModel();
                userWeight = userModel.getWeight() + " " + userModel.getWeightUnit();
                userHeight = userModel.getHeight() + " " + userModel.getHeightUnit();
            }

            // Token 1 is the unit and token 0 the number. A string without a space throws
            // ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
            String weightUnit = userWeight.split(" ")[1];
            String heightUnit = userHeight.split(" ")[1];

            float weightKG;
            float heightM;

            // Any unit other than KG is treated as pounds. For example, 154 LB times 0.454 gives
            // about 69.9 kg.
            if (weightUnit.equals("KG")) {
                weightKG = Float.valueOf(userWeight.split(" ")[0]);
            } else {
                // Weight in LB
                float weightLB = Float.valueOf(userWeight.split(" ")[0]);
                weightKG = weightLB * 0.454F;

            }

            // Any unit other than M is read as feet.inches. For example, "5.10" is 5 * 0.3048 + 10
            // * 0.0254 = 1.524 + 0.254 = 1.778 m. The part after the dot is whole inches, so "5.1"
            // means 1 inch. A value without a dot throws ArrayIndexOutOfBoundsException.
            if (heightUnit.equals("M")) {
                heightM = Float.valueOf(userHeight.split(" ")[0]);
            } else {
                // Height is in Feet.Inches
                String[] splittedHeight = userHeight.split(" ")[0].split("\\.");

                float heightFT = Float.valueOf(splittedHeight[0]);
                float heightInch = Float.valueOf(splittedHeight[1]);

                float hightFTtoM = heightFT * 0.3048F;
                float heightInchToM = heightInch * 0.0254F;
                heightM = hightFTtoM + heightInchToM;

            }

            // For example, 70 kg at 1.75 m gives 70 / 3.0625, about 22.86.
            float bmi = weightKG / (heightM * heightM);
            jsonAdditionalParams.put(bmi);

            jsonModel.put("additional_model_inputs", jsonAdditionalParams);
        } catch (JSONException e) {
            // A JSON failure is reported to Crashlytics, and the model is left without the
            // additional inputs key being set.
            Crashlytics.logException(e);
        }

    }

    /**
     * Checks in order. Any child widgets send the user to pick one, with the feed passed as the
     * feed.model extra. Otherwise body fat opens its summary screen, and everything else goes
     * straight to scanning. getChildWidgets is used without a null check here, so it must return a
     * list.
     */
    public static Intent getInitialScanActivity(Context context, FeedModel feedModel) {
        if (!feedModel.getChildWidgets().isEmpty()) {
            Intent childSelectActivity = new Intent(context, SelectChildWidgetActivity.class);
            childSelectActivity.putExtra("feed.model", feedModel);
            return childSelectActivity;
        } else if (AppletsConstants.isBodyFat(feedModel.getInternalName())) {
            return new Intent(context, BodyFatSummaryActivity.class);
        } else {
            return new Intent(context, ScanActivity.class);
        }
    }

    public static Intent getResultsActivity(Context context) {
        return new Intent(context, ResultsActivity.class);
    }

    /**
     * Always returns a HomeActivity intent. In single-app mode it first stores the chosen feed
     * under "feed", unless keepInitialApplet is set.
     */
    public static Intent getInitialAppActivity(Context context, boolean keepInitialApplet) {
        if (isSingleAppMode()) {
            FeedsModel feedsModel = (FeedsModel) Repository.getInstance().get(context, "feeds");

            FeedModel feedModel = null;
            FeedModel otherFeedModel = null;

            if (!keepInitialApplet) {
                // prefer a feed that has child widgets
                for (FeedModel feed : feedsModel.getFeeds()) {
                    if (feed.getChildWidgets() != null && !feed.getChildWidgets().isEmpty()) {
                        feedModel = feed;
                    } else {
                        otherFeedModel = feed;
                    }
                }

                if (feedModel == null) {
                    feedModel = otherFeedModel;
                }

                // Reached only when the feed list is empty. It logs to Crashlytics and then throws
                // a RuntimeException.
                if (feedModel == null) {
                    String msg = "received NULL as current feed. FATAL!";
                    Crashlytics.log(msg);
                    throw new RuntimeException(msg);
                }

                Repository.getInstance().set(context, "feed", feedModel);
            }
        }

        return new Intent(context, HomeActivity.class);
    }

    /**
     * In single-app mode a device change restarts from the splash screen; otherwise it returns to
     * home.
     */
    public static Intent getDeviceChangedActivity(Context context) {
        if (isSingleAppMode()) {
            return new Intent(context, SplashScreenActivity.class);
        } else {
            return new Intent(context, HomeActivity.class);
        }
    }

}
