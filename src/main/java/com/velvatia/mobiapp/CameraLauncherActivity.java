/*
 * Activity that launches the system camera for a photo or video, has it write to a file exposed
 * through a FileProvider URI, and then passes the capture with the last known location to
 * SendFlowActivity. The PhotoMeta given to takePhoto is filled in by dispatchTakePictureIntent and
 * createImageFile with path, URI and action, and is kept in the instance state so a result
 * arriving after recreation still finds it. After the send flow returns, the stored photoMetaStr
 * decides whether the web page is told about a contest upload through JavaScript. The camera
 * button fragment is added on login and removed on logout.
 */
package com.velvatia.mobiapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.velvatia.mobiapp.listeners.OnLoginInteractionListener;
import com.velvatia.mobiapp.listeners.OnLogoutInteractionListener;
import com.velvatia.mobiapp.model.PhotoMeta;
import com.velvatia.mobiapp.model.User;
import com.velvatia.mobiapp.sendflow.SendFlowActivity;
import com.velvatia.mobiapp.view.CameraButtonFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraLauncherActivity extends FCMActivity implements OnLoginInteractionListener, OnLogoutInteractionListener {

	/**
	 * Request codes for the camera and the send flow differ so onActivityResult can tell the two
	 * results apart; RESULT_SEND_CANCELLED_CODE is the result code compared against the send
	 * flow's result.
	 */
	public final static int REQUEST_TAKE_PHOTO = 101;
	public final static int REQUEST_PHOTO_SEND_CODE = 201;
	public final static int REQUEST_MODEL_RELEASE_CODE = 301;
	public static final int RESULT_SEND_CANCELLED_CODE = -9;

	/**
	 * Instance-state keys: PHOTO_META_EXTRA holds the JSON text photoMetaStr, PHOTO_META_BUNDLE
	 * the PhotoMeta's intent extras.
	 */
	private final static String PHOTO_META_EXTRA = "com.velvatia.mobiapp.PHOTO_EXTRA";
	private final static String PHOTO_META_BUNDLE = PHOTO_META_EXTRA + ".meta";
	/**
	 * Must match the authority of a FileProvider configured for the app, or getUriForFile throws
	 * IllegalArgumentException.
	 */
	private static final String FILE_PROVIDER_AUTHORITY = "com.velvatia.mobiapp.fileprovider";
	private static final String TAG = CameraLauncherActivity.class.getSimpleName();

	FusedLocationProviderClient fusedLocationClient;
	/**
	 * Refreshed on each resume by requestLastKnownLocation; keeps its previous value, or null,
	 * when no newer location is found, and is copied into the PhotoMeta when a capture succeeds.
	 */
	Location lastKnownLocation;

	PhotoMeta photoMeta;
	/**
	 * JSON text whose uploadMeta.contest flag decides, after the send flow, whether the web page
	 * is notified; saved and restored across recreation.
	 */
	String photoMetaStr;
	ScoopWebViewClient webViewClient;
	ScoopWebViewFragment webViewFragment;

	public final static int RESULT_TYPE_IMAGE = 1;
	public final static int RESULT_TYPE_VIDEO = 2;

    public static final String SNAP_BUTTON_FRAGMENT = "CAMERA_BUTTON";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the webview, default
		webViewFragment = new ScoopWebViewFragment();
		// Client and fragment reference each other: the client is built with the fragment, then
		// the fragment receives the client and this activity.
		webViewClient = new ScoopWebViewClient(webViewFragment, this);
		webViewFragment.setArguments(webViewClient, this);

		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		if (savedInstanceState != null && savedInstanceState.containsKey(PHOTO_META_EXTRA)) {
			photoMetaStr = savedInstanceState.getString(PHOTO_META_EXTRA);
		}
		// The meta the camera was started with, for a result that arrives after recreation.
		if (savedInstanceState != null && savedInstanceState.containsKey(PHOTO_META_BUNDLE)) {
			// The saved bundle is wrapped in an empty Intent because PhotoMeta rebuilds itself
			// from intent extras.
			photoMeta = PhotoMeta.fromIntentExtras(new Intent().putExtras(savedInstanceState.getBundle(PHOTO_META_BUNDLE)), this);
		}
	}

	/**
	 * The meta is stored first because dispatchTakePictureIntent and createImageFile write the
	 * file path, URI and action into this field.
	 */
	public void takePhoto(PhotoMeta meta) {
		photoMeta = meta;
		dispatchTakePictureIntent();
	}

	public void takeScoopPhoto() {
		takePhoto(PhotoMeta.Scoop(this));
	}

	// Sets up the photo file and launches the camera.
	private void dispatchTakePictureIntent() {
		// The meta's image flag picks still or video capture; the same action is recorded in the
		// meta once the file exists.
		String photoAction = photoMeta.isImage() ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE;
		Intent takePictureIntent = new Intent(photoAction);
		// Ensure that there's a camera activity to handle the intent
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (IOException ex) {
				Log.e(TAG, "Could not create photo file for saving. " + ex.getLocalizedMessage());
			}
			// Continue only if the File was successfully created
			if (photoFile == null)
				return;

			// The camera app receives a content URI for the file rather than its filesystem path.
			Uri photoUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, photoFile);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			photoMeta.setFileUri(photoUri);
			photoMeta.setMediaAction(photoAction);
			startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
		}
	}

	@Override
	protected void onResume() {
		// Get location to save later
		requestLastKnownLocation();
		super.onResume();
	}

	/**
	 * Handle the result of the Activity that freed the camera, either
	 * capturing a photo or cancelling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_TAKE_PHOTO) {
			// Camera closed
			if (resultCode == Activity.RESULT_CANCELED) {
				// User canceled
				Log.w(TAG, "Canceled, photo not saved.");
				// Both are cleared so a later send-flow result finds no pending state.
				photoMeta = null;
				photoMetaStr = null;
				return;
			}// if
			// Camera saved photo
			if (resultCode == Activity.RESULT_OK) {
				// May be null if no location has arrived or permission is missing; it is passed on
				// as is.
				photoMeta.setLocation(lastKnownLocation);

				// Go send the photo!
				Intent launchSend = new Intent(CameraLauncherActivity.this, SendFlowActivity.class);
				launchSend.putExtras(photoMeta.toIntentExtras());
				// The imported flag is false for media captured from here.
				launchSend.putExtra("imported", false);
				startActivityForResult(launchSend, REQUEST_PHOTO_SEND_CODE);
			}
			// Result codes other than cancel and OK for the camera request are dropped here
			// without reaching the superclass.
			return;
		}// if photo taken

		if (requestCode == REQUEST_PHOTO_SEND_CODE) {
			// Without stored meta text the result is ignored, and photoMeta is left as it was.
			if (photoMetaStr == null) return;
			boolean contest = false;
			try {
				JSONObject photoMetaJson = new JSONObject(photoMetaStr);
				// Malformed text or a missing uploadMeta object throws JSONException, which leaves
				// contest false and skips the page notification.
				contest = photoMetaJson.getJSONObject("uploadMeta").optBoolean("contest", false);
			} catch (JSONException ignored) { }
			// reset objects
			photoMetaStr = null;
			this.photoMeta = null;
			if (!contest) return; // no need of reload

			try {
				JsonObject json = new JsonObject();
				// Example: a result of -9 sends {"cancelled":true}; any other result code sends
				// {}.
				if (resultCode == RESULT_SEND_CANCELLED_CODE) {
					json.addProperty("cancelled", true);
				}
				// The call is guarded by an in-check, so it runs only when the page's callbacks
				// object defines onSentContestPhoto.
				webViewClient.executeJavascript("if ('onSentContestPhoto' in callbacks) { callbacks.onSentContestPhoto("+json.toString()+"); }");
			} catch (JsonSyntaxException jse) { }
			return;
		}// if photo sent/canceled

		// Any other request code goes to the superclass's handling.
		super.onActivityResult(requestCode, resultCode, data);

	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "velvatia_" + timeStamp + "_";
		// getExternalFilesDir can return null when shared storage is unavailable; createTempFile
		// then uses the system temp directory.
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */);
		// The path is written into photoMeta here, so photoMeta must be set before this method
		// runs.
		photoMeta.setFilePath(image.getAbsolutePath());
		return image;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoMetaStr != null)
			outState.putString(PHOTO_META_EXTRA, photoMetaStr);
		// The meta is saved only once a file URI was assigned, that is, after the camera intent
		// was prepared.
		if (photoMeta != null && photoMeta.getFileUri() != null)
			outState.putBundle(PHOTO_META_BUNDLE, photoMeta.toIntentExtras());
	}

	/**
	 * Looks the web view fragment up by tag rather than using the webViewFragment field, and does
	 * nothing when none is attached.
	 */
	void loadWebView(String url, String js) {
		Fragment webViewFragment = getSupportFragmentManager().findFragmentByTag(ScoopWebViewFragment.WEBKIT_FRAGMENT);
		if (webViewFragment == null) return;
		((ScoopWebViewFragment) webViewFragment).loadView(url, js);
	}

	private void requestLastKnownLocation() {
		// Only coarse location permission is checked; without it nothing is requested and
		// lastKnownLocation keeps its previous value.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "No permission for location");
			return;
		}
		if (fusedLocationClient == null) {
			Log.e(TAG,"No fused client.");
			return;
		}
		fusedLocationClient.getLastLocation()
				.addOnSuccessListener(this,  location -> {
					if (location != null) {
						lastKnownLocation = location;
                    }
				})
				.addOnFailureListener(failure -> Log.e(TAG, "Failed getting fused location after requested.", failure));
	}

	@Override
	public void onLoginStart(String message) {

	}

	@Override
	public void onLoginSuccess(User user, String pathToLoad) {
        // The camera button appears only after login, replacing the container's content under the
        // tag that logout looks up.
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.camera_button_container, new CameraButtonFragment(), SNAP_BUTTON_FRAGMENT)
                .commit();
		super.onLoginSuccess(user, pathToLoad);
	}

	@Override
	public void onLoginFail() {

	}

	@Override
	public void onLogoutInteraction() {
		super.onLogoutInteraction();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Fragment cameraButton = manager.findFragmentByTag(SNAP_BUTTON_FRAGMENT);
		// Removed only when visible; otherwise the transaction is empty but is still committed.
		if (cameraButton != null && cameraButton.isVisible())
			transaction.remove(cameraButton);
		transaction.commit();
	}

	/**
	 * Maps a mode string to a camera mode constant: "photo" gives 2, "video" gives 3, and null or
	 * any other text gives 1 (both).
	 */
	public static int parseModes(String mode) {
		if ("photo".equals(mode))
			return CAMERA_MODE_IMAGE;
		if ("video".equals(mode))
			return CAMERA_MODE_VIDEO;
		return CAMERA_MODE_BOTH;
	}

	public FusedLocationProviderClient getFusedLocationClient() {
		return fusedLocationClient;
	}

	public static final int CAMERA_MODE_BOTH = 1;
	public static final int CAMERA_MODE_IMAGE = 2;
	public static final int CAMERA_MODE_VIDEO = 3;

}
