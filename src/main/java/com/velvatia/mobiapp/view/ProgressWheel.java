/*
 * A vertical LinearLayout built in code, with a ProgressBar centred horizontally over a TextView.
 * start sets the message and shows both, and stop hides the whole view with GONE.
 */
package com.velvatia.mobiapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a message under it: start shows it, stop hides it.
 */
public class ProgressWheel extends LinearLayout {
    private final TextView message;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(new ProgressBar(context));
        message = new TextView(context);
        addView(message);
    }

    public void start(String text) {
        message.setText(text);
        setVisibility(VISIBLE);
    }

    public void stop() {
        // The message is kept while hidden; the next start replaces it.
        setVisibility(GONE);
    }
}
