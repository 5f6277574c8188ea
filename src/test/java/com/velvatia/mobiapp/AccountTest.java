/*
 * Runs MainActivity's account flows under Robolectric against the server from
 * TestSupport.hostStart, which records each call by name and can answer the next call to a name
 * with a given HTTP status. Tests start a fresh or logged-in activity and drive it with clicks,
 * typed text and dialog items. They check toasts, shared preferences, the web view's last URL and
 * headers, and the server's stored accounts. Background work is waited for with TestSupport.await
 * and settle, and posted UI work by idling the main looper.
 */
package com.velvatia.mobiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvatia.mobiapp.fcm.ScoopFCMService;
import com.velvatia.mobiapp.model.User;
import com.velvatia.stubs.scs.ScsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;

/** The account: start, logins, sign-up, password, terms, logout, status, verification mail and
 * push token, run from their start against the SCS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ScsServer server;
    private Application app;

    /**
     * Keeps the application so the tests can read its shared preferences directly.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.hostStart();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs create, start and resume, so the login screen exists and the start-up requests
     * are under way when the activity is returned.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens the login-mode dialog through button_other and picks a row; these tests use 0 for
     * email login, 1 for sign-up and 2 for a forgotten password.
     */
    private void chooseLoginMode(MainActivity a, int item) {
        a.findViewById(R.id.button_other).performClick();
        TestSupport.clickDialogItem(item);
    }

    private void type(MainActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * A login counts as finished once the web-app fragment is shown and the categories are stored.
     * After that the web view must have loaded the node server's #/ route with the user's token in
     * X-Velvatia-Auth, and the camera button must be present. The drawer must also be unlocked and
     * the ratings stored. The final settle lets the remaining calls finish.
     */
    private void assertLoggedIn(MainActivity a) throws Exception {
        TestSupport.await(() -> a.getSupportFragmentManager().findFragmentByTag(ScoopWebViewFragment.WEBKIT_FRAGMENT) != null
                && app.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).contains(AsyncTasks.CATEGORIES_KEY));
        User user = User.get(a);
        WebView web = a.findViewById(R.id.mainWebview);
        assertEquals(a.getString(R.string.node_server_url) + "#/", shadowOf(web).getLastLoadedUrl());
        assertEquals(user.getAccessToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("X-Velvatia-Auth"));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT));
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(a.findViewById(R.id.navigation_drawer)));
        assertTrue(app.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).contains(AsyncTasks.RATINGS_KEY));
        TestSupport.settle();
    }

    /**
     * Start-up stores a country list that includes Finland, creates the default notification
     * channel and asks for camera and fine-location permissions. A second start must leave the
     * count of countries calls unchanged.
     */
    @Test
    public void startStoresCountriesMakesChannelAndAsksPermissions() throws Exception {
        MainActivity a = start();
        TestSupport.await(() -> app.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).contains(AsyncTasks.COUNTRIES_KEY));
        assertTrue(app.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).getString(AsyncTasks.COUNTRIES_KEY, "").contains("Finland"));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(a.getString(R.string.default_notification_channel_id)));
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // countries are fetched once
        int calls = Collections.frequency(server.calls(), "countries");
        start();
        TestSupport.await(() -> true);
        assertEquals(calls, Collections.frequency(server.calls(), "countries"));
    }

    @Test
    public void emailLoginShowsWebAppAndHandlesMistakes() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, "right-pw");
        MainActivity a = start();
        chooseLoginMode(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginButton).getVisibility());

        type(a, R.id.emailInput, email);
        a.findViewById(R.id.loginButton).performClick();
        // No password is typed yet, so the check fails before any request is sent.
        assertEquals(a.getString(R.string.signup_enter_name_and_pass), ShadowToast.getTextOfLatestToast());

        type(a, R.id.passwordInput, "wrong-pw");
        a.findViewById(R.id.loginButton).performClick();
        TestSupport.await(() -> a.getString(R.string.login_fail_credentials).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) a.findViewById(R.id.passwordInput)).getText().toString());
        assertNull(User.get(a));

        type(a, R.id.passwordInput, "right-pw");
        // Only the next login call gets the 502; the click after it is answered normally.
        server.answerNextWith("login", 502);
        a.findViewById(R.id.loginButton).performClick();
        TestSupport.await(() -> "Error from server.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("an HTTP error ends the progress state", View.GONE, a.findViewById(R.id.load_spinner).getVisibility());

        a.findViewById(R.id.loginButton).performClick();
        assertLoggedIn(a);
        assertEquals(email, User.get(a).getEmail());
        assertTrue(server.calls().contains("accountStatus"));
        // Saving a User built with a password must keep the password out of the JSON stored under
        // com.velvatia.user.
        new User(email, "N", null, "fi", "right-pw", null, null).save(a);
        assertFalse(app.getSharedPreferences("com.velvatia.user", 0).getString("com.velvatia.user.USER", "").contains("right-pw"));
    }

    /**
     * Sign-up cases in order: a taken email is refused, and a 502 on checkEmail ends the spinner.
     * A reply that arrives after the login screen was removed must not break the flow. A new email
     * then opens the registration form, whose send button waits for a country and which shows the
     * server's field errors before a valid form logs in.
     */
    @Test
    public void signUpRegistersAndLogsIn() throws Exception {
        String taken = TestSupport.newEmail();
        TestSupport.register(taken, "pw");
        MainActivity a = start();
        // The country selector used later picks its first item, so the stored countries are
        // awaited first.
        TestSupport.await(() -> app.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).contains(AsyncTasks.COUNTRIES_KEY));
        chooseLoginMode(a, 1);
        type(a, R.id.emailInput, taken);
        type(a, R.id.passwordInput, "pw2");
        a.findViewById(R.id.signupButton).performClick();
        TestSupport.await(() -> "An account with this email already exists".equals(ShadowToast.getTextOfLatestToast()));
        server.answerNextWith("checkEmail", 502);
        a.findViewById(R.id.signupButton).performClick();
        TestSupport.settle();
        assertEquals("an HTTP error ends the progress state", View.GONE, a.findViewById(R.id.load_spinner).getVisibility());
        // The answer to this click is left pending while the login fragment is removed, handled
        // with no login screen attached, and the same fragment is then added back and its mode
        // chosen again.
        a.findViewById(R.id.signupButton).performClick();
        Fragment login = a.getSupportFragmentManager().findFragmentByTag(LoginFragment.LOGIN_FRAGMENT);
        a.getSupportFragmentManager().beginTransaction().remove(login).commitNow();
        TestSupport.settle(); // answered after the login screen went
        a.getSupportFragmentManager().beginTransaction().add(R.id.container, login, LoginFragment.LOGIN_FRAGMENT).commitNow();
        chooseLoginMode(a, 1);

        String email = TestSupport.newEmail();
        type(a, R.id.emailInput, email);
        a.findViewById(R.id.signupButton).performClick();
        TestSupport.await(() -> a.findViewById(R.id.sendSignupButton) != null);
        View send = a.findViewById(R.id.sendSignupButton);
        assertFalse("no country chosen", send.isEnabled());

        a.findViewById(R.id.countrySelector).performClick();
        TestSupport.clickDialogItem(0);
        assertTrue(send.isEnabled());
        send.performClick();
        // The spinner shows as soon as send is pressed, before the reply.
        assertEquals(View.VISIBLE, a.findViewById(R.id.load_spinner).getVisibility());
        // Name and phone are still empty, so the reply carries an error that ends in the name
        // message.
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast().endsWith("Name is not valid"));
        assertEquals("an error reply ends the progress state", View.GONE, a.findViewById(R.id.load_spinner).getVisibility());

        type(a, R.id.name, "New Person");
        type(a, R.id.phone, "12345");
        send.performClick();
        assertLoggedIn(a);
        assertEquals("New Person", User.get(a).getName());
        assertEquals("New Person", server.account(email).user.get("name").getAsString());
    }

    /**
     * Forgot password checks the address before sending: a value such as no-at-sign gets the
     * enter-email toast. A valid address confirms the request, switches to email login mode and
     * makes the server record a password mail.
     */
    @Test
    public void forgotPasswordSendsRequestAndTurnsToEmailLogin() throws Exception {
        String email = TestSupport.newEmail();
        TestSupport.register(email, "pw");
        MainActivity a = start();
        chooseLoginMode(a, 2);
        type(a, R.id.emailInput, "no-at-sign");
        a.findViewById(R.id.forgotButton).performClick();
        assertEquals(a.getString(R.string.signup_enter_email), ShadowToast.getTextOfLatestToast());

        type(a, R.id.emailInput, email);
        a.findViewById(R.id.forgotButton).performClick();
        assertEquals(a.getString(R.string.signup_password_requested), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.forgotButton).getVisibility());
        TestSupport.await(() -> server.account(email).mails.contains("password"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void facebookLoginLogsInKnownIdAndRegistersUnknownOne() throws Exception {
        String email = TestSupport.newEmail();
        // Registers the account through SCSService with Facebook id 1001, so that the first login
        // below is for a known user.
        new com.velvatia.protocol.SCSService(app).register(
                new User(email, "Face Book", "1", "gb", null, "1001", "fb-token")).execute();
        MainActivity a = start();
        LoginFragment login = (LoginFragment) a.getSupportFragmentManager().findFragmentByTag(LoginFragment.LOGIN_FRAGMENT);
        // Facebook's SDK and Graph answered: the user id, its token and the email
        Method loginWithFacebook = LoginFragment.class.getDeclaredMethod("loginWithFacebook", String.class, String.class, String.class);
        loginWithFacebook.setAccessible(true);
        loginWithFacebook.invoke(login, "1001", "fb-token-2", email);
        assertLoggedIn(a);
        assertEquals(email, User.get(a).getEmail());

        MainActivity b = start();
        TestSupport.settle();
        // The second activity is logged out by deleting the stored user and calling
        // onLogoutInteraction, which leaves a login fragment in its container.
        User.destroy(b);
        b.onLogoutInteraction();
        shadowOf(Looper.getMainLooper()).idle();
        LoginFragment login2 = (LoginFragment) b.getSupportFragmentManager().findFragmentById(R.id.container);
        String fbEmail = TestSupport.newEmail();
        View spinner = b.findViewById(R.id.load_spinner);
        // answerNextWith affects one call, so each pass gets its own status and settles before the
        // spinner is checked.
        for (int status : new int[] {502, 200}) { // an HTTP error, then a reply that is not one
            server.answerNextWith("loginWithFacebook", status);
            loginWithFacebook.invoke(login2, "2002", "fb-token-3", fbEmail);
            TestSupport.settle();
            assertEquals(View.GONE, spinner.getVisibility());
        }
        loginWithFacebook.invoke(login2, "2002", "fb-token-3", fbEmail);
        TestSupport.await(() -> server.calls().get(server.calls().size() - 1).equals("loginWithFacebook")
                && shadowOf(b).getNextStartedActivity() != null);
        // Facebook's profile login answered: cancelled, then again and accepted
        Field field = LoginFragment.class.getDeclaredField("facebookProfileCallback");
        field.setAccessible(true);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        ((FacebookCallback<LoginResult>) field.get(login2)).onCancel();
        assertEquals(View.GONE, spinner.getVisibility());
        // The token for user 2002 uses the same token string as the login call, and
        // RegisterFragment must receive both values.
        AccessToken token = new AccessToken("fb-token-3", "1234567890", "2002", null, null, null, null, null, null, null);
        ((FacebookCallback<LoginResult>) field.get(login2)).onSuccess(new LoginResult(token, new HashSet<>(), new HashSet<>()));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = b.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof RegisterFragment);
        assertEquals("2002", shown.requireArguments().getString("registerFragment.fbid"));
        assertEquals("fb-token-3", shown.requireArguments().getString("registerFragment.accessToken"));
        type(b, R.id.name, "Face Two");
        b.findViewById(R.id.countrySelector).performClick();
        TestSupport.clickDialogItem(0);
        b.findViewById(R.id.sendSignupButton).performClick();
        assertLoggedIn(b);
        assertEquals(fbEmail, User.get(b).getEmail());
        assertEquals("2002", server.account(fbEmail).user.get("facebookId").getAsString());
        // A rejected token would make accountStatus log the user out, as the accountStatus test
        // shows, so a kept user means the new account's token works.
        AsyncTasks.accountStatus(b);
        TestSupport.settle();
        assertNotNull("token-authenticated calls work for it", User.get(b));
    }

    /**
     * The terms link opens the terms page in a web view with the default locale's country and
     * language in lower case. Back removes that web view and shows the login fragment again.
     */
    @Test
    public void termsLinkOpensTermsOverLoginAndBackReturns() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.termsLinkText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With an en_US default locale the URL ends in termsAndConditions/us/en.
        java.util.Locale l = java.util.Locale.getDefault();
        WebView web = a.findViewById(R.id.mainWebview);
        assertEquals(a.getString(R.string.mobile_url) + "termsAndConditions/" + l.getCountry().toLowerCase() + "/" + l.getLanguage().toLowerCase(),
                shadowOf(web).getLastLoadedUrl());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.findViewById(R.id.mainWebview));
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(LoginFragment.LOGIN_FRAGMENT).isVisible());
    }

    @Test
    public void bridgeLogoutClearsSession() throws Exception {
        MainActivity a = TestSupport.loggedIn(TestSupport.newEmail());
        java.io.File photoFile = new java.io.File(a.getExternalFilesDir(null), "p.jpg");
        assertTrue(photoFile.createNewFile());
        PhotoDataSource db = new PhotoDataSource(a);
        db.open();
        db.createPhoto(new com.velvatia.mobiapp.model.Photo(a, photoFile));
        db.close();
        a.getSharedPreferences("FCMActivity", Context.MODE_PRIVATE).edit().putString("fcmToken", "t").putInt("appVersion", 6126).commit();
        a.getSystemService(NotificationManager.class).notify(42, new androidx.core.app.NotificationCompat.Builder(a, "c")
                .setSmallIcon(R.drawable.ic_stat_notify).build());

        // Read before logout; the await below waits until the id differs from this one.
        String instanceId = FirebaseInstanceId.getInstance().getId();
        NativeBridge bridge = (NativeBridge) shadowOf((WebView) a.findViewById(R.id.mainWebview)).getJavascriptInterface("Bridge");
        bridge.logout(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.await(() -> !instanceId.equals(FirebaseInstanceId.getInstance().getId()));

        assertNull(User.get(a));
        db.open();
        assertTrue(db.getAllPhotos().isEmpty());
        db.close();
        assertFalse(photoFile.exists());
        assertFalse(a.getSharedPreferences("FCMActivity", Context.MODE_PRIVATE).contains("fcmToken"));
        assertEquals(0, shadowOf(a.getSystemService(NotificationManager.class)).size());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
        assertNull(a.getSupportFragmentManager().findFragmentByTag(CameraLauncherActivity.SNAP_BUTTON_FRAGMENT));
    }

    @Test
    public void accountStatusRefreshesVerifiedFlagAndLogsOutOnBadToken() throws Exception {
        String email = TestSupport.newEmail();
        MainActivity a = TestSupport.loggedIn(email);
        TestSupport.await(() -> server.calls().contains("accountStatus"));
        assertFalse(User.get(a).getEmailVerified());
        server.account(email).user.addProperty("emailVerified", true);
        AsyncTasks.accountStatus(a);
        TestSupport.await(() -> User.get(a).getEmailVerified());

        // HTTP errors with no body are only logged
        for (String call : new String[] {"countries", "parameters", "accountStatus"}) server.answerNextWith(call, 502);
        // Countries are removed so that fetchCountries calls the server and meets its queued 502.
        app.getSharedPreferences(AsyncTasks.PREFS_SPACE, 0).edit().remove(AsyncTasks.COUNTRIES_KEY).commit();
        AsyncTasks.fetchCountries(a);
        AsyncTasks.fetchParameters(a, true);
        AsyncTasks.accountStatus(a);
        TestSupport.settle();
        assertNotNull(User.get(a));

        // With the account's tokens cleared, the stored access token is unknown to the server.
        server.account(email).tokens.clear();
        AsyncTasks.accountStatus(a);
        TestSupport.await(() -> User.get(a) == null);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void resendVerificationMailReachesServer() throws Exception {
        String email = TestSupport.newEmail();
        MainActivity a = TestSupport.loggedIn(email);
        NativeBridge bridge = (NativeBridge) shadowOf((WebView) a.findViewById(R.id.mainWebview)).getJavascriptInterface("Bridge");
        bridge.resendEmailVerification();
        TestSupport.await(() -> server.account(email).mails.contains("verification"));
    }

    @Test
    public void newFcmTokenIsRegistered() throws Exception {
        String email = TestSupport.newEmail();
        ScoopFCMService service = Robolectric.buildService(ScoopFCMService.class).create().get();
        service.onNewToken("fcm-token-0");
        TestSupport.loggedIn(email);
        service.onNewToken("fcm-token-1");
        TestSupport.await(() -> server.account(email).deviceTokens.contains("fcm-token-1"));
        assertEquals("nobody to register the first token for", 1, Collections.frequency(server.calls(), "registerDevice"));
    }
}
