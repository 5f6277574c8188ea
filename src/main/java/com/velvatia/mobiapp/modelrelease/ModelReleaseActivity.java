/*
 * Runs a model-release flow for the faces in one photo, whose path arrives in the intent extra
 * "absolutePath" and is first shown on a recognition screen. Adding or selecting a face asks the
 * server for a new release id. When the id arrives, the manual-entry screen opens and the face's
 * bounds, scaled to 0..1 of the image, are stored with that id in a bundle under a sequential key.
 * Fragment callbacks then swap the agreement and signature screens into one container with
 * back-stack entries. Signing marks the face released and either returns to the recognition screen
 * or shows an all-added dialog. Once every face is released, the bundle is returned as the
 * activity result. The fields modelReleaseId and currentFaceIndex carry state from one step to the
 * next, so a face must be selected before the later steps run.
 */
package com.velvatia.mobiapp.modelrelease;

import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;
import com.velvatia.mobiapp.AlreadyHaveThisFaceException;
import com.velvatia.mobiapp.DialogUtils;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.UploadQueue;
import com.velvatia.mobiapp.listeners.FaceRecognitionInteractionListener;
import com.velvatia.mobiapp.model.ModelRelease;
import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.mobiapp.test.MRManualFragment;
import com.velvatia.protocol.SCSResponse;
import com.velvatia.protocol.SCSService;
import com.velvatia.util.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModelReleaseActivity extends AppCompatActivity
        implements ModelReleaseInteractionListener, FaceRecognitionInteractionListener {

    /**
     * Request code for the camera intent; onActivityResult only handles results that carry it
     * together with RESULT_OK.
     */
    private static final int CAPTURE_ID_PHOTO_CODE = 302;
    private static final String TAG = ModelReleaseActivity.class.getCanonicalName();

    /**
     * Each step value names the screen just completed and picks what comes next: instructions
     * launch the camera, identification opens the agreement, agreement opens the signature, and
     * signature releases the face.
     */
    static final int STEP_INSTRUCTIONS = 0;
    static final int STEP_IDENTIFICATION = 1;
    static final int STEP_AGREE = 2;
    static final int STEP_SIGNATURE = 3;

    /**
     * Public, unlike the other steps, so classes outside this package can pass it; it sends the
     * typed id data and then opens the agreement.
     */
    public static final int STEP_IDENTIFICATION_FROM_MANUAL = 4;

    private MRInstructionsFragment instructionsFragment;
    private MRManualFragment manualFragment;
    private MRRecognitionFragment recognitionFragment;
    /**
     * Release currently being filled in, replaced by each reply to newModelRelease and read by the
     * photo metadata, the signature screen, the id map and the manual upload.
     */
    private String modelReleaseId;
    /**
     * Collects the release id of each face when its signature step completes.
     */
    private List<String> modelReleasePacketIds;

    private Photo identificationPhoto;
    /**
     * Index into the recognition fragment's faces, set by onFaceSelected and read later by the
     * manual screen and the signature step.
     */
    private int currentFaceIndex;
    private Tracker t;
    /**
     * Handles the reply to the new-release request sent from onFaceSelected.
     */
    private Callback<SCSResponse<ModelRelease>> newModelReleaseCallback = new Callback<SCSResponse<ModelRelease>>() {
        @Override
        public void onResponse(Call<SCSResponse<ModelRelease>> call,
                               Response<SCSResponse<ModelRelease>> response) {
            SCSResponse<ModelRelease> responseBody = response.body();
            // Success needs an HTTP 2xx, a parsed body and no error inside it. The id is stored
            // before the manual screen is built because that screen records it in the id map.
            if (response.isSuccessful() && responseBody != null && responseBody.noErrors()) {
                ModelReleaseActivity.this.modelReleaseId = responseBody.getData().getModelReleaseId();
                ModelReleaseActivity.this.onManualOrIDSelected(true);
            } else {
                // Prefers the server's own error text and falls back to the HTTP status message
                // when there is no body; any failure ends the whole activity.
                String errorMessage = responseBody != null ? responseBody.getErrorMessage() : response.message();
                Log.e(TAG, "Could not get a new model release id: " + errorMessage);
                runOnUiThread(() -> {
                    Toast.makeText(ModelReleaseActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                });
                ModelReleaseActivity.this.finish();
            }
        }

        @Override
        public void onFailure(Call<SCSResponse<ModelRelease>> call, Throwable t) {
            Log.e(TAG, "Could not request a new model release id: " + t.getMessage());
            runOnUiThread(() -> Toast.makeText(ModelReleaseActivity.this, t.getMessage(), Toast.LENGTH_LONG).show());
            ModelReleaseActivity.this.finish();
        }
    };
    /**
     * Keyed "0", "1" and so on, and returned to the caller as the extra "modelReleases"; each
     * value holds a release id and face bounds as fractions of the image.
     */
    private Bundle idToFaceMap = new Bundle();
    /**
     * Handed out through getFaces; the back and cancel paths drop its last entry when that face
     * was not detected.
     */
    private List<FacePlaceholder> faces = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.model_release);

        if (this.getActionBar() != null) this.getActionBar().setDisplayHomeAsUpEnabled(false);
        modelReleasePacketIds = new ArrayList<>();

        String photoPath = getIntent().getStringExtra("absolutePath");

        // Later steps crop thumbs from this fragment's photo and read its dimensions.
        recognitionFragment = new MRRecognitionFragment();
        recognitionFragment.setAbsolutePhotoPath(photoPath);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mrContainer, recognitionFragment);
        Analytics.reportScreenToGa(this, "Model release faces");
        transaction.commit();
    }

    @Override
    public List<FacePlaceholder> getFaces() {
        return faces;
    }

    /**
     * SET UP A PHOTO CAPTURE AND LOAD THE CAMERA
     */
    private void snapIdentificationPhoto() {
        // The metadata marks the capture as an identification photo for the current release id.
        UploadMeta meta = new UploadMeta();
        meta.setType(UploadMeta.Type.modelRelease);
        meta.setModelReleaseType("identification");
        meta.setMediaType(UploadMeta.MediaType.photo);
        meta.setModelReleaseId(this.modelReleaseId);

        identificationPhoto = new Photo(ModelReleaseActivity.this, meta);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to the photo's URI, and onActivityResult then
        // queues that same Photo for upload.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, identificationPhoto.getUri());
        startActivityForResult(intent, CAPTURE_ID_PHOTO_CODE);
    }

    @Override
    public void onModelReleaseInteraction(int step) {
        // Steps without manual data pass nulls; only the manual step reads them.
        onModelReleaseInteraction(step, null, null, null, null);
    }

    @Override
    public void onModelReleaseInteraction(int step, String name, String idNumber, PointF faceNW, PointF faceSE) {

        // Handled before any transaction starts because launching the camera changes no fragment.
        if (step == STEP_INSTRUCTIONS) {
            snapIdentificationPhoto();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // Forward and reverse animations are both set, so screens slide in on commit and slide
        // back out when the back stack pops.
        FragmentTransaction transaction = fm.beginTransaction()
                .setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left,
                        R.animator.enter_from_left, R.animator.exit_to_right);

        switch (step) {
            case STEP_AGREE: {
                MRSignatureFragment signatureFragment = new MRSignatureFragment();
                signatureFragment.setModelReleaseId(this.modelReleaseId);
                transaction.replace(R.id.mrContainer, signatureFragment).addToBackStack(null).commit();
                Analytics.reportScreenToGa(this, "Model release signature");
                break;
            }

            case STEP_IDENTIFICATION: {
                MRAgreementFragment agreementFragment = new MRAgreementFragment();
                transaction.replace(R.id.mrContainer, agreementFragment).addToBackStack(null).commit();
                Analytics.reportScreenToGa(this, "Model release license");
                break;
            }

            // Signing finishes one face: its release id is recorded, the face is marked released,
            // and releaseFace reports whether every face now has a release.
            case STEP_SIGNATURE: {
                modelReleasePacketIds.add(this.modelReleaseId);
                boolean allAdded = this.recognitionFragment.releaseFace(this.currentFaceIndex);
                if (allAdded) {
                    new DialogUtils.AllAddedDialogFragment()
                            .show(getSupportFragmentManager(), "allAddedDialog");
                } else {
                    // Clears every back-stack entry so the recognition screen shows again for the
                    // next face; the prepared transaction is not committed on this path.
                    fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                break;
            }

            case STEP_IDENTIFICATION_FROM_MANUAL: {
                try {
                    // get() waits only until doInBackground returns, which happens right after the
                    // upload is enqueued. The agreement screen therefore opens without waiting for
                    // the server, and upload failures reach only the log or a toast.
                    new SendManualReleaseTask(this, name, idNumber, faceNW, faceSE).execute().get();
                } catch (InterruptedException ex) {
                    Log.e(TAG, "MR: Identification interrupted.", ex);
                } catch (ExecutionException ex) {
                    Log.e(TAG, "MR: Execution interrupted.", ex);
                }

                MRAgreementFragment agreementFragment = new MRAgreementFragment();
                transaction.replace(R.id.mrContainer, agreementFragment).addToBackStack(null).commit();
                Analytics.reportScreenToGa(this, "Model release license");
                break;
            }
        }
    }

    /**
     * Returns to the recognition screen by popping every back-stack entry, then lets that screen
     * offer to continue.
     */
    public void addMore() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        recognitionFragment.showContinue();
    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        // With nothing to pop, the user is on the recognition screen, so back asks whether to
        // cancel the whole release instead of leaving.
        if (fm.getBackStackEntryCount() == 0) {
            new DialogUtils.CancelMRActivityDialog().show(getSupportFragmentManager(), "cancelMR");
            return;
        }

        // Leaving instructions or manual entry abandons the face being added. Its unconfirmed
        // entry is undone, and for manual entry so is its id-map bundle: with keys "0" and "1",
        // key "1" is removed.
        if ((instructionsFragment != null && instructionsFragment.isVisible())
                || (manualFragment != null && manualFragment.isVisible())) {

            // Remove the entry that was never confirmed
            if (!faces.get(faces.size() - 1).wasDetected()) faces.remove(faces.size() - 1);
            // and the release id that opening manual entry mapped to the face
            if (manualFragment != null && manualFragment.isVisible()) idToFaceMap.remove(String.valueOf(idToFaceMap.size() - 1));

            // Both branches then pop the top screen in the normal way.
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    public void showAllAddedDialog() {
        new DialogUtils.AllAddedDialogFragment().show(getSupportFragmentManager(), "allAddedDialog");
    }

    @Override
    public void onFaceAdded(FacePlaceholder face, boolean manuallyAdded) {
        // Finds the index of the face to work on, then starts a new release for it.
        int newIndex = 0;
        int numFaces = 0;
        try {
            numFaces = this.recognitionFragment.addFace(face, manuallyAdded);
            // addFace returns the new face count, so the new face is last; a count of 3 gives
            // index 2.
            newIndex = numFaces - 1;
        } catch (AlreadyHaveThisFaceException e) {
            // A face that is already known is reused at its existing index, and numFaces stays 0
            // in that case.
            newIndex = recognitionFragment.getFaceIndex(face);
        }
        onFaceSelected(newIndex, numFaces);
    }

    @Override
    public void onFaceSelected(int faceIndex, int numFaces) {
        // Stored before the request is sent because the reply handler opens manual entry for this
        // index.
        this.currentFaceIndex = faceIndex;

        // Tell the server to get ready for the model release packet
        new SCSService(ModelReleaseActivity.this).newModelRelease().enqueue(newModelReleaseCallback);
    }

    /**
     * Undoes a face the user declined to add, but keeps it if detection found it.
     */
    public void onFaceAddCanceled() {
        if (!faces.get(faces.size() - 1).wasDetected()) faces.remove(faces.size() - 1);
    }

    /**
     * Scales pixel coordinates to fractions of the image: in a 4000 by 3000 image, (1000, 600)
     * becomes (0.25, 0.2). A zero width or height gives infinity or NaN.
     */
    private PointF convertAbsoluteCoordinatesToRelative(PointF absolutePosition,
                                                        float widthPixels, float heightPixels) {

        PointF relativePosition = new PointF();
        relativePosition.set(absolutePosition.x / widthPixels, absolutePosition.y / heightPixels);

        return relativePosition;
    }

    /**
     * Shows the manual-entry screen or the id-card screen for the current face; only the manual
     * path records the face in the id map, using the release id just received.
     */
    public void onManualOrIDSelected(boolean isManual) {

        Fragment fragment;
        if (isManual) {
            fragment = manualFragment = new MRManualFragment();
            Analytics.reportScreenToGa(this, "Model release - Add manual info");

            // The thumb is cropped from the photo at the current face's placeholder.
            manualFragment.addThumb(recognitionFragment.cropFaceThumb(currentFaceIndex));

            PointF faceNW = recognitionFragment.getFacePlaceholder(currentFaceIndex).getFaceNW();
            PointF faceSE = recognitionFragment.getFacePlaceholder(currentFaceIndex).getFaceSE();

            PointF imageDimensions = recognitionFragment.getPhotoDimensions();
            float widthPixels = imageDimensions.x;
            float heightPixels = imageDimensions.y;

            faceNW = convertAbsoluteCoordinatesToRelative(faceNW, widthPixels, heightPixels);
            faceSE = convertAbsoluteCoordinatesToRelative(faceSE, widthPixels, heightPixels);

            // Bounds past the image edge are clamped into 0..1; an NW x of -40 px on a 4000 px
            // image becomes -0.01 and then 0.
            if (faceNW.x < 0) faceNW.x = 0f;
            if (faceNW.y < 0) faceNW.y = 0f;
            if (faceSE.x > 1) faceSE.x = 1f;
            if (faceSE.y > 1) faceSE.y = 1f;

            addFaceToIdMap(modelReleaseId, faceNW, faceSE);
        } else {
            fragment = instructionsFragment = new MRInstructionsFragment();
            Analytics.reportScreenToGa(this, "Model release - Add id card");
        }
        // Added to the back stack so that back returns to the recognition screen, after
        // onBackPressed undoes the face state.
        getSupportFragmentManager().beginTransaction().replace(R.id.mrContainer,
                fragment).addToBackStack(null).commit();
    }

    @Override
    public void onFaceAddConfirmation(FacePlaceholder face) {
        // The dialog reports the user's choice back to this activity through the add-face
        // listener.
        DialogUtils.AddFaceDialogFragment addFaceDialogFragment = new DialogUtils.AddFaceDialogFragment();

        addFaceDialogFragment.setAddFaceListener(this);
        addFaceDialogFragment.setFacePlaceholder(face);
        addFaceDialogFragment.show(getSupportFragmentManager(), "faceAddConfirmation");

        return;
    }

    /**
     * Stores one release id with its face bounds, as fractions of the image, under the next
     * sequential key.
     */
    private void addFaceToIdMap(String releaseId, PointF faceNW, PointF faceSE) {
        // The top left and bottom right are surprisingly not intuitive names
        // They refer to the original source image.
        Bundle releaseData = new Bundle();
        releaseData.putString("modelReleaseId", releaseId);
        // Top and left come from NW and bottom and right from SE, so each edge stays within 0..1
        // after the clamping in onManualOrIDSelected.
        releaseData.putFloat("faceTop", faceNW.y);
        releaseData.putFloat("faceRight", faceSE.x);
        releaseData.putFloat("faceBottom", faceSE.y);
        releaseData.putFloat("faceLeft", faceNW.x);

        // The current entry count becomes the next key. Only the last entry is ever removed (back
        // from manual entry), so keys stay sequential.
        int index = idToFaceMap.keySet().size();
        idToFaceMap.putBundle(String.valueOf(index), releaseData);
    }

    @Override
    public void onAllFacesReleased() {
        // The caller receives the id map as the result, and finish ends the flow.
        Intent data = new Intent();
        data.putExtra("modelReleases", idToFaceMap);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_ID_PHOTO_CODE && resultCode == RESULT_OK) {
            // Without a pending Photo, nothing is queued and the flow does not advance.
            if (identificationPhoto == null) return;
            UploadQueue.get(this).addPhoto(identificationPhoto);
            // Moves on to the agreement screen once the id photo is queued.
            onModelReleaseInteraction(STEP_IDENTIFICATION);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
    }

    /**
     * Uploads the typed name and id number for the activity's current release id.
     */
    private class SendManualReleaseTask extends AsyncTask<String, Integer, Boolean> {
        ModelReleaseActivity context;
        String name, idNumber;
        PointF nw = null, se = null;

        SendManualReleaseTask(ModelReleaseActivity context, String name, String idNumber,
                              PointF faceNW, PointF faceSE) {
            this(context, name, idNumber);

            this.nw = faceNW;
            this.se = faceSE;
            Log.w(TAG, "Current client does not support sending face corner coordinates.");
        }

        SendManualReleaseTask(ModelReleaseActivity context, String name, String idNumber) {
            this.context = context;
            this.name = name;
            this.idNumber = idNumber;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // enqueue runs the call asynchronously, so doInBackground returns false at once; that
            // value is not an upload status.
            SCSService scsService = new SCSService(context);
            scsService.uploadManualModelRelease(
                    new ModelRelease(modelReleaseId, name, idNumber)).enqueue(new Callback<SCSResponse<String>>() {
                @Override
                public void onResponse(Call<SCSResponse<String>> call, Response<SCSResponse<String>> response) {
                    // A non-2xx reply, a missing body or a body with errors is only logged, and
                    // the user sees no message.
                    if (!response.isSuccessful() || response.body() == null || !response.body().noErrors()) {
                        Log.e(TAG, "Could not upload manual id data to server. " + response.body());
                    }
                }

                @Override
                public void onFailure(Call<SCSResponse<String>> call, Throwable t) {
                    Log.e(TAG, "Exception when uploading manual id info to server: " + t.getMessage(), t);
                    runOnUiThread(() -> {
                        Toast.makeText(ModelReleaseActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }
            });
            return false;
        }
    }
}
