package com.velvatia.mobiapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;

import android.webkit.WebView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSNetworkClient;
import com.velvatia.protocol.SCSService;
import com.velvatia.stubs.scs.ScsServer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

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
        settle();
        clearStatic(User.class, "instance");
        clearStatic(UploadQueue.class, "instance");
        LocalNotificationHandler.localNotificationHandler = null;
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        FacebookSdk.sdkInitialize(app);
        return ScsServer.start(app.getString(R.string.api_server_url));
    }

    /** Waits until no API call is in flight and runs the callbacks they posted. */
    public static void settle() throws InterruptedException {
        Dispatcher calls = apiCalls();
        await(() -> calls.runningCallsCount() == 0 && calls.queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dispatcher of the app's API client: the calls in flight. */
    public static Dispatcher apiCalls() {
        return ((OkHttpClient) SCSNetworkClient.get(RuntimeEnvironment.getApplication()).callFactory()).dispatcher();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static int accounts;

    /** A new email address for each account a test makes. */
    public static String newEmail() {
        return "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
    }

    /** Registers an account with the stand-in through the app's own SCSService; answers its user. */
    public static User register(String email, String password) throws Exception {
        User user = new SCSService(RuntimeEnvironment.getApplication())
                .register(new User(email, "Test User", "555", "fi", password, null, null))
                .execute().body().getData();
        assertTrue(user.getAccessToken() != null);
        return user;
    }

    /** Starts MainActivity with a registered user logged in, as LoginFragment leaves it. */
    public static MainActivity loggedIn(String email) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onLoginSuccess(register(email, "secret1"), null);
        settle();
        return activity;
    }

    public static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.mainWebview);
    }

    /** The web app's view of the app: the object the page calls as "Bridge". */
    public static NativeBridge bridge(MainActivity activity) {
        return (NativeBridge) shadowOf(web(activity)).getJavascriptInterface("Bridge");
    }

    public static String lastUrl(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** Installs a camera app that answers ACTION_IMAGE_CAPTURE, as a device has. */
    public static void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(camera, filter);
    }

    /** Shows and idles a DialogFragment's dialog, then taps its item at index. */
    public static void clickDialogItem(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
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
