package com.velvatia.mobiapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.velvatia.mobiapp.fcm.ScoopFCMService;
import com.velvatia.mobiapp.listeners.OnLoginInteractionListener;
import com.velvatia.mobiapp.listeners.OnLogoutInteractionListener;
import com.velvatia.mobiapp.model.User;

import java.io.IOException;

/**
 * Base for activities that register for FCM after login and drop the registration on logout. The
 * activity itself is the success listener for the instance-id lookup.
 */
public abstract class FCMActivity extends AppCompatActivity implements OnSuccessListener<InstanceIdResult>,
        OnLogoutInteractionListener, OnLoginInteractionListener {

    private static final String TAG = FCMActivity.class.getCanonicalName();

    private static final String PROPERTY_FCM_TOKEN = "fcmToken";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Checks whether Google Play Services are available on the device.
     */
    private static boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Completes asynchronously. Only success is handled, so a failed lookup stores nothing and the
     * next login tries again.
     */
    private void fetchToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this);
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        String token = instanceIdResult.getToken();
        // Storing comes before the server call, so a later login skips fetching even if that call
        // fails.
        storeFCMToken(token);
        ScoopFCMService.sendTokenToServer(this, token);
    }

    private void revokeFCMToken() {
        // Deleting blocks and is refused on the main thread, so it runs on a worker thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException ex) {
                Log.w(TAG, "Could not remove FCM instance id. The notifications will keep coming? " + ex.getMessage());
            }
        });
        // Cleared at once, whether or not deleting the instance id works, so the next login
        // always fetches a fresh token.
        SharedPreferences prefs = getFcmPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PROPERTY_FCM_TOKEN).apply();
        editor.remove(PROPERTY_APP_VERSION);
        editor.apply();
    }

    @Override
    public void onLoginSuccess(User user, String pathToLoad) {
        // A token stored under the current app version counts as valid. Anything else, missing or
        // stale, leads to a new fetch.
        if (!TextUtils.isEmpty(getFCMToken())) return; // Token exists.

        if (checkPlayServices(this)) {
            fetchToken();
        } else {
            Log.w(TAG, "No Google Play Services available. Not fetching FCM token. Notifications not available.");
        }
    }

    @Override
    public void onLogoutInteraction() {
        revokeFCMToken();
        NotificationManagerCompat.from(this).cancelAll();
    }

    /**
     * Gets the stored FCM token, if there is one.
     * <p>
     * The token is treated as missing when it was stored by another app version.
     *
     * @return FCM token, or null if there is no valid stored token.
     */
    private String getFCMToken() {
        final SharedPreferences prefs = getFcmPreferences();
        String registrationId = prefs.getString(PROPERTY_FCM_TOKEN, null);
        if (TextUtils.isEmpty(registrationId)) {
            return null;
        }
        // Check if app was updated; if so, the stored token must be refreshed
        // since it is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Must equal the version written in storeFCMToken. The MIN_VALUE default above never
        // matches it, so a token with no stored version is treated as stale.
        int currentVersion = 6126;
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version has changed. Refresh FCM token.");
            return null;
        }
        return registrationId;
    }

    /**
     * Stores the Token/Instance ID and the app version code in the application's
     * {@code SharedPreferences}.
     *
     * @param token   Token/instance ID
     */
    private void storeFCMToken(String token) {
        final SharedPreferences prefs = getFcmPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_FCM_TOKEN, token);
        editor.putInt(PROPERTY_APP_VERSION, 6126);
        editor.apply();
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getFcmPreferences() {
        // All subclasses share this one file, named after the base class and not the subclass.
        return getSharedPreferences(FCMActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
