/*
 * Shows a table facet whose rows come from a table facet model. A serving-size text field and a
 * portion-size spinner rescale those rows. initFacet must run first: it loads the "feed" model
 * from the repository, inflates the layout and wires up the serving-size field. setData then
 * builds the spinner and draws the first table. Each edit, focus loss, Done action or spinner pick
 * updates currentServingSize or currentPortionSize and calls drawTable, which rebuilds every row
 * from scratch using those values and the stored search term.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvotec.common.widgets.EditTextBackEvent;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.demo.DemoConstants;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.FeedModel;
import com.jalvotec.consumer.model.ParameterConfigModel;
import com.jalvotec.consumer.model.PortionSizeValueModel;
import com.jalvotec.consumer.model.TableFacetModel;
import com.jalvotec.consumer.model.TableItemModel;
import com.jalvotec.consumer.model.WidgetPortionSizeModel;
import com.jalvotec.consumer.repository.Repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableFacetView extends BaseFacetView {

    private static final String TAG = "TableFacetView";
    private static final String PERCENTAGE = "%";
    private static final String DEFAULT_SERVING_SIZE = "1";
    private static final String DEFAULT_GRAM_SERVING_SIZE = "100";

    /**
     * Passed unchanged to each row builder in drawTable.
     */
    private final Type type;
    private LinearLayout container;
    private TableFacetModel tableFacetModel;
    private EditTextBackEvent editTextServingSize;
    private Spinner spinnerPortionSize;
    private List<PortionSizeValueModel> portionSizeValues;
    private WidgetPortionSizeModel widgetPortionSizeModel;
    private TextView tableAsterisk;
    /**
     * Maps the value TextView of each row whose unit is not null, "%" or "mg/cm²" to that item's
     * index in the model list. It is created lazily and cleared on each redraw, and setData hides
     * the selector when it is still null or empty.
     */
    private Map<TextView, Integer> changingPortions;
    private FeedModel currentFeedModel;
    /**
     * setData replaces this with 100 before the first draw, and spinner picks replace it with the
     * chosen entry's size.
     */
    private int currentPortionSize = 1;
    /**
     * Parsed from the serving-size field; it becomes 0 when the field cannot be parsed once
     * editing ends.
     */
    private double currentServingSize = 1;
    private String searchTerm;

    public enum Type {
        FOOD,
        REGULAR
    }

    public TableFacetView(BaseActivity activity, Type type) {
        super(activity);
        this.type = type;
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }

    /**
     * Must run before setData, which uses the views, the feed model and the portion list set up
     * here.
     */
    public void initFacet(Context context) {

        currentFeedModel = (FeedModel) Repository.getInstance().get(context, "feed");
        widgetPortionSizeModel = currentFeedModel.getPortionSize();
        // Copying into a new list means the grams entry that initPortionSizeSpinner later inserts
        // at index 0 leaves the model's own list unchanged.
        portionSizeValues = new ArrayList();
        portionSizeValues.addAll(widgetPortionSizeModel.getPortionSizeValueList());

        inflate(getContext(), R.layout.view_table, this);
        container = (LinearLayout) ViewUtils.viewById(this, R.id.table);
        tableAsterisk = (TextView) ViewUtils.viewById(this, R.id.table_asterisk);

        initServingSize();
    }

    public void setData(FacetModel model) {

        // Only these two type strings are accepted. Anything else throws, with the type appended
        // to the message, before the cast below can fail.
        if (!model.getType().equals("FoodTableFacet") && !model.getType().equals("TableFacet")) {
            throw new IllegalAccessError("Wrong data model" + model.getType());
        }
        tableFacetModel = (TableFacetModel) model;
        // Needs tableFacetModel for its string resources, so it runs after the assignment and
        // before the first drawTable.
        initPortionSizeSpinner();

        tableAsterisk.setText(tableFacetModel.getTableAsterisks());
        // Rows built by this first draw use a portion size of 100.
        currentPortionSize = Integer.parseInt(DEFAULT_GRAM_SERVING_SIZE);
        drawTable();

        // If no visible row has a scalable unit (for example, every unit is "%"), the selector is
        // hidden.
        if (this.changingPortions == null || this.changingPortions.isEmpty()) {
            ViewUtils.viewById(this,R.id.selector).setVisibility(GONE);
            currentPortionSize = Integer.parseInt(DEFAULT_GRAM_SERVING_SIZE);
        }
    }

    /**
     * Clears the container and the map. It then skips each item whose parameter configuration
     * marks it hidden, and appends a row plus a divider for every other item.
     */
    private void drawTable() {

        container.removeAllViews();
        if (changingPortions != null) {
            changingPortions.clear();
        }
        List<TableItemModel> tableItems = tableFacetModel.getTableItems();
        for (int i = 0; i < tableItems.size(); i++) {

            TableItemModel itemModel = tableItems.get(i);
            ParameterConfigModel parameterConfiguration = AppletConfigurations.getParameterConfiguration(getContext(),
                    currentFeedModel, itemModel.getName());

            // A missing configuration counts as shown.
            if (parameterConfiguration != null && parameterConfiguration.isHide()) {
                continue;
            }

            TableFacetRow item = new TableFacetRow.Builder()
                    .setContext(getContext())
                    .setCurrentPortionSize(currentPortionSize)
                    .setCurrentServingSize(currentServingSize)
                    .setSearchTerm(searchTerm)
                    .setTableItemModel(itemModel)
                    .setType(type)
                    .setTheme(getTheme(getContext()))
                    .build();

            View divider = inflate(getContext(), R.layout.table_divider, null);

            if (tableItems.get(i).getUnit() != null &&
                    !tableItems.get(i).getUnit().equals(PERCENTAGE) &&
                    !tableItems.get(i).getUnit().equals("mg/cm\u00b2")) {
                if (changingPortions == null) {
                    changingPortions = new HashMap();
                }
                // The index is the position in tableItems, so hidden items still count. If item 0
                // is hidden and item 1 uses a gram unit, the map holds index 1.
                changingPortions.put(item.getTxtValue(), i);
            }

            container.addView(item);
            container.addView(divider);
            invalidate();
        }


        FeedModel feedModel = (FeedModel)Repository.getInstance().get(this.getContext(), "feed");
        // Under this condition two fixed labels are appended after the model rows. They are
        // re-added on every redraw after the container has been cleared, so they do not pile up.
        if (DemoConstants.isDolphin(feedModel, getActivity().getPrefs()) && !DemoConstants.isBlend4(feedModel.getId())) {
            addFixedLabel("Fat");
            addFixedLabel("Protein");
        }

    }

    /**
     * Builds a row straight from the list item layout rather than through the row builder, so the
     * search highlight is applied here. The less-than-1-gram text is shown and the extra area is
     * hidden.
     */
    private void addFixedLabel(String text) {
        View divider = inflate(getContext(), R.layout.table_divider, null);
        View item_food_table = inflate(getContext(), R.layout.list_item_food_table, null);
        TextView txtName = (TextView) ViewUtils.viewById(item_food_table, R.id.txtName);
        View extra = (View) ViewUtils.viewById(item_food_table, R.id.extra);
        TextView less = (TextView) ViewUtils.viewById(item_food_table, R.id.less);
        txtName.setText(text);
        applySearchTerm(txtName);

        less.setVisibility(VISIBLE);
        less.setText(getContext().getString(R.string.table_facet_less_than_1_gram));
        applySearchTerm(less);

        extra.setVisibility(GONE);

        container.addView(item_food_table);
        container.addView(divider);
    }

    @Override
    public List<Integer> getThemeOpacityColorViews(Context context) {
        List<Integer> viewsIds = new ArrayList();
        viewsIds.add(R.id.facet_root);
        return viewsIds;
    }

    @Override
    public List<Integer> getThemeFullColorViews(Context context) {
        List<Integer> viewsIds = new ArrayList();
        viewsIds.add(R.id.edtServingSize);
        viewsIds.add(R.id.spnPortionSize);
        return viewsIds;
    }

    /**
     * The default text is set before the watcher is attached, so it does not trigger drawTable
     * before setData has supplied tableFacetModel.
     */
    private void initServingSize() {

        editTextServingSize = (EditTextBackEvent) ViewUtils.viewById(this, R.id.edtServingSize);

        editTextServingSize.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                editTextServingSize.clearFocus();
                ViewUtils.hideKeyboard(getActivity());
            }
        });

        editTextServingSize.setText(DEFAULT_SERVING_SIZE);
        editTextServingSize.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke redraws the table as soon as the text parses as a number.
                handleServingSizeChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editTextServingSize.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus is treated the same as the Done action.
                if (!hasFocus) {
                    editTextServingSize.clearFocus();
                    ViewUtils.hideKeyboard(getActivity());
                    handleServingSizeChangeDone();
                }
            }
        });

        editTextServingSize.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editTextServingSize.clearFocus();
                    ViewUtils.hideKeyboard(getActivity());
                    handleServingSizeChangeDone();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Runs when editing ends. Unparsable text such as "" or "." becomes 0. setText("0") then fires
     * the watcher, which parses 0 and redraws the table.
     */
    private void handleServingSizeChangeDone() {
        try {
            currentServingSize = Double.valueOf(editTextServingSize.getText().toString());
            drawTable();
        } catch (Exception ex) {
            currentServingSize = 0;
            editTextServingSize.setText("0");
        }
    }

    /**
     * On a parse failure the previous serving size and table are kept.
     */
    private void handleServingSizeChanged() {
        try {
            currentServingSize = Double.valueOf(editTextServingSize.getText().toString());
            drawTable();
        } catch (Exception ex) {
            // Ignore unparsable input while the user is still typing
        }
    }

    /**
     * Builds the spinner list with a grams entry (name from the model's default resource, size 1)
     * at index 0, followed by the feed's portion values.
     */
    private void initPortionSizeSpinner() {

        spinnerPortionSize = (Spinner) ViewUtils.viewById(this, R.id.spnPortionSize);
        PortionSizeValueModel portionSizeValueModel = new PortionSizeValueModel();
        portionSizeValueModel.setName(getContext().getString(tableFacetModel.getPortionSizeDefault()));
        portionSizeValueModel.setSize(1);
        portionSizeValues.add(0, portionSizeValueModel);   //first item of spinner should be grams

        final String[] portionSizeNames = new String[portionSizeValues.size()];
        for (int i = 0; i < portionSizeValues.size(); i++) {
            // The grams entry shows its bare name, while the other entries get a size suffix from
            // getPortionSizeName.
            if (i != getGramsIndex()) {
                portionSizeNames[i] = getPortionSizeName(portionSizeValues.get(i));
            } else {
                portionSizeNames[i] = portionSizeValues.get(i).getName();
            }
        }

        spinnerPortionSize.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return portionSizeNames.length;
            }

            @Override
            public Object getItem(int i) {
                return portionSizeNames[i];
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The dropdown reuses the same single TextView row as the closed spinner.
                return getView(position, convertView, parent);
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {

                // Inflates only when the spinner has no view to recycle.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_portion,
                            parent, false);
                }
                TextView tv = (TextView) convertView;
                tv.setText(portionSizeNames[i]);
                return tv;
            }
        });

        // The default index counts the grams entry at position 0.
        spinnerPortionSize.setSelection(widgetPortionSizeModel.getDefaultPortionSize());
        spinnerPortionSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Filters are set before the text because TextView also applies them to setText.
                // Grams allow three digits (up to 999) so that "100" fits; other portions allow
                // two (up to 99).
                if (position == getGramsIndex()) {
                    editTextServingSize.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                    editTextServingSize.setText(DEFAULT_GRAM_SERVING_SIZE);
                } else {
                    editTextServingSize.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    editTextServingSize.setText(DEFAULT_SERVING_SIZE);
                }
                // The setText above has already redrawn the table with the old portion size.
                // Updating the size and then calling handleServingSizeChanged redraws it with the
                // new one.
                currentPortionSize = portionSizeValues.get(position).getSize();
                handleServingSizeChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the grams entry.
                parent.setSelection(0);
            }
        });

    }

    /**
     * For an entry named "Slice" with size 30 and a result string of "g", this yields "Slice
     * (30g)".
     */
    private String getPortionSizeName(PortionSizeValueModel portionModel) {
        return portionModel.getName() + " (" + portionModel.getSize() + getContext().getString(tableFacetModel.getPortionSizeResult()) + ")";
    }

    @Override
    public void onSearchTerm(String searchTerm) {

        // Only stores the term. It takes effect on the next drawTable.
        this.searchTerm = searchTerm;
    }


    /**
     * Highlights only the first case-insensitive match. It does nothing when there is no term or
     * no match.
     */
    private void applySearchTerm(TextView textView) {
        if (this.searchTerm == null) return;
        Spannable spannable = new SpannableString(textView.getText().toString());
        int index;
        index = textView.getText().toString().toLowerCase().indexOf(TableFacetView.this.searchTerm.toLowerCase());
        if (index >= 0) {
            String theme = getTheme(getContext());
            spannable.setSpan(new BackgroundColorSpan(
                            Color.parseColor(getOpacityColor(theme))),
                    index, index + searchTerm.length(),
                    0);
            textView.setText(spannable);
        }

    }

    private String getOpacityColor(String colorCode) {
        // Expects a theme of "#RRGGBB" and adds alpha 0x4C (76 of 255, about 30%), so "#1E88E5"
        // becomes "#4C1E88E5" for Color.parseColor.
        return "#4C"+colorCode.substring(1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Drops focus so the keyboard and focus listener do not outlive the back press.
        editTextServingSize.clearFocus();
        ViewUtils.hideKeyboard(this.getActivity());

    }

    /**
     * Must match the index where initPortionSizeSpinner inserts the grams entry.
     */
    public int getGramsIndex() {
        return 0;
    }
}
