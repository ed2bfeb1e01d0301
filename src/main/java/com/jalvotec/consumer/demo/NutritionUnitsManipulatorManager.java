/*
 * Maps a nutrient type key to a variant key chosen by the product category of the current feed
 * model, through one shared instance. Categories are tested in order (alcohol, soft drinks, milk),
 * so the first match wins, and any key without a mapping in that category comes back unchanged.
 */
package com.jalvotec.consumer.demo;

import android.content.Context;

import com.jalvotec.consumer.model.FeedModel;

public class NutritionUnitsManipulatorManager {
    private static final NutritionUnitsManipulatorManager instance = new NutritionUnitsManipulatorManager();

    private NutritionUnitsManipulatorManager() {
    }

    public static synchronized NutritionUnitsManipulatorManager getInstance() {
        return instance;
    }

    /**
     * The context argument is not read. For example, a soft-drink feed turns "sugar" into
     * "sugar_round1", while an alcohol feed has no "sugar" case, falls out of the switch and
     * returns "sugar" itself.
     */
    public String getType(Context context, FeedModel currentFeedModel, String type) {
        if (DemoConstants.isAlcohol(currentFeedModel)) {
            switch (type) {
                case "alcohol":
                    return "alcohol_round1";
            }
        } else if (DemoConstants.isSoftDrinks(currentFeedModel)) {
            switch (type) {
                case "sugar":
                    return "sugar_round1";
                case "sugar_in_ml":
                    return "sugar_in_ml_round1";
            }
        } else if (DemoConstants.isMilk(currentFeedModel)) {
            switch (type) {
                case "fat":
                    return "milk_fat";
                case "carbs":
                    return "milk_carbs";
                case "sucrose":
                    return "milk_sucrose";
            }
        }

        return type;
    }
}
