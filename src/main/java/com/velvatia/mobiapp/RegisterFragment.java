/*
 * Collects the name, phone and country needed to finish a registration and sends them to the
 * server with an email plus either a password or a Facebook name, id and access token. newInstance
 * stores those values in the arguments bundle, and onCreate reads them back into fields.
 * onCreateView wires the views and builds the country picker from a JSON list kept in shared
 * preferences. Choosing a country enables submit. Submitting enqueues an asynchronous register
 * call whose callback reports back through the host's OnLoginInteractionListener.
 */
package com.velvatia.mobiapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velvatia.mobiapp.listeners.OnLoginInteractionListener;
import com.velvatia.mobiapp.model.Country;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSResponse;
import com.velvatia.protocol.SCSService;
import com.velvatia.util.Analytics;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen where the user completes the registration data by entering name, phone and country.
 * The email and, depending on the registration type, the password or the name, Facebook id
 * and access token are passed as arguments.
 * <p>
 * In case of success:
 * - pops out of the fragment and notifies the login listener
 * In case of failure:
 * - shows a toast message, without exiting the registration screen.
 * <p>
 * Use newInstance[...] to instantiate new instances of this fragment.
 */
public class RegisterFragment extends Fragment {

  private static final String TAG = "RegisterFragment";

  /**
   * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
   */
  private static final String NAME = "registerFragment.name";
  private static final String EMAIL = "registerFragment.email";
  private static final String FACEBOOK_ID = "registerFragment.fbid";
  private static final String ACCESS_TOKEN = "registerFragment.accessToken";
  private static final String PASSWORD = "registerFragment.password";

  private OnLoginInteractionListener loginListener;
  private EditText phoneField;
  private EditText nameField;
  private Button countryButton;
  private Button submitButton;
  private AlertDialog countryDialog;

  private List<String> countryCodes;
  /**
   * Index into both countryCodes and the dialog's name list, which are built in the same order.
   * The value -1 means no country has been chosen, so the dialog opens with nothing checked and
   * validate keeps submit disabled.
   */
  private int selectedCountry = -1;

  // Registration data
  private String name, email, password, accessToken, facebookId;


  /**
   * Email and password registration; the Facebook fields are passed as null, so their keys never
   * reach the bundle.
   */
  static RegisterFragment newInstance(final String email, final String password) {
    return newInstance(email, password, null, null, null);
  }

  /**
   * Facebook registration with no password; the name given here prefills the name field in
   * onCreateView.
   */
  static RegisterFragment newInstance(final String email, final String name,
                                      final String facebookId, final String accessToken) {
    return newInstance(email, null, name, facebookId, accessToken);
  }

  /**
   * A key is written only when its value is non-empty, so an empty password such as "" has no key
   * and reads back as null in onCreate.
   */
  private static RegisterFragment newInstance(final String email, final String password,
                                              final String name, final String facebookId,
                                              final String accessToken) {
    RegisterFragment fragment = new RegisterFragment();

    Bundle args = new Bundle();
    args.putString(EMAIL, email);

    if (!TextUtils.isEmpty(password)) {
      args.putString(PASSWORD, password);
    }

    if (!TextUtils.isEmpty(name)) {
      args.putString(NAME, name);
    }

    if (!TextUtils.isEmpty(facebookId)) {
      args.putString(FACEBOOK_ID, facebookId);
    }

    if (!TextUtils.isEmpty(accessToken)) {
      args.putString(ACCESS_TOKEN, accessToken);
    }

    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Arguments are null only when the fragment was built without newInstance; the registration
    // fields then stay null.
    Bundle args = getArguments();
    if (args != null) {
      email = args.getString(EMAIL);
      password = args.getString(PASSWORD);
      name = args.getString(NAME);
      accessToken = args.getString(ACCESS_TOKEN);
      facebookId = args.getString(FACEBOOK_ID);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_register, container, false);
    phoneField = view.findViewById(R.id.phone);
    nameField = view.findViewById(R.id.name);
    countryButton = view.findViewById(R.id.countrySelector);
    submitButton = view.findViewById(R.id.sendSignupButton);
    // submitListener is a field initializer, so it already exists when the view is created.
    submitButton.setOnClickListener(submitListener);

    // Fill the countries list into the selection dialog
    fillCountriesList();

    if (name != null) {
      nameField.setText(name);
    }

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement OnLoginInteractionListener; otherwise this cast throws
    // ClassCastException at attach time.
    loginListener = (OnLoginInteractionListener) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so that a register callback arriving after detach returns early instead of calling a
    // host that is gone.
    loginListener = null;
  }

  //
  // SUBMIT REGISTRATION
  //

  private View.OnClickListener submitListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Every path below then ends in onLoginSuccess or onLoginFail, unless the fragment detached
      // first.
      loginListener.onLoginStart(getString(R.string.signup_submitting));
      // Turns the chosen list index into its country code; for example, index 3 gives the fourth
      // code parsed from the stored JSON.
      final String countryCode = countryCodes.get(selectedCountry);
      String phone = phoneField.getText().toString();
      // Reads the field's current text, so a Facebook name that the user edited is sent in its
      // edited form.
      final String name = nameField.getText().toString();

      final FragmentActivity activity = getActivity();
      new SCSService(Objects.requireNonNull(activity))
          .register(new User(email, name, phone, countryCode, password, facebookId, accessToken))
          .enqueue(new Callback<SCSResponse<User>>() {
            @Override
            public void onResponse(Call<SCSResponse<User>> call,
                                   Response<SCSResponse<User>> response) {
              if (loginListener == null) return; // detached while the call was in flight
              // Retrofit returns a null body for an unsuccessful HTTP response, and that case is
              // handled below as "Server error.".
              final SCSResponse<User> callResponse = response.body();

              if (callResponse != null && !callResponse.hasErrors()) {
                Analytics.reportEventToGa(activity, "registered account");
                // The back stack is popped before the listener is told of success.
                Objects.requireNonNull(getFragmentManager()).popBackStack();

                loginListener.onLoginSuccess(callResponse.getData(), null);
              } else {
                String errorString;
                if (callResponse != null) {
                  // A parsed body that flags errors supplies the server's own message for the
                  // toast.
                  errorString = "JSON Error from server: " + callResponse.getErrorMessage();
                } else {
                  errorString = "Server error.";
                }

                Toast.makeText(activity, errorString, Toast.LENGTH_SHORT).show();
                loginListener.onLoginFail();
              }
            }

            @Override
            public void onFailure(Call<SCSResponse<User>> call, Throwable t) {
              if (loginListener == null) return;
              // Network or response-parsing failures are only logged; no toast is shown here,
              // unlike the error branch of onResponse.
              Log.e(TAG, "Error creating user object from /register Server response.", t);
              loginListener.onLoginFail();
            }
          });
    }
  };

  /**
   * Submit is enabled only after the dialog has set a country index of 0 or more.
   */
  private void validate() {
    if (selectedCountry < 0) {
      submitButton.setEnabled(false);
    } else {
      submitButton.setEnabled(true);
    }
  }

  //
  // COUNTRY LIST
  //

  private void fillCountriesList() {
    FragmentActivity activity = getActivity();
    // When the fragment is not attached, nothing is built and countryCodes stays null.
    if (activity == null) return;

    try {
      SharedPreferences prefs = activity.getSharedPreferences(
          AsyncTasks.PREFS_SPACE, Context.MODE_PRIVATE
      );
      // AsyncTasks stores the country list under this key; when it is absent, the button gets no
      // dialog.
      String jsonString = prefs.getString(AsyncTasks.COUNTRIES_KEY, null);
      if (jsonString == null) {
        Log.e(TAG, "No countries found from shared prefs.");
        return;
      }

      Type collectionType = new TypeToken<List<Country>>() {
      }.getType();
      List<Country> countries = new Gson().fromJson(jsonString, collectionType);
      final List<String> countryNames = new ArrayList<>();

      // Rebuilt on every call and filled in step with countryNames, so the same index finds a
      // country's name and its code.
      countryCodes = new ArrayList<>();


      for (Country c : countries) {
        countryNames.add(c.getName());
        countryCodes.add(c.getCode());
      }

      // Create the dialog
      countryDialog = new AlertDialog.Builder(activity)
          .setSingleChoiceItems(
              countryNames.toArray(new String[0]), selectedCountry,
              (dialog, which) -> {
                // which is the tapped row, and it matches the same index in countryCodes.
                countryButton.setText(countryNames.get(which));
                selectedCountry = which;
                validate();
                // A single-choice dialog stays open after a tap, so it is dismissed here
                // explicitly.
                countryDialog.dismiss();
              })
          .setTitle(R.string.signup_countries)
          .create();

      countryButton.setOnClickListener(v -> {
              // Scrolls the list to the current choice before the dialog is shown again.
              countryDialog.getListView().setSelection(selectedCountry);
              countryDialog.show();
            }
      );

    } catch (JsonSyntaxException e) {
      // On malformed JSON the dialog is never created, and the country button keeps no click
      // listener.
      Log.e(TAG, "Could not parse countries JSON from shared prefs", e);
    }
  }

}
