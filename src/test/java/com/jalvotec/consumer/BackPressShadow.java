package com.jalvotec.consumer;

import android.app.Activity;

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
}
