/*
 * Shows the result screen for a failed skin scan. setData checks the model type, maps the model's
 * error code to one of four message groups or a fallback, and writes a title and body from string
 * resources into the two text views. initFacet must run first, because it looks up the views that
 * setData writes into. When the model reports offline, the second scan button is hidden.
 */
package com.jalvotec.consumer.widgets;

import android.content.Context;
import android.widget.TextView;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseActivity;
import com.jalvotec.consumer.model.FacetModel;
import com.jalvotec.consumer.model.SkincareErrorFacetModel;

public class SkincareErrorFacet extends BaseFacetView{

    private TextView unsuccessfulTextMoreInfo;
    private TextView unsuccessfulTitle;

    public SkincareErrorFacet(BaseActivity activity) {
        super(activity);
    }

    @Override
    public void initFacet(Context context) {
        inflate(getContext(), R.layout.view_skincare_error_facet, this);
        unsuccessfulTextMoreInfo = ViewUtils.viewById(this, R.id.unsuccessfulTextMoreInfo);
        unsuccessfulTitle = ViewUtils.viewById(this, R.id.unsuccessfulTitle);
    }

    @Override
    public void setData(FacetModel facetModel) {
        // Only a model typed exactly "SkincareErrorFacet" gets past this point, so a mismatched
        // facet stops here rather than at the cast below.
        if (!facetModel.getType().equals("SkincareErrorFacet")) {
            throw new IllegalAccessError("Wrong data model: " + facetModel.getType());
        }

        SkincareErrorFacetModel facet = (SkincareErrorFacetModel) facetModel;

        if (!facet.isOnline()) {
            // INVISIBLE rather than GONE, so the button keeps its space and the rest of the layout
            // doesn't shift.
            findViewById(R.id.scanButton2).setVisibility(INVISIBLE);
        }

        String errorType = facet.getErrorType();
        // The value stays -1 when the code matches no case, which sends the second switch to the
        // unknown-error texts. Two spellings map to each of the first three groups: for example,
        // both "InvalidScan" and "low_signal" give 1. A null error code makes the string switch
        // throw NullPointerException.
        int type = -1;

        switch (errorType) {
            case "SampleHighAmbient":
            case "high_ambient":
                type = 0;
                break;

            case "InvalidScan":
            case "low_signal":
                type = 1;
                break;

            case "outlier":
            case "novelty":
                type = 2;
                break;

            case "low_confidence":
                type = 3;
                break;
        }

        String text;
        String errorTitle;

        switch (type) {
            case 0: // HighAmbient / HighSignal
                errorTitle = getActivity().getString(R.string.result_error_high_signal_skin);
                text = getActivity().getString(R.string.result_error_high_signal_content_skin);
                break;
            case 1: // WeakSignal
                errorTitle = getActivity().getString(R.string.result_error_weak_signal_skin);
                text = getActivity().getString(R.string.result_error_weak_signal_content_skin);
                break;
            case 2: // Outlier / Novelty
                errorTitle = getActivity().getString(R.string.result_error_outlier_skin);
                text = getActivity().getString(R.string.result_error_outlier_content_skin);
                break;
            case 3: // Low confidence
                errorTitle = getActivity().getString(R.string.result_error_low_confidence);
                text = getActivity().getString(R.string.result_error_low_confidence_content);
                break;
            default: // Unknown
                errorTitle = getActivity().getString(R.string.result_error_unknown);
                text = getActivity().getString(R.string.result_error_unknown_content);
        }

        // Line breaks in the resource strings become spaces, so a title stored as "Weak\nsignal"
        // shows as "Weak signal".
        text = text.replaceAll("\n", " ");
        errorTitle = errorTitle.replaceAll("\n", " ");

        unsuccessfulTextMoreInfo.setText(text);
        unsuccessfulTitle.setText(errorTitle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the base back handling, so the soft keyboard is closed once the facet has
        // processed the back press.
        ViewUtils.hideKeyboard(getActivity());
    }

    @Override
    public boolean isMainFacet() {
        // Returns true unconditionally, so this error screen is always reported as a main facet to
        // BaseFacetView callers.
        return true;
    }
}
