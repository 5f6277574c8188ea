/*
 * Converts an Android Location into the JSON the server accepts. That JSON holds the coordinates,
 * a provider name limited to a fixed set, the fix time formatted by DateFormatter, and accuracy,
 * speed and altitude when they are numbers. SCSDevice uses this full form for its location block,
 * while getCoordsOnly gives latitude and longitude alone.
 */
package com.velvatia.protocol;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvatia.util.DateFormatter;

import java.util.Arrays;

/**
 * Class for defining SCS Device locations
 */
public class SCSDeviceLocation {
    private final static String TAG = SCSDeviceLocation.class.getSimpleName();
    private static final String FUSED_PROVIDER = "fused";
    private static final String FUSED_MAPS_TO_PROVIDER = LocationManager.GPS_PROVIDER;
    private static final String PROVIDER_DEFAULT = "manual";
    private static final String[] ALLOWED_PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            PROVIDER_DEFAULT,
            "imported"
    };

    private static final DateFormatter DATE_FORMATTER = new DateFormatter();

    public static JsonObject getCoordsOnly(Location location) {
        JsonObject locationJson = new JsonObject();

        locationJson.addProperty("latitude", location.getLatitude());
        locationJson.addProperty("longitude", location.getLongitude());

        return locationJson;
    }

    public static JsonObject toJson(Location location)
            throws JsonParseException {
        JsonObject locationJson = getCoordsOnly(location);
        String provider = location.getProvider();
        // The fused provider is reported as "gps". Any other name outside the allowed list, null
        // included, becomes "manual", so "passive" would be sent as "manual".
        if (FUSED_PROVIDER.equals(provider)) {
            provider = FUSED_MAPS_TO_PROVIDER;
        }

        if (!Arrays.asList(ALLOWED_PROVIDERS).contains(provider)) {
            Log.w(TAG, "Location provider '" + provider
                    + "' not allowed, using '" + PROVIDER_DEFAULT + "'");
            provider = PROVIDER_DEFAULT;
        }
        locationJson.addProperty("provider", provider);

        locationJson.addProperty("time", DATE_FORMATTER.format(location.getTime()));
        // Accuracy and speed are floats widened to double for the NaN test, and the JSON keeps
        // their values.
        if (!Double.isNaN(location.getAccuracy()))
            locationJson.addProperty("accuracy", location.getAccuracy());
        if (!Double.isNaN(location.getSpeed()))
            locationJson.addProperty("speed", location.getSpeed());
        if (!Double.isNaN(location.getAltitude())) {
            locationJson.addProperty("altitude", location.getAltitude());
        }

        return locationJson;
    }
}
