/*
 * Fixed information popup built entirely from the body_fat_rmr_info layout. Its close button
 * dismisses it, while other clickable views still forward clicks to the activity through the base
 * class.
 */
package com.jalvotec.consumer.popups;

import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class BodyFatRMRInfoPopup extends BasePopupWindow {

    private ImageView close;

    public BodyFatRMRInfoPopup(BaseActivity activity, View relativeView) {
        super(activity, R.layout.body_fat_rmr_info, relativeView);

        setMargin(activity);

        setAnimationStyle(R.style.PopupAnimation);

        close = viewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    /**
     * Called after super, so this width replaces the base full width: the display width minus
     * toDp(activity, 20).
     */
    private void setMargin(BaseActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        setWidth(width - ViewUtils.toDp(activity, 20));
    }
}
