/*
 * Keeps the signed-in user's profile and credentials and persists them as one JSON string in
 * private shared preferences, alongside a static in-memory copy. get() loads from preferences on
 * first use and caches the result, and save() replaces that cache and writes the JSON. destroy()
 * removes the stored entry and clears the cache. logout() first ends the Facebook session, empties
 * the photo table and deletes the photo files, then calls destroy().
 */
package com.velvatia.mobiapp.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.velvatia.mobiapp.PhotoDataSource;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private static final String TAG = User.class.getSimpleName();

    /**
     * Gson reads and writes this field under the JSON key "user", and countryCode under "country",
     * so stored JSON uses those keys.
     */
    @SerializedName("user")
    private String email;
    private String name;
    private String phoneNumber;
    @SerializedName("country")
    private String countryCode;
    private String password;
    private String facebookId;
    private String facebookAccessToken;
    /**
     * Not set by the constructor; it is filled later through setAccessToken or saveAccessToken.
     */
    private String accessToken;

    private boolean emailVerified;

    private boolean publishName;

    /**
     * Shared by all callers; null means either nothing has been loaded yet or no user is stored.
     */
    private static User instance = null;

    private static final String SHARED_PREFS = "com.velvatia.user";
    /**
     * Resolves to "com.velvatia.user.USER", the single key holding the whole user inside the
     * "com.velvatia.user" preferences file.
     */
    private static final String SHARED_PREFS_KEY = SHARED_PREFS + ".USER";

    public User(String email, String name, String phoneNumber, String countryCode, String password, String facebookId, String facebookAccessToken) {
        this.email = email;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.password = password;
        this.facebookId = facebookId;
        this.facebookAccessToken = facebookAccessToken;
    }

    /**
     * Gets the user instance. If the user is stored in shared preferences, it loads that from
     * preferences, if not it returns null. Call save() to put a user into shared preferences.
     */
    public static User get(Context context) {
        // A missing user leaves instance null, so every get() then reads preferences again until
        // save() stores one.
        if (instance == null) {
            instance = User.load(context);
        }
        return instance;
    }

    /**
     * When Gson builds a User from stored JSON, fields absent from it keep their defaults; the
     * password is one of them, since serialize drops it.
     */
    public User() {
    }

    /**
     * Save user object to persistent shared preferences
     */
    public void save(Context context) {
        // The saved object becomes the cached one, so get() returns what preferences now hold.
        instance = this;
        // The write is asynchronous, but because the cache is set first, get() sees the new user
        // at once.
        getEditablePrefs(context).putString(SHARED_PREFS_KEY, serialize()).apply();
    }

    private static SharedPreferences.Editor getEditablePrefs(Context context) {
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit();   // editor for the user shared prefs
    }

    private static User load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // A user is cached only when this key exists; otherwise the method returns null without
        // touching instance.
        if (!prefs.contains(SHARED_PREFS_KEY)) return null;

        User u;
        try {
            String jsonString = prefs.getString(SHARED_PREFS_KEY, null);
            u = new Gson().fromJson(jsonString, User.class);
        }
        catch (JsonSyntaxException e) {
            Log.e(TAG, "Can not parse user from sharedPrefs. Delete key. " + e.getMessage());
            // The unreadable entry is removed, so the next get() returns null instead of failing
            // to parse again.
            prefs.edit().remove(SHARED_PREFS_KEY).apply();
            u = null;
        }
        return u;
    }

    /**
     * Logout
     * - Destroy all session data
     */
    public static void logout(Activity activity) {
        // The Facebook logout runs only when the SDK holds a current token.
        if(AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }

        // truncate photos table in db
        PhotoDataSource datasource = new PhotoDataSource(activity);
        // Only SQLException is caught here; any other exception skips the file deletion and
        // destroy(), though close() still runs.
        try {
            datasource.open();
            datasource.deleteAllPhotos();
        } catch (SQLException e) {
            Log.e(TAG, "Could not truncate Photo table.", e);
        } finally {
            datasource.close();
        }

        // delete all photo files
        Photo.deleteAllPhotoFiles(activity);

        // Stored preferences are cleared last, after the database and the files.
        destroy(activity);
    }

    public static void destroy(Activity activity) {
        // Only the user key is removed; the cache is then reset so the next get() reloads from
        // preferences, which now returns null.
        User.getEditablePrefs(activity).remove(User.SHARED_PREFS_KEY).apply();
        instance = null;
    }

    public JSONObject getLocalSettings() {
        JSONObject settings = new JSONObject();
        try {
            settings.put("publishName", isPublishName());
            // backgroundTracking is always reported as true; only publishName comes from the user.
            settings.put("backgroundTracking", true);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error getting local settings", e);
        }
        return settings;
    }

    public void saveLocalSettings(Context context, User updatedUser) {
        try {
            // Only publishName is taken from updatedUser. If updatedUser is null, the exception is
            // logged and nothing is saved.
            setPublishName(updatedUser.isPublishName());
            save(context);
        }
        catch (Exception e) {
            Log.e(TAG, "Exception saving local settings: " + e.getMessage());
        }
    }

    public void setPublishName(boolean publishName) {
        this.publishName = publishName;
    }

    public boolean isPublishName() {
        return publishName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Returns this for chaining but does not persist anything; the caller must call save() to
     * store the token.
     */
    public User saveAccessToken(String token) {
        setAccessToken(token);
        return this;
    }

    private String serialize() {
        // Gson skips static fields, so the cached instance is not written. Every other field is,
        // tokens included, except the password: calls authenticate with the access token.
        JsonObject json = new Gson().toJsonTree(this).getAsJsonObject();
        json.remove("password");
        return json.toString();
    }

    @Override
    public String toString() {
        // The password and the Facebook fields are left out of this text, but the access token is
        // included.
        return "com.velvatia.model.User={Name: " + (name == null ? "null" : name) +
                " Email: " + (email == null ? "null" : email) +
                " Token: " + (accessToken == null ? "null" : accessToken) +
                " EmailVerified: " + (emailVerified ? "TRUE" : "FALSE") + "}";
    }
}
