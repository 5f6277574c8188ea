/*
 * Hosts the app's main screen: a navigation drawer, a custom toolbar title and a container that
 * holds either the login fragment or the web view fragment. onCreate wires the views, asks for
 * camera and location permissions, starts a countries fetch, creates the shared analytics tracker
 * once and registers the notification channel. Each onResume checks for a stored user: with one,
 * it schedules a repeating UploadQueue broadcast, turns intent extras into a first path and reuses
 * onLoginSuccess to show the web view; without one, it shows the login fragment. onPause cancels
 * the broadcast, and the class also keeps title text, logos and a list of named async tasks.
 */
package com.velvatia.mobiapp;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.velvatia.mobiapp.fcm.ScoopFCMService;
import com.velvatia.mobiapp.listeners.OnLoginInteractionListener;
import com.velvatia.mobiapp.listeners.OnLogoutInteractionListener;
import com.velvatia.mobiapp.model.User;
import com.velvatia.mobiapp.view.NavigationDrawerFragment;
import com.velvatia.mobiapp.view.ProgressWheel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The Activity that we will use for most things
 *
 */
public class MainActivity extends CameraLauncherActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, OnLoginInteractionListener, OnLogoutInteractionListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code sent with the single permissions request, so a results callback can tell which
     * request answered.
     */
    private static final int MY_PERMISSIONS_REQUEST_ALL = 3009;
    /**
     * Lookup table read by getTitleLogoByUrl; a url with no entry yields null.
     */
    private Map<String, NinePatchDrawable> urlToLogoObject = new HashMap<>();
    private NavigationDrawerFragment navigationDrawerFragment;
    private LoginFragment loginFragment = new LoginFragment();
    private ProgressWheel progressWheel;
    private Toolbar toolBar;
    private TextView toolBarText;
    private String titleText;
    /**
     * Static, so one tracker is shared by every instance and survives recreate(); onCreate only
     * builds it while it is still null.
     */
    public static Tracker t;
    /**
     * Name and task pairs kept in insertion order; the same name may appear more than once.
     */
    private List<Pair<String, AsyncTask>> asyncTasks = new ArrayList<>();
    private NinePatchDrawable mediaLogo;
    /**
     * Locale string taken in onCreate and compared against each new configuration.
     */
    private String locale;
    /**
     * Non-null only from a logged-in onResume until the next onPause, which cancels it and clears
     * it.
     */
    private PendingIntent queueRepeatIntent;
    private AlarmManager queueManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken first so that onConfigurationChanged always has a baseline to compare with,
        // including after recreate().
        locale = getResources().getConfiguration().locale.toString();
        setContentView(R.layout.main);
        removeTitleText();
        // The cast result is used without a null check, so the main layout must contain this
        // drawer fragment.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(
            R.id.navigation_drawer);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        progressWheel = findViewById(R.id.load_spinner);
        toolBar = findViewById(R.id.custom_actionbar);
        toolBarText = findViewById(R.id.toolbar_title);

        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
        setSupportActionBar(toolBar);
        // setSupportActionBar has just installed the toolbar, so an action bar is expected here;
        // its own title stays empty because toolBarText shows the title.
        Objects.requireNonNull(getSupportActionBar()).setTitle("");
        Objects.requireNonNull(getSupportActionBar()).setBackgroundDrawable(getDrawable(R.drawable.title_bar));

        // Only permissions not yet granted are asked for, all in one request.
        requestPermissionsIfNecessary(new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION
        });

        AsyncTasks.fetchCountries(this);

        if (t == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            t = analytics.newTracker(R.xml.global_tracker);
            t.enableAdvertisingIdCollection(false);
        }

        createNotificationChannel();

        queueManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    private boolean hasPermission(String permission) {
        return
            ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionsIfNecessary(String[] permissions) {
        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                permissionsToRequest.add(permission);
            }
        }

        // If the camera is granted but location is not, a one-element array is requested; if both
        // are granted, nothing is shown.
        if (permissionsToRequest.size() > 0) {
            ActivityCompat.requestPermissions(
                this, permissionsToRequest.toArray(new String[0]),
                MY_PERMISSIONS_REQUEST_ALL
            );
        }
    }

    /**
     * Listen for any configuration changes, and if the language has been changed then reload
     * the entire app.
     *
     * @param newConfig The new configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        /**
         * If the locale has changed, then refresh everything
         */
        if (!locale.equals(newConfig.locale.toString())) {
            AsyncTasks.fetchParameters(this, true);
            this.recreate();
        }
    }

    /**
     * Callback when an item is selected in the navigation drawer
     *
     * @param position Position of the item in the navigation drawer list
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // webViewFragment is inherited; the drawer position is passed on unchanged.
        webViewFragment.loadView(position);
    }

    /**
     * Handle clicks of action bar items
     *
     * @param item The menu item that was chosen
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true, except settings, which returns false when no fragment
        // has the web view tag.
        switch (item.getItemId()) {
            case R.id.action_vote:
                voteAll(null);
            return true;
            case R.id.action_task_vote:
                voteForSingleTask(null);
            return true;
            case R.id.action_report:
                webViewClient.executeJavascript("callbacks.report();");
            return true;
            case R.id.action_settings:
                Fragment wvf = getSupportFragmentManager().findFragmentByTag(ScoopWebViewFragment.WEBKIT_FRAGMENT);

                // The toast is shown before the fragment check, so it appears even when the method
                // then returns false.
                if (getResources().getBoolean(R.bool.report_version)) {
                    Toast.makeText(getApplicationContext(), "(debug) Version: 6126", Toast.LENGTH_SHORT).show();
                }
                if (wvf == null) {
                    return false;
                }
                ((ScoopWebViewFragment)wvf).loadView(ScoopWebViewFragment.SETTINGS_VIEW);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The view argument is ignored; the options menu passes null.
     */
    public void voteAll(View view) {
        loadWebView("/vote/all", null);
    }

    public void voteForSingleTask(View view) {
        // Reads the task id stored by the notification code; a missing or empty id loads nothing.
        SharedPreferences prefs = getSharedPreferences(LocalNotificationHandler.NOTIFICATION_PREFS, MODE_PRIVATE);
        String currentTask = prefs.getString(LocalNotificationHandler.CURRENT_TASK_ID, "");
        if (!TextUtils.isEmpty(currentTask)) {
            loadWebView("/vote/" + currentTask, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /**
         * If returning from taking a photo, don't do any of the below
         */
        if (photoMetaStr != null) {
            return;
        }

        User user = User.get(this);
        enableNavigation(user != null);
        if (user != null) {
            // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // the cancel then setRepeating replaces the alarm instead of adding one. It fires at
            // once and then every 1000*60*15 = 900000 ms, which is 15 minutes.
            queueRepeatIntent = PendingIntent.getBroadcast(
                this, 1, new Intent(this, UploadQueue.class),
                PendingIntent.FLAG_UPDATE_CURRENT
            );
            queueManager.cancel(queueRepeatIntent);
            queueManager.setRepeating(
                AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 1000 * 60 * 15, queueRepeatIntent
            );
            /**
             * If we came in from a notification or an intent that specifies a view to load,
             * check that here.
             */
            String pathToLoad = null;
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            String view = mainIntent.getStringExtra(ScoopFCMService.VIEW_EXTRA);
            // For a deal or photo with code "ab" the path is "/carousel/ab/0/1"; without a code
            // the path stays null.
            if (ScoopFCMService.VIEW_DEAL.equals(view) || ScoopFCMService.VIEW_PHOTO.equals(view)) {
                String code = mainIntent.getStringExtra(ScoopFCMService.VIEW_EXTRA_CODE);
                if (code != null) {
                    pathToLoad = "/carousel/" + code + "/0/1";
                }
            } else if (ScoopFCMService.VIEW_RACE.equals(view)) {
                String hid = mainIntent.getStringExtra(ScoopFCMService.VIEW_EXTRA_HID);
                // An empty hid or "false" gives "", which is not null and so is still passed on as
                // the first path; hid "42" gives "task/42", with no leading slash.
                pathToLoad = (TextUtils.isEmpty(hid) || "false".equals(hid)) ? "" : "task/" + hid;
            }
            else if ("goVoteSingleTask".equals(action)) {
                // The vote is this resume's path: the web view fragment is only added below.
                String currentTask = LocalNotificationHandler.getInstance(this).getTaskId();
                if (!TextUtils.isEmpty(currentTask)) pathToLoad = "/vote/" + currentTask;
                // Clearing the action stops a later resume from loading the same vote again.
                mainIntent.setAction(null);
            }
            // The VIEW extra and the vote action are removed, so the same intent does not reroute
            // on the next resume; the code and hid extras stay on the intent.
            mainIntent.removeExtra(ScoopFCMService.VIEW_EXTRA);

            // A restored user goes through the same path as a fresh login, so the user is saved
            // again and both fetches run on every resume.
            onLoginSuccess(user, pathToLoad);
        }
        else {
            // The tag lets later code find the login fragment through the fragment manager.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, loginFragment, LoginFragment.LOGIN_FRAGMENT).commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (queueRepeatIntent != null) {
            // Background uploads are scheduled only while the activity is resumed; clearing the
            // field makes a second pause do nothing.
            queueManager.cancel(queueRepeatIntent);
            queueRepeatIntent = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are tried in this order: the fragment back stack, then the login mode
        // reset, then web view history, and only then the default.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }
        // resetLoginMode is only consulted while the login fragment is on screen.
        if (loginFragment.isVisible() && loginFragment.resetLoginMode()) {
            return;
        }
        /**
         * Attempt to call into the webview. If we can handle the back press, then don't continue
         */
        if (webViewClient.back()) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Called when the user successfully logs in
     *
     * @param user The user who is logging in
     * @param pathToLoad Optional path to load initially in the web view
     */
    @Override
    public void onLoginSuccess(User user, String pathToLoad) {
        user.save(this);
        navigationDrawerFragment.setUsername(user);

        // Both requests start on every login, including every logged-in resume.
        AsyncTasks.accountStatus(this);
        AsyncTasks.fetchParameters(this, true);

        // A null path leaves whatever first path the fragment already had.
        if (pathToLoad != null) {
            webViewFragment.setInitialPathToLoad(pathToLoad);
        }
        // The web view tag is what the settings menu item uses to find this fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, webViewFragment, ScoopWebViewFragment.WEBKIT_FRAGMENT).commit();

        // Stops the spinner that onLoginStart started.
        progressWheel.stop();
        enableNavigation(true);
        // The superclass handler runs last, after the container already holds the web view.
        super.onLoginSuccess(user, pathToLoad);
    }

    @Override
    public void onLoginFail() {
        progressWheel.stop();
    }

    @Override
    public void onLoginStart(String msg) {
        // A null or empty message falls back to the default logging-in string.
        String msgToSend = TextUtils.isEmpty(msg) ? getString(R.string.login_logging_in) : msg;
        progressWheel.start(msgToSend);
    }

    private void enableNavigation(final boolean enable) {
        final ActionBar actionBar = this.getSupportActionBar();
        // When there is no action bar, or it is hidden, the drawer is neither enabled nor
        // disabled.
        if (actionBar != null && actionBar.isShowing()) {
            this.invalidateOptionsMenu();
            // Posted to the UI thread so login and logout callbacks can call this from any thread.
            runOnUiThread(() -> {
                actionBar.setDisplayHomeAsUpEnabled(enable);
                actionBar.setDisplayShowHomeEnabled(enable);
                actionBar.setHomeButtonEnabled(enable);

                if (enable) {
                    navigationDrawerFragment.enableDrawer();
                } else {
                    navigationDrawerFragment.disableDrawer();
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back handling runs first; the superclass result is what gets returned.
        this.onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onLogoutInteraction() {
        super.onLogoutInteraction();
        User.logout(this);
        enableNavigation(false);
        // Unlike onResume, this replace gives no tag, so a tag lookup will not find this login
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, loginFragment).commit();
    }

    void removeTitleText() {
        // A null title resets the action bar to the default title bar background and empties the
        // toolbar text.
        setTitleText(null);
        this.titleText = null;
    }

    String getTitleText() {
        return this.titleText;
    }

    /**
     * Given a url, return the cached logo for it
     *
     * @param url The key value for the logo to return
     * @return a NinePatchDrawable of the corresponding logo
     */
    @Nullable
    NinePatchDrawable getTitleLogoByUrl(String url) {
        return urlToLogoObject.get(url);
    }

    void setTitleText(final String title) {
        // The field changes right away, while the visible change is posted, so getTitleText can
        // reflect a title before it is drawn.
        this.titleText = title;
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        runOnUiThread(() -> {
            invalidateOptionsMenu();
            // An empty title restores the default background; any other title gets a white
            // background with the text.
            if(TextUtils.isEmpty(title)) {
                setBackgroundDrawableOnActionBar(getDrawable(R.drawable.title_bar));
                toolBarText.setText("");
            }
            else {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
                toolBarText.setText(title);
            }
        });
    }

    /**
     * Linear search that returns the task of the first pair with this name, or null when none
     * matches.
     */
    private AsyncTask getAsyncTaskByName(String name) {
        for (Pair<String, AsyncTask> pair : asyncTasks) {
            if (pair.first.equals(name)) {
                return pair.second;
            }
        }
        return null;
    }

    /**
     * Appends without checking for duplicates, so the same name can be added twice.
     */
    void addAsyncTask(String name, AsyncTask asyncTask) {
        Pair<String, AsyncTask> pair = new Pair<>(name, asyncTask);
        asyncTasks.add(pair);
    }

    /**
     * Removes only the first pair that holds this task; a null argument matches nothing.
     */
    private void removeAsyncTask(AsyncTask asyncTask) {
        Iterator<Pair<String, AsyncTask>> i = asyncTasks.iterator();

        while (i.hasNext()) {
            Pair<String, AsyncTask> asyncTaskPair = i.next();

            if (asyncTaskPair.second != null && asyncTaskPair.second.equals(asyncTask)) {
                i.remove();
                break;
            }
        }
    }

    void setMediaLogo(NinePatchDrawable logo) {
        this.mediaLogo = logo;
    }

    NinePatchDrawable getMediaLogo() {
        return this.mediaLogo;
    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    void setBackgroundDrawableOnActionBar(Drawable drawable) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Create a Notification channel
     * This is not needed prior to Android Oreo, since creation of channels in Android should only happen
     * on SDK >= 26.  This also uses an API that does not exist prior to Oreo
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.app_name);
            String channelId = getString(R.string.default_notification_channel_id);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // The system can return null for this service, in which case the channel is not
            // registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Currently does nothing.
     */
    public void setMediaLogo(Bitmap logo, String url) {
    }
}
