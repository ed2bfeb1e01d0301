/*
 * Shows an error result card whose title and text depend on the error type carried by an
 * ErrorFacetModel. initFacet inflates the layout and finds the two text views, so it must run
 * before setData fills them. setData maps the type string to a code, then maps the code to a pair
 * of string resources. An unrecognised type falls back to a generic message; when the built-in
 * text is used, it gets a tappable "contact us" link that opens FeedbackActivity with a screenshot
 * of the current screen.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.activities.FeedbackActivity;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetModel;

public class ErrorFacetView extends BaseFacetView {

    private static final String UNKNOWN_ERROR_LINK_TEXT_CONTACT_US = "contact us";

    private TextView title;
    private TextView content;

    public ErrorFacetView(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_error_facet, this);
        title = (TextView) ViewUtils.viewById(this, R.id.txtTitle);
        content = (TextView) ViewUtils.viewById(this, R.id.txtContent);
    }

    @Override
    public void setData(FacetModel data) {
        // The cast throws ClassCastException unless the model is an ErrorFacetModel, and a null
        // type throws NullPointerException in the string switch below.
        ErrorFacetModel model = (ErrorFacetModel) data;
        String errorType = model.getErrorType();
        int errorCode;
        // Type strings are matched case-sensitively; any other value lands on -1 and the
        // unknown-error branch.
        switch (errorType) {
            case "high_ambient":
                errorCode = 0;
                break;
            case "low_signal":
                errorCode = 1;
                break;
            case "novelty":
                errorCode = 2;
                break;
            case "outlier":
                errorCode = 3;
                break;
            case "low_confidence":
                errorCode = 4;
                break;
            default:
                errorCode = -1;
                break;
        }

        switch (errorCode) {
            case 0:
                title.setText(getActivity().getString(R.string.result_error_high_signal));
                content.setText(getActivity().getString(R.string.result_error_high_signal_content));
                break;
            case 1:
                title.setText(getActivity().getString(R.string.result_error_weak_signal));
                content.setText(getActivity().getString(R.string.result_error_weak_signal_content));
                break;
            // "novelty" and "outlier" share the outlier title and text.
            case 2:
            case 3:
                title.setText(getActivity().getString(R.string.result_error_outlier));
                content.setText(getActivity().getString(R.string.result_error_outlier_content));
                break;
            case 4:
                title.setText(getActivity().getString(R.string.result_error_low_confidence));
                content.setText(getActivity().getString(R.string.result_error_low_confidence_content));
                break;
            default:
                title.setText(getActivity().getString(R.string.result_error_unknown));
                // A model message, when present, is shown as plain text with no link; only the
                // built-in unknown-error text gets one.
                if (StringUtils.isEmpty(model.getErrorMessage())) {
                    handleContactUsLink(getActivity().getString(R.string.result_error_unknown_content));
                } else {
                    content.setText(model.getErrorMessage());
                }
                break;
        }
    }

    /**
     * Marks the first case-sensitive match of "contact us" in c as clickable. For "Please contact
     * us" the match starts at 7, so the span covers 7 to 17; with no match the text is shown
     * without a link.
     */
    private void handleContactUsLink(String c) {
        int from = c.indexOf(UNKNOWN_ERROR_LINK_TEXT_CONTACT_US);
        SpannableString ss = new SpannableString(c);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Captures the root view as a bitmap and writes it to "feedback.png"; whether that
                // write succeeded is passed to FeedbackActivity as "include.image".
                Bitmap bitmap = ViewUtils.toBitmap(getActivity(), getActivity().getRootView());
                boolean fileCreated = ViewUtils.toBitmapFile(getContext(), bitmap, "feedback.png");
                Intent feedback = new Intent(getActivity(), FeedbackActivity.class);
                feedback.putExtra("include.image", fileCreated);
                feedback.putExtra("last.screen.name", getActivity().getAnalyticsScreenName());
                feedback.putExtra("analytics.from.screen", "error_facet_contact_us");
                getActivity().startActivity(feedback);
            }
        };
        if (from >= 0) {
            ss.setSpan(clickableSpan, from, from + UNKNOWN_ERROR_LINK_TEXT_CONTACT_US.length(), 0);
        }
        // LinkMovementMethod lets taps on the ClickableSpan reach onClick; without it the span
        // would not respond.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(ss);
    }

    @Override
    public boolean isMainFacet() {
        return false;
    }
}
