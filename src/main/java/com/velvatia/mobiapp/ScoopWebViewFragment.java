package com.velvatia.mobiapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Objects;

/**
 * ScoopWebViewFragment
 * ====================
 * <p>
 * The fragment instance that wraps and DISPLAYS the velvatia WebView on the MainActivity
 * screen canvas. It contains the pull-to-refresh logic (forwarded to JS),
 * the ScoopWebViewClient instance and the NativeBridge object.
 * <p>
 * It can be passed an "initialPath" value. That is used to reach custom URLs.
 * <p>
 * Use setInitialPathToLoad() before the fragment is attached to the activity to
 * have a custom load instead of the default root URL.
 */
public class ScoopWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

  public static final String WEBKIT_FRAGMENT = "com.velvatia.webkit_fragment";
  public static final int MAIN_VIEW = 0;
  public static final int TASKS_VIEW = 1;
  public static final int CONTESTS_VIEW = 2;
  public static final int FEED_VIEW = 3;
  public static final int PROFILE_VIEW = 4;
  public static final int CREATE_VIEW = 5;
  public static final int SETTINGS_VIEW = 6;
  private static final String TAG = ScoopWebViewFragment.class.getCanonicalName();
  private FragmentActivity activity;
  private CustomSwipeToRefresh swipeLayout;
  private WebView webView;
  private String initialPathToLoad;
  private String initialMobiPathToLoad;

  private ScoopWebViewClient webViewClient;

  void setArguments(ScoopWebViewClient scoopWebViewClient, FragmentActivity context) {
    activity = context;
    webViewClient = scoopWebViewClient;
  }

  /**
   * Set the initial URL path to load by the WebView. This will only work if
   * called BEFORE the fragment is showing in the MainActivity! Otherwise
   * the main view will be used.
   * <p>
   * Example value: "/profile"
   *
   * @param initialPath then path
   */
  public void setInitialPathToLoad(String initialPath) {
    this.initialPathToLoad = initialPath;
  }

  public void setInitialMobiPathToLoad(String initialMobiPathToLoad) {
    this.initialMobiPathToLoad = initialMobiPathToLoad;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Show the "..." Settings button
    setHasOptionsMenu(true);

    // Load the SWIPE CONTAINER view which has 1 WebView inside
    View view = inflater.inflate(R.layout.fragment_main, container, false);
    webView = view.findViewById(R.id.mainWebview);

    Objects.requireNonNull(getActivity()).invalidateOptionsMenu();

    // Setup SWIPE behavior
    swipeLayout = view.findViewById(R.id.swipe_container);
    swipeLayout.setOnRefreshListener(this);
    swipeLayout.setWebView(webView);

    // Setup WebView
    webView.setBackground(getResources().getDrawable(R.drawable.bg_parallax));
    webView.setWebViewClient(webViewClient);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAllowFileAccessFromFileURLs(true);
    webView.getSettings().setDomStorageEnabled(true);

    webView.addJavascriptInterface(new NativeBridge(activity, webViewClient), "Bridge");

    // Don't keep cache stored
    webView.clearCache(true);

    /**
     * Load an initial URL or the main view.
     * We search for two types of initial URLs:
     * - initialPathToLoad: a #path on the node server URL
     * - initialMobiPathToLoad: a path on the mobile URL
     *
     * If none is provided, the main view will be used.
     */
    if (!TextUtils.isEmpty(initialPathToLoad)) {
      loadView(initialPathToLoad);           // Node server URL
      initialPathToLoad = null; // Don't use this path when reloading
    } else if (!TextUtils.isEmpty(initialMobiPathToLoad)) {
      loadMobiUrl(initialMobiPathToLoad, null);   // Mobile URL
      initialMobiPathToLoad = null;
    } else {
      loadView(MAIN_VIEW);               // Default main view
    }

    return view;
  }

  @Override
  public void onRefresh() {
    swipeLayout.setRefreshing(false);
    new Handler().postDelayed(() -> {

      /**
       * Inject JS code to call the callbacks.onRefresh();
       * This is done with a small delay.
       */
      WebView view = webViewClient.getWebView();
      if (view != null) {
        view.loadUrl("javascript:" + "callbacks.onRefresh()");
      }
    }, 100);
  }

  public WebView getWebView() {
    return webView;
  }

  public void loadView(int view) {
    if (!isAdded()) return;

    String path;
    String title = "";
    switch (view) {
      case MAIN_VIEW:
        path = "/";
        break;

      case TASKS_VIEW:
        path = "/tasks";
        break;

      case CONTESTS_VIEW:
        path = "/contests";
        title = getString(R.string.title_navi_a);
        break;

      case FEED_VIEW:
        path = "/feed";
        break;

      case CREATE_VIEW:
        path = "/create";
        break;

      case SETTINGS_VIEW:
        path = "/settings-menu";
        break;

      case PROFILE_VIEW:
      default:
        path = "/profile";
    }

    loadView(path, title);
  }

  /**
   * Load a web app view in the WebView.
   *
   * @param url   absolute URL to load
   * @param title optional title to show in titlebar
   */
  private void loadAbsoluteUrl(final String url, final String title) {
    if (!isAdded()) return;

    MainActivity activity = (MainActivity) getActivity();
    if (activity != null) {
      activity.setTitleText(title);
    }

    if (webViewClient != null) {
      webViewClient.loadUrl(url);
    }
  }

  void loadView(final String path, String title) {
    loadAbsoluteUrl(getResources().getString(R.string.node_server_url) + "#" + path, title);
  }

  private void loadMobiUrl(final String path, String title) {
    loadAbsoluteUrl(getResources().getString(R.string.mobile_url) + path, title);
  }

  public void loadView(final String path) {
    loadView(path, null);
  }

  //
  // SETTINGS BUTTON MENU
  //

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    menu.clear();

    final Activity activity = getActivity();
    if (activity == null) return;

    activity.runOnUiThread(() -> {
      int resource = R.menu.empty;
      if (webView != null) {
        String url = webView.getUrl();
        if (!TextUtils.isEmpty(url)) {
          if (url.contains("carousel")) resource = R.menu.carousel;
          if (url.contains("contests")) resource = R.menu.vote;
          if (url.contains("settings")) resource = R.menu.settings;
          if (url.contains("task") && !url.contains("precision")) resource = R.menu.task_vote;
          if (url.indexOf("profile") > 0) resource = R.menu.main;
        }
      }
      inflater.inflate(resource, menu);
    });
  }

  /**
   * Debug class that forwards console.log and console.error calls
   * on the JS side to the native log.
   */
  public static class WebLogInterface {

    @JavascriptInterface
    public void log(String log) {
      Log.e(TAG, "==== console.Log: " + log);
    }

    @JavascriptInterface
    public void error(String msg) {
      Log.e(TAG, "==== console.Error: " + msg);
    }
  }
}
