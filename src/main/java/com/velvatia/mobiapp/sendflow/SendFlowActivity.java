/*
 * Runs a step-by-step wizard for one captured photo or video before queueing it for upload.
 * onCreate first finds the media file from PhotoMeta, using the file path or else a content URI.
 * It then builds the Photo and the ordered list of step names, or restores both and the current
 * index from saved state, and shows the step at currentStep. Each step is either a fragment
 * swapped into sendFlowFrame or ModelReleaseActivity started for a result. The fragments write
 * their edits through the OnPhotoMetaChangeListener callbacks and call moveToNextStep, which
 * advances currentStep or, past the last step, hands the photo to UploadQueue and finishes.
 * currentStep and sendFlowSteps are shared by onCreate, loadStep, onBackPressed, moveToNextStep
 * and isLastStep.
 */
package com.velvatia.mobiapp.sendflow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velvatia.mobiapp.CameraLauncherActivity;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.UploadQueue;
import com.velvatia.mobiapp.listeners.OnPhotoMetaChangeListener;
import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.model.PhotoMeta;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.mobiapp.modelrelease.ModelReleaseActivity;
import com.velvatia.util.Analytics;
import com.velvatia.util.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SendFlowActivity extends FragmentActivity implements
        OnPhotoMetaChangeListener {
    private static final String TAG = SendFlowActivity.class.getCanonicalName();
    /**
     * Ordered step names. loadStep knows "description", "price", "category" and "modelrelease";
     * any other name makes it finish the activity.
     */
    private ArrayList<String> sendFlowSteps;

    public Photo photo;
    /**
     * Request code that onActivityResult uses to recognise the model release result.
     */
    private static final int MODEL_RELEASE_REQUEST = 301;

    /**
     * Index into sendFlowSteps of the step being shown; it is saved and restored under the "step"
     * key.
     */
    private int currentStep = 0;

    /**
     * Created lazily by reportToGa on the first screen report and reused afterwards.
     */
    private Tracker tracker;

    /**
     * Created once in each onCreate and reused by loadStep, so revisiting a step swaps in the same
     * fragment instance.
     */
    private SendFlowCategoryFragment sendFlowCategoryFragment;
    private SendFlowDescriptionFragment sendFlowDescriptionFragment;
    private SendFlowPriceFragment sendFlowPriceFragment;

    /**
     * Preview bitmap read by SendFlowDescriptionFragment; it is set only when the steps include
     * "description".
     */
    public Bitmap thumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        setContentView(R.layout.activity_send_flow);
        // Parsed from the launching intent on every creation, because the thumbnail choice below
        // reads isImage() even when state is restored.
        PhotoMeta photoMeta = PhotoMeta.fromIntentExtras(data, this);

        sendFlowDescriptionFragment = new SendFlowDescriptionFragment();
        sendFlowPriceFragment = new SendFlowPriceFragment();
        sendFlowCategoryFragment = new SendFlowCategoryFragment();

        // A fresh launch locates the media file; a recreation rebuilds the Photo from the values
        // written in onSaveInstanceState.
        if (savedInstanceState == null) {
            File photoFile = null;
            if(! TextUtils.isEmpty(photoMeta.getFilePath())) {
                photoFile = new File(photoMeta.getFilePath());
            }

            // Falls back to the content URI when the path is empty or names no existing file.
            if(photoFile == null || ! photoFile.exists()) {
                Log.e(TAG, "No photo file in given path " + (photoFile == null ? null : photoFile.getAbsolutePath()));
                Uri photoFileUri = photoMeta.getFileUri();
                if (photoFileUri != null) {
                    String path = null;
                    // The lowercased URI string picks the lookup: a URI containing "image" uses
                    // the image resolver, otherwise one containing "video" uses the video
                    // resolver. If neither matches, or the lookup returns null, the raw URI string
                    // is used as the path.
                    String url = photoFileUri.toString().toLowerCase();
                    if (url.contains("image")) {
                        path = Media.getRealPathForImageFromURI(this, photoFileUri);
                    } else if (url.contains("video")) {
                        path = Media.getRealPathForVideoFromURI(this, photoFileUri);
                    }
                    path = path == null ? photoFileUri.toString() : path;
                    photoFile = new File(path);
                } else {
                    Log.e(TAG, "No fileUri or filePath in photo meta.");

                    Toast.makeText(
                            this,
                            "ERROR: Ext. camera returned no photo!",
                            Toast.LENGTH_LONG).show();
                    // With neither a path nor a URI there is nothing to send, so the caller gets
                    // the cancel code and no steps run.
                    setResult(CameraLauncherActivity.RESULT_SEND_CANCELLED_CODE);
                    finish();
                    return;
                }
            }

            sendFlowSteps = photoMeta.getSendFlowSteps();
            // Task photos keep exactly the steps given in PhotoMeta, even when there are none.
            // Other photos get description, price and category when no steps are given.
            if (photoMeta.isTask()) {
                photo = new Photo(this, photoMeta, photoFile);
            } else {
                photo = new Photo(this, photoFile);
                if (sendFlowSteps.size() == 0) {
                    // add extra steps if there is no sendForm
                    sendFlowSteps.add("description");
                    sendFlowSteps.add("price");
                    sendFlowSteps.add("category");
                }
            }
            photo.setMediaType(photoMeta.getMediaType());

        } else {
            // state previously found, use from here
            String photoMetaString = savedInstanceState.getString("photoMetaSerialized");
            if (!TextUtils.isEmpty(photoMetaString)) {
                UploadMeta persistMeta = UploadMeta.deserialize(photoMetaString);

                String filePath = savedInstanceState.getString("filePath");

                sendFlowSteps = savedInstanceState.getStringArrayList("sendFlowSteps");
                currentStep = savedInstanceState.getInt("step");

                // The restored Photo is built from the saved meta and path with the "draft"
                // argument rather than by finding the file again.
                photo = new Photo(this, persistMeta, filePath, "draft");
            }
        }
        // do we even have send forms to show?
        if (sendFlowSteps.size() == 0) {
            // With no steps the photo is queued at once and the activity finishes without showing
            // any screen.
            startUploadService();
            return;
        }
        if(sendFlowSteps.contains("description")) {
            // When isImage() is false, the video branch is used, which also writes a thumbnail
            // file; images use the rotated bitmap.
            thumb = createThumb(!photoMeta.isImage());
        }
        // On recreation a model release step is still open in its own activity, whose result
        // comes back here.
        if (savedInstanceState != null && "modelrelease".equals(sendFlowSteps.get(currentStep))) return;
        // The opening load passes false, so the first step is not put on the fragment back stack.
        loadStep(false);
    }

    /**
     * Returns null when the video thumbnail cannot be made, and only a non-null video thumbnail is
     * saved to disk.
     */
    private Bitmap createThumb(boolean createFromVideo) {
        if (createFromVideo) {
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(photo.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumb != null) {
                saveThumb(thumb, photo.getThumbPath(photo.getAbsolutePath()));
            }
            return thumb;
        } else {
            return photo.getRotatedBitmap();
        }
    }

    @Override
    public void onBackPressed() {
        // The index is lowered before super pops the fragment, so it tracks the step being
        // returned to. For example, with steps [description, modelrelease, price] and index 2, it
        // moves to 1, skips the release to 0, and the clamp keeps it valid when back leaves the
        // first step.
        currentStep--;
        // A model release step has no fragment, so back also passes over it.
        if (currentStep >= 0 && "modelrelease".equals(sendFlowSteps.get(currentStep))) currentStep--;
        if (currentStep < 0) {
            currentStep = 0;
        }

        // super pops the fragment back stack when it has an entry and otherwise finishes the
        // activity.
        super.onBackPressed();
    }

    public void moveToNextStep() {
        // At the last index the photo is queued instead of loading another step. For example, with
        // three steps, a call at index 2 uploads.
        if (currentStep >= sendFlowSteps.size() - 1) {
            startUploadService();
            return;
        }
        // Because the move from index 0 to 1 is not stacked, back from step 1 has nothing to pop
        // and leaves the activity.
        currentStep++;
        loadStep(currentStep > 1); // steps 0 and 1 are not added to the back stack
    }

    private void startUploadService() {
        // The photo is handed over with all edits collected so far, then the activity closes.
        UploadQueue.get(this).addPhoto(photo);

        Toast.makeText(this, R.string.upload_queued, Toast.LENGTH_LONG).show();
        finish();
    }

    private void loadStep(boolean replace) {
        // are there even any steps?
        if (sendFlowSteps.size() == 0) {
            return;
        }

        String formstep = sendFlowSteps.get(currentStep);

        // Model release runs outside the fragment frame. Its result comes back through
        // onActivityResult, which stores the releases and advances.
        if ("modelrelease".equals(formstep)) {
            // ModelRelease works with a different interface, launched as
            // intent. Instead of photometa, I send path information.
            reportToGa("send flow: " + formstep);

            Intent modelReleaseIntent = new Intent(this,
                    ModelReleaseActivity.class);
            modelReleaseIntent.putExtra("absolutePath", photo.getAbsolutePath());
            startActivityForResult(modelReleaseIntent, MODEL_RELEASE_REQUEST);

        } else {
            // The four animations give forward steps and back pops opposite slide directions.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left, R.animator.enter_from_left, R.animator.exit_to_right);

            if (replace) {
                // do not add all the steps to backstack, it looks odd
                transaction.addToBackStack(formstep);
            }

            switch (formstep) {
                case "description":
                    transaction.replace(R.id.sendFlowFrame, sendFlowDescriptionFragment);
                    break;
                case "price":
                    transaction.replace(R.id.sendFlowFrame, sendFlowPriceFragment);
                    break;
                case "category":
                    // The tag lets CategoryListFragment find this fragment's view to enable its
                    // send button.
                    transaction.replace(R.id.sendFlowFrame, sendFlowCategoryFragment, "CATEGORY_FRAGMENT");
                    break;
                // An unknown step name ends the flow without queueing the upload.
                default:
                    Log.w(TAG, "Invalid send flow step, finishing: " + formstep);
                    finish();
                    return;
            }
            reportToGa("send flow: " + formstep);

            // commitAllowingStateLoss lets the step change go ahead even after state has been
            // saved, for example when a model release result arrives. That change can be lost if
            // the activity is then recreated.
            transaction.commitAllowingStateLoss();
        }
    }

    private void reportToGa(String name) {
        // The tracker is built once, with advertising-ID collection turned off, and reused for
        // later screens.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(false);
        }
        if( tracker != null ) {
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Only Float and String values become JSON properties; values of any other type in the bundle
     * are dropped.
     */
    private JsonObject convertModelReleaseBundleToJSON(Bundle modelReleaseBundle) {
        JsonObject data = new JsonObject();

        Set<String> keys = modelReleaseBundle.keySet();
        for (String key : keys) {
            Object value = modelReleaseBundle.get(key);
            if( value instanceof Float ) {
                data.addProperty(key, (Float) value);
            }
            if( value instanceof String ) {
                data.addProperty(key, modelReleaseBundle.getString(key) );
            }

        }

        return data;
    }

    /**
     * Each nested Bundle becomes one JSON object in the array; the outer keys are discarded and
     * non-bundle entries skipped.
     */
    private JsonArray convertModelReleasesBundleToJSON(Bundle modelReleasesBundle) {
        JsonArray modelReleases = new JsonArray();

        Set<String> keys = modelReleasesBundle.keySet();
        for( String key : keys ) {
            Bundle modelReleaseBundle = modelReleasesBundle.getBundle(key);
            if( modelReleaseBundle != null ) {
                modelReleases.add(convertModelReleaseBundleToJSON(modelReleaseBundle));
            }
        }

        return modelReleases;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnedIntent) {

        // Any cancelled result, whatever the request, ends the send flow without queueing the
        // photo.
        if (resultCode == RESULT_CANCELED) {
            //user hit back. We'll quit to gallery for now.
            if (requestCode == MODEL_RELEASE_REQUEST) {
                Analytics.reportEventToGa(this, "cancel model request");
            }
            finish();
            return;
        }
        else if (resultCode == RESULT_OK && requestCode == MODEL_RELEASE_REQUEST) {

            // The releases are stored on the photo before advancing, so an upload started by
            // moveToNextStep already includes them.
            Bundle modelReleasesBundle = returnedIntent.getBundleExtra("modelReleases");
            photo.setModelReleases(convertModelReleasesBundleToJSON(modelReleasesBundle));

            moveToNextStep();
        } else {
            super.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 90 into the app's external files directory. The file is
     * named after targetThumbPath with its last extension replaced by ".thumb", so "/x/clip.mp4"
     * gives "clip.thumb". Nothing is written when there is no dot after index 0, and write errors
     * are logged, not thrown.
     */
    public void saveThumb(Bitmap bitmap, String targetThumbPath) {
        // create thumb file after getting the video thumb
        int lastpoint = targetThumbPath.lastIndexOf(".");
        if (lastpoint > 0) {
            targetThumbPath = targetThumbPath.substring(0, lastpoint) + ".thumb";

            String thumbFilename = new File(targetThumbPath).getName();
            File thumbFile = new File(getExternalFilesDir(null), thumbFilename);

            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(thumbFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            } catch (Exception e) {
                Log.e(TAG, "Caught error saving thumb", e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) { }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four keys are exactly what the restore branch of onCreate reads back.
        outState.putString("photoMetaSerialized", photo.serializeMeta());
        outState.putStringArrayList("sendFlowSteps", sendFlowSteps);
        outState.putInt("step", currentStep);
        outState.putString("filePath", photo.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    /**
     * The fragments' callbacks write straight into the shared Photo that startUploadService later
     * queues.
     */
    @Override
    public void onChangeDescription(String description) {
        photo.setDescription(description);
    }

    @Override
    public void onChangeRating(String rating) {
        photo.setRating(rating);
    }

    @Override
    public void onChangeCategories(List<Integer> categories) {
        photo.setCategories(categories);
    }

    /**
     * Fragments call this while building their view to relabel their button with the send text on
     * the final step.
     */
    @Override
    public boolean isLastStep() {
        return currentStep == sendFlowSteps.size() - 1;
    }

}
