package com.jalvotec.consumer;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as a device does it: Robolectric's ShadowActivity ends onBackPressed by marking the screen
 * finished, which skips the screen's own finish() (where screens clean up); on a device, back ends
 * in that finish(). Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class BackPressShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        realActivity.finish();
    }

    private boolean finishCalled;
    private int resultAtFinish;
    private Intent resultDataAtFinish;

    /**
     * On a device, the first finish() hands the result set so far to the caller; a setResult after
     * it comes too late. Robolectric keeps whatever is set last: the result at the first finish is
     * kept here for the host to deliver.
     */
    @Implementation
    @Override
    protected void finish() {
        if (!finishCalled) {
            finishCalled = true;
            resultAtFinish = getResultCode();
            resultDataAtFinish = getResultIntent();
        }
        super.finish();
    }

    /** The result code as the first finish() delivered it (the latest one if finish() wasn't called). */
    public int deliveredResultCode() {
        return finishCalled ? resultAtFinish : getResultCode();
    }

    public Intent deliveredResultIntent() {
        return finishCalled ? resultDataAtFinish : getResultIntent();
    }
}
