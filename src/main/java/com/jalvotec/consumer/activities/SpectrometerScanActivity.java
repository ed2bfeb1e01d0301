package com.jalvotec.consumer.activities;

import android.content.Intent;

import com.jalvotec.consumer.model.FacetsModel;
import com.jalvotec.consumer.model.ScanModel;

/**
 * Scan screen for the SPECTROMETER feed stored under "feed". The first result opens the
 * spectrometer screen, which keeps scanning and drawing spectra on its own, so this screen closes.
 */
public class SpectrometerScanActivity extends ScanActivity {

    @Override
    protected void openResultActivity(ScanModel scanModel, FacetsModel facetsModel) {
        Intent intent = new Intent(getApplicationContext(), SpectrometerActivity.class);
        intent.putExtra("record.model", facetsModel);
        startActivity(intent);
        finish();
    }
}
