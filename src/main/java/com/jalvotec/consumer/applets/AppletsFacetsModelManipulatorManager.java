/*
 * Rebuilds the facet list of a scan result for particular applets, picking the branch from the
 * applet feed id. For produce selector children it replaces the facets with a gauge taken from the
 * first estimation attribute. It then appends a list of recent scans and highest-result scans read
 * from ScanStorage. For body fat it replaces them with a scale facet, a weight facet and, when a
 * weight is known, an RMR facet. The weight comes from the scan's stored attributes or from
 * BodyFatUtils. The singleton holds no mutable state, and the FacetsModel passed in is changed in
 * place and returned.
 */
package com.jalvotec.consumer.applets;

import android.content.Context;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.BestResultsFacetModel;
import com.jalvotec.consumer.model.BodyFatRMRFacetModel;
import com.jalvotec.consumer.model.BodyFatWeightFacetModel;
import com.jalvotec.consumer.model.ClassificationAttributeResultModel;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.GaugeFacetModel;
import com.jalvotec.consumer.model.MainClassificationAttributesFacetModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.ScanModel;
import com.jalvotec.consumer.model.SkincareErrorFacetModel;
import com.jalvotec.consumer.model.SkincareSkinConditionFacetModel;
import com.jalvotec.consumer.model.SkincareSkinTypeResultModel;
import com.jalvotec.consumer.utils.BodyFatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rearranges the facets of a scan result for specific applets.
 */
public class AppletsFacetsModelManipulatorManager {
    private static final Logger log = Logger.getLogger(AppletsFacetsModelManipulatorManager.class).setLogLevel(1);
    /**
     * Caps both scan lists in the best-results facet; queries ask for one row more so the extra
     * row can signal that more exist.
     */
    private static final int NUMBER_OF_SCANS_TO_SHOW = 5;
    /**
     * Built eagerly at class load; getInstance hands out this one object.
     */
    private static final AppletsFacetsModelManipulatorManager instance = new AppletsFacetsModelManipulatorManager();

    private AppletsFacetsModelManipulatorManager() {

    }

    public static synchronized AppletsFacetsModelManipulatorManager getInstance() {
        return instance;
    }

    /**
     * Returns the same FacetsModel it was given, altered in place for the two handled applet kinds
     * and untouched otherwise. The produce selector check runs first, so an id matching both tests
     * is treated as a produce selector.
     */
    public FacetsModel manipulate(Context context, String appletFeedId, ScanModel scanModel, FacetsModel facetsModel) {
        if (scanModel == null) {
            log.d("tried to manipulate a null scan model.");
            return facetsModel;
        }

        if (AppletsConstants.isProduceSelectorChild(appletFeedId)) {
            return handleProduceSelector(context, scanModel, facetsModel);
        }

        if (AppletsConstants.isBodyFat(appletFeedId)) {
            return handleBodyFat(context, scanModel, facetsModel);
        }

        return facetsModel;
    }

    /**
     * Expects the model to hold an ErrorFacet, because getErrorFacet returns null when there is
     * none and its fields are read right away. The facet must be looked up before the list is
     * cleared, since clearing empties the list being searched.
     */
    private FacetsModel handleSkinError(Context context, ScanModel scanModel, FacetsModel facetsModel) {
        // find ErrorFacet
        ErrorFacetModel errorFacetModel = FacetsManager.getInstance().getErrorFacet(facetsModel);

        facetsModel.getFacets().clear();

        // create the error facet
        SkincareErrorFacetModel model = new SkincareErrorFacetModel();

        model.setErrorType(errorFacetModel.getErrorType());
        model.setErrorMessage(errorFacetModel.getErrorMessage());

        facetsModel.add(model);

        return facetsModel;
    }

    private FacetsModel handleProduceSelector(final Context context, final ScanModel scanModel, final FacetsModel facetsModel) {
        // find MainEstimationAttributesFacet
        MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel = null;

        // Takes the first facet whose type string matches; the cast relies on that string
        // belonging only to MainEstimationAttributesFacetModel.
        for (FacetModel facet : facetsModel.getFacets()) {
            if (facet.getType().equals("MainEstimationAttributesFacet")) {
                mainEstimationAttributesFacetModel = (MainEstimationAttributesFacetModel) facet;
                break;
            }
        }

        // With no main estimation facet, or one with no attributes, the facets are returned
        // unchanged and no best-results facet is added.
        if (mainEstimationAttributesFacetModel != null && !mainEstimationAttributesFacetModel.getEstimationAttributeModels().isEmpty()) {
            // Clearing also removes the main estimation facet; its first attribute stays reachable
            // through the local reference.
            facetsModel.getFacets().clear();

            // create the meter facet
            EstimationAttributeModel m = mainEstimationAttributesFacetModel.getEstimationAttributeModels().get(0);
            // Float.valueOf throws NumberFormatException on a non-numeric value and
            // NullPointerException on null; nothing here catches either.
            final float value = Float.valueOf(m.getValue());

            GaugeFacetModel model = new GaugeFacetModel();

            model.setValue(value);
            model.setUnit(m.getUnits());
            model.setDescription(m.getDescription());
            model.setName(m.getName());
            model.setArrowAsset(R.drawable.meter_arrow_left_white);
            model.setGaugeAsset(R.drawable.brix_meter2);
            model.setStartAngel(13);
            model.setScanModel(scanModel);

            facetsModel.add(model);

            // Runs after the gauge is added, so the gauge stays the first facet and the
            // best-results facet, if any, follows it.
            addBestResults(context, scanModel, facetsModel);
        }

        return facetsModel;
    }

    private void addBestResults(Context context, final ScanModel scanModel, final FacetsModel facetsModel) {
        // The first query passes the scan's own date and sorts newest first. The extra row beyond
        // NUMBER_OF_SCANS_TO_SHOW drives hasMore: six rows returned keep five with hasMore true,
        // and three rows keep all three with hasMore false.
        ScanStorage storage = StorageManager.getStorage(context, ScanStorage.class);

        // add best result scans list facet

        // get last scans
        List<ScanModel> lastScans = storage.getScans(context, scanModel.getFeedId(), scanModel.getDate(),
                storage.getSortByScanDate() + " desc", NUMBER_OF_SCANS_TO_SHOW + 1, 1);

        // With no matching scans, no best-results facet is added at all.
        if (!lastScans.isEmpty()) {
            BestResultsFacetModel lastScansFacetModel = new BestResultsFacetModel();
            lastScansFacetModel.setLastScans(new ArrayList<ScanModel>());
            lastScansFacetModel.setHasMore(lastScans.size() > NUMBER_OF_SCANS_TO_SHOW);

            for (int i = 0; i < lastScans.size() && i < NUMBER_OF_SCANS_TO_SHOW; i++) {
                lastScansFacetModel.getLastScans().add(lastScans.get(i));
            }

            if (!lastScansFacetModel.getLastScans().isEmpty()) {
                lastScansFacetModel.setScanModel(scanModel);

                // attach the highest brix scans, excluding the current one
                List<ScanModel> highestBrixScans = storage.getScans(context, scanModel.getFeedId(), null,
                        storage.getSortByResult() + " desc, " + storage.getSortByScanDate() + " desc", NUMBER_OF_SCANS_TO_SHOW + 1, 1);

                // Drops the first element equal to the current scan, as decided by
                // ScanModel.equals; if the scan is absent the list is unchanged.
                highestBrixScans.remove(scanModel);

                // Trims back to five. If six rows come back and the current scan is among them,
                // removal leaves five and nothing more is cut; if it is absent, the sixth is
                // dropped.
                if (highestBrixScans.size() > NUMBER_OF_SCANS_TO_SHOW) {
                    highestBrixScans.remove(highestBrixScans.size() - 1);
                }

                lastScansFacetModel.setHighestBrixScans(highestBrixScans);

                facetsModel.add(lastScansFacetModel);
            }
        }
    }

    private FacetsModel handleBodyFat(Context context, final ScanModel scanModel, final FacetsModel facetsModel) {
        // find MainEstimationAttributesFacet
        MainEstimationAttributesFacetModel mainEstimationAttributesFacetModel = null;

        for (FacetModel facet : facetsModel.getFacets()) {
            if (facet.getType().equals("MainEstimationAttributesFacet")) {
                mainEstimationAttributesFacetModel = (MainEstimationAttributesFacetModel) facet;
                break;
            }
        }

        // As with the produce selector, nothing changes unless a main estimation facet with at
        // least one attribute exists.
        if (mainEstimationAttributesFacetModel != null && !mainEstimationAttributesFacetModel.getEstimationAttributeModels().isEmpty()) {
            facetsModel.getFacets().clear();

            ScanStorage storage = StorageManager.getStorage(context, ScanStorage.class);
            // A scan counts as guest when any "guest" attribute is stored for it, whatever its
            // value.
            boolean isGuest = !storage.getScanAttributes(context, scanModel.getFeedId(), scanModel.getId(), "guest").isEmpty();

            // create the scale facet
            EstimationAttributeModel m = mainEstimationAttributesFacetModel.getEstimationAttributeModels().get(0);
            final float value = Float.valueOf(m.getValue());

            ScaleFacetModel scaleFacetModel = new ScaleFacetModel();
            scaleFacetModel.setValue(value);
            scaleFacetModel.setUnit(m.getUnits());
            scaleFacetModel.setDescription(m.getDescription());
            scaleFacetModel.setName(m.getName());
            scaleFacetModel.setScanModel(scanModel);
            scaleFacetModel.setGuest(isGuest);

            facetsModel.add(scaleFacetModel);

            // add weight facet and body fat rmr facet
            BodyFatRMRFacetModel bodyFatRMRFacetModel = new BodyFatRMRFacetModel();
            // Adds the weight facet right after the scale facet and sets the kg flag on the RMR
            // model, which is added only afterwards.
            float weight = addWeightFacet(context, scanModel, facetsModel, storage, isGuest, value, bodyFatRMRFacetModel);

            // An RMR facet needs a weight. For a stored weight " LB" the numeric part is empty, so
            // the weight facet gets -1 and no RMR facet is added.
            if (weight != -1) {
                bodyFatRMRFacetModel.setFat(value);
                bodyFatRMRFacetModel.setWeight(weight);
                bodyFatRMRFacetModel.setGuest(isGuest);
                facetsModel.add(bodyFatRMRFacetModel);
            }
        }

        return facetsModel;
    }

    /**
     * @return the weight which is added to the facet model or -1 if not added.
     */
    private float addWeightFacet(Context context, ScanModel scanModel, FacetsModel facetsModel, ScanStorage storage, boolean isGuest, float value, BodyFatRMRFacetModel bodyFatRMRFacetModel) {
        // Parses a weight string of the form "<number> <unit>"; "72.5 KG", for example, gives 72.5
        // with kg set to true.
        BodyFatWeightFacetModel bodyFatWeightFacetModel = new BodyFatWeightFacetModel();
        bodyFatWeightFacetModel.setFat(value);

        String weight;

        try {
            // Any exception from the stored lookup, including an empty attribute list, falls back
            // to BodyFatUtils.getWeight.
            weight = storage.getScanAttributes(context, scanModel.getFeedId(), scanModel.getId(), "weight").get(0).getValue();
        } catch (Exception e) {
            weight = BodyFatUtils.getWeight(context, isGuest);
        }

        // When neither source has a weight, no weight facet is added and the kg flags on both
        // models are left unset.
        if (weight == null) {
            return -1;
        }

        // A string with no space has no second element, so this index throws
        // ArrayIndexOutOfBoundsException.
        String unit = weight.split(" ")[1];
        String weightValue = weight.split(" ")[0];
        float weightFloatValue = -1;

        if (!StringUtils.isEmpty(weightValue)) {
            weightFloatValue = Float.valueOf(weightValue);
        }

        // Only the exact text "KG" selects kilograms; "kg", "LB" or anything else sets kg to false
        // on both models.
        if (unit.equals("KG")) {
            bodyFatWeightFacetModel.setKg(true);
            bodyFatRMRFacetModel.setKg(true);
        } else {
            bodyFatWeightFacetModel.setKg(false);
            bodyFatRMRFacetModel.setKg(false);
        }

        bodyFatWeightFacetModel.setWeight(weightFloatValue);
        bodyFatWeightFacetModel.setGuest(isGuest);

        facetsModel.add(bodyFatWeightFacetModel);

        return weightFloatValue;
    }

    /**
     * Builds a new FacetsModel holding one skin condition facet per main estimation facet and
     * drops every other facet. When no main estimation facet exists, it returns the input
     * unchanged.
     */
    private FacetsModel handleSkinCondition(Context context, ScanModel scanModel, FacetsModel facetsModel) {
        FacetsModel newFacetsModel = new FacetsModel();
        boolean handled = false;

        for (FacetModel facet : facetsModel.getFacets()) {
            if (facet.getType().equals("MainEstimationAttributesFacet")) {
                handled = true;
                MainEstimationAttributesFacetModel mainEstimationFacet = (MainEstimationAttributesFacetModel) facet;
                SkincareSkinConditionFacetModel skinConditionFacetModel = new SkincareSkinConditionFacetModel();

                skinConditionFacetModel.getEstimationAttributeModels().addAll(mainEstimationFacet.getEstimationAttributeModels());
                skinConditionFacetModel.setImageUrl(mainEstimationFacet.getImageUrl());

                newFacetsModel.add(skinConditionFacetModel);
            }
        }

        if (handled) {
            return newFacetsModel;
        } else {
            return facetsModel;
        }
    }

    /**
     * Makes one skin type result from the first classification attribute of each main
     * classification facet. get(0) throws if that facet's attribute list is empty.
     */
    private FacetsModel handleSkinType(Context context, ScanModel scanModel, FacetsModel facetsModel) {
        FacetsModel newFacetsModel = new FacetsModel();
        boolean handled = false;

        for (FacetModel facet : facetsModel.getFacets()) {
            if (facet.getType().equals("MainClassificationAttributesFacet")) {
                handled = true;
                MainClassificationAttributesFacetModel mainEstimationFacet = (MainClassificationAttributesFacetModel) facet;
                ClassificationAttributeResultModel resultModel = mainEstimationFacet.getClassificationAttributeModels().get(0);
                SkincareSkinTypeResultModel skinTypeResultModel = new SkincareSkinTypeResultModel();

                skinTypeResultModel.setImageUrl(resultModel.getImageUrl());
                skinTypeResultModel.setName(resultModel.getName());
                skinTypeResultModel.setPageUrl(resultModel.getPageUrl());
                skinTypeResultModel.setText(resultModel.getText());
                skinTypeResultModel.setSubtitle(resultModel.getSubtitle());

                newFacetsModel.add(skinTypeResultModel);
            }
        }

        if (handled) {
            return newFacetsModel;
        } else {
            return facetsModel;
        }
    }
}
