/*
 * Builds one table row for a single item. All of its content is set up in the constructor from a
 * Builder and the "feed" model held in Repository. init inflates a food or regular layout and
 * names the row from the parameter configuration's display name, or else from the item name. The
 * value area then shows one of: the item's label, a min or max bound text, the value scaled by
 * serving and portion size, or the raw value when scaling fails. Food rows add a daily-value
 * percentage. Text matching the search term is highlighted with a translucent form of the theme
 * color.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.DoubleUtils;
import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.TableItemModel;
import com.jalvotec.consumer.repository.Repository;
import com.jalvotec.consumer.utils.ResultParamUtils;

import java.text.DecimalFormat;

public class TableFacetRow extends LinearLayout {
    /**
     * getOpacityColor drops the first character, so this is expected to be a "#RRGGBB" string.
     */
    private final String theme;
    private final TableItemModel tableItemModel;
    private final String searchTerm;
    /**
     * Multiplies the scaled value; a builder that never sets it leaves 0, which makes every scaled
     * value 0.
     */
    private final int currentPortionSize;
    private final double currentServingSize;
    private final TableFacetView.Type type;
    private FeedModel feedModel;
    private TextView txtValue;

    /**
     * All work happens here, so the builder must have set the context, item and type first; a null
     * type fails in the switch in init.
     */
    public TableFacetRow(Builder builder) {
        super(builder.context);
        theme = builder.theme;
        tableItemModel = builder.tableItemModel;
        searchTerm = builder.searchTerm;
        currentPortionSize = builder.currentPortionSize;
        currentServingSize = builder.currentServingSize;
        type = builder.type;
        feedModel = (FeedModel) Repository.getInstance().get(builder.context, "feed");
        init();
    }

    public void init() {

        // May be null; the name falls back below, and in the value path a null config throws
        // inside the try and ends up in the catch branch.
        ParameterConfigModel parameterConfigModel = AppletConfigurations.getParameterConfiguration(getContext(), feedModel, tableItemModel.getName());

        // The layout is picked by type; the view lookups that follow rely on both layouts holding
        // these ids.
        switch (type) {
            case FOOD:
                inflate(getContext(), R.layout.list_item_food_table, this);
                break;
            case REGULAR:
                inflate(getContext(), R.layout.list_item_regular_table, this);
                break;
        }

        TextView txtName = (TextView) ViewUtils.viewById(this, R.id.txtName);
        txtValue = (TextView) ViewUtils.viewById(this, R.id.txtValue);
        TextView txtExtra = (TextView) ViewUtils.viewById(this, R.id.txtExtra);
        View daily = ViewUtils.viewById(this, R.id.daily);
        View extra = ViewUtils.viewById(this, R.id.extra);
        TextView less = (TextView) ViewUtils.viewById(this, R.id.less);

        boolean display = false;

        if (parameterConfigModel != null && !StringUtils.isEmpty(parameterConfigModel.getDisplayName())) {
            txtName.setText(parameterConfigModel.getDisplayName());
            display = true;
        }

        if (display == false) {
            // Fallback name, for example "pROTEIN" becomes "Protein".
            txtName.setText(toFirstCaps(tableItemModel.getName()));
        }

        // Runs after the text is set, because the highlight is computed from the view's current
        // text.
        applySearchTerm(txtName);

        // A non-empty label replaces the number entirely; it is shown in the less view, and no
        // daily value is touched for this row.
        if (!StringUtils.isEmpty(tableItemModel.getLabel())) {
            less.setVisibility(View.VISIBLE);
            extra.setVisibility(View.GONE);
            less.setText(StringUtils.tryGetStringAsKey(getContext(), tableItemModel.getLabel()));
        } else {

            double rawScaled = 1d;
            boolean valueScaled = false;
            try {
                // The value is per 100 units of serving, then multiplied by the portion count:
                // "12" with serving 50 and portion 2 gives 12 / 100 × 50 × 2 = 12. Text that is
                // not a number throws, and the catch below handles it.
                rawScaled = (Double.valueOf(tableItemModel.getValue()) / 100d) * currentServingSize;
                rawScaled = rawScaled * currentPortionSize;

                // Below the configured minimum, only the min text, the bound and the units are
                // shown; txtValue is left unset.
                if (!DoubleUtils.isEmpty(parameterConfigModel.getMinValue()) && rawScaled < parameterConfigModel.getMinValue()) {
                    less.setVisibility(View.VISIBLE);

                    String num = "";
                    // A bound divisible by 10 prints as an integer (20.0 gives "20"). Otherwise
                    // "#.0" keeps one decimal, so 5.0 gives "5.0", 2.5 gives "2.5" and 0.5 gives
                    // ".5".
                    if ((parameterConfigModel.getMinValue() % 10d) == 0) {
                        num = String.valueOf(parameterConfigModel.getMinValue().intValue());
                    } else {
                        num = new DecimalFormat("#.0").format(parameterConfigModel.getMinValue());
                    }
                    less.setText(parameterConfigModel.getMinValueText() + " " + num + parameterConfigModel.getUnits());

                    extra.setVisibility(View.GONE);
                } else if (!DoubleUtils.isEmpty(parameterConfigModel.getMaxValue()) && rawScaled > parameterConfigModel.getMaxValue()) {
                    less.setVisibility(View.VISIBLE);
                    String num = "";
                    if ((parameterConfigModel.getMaxValue() % 10d) == 0) {
                        num = String.valueOf(parameterConfigModel.getMaxValue().intValue());
                    } else {
                        num = new DecimalFormat("#.0").format(parameterConfigModel.getMaxValue());
                    }
                    less.setText(parameterConfigModel.getMaxValueText() + " " + num + parameterConfigModel.getUnits());
                    extra.setVisibility(View.GONE);
                } else {
                    // Within range, the value is rounded by the parameter's own rules and followed
                    // by its units.
                    String scaled = ResultParamUtils.round(rawScaled, parameterConfigModel);
                    txtValue.setText(scaled + parameterConfigModel.getUnits());
                    applySearchTerm(txtValue);
                }
                // Set for the bound cases too, so a food row still computes its daily value from
                // rawScaled when only a bound text is shown.
                valueScaled = true;
            } catch (Exception ex) {
                // The fallback shows the item's unscaled value and unit exactly as given.
                txtValue.setText(tableItemModel.getValue() + tableItemModel.getUnit());
                applySearchTerm(txtValue);
            }

            // Daily value is the scaled amount as a percentage of daily intake, e.g. 60 against an
            // intake of 300 gives 20%. If parsing failed, no daily value is shown.
            if (type == TableFacetView.Type.FOOD) {
                if (valueScaled && !DoubleUtils.isEmpty(parameterConfigModel.getDailyIntake())) {
                    // The percentage uses the DAILY_VALUE rounding rather than the parameter's
                    // rules.
                    String dailyValue = ResultParamUtils.round((rawScaled / parameterConfigModel.getDailyIntake()) * 100d, ResultParamUtils.Type.DAILY_VALUE);
                    txtExtra.setText(getContext().getString(R.string.result_daily_value, dailyValue + "%"));
                    applySearchTerm(txtExtra);
                } else {
                    daily.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Upper-cases the first character and lower-cases the rest; null or empty input gives "".
     */
    private String toFirstCaps(String txt) {
        String result = "";
        if (txt != null && txt.length() > 0) {
            result = String.valueOf(txt.charAt(0)).toUpperCase() + String.valueOf(txt.subSequence(1, txt.length())).toLowerCase();
        }
        return result;
    }

    /**
     * Highlights only the first case-insensitive match. A null term does nothing, and an empty
     * term matches at 0 with a zero-length span. The view's text is replaced by a spannable copy
     * of its plain text.
     */
    public void applySearchTerm(TextView txtView) {
        if (searchTerm != null) {
            SpannableString ss = new SpannableString(txtView.getText().toString());
            int start = txtView.getText().toString().toLowerCase().indexOf(searchTerm.toLowerCase());

            if (start >= 0) {
                ss.setSpan(new BackgroundColorSpan(Color.parseColor(getOpacityColor(theme))), start, start + searchTerm.length(), 0);
                txtView.setText(ss);
            }
        }
    }

    /**
     * Inserts alpha 4C into the ARGB form Color.parseColor accepts, for example "#FF0000" becomes
     * "#4CFF0000", which is red at about 30 percent opacity.
     */
    private String getOpacityColor(String color) {
        return "#" + "4C" + color.substring(1);
    }

    public TextView getTxtValue() {
        return txtValue;
    }

    /**
     * Fields left unset keep their Java defaults, null or 0, and are passed to the row as they
     * are.
     */
    public static class Builder {
        private Context context;
        private TableItemModel tableItemModel;
        private String theme;
        private String searchTerm;
        private int currentPortionSize;
        private double currentServingSize;
        private TableFacetView.Type type;

        public Builder() {
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTableItemModel(TableItemModel tableItemModel) {
            this.tableItemModel = tableItemModel;
            return this;
        }

        public Builder setTheme(String theme) {
            this.theme = theme;
            return this;
        }

        public Builder setSearchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder setCurrentPortionSize(int currentPortionSize) {
            this.currentPortionSize = currentPortionSize;
            return this;
        }

        public Builder setCurrentServingSize(double currentServingSize) {
            this.currentServingSize = currentServingSize;
            return this;
        }

        public Builder setType(TableFacetView.Type type) {
            this.type = type;
            return this;
        }

        /**
         * Returns a fully populated row, because the constructor runs init.
         */
        public TableFacetRow build() {
            return new TableFacetRow(this);
        }
    }
}
