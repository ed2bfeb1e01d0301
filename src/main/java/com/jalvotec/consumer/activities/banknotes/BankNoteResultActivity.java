/*
 * Shows the outcome of a banknote scan as one of three panels (verified, not verified, or
 * unsuccessful scan), using the scan and facets models passed in the launching intent. onCreate
 * reads the extras, then branches on scan status: status 1 checks the first classification
 * attribute of the first facet, and any other status inspects the error facet instead. The
 * activity reports back only through result codes, 1002 when the user asks to scan again and 1003
 * from the link in the not-verified text. When offline, that link and the report button are never
 * enabled and the scan button is hidden.
 */
package com.jalvotec.consumer.activities.banknotes;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import com.jalvotec.common.widgets.LinkableTextView;
import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.applets.FacetsManager;
import com.jalvotec.consumer.model.ClassificationAttributeResultModel;
import com.jalvotec.consumer.model.ErrorFacetModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.MainClassificationAttributesFacetModel;
import com.jalvotec.consumer.model.ScanModel;
import com.crashlytics.android.Crashlytics;

public class BankNoteResultActivity extends BaseScioAwareActivity {

    private FacetsModel facetsModel;
    private ScanModel scanModel;
    /**
     * Stays true when the launcher omits the "is.online" extra, which BankNoteScanActivity does.
     */
    private boolean isOnline = true;


    @Override
    public void onScioButton() {
        super.onScioButton();
        scanAnother();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The extras are read before super.onCreate, so the fields are already filled while the
        // base class's creation runs.
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");
        facetsModel = (FacetsModel) getIntent().getSerializableExtra("record.model");
        isOnline = getIntent().getBooleanExtra("is.online", true);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_banknote_result);
        getTitleBarView().hide();


        // Status 1 is the only case in which the classification result is examined; every other
        // status goes to the error-facet branch.
        if (scanModel.getStatus() == 1) {
            // Any exception here falls to not verified after being logged to Crashlytics. Examples
            // are a first facet of another type (ClassCastException), empty facet or attribute
            // lists (IndexOutOfBoundsException) or a null name.
            try {
                MainClassificationAttributesFacetModel mainClassificationAttributesFacetModel = (MainClassificationAttributesFacetModel) facetsModel.getFacets().get(0);
                if (mainClassificationAttributesFacetModel != null) {
                    ClassificationAttributeResultModel classificationAttributeResultModel = mainClassificationAttributesFacetModel.getClassificationAttributeModels().get(0);

                    if (classificationAttributeResultModel != null) {
                        // The name is trimmed and lower-cased with Locale.ROOT, so " Genuine "
                        // counts as genuine; any other name is shown as not verified.
                        if ("genuine".equals(classificationAttributeResultModel.getName().trim().toLowerCase(Locale.ROOT))) {
                            showSuccess();
                        } else {
                            showNotVerified();
                        }
                    } else {
                        showNotVerified();
                    }
                } else {
                    showNotVerified();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                showNotVerified();
            }

        } else {
            // An error facet flagged as outlier is shown as not verified. A missing error facet,
            // or any other error, goes to the unsuccessful-scan panel.
            ErrorFacetModel errorFacetModel = FacetsManager.getInstance().getErrorFacet(facetsModel);
            if (errorFacetModel != null && errorFacetModel.isOutlier()) {
                showNotVerified();
            } else {
                showUnsuccessfulScan();
            }
        }

        if (!isOnline) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            findViewById(R.id.scan).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches to the not-verified panel and relabels the scan button as try-again. Only when
     * online does the text get a blue action link, which finishes with result 1003, and the report
     * button is made visible.
     */
    private void showNotVerified() {
        LinkableTextView linkableTextView = viewById(R.id.notVerifiedText);
        if (isOnline) {
            linkableTextView.setActionText(getString(R.string.banknote_scanned_accurattly), getResources().getColor(R.color.blue), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(1003);
                    finish();
                }
            });
        }
        ((TextView) viewById(R.id.scan)).setText(R.string.banknote_try_again);
        if (isOnline) {
            viewById(R.id.report).setVisibility(View.VISIBLE);
        }
        viewById(R.id.unrecognized).setVisibility(View.VISIBLE);
        viewById(R.id.unsuccessful).setVisibility(View.GONE);
        viewById(R.id.verified).setVisibility(View.GONE);
    }

    private void showUnsuccessfulScan() {
        TextView moreInfoView = viewById(R.id.unsuccessfulTextMoreInfo);
        String errorMessage;
        ErrorFacetModel errorFacetModel = FacetsManager.getInstance().getErrorFacet(facetsModel);
        // A switch on a null String would throw a NullPointerException, so a missing facet or
        // error type maps to "" and reaches the unknown-error message. Each pair of cases shares
        // one message.
        switch (errorFacetModel != null && errorFacetModel.getErrorType() != null ? errorFacetModel.getErrorType() : "") {
            case "low_signal":
            case "InvalidScan":
                errorMessage = getActivity().getString(R.string.result_error_weak_signal_content);
                break;
            case "high_ambient":
            case "SampleHighAmbient":
                errorMessage = getActivity().getString(R.string.result_error_high_signal_content);
                break;
            case "outlier":
            case "novelty":
                errorMessage = getActivity().getString(R.string.result_error_outlier_content);
                break;
            case "low_confidence":
                errorMessage = getActivity().getString(R.string.result_error_low_confidence_content);
                break;
            default:
                errorMessage = getActivity().getString(R.string.result_error_unknown_content);
        }
        // Newlines become spaces so the message reads as one line of text in the more-info view.
        errorMessage = errorMessage.replaceAll("\n", " ");
        moreInfoView.setText(errorMessage);
        ((TextView) viewById(R.id.scan)).setText(R.string.banknote_try_again);
        viewById(R.id.unrecognized).setVisibility(View.GONE);
        viewById(R.id.unsuccessful).setVisibility(View.VISIBLE);
        viewById(R.id.verified).setVisibility(View.GONE);
    }

    private void showSuccess() {
        viewById(R.id.unrecognized).setVisibility(View.GONE);
        viewById(R.id.unsuccessful).setVisibility(View.GONE);
        viewById(R.id.verified).setVisibility(View.VISIBLE);
        // Only the verified panel also tints the root background.
        viewById(R.id.root).setBackgroundColor(Color.parseColor("#ECEED1"));
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.scan:
                scanAnother();
                break;
            case R.id.report:
                Toast.makeText(getActivity(), R.string.not_active_for_demo, Toast.LENGTH_SHORT).show();
                break;
            case R.id.back_verification:
                onBackPressed();
                break;

            default:
                super.clickHandler(v);
        }
    }

    /**
     * BankNoteScanActivity starts this activity with request code 1008 and receives 1002 here, as
     * it does for the scan button, the scio button and the volume keys.
     */
    private void scanAnother() {
        setResult(1002);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume keys, so they trigger a new scan and leave the volume
        // unchanged.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            scanAnother();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }
}
