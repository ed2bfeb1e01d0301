/*
 * Builds the one-line text for the first estimation attribute of a facet, using the applet's
 * parameter configuration for that attribute when one exists. A value below the configured minimum
 * gives the min label, min value and units; a value above the maximum does the same with the max
 * fields. Any other value gives the rounded value, the units and a display label. Without a
 * configuration, the attribute's own name and units are used. The class is a stateless singleton.
 */
package com.jalvotec.consumer.applets;

import android.content.Context;

import com.jalvotec.common.utils.DoubleUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.text.DecimalFormat;
import java.util.Locale;

public class ModelUIManager {

    /**
     * Created eagerly when the class loads, so getInstance always returns this one object.
     */
    private static final ModelUIManager instance = new ModelUIManager();


    private ModelUIManager() {
    }

    public static synchronized ModelUIManager getInstance() {
        return instance;
    }

    public String getLastScanStringRow(Context context, FeedModel feed, MainEstimationAttributesFacetModel mostRelevant) {


        // Only the first attribute of the facet is shown. A missing facet or an empty attribute
        // list yields null rather than an empty string.
        if (mostRelevant == null || mostRelevant.getEstimationAttributeModels().isEmpty()) {
            return null;
        }

        EstimationAttributeModel model = mostRelevant.getEstimationAttributeModels().get(0);
        String scoreText = "";
        ParameterConfigModel parameterConfiguration = AppletConfigurations.getParameterConfiguration(context, feed, model.getName());
        double value = Double.valueOf(model.getValue());


        // The minimum is tested first, so the maximum is never looked at once the value is below
        // the minimum. Each bound counts only when DoubleUtils does not report it as empty.
        if (parameterConfiguration != null && !DoubleUtils.isEmpty(parameterConfiguration.getMinValue()) && value < parameterConfiguration.getMinValue()) {
            scoreText = StringUtils.tryGetStringAsKey(context, parameterConfiguration.getMinValueText()) + " ";
            // Only whole numbers print as integers: a min of 20.0 gives "20", 12.5 gives
            // "12.5", 5.0 gives "5".
            scoreText += parameterConfiguration.getMinValue() % 1 == 0 ? String.valueOf(parameterConfiguration.getMinValue().intValue()) : new DecimalFormat("#.0").format(parameterConfiguration.getMinValue());
            scoreText += parameterConfiguration.getUnits();
            return scoreText;
        } else if (parameterConfiguration != null && !DoubleUtils.isEmpty(parameterConfiguration.getMaxValue()) && value > parameterConfiguration.getMaxValue()) {
            scoreText = StringUtils.tryGetStringAsKey(context, parameterConfiguration.getMaxValueText()) + " ";
            // Formats the maximum the same way as the minimum above.
            scoreText += parameterConfiguration.getMaxValue() % 1 == 0 ? String.valueOf(parameterConfiguration.getMaxValue().intValue()) : new DecimalFormat("#.0").format(parameterConfiguration.getMaxValue());
            scoreText += parameterConfiguration.getUnits();
            return scoreText;
        } else {
            // The display label is used only when it is non-empty; otherwise the attribute name is
            // used. Either one goes through tryGetStringAsKey before use.
            if (parameterConfiguration != null && !StringUtils.isEmpty(parameterConfiguration.getDisplayName())) {
                scoreText = StringUtils.tryGetStringAsKey(context, parameterConfiguration.getDisplayName());
            } else {
                scoreText = StringUtils.tryGetStringAsKey(context, model.getName());
            }
        }
        String units;
        // A configuration's units win even over units set on the attribute itself.
        if (parameterConfiguration != null) {
            units = parameterConfiguration.getUnits();
        } else {
            // With no configuration, a label equal to "brix" in any letter case clears the units
            // on the passed-in model itself. That model keeps empty units after the call.
            if ("brix".equals(scoreText.toLowerCase(Locale.ROOT))) {
                model.setUnits("");
            }
            units = model.getUnits();
        }
        // Out-of-range values returned earlier as "label bound units"; here the order is value,
        // units, space, label. If round gives "12.3", units are "%" and the label is "Sugar", the
        // result is "12.3% Sugar".
        scoreText = ResultParamUtils.round(value, parameterConfiguration) + units + " " + scoreText;

        return scoreText;
    }

}
