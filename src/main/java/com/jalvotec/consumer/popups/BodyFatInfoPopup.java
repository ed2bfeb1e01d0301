/*
 * Body-fat information popup: it reads the scan's age and gender, defaulting to 25 and female, and
 * loads the matching body-fat ranges. It writes their bounds into four labels without classifying
 * the scan's own value. The close button dismisses it, and the width is narrowed from the base's
 * full width.
 */
package com.jalvotec.consumer.popups;

import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.config.AppletConfigurations;
import com.jalvotec.consumer.db.ScanStorage;
import com.jalvotec.consumer.db.StorageManager;
import com.jalvotec.consumer.model.Range;
import com.jalvotec.consumer.model.ScaleFacetModel;
import com.jalvotec.consumer.model.ScanAttributeModel;

import java.util.List;

public class BodyFatInfoPopup extends BasePopupWindow {

    private ImageView close;
    private TextView rangesText;
    private List<Range> rangeList;

    public BodyFatInfoPopup(BaseActivity activity, View relativeView, ScaleFacetModel scaleFacetModel) {
        super(activity, R.layout.body_fat_info, relativeView);

        setMargin(activity);

        setAnimationStyle(R.style.PopupAnimation);

        rangesText = viewById(R.id.rangesText);

        close = viewById(R.id.close);
        // Set after super, so it replaces the base listener that would forward this click to the
        // activity.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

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

    }

    /**
     * Replaces the base constructor's full width with the display width minus toDp(activity, 20),
     * before the popup is shown.
     */
    private void setMargin(BaseActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        setWidth(width - ViewUtils.toDp(activity, 20));
    }
}
