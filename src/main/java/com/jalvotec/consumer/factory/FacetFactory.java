/*
 * Builds the view for a facet model by matching the model's type string against a fixed set of
 * names and passing the activity to the chosen view's constructor. The model only selects the
 * class; the view is returned unpopulated. The one exception is an error facet, whose outlier flag
 * picks between two error views. A null model or an unknown type string yields null, so callers
 * must handle a missing view.
 */
package com.jalvotec.consumer.factory;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.widgets.BaseFacetView;
import com.jalvotec.consumer.widgets.BestResultsFacetView;
import com.jalvotec.consumer.widgets.BetaFeedbackFacet;
import com.jalvotec.consumer.widgets.BodyFatRMRFacetView;
import com.jalvotec.consumer.widgets.BodyFatWeightFacetView;
import com.jalvotec.consumer.widgets.ErrorFacetView;
import com.jalvotec.consumer.widgets.FeedbackFacetView;
import com.jalvotec.consumer.widgets.GaugeFacetView;
import com.jalvotec.consumer.widgets.InaccurateAnswerFacetView;
import com.jalvotec.consumer.widgets.MainClassificationAttributesFacet;
import com.jalvotec.consumer.widgets.MainEstimationAttributesFacet;
import com.jalvotec.consumer.widgets.OutlierErrorFacetView;
import com.jalvotec.consumer.widgets.RangesFacetView;
import com.jalvotec.consumer.widgets.ScaleFacetView;
import com.jalvotec.consumer.widgets.ScanAttributesFacetView;
import com.jalvotec.consumer.widgets.ScanDateTimeFacetView;
import com.jalvotec.consumer.widgets.ScanHistoryFacetView;
import com.jalvotec.consumer.widgets.ScanNoteFacetView;
import com.jalvotec.consumer.widgets.SkinCareFacet;
import com.jalvotec.consumer.widgets.SkincareErrorFacet;
import com.jalvotec.consumer.widgets.SkincareSkinConditionFacet;
import com.jalvotec.consumer.widgets.SkincareSkinTypeFacet;
import com.jalvotec.consumer.widgets.SmartCupFacet;
import com.jalvotec.consumer.widgets.SpectrumFacetView;
import com.jalvotec.consumer.widgets.TableFacetView;
import com.jalvotec.consumer.widgets.TemperatureFacetView;
import com.jalvotec.consumer.widgets.TemperatureTimeFacetView;
import com.jalvotec.consumer.widgets.TooltipFacetView;
import com.jalvotec.consumer.widgets.WarningFacetView;

public class FacetFactory {
    /**
     * Used only to report a null model; unknown types are not logged.
     */
    private static final Logger logger = Logger.getLogger(FacetFactory.class.getSimpleName());

    public static BaseFacetView getFacetView(BaseActivity baseActivity, FacetModel model) {
        // A null model is logged and returns null before getType is reached, which would otherwise
        // throw.
        if (model == null) {
            logger.e("Facet mode not found!");
            return null;
        }

        // Matching is exact and case-sensitive. A null type string would throw a
        // NullPointerException here, because a switch on a String dereferences it.
        switch (model.getType()) {
            case "BodyFatWeightFacet":
                return new BodyFatWeightFacetView(baseActivity);
            case "BodyFatRMRFacet":
                return new BodyFatRMRFacetView(baseActivity);
            case "ScaleFacet":
                return new ScaleFacetView(baseActivity);
            case "SmartCupFacet":
                return new SmartCupFacet(baseActivity);
            case "ScanDateTimeFacet":
                return new ScanDateTimeFacetView(baseActivity);
            case "ScanNoteFacet":
                return new ScanNoteFacetView(baseActivity);
            case "SkincareTypeFacet":
                return new SkincareSkinTypeFacet(baseActivity);
            case "SkincareConditionFacet":
                return new SkincareSkinConditionFacet(baseActivity);
            case "SkincareErrorFacet":
                return new SkincareErrorFacet(baseActivity);
            case "BetaFeedbackFacet":
                return new BetaFeedbackFacet(baseActivity);
            // Several keys differ from their class names: "RangesResults", "BestResults",
            // "ScanLogFacet" (history view), "SkincareTypeFacet" and "TemperatureDateFacet" (time
            // view). Renaming a view class does not change the key it answers to.
            case "RangesResults":
                return new RangesFacetView(baseActivity);
            case "GaugeFacet":
                return new GaugeFacetView(baseActivity);
            case "BestResults":
                return new BestResultsFacetView(baseActivity);
            case "ScanLogFacet":
                return new ScanHistoryFacetView(baseActivity);
            case "SkinCareFacet":
                return new SkinCareFacet(baseActivity);
            case "MainClassificationAttributesFacet":
                return new MainClassificationAttributesFacet(baseActivity);
            case "MainEstimationAttributesFacet":
                return new MainEstimationAttributesFacet(baseActivity);
            case "FeedbackFacet":
                return new FeedbackFacetView(baseActivity);
            case "SpectrumFacet":
                return new SpectrumFacetView(baseActivity);
            // Both table keys build the same view class, separated only by the Type passed to the
            // constructor.
            case "TableFacet":
                return new TableFacetView(baseActivity, TableFacetView.Type.REGULAR);
            case "FoodTableFacet":
                return new TableFacetView(baseActivity, TableFacetView.Type.FOOD);
            case "TemperatureFacet":
                return new TemperatureFacetView(baseActivity);
            case "TemperatureDateFacet":
                return new TemperatureTimeFacetView(baseActivity);
            case "WarningFacet":
                return new WarningFacetView(baseActivity);
            case "ErrorFacet":
                // The cast assumes any model typed "ErrorFacet" is an ErrorFacetModel; any other
                // model class with that type throws ClassCastException.
                ErrorFacetModel errorFacetModel = (ErrorFacetModel) model;
                if (errorFacetModel.isOutlier()) {
                    return new OutlierErrorFacetView(baseActivity);
                }
                return new ErrorFacetView(baseActivity);
            case "TooltipFacet":
                return new TooltipFacetView(baseActivity);
            case "ScanAttributesFacet":
                return new ScanAttributesFacetView(baseActivity);
            case "InaccurateAnswerFacet":
                return new InaccurateAnswerFacetView(baseActivity);
            // The caller receives null, with nothing logged, for any type not listed above.
            default:
                return null;
        }
    }
}
