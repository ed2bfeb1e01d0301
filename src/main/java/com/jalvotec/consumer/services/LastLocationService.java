/*
 * Keeps the device's latest position and its reverse-geocoded address in static fields that other
 * code reads through the static getters, without binding. requestUpdate starts the service, and
 * onCreate either adopts a GPS fix younger than two minutes or registers one listener with every
 * enabled provider. The first non-null fix unregisters the listener and is geocoded on a
 * background task, after which the service stops itself. getLocationJSONObject turns a location
 * and address pair into JSON.
 */
package com.jalvotec.consumer.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.SimpleAsyncTask;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LastLocationService extends Service {
    /**
     * 120000 ms is two minutes: a cached GPS fix taken within that window is reused instead of
     * requesting new updates.
     */
    private static final long LAST_LOCATION_VALID_FOR_MS = 120000;
    private final static Logger log = Logger.getLogger(LastLocationService.class).setLogLevel(1);

    /**
     * Static so the values outlive the service instance; written on the main thread by onCreate
     * and the listener, and from the geocoding background thread.
     */
    private static Location lastKnownLocation = null;
    private static Address lastKnownAddress = null;
    private LocationManager locationManager;
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(final Location location) {

            if (location != null) {
                log.d("got location: " + location.getProvider() + ": " + location.getLatitude() + ", " + location.getLongitude() + ", " + location.getAltitude() + ", " + location.getAccuracy());
                lastKnownLocation = location;
                // Unregistering on the first fix means each service start yields one fix, from
                // whichever provider reports first.
                locationManager.removeUpdates(this);

                SimpleAsyncTask.execute(new SimpleAsyncTask<Object>() {
                    @Override
                    protected Object doInBackground(Void... voids) {
                        Geocoder geocoder;

                        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                        try {
                            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            if (addresses != null && addresses.size() != 0) {
                                lastKnownAddress = addresses.get(0);

                                log.d("address: " + lastKnownAddress);
                            } else {
                                log.d("no address is response");
                                // When no address comes back the location is cleared too, while
                                // lastKnownAddress keeps its earlier value; on IOException both
                                // fields stay as they are.
                                lastKnownLocation = null;
                            }
                        } catch (IOException e) {
                            log.d("get address in background failed", e);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object value) {
                        // Runs after a success, an empty result or an IOException alike, so the
                        // service ends once an address lookup has been attempted.
                        stopSelf();
                    }
                });
            } else {
                log.d("got location null");
            }

        }
    };

    public LastLocationService() {
    }

    /**
     * The parameters shadow the static fields of the same names, so only the passed values are
     * used. putOpt skips null values, and the method returns null rather than an empty object when
     * neither argument adds a key.
     */
    public static JSONObject getLocationJSONObject(Address lastKnownAddress, Location lastKnownLocation) throws JSONException {
        JSONObject location = new JSONObject();

        if (lastKnownLocation != null) {
            location.putOpt("longitude", lastKnownLocation.getLongitude());
            location.putOpt("latitude", lastKnownLocation.getLatitude());
        }

        if (lastKnownAddress != null) {
            location.putOpt("locality", lastKnownAddress.getLocality());
            location.putOpt("country", lastKnownAddress.getCountryName());
            location.putOpt("admin_area", lastKnownAddress.getAdminArea());
            // House number and street are joined by a single space; a missing part is left out.
            String houseNumber = lastKnownAddress.getSubThoroughfare();
            String street = lastKnownAddress.getThoroughfare();
            // Example: "12" and "Main St" give "12 Main St"; only "Main St" gives "Main St"; both
            // null give null, which putOpt leaves out.
            String addressLine = houseNumber == null ? street : street == null ? houseNumber : houseNumber + " " + street;
            location.putOpt("address_line", addressLine);
        }

        return location.length() > 0 ? location : null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.d("destroy");
        // Covers a stop before any fix arrives, so the providers stop delivering to this listener.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log.d("created");

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Location location;
        // Either permission suffices; with neither, nothing is requested and the statics stay
        // unchanged.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Only the GPS provider's cache is checked. Example: a fix 100000 ms old is within
            // 120000 and is reused; one 150000 ms old falls through to requesting updates. This
            // branch does not call stopSelf.
            if (location != null && location.getTime() > Calendar.getInstance().getTimeInMillis() - LAST_LOCATION_VALID_FOR_MS) {
                log.d("last known location invalid");
                lastKnownLocation = location;
            } else {
                // getProviders(true) returns only enabled providers; a minimum time of 0 and
                // distance of 0 ask for updates as often as each provides them. An empty list
                // registers nothing, so no fix arrives.
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers) {
                    log.d("request updated from provider: " + provider);
                    locationManager.requestLocationUpdates(provider, 0, 0.0f, locationListener);
                }
            }
        }
    }

    public static Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public static Address getLastKnownAddress() {
        return lastKnownAddress;
    }

    public static void requestUpdate(Context context) {
        log.d("request update");
        Intent intent = new Intent(context, LastLocationService.class);
        // If the service is already running, onCreate does not run again, so no new location
        // request is made until it has stopped.
        context.startService(intent);
    }

    public static void stop(Context context) {
        log.d("stop");
        context.stopService(new Intent(context, LastLocationService.class));
    }
}
