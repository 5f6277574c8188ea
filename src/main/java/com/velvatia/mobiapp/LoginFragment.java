/*
 * Runs a login screen with four modes (Facebook login, email login, email sign-up and forgotten
 * password), held in the static loginMode and applied to statically held views by
 * renderViewElementsByLoginMode. onCreateView inflates the layout, stores the views, resets the
 * mode to Facebook and wires the buttons, and the "other" dialog switches between modes. Email
 * login and sign-up check the fields and then call SCSService asynchronously. Facebook login first
 * fetches the email through a Graph request and then logs in on the server; if the server reports
 * no such user, it asks Facebook for the public profile and opens RegisterFragment. Progress and
 * outcomes go to the host Activity through OnLoginInteractionListener, which is null after
 * onDetach, so the server callbacks for login and sign-up test it first.
 */
package com.velvatia.mobiapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.velvatia.mobiapp.listeners.OnLoginInteractionListener;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSException;
import com.velvatia.protocol.SCSResponse;
import com.velvatia.protocol.SCSService;
import com.velvatia.util.Analytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {
    static final String LOGIN_FRAGMENT = "com.velvatia.login_fragment";
    private static final String TAG = "LoginFragment";
    /**
     * Serves as the permission the Facebook button requests, the single field asked of the Graph
     * "me" request, and the JSON key read from its reply.
     */
    private static final String EMAIL = "email";
    private static final String OTHER_TAG = "velvatia.OTHER_DIALOG";
    /**
     * These views are static so that the static renderViewElementsByLoginMode and the nested
     * static dialog class can reach them; onCreateView reassigns each of them whenever the view is
     * built.
     */
    private static LinearLayout emailCommonBlock;
    private static LinearLayout agreeBlock;
    private static LoginButton fbButton;
    private static EditText emailField;
    private static EditText passwordField;
    private static Button signUpButton;
    private static Button loginButton;
    private static Button forgotButton;
    private static TextView forgotText;
    /**
     * Rebuilt each time the dialog is created; it maps dialog item positions to mode ids, so
     * picking item n selects currentLoginOptions.get(n).
     */
    private static ArrayList<Integer> currentLoginOptions;
    private static ImageView avatarBlock;
    /**
     * Holds the current mode as one of four string resource ids, which also serve as the dialog's
     * item labels.
     */
    private static int loginMode;
    /**
     * Set in onAttach from the host Context and cleared in onDetach; the async callbacks compare
     * it with null to detect a detached fragment.
     */
    private OnLoginInteractionListener onLoginListener;

    /**
     * Created in onCreateView; onActivityResult forwards results to it so that the Facebook
     * callbacks registered on it can run.
     */
    private CallbackManager callbackManager;

    /**
     * Runs after the Facebook button login succeeds. The server login also needs the email, so
     * this requests only that field from the Graph API and then passes the user id, token and
     * email to loginWithFacebook.
     */
    private FacebookCallback<LoginResult> facebookLoginCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(final LoginResult loginResult) {
            final AccessToken token = loginResult.getAccessToken();
            final String tokenString = token.getToken();
            final String tokenUserId = token.getUserId();
            GraphRequest request = GraphRequest.newMeRequest(token, (object, response) -> {
                try {
                    // getString throws JSONException when the field is absent, for example if the
                    // email permission was not granted; then only a log line is written and no
                    // server login starts.
                    final String emailAddress = object.getString(EMAIL);
                    loginWithFacebook(tokenUserId, tokenString, emailAddress);
                } catch (JSONException e) {
                    Log.e(TAG, "Can not parse email from graph response: " + e.getLocalizedMessage(), e);
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", EMAIL);
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "FB login canceled.");
        }

        @Override
        public void onError(FacebookException e) {
            Log.e(TAG, "FB login error: " + e.getLocalizedMessage(), e);
        }
    };

    /**
     * Registered in getProfileFromFacebook after the server reported the Facebook user as unknown.
     * It ends progress and opens RegisterFragment with no email, the profile name (null when there
     * is no current Profile), and the Facebook id and token.
     */
    private FacebookCallback<LoginResult> facebookProfileCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            final AccessToken token = loginResult.getAccessToken();
            final String userId = token.getUserId();
            final String userToken = token.getToken();
            Profile profile = Profile.getCurrentProfile();
            String name = null;
            if (profile != null) {
                name = profile.getName();
            }
            // onLoginFail here only ends the progress started by getProfileFromFacebook;
            // registration itself continues in RegisterFragment.
            onLoginListener.onLoginFail();
            RegisterFragment registerFragment = RegisterFragment.newInstance(null, name, userId, userToken);
            // commitAllowingStateLoss lets the transaction run even if the Activity state was
            // saved while the Facebook screen was on top.
            Objects.requireNonNull(getFragmentManager()).beginTransaction()
                    .replace(R.id.container, registerFragment)
                    .addToBackStack("RegisterFragment")
                    .commitAllowingStateLoss();
        }

        @Override
        public void onCancel() {
            Log.e(TAG, "Canceled FB profile fetching.");
            onLoginListener.onLoginFail();
        }

        @Override
        public void onError(FacebookException e) {
            Log.e(TAG, "Error getting user profile: " + e.getLocalizedMessage(), e);
            onLoginListener.onLoginFail();
        }
    };

    /**
     * Sign-up first asks the server whether the email is available; error code 0 means it is, and
     * the entered email and password are then handed to a new RegisterFragment.
     */
    private View.OnClickListener signUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = emailField.getText().toString();
            final String password = passwordField.getText().toString();
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                Toast.makeText(LoginFragment.this.getActivity(), R.string.signup_enter_name_and_pass, Toast.LENGTH_LONG).show();
                return;
            }
            LoginFragment.this.onLoginListener.onLoginStart(LoginFragment.this.getString(R.string.signup_submitting));
            new SCSService(Objects.requireNonNull(getActivity())).checkEmail(email).enqueue(new Callback<SCSResponse<Object>>() {
                @Override
                public void onResponse(Call<SCSResponse<Object>> call, Response<SCSResponse<Object>> response) {
                    if (onLoginListener == null) return; // detached while the call was in flight
                    SCSResponse<Object> registration = response.body();
                    // Retrofit gives a null body for a non-2xx reply. Routing that case to
                    // onFailure keeps logging and progress handling in one place; for example, a
                    // 500 status is logged as "HTTP 500".
                    if (registration == null) {
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    final String errorMessage = registration.getErrorMessage();
                    // Progress ends before the switch, so each branch only decides what to show
                    // next.
                    LoginFragment.this.onLoginListener.onLoginFail();
                    switch (registration.getErrorCode()) {
                        case 0:
                            final RegisterFragment registerFragment = RegisterFragment.newInstance(email, password);
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, registerFragment)
                                    .addToBackStack("RegisterFragment")
                                    .commit();
                            break;
                        // An existing account is shown with the server's own message rather than a
                        // generic one.
                        case SCSException.ACCOUNT_ALREADY_EXISTS:
                            Toast.makeText(LoginFragment.this.getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            break;
                        // Any other code, for example 42, is shown as "Unknown error: 42".
                        default:
                            Toast.makeText(LoginFragment.this.getActivity(),
                                    "Unknown error: " + registration.getErrorCode(), Toast.LENGTH_LONG).show();
                            break;
                    }
                }

                @Override
                public void onFailure(Call<SCSResponse<Object>> call, Throwable t) {
                    if (onLoginListener == null) return;
                    Log.e(TAG, "Exception checking email availability: " + t.getMessage());
                    LoginFragment.this.onLoginListener.onLoginFail();
                }
            });

        }
    };

    /**
     * Requests a reset mail without waiting for the outcome. The confirmation toast appears
     * immediately, and the server result is only logged. The screen then switches to email-login
     * mode with the keyboard hidden.
     */
    private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String email = emailField.getText().toString();
            // Only non-empty text containing '@' passes, so "a@b" is accepted and "ab" is
            // rejected.
            if (TextUtils.isEmpty(email) || !email.contains("@")) {
                Toast.makeText(LoginFragment.this.getActivity(), R.string.signup_enter_email, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(LoginFragment.this.getActivity(), R.string.signup_password_requested, Toast.LENGTH_LONG)
                    .show();
            new SCSService(Objects.requireNonNull(getActivity())).forgotPassword(email).enqueue(new Callback<SCSResponse<String>>() {
                @Override
                public void onResponse(Call<SCSResponse<String>> call, Response<SCSResponse<String>> response) {
                    // Short-circuiting means body() is not asked for noErrors once the HTTP status
                    // has failed; either kind of failure is only logged.
                    if (!response.isSuccessful() || !response.body().noErrors()) {
                        Log.w(TAG, "Password request FAIL: " + response.message() + "; " + response.body()
                                + ", Raw: " + response.raw());
                    }
                }

                @Override
                public void onFailure(Call<SCSResponse<String>> call, Throwable t) {
                    Log.w(TAG, "Password request FAIL. " + t.getMessage());
                }
            });
            loginMode = R.string.login_option_email_login;
            closeKeyboard();
            renderViewElementsByLoginMode();
        }
    };

    /**
     * Builds the terms path from the default locale in lower case, so a de_AT locale gives
     * "termsAndConditions/at/de". Both parts stay "en" if reading the locale throws
     * NullPointerException.
     */
    private View.OnClickListener clickTermsListener = v -> {
        String country = "en";
        String language = "en";
        Locale locale = Locale.getDefault();
        try {
            country = locale.getCountry().toLowerCase();
            language = locale.getLanguage().toLowerCase();
        } catch (NullPointerException ignored) { }
        ScoopWebViewFragment termsFragment = new ScoopWebViewFragment();
        termsFragment.setArguments(
                new ScoopWebViewClient(termsFragment, getActivity()), getActivity());
        termsFragment.setInitialMobiPathToLoad("termsAndConditions/" + country + "/" + language);
        // Uses add rather than replace, so the login view stays underneath and Back pops the terms
        // page off the back stack.
        Objects.requireNonNull(getFragmentManager()).beginTransaction()
                .addToBackStack("termsUrl")
                .add(R.id.container, termsFragment, ScoopWebViewFragment.WEBKIT_FRAGMENT)
                .commit();
    };



    /**
     * Without this forwarding, neither Facebook callback would fire when the Facebook login
     * activity returns. callbackManager is null only before the first onCreateView.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each newly built view starts in Facebook mode, overwriting the static mode left from any
        // earlier instance.
        loginMode = R.string.login_option_fb;
        View result = inflater.inflate(R.layout.fragment_login, container, false);

        avatarBlock = result.findViewById(R.id.avatar);

        agreeBlock = result.findViewById(R.id.agreeBlock);
        emailCommonBlock = result.findViewById(R.id.emailCommonBlock);
        fbButton = result.findViewById(R.id.authButton);
        // The email permission is what lets the Graph request in facebookLoginCallback read the
        // email.
        fbButton.setPermissions(Collections.singletonList(EMAIL));
        // Makes the Facebook login deliver its result to this fragment's onActivityResult.
        fbButton.setFragment(this);
        loginButton = result.findViewById(R.id.loginButton);
        signUpButton = result.findViewById(R.id.signupButton);
        forgotButton = result.findViewById(R.id.forgotButton);
        emailField = result.findViewById(R.id.emailInput);
        passwordField = result.findViewById(R.id.passwordInput);
        forgotText = result.findViewById(R.id.forgotText);
        TextView termsText = result.findViewById(R.id.termsLinkText);
        loginButton.setOnClickListener(v -> submit());
        signUpButton.setOnClickListener(signUpListener);
        forgotButton.setOnClickListener(forgotPasswordListener);

        // A new CallbackManager is created for each view; getProfileFromFacebook later registers
        // the profile callback on this same instance.
        callbackManager = CallbackManager.Factory.create();
        fbButton.registerCallback(callbackManager, facebookLoginCallback);

        // The dialog lives in the Activity's support FragmentManager under OTHER_TAG and changes
        // the mode through the shared static state.
        Button otherButton = result.findViewById(R.id.button_other);
        otherButton.setOnClickListener((View v) ->
                new OtherLoginMethodDialogFragment()
                .show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), OTHER_TAG)
        );

        termsText.setOnClickListener(clickTermsListener);

        return result;
    }

    /**
     * Returns false when already in Facebook mode; otherwise it switches back to that mode,
     * re-renders, and returns true, so true means the mode actually changed.
     */
    boolean resetLoginMode(){
        if (loginMode == R.string.login_option_fb) {
            return false;
        }
        loginMode = R.string.login_option_fb;
        renderViewElementsByLoginMode();
        return true;
    }

    /**
     * Sets each view's visibility from loginMode alone. For example, email_signup shows the email
     * block, terms agreement, password field and sign-up button, and hides the avatar, Facebook
     * button, login button and forgot controls. onCreateView must have filled the static views
     * first.
     */
    private static void renderViewElementsByLoginMode(){
        avatarBlock.setVisibility(loginMode == R.string.login_option_fb ? View.VISIBLE : View.GONE);

        emailCommonBlock.setVisibility(loginMode == R.string.login_option_fb ? View.GONE : View.VISIBLE);
        // The terms agreement shows only in Facebook and sign-up modes.
        agreeBlock.setVisibility(
                loginMode == R.string.login_option_email_login ||
                        loginMode == R.string.login_option_forgot_password
                ? View.GONE : View.VISIBLE);
        fbButton.setVisibility(loginMode == R.string.login_option_fb ? View.VISIBLE : View.GONE);
        signUpButton.setVisibility(
                loginMode == R.string.login_option_email_signup ? View.VISIBLE : View.GONE);
        loginButton.setVisibility(
                loginMode == R.string.login_option_email_login ? View.VISIBLE : View.GONE);
        // The password field hides only in forgot-password mode, because the reset request reads
        // just the email.
        passwordField.setVisibility(
                loginMode == R.string.login_option_forgot_password
                        ? View.GONE : View.VISIBLE);
        forgotButton.setVisibility(
                loginMode == R.string.login_option_forgot_password ? View.VISIBLE : View.GONE);
        forgotText.setVisibility(
                loginMode == R.string.login_option_forgot_password ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view or no
     * InputMethodManager, it returns without doing anything.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view == null || imm == null){
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Email/password login validates both fields, hides the keyboard, starts progress with no
     * message and posts the request. Each reply then ends in onLoginSuccess or onLoginFail, unless
     * the listener is already gone.
     */
    private void submit() {
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.signup_enter_name_and_pass, Toast.LENGTH_LONG).show();
            return;
        }
        closeKeyboard();
        SCSService service = new SCSService(Objects.requireNonNull(getActivity()));
        onLoginListener.onLoginStart(null);
        service.login(email, password)
                .enqueue(new Callback<SCSResponse<User>>() {
            @Override
            public void onResponse(Call<SCSResponse<User>> call, Response<SCSResponse<User>> response) {
                if (onLoginListener == null) return; // detached while the call was in flight
                if (response.isSuccessful()) {
                    SCSResponse<User> loginResponse = response.body();
                    // A 2xx reply still carries an app-level error code in its body; 0 means
                    // success, and its data is the logged-in User.
                    switch (loginResponse.getErrorCode()) {
                        case 0:
                            // The password field is cleared both after success and after a
                            // credentials failure; other server errors keep it.
                            passwordField.setText("");
                            onLoginListener.onLoginSuccess(loginResponse.getData(), null);
                            break;
                        case SCSException.AUTHENTICATION_FAILED:
                            Toast.makeText(getActivity(), R.string.login_fail_credentials, Toast.LENGTH_LONG).show();
                            passwordField.setText("");
                            onLoginListener.onLoginFail();
                            break;
                        default:
                            // another error
                            String errorMessage = TextUtils.isEmpty(loginResponse.getErrorMessage()) ?
                                    "Error from server." : loginResponse.getErrorMessage();
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                            onLoginListener.onLoginFail();
                    }
                } else {
                    // A non-2xx status has no parsed body to read, so a fixed message is shown
                    // instead.
                    Toast.makeText(getActivity(), "Error from server.", Toast.LENGTH_LONG).show();
                    onLoginListener.onLoginFail();
                }
            }

            @Override
            public void onFailure(Call<SCSResponse<User>> call, Throwable t) {
                if (onLoginListener == null) return;
                Log.e(TAG, "Problem logging in: " + t.getMessage(), t);
                onLoginListener.onLoginFail();
            }
        });
    }

    /**
     * Handles the server's answer to a Facebook login. Code 0 reports analytics and passes the
     * User to the listener. NO_SUCH_USER reports analytics and starts profile fetching for
     * registration. Any other code, or an HTTP failure, shows a toast and ends progress.
     */
    private Callback<SCSResponse<User>> loginWithFacebookCallback = new Callback<SCSResponse<User>>() {
        @Override
        public void onResponse(Call<SCSResponse<User>> call, Response<SCSResponse<User>> response) {
            if (onLoginListener == null) return; // detached while the call was in flight
            SCSResponse<User> loginResponse = response.body();
            if (response.isSuccessful() && response.body().getErrorCode() == 0) {
                Analytics.reportEventToGa(getActivity(), "login with facebook");
                User user = response.body().getData();
                onLoginListener.onLoginSuccess(user, null);

            } else if (response.isSuccessful() && response.body().getErrorCode() == SCSException.NO_SUCH_USER) {
                Analytics.reportEventToGa(getActivity(), "login with facebook - not registered");
                // Progress is left running here; getProfileFromFacebook starts it again and
                // facebookProfileCallback ends it.
                getProfileFromFacebook();

            } else if (response.isSuccessful()) {
                // Logs the app error code and message together with the HTTP details before
                // showing the server's message.
                Log.e(TAG, "Error code when logging in "
                        + loginResponse.getErrorCode() + ": "
                        + loginResponse.getErrorMessage() + " :: "
                        + response.message() + " == " + response.errorBody() + " // " + response.raw()
                );
                Toast.makeText(getActivity(), "Error from server: " + loginResponse.getErrorMessage(), Toast.LENGTH_SHORT).show();
                onLoginListener.onLoginFail();
            } else {
                // An HTTP failure shows the status message, for example "Error from server: Not
                // Found".
                Toast.makeText(getActivity(), "Error from server: " + response.message(), Toast.LENGTH_SHORT).show();
                onLoginListener.onLoginFail();
            }
        }

        @Override
        public void onFailure(Call<SCSResponse<User>> call, Throwable t) {
            if (onLoginListener == null) return;
            Log.e(TAG, "Error when doing fb login request: " + t.getLocalizedMessage(), t);
            Toast.makeText(getActivity(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            onLoginListener.onLoginFail();
        }
    };

    /**
     * Starts progress and sends the Facebook id, token and email to the server;
     * loginWithFacebookCallback receives the reply.
     */
    private void loginWithFacebook(String userId, String accessToken, String email) {
        onLoginListener.onLoginStart(null);
        new SCSService(Objects.requireNonNull(getActivity())).loginWithFacebook(userId, accessToken, email)
                .enqueue(loginWithFacebookCallback);
    }

    /**
     * Registers facebookProfileCallback on the same CallbackManager that onActivityResult feeds,
     * then requests only public_profile; the result comes back through onActivityResult.
     */
    private void getProfileFromFacebook() {
        onLoginListener.onLoginStart(null);
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager, facebookProfileCallback);
        loginManager.logInWithReadPermissions(this, Collections.singletonList("public_profile"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // OnLoginInteractionListener.
        onLoginListener = (OnLoginInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once the listener is null, in-flight server callbacks return early instead of reporting
        // to a detached host.
        onLoginListener = null;
    }

    /**
     * Lists the modes other than the current one; picking one sets the shared static loginMode and
     * re-renders the login views.
     */
    public static class OtherLoginMethodDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // A new list is built for each dialog, so item positions always match the labels
                // this dialog shows.
                currentLoginOptions = new ArrayList<>();
                // Sized 3 because, when loginMode holds one of the four ids, exactly one is
                // skipped below. In Facebook mode, for example, the items are email login, sign-up
                // and forgot password.
                CharSequence[] options = new CharSequence[3];

                // offer every login option except the current one
                if (loginMode != R.string.login_option_email_login) {
                    currentLoginOptions.add(R.string.login_option_email_login);
                }
                if (loginMode != R.string.login_option_fb) {
                    currentLoginOptions.add(R.string.login_option_fb);
                }
                if (loginMode != R.string.login_option_email_signup) {
                    currentLoginOptions.add(R.string.login_option_email_signup);
                }
                if (loginMode != R.string.login_option_forgot_password) {
                    currentLoginOptions.add(R.string.login_option_forgot_password);
                }
                // Loops to the array's length, so currentLoginOptions must hold at least three
                // entries here.
                for (int i = 0, currentLoginOptionsSize = options.length; i < currentLoginOptionsSize; i++) {
                    Integer option = currentLoginOptions.get(i);
                    options[i] = getResources().getString(option);
                }
                // optionNumber indexes the same list the labels came from, so the chosen item maps
                // directly back to its mode id.
                builder.setItems(options, (DialogInterface dialog, int optionNumber) -> {
                    loginMode = currentLoginOptions.get(optionNumber);
                    renderViewElementsByLoginMode();
                })
                .setNegativeButton(R.string.cancel, (DialogInterface dialog, int whichButton) -> {
                    //no-op
                });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }
}
