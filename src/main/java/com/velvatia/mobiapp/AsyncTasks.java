/*
 * Static helpers that start asynchronous Retrofit calls through a new SCSService and handle each
 * reply in a callback; every method is void, so results reach callers only through stored state or
 * the host activity. Countries and parameters are cached as JSON text in the private shared
 * preferences named PREFS_SPACE, and an existing key skips the request (for parameters, unless
 * forced). Account status copies the server's email-verified flag into the saved User and logs out
 * a MainActivity host on authentication failure. The logo fetch decodes an image body into a
 * Bitmap, gives it to a MainActivity and then loads the URL. Failures are logged, never thrown.
 */
package com.velvatia.mobiapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.velvatia.mobiapp.model.Countries;
import com.velvatia.mobiapp.model.Parameters;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSException;
import com.velvatia.protocol.SCSResponse;
import com.velvatia.protocol.SCSService;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AsyncTasks {
	/**
	 * Preference keys under PREFS_SPACE: countries are stored as the Gson JSON of the country
	 * list, categories and ratings as the text of their JsonArray.
	 */
	public final static String COUNTRIES_KEY="com.velvatia.Countries";
	public final static String CATEGORIES_KEY="com.velvatia.Categories";
	public final static String RATINGS_KEY="com.velvatia.Ratings";

	final public static String PREFS_SPACE="com.velvatia.prefs";
	private static final String TAG = AsyncTasks.class.getCanonicalName();

	/**
	 * Downloads the country list at most once per stored key: if COUNTRIES_KEY already exists the
	 * request is not made, so this method never refreshes a stored list.
	 */
	static void fetchCountries(final Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_SPACE, Context.MODE_PRIVATE);
		if (sp.contains(COUNTRIES_KEY))
			return;

		SCSService service = new SCSService(context);
		service.fetchCountries().enqueue(new Callback<SCSResponse<Countries>>() {

			@Override
			public void onResponse(Call<SCSResponse<Countries>> call, Response<SCSResponse<Countries>> response) {
				SCSResponse<Countries> scsResponse = response.body();
				if (response.isSuccessful() && scsResponse != null && !scsResponse.hasErrors()) {
					Countries countries = scsResponse.getData();
					Gson g = new Gson();
					SharedPreferences sp = context.getSharedPreferences(PREFS_SPACE, Context.MODE_PRIVATE);
					// apply() writes asynchronously, and this callback runs after fetchCountries
					// has returned, so a caller cannot expect the key to exist right after the
					// call.
					sp.edit().putString(COUNTRIES_KEY, g.toJson(countries.getCountries())).apply();
				}
				else {
					// A non-2xx reply has no parsed body, so the HTTP status message is logged in
					// place of the server's error message.
					Log.e(TAG,"Error from server when getting countries: "+(scsResponse != null ? scsResponse.getErrorMessage() : response.message()));
					return;
				}
			}

			@Override
			public void onFailure(Call<SCSResponse<Countries>> call, Throwable t) {
				Log.e(TAG,"Error requesting countries: "+t.getMessage(), t);
			}
		});
	}

	/**
	 * With force set the request is made even when data is stored; only CATEGORIES_KEY is checked,
	 * although RATINGS_KEY is written by the same callback.
	 */
	static void fetchParameters(final Context context, boolean force) {
		final SharedPreferences sp = context.getSharedPreferences(PREFS_SPACE, Context.MODE_PRIVATE);
		if (sp.contains(CATEGORIES_KEY) && !force)
			return;

		SCSService service = new SCSService(context);
		service.fetchParameters().enqueue(new Callback<SCSResponse<Parameters>>() {
			@Override
			public void onResponse(Call<SCSResponse<Parameters>> call, Response<SCSResponse<Parameters>> response) {
				SCSResponse<Parameters> scsResponse = response.body();
				if (response.isSuccessful() && scsResponse != null && !scsResponse.hasErrors()) {
					JsonArray categories = scsResponse.getData().getCategories();
					JsonArray ratings = scsResponse.getData().getRatings();

					// Categories and ratings written here both come from one response, so the two
					// stored values match each other.
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(CATEGORIES_KEY, categories.toString()).apply();
					editor.putString(RATINGS_KEY, ratings.toString()).apply();
				}
				else {
					Log.e(TAG,"Error from server when getting params: "+(scsResponse != null ? scsResponse.getErrorMessage() : response.message()));
					return;
				}
			}

			@Override
			public void onFailure(Call<SCSResponse<Parameters>> call, Throwable t) {
				Log.e(TAG,"Error requesting params: "+t.getMessage(), t);
			}
		});
	}

	/**
	 * Updates only the email-verified flag of the locally stored User from the server's account
	 * data and saves the User back.
	 */
	public static void accountStatus(Context context) {
		new SCSService(context).accountStatus().enqueue(new Callback<SCSResponse<User>>() {
			@Override
			public void onResponse(Call<SCSResponse<User>> call, Response<SCSResponse<User>> response) {
				SCSResponse<User> scsResponse = response.body();
				if (response.isSuccessful() && scsResponse != null && !scsResponse.hasErrors()) {
					User u = User.get(context);
					if (u == null) return; // logged out while the call was in flight
					u.setEmailVerified(scsResponse.getData().getEmailVerified());
					u.save(context);
				} else {
					// AUTHENTICATION_FAILED triggers a logout only when the context is a MainActivity.
					// With any other context the error is only logged.
					if (scsResponse == null) {
						Log.e(TAG, "Error from server when getting account: " + response.message());
						return;
					}
					// After the logout is started the error code and message are still logged
					// below.
					if (scsResponse.getErrorCode() == SCSException.AUTHENTICATION_FAILED && context instanceof MainActivity) {
						((MainActivity) context).onLogoutInteraction();
					}
					Log.e(TAG, "Error " + scsResponse.getErrorCode() + " from server when getting account: "
							+ scsResponse.getErrorMessage());
					return;
				}
			}

			@Override
			public void onFailure(Call<SCSResponse<User>> call, Throwable t) {
				Log.e(TAG, "Error requesting params: " + t.getMessage(), t);
			}
		});
	}

	/**
	 * Asks the server to send the verification mail; the outcome is only logged, so the user gets
	 * no confirmation from this method.
	 */
	static void sendVerificationMail(Context context) {
		SCSService service = new SCSService(context);
		service.sendVerificationMail().enqueue(new Callback<SCSResponse>() {
			@Override
			public void onResponse(Call<SCSResponse> call, Response<SCSResponse> response) {
				if (!response.isSuccessful() || response.body() == null || response.body().hasErrors()) {
					Log.e(TAG, "Error from server when sending verification mail: "
							+ (response.body() != null ? response.body().getErrorMessage() : response.message()));
				}
			}

			@Override
			public void onFailure(Call<SCSResponse> call, Throwable t) {
				Log.e(TAG, "Error requesting verification mail: " + t.getMessage(), t);
			}
		});
	}

	/**
	 * Downloads the named image and, only when the context is a MainActivity and decoding produced
	 * a bitmap, sets it as the media logo and then loads url through webViewClient; in every other
	 * case the URL is not loaded here.
	 */
	static void fetchTitleLogoAndPassToMainActivity(final Context context,
													final String imageName,
													final ScoopWebViewClient webViewClient,
													final String url) {
		SCSService service = new SCSService(context);
		service.fetchImage(imageName).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.body() == null) {
					Log.w(TAG, "Could not get logo from " + imageName);
					return;
				}
				Bitmap titleLogo = null;
				try {
					InputStream inputStream = response.body().byteStream();
					// decodeStream returns null for data it cannot decode, which sends control to
					// the else branch below.
					titleLogo = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
				} catch (IOException ex) {
					Log.w(TAG, "Could not download image: "+ex.toString());
				}
				if (context instanceof MainActivity && titleLogo != null) {
					((MainActivity) context).setMediaLogo(titleLogo, url);
					webViewClient.loadUrl(url);
				} else {
					// This is also logged when the context is a MainActivity but the bitmap is
					// null.
					Log.w(TAG, "Context is not MainActivity; logo not set.");
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.w(TAG, "Could not download logo to show: " + t.getLocalizedMessage());
			}
		});
	}
}
