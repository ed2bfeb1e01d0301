/*
 * Small popup for a selected graph record: callers fill in the name, an optional date and the
 * color through chainable setters and register a delete callback. The width wraps its content
 * instead of using the base full width.
 */
package com.jalvotec.consumer.popups;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;

public class GraphSelectPopup extends BasePopupWindow {
    public View.OnClickListener deleteOnClickListener;

    private ImageButton btnDelete;

    public GraphSelectPopup(BaseActivity activity, View relativeView) {
        super(activity, R.layout.popup_graph_selection, relativeView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);

        btnDelete = viewById(R.id.btnDeleteLastScreen);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes before the callback runs, and the callback receives a null
                // view.
                dismiss();
                if (deleteOnClickListener != null)
                    deleteOnClickListener.onClick(null);
            }
        });
    }

    public GraphSelectPopup setRecordName(String name) {
        TextView textView = viewById(R.id.txtName);
        textView.setText(name);
        return this;
    }

    public GraphSelectPopup setRecordDate(String date) {
        TextView textView = viewById(R.id.txtDate);
        // The date label becomes visible only once a date is set.
        textView.setVisibility(View.VISIBLE);
        textView.setText(date);
        return this;
    }

    public GraphSelectPopup setRecordColor(int color) {
        View root = viewById(R.id.root);
        LayerDrawable backgrounds = (LayerDrawable) root.getBackground();
        // mutate gives this background its own state, so recoloring does not change other views
        // sharing the drawable; the root background must be a LayerDrawable with a
        // GradientDrawable layer bg, or the casts throw.
        backgrounds.mutate();
        GradientDrawable gd = (GradientDrawable)backgrounds.findDrawableByLayerId(R.id.bg);
        gd.setColor(color);
        return this;
    }

    public GraphSelectPopup setOnDeleteClick(View.OnClickListener listener) {
        this.deleteOnClickListener = listener;
        return this;
    }
}
