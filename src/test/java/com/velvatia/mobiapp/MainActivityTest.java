/*
 * Checks that a fresh MainActivity with no logged-in user opens on the login fragment in Facebook
 * mode: auth button visible, email block gone.
 */
package com.velvatia.mobiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void hostStart() throws Exception {
        // The server must be running before any activity is built.
        TestSupport.hostStart();
    }

    @Test
    public void startsOnLoginScreenInFacebookMode() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(LoginFragment.LOGIN_FRAGMENT).isVisible());
        assertEquals(View.VISIBLE, a.findViewById(R.id.authButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.emailCommonBlock).getVisibility());
    }
}
