/*
 * Shows the verdict of a verification scan, using the ScanModel and FacetsModel passed in by
 * VerificationScanActivity. The result counts as verified only when the scan status is 1 and the
 * first classification attribute of the first facet is named "viagra", ignoring case. Every other
 * outcome shows the unrecognized view, including a thrown exception, which is logged to
 * Crashlytics. Pressing the scan button or the SCiO button returns result code 1002 and closes the
 * screen.
 */
package com.jalvotec.consumer.activities.verification;

import android.os.Bundle;
import android.view.View;

import java.util.Locale;

import com.jalvotec.consumer.R;
import com.jalvotec.consumer.activities.BaseScioAwareActivity;
import com.jalvotec.consumer.model.ClassificationAttributeResultModel;
import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.MainClassificationAttributesFacetModel;
import com.jalvotec.consumer.model.ScanModel;
import com.crashlytics.android.Crashlytics;

public class VerificationResultActivity extends BaseScioAwareActivity {
    private ScanModel scanModel;
    private FacetsModel facetsModel;

    @Override
    public void onScioButton() {
        super.onScioButton();
        scanAnother();
    }

    @Override
    protected void onCreate(Bundle b) {
        // Both extras are read before super.onCreate; a missing scan.model makes the status check
        // below throw.
        scanModel = (ScanModel) getIntent().getSerializableExtra("scan.model");
        facetsModel = (FacetsModel) getIntent().getSerializableExtra("record.model");

        super.onCreate(b);
        setContentView(R.layout.activity_verification_result);
        getTitleBarView().hide();

        if (scanModel.getStatus() == 1) {

            // Covers a wrong facet or attribute type, an empty list and a null name; each of these
            // ends in showFailed instead of a crash.
            try {
                MainClassificationAttributesFacetModel mc = (MainClassificationAttributesFacetModel) facetsModel.getFacets().get(0);

                if (mc != null) {
                    ClassificationAttributeResultModel classificationAttributeResultModel = (ClassificationAttributeResultModel) mc.getClassificationAttributeModels().get(0);
                    if (classificationAttributeResultModel != null) {

                        // Locale.ROOT keeps the lowercasing independent of the device language, so
                        // a name such as "VIAGRA" matches on every locale.
                        if ("viagra".equals(classificationAttributeResultModel.getName().toLowerCase(Locale.ROOT)))
                            showSuccess();
                        else showFailed();
                    } else showFailed();

                } else showFailed();
            } catch (Exception e) {

                Crashlytics.logException(e);
                showFailed();
            }


        } else {
            showFailed();
        }
    }


    /**
     * showFailed and showSuccess are mirror images: each makes one of the two result views
     * visible, hides the other and sets the matching background colour.
     */
    private void showFailed() {
        viewById(R.id.unrecognized).setVisibility(View.VISIBLE);
        viewById(R.id.verified).setVisibility(View.GONE);

        viewById(R.id.root).setBackgroundResource(R.color.verification_unrecognized_background);

    }

    private void showSuccess() {
        viewById(R.id.unrecognized).setVisibility(View.GONE);
        viewById(R.id.verified).setVisibility(View.VISIBLE);
        viewById(R.id.root).setBackgroundResource(R.color.verification_verified_background);

    }


    @Override
    public void clickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_verification:
                onBackPressed();
                break;
            case R.id.scan:
                scanAnother();
                break;
            default:
                super.clickHandler(view);
                break;
        }
    }

    private void scanAnother() {
        // VerificationScanActivity handles result code 1007 itself, so this 1002 result falls
        // through there to ScanActivity's onActivityResult.
        setResult(1002);
        finish();
    }

    @Override
    protected boolean isKeepScreenOn() {
        return true;
    }
}
