package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.TooltipFacetModel;

/**
 * A non-main facet that warns about the result, shown with a title and a message. Its data is a
 * TooltipFacetModel typed "WarningFacet": the title (or "Warning" when it has none) and the key
 * of its content pair as the message. The views are built in code.
 */
public class WarningFacetView extends BaseFacetView {

    private TextView title;
    private TextView message;

    public WarningFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(getResources().getColor(R.color.red_light));

        title = new TextView(context);
        title.setTextColor(getResources().getColor(R.color.black));
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setText(R.string.warning);
        root.addView(title);

        message = new TextView(context);
        message.setTextColor(getResources().getColor(R.color.black));
        message.setPadding(0, padding / 2, 0, 0);
        root.addView(message);

        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setData(FacetModel data) {
        TooltipFacetModel model = (TooltipFacetModel) data;
        if (!StringUtils.isEmpty(model.getTitle())) {
            title.setText(model.getTitle());
        }
        if (model.getContent() != null) {
            message.setText(model.getContent().getKey());
        }
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }

    @Override
    public boolean hasTopDivider() {
        return true;
    }
}
