package com.velvatia.mobiapp;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.velvatia.mobiapp.model.User;
import com.velvatia.mobiapp.view.CameraButtonFragment;
import com.velvatia.mobiapp.view.ProgressWheel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * ScoopWebViewClient
 * ==================
 * <p>
 * Custom WebViewClient class that loads URLs with the auth header, runs JS in the
 * loaded pages and serves local images to the web app.
 * There is a counter which is incremented every time a page URL is loaded, and it goes
 * down every time the view goes back.
 * <p>
 * A loading spinner is shown while a page is loading.
 */
public class ScoopWebViewClient extends WebViewClient {
  public static final String LOCAL_PHOTO_SCHEME = "localimage";
  private static final String TAG = ScoopWebViewClient.class.getCanonicalName();
  private ScoopWebViewFragment webViewFragment;
  FragmentActivity context;

  private int stack;
  private ProgressWheel progress;

  ScoopWebViewClient(ScoopWebViewFragment scoopWebViewFragment, FragmentActivity context) {
    this.webViewFragment = scoopWebViewFragment;
    this.context = context;
    stack = 0;

    progress = context.findViewById(R.id.load_spinner);
  }

  void loadUrl(final String url) {
    if (webViewFragment.getWebView() == null || TextUtils.isEmpty(url)) return;
    final Map<String, String> extraHeaders = new HashMap<>();

    if (!url.startsWith("javascript:")) {

      // If it's a real url load instead of a javascript thing, increase the
      // view stack and add the token to the headers
      ++stack;
      startProgress();
      User user = User.get(context);
      if (user != null) {
        extraHeaders.put("X-Velvatia-Auth", user.getAccessToken());
      }
    }

    context.runOnUiThread(() -> {
      webViewFragment.getWebView().loadUrl(url, extraHeaders);
      context.invalidateOptionsMenu();
    });
  }

  void executeJavascript(final String script) {
    if (webViewFragment.getWebView() == null) return;
    context.runOnUiThread(() ->
        webViewFragment.getWebView().loadUrl("javascript:" + script)
    );
  }

  @Override
  public void onPageFinished(WebView view, String url) {

    // Stop the loading spinner immediately
    if (progress != null) {
      progress.stop();
    }

    // Show the camera button if it's the /photos page
    CameraButtonFragment button = (CameraButtonFragment) context.getSupportFragmentManager().findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT);
    if (button != null && button.getView() != null) {
      button.getView().setVisibility(url.contains("photos") ? View.VISIBLE : View.GONE);
    }

    context.runOnUiThread(() -> context.invalidateOptionsMenu());

    super.onPageFinished(view, url);
  }

  private void startProgress() {
    if (progress == null) progress = context.findViewById(R.id.load_spinner);
    if (progress == null) return;
    progress.start(context.getString(R.string.loading));
  }


  /**
   * We use our custom scheme handler for local Android images.
   * Files are fetched locally and served back to the call, only from the app's photo folders
   * (its external files folder, or its internal files folder where photos fall back to).
   */
  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    if (LOCAL_PHOTO_SCHEME.equals(url.getScheme())) {
      final String path = url.getSchemeSpecificPart().substring(2);

      try {
        final File file = new File(path).getCanonicalFile();
        if (!isInside(file, context.getExternalFilesDir(null)) && !isInside(file, context.getFilesDir())) {
          return super.shouldInterceptRequest(view, request);
        }
        final FileInputStream imgStream = new FileInputStream(file);
        return new WebResourceResponse("image/jpeg", null, imgStream);
      } catch (Exception e) {
        Log.e(TAG, "Error interrupting a localImage request", e);
      }
    }

    return super.shouldInterceptRequest(view, request);
  }

  private static boolean isInside(File file, File dir) throws IOException {
    return dir != null && file.getPath().startsWith(dir.getCanonicalPath() + File.separator);
  }

  boolean back() {
    if (stack < 1 || !webViewFragment.getWebView().canGoBack()) {
      return false;
    }

    --stack;
    context.runOnUiThread(() -> webViewFragment.getWebView().goBack());
    return true;
  }

  WebView getWebView() {
    return webViewFragment.getWebView();
  }
}
