/*
 * Shows a single estimation attribute, either as a number with units and a description, or as a
 * bare label when the attribute has a label but no value. setData checks the type string and that
 * at least one attribute exists, then uses only the first one. The feed's parameter configuration
 * for that attribute decides whether the value is replaced by a min or max bound, how it is
 * rounded and which display name is shown. The feed's applet config can also override the units.
 * initFacet must run before setData, and onSearchTerm highlights the first match in the title and
 * the description.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.common.ui.ImageFetcher;
import com.jalvotec.common.utils.DoubleUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.config.Global;
import com.jalvotec.consumer.model.EstimationAttributeModel;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.MainEstimationAttributesFacetModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainEstimationAttributesFacet extends BaseFacetView {

    private TextView title;
    private TextView units;
    private TextView lessThan;
    private ImageView image;
    private TextView description;
    private TextView label;
    private ImageView brandedLogo;
    private ImageView infoImage;

    public MainEstimationAttributesFacet(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_single_cheese_estimation, this);
        title = (TextView) ViewUtils.viewById(this, R.id.title);
        units = (TextView) ViewUtils.viewById(this, R.id.units);
        description = (TextView) ViewUtils.viewById(this, R.id.txtDescription);
        image = (ImageView) ViewUtils.viewById(this, R.id.image);
        lessThan = (TextView) ViewUtils.viewById(this, R.id.lessThan);
        infoImage = (ImageView)ViewUtils.viewById(this,R.id.img_info);
        label = (TextView) ViewUtils.viewById(this, R.id.label);
        brandedLogo = (ImageView) ViewUtils.viewById(this, R.id.branded_logo);
        // The logo is shown or hidden once, when the facet is built, based on a global flag.
        if (!Global.MAIN_ESTIMATION_ORGANIZATION_LOGO)
            brandedLogo.setVisibility(GONE);
    }

    @Override
    public List<Integer> getThemeOpacityColorViews(Context context) {
        List<Integer> ids = new ArrayList<>();
        ids.add(R.id.facet_root);
        return ids;
    }

    @Override
    public void setData(FacetModel model) {

        if (!model.getType().equals("MainEstimationAttributesFacet")) {
            throw new IllegalAccessError("Wrong data model: " + model.getType());
        }

        MainEstimationAttributesFacetModel mainEsinmationAttributesFacetModel = (MainEstimationAttributesFacetModel) model;
        // An empty list throws UnsupportedOperationException, so the get(0) below always has an
        // element.
        if (mainEsinmationAttributesFacetModel.getEstimationAttributeModels().isEmpty()) {
            throw new UnsupportedOperationException("No support for " + mainEsinmationAttributesFacetModel.getEstimationAttributeModels().size() + " attributes.");
        }
        ImageFetcher.fetch(getContext(), mainEsinmationAttributesFacetModel.getImageUrl(), image, R.drawable.home_default_icon, R.drawable.home_default_icon);

        EstimationAttributeModel estimationAttributeModel = (mainEsinmationAttributesFacetModel).getEstimationAttributeModels().get(0);
        FeedModel feedModel = (FeedModel) Repository.getInstance().get(getContext(), "feed");
        // Label-only case: the label is set, the value is empty, and the label is looked up as a
        // string resource key if possible. The title, units and description are left as the layout
        // had them.
        if (!StringUtils.isEmpty(estimationAttributeModel.getLabel()) && StringUtils.isEmpty(estimationAttributeModel.getValue())) {
            label.setText(StringUtils.tryGetStringAsKey(getActivity(), estimationAttributeModel.getLabel()));
        } else {
            // The config may be null; each bound and name check below tests for that, but
            // ResultParamUtils.round receives it as it is.
            ParameterConfigModel parameterConfigModel = AppletConfigurations.getParameterConfiguration(getContext(), feedModel, estimationAttributeModel.getName());
            Map<String, Map<String, String>> appletConfig = feedModel.getAppletConfig();
            String fromConfig = null;
            // Units from the "estimation_facet_units_display" entry of the "facets" config map
            // win; otherwise the attribute's units pass through updateUnits unless the attribute
            // forces its units.
            if (appletConfig.containsKey("facets")) {
                fromConfig = appletConfig.get("facets").get("estimation_facet_units_display");
            }
            String unitsDisplay;
            if (!StringUtils.isEmpty(fromConfig)) {
                unitsDisplay = fromConfig;
            } else {
                unitsDisplay = estimationAttributeModel.getUnits();
                if (!estimationAttributeModel.isForceUnits()) {
                    unitsDisplay = updateUnits(unitsDisplay);
                }
            }
            try {
                // Double.valueOf throws on a null or non-numeric value; the catch then shows the
                // raw value as the title and sets no units.
                double value = Double.valueOf(estimationAttributeModel.getValue());
                String textValue;
                // Below the minimum, the title shows the bound instead of the value, and lessThan
                // shows the min text; with a min of 20.0 and a value of 12, the title reads "20".
                if (parameterConfigModel != null && !DoubleUtils.isEmpty(parameterConfigModel.getMinValue()) && value < parameterConfigModel.getMinValue()) {
                    // A whole bound prints as an integer, e.g. 20.0 gives "20" and 5.0 gives "5".
                    // Otherwise it prints with one decimal and no leading zero, e.g. 12.34 gives
                    // "12.3" and 0.5 gives ".5".
                    if (parameterConfigModel.getMinValue() % 1 == 0) {
                        textValue = String.valueOf(parameterConfigModel.getMinValue().intValue());
                    } else {
                        DecimalFormat df = new DecimalFormat("#.0");
                        textValue = df.format(parameterConfigModel.getMinValue());
                    }
                    title.setText(textValue);
                    lessThan.setVisibility(VISIBLE);
                    lessThan.setText(StringUtils.tryGetStringAsKey(getContext(), parameterConfigModel.getMinValueText()));
                } else if (parameterConfigModel != null && !DoubleUtils.isEmpty(parameterConfigModel.getMaxValue()) && value > parameterConfigModel.getMaxValue()) {
                    if (parameterConfigModel.getMaxValue() % 1 == 0) {
                        textValue = String.valueOf(parameterConfigModel.getMaxValue().intValue());
                    } else {
                        DecimalFormat df = new DecimalFormat("#.0");
                        textValue = df.format(parameterConfigModel.getMaxValue());
                    }
                    title.setText(textValue);
                    lessThan.setVisibility(VISIBLE);
                    lessThan.setText(StringUtils.tryGetStringAsKey(getContext(), parameterConfigModel.getMaxValueText()));
                } else {
                    // Only values inside the configured range reach the rounding helper.
                    textValue = ResultParamUtils.round(value, parameterConfigModel);
                    title.setText(textValue);
                }
                // Empty units leave the units view with whatever text it had before.
                if (!StringUtils.isEmpty(unitsDisplay)) {
                    units.setText(unitsDisplay);
                }
            } catch (Exception e) {
                title.setText(estimationAttributeModel.getValue());
            }

            // The config's display name comes first, then the attribute's description, and
            // otherwise an empty string; the result is upper-cased and then tried as a string
            // resource key.
            String descriptionStr = "";
            if (parameterConfigModel != null && !StringUtils.isEmpty(parameterConfigModel.getDisplayName())) {
                descriptionStr = parameterConfigModel.getDisplayName();
            } else if (!StringUtils.isEmpty(estimationAttributeModel.getDescription())) {
                descriptionStr = estimationAttributeModel.getDescription();
            }
            description.setText(StringUtils.tryGetStringAsKey(getContext(), descriptionStr.toUpperCase()));
        }

    }

    /**
     * Only "g" is mapped, to "%"; every other value, including null, is returned unchanged.
     */
    private String updateUnits(String units) {
        if ("g".equals(units)) {
            return "%";
        }
        return units;
    }

    @Override
    public void onSearchTerm(String searchTerm) {
        applySearchTerm(searchTerm, title);
        applySearchTerm(searchTerm, description);
        invalidate();
    }

    private void applySearchTerm(String searchTerm, TextView textView) {
        // The span is built from the plain string, so link, formatting and earlier highlight spans
        // are all dropped each time a match is applied.
        Spannable wordToSpan = new SpannableString(textView.getText().toString());
        int start = textView.getText().toString().toLowerCase().indexOf(searchTerm.toLowerCase());
        if (start >= 0) {
            wordToSpan.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(getTheme(getContext())))), start, searchTerm.length() + start, 0);
            textView.setText(wordToSpan);
        }
    }

    /**
     * Same conversion as in the classification facet: "#RRGGBB" becomes "#4CRRGGBB", about 30
     * percent opaque.
     */
    private String getOpacityColor(String orgColor) {
        String color = orgColor.substring(1);
        // play with this value - 00 to FF, FF is hadn't opacity(fullColor), 00 is all transparency
        String opacity = "4C";
        return "#" + opacity + color;
    }

    @Override
    public boolean isMainFacet() {
        return true;
    }
}
