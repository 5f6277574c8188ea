package com.velvatia.mobiapp;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the host's part only (the SCS stand-in, FirebaseApp and FacebookSdk as Android's
 * content providers would start them), then MainActivity, as the launcher would. Prints what the
 * screen shows. Not part of the test run; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        TestSupport.hostStart();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.await(() -> app.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).contains(AsyncTasks.COUNTRIES_KEY));
        System.out.println("=== " + activity.getString(R.string.app_name) + " ===");
        print(activity.findViewById(R.id.container), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getClass().getSimpleName();
        String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
        String hint = view instanceof TextView && ((TextView) view).getHint() != null ? " [" + ((TextView) view).getHint() + "]" : "";
        System.out.println(indent + name + text + hint);
        if (view instanceof ViewGroup && !(view instanceof com.facebook.login.widget.LoginButton)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
