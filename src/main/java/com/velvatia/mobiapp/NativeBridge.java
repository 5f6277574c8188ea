/*
 * Exposes native Android features to the JavaScript running in the app's WebView. Each
 * @JavascriptInterface method is called from page script with plain values or JSON strings, parses
 * them with org.json or Gson, and then acts on the hosting MainActivity, the ScoopWebViewClient,
 * the stored User, the upload queue or LocalNotificationHandler. WebView calls these methods on a
 * background thread rather than the main thread, so WebView loads and action bar changes are
 * posted through activity.runOnUiThread. Results reach the page either as String return values or
 * by loading javascript: URLs that call callbacks.* functions. The activity passed in must be a
 * MainActivity, because the constructor and several methods cast it.
 */
package com.velvatia.mobiapp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvatia.mobiapp.listeners.OnLogoutInteractionListener;
import com.velvatia.mobiapp.model.PhotoMeta;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSDevice;
import com.velvatia.protocol.SCSDeviceLocation;
import com.velvatia.util.Analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used by WebView to communicate with the Mobiapp (e.g. JS -> JAVA)
 */

public class NativeBridge {
    private static final String TAG = NativeBridge.class.getSimpleName();

    private OnLogoutInteractionListener logoutListener;
    private FragmentActivity activity;
    private ScoopWebViewClient webClient;
    /**
     * Created from R.xml.global_tracker the first time recordEvent runs, then reused for every
     * later event.
     */
    private Tracker tracker = null;

    /**
     * Requires a MainActivity: the cast makes it the logout listener, and any other
     * FragmentActivity throws ClassCastException here.
     */
    NativeBridge(FragmentActivity a, ScoopWebViewClient client) {
        activity = a;
        webClient = client;
        logoutListener = (MainActivity) a;
    }

    @JavascriptInterface
    public void errorHandler(int responseCode) {

        // Only 401 opens a dialog; every other code is just logged.
        if (responseCode == 401) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The fixed tag lets a repeated 401 find the dialog that is already showing and skip
            // creating another one, so unauthorized responses don't stack dialogs.
            DialogUtils.UnauthorizedRequestFragment fragment = (DialogUtils.UnauthorizedRequestFragment)
                    fm.findFragmentByTag("com.velvatia.unauthorizedDialog");
            if (fragment == null) {
                fragment = new DialogUtils.UnauthorizedRequestFragment();
                fragment.setClient(webClient);
                fragment.show(fm, "com.velvatia.unauthorizedDialog");
            }

        } else {
            String logError = "Error code from server: " + responseCode;
            Log.e(TAG, logError);
        }

    }

    @JavascriptInterface
    public void setBackgroundColor(String colorString) {

        // Null or empty input is ignored without logging.
        if (TextUtils.isEmpty(colorString)) {
            return;
        }

        // Accepts rgb(r, g, b) with optional spaces after rgb, after the parenthesis and commas,
        // and before the closing parenthesis. For example, "rgb(10, 20, 30)" gives Color.rgb(10,
        // 20, 30). Anything else, such as "#336699" or a color name, goes to Color.parseColor.
        Pattern p = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher m = p.matcher(colorString);
        try {
            int backgroundColor;
            if (m.matches()) {
                backgroundColor = Color.rgb(
                        Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3))
                );
            } else {
                backgroundColor = Color.parseColor(colorString);
            }
            activity.runOnUiThread(() -> webClient.getWebView().setBackgroundColor(backgroundColor));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Can not parse background color to be set: " + colorString);
        }
    }

    @JavascriptInterface
    public void navigate(String json, String path) {
        try {
            // The JSON must hold a "path" string; the second argument is not read. The page
            // becomes node_server_url + "#" + path, so "/task/42" loads
            // <node_server_url>#/task/42.
            JSONObject actionParam = new JSONObject(json);
            String taskPath = actionParam.getString("path");
            String navPath = activity.getString(R.string.node_server_url) + "#" + taskPath;

            Pattern taskIdPattern = Pattern.compile(
                    "/task/(.+)"
            );
            Matcher taskIdMatcher = taskIdPattern.matcher(taskPath);
            // The result of find() is not checked. For a path without "/task/", group(1) below
            // throws IllegalStateException, and the inner catch treats that as nothing to save.
            taskIdMatcher.find();
            // A title logo is read only for paths containing "task". optString yields "" when the
            // key is missing, and the isEmpty check below treats that like no logo.
            String titleLogoUrl = (taskPath.contains("task")) ? actionParam.optString("titleLogo") : null;
            try {
                String taskId = taskIdMatcher.group(1);
                LocalNotificationHandler.getInstance(activity).saveTaskID(taskId);
            } catch (Exception e) {
                // Not a task path, nothing to save.
            }

            if (titleLogoUrl != null && !TextUtils.isEmpty(titleLogoUrl)) {
                MainActivity ma = (MainActivity) activity;
                NinePatchDrawable logo = ma.getTitleLogoByUrl(titleLogoUrl);
                // A logo that is not cached is fetched asynchronously, and navPath and the client
                // go along with it.
                if (logo == null) {
                    AsyncTasks.fetchTitleLogoAndPassToMainActivity(activity, titleLogoUrl, webClient, navPath);
                } else {
                    ma.setMediaLogo(logo);
                }

            } else { // Back to "normal" if we come from a task without a logo.
                MainActivity ma = (MainActivity) activity;
                ma.setMediaLogo(null);
            }

            // Loads the new page whatever the logo state, so a fetched logo may arrive after
            // navigation has started.
            activity.runOnUiThread(() -> webClient.loadUrl(navPath));

            // For any path other than the root, the full path is saved as well, after the id saved
            // above. For example, "/task/42" saves "42" and then "/task/42".
            if (!("/".equals(taskPath))){
                LocalNotificationHandler notificationHandler = LocalNotificationHandler.getInstance(activity);
                notificationHandler.saveTaskID(taskPath);
            }


        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse path to navigate", e);
        }
    }

    @JavascriptInterface
    public void navigateMobipath(String url, String jsLocale) {
        // The URL is mobile_url + url + "/language/country". For example, "/profile" with the
        // default locale fi_FI gives <mobile_url>/profile/fi/FI. jsLocale is read only when the
        // default locale is null.
        Locale nativeLocale = Locale.getDefault();
        String locale = "";
        if (null != nativeLocale) {
            locale = "/" + nativeLocale.getLanguage() + "/" + nativeLocale.getCountry();
        } else {
            try {
                JSONObject localeJSON = new JSONObject(jsLocale);
                String jsLocaleStr = localeJSON.getString("id");
                // The id is split on "-", so {"id":"en-US"} gives "/en/US".
                locale = "/" + jsLocaleStr.split("-")[0] + "/" + jsLocaleStr.split("-")[1];
            } catch (JSONException e) {
                Log.e(TAG, "Unparseable locale " + jsLocale + ": " + e.getMessage());
            }
        }
        final String navUrl = activity.getString(R.string.mobile_url) + url + locale;

        // Cash out is not a plain navigation: it POSTs the user's credentials to mobile_url +
        // "go/cashout", and navUrl is not used.
        if ("/cashout".equals(url)) {
            User user = User.get(activity);
            // Without a stored user the request can't be built, so the user is logged out through
            // the same listener that JavaScript's logout uses.
            if (user == null) {
                // Can not make a cash out request without user
                Log.e(TAG, "No User, can not form a cash out request. Instead, let's log user out just in case.");
                logout(null, null);
                return;
            }
            final StringBuilder postData = new StringBuilder();
            try {
                // Builds a form body such as
                // email=a%40b.c&device=<id>&accessToken=<token>&embedded=1. Email and token are
                // URL-encoded; the device id is appended as it is.
                postData.append("email=")
                        .append(URLEncoder.encode(user.getEmail(), "UTF-8"))
                        .append("&")

                        .append("device=")
                        .append(SCSDevice.getDeviceId(activity))
                        .append("&")

                        .append("accessToken=")
                        .append(URLEncoder.encode(user.getAccessToken(), "UTF-8"))
                        .append("&")

                        .append("embedded=")
                        .append("1");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Can not encode Cashout url params to UTF-8: " + e.getLocalizedMessage());
                return;
            }

            final String postParams = postData.toString();

            activity.runOnUiThread(() -> {
                // All WebView cookies are removed, with no completion callback, before the POST is
                // sent.
                CookieManager.getInstance().removeAllCookies(null);
                try {
                    webClient.getWebView().postUrl(activity.getString(R.string.mobile_url) + "go/cashout", postParams.getBytes());
                } catch (RuntimeException e) {
                    Log.e(TAG, "Sorry, can not form cash out request: " + e.getLocalizedMessage(), e);
                }
            });

        } else {
            activity.runOnUiThread(() -> webClient.loadUrl(navUrl));
        }
    }

    @JavascriptInterface
    public String getLocalSettings() {
        // Assumes a stored user exists. Returns that user's local settings as a string for the
        // page.
        return User.get(activity).getLocalSettings().toString();
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onRefresh() {
        Log.e(TAG, "On refresh NOW.");
    }

    @JavascriptInterface
    public void actionSheet(String actionSheetJson) {
        // Builds an AlertDialog from JSON with optional title, destructiveButton, buttons and
        // cancelButton. Any JSONException while building returns before the dialog is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        try {
            JSONObject actionSheet = new JSONObject(actionSheetJson);
            if (actionSheet.has("title")) {
                builder.setTitle(actionSheet.getString("title"));
            }

            // The destructive button becomes the dialog's negative button. It is wired only for
            // nativeAction "logout" or "removeUnsent"; any other action leaves it out.
            if (actionSheet.has("destructiveButton")) {
                JSONObject destructiveButton = actionSheet.getJSONObject("destructiveButton");
                String destructiveTitle = destructiveButton.getString("title");
                if (destructiveButton.has("nativeAction")) {
                    String nativeAction = destructiveButton.getString("nativeAction");
                    if ("logout".equals(nativeAction)) {
                        builder.setNegativeButton(destructiveTitle, (dialog, which) -> {
                            // localStorage is cleared by loading a javascript: URL into the page,
                            // and then the native logout runs.
                            activity.runOnUiThread(() -> webClient.getWebView()
                                    .loadUrl("javascript:localStorage.clear();"));
                            logout(null, null);
                        });
                    }
                    if ("removeUnsent".equals(nativeAction)) {
                        builder.setNegativeButton(destructiveTitle, (dialog, which) -> {
                            // Without a nativeId the button only closes the dialog.
                            if (destructiveButton.has("nativeId")) {
                                PhotoDataSource dataSource = new PhotoDataSource(activity);
                                try {
                                    // The file is deleted before the row. getPhoto throws
                                    // IllegalArgumentException for an unknown id, in which case
                                    // neither the file nor the row is deleted.
                                    long photoId = destructiveButton.getLong("nativeId");
                                    dataSource.open();
                                    dataSource.getPhoto(photoId).deletePhotoFile();
                                    dataSource.deletePhoto(photoId);
                                } catch (JSONException e) {
                                    Log.e(TAG, "No photo id found from json", e);
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, "Can not delete photo (no such photo).", e);
                                } catch (SQLException e) {
                                    Log.e(TAG, "Could not delete an unsent photo", e);
                                } finally {
                                    // Closing in finally releases the helper even when the lookup
                                    // or delete fails.
                                    dataSource.close();
                                }
                                // The page reloads even when the deletion failed and was only
                                // logged.
                                activity.runOnUiThread(() -> webClient.getWebView().reload());
                            }
                        });
                    }
                }
            }

            if (actionSheet.has("buttons")) {
                JSONArray buttons = new JSONArray(actionSheet.getString("buttons"));
                String[] buttonTitles = new String[buttons.length()];
                String[] buttonCallbacks = new String[buttons.length()];
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    buttonTitles[i] = button.getString("title");
                    // A button without a non-negative callbackIndex keeps a null callback and does
                    // nothing when tapped. Index 2, for example, runs callbacks.actionSheet[2]();
                    // in the page.
                    int callbackIndex = button.optInt("callbackIndex", -1);
                    if (callbackIndex >= 0) {
                        buttonCallbacks[i] = "callbacks.actionSheet[" + callbackIndex + "]();";
                    }
                }
                builder.setItems(buttonTitles, (dialog, which) -> {
                    if (!TextUtils.isEmpty(buttonCallbacks[which])) {
                        String callback = buttonCallbacks[which];
                        activity.runOnUiThread(() -> webClient.executeJavascript(callback));
                    }
                });
            }

            if (actionSheet.has("cancelButton")) {
                // The cancel button is the positive button with an empty handler, so tapping it
                // only dismisses the dialog.
                builder.setPositiveButton(actionSheet.getJSONObject("cancelButton").getString("title"),
                        (dialog, which) -> {});
            }
        } catch (JSONException e) {
            Log.e(TAG, "Actionsheet JSON object error: ", e);
            return;
        }
        // Reached only when every present field parsed.
        builder.create().show();
    }

    @JavascriptInterface
    public void saveLocalSettings(String userAsJson){
        // The page's JSON is parsed as a User with Gson and handed to the stored user's
        // saveLocalSettings. Malformed JSON throws before that call, so nothing is saved.
        User user = User.get(activity);
        Gson gson = new Gson();
        try {
            user.saveLocalSettings(activity, gson.fromJson(userAsJson, User.class));
        } catch (JsonSyntaxException e){
            Log.w(TAG, "JSON exception when saving user: " + e.getLocalizedMessage());
        }
    }

    @JavascriptInterface
    public String getXAuth() {
        // Hands the stored access token to the page; a stored user must exist.
        return User.get(activity).getAccessToken();
    }

    @JavascriptInterface
    public void saveApiToken(String token) {
        // Replaces the token on the stored user and persists it in one chain.
        User.get(activity).saveAccessToken(token).save(activity);
    }

    @JavascriptInterface
    public void logout(String a, String b) {

        if (logoutListener != null) {
            logoutListener.onLogoutInteraction();
        }
    }

    @JavascriptInterface
    public void resendEmailVerification() {
        AsyncTasks.sendVerificationMail(activity);
    }

    @JavascriptInterface
    public String getUnsentPhotosSync() {
        UploadQueue uploadQueue = UploadQueue.get(activity);
        // Returns the upload queue's unsent items serialized as a JSON string.
        return uploadQueue.getUnsentAsJson().toString();
    }

    @JavascriptInterface
    public void removeUnsent(final String id) {
        Log.w(TAG, "RemoveUnsent called (should not happen on Android). ID: " + id);
    }

    @JavascriptInterface
    public void sendUnsent(int placeholder) {
        // The argument is not read. Reports a retry event, then asks the upload queue to upload
        // its items.
        Analytics.reportEventToGa(null, "retried sending photos");
        UploadQueue.get(activity).uploadItemsInQueue();
    }

    @JavascriptInterface
    public void recordEvent(String analyticsDataJSONStringified) {
        try {
            // Expects JSON such as {"category":"ui_action","action":"tap","label":"x","value":1}.
            // Missing keys default to category "ui_action", an empty action and label, and value
            // 0. Invalid JSON only prints a stack trace.
            JSONObject analyticsData = new JSONObject(analyticsDataJSONStringified);

            if (tracker == null) {
                tracker = GoogleAnalytics.getInstance(activity).newTracker(R.xml.global_tracker);
            }

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(analyticsData.optString("category", "ui_action"))
                    .setAction(analyticsData.optString("action", ""))
                    .setLabel(analyticsData.optString("label", ""))
                    .setValue(analyticsData.optLong("value", 0))
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void play(String stringifiedVideoURL) {
        try {
            JSONObject videoData = new JSONObject(stringifiedVideoURL);
            String videoURL = videoData.getString("url");
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri video = Uri.parse(videoURL);
            i.setDataAndType(video, "video/*");
            activity.startActivity(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setTitle(String barTitle) {
        // The title is upper-cased using the default locale; null is passed on as null.
        if (activity != null) {
            ((MainActivity) activity).setTitleText(barTitle == null ? null : barTitle.toUpperCase());
        }
    }

    /**
     * Opens the native dialog that shares a url to other apps.
     */
    @JavascriptInterface
    public void shareURL(String stringifiedJSON) {
        try {
            JSONObject shareParam = new JSONObject(stringifiedJSON);
            // The "url" key is required. If it is missing, the error is logged and nothing is
            // shared; otherwise the URL goes out as plain text through ACTION_SEND.
            String shareURL = shareParam.getString("url");

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareURL);
            activity.startActivity(sendIntent);
        } catch (JSONException e) {
            Log.e(TAG, "Cannot parse share URL", e);
        }
    }

    /**
     * Replies asynchronously. getLastLocation gives the cached fused location, and the answer
     * reaches the page as callbacks.getCurrentPosition({"coords": ...}), with coords built by
     * SCSDeviceLocation.getCoordsOnly.
     */
    @JavascriptInterface
    public void getCurrentPosition(String ignore) {
        ((MainActivity) activity).getFusedLocationClient().getLastLocation()
                .addOnSuccessListener(location -> {
                    // A null location means none is cached yet, and the page then gets no callback
                    // at all.
                    if (location == null) {
                        Log.w(TAG, "Could not get current position for JS yet.");
                        return;
                    }
                    JsonObject coords = SCSDeviceLocation.getCoordsOnly(location);
                    JsonObject jsonLocation = new JsonObject();
                    jsonLocation.add("coords", coords);

                    activity.runOnUiThread(() -> {
                        String javascriptString = "javascript:callbacks.getCurrentPosition(" + jsonLocation.toString() + ")";
                        webClient.getWebView().loadUrl(javascriptString);
                    });
                })
                .addOnFailureListener(e -> {
                    // Failures are only logged, so the page is not called back here either.
                    Log.e(TAG, "Failed getting fused location", e);
                });
    }

    @JavascriptInterface
    public void getCurrentPosition() {
        // Overload for calls without an argument; delegates to the version above.
        getCurrentPosition(null);
    }

    @JavascriptInterface
    public void onScroll() {
        // Intentionally empty.
    }

    @JavascriptInterface
    public void fullScreen(String jsonBoolean) {

        // Defaults to false, so unparseable input turns full screen off, or leaves it off.
        boolean fullScreen = false;
        try {
            JSONObject fullScreenParams = new JSONObject(jsonBoolean);
            fullScreen = fullScreenParams.getBoolean("fullScreen");
        } catch (JSONException e) {
            Log.e(TAG, "Full screen param exception", e);
        }

        final boolean enable = fullScreen;
        final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        final View decorView = activity.getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // Only the SYSTEM_UI_FLAG_FULLSCREEN bit is set or cleared; every other flag read from the
        // decor view is kept.
        uiOptions = (enable) ? uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN : uiOptions & ~View.SYSTEM_UI_FLAG_FULLSCREEN;

        final int finalUiOptions = uiOptions;
        // Without a support action bar nothing changes, including the system UI flags.
        if (actionBar == null) {
            // Cannot function.
            return;
        }

        activity.runOnUiThread(() -> {
            if (enable) {
                actionBar.hide();
                // Returning true for ACTION_MOVE consumes drag moves, so the page can't scroll
                // while in full screen; taps and other actions still reach the WebView.
                webClient.getWebView().setOnTouchListener((v, event) -> (event.getAction() == MotionEvent.ACTION_MOVE));

            } else {
                actionBar.show();
                // Removing the listener restores normal touch handling.
                webClient.getWebView().setOnTouchListener(null);
            }
            decorView.setSystemUiVisibility(finalUiOptions);
        });
    }

    @JavascriptInterface
    public String deviceInfo() {
        // Returns JSON with fixed type, version and build values plus the display width in pixels
        // and the current action bar height; each of the last two falls back to 0 when
        // unavailable. A failed put is logged, and the partly filled object is still returned.
        JSONObject deviceInfo = new JSONObject();

        final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        final String VERSION = "6.0.1";
        final int BUILD = 6126;
        try {
            deviceInfo.put("type", "android");
            deviceInfo.put("version", VERSION);
            deviceInfo.put("build", BUILD);
            deviceInfo.put("displayWidth", metrics != null ? metrics.widthPixels : 0);
            deviceInfo.put("actionBarHeight", actionBar != null ? actionBar.getHeight() : 0);
        } catch (JSONException e) {
            Log.e(TAG, "JSON fail getting device info.", e);
        }

        return deviceInfo.toString();
    }

    @JavascriptInterface
    public void copyToClipboard(final String jsArgs) {
        String textToBeCopied = "";
        try {
            JSONObject copyObj = new JSONObject(jsArgs);
            // A missing "text" key also falls back to an empty string.
            textToBeCopied = copyObj.optString("text", "");

        } catch (JSONException e) {
            // Copy an empty text if the arguments can not be parsed.
        }

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip is labelled with the app name.
            clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), textToBeCopied));
        }
    }

    @JavascriptInterface
    public void cancelNotifications(final String notificationIdentifier) {
        // Null or empty identifiers are ignored.
        if (!TextUtils.isEmpty(notificationIdentifier)) {
            LocalNotificationHandler notificationHandler = LocalNotificationHandler.getInstance(activity);
            notificationHandler.cancelScheduledNotification(notificationIdentifier);
        }
    }

    @JavascriptInterface
    public void scheduleNotification(final String notificationPropertiesJSONString) {
        // Non-empty input is passed unparsed to the notification handler.
        if (!TextUtils.isEmpty(notificationPropertiesJSONString)) {
            LocalNotificationHandler notificationHandler = LocalNotificationHandler.getInstance(activity);
            notificationHandler.getScheduledNotificationInfo(notificationPropertiesJSONString);
        }
    }

    @JavascriptInterface
    public void showReportButton(final String properties){
        try{
            JSONObject jsonProperties = new JSONObject(properties);
            boolean show = jsonProperties.has("show");
        } catch (JSONException e){
            Log.e(TAG, "Report in wrong format", e);
        }

    }

    @JavascriptInterface
    public void openInMainView(final String properties){
        Log.e(TAG, "NativeBridge missing a function openInMainView(). Please implement: " + properties);

        // Most properties are not used in the current Mobi App implementation.
        try{
            JSONObject jsonProperties = new JSONObject(properties);
            String path = jsonProperties.getString("path");
            // Navigates like navigate() to node_server_url + "#" + path, but without title logo or
            // task id handling.
            String navPath = activity.getString(R.string.node_server_url) + "#" + path;
            activity.runOnUiThread(() -> {
                webClient.loadUrl(navPath);
            });

        } catch (JSONException e){
            Log.e(TAG, "JSON Exception from unused bridge method (weird).", e);
        }

    }

    @JavascriptInterface
    public void sendPhoto(final String uploadMetaJSONString) {

        User user = User.get(activity);
        // Only a stored user whose email is unverified is stopped with a dialog; when no user is
        // stored, the flow continues.
        if (user != null && !user.getEmailVerified()) {
            DialogUtils.NotVerifiedFragment notVerifiedDialog = new DialogUtils.NotVerifiedFragment();
            notVerifiedDialog.show(activity.getSupportFragmentManager(), "emailNotVerified");
            return;

        }
        JsonObject uploadMeta;
        JsonObject uploadJson;
        try {
            JsonParser parser = new JsonParser();
            // Expects {"uploadMeta": {...}, "acceptedMediaType": ..., "sendFlowSteps": [...]},
            // where only uploadMeta is required.
            uploadJson = parser.parse(uploadMetaJSONString).getAsJsonObject();
            uploadMeta = uploadJson.getAsJsonObject("uploadMeta");
        } catch (JsonParseException e) {
            Log.e(TAG, "Could not parse meta from JS string: " + uploadMetaJSONString, e);
            return;
        }

        // getAsJsonObject returns null when uploadMeta is absent.
        if (null == uploadMeta) {
            Log.e(TAG, "Still no photo meta, can't start camera.");
            return;
        }

        String photoType;
        JsonElement jelem = uploadMeta.get("type");
        // A missing type means a scoop.
        if (jelem == null) {
            photoType = "scoop";
        } else{
            photoType = jelem.getAsString();
        }

        try {

            // Allows both photo and video unless acceptedMediaType narrows this through
            // parseModes.
            int parsedAcceptedMediaType = CameraLauncherActivity.CAMERA_MODE_BOTH;

            if (uploadJson.has("acceptedMediaType")) {
                String acceptedMediaType = uploadJson.get("acceptedMediaType").getAsString();
                parsedAcceptedMediaType = CameraLauncherActivity.parseModes(acceptedMediaType);
            }

            PhotoMeta newMeta;

            // Scoops take only the media mode. Any other type is a mission when uploadMeta has
            // "subtask" and a normal task otherwise; missing text fields become empty strings.
            if (photoType.equals("scoop")) {
                newMeta = PhotoMeta.Scoop(activity, parsedAcceptedMediaType);
            } else { // Either normal or mission.
                // Missions fill the constructor with subtitle, title and reward; normal tasks put
                // description, title and priceStr in the same positions.
                if (uploadMeta.has("subtask")) { //mission task
                    newMeta = new PhotoMeta(
                            photoType,
                            parsedAcceptedMediaType,
                            (uploadMeta.get("subtitle") != null) ? uploadMeta.get("subtitle").getAsString() : "",
                            (uploadMeta.get("title") != null) ? uploadMeta.get("title").getAsString() : "",
                            (uploadMeta.get("reward") != null) ? uploadMeta.get("reward").getAsString() : "");
                    newMeta.setSubtask(uploadMeta.get("subtask").getAsString());
                } else { //normal task
                    newMeta = new PhotoMeta(
                            photoType,
                            parsedAcceptedMediaType,
                            (uploadMeta.get("description") != null) ? uploadMeta.get("description").getAsString() : "",
                            (uploadMeta.get("title") != null) ? uploadMeta.get("title").getAsString() : "",
                            (uploadMeta.get("priceStr") != null) ? uploadMeta.get("priceStr").getAsString() : "");
                    Log.e(TAG, "Normal task created");
                }
                // "task" is applied to missions and normal tasks but never to scoops.
                if (uploadMeta.has("task")) {
                    newMeta.setTask(uploadMeta.get("task").getAsString());
                }
            }


            // sendFlowSteps is read from the top-level object, not from uploadMeta. Next, the raw
            // JSON string is stored on MainActivity before takePhoto is called with the new meta.
            if (uploadJson.has("sendFlowSteps")) newMeta.setSendFlowSteps(uploadJson.get("sendFlowSteps").getAsJsonArray());

            ((MainActivity) activity).photoMetaStr = uploadMetaJSONString;
            ((MainActivity) activity).takePhoto(newMeta);
        } catch (IllegalStateException i) {
            // A field of the wrong JSON kind fails as IllegalStateException or ClassCastException,
            // and either one is only logged.
            Log.e(TAG, "uploadJson IllegalState (" + uploadMeta.toString() + "): " + i.getLocalizedMessage());

        } catch (ClassCastException c) {
            Log.e(TAG, "uploadJson field wrong type: " + c.getLocalizedMessage());
        }
    }
}
