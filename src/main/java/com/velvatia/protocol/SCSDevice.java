/*
 * Describes the running device to the server as one JSON object. It holds a stable hashed id,
 * model and OS, client version, locale, clock offset from UTC, a block of screen and camera
 * capabilities, and the last known location when permission and a cached fix exist. The
 * constructor gathers the fixed values once, and toJson adds the time-dependent parts each time it
 * runs. The installation id behind the device id is kept in a static field and in shared
 * preferences, so every instance and later app runs report the same id while the stored preference
 * remains.
 */
package com.velvatia.protocol;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velvatia.util.Digest;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device definition and Location information
 */
public class SCSDevice {
    private static final String TAG = "SCSDevice";
    private LocationManager locationManager;
    private Context context;
    private String deviceOs;
    private String deviceModel;
    private String deviceGuid;
    private String deviceName;
    private String deviceType;
    private String screenResolution;
    private double screenSize;
    private String clientVersion;
    private String cameraFlash;
    private double cameraResolution;
    private String cameraVideo;
    private int cameraVideoResolution;
    /**
     * Shared by all instances once it has been read or created; it stays null until the first
     * getDeviceId call.
     */
    private static String installationId;

    private static final String SHARED_PREFS = "com.velvatia.device";
    private static final String SHARED_PREFS_PROP = "com.velvatia.DEVICE_ID";

    /**
     * Most fields are fixed values; only the OS level, device id, model and screen resolution come
     * from the device.
     */
    SCSDevice(Context context) {
        if (context == null) {
            Log.e(TAG, "SCSDevice constructor with null context called!");
        }
        this.context = context;
        deviceOs = "Android " + Build.VERSION.SDK_INT;
        deviceGuid = getDeviceId(context);
        deviceModel = Build.MODEL;
        deviceName = "android";
        deviceType = "android";
        screenResolution = getScreenResolution(context);
        screenSize = 300;
        clientVersion = "6.0.1";
        cameraFlash = "1";
        cameraResolution = 8096000;
        cameraVideo = "1";
        cameraVideoResolution = 4096;
        // This may be null if the service is unavailable, and then toJson throws from
        // createLocationObject.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the device GUID, creating and persisting the installation id on first use.
     *
     * @param context
     * @return generated unique ID
     */
    public static String getDeviceId(Context context) {
        try {
            // Preferences are read only while the static cache is empty, so later calls skip the
            // lookup.
            if (installationId == null) {
                SharedPreferences sharedPreferences = context.getApplicationContext()
                        .getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                if (sharedPreferences == null)
                    throw new NullPointerException("getDeviceId(): sharedPreferences null in this "
                            + "context: " + context.toString());
                installationId = sharedPreferences.getString(SHARED_PREFS_PROP, "");
                // A missing key yields the empty default, which triggers a new random UUID.
                // apply() writes it in the background, while the static cache serves callers at
                // once.
                if (TextUtils.isEmpty(installationId)) {
                    installationId = createInstallationId();
                    sharedPreferences.edit().putString(SHARED_PREFS_PROP, installationId).apply();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown exception from getting device id: " + e.getLocalizedMessage(), e);
        }
        return makeDeviceGuid("Android", installationId);
    }

    private String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A null result makes createDeviceCapabilities leave out screenResolution.
        if (wm == null) return null;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // For a display 1080 wide and 1920 high the result is "1920x1080", and it stays the same
        // after rotation.
        display.getSize(size);
        // Longer side first, independent of orientation
        return Math.max(size.x, size.y) + "x" + Math.min(size.x, size.y);
    }

    /**
     * Hashes "Velvatia", the OS name and the id, then formats the digest UUID-style. An MD5
     * digest is 16 bytes, i.e. 32 uppercase hex digits. Dashes go in when the buffer reaches 8,
     * 13, 18 and 23 characters, giving groups of 8-4-4-4-12 and 36 characters in all.
     */
    private static String makeDeviceGuid(String os, String uniqueId) {
        Digest digest = new Digest("MD5");
        digest.update("Velvatia".getBytes());
        digest.update(os.getBytes());
        digest.update(uniqueId.getBytes());
        byte[] result = digest.digest();

        StringBuffer guid = new StringBuffer();
        int bufferPos, nybble;

        for (int i = 0; i < result.length; i++) {
            bufferPos = guid.length();
            if (bufferPos == 8 || bufferPos == 13 || bufferPos == 18 || bufferPos == 23)
                guid.append('-');
            // Masking turns a signed byte into 0 to 255, so -1 becomes 255 and prints "FF" rather
            // than "ffffffff". Values below 16 get a leading zero, so 5 gives "05".
            nybble = result[i] & 0x000000FF;
            String str = Integer.toHexString(nybble);
            if (str.length() < 2)
                guid.append('0');
            guid.append(str.toUpperCase());
        }

        return guid.toString();
    }

    /**
     * Each capability is written only when it holds a non-default value. The flash and video flags
     * are stored as strings and parsed, so "1" becomes true and "0" false; a non-numeric string
     * would throw NumberFormatException.
     */
    private JsonObject createDeviceCapabilities() throws JsonParseException {
        JsonObject capabilities = new JsonObject();

        if (screenResolution != null) {
            capabilities.addProperty("screenResolution", screenResolution);
        }
        if (screenSize != 0d) {
            capabilities.addProperty("screenSize", screenSize);
        }
        if (cameraFlash != null) {
            boolean value = Integer.parseInt(cameraFlash) != 0;
            capabilities.addProperty("flash", value);
        }
        if (cameraResolution != 0d) {
            capabilities.addProperty("cameraResolution", cameraResolution);
        }
        if (cameraVideo != null) {
            boolean value = Integer.parseInt(cameraVideo) != 0;
            capabilities.addProperty("videoCamera", value);
        }
        if (cameraVideoResolution != 0) {
            capabilities.addProperty("videoResolution", cameraVideoResolution);
        }

        // We always have capabilities
        if (capabilities.entrySet().size() == 0) {
            // A null return makes toJson store capabilities as JSON null through Gson's add.
            return null;
        }
        else {
            return capabilities;
        }
    }

    /**
     * Returns null when neither fine nor coarse location permission is granted or no provider has
     * a cached fix, and throws only when there is no location manager. Only cached fixes are used,
     * GPS first and then network, and no new position is requested.
     */
    private JsonObject createLocationObject() throws SCSException, JsonParseException {
        if (locationManager == null) {
            throw new SCSException("No Location manager available.");
        }

        JsonObject object = null;

        try {
            if ((ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                return null;
            }

            Location lastLocation = locationManager.getLastKnownLocation(
                    LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER);
            }
            if (lastLocation != null) {
                object = SCSDeviceLocation.toJson(lastLocation);
            } else {
                Log.w(TAG, "Can not get last known location.");
            }
        } catch (JsonParseException e) {
            throw new SCSException(SCSException.INTERNAL_ERROR, "Failed to encode JSON",
                    e.toString());
        }

        return object;
    }

    /**
     * Returns the local zone's offset from GMT in seconds at this moment, including daylight
     * saving. GMT's own offset is 0, so UTC+2 gives 7200000 ms and hence 7200.
     */
    private static int getUtcDiff() {
        long currentTimeMillis = System.currentTimeMillis();
        return (
                TimeZone.getDefault().getOffset(currentTimeMillis) -
                        TimeZone.getTimeZone("GMT").getOffset(currentTimeMillis))
                / 1000;
    }

    private static String createInstallationId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Location is gathered first, so a missing location manager aborts the whole device object
     * with SCSException before any property is written.
     */
    public JsonObject toJson() throws JsonParseException, SCSException {
        JsonObject json = new JsonObject();
        JsonObject locationObject = createLocationObject();


        json.addProperty("deviceClockUtcOffset", getUtcDiff());
        json.addProperty("id", deviceGuid);
        json.addProperty("type", deviceType);
        json.addProperty("model", deviceModel);
        json.addProperty("name", deviceName);
        json.addProperty("os", deviceOs);
        json.addProperty("version", clientVersion);
        json.addProperty("locale", Locale.getDefault().toString());
        json.add("capabilities", createDeviceCapabilities());
        if (locationObject != null) json.add("location", locationObject);

        return json;
    }
}
