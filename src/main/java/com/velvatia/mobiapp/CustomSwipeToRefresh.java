/*
 * Swipe-to-refresh layout that lets a pull-to-refresh start only while the attached web view is
 * near its top and its URL contains none of a fixed set of words.
 */
package com.velvatia.mobiapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private WebView mWebView;

    public void setWebView(WebView webView){
        this.mWebView = webView;
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a web view the layout behaves like a plain SwipeRefreshLayout.
        if (this.mWebView != null) {
            // Once the page is scrolled more than 100 pixels down, the touch is left to the web
            // view instead of starting a refresh.
            if (this.mWebView.getScrollY() > 100)
                return false;
           if(this.mWebView.getUrl()!=null) {
               // A substring match: any URL containing one of these words anywhere, for example
               // "about" in a query string, also turns the refresh off.
               if (this.mWebView.getUrl().contains("vote") || this.mWebView.getUrl().contains("carousel") || this.mWebView.getUrl().contains("settings")
                       || this.mWebView.getUrl().contains("notification") || this.mWebView.getUrl().contains("password") || this.mWebView.getUrl().contains("about"))
                   return false;
           }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
