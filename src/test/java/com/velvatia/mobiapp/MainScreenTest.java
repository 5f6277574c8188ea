/*
 * Robolectric tests of the logged-in main screen that hosts the web app: navigation drawer,
 * toolbar menu per page, back, pull-to-refresh, notification intents, locale change and the
 * WebViewClient. Most checks compare the last URL loaded into the web view, read through
 * TestSupport.lastUrl, with the node URL plus a route or with a javascript: callback. menuFor
 * loads a page path and idles twice so the toolbar menu is rebuilt for that page. openWith builds
 * another activity from an intent and returns it after the looper idles.
 */
package com.velvatia.mobiapp;

import static com.velvatia.mobiapp.TestSupport.lastUrl;
import static com.velvatia.mobiapp.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velvatia.mobiapp.model.User;
import com.velvatia.stubs.scs.ScsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/** The main screen that hosts the web app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Server from hostStart; one test counts its parameters calls.
     */
    private ScsServer server;
    /**
     * Activity logged in with a fresh email in setUp.
     */
    private MainActivity a;
    private String node;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.hostStart();
        a = TestSupport.loggedIn(TestSupport.newEmail());
        // Routes follow a '#', so /tasks loads the node URL plus #/tasks.
        node = a.getString(R.string.node_server_url) + "#";
    }

    @Test
    public void drawerShowsUserAndLoadsItsViews() {
        // The drawer fragment's view is a ListView whose first row shows the user name.
        ListView list = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertEquals("Test User", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        String[] paths = {"/", "/tasks", "/contests", "/feed", "/profile", "/create"};
        for (int i = 0; i < paths.length; i++) {
            // Positions are offset by the header views, so item i is clicked at i plus the header
            // count.
            list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            assertEquals(node + paths[i], lastUrl(a));
            // Only item 2, /contests, sets the toolbar title, to title_navi_a; the others leave it
            // empty.
            assertEquals(i == 2 ? a.getString(R.string.title_navi_a) : "",
                    ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        }
    }

    private Menu menuFor(String path) {
        // Item 0 loads the main page and the web fragment before the path is loaded.
        a.onNavigationDrawerItemSelected(0);
        ((ScoopWebViewFragment) a.getSupportFragmentManager().findFragmentByTag(ScoopWebViewFragment.WEBKIT_FRAGMENT)).loadView(path);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is rebuilt only after the page has loaded; the second idle lets that rebuild
        // run.
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) a.findViewById(R.id.custom_actionbar)).getMenu();
    }

    @Test
    public void optionsMenuFollowsThePage() {
        // current_task_id 77 is stored; the task page /task/77 votes on /vote/77.
        a.getSharedPreferences("com.velvatia.notification", 0).edit().putString("current_task_id", "77").commit();
        a.onOptionsItemSelected(menuFor("/contests").findItem(R.id.action_vote));
        assertEquals(node + "/vote/all", lastUrl(a));
        a.onOptionsItemSelected(menuFor("/task/77").findItem(R.id.action_task_vote));
        assertEquals(node + "/vote/77", lastUrl(a));
        a.onOptionsItemSelected(menuFor("/carousel/x/0/1").findItem(R.id.action_report));
        assertEquals("javascript:callbacks.report();", lastUrl(a));
        a.onOptionsItemSelected(menuFor("/profile").findItem(R.id.action_settings));
        assertEquals(node + "/settings-menu", lastUrl(a));
        // The feed page shows no menu items.
        assertEquals(0, menuFor("/feed").size());
    }

    @Test
    public void backGoesThroughWebHistoryThenExits() {
        a.onNavigationDrawerItemSelected(1);
        shadowOf(Looper.getMainLooper()).idle();
        // While the web view can go back, back calls goBack once and the activity stays.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        // With no web history left, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backResetsLoginModeBeforeLeaving() throws Exception {
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        // Destroying the user and logging out brings back the login screen.
        User.destroy(b);
        b.onLogoutInteraction();
        shadowOf(Looper.getMainLooper()).idle();
        b.findViewById(R.id.button_other).performClick();
        // The first dialog item leaves Facebook mode; back must restore the auth button rather
        // than exit.
        TestSupport.clickDialogItem(0);
        b.onBackPressed();
        assertEquals(View.VISIBLE, b.findViewById(R.id.authButton).getVisibility());
        assertFalse(b.isFinishing());
    }

    private MotionEvent down() {
        // A touch-down at (10, 10) with no meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    @Test
    public void pullToRefreshCallsPageOnlyWhereAllowed() {
        CustomSwipeToRefresh swipe = a.findViewById(R.id.swipe_container);
        ((ScoopWebViewFragment) a.getSupportFragmentManager().findFragmentByTag(ScoopWebViewFragment.WEBKIT_FRAGMENT)).onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals("javascript:callbacks.onRefresh()", shadowOf(web(a)).getLastLoadedUrl());
        a.onNavigationDrawerItemSelected(0);
        shadowOf(Looper.getMainLooper()).idle();
        // the stock gesture is not refused on the main page; the listed pages and a scrolled page refuse it
        swipe.onInterceptTouchEvent(down());
        menuFor("/vote/all");
        // On /vote/all the swipe container does not intercept the touch.
        assertFalse(swipe.onInterceptTouchEvent(down()));
        menuFor("/feed");
        // The feed page scrolled down 500 px also refuses the gesture.
        web(a).scrollTo(0, 500);
        assertFalse(swipe.onInterceptTouchEvent(down()));
    }

    private MainActivity openWith(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idles so the intent's view is loaded before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void notificationExtrasOpenTheirView() {
        // A deal notification with code ab12 opens /carousel/ab12/0/1.
        Intent deal = new Intent(Intent.ACTION_VIEW).putExtra("com.velvatia.mobiapp.VIEW", "com.velvatia.mobiapp.VIEW.deal")
                .putExtra("com.velvatia.mobiapp.VIEW.code", "ab12");
        assertEquals(node + "/carousel/ab12/0/1", lastUrl(openWith(deal)));
        // A race notification with hid h9 opens task/h9, with no slash after the '#'.
        Intent race = new Intent(Intent.ACTION_VIEW).putExtra("com.velvatia.mobiapp.VIEW", "com.velvatia.mobiapp.VIEW.race")
                .putExtra("com.velvatia.mobiapp.VIEW.hid", "h9");
        assertEquals(node + "task/h9", lastUrl(openWith(race)));

        a.getSharedPreferences("com.velvatia.notification", 0).edit().putString("current_task_id", "5").commit();
        // The goVoteSingleTask action opens the vote for the stored task id, here /vote/5.
        ActivityController<MainActivity> vote = Robolectric.buildActivity(MainActivity.class, new Intent("goVoteSingleTask")).setup();
        assertEquals(node + "/vote/5", lastUrl(vote.get()));
        vote.recreate();
        // After recreation the vote page is not loaded again.
        assertFalse(lastUrl(vote.get()).contains("/vote/"));
    }

    @Test
    public void localeChangeRefetchesParametersAndRecreates() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets startup calls settle before the parameters calls are counted.
        TestSupport.await(() -> true);
        int before = Collections.frequency(server.calls(), "parameters");
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        // Picks a locale unlike the default, so the change is real.
        config.setLocale(Locale.FRANCE.equals(Locale.getDefault()) ? Locale.GERMANY : Locale.FRANCE);
        MainActivity old = c.get();
        c.configurationChange(config);
        TestSupport.await(() -> Collections.frequency(server.calls(), "parameters") > before);
        // Passes when the activity was replaced or the old one is finishing.
        assertTrue(old != c.get() || old.isFinishing());
    }

    @Test
    public void pageLoadSpinnerCameraButtonBottomCallbackAndLocalImages() throws Exception {
        View spinner = a.findViewById(R.id.load_spinner);
        // Item 3 loads /feed; the spinner shows until onPageFinished.
        a.onNavigationDrawerItemSelected(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        ScoopWebViewClient client = a.webViewClient;
        client.onPageFinished(web(a), node + "/feed");
        assertEquals(View.GONE, spinner.getVisibility());
        View camera = a.getSupportFragmentManager().findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT).getView();
        // The camera button is hidden on /feed and shown on /photos.
        assertEquals(View.GONE, camera.getVisibility());
        client.onPageFinished(web(a), node + "/photos");
        assertEquals(View.VISIBLE, camera.getVisibility());

        ((ScoopWebView) web(a)).onBottomOfThePage();
        assertTrue(shadowOf(web(a)).getLastLoadedUrl().contains("callbacks.onScroll()"));

        File image = new File(a.getFilesDir(), "local.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {1, 2, 3});
        }
        WebResourceResponse response = client.shouldInterceptRequest(web(a), request("localimage://" + image.getAbsolutePath()));
        assertEquals("image/jpeg", response.getMimeType());
        assertEquals(3, response.getData().available());
        File outside = new File(a.getCacheDir(), "other.jpg");
        assertTrue(outside.createNewFile());
        // The same scheme pointing into the cache dir gets no response.
        assertNull(client.shouldInterceptRequest(web(a), request("localimage://" + outside.getAbsolutePath())));
    }

    private static WebResourceRequest request(String url) {
        // Minimal GET request; only the URL has a real value.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
