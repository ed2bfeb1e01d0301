/*
 * Body-fat result popup: it reads the scan's stored age and gender and loads the matching four
 * body-fat ranges. It then picks the range holding the rounded result and shows that range's title
 * and subtitle next to the range bounds. A checkbox stores a don't-show preference, and its row is
 * hidden for guest scans. show is overridden to add a vertical offset and to skip display if the
 * activity is no longer active when the posted task runs.
 */
package com.jalvotec.consumer.popups;

import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;
import com.jalvotec.consumer.utils.AnalyticsPrefs;
import com.jalvotec.consumer.utils.ResultParamUtils;
import com.jalvotec.consumer.widgets.ViewUtils;

import java.util.List;

public class BodyFatFirstTimeInfoPopup extends BasePopupWindow {

    /**
     * Shadows the base class's private anchor so this class's show can reach it; both hold the
     * same view.
     */
    final View relativeView;
    private ImageView close;
    /**
     * Vertical offset passed to showAtLocation, measured from the centred position.
     */
    final int yLocation;
    private TextView title;
    private TextView subtitle;
    private TextView rangesText;
    private List<Range> rangeList;
    private CheckBox checkbox;

    public BodyFatFirstTimeInfoPopup(BaseActivity activity, View relativeView, ScaleFacetModel scaleFacetModel, int yLocation) {
        super(activity, R.layout.body_fat_results_info, relativeView);

        setMargin(activity);

        this.yLocation = yLocation;
        setAnimationStyle(R.style.PopupAnimation);

        this.relativeView = relativeView;

        subtitle = viewById(R.id.subtitle);
        title = viewById(R.id.title);
        rangesText = viewById(R.id.rangesText);
        checkbox = viewById(R.id.checkbox);
        // Stores the checked state, but the analytics flag is set to true on every change,
        // including unchecking.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getPrefs().set("body.fat.info.dont.show", isChecked);
                new AnalyticsPrefs(getContext()).set("body.fat.popup.dont.show", true);
            }
        });

        close = viewById(R.id.close);
        // Set after super, so it replaces the base listener that would forward this click to the
        // activity.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Defaults used when the scan has no stored attribute: age 25, and female below.
        int age = 25;
        ScanStorage scanStorage = StorageManager.getStorage(getContext(), ScanStorage.class);
        ScanAttributeModel scanAttributeModel = scanStorage.getScanAttribute(getContext(), scaleFacetModel.getScanModel().getFeedId(), scaleFacetModel.getScanModel().getId(), "age");
        if(scanAttributeModel != null) {
            age = scanAttributeModel.getValueAsInt();
        }
        String gender = "FEMALE";
        scanAttributeModel = scanStorage.getScanAttribute(getContext(), scaleFacetModel.getScanModel().getFeedId(), scaleFacetModel.getScanModel().getId(), "gender");
        if(scanAttributeModel != null) {
            gender = scanAttributeModel.getValue();
        }

        // Only the exact value MALE selects the men's text and ranges; any other stored value
        // counts as women.
        rangesText.setText(activity.getString(R.string.the_ranges_for_x_in_your_age_group, gender.equals("MALE") ? activity.getString(R.string.men) : activity.getString(R.string.women)));

        rangeList = AppletConfigurations.BodyFat.getBodyFatRanges(getActivity(), age, gender.equals("MALE"));

        double p = scaleFacetModel.getValue();

        // The result is rounded with ROUND0 and parsed back to a double, so the range check uses
        // the rounded figure.
        double value = Double.parseDouble(ResultParamUtils.round(p, ResultParamUtils.Type.ROUND0));

        // An index outside 0 to 3 leaves the layout's default title and subtitle in place.
        switch (getRange(value)){
            case 0:
                title.setText(R.string.lean_info_title);
                subtitle.setText(R.string.lean_info_subtitle);
                break;
            case 1:
                title.setText(R.string.ideal_info_title);
                subtitle.setText(R.string.ideal_info_subtitle);
                break;
            case 2:
                title.setText(R.string.average_info_title);
                subtitle.setText(R.string.average_info_subtitle);
                break;
            case 3:
                title.setText(R.string.above_info_title);
                subtitle.setText(R.string.above_info_subtitle);
                break;
        }

        TextView poor = viewById(R.id.poor);
        TextView ideal = viewById(R.id.ideal);
        TextView average = viewById(R.id.average);
        TextView above = viewById(R.id.above);

        // Needs at least four ranges; the int casts drop fractions, so a max of 20.9 shows as "<
        // 20".
        poor.setText("< " + (int)rangeList.get(0).getMax());
        ideal.setText((int)rangeList.get(1).getMin()+"-"+(int)rangeList.get(1).getMax());
        average.setText((int)rangeList.get(2).getMin()+"-"+(int)rangeList.get(2).getMax());
        above.setText("> "+(int)rangeList.get(3).getMin());

        if(scaleFacetModel.isGuest()){
            viewById(R.id.dontShow).setVisibility(View.GONE);
        }

    }

    /**
     *
     * @param value the rounded body fat value
     * @return 0: Lean 1: Ideal 2: Average 3: Above
     */
    private int getRange(double value) {
        // The first range with an inclusive min and an exclusive max wins. With ranges 5-20,
        // 20-25, 25-30 and 30-50, a value of 25 gives 2, 3 gives 0 and 60 gives 3; a value in a
        // gap between ranges also falls through to the last index.
        for (int i = 0 ; i < rangeList.size() ; i++){
            Range range = rangeList.get(i);
            if ((value >= range.getMin()) && (value < range.getMax())){
                return i;
            }
        }
        if (value < rangeList.get(0).getMin()){
            return 0;
        } else {
            return rangeList.size()-1;
        }
    }

    @Override
    public void show() {

        // Unlike the base show, the activity is checked inside the posted task, because its state
        // can change before the task runs.
        if(relativeView == null) return;

        relativeView.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.hideKeyboard(getActivity());
                // show only while the activity is still active
                if (getActivity() != null && getActivity().isActivityActive()) {
                    if(relativeView != null) {
                        showAtLocation(relativeView, Gravity.CENTER, 0, yLocation);
                    }
                }

            }
        });
    }

    /**
     * Runs after super, so this width replaces the base's full width: the display width minus
     * toDp(activity, 20).
     */
    private void setMargin(BaseActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        setWidth(width - com.jalvotec.android.common.utils.ViewUtils.toDp(activity, 20));
    }
}
