/*
 * Rewrites a scan's facets for demo feeds. The entry point checks the feed against the demo
 * constants in a fixed order and hands the facets to one handler. Most handlers find the first
 * table facet, change its items in place and return the same model. The skin-care handler builds a
 * new model instead, and the smart-cup handler empties the model and refills it. The grams-to-ml
 * step runs before the soft-drink, alcohol and smart-cup handlers, so those handlers see ml units.
 */
package com.jalvotec.consumer.demo;

import android.content.Context;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.SkinCareModel;
import com.jalvotec.consumer.model.SmartCupFacetModel;
import com.jalvotec.consumer.model.SmartCupItemModel;
import com.jalvotec.consumer.model.TableFacetModel;
import com.jalvotec.consumer.model.TableItemModel;
import com.jalvotec.consumer.utils.Prefs;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.util.ArrayList;
import java.util.List;

public class DemoFacetsModelManipulatorManager {

    /**
     * Eagerly created single instance; it holds no state, so sharing it between callers only
     * passes arguments through.
     */
    private static final DemoFacetsModelManipulatorManager instance = new DemoFacetsModelManipulatorManager();

    private DemoFacetsModelManipulatorManager() {

        super();
    }

    public static synchronized DemoFacetsModelManipulatorManager getInstance() {

        return instance;
    }

    /**
     * The checks run in order and only the first match applies; a null feed, or a feed that
     * matches none of them, returns the input untouched. Milk gets only the unit change, while
     * soft drinks and alcohol get the unit change followed by their own handler.
     */
    public FacetsModel manipulate(Context context, FeedModel feedModel, FacetsModel facetsModel) {

        if (feedModel == null) return facetsModel;

        // A new Prefs is created on each call and is needed by the skin-care and dolphin checks.
        Prefs prefs = new Prefs(context);

        if (DemoConstants.isMilk(feedModel.getId())) {

            return handleGramsToML(facetsModel);

        } else if (DemoConstants.isSoftDrinks(feedModel)) {

            return handleSoftDrinks(handleGramsToML(facetsModel));

        } else if (DemoConstants.isAlcohol(feedModel)) {

            return handleAlcohol(handleGramsToML(facetsModel));

        } else if (DemoConstants.isSkinCare(prefs, feedModel.getInternalName())){

            return handleSkinCare(facetsModel, prefs);

        } else if (DemoConstants.isDolphin(prefs, feedModel.getTitle(null))) {

            return handleDolphin(context, feedModel, facetsModel);

        } else if (DemoConstants.isSmartCup()) {

            return handleSmartCup(feedModel, handleGramsToML(facetsModel));
        }

        return facetsModel;
    }

    /**
     * Drops every item named "sugar" (ignoring case) and gives the "sugar_in_ml" item the label
     * "Sugar", so one sugar row remains and it shows the ml value.
     */
    private FacetsModel handleSoftDrinks(FacetsModel facetsModel) {

        TableFacetModel tableFacetModel = null;

        for (FacetModel facetModel : facetsModel.getFacets()) {

            if (facetModel.getType().equals("TableFacet") ||
                    facetModel.getType().equals("FoodTableFacet")) {

                tableFacetModel = (TableFacetModel) facetModel;
                break;
            }
        }

        if (tableFacetModel == null) return facetsModel;

        // Matches are collected first and removed after the loop, because removing from the list
        // while the for-each is iterating it would throw ConcurrentModificationException.
        List<TableItemModel> removeList = new ArrayList<>();

        for (TableItemModel item : tableFacetModel.getTableItems()) {

            if (item.getName().toLowerCase().equals("sugar")) {

                removeList.add(item);

            } else if (item.getName().toLowerCase().equals("sugar_in_ml")) {

                item.setLabel("Sugar");
            }
        }

        tableFacetModel.getTableItems().removeAll(removeList);

        return facetsModel;
    }

    /**
     * Switches the first table facet's portion-size strings to the ml resources and rewrites unit
     * strings; when no table or food table facet exists, the model is returned as is.
     */
    private FacetsModel handleGramsToML(FacetsModel facetsModel) {

        TableFacetModel tableFacetModel = null;
        for (FacetModel facetModel : facetsModel.getFacets()) {

            if (facetModel.getType().equals("TableFacet") ||
                    facetModel.getType().equals("FoodTableFacet")) {

                tableFacetModel = (TableFacetModel) facetModel;
                break;
            }
        }

        if (tableFacetModel == null) return facetsModel;

        tableFacetModel.setPortionSizeDefault(R.string.results_ml);
        tableFacetModel.setPortionSizeResult(R.string.result_ml_symbol);

        for (TableItemModel item : tableFacetModel.getTableItems()) {

            // Example: unit "gr/100gr" finds "gr" at index 0, keeps "gr", turns the rest "/100gr"
            // into "/100ml", and becomes "gr/100ml"; a unit with a single "gr" is left as it was.
            if (item.getUnit().contains("gr")) {

                // keep the first "gr" and turn any later ones into "ml"
                item.setUnit(item.getUnit().substring(0, item.getUnit().indexOf("gr") + 2) + item.getUnit().substring(item.getUnit().indexOf("gr") + 2).replace("gr", "ml"));
            }
        }

        return facetsModel;
    }

    /**
     * Every main-estimation facet, not just the first, has its first attribute forced to show the
     * unit "%"; facets with no attributes are skipped.
     */
    private FacetsModel handleAlcohol(FacetsModel facetsModel) {

        for (FacetModel facetModel : facetsModel.getFacets()) {

            if (facetModel.getType().equals("MainEstimationAttributesFacet")) {

                MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel = (MainEstimationAttributesFacetModel) facetModel;

                if (!mainEstimationAttributesFacetModel.getEstimationAttributeModels().isEmpty()) {

                    mainEstimationAttributesFacetModel.getEstimationAttributeModels().get(0).setForceUnits(true);
                    mainEstimationAttributesFacetModel.getEstimationAttributeModels().get(0).setUnits("%");
                }
            }
        }

        return facetsModel;
    }

    /**
     * For the first table or food table facet, removes starch and plain-calorie rows, renames the
     * calculated-calorie row to "Calories" and moves a calorie row to the top. Main-estimation
     * facets that come before that table facet get their first attribute's units forced; those
     * after it are never reached because of the break.
     */
    private FacetsModel handleDolphin(Context context, FeedModel feedModel, FacetsModel facetsModel) {

        for (FacetModel facetModel : facetsModel.getFacets()) {

            if (facetModel.getType().equals("TableFacet") ||
                    facetModel.getType().equals("FoodTableFacet")) {

                TableFacetModel tff = (TableFacetModel) facetModel;

                List<TableItemModel> removeList = new ArrayList<>();

                for (TableItemModel item : tff.getTableItems()) {

                    // Each row's kind comes from ResultParamUtils by item name, in the context of
                    // this feed.
                    ResultParamUtils.Type type = ResultParamUtils.getType(context, feedModel, item.getName());

                    if (ResultParamUtils.Type.STARCH == type) {

                        removeList.add(item);

                    } else if (ResultParamUtils.Type.CALORIES == type) {

                        removeList.add(item);

                    } else if (ResultParamUtils.Type.CALORIES_CALCULATED == type) {

                        item.setName("Calories");
                    }


                }

                // For the two blend feeds nothing is removed, so both calorie rows stay and only
                // the renaming and the reordering apply.
                if (!DemoConstants.isBlend4(feedModel.getId()) && !DemoConstants.isBlend3(feedModel.getId())) {

                    tff.getTableItems().removeAll(removeList);
                }

                // set calories, if needed, to manipulate the position (to be at the top)
                for (int i = 0; i < tff.getTableItems().size(); i++) {

                    // Only the first calorie or calculated-calorie row found is moved; the break
                    // right after the remove and add keeps the index loop from going on over the
                    // list it has just changed.
                    ResultParamUtils.Type type = ResultParamUtils.getType(context, feedModel, tff.getTableItems().get(i).getName());

                    if (ResultParamUtils.Type.CALORIES == type || ResultParamUtils.Type.CALORIES_CALCULATED == type) {

                        TableItemModel tim = tff.getTableItems().get(i);

                        tff.getTableItems().remove(tim);

                        tff.getTableItems().add(0, tim);

                        break;
                    }
                }

                // only the first table facet is handled
                break;

            } else if (facetModel.getType().equals("MainEstimationAttributesFacet")) {

                MainEstimationAttributesFacetModel mef = (MainEstimationAttributesFacetModel) facetModel;

                if (!mef.getEstimationAttributeModels().isEmpty())
                    mef.getEstimationAttributeModels().get(0).setForceUnits(true);
            }
        }

        return facetsModel;
    }

    /**
     * Builds a new facets model whose first facet is a skin-care summary, followed by the original
     * facets, with the table facet cut down to hydration and sebum rows. The rows are changed in
     * place, so the input model's table facet is altered too.
     */
    private FacetsModel handleSkinCare(FacetsModel facetsModel, Prefs prefs) {
        FacetsModel skinCareDemoFacetsModel = new FacetsModel();
        TableFacetModel tableFacetModel = null;
        for (FacetModel facetModel : facetsModel.getFacets()) {

            if (facetModel.getType().equals("TableFacet") ||
                    facetModel.getType().equals("FoodTableFacet")) {

                tableFacetModel = (TableFacetModel) facetModel;
                break;
            }
        }

        if (tableFacetModel == null) return facetsModel;
        SkinCareModel skinCareModel = new SkinCareModel();
        skinCareModel.setType("SkinCareFacet");
        // Matches are collected in removals and removed after the loop instead of inside it, so
        // the loop's indexes stay valid while it runs.
        List<TableItemModel> tableItemModels = tableFacetModel.getTableItems();
        List<TableItemModel> removals = new ArrayList<>();
        for (int i = 0; i < tableItemModels.size(); i++) {

            // Water becomes "Hydration Level" with a "%" unit, and its value is left unchanged.
            if (tableItemModels.get(i).getName().toLowerCase().equals("water")) {
                tableItemModels.get(i).setName("Hydration Level");
                tableItemModels.get(i).setUnit("%");
            } else if (tableItemModels.get(i).getName().toLowerCase().equals("fat")) {
                // The raw fat value must parse as a float; Float.valueOf throws
                // NumberFormatException otherwise.
                float f = Float.valueOf(tableItemModels.get(i).getValue());
                tableItemModels.get(i).setLabel("Sebum Level");
                tableItemModels.get(i).setUnit("mg/cm\u00B2");

                String value = "Normal skin";
                // Thresholds are checked upward, with upper bounds included: 10 gives "Very dry
                // skin", 15 gives "Dry skin", 25 gives "Normal skin", and 31 gives "Oily skin".
                if (f <= 10) value = "Very dry skin";
                else if (f <= 20) value = "Dry skin";
                else if (f <= 30) value = "Normal skin";
                else value = "Oily skin";

                // The shown value is four times the raw value: 15 becomes "60.0". The skin label
                // is chosen from the raw value, before scaling.
                float res = 4 * f;

                tableItemModels.get(i).setValue(String.valueOf(res));
                skinCareModel.value = value;

            } else {
                // Every row other than water and fat is dropped from the table.
                removals.add(tableItemModels.get(i));
            }
        }

        tableFacetModel.getTableItems().removeAll(removals);
        // The summary facet is added first, so it comes before every copied facet.
        skinCareDemoFacetsModel.add(skinCareModel);

        for (FacetModel facetModel : facetsModel.getFacets()) {

            // With the show-table preference off, only facets typed exactly "TableFacet" are left
            // out; a "FoodTableFacet" is still copied.
            if (!prefs.getSkinCareShowTable() && "TableFacet".equals(facetModel.getType())) {
                continue;
            }

            skinCareDemoFacetsModel.add(facetModel);

        }

        return skinCareDemoFacetsModel;
    }

    /**
     * Unlike the other handlers, this one looks only for the "TableFacet" type. It copies each
     * row's label, unit, name and value into a smart-cup facet carrying the feed id, and that
     * facet becomes the only facet.
     */
    private FacetsModel handleSmartCup(FeedModel feedModel, FacetsModel facetsModel) {

        TableFacetModel tableFacetModel = null;
        for (FacetModel facetModel : facetsModel.getFacets()) {

            if (facetModel.getType().equals("TableFacet")) {

                tableFacetModel = (TableFacetModel) facetModel;
                break;
            }
        }

        if (tableFacetModel == null) return facetsModel;

        // The facet list is cleared after the table facet reference is taken, so its items can
        // still be read below.
        facetsModel.getFacets().clear();

        SmartCupFacetModel smartCupFacetModel = new SmartCupFacetModel();
        smartCupFacetModel.setFeedId(feedModel.getId());

        for (TableItemModel item : tableFacetModel.getTableItems()) {

            SmartCupItemModel smartCupItemModel = new SmartCupItemModel();
            smartCupItemModel.setLabel(item.getLabel());
            smartCupItemModel.setUnit(item.getUnit());
            smartCupItemModel.setName(item.getName());
            smartCupItemModel.setValue(item.getValue());

            smartCupFacetModel.getSmartCupItemModels().add(smartCupItemModel);
        }

        facetsModel.add(smartCupFacetModel);


        return facetsModel;
    }


}
