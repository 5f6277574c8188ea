package com.velvatia.mobiapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * ScoopWebView
 * ============
 * <p>
 * The main subclass of WebView, which handles behavior such as:
 * - Going back on the back key, restoring the action bar if it was hidden
 * - Showing or hiding the camera button depending on scrolling on the photos page
 * - Notifying the web app when the bottom of the page is reached
 */
public class ScoopWebView extends WebView {
  private Context ctx;
  private int scrolldiff = 0;
  private long lastScrollUpdate = 0;
  private final static int SEARCH_BLOCK_HEIGHT = 300;
  private boolean cameraShowing;

  public ScoopWebView(Context context) {
    super(context);
    this.ctx = context;
  }

  public ScoopWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.ctx = context;
    this.cameraShowing = false;
  }

  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

    if (clampedY && getContentHeight() - scrollY < 500) onBottomOfThePage();
  }

  public void onBottomOfThePage() {
    if (System.currentTimeMillis() - lastScrollUpdate > 500) {
      lastScrollUpdate = System.currentTimeMillis();

      // Inject JS code to call the callbacks.onScroll(); method
      loadUrl("javascript:if(typeof callbacks.onScroll == 'function') callbacks.onScroll()");
    }
  }

  @Override
  protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    scrolldiff = (t > oldt) ? 0 : scrolldiff + (oldt - t);

    // Show the camera button?
    showCamera((t < SEARCH_BLOCK_HEIGHT || scrolldiff > 200) && getUrl().contains("photos"));

    // Call the onBottomOfThePage when we are near the bottom
    if (getContentHeight() - t < 200) {
      onBottomOfThePage();
    }
  }

  private void showCamera(final boolean show) {
    if (ctx == null || cameraShowing == show) return;

    // Show or hide the camera button fragment
    FragmentManager fragmentManager = ((FragmentActivity) ctx).getSupportFragmentManager();
    Fragment button = fragmentManager.findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT);
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    transaction.setCustomAnimations(R.animator.enter_from_down, R.animator.exit_to_down);
    if (show) {
      transaction.show(button);
    } else {
      transaction.hide(button);
    }
    transaction.commitAllowingStateLoss();

    cameraShowing = show;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
      setOnTouchListener(null);
      MainActivity activity = (MainActivity) ctx;

      // Exit fullscreen mode if there is a back operation
      ActionBar bar = activity.getSupportActionBar();
      if (bar != null && !bar.isShowing()) {
        bar.show();
        View decorView = activity.getWindow().getDecorView();
        int vis = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(vis & (~ View.SYSTEM_UI_FLAG_FULLSCREEN));
      }

      activity.removeTitleText();

      goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }
}
