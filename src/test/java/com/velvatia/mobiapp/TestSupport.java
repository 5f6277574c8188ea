package com.velvatia.mobiapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.velvatia.stubs.scs.ScsServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The host's part before an activity starts, the SCS stand-in, and waiting for its answers.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Does what Android's content providers would at start, and drops the caches that the app
     * keeps in statics (Robolectric keeps them from one test to the next).
     */
    public static ScsServer hostStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        clearStatic(com.velvatia.mobiapp.model.User.class, "instance");
        clearStatic(UploadQueue.class, "instance");
        LocalNotificationHandler.localNotificationHandler = null;
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        FacebookSdk.sdkInitialize(app);
        return ScsServer.start(app.getString(R.string.api_server_url));
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (the stand-in answers on its own thread). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
