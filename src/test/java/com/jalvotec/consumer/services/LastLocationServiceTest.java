/*
 * Drives LastLocationService under Robolectric through the shadow LocationManager. One test gives
 * it a last fix that is three minutes old, then a fresh fix for which the geocoder finds no
 * address. The test expects the service to keep neither fix, to remove its update listeners and to
 * stop itself. The other test denies location permission and expects nothing to be requested. It
 * also checks how getLocationJSONObject turns an address with no location into JSON.
 */
package com.jalvotec.consumer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LastLocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void setUp() {
        // The service keeps the last location and address in static fields, which would otherwise
        // carry over from one test into the next. Both are reset before each test.
        ReflectionHelpers.setStaticField(LastLocationService.class, "lastKnownLocation", null);
        ReflectionHelpers.setStaticField(LastLocationService.class, "lastKnownAddress", null);
        // AsyncTask background work then runs at once on the calling thread. Results posted back
        // to the main looper still wait until the looper is idled, which is why the first test
        // calls idleMainLooper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Builds a fix at fixed coordinates whose time is ageMs before now. An ageMs of 0 gives a fix
     * taken just now.
     */
    private static Location fix(String provider, long ageMs) {
        Location location = new Location(provider);
        location.setLatitude(52.37);
        location.setLongitude(4.89);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    @Test
    public void staleFixAsksTheProvidersAndAFixWithoutAddressIsDroppedThenTheServiceStops() {
        // 180000 ms is three minutes. The test expects a fix this old not to be taken as the last
        // known location, and expects the service to register for updates instead.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 180000));
        ServiceController<LastLocationService> service = Robolectric.buildService(LastLocationService.class).create();
        assertNull(LastLocationService.getLastKnownLocation());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // The host's geocoder knows no address for it.
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 0));
        // Runs work posted to the paused main looper, such as an AsyncTask's onPostExecute. Only
        // after this are the dropped fix, the removed listeners and the self-stop visible.
        ShadowLooper.idleMainLooper();
        assertNull(LastLocationService.getLastKnownLocation());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutPermissionNothingIsAskedAndTheScanLocationHoldsWhatIsKnown() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 0));
        Robolectric.buildService(LastLocationService.class).create();
        assertNull(LastLocationService.getLastKnownLocation());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // With neither an address nor a location, no JSON object is expected at all.
        assertNull(LastLocationService.getLocationJSONObject(null, null));
        Address address = new Address(Locale.US);
        address.setLocality("Amsterdam");
        address.setSubThoroughfare("12");
        address.setThoroughfare("Damrak");
        // With only an address, sub-thoroughfare and thoroughfare are expected to be joined by a
        // space into address_line ("12" and "Damrak" give "12 Damrak"). No latitude key is
        // expected.
        JSONObject json = LastLocationService.getLocationJSONObject(address, null);
        assertEquals("Amsterdam", json.getString("locality"));
        assertEquals("12 Damrak", json.getString("address_line"));
        assertFalse(json.has("latitude"));
    }
}
