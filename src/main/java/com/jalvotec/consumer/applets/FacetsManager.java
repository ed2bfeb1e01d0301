/*
 * Reads values and text out of a scan's FacetsModel. The finders return the first facet whose type
 * string matches, or null for a null or empty model. getEstimationValue picks a number from the
 * main estimation, gauge or scale facet in that order. getResult builds a one-line summary of all
 * facets, using per-parameter settings from AppletConfigurations to hide, rename, round or bound
 * values. getError maps an error type code to a localized string, and getResult uses it whenever
 * an error facet is supplied. The singleton keeps no state between calls.
 */
package com.jalvotec.consumer.applets;

import android.content.Context;

import com.jalvotec.common.utils.DoubleUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.model.ClassificationAttributeResultModel;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.GaugeFacetModel;
import com.jalvotec.consumer.model.MainClassificationAttributesFacetModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.TableFacetModel;
import com.jalvotec.consumer.model.TableItemModel;
import com.jalvotec.consumer.utils.ResultParamUtils;
import com.crashlytics.android.Crashlytics;

import java.text.DecimalFormat;

public class FacetsManager {
    private static final FacetsManager instance = new FacetsManager();

    private FacetsManager() {

    }

    public static synchronized FacetsManager getInstance() {
        return instance;
    }

    /**
     * The cast relies on the "ErrorFacet" type string belonging only to ErrorFacetModel; only the
     * first such facet is returned.
     */
    public ErrorFacetModel getErrorFacet(FacetsModel facetsModel) {
        if (facetsModel != null && !facetsModel.getFacets().isEmpty()) {
            for (FacetModel facet : facetsModel.getFacets()) {
                if (facet.getType().equals("ErrorFacet")) {
                    return (ErrorFacetModel) facet;
                }
            }
        }

        return null;
    }

    /**
     * Does the same search as getErrorFacet but reports only whether a match exists.
     */
    public boolean hasError(FacetsModel facetsModel) {
        if (facetsModel != null && !facetsModel.getFacets().isEmpty()) {
            for (FacetModel facet : facetsModel.getFacets()) {
                if (facet.getType().equals("ErrorFacet")) {
                    return true;
                }
            }
        }

        return false;
    }

    public MainEstimationAttributesFacetModel getMainEstimationModel(FacetsModel facetsModel) {
        if (facetsModel != null && !facetsModel.getFacets().isEmpty()) {
            for (FacetModel facet : facetsModel.getFacets()) {
                if (facet.getType().equals("MainEstimationAttributesFacet")) {
                    return (MainEstimationAttributesFacetModel) facet;
                }
            }
        }

        return null;
    }

    public GaugeFacetModel getGaugeFacetModel(FacetsModel facetsModel) {
        if (facetsModel != null && !facetsModel.getFacets().isEmpty()) {
            for (FacetModel facet : facetsModel.getFacets()) {
                if (facet.getType().equals("GaugeFacet")) {
                    return (GaugeFacetModel) facet;
                }
            }
        }

        return null;
    }

    public ScaleFacetModel getScaleFacetModel(FacetsModel facetsModel) {
        if (facetsModel != null && !facetsModel.getFacets().isEmpty()) {
            for (FacetModel facet : facetsModel.getFacets()) {
                if (facet.getType().equals("ScaleFacet")) {
                    return (ScaleFacetModel) facet;
                }
            }
        }

        return null;
    }

    /**
     * Any error facet passed in suppresses a value. A main estimation facet whose first value is
     * non-empty wins; "12.3", for example, gives 12.3. With an empty value the gauge is tried
     * next, then the scale.
     */
    public Double getEstimationValue(FacetsModel facetsModel, ErrorFacetModel errorFacetModel) {
        if (errorFacetModel != null) {
            return null;
        }

        try {
            MainEstimationAttributesFacetModel mainEstimationAttributesFacet = FacetsManager.getInstance().getMainEstimationModel(facetsModel);

            if (mainEstimationAttributesFacet != null) {
                // An empty attribute list or a non-numeric value throws here; the catch below then
                // returns null without trying the gauge or scale.
                EstimationAttributeModel estimationAttributeModel = mainEstimationAttributesFacet.getEstimationAttributeModels().get(0);
                String estimationAttributeModelValue = estimationAttributeModel.getValue();

                if (!StringUtils.isEmpty(estimationAttributeModelValue)) {
                    return Double.valueOf(estimationAttributeModelValue);
                }
            }

            GaugeFacetModel gauge = FacetsManager.getInstance().getGaugeFacetModel(facetsModel);

            if (gauge != null) {
                // The gauge's float value is widened to double, so a value such as 0.1f comes back
                // as 0.10000000149011612.
                return (double) gauge.getValue();
            }

            ScaleFacetModel scale = FacetsManager.getInstance().getScaleFacetModel(facetsModel);

            if (scale != null) {
                return (double) scale.getValue();
            }
        } catch (Exception e) {
            // The exception is recorded as non-fatal with Crashlytics and the method falls through
            // to return null.
            Crashlytics.logException(e);
        }

        return null;
    }

    /**
     * An error facet always takes precedence and yields only the error text. A null facetsModel
     * without an error yields an empty string.
     */
    public String getResult(Context context, FeedModel feedModel, FacetsModel facetsModel, ErrorFacetModel errorFacetModel) {
        if (errorFacetModel != null) {
            // there is an error
            return getError(context, errorFacetModel.getErrorType());
        } else if (facetsModel != null) {
            // Gathers the display name, or the raw name when there is no parameter config, of
            // every classification attribute, each followed by a space.
            String classification = "";
            // gauge and estimation results share one text, in facet order
            String estimation = "";
            String table = "";

            // Walks the facets in list order, so several facets of one kind add their texts one
            // after another.
            for (FacetModel facet : facetsModel.getFacets()) {
                if (("MainClassificationAttributesFacet".equals(facet.getType()))) {
                    for (ClassificationAttributeResultModel resultModel : ((MainClassificationAttributesFacetModel) facet).getClassificationAttributeModels()) {
                        ParameterConfigModel paramConfig = AppletConfigurations.getParameterConfiguration(context, feedModel, resultModel.getName());

                        if (paramConfig == null) {
                            classification += StringUtils.tryGetStringAsKey(context, resultModel.getName()) + " ";
                        } else {
                            classification += StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName()) + " ";
                        }
                    }
                } else if (("GaugeFacet".equals(facet.getType()))) {
                    GaugeFacetModel gaugeFacetModel = (GaugeFacetModel) facet;
                    double dValue = gaugeFacetModel.getValue();
                    ParameterConfigModel paramConfig = AppletConfigurations.getParameterConfiguration(context, feedModel, gaugeFacetModel.getName());

                    // A gauge whose parameter config is marked hide adds nothing to the text.
                    if (paramConfig != null && paramConfig.isHide()) {
                        continue;
                    }

                    String value = ResultParamUtils.round(dValue, paramConfig);

                    String text = paramConfig == null || StringUtils.isEmpty(paramConfig.getDisplayName()) ?
                            StringUtils.tryGetStringAsKey(context, gaugeFacetModel.getName()) :
                            StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName());

                    estimation += text + ": " + value + " ";
                } else if (("TableFacet".equals(facet.getType()) || "FoodTableFacet".equals(facet.getType()))) {
                    for (TableItemModel tableItemModel : ((TableFacetModel) facet).getTableItems()) {
                        ParameterConfigModel paramConfig = AppletConfigurations.getParameterConfiguration(context, feedModel, tableItemModel.getName());

                        // Items without a parameter config are shown; only configured items marked
                        // hide are skipped.
                        if (paramConfig == null || !paramConfig.isHide()) {
                            // A non-empty label is shown in place of the number and skips the min
                            // and max checks.
                            if (!StringUtils.isEmpty(tableItemModel.getLabel())) {
                                table += StringUtils.tryGetStringAsKey(context, tableItemModel.getLabel()) + " ";
                            } else {
                                // A non-numeric or null value throws here; getResult does not
                                // catch it, so it reaches the caller.
                                double dValue = Double.valueOf(tableItemModel.getValue());

                                // A value below the configured minimum shows the min text, the
                                // bound and the units in place of the number. With min 20.0, units
                                // "%" and value 15, this gives the min text, then " 20% ", then
                                // the title.
                                if (paramConfig != null && !DoubleUtils.isEmpty(paramConfig.getMinValue()) && dValue < paramConfig.getMinValue()) {
                                    String text = StringUtils.tryGetStringAsKey(context, paramConfig.getMinValueText());
                                    String minValueTxt = String.valueOf(paramConfig.getMinValue());

                                    // A bound that is a whole number prints as a whole number,
                                    // so 20.0 gives "20". Any other bound gets one decimal, so 7.5
                                    // gives "7.5" and 0.5 gives ".5".
                                    if ((paramConfig.getMinValue() % 1) == 0) {
                                        minValueTxt = String.valueOf(paramConfig.getMinValue().intValue());
                                    } else {
                                        DecimalFormat df = new DecimalFormat("#.0");
                                        minValueTxt = df.format(paramConfig.getMinValue());
                                    }

                                    String resultTitle = paramConfig == null || StringUtils.isEmpty(paramConfig.getDisplayName()) ?
                                            StringUtils.tryGetStringAsKey(context, tableItemModel.getName()) :
                                            StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName());

                                    table += text + " " + minValueTxt + paramConfig.getUnits() + " " + resultTitle + " ";
                                } else if (paramConfig != null && !DoubleUtils.isEmpty(paramConfig.getMaxValue()) && dValue > paramConfig.getMaxValue()) {
                                    String text = StringUtils.tryGetStringAsKey(context, paramConfig.getMaxValueText());
                                    String maxValueTxt = String.valueOf(paramConfig.getMaxValue());

                                    if ((paramConfig.getMaxValue() % 1) == 0) {
                                        maxValueTxt = String.valueOf(paramConfig.getMaxValue().intValue());
                                    } else {
                                        DecimalFormat df = new DecimalFormat("#.0");
                                        maxValueTxt = df.format(paramConfig.getMaxValue());
                                    }

                                    String resultTitle = paramConfig == null || StringUtils.isEmpty(paramConfig.getDisplayName()) ?
                                            StringUtils.tryGetStringAsKey(context, tableItemModel.getName()) :
                                            StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName());

                                    table += text + " " + maxValueTxt + paramConfig.getUnits() + " " + resultTitle + " ";
                                } else {
                                    // Within range, the item reads "title: value units ", with
                                    // units left out when the config has none.
                                    String value = ResultParamUtils.round(dValue, paramConfig);

                                    String units = paramConfig == null || StringUtils.isEmpty(paramConfig.getUnits()) ? "" : paramConfig.getUnits();

                                    String text = paramConfig == null || StringUtils.isEmpty(paramConfig.getDisplayName()) ?
                                            StringUtils.tryGetStringAsKey(context, tableItemModel.getName()) :
                                            StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName());

                                    table += text + ": " + value + units + " ";
                                }
                            }
                        }
                    }
                } else if (("MainEstimationAttributesFacet".equals(facet.getType()))) {
                    // Each main estimation facet contributes at most one attribute, the first one
                    // that is not hidden.
                    for (EstimationAttributeModel estimationAttributeModel : ((MainEstimationAttributesFacetModel) facet).getEstimationAttributeModels()) {
                        ParameterConfigModel paramConfig = AppletConfigurations.getParameterConfiguration(context, feedModel, estimationAttributeModel.getName());

                        if (paramConfig != null && paramConfig.isHide()) {
                            continue;
                        }

                        // A label without a value replaces the number, and with neither the
                        // attribute adds nothing. Either way, the break statements mean only the
                        // first non-hidden attribute of each main estimation facet contributes.
                        if (!StringUtils.isEmpty(estimationAttributeModel.getLabel()) && StringUtils.isEmpty(estimationAttributeModel.getValue())) {
                            estimation += StringUtils.tryGetStringAsKey(context, estimationAttributeModel.getLabel()) + " ";
                            break;
                        } else if (StringUtils.isEmpty(estimationAttributeModel.getValue())) {
                            break;
                        } else {
                            double dValue = Double.valueOf(estimationAttributeModel.getValue());

                            if (paramConfig != null && !DoubleUtils.isEmpty(paramConfig.getMinValue()) && dValue < paramConfig.getMinValue()) {
                                String text = StringUtils.tryGetStringAsKey(context, paramConfig.getMinValueText());
                                String minValueTxt = String.valueOf(paramConfig.getMinValue());

                                if ((paramConfig.getMinValue() % 1) == 0) {
                                    minValueTxt = String.valueOf(paramConfig.getMinValue().intValue());
                                } else {
                                    DecimalFormat df = new DecimalFormat("#.0");
                                    minValueTxt = df.format(paramConfig.getMinValue());
                                }

                                String resultTitle = paramConfig == null || StringUtils.isEmpty(paramConfig.getDisplayName()) ?
                                        StringUtils.tryGetStringAsKey(context, estimationAttributeModel.getName()) :
                                        StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName());

                                // Unlike the table branches, this text ends without a trailing
                                // space, so a later gauge or estimation text runs straight on
                                // after it.
                                estimation += text + " " + minValueTxt + paramConfig.getUnits() + " " + resultTitle;
                            } else if (paramConfig != null && !DoubleUtils.isEmpty(paramConfig.getMaxValue()) && dValue > paramConfig.getMaxValue()) {
                                String text = StringUtils.tryGetStringAsKey(context, paramConfig.getMaxValueText());
                                String maxValueTxt = String.valueOf(paramConfig.getMaxValue());

                                if ((paramConfig.getMaxValue() % 1) == 0) {
                                    maxValueTxt = String.valueOf(paramConfig.getMaxValue().intValue());
                                } else {
                                    DecimalFormat df = new DecimalFormat("#.0");
                                    maxValueTxt = df.format(paramConfig.getMaxValue());
                                }

                                String resultTitle = paramConfig == null || StringUtils.isEmpty(paramConfig.getDisplayName()) ?
                                        StringUtils.tryGetStringAsKey(context, estimationAttributeModel.getName()) :
                                        StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName());

                                String units = paramConfig != null && !StringUtils.isEmpty(paramConfig.getUnits()) ? paramConfig.getUnits() : "";

                                estimation += text + " " + maxValueTxt + units + " " + resultTitle;
                            } else {
                                String text = paramConfig == null || StringUtils.isEmpty(paramConfig.getDisplayName()) ?
                                        StringUtils.tryGetStringAsKey(context, estimationAttributeModel.getName()) :
                                        StringUtils.tryGetStringAsKey(context, paramConfig.getDisplayName());

                                String units = paramConfig == null || StringUtils.isEmpty(paramConfig.getUnits()) ? "" : paramConfig.getUnits();

                                // An in-range value is written only when a config with a rounding
                                // step exists. Otherwise this attribute adds nothing, and the
                                // break below still ends the facet's loop.
                                if (paramConfig != null && !DoubleUtils.isEmpty(paramConfig.getRoundingStep())) {
                                    estimation += text + ": " + ResultParamUtils.round(dValue, paramConfig) + units + " ";
                                }
                            }

                            break;
                        }
                    }
                }
            }

            // Only one kind of text is returned, chosen in this order. Facets holding both a table
            // and an estimation return only the table text, trailing space included.
            if (!StringUtils.isEmpty(table)) {
                return table;
            } else if (!StringUtils.isEmpty(estimation)) {
                return estimation;
            } else if (!StringUtils.isEmpty(classification)) {
                return classification;
            } else {
                return "";
            }
        }

        return "";
    }

    /**
     * The String switch throws NullPointerException for a null errorType. An unlisted type keeps
     * -1 and reaches the default unknown-error text.
     */
    public String getError(Context context, String errorType) {
        int errorReason = -1;

        switch (errorType) {
            case "high_ambient":
                errorReason = 0;
                break;
            case "low_signal":
                errorReason = 1;
                break;
            case "novelty":
                errorReason = 2;
                break;
            case "outlier":
                errorReason = 3;
                break;
            case "low_confidence":
                errorReason = 4;
                break;
        }

        String errorTypeText;

        switch (errorReason) {
            case 0:
                errorTypeText = context.getString(R.string.result_error_high_signal);
                break;
            case 1:
                errorTypeText = context.getString(R.string.result_error_weak_signal);
                break;
            // "novelty" and "outlier" share the same outlier message.
            case 2:
            case 3:
                errorTypeText = context.getString(R.string.result_error_outlier);
                break;
            case 4:
                errorTypeText = context.getString(R.string.result_error_low_confidence);
                break;
            default:
                errorTypeText = context.getString(R.string.result_error_unknown);
        }

        return errorTypeText;
    }
}
