/*
 * Takes a signature drawn in a SignatureView. On continue it saves the signature as a PNG temp
 * file in the app's external pictures folder under "Velvatia", wraps it in a Photo with
 * model-release upload metadata and adds it to the UploadQueue. Only then does it report
 * STEP_SIGNATURE to the host activity. Continue stays disabled until the view reports a touch, and
 * reset disables it again. setModelReleaseId should be called before continue, because the id is
 * copied into the metadata as it stands.
 */
package com.velvatia.mobiapp.modelrelease;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.UploadQueue;
import com.velvatia.mobiapp.model.Photo;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.mobiapp.view.SignatureView;
import com.velvatia.util.Digest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MRSignatureFragment extends Fragment implements SignatureView.SignatureInteractionListener {

    private final static String TAG = MRSignatureFragment.class.getCanonicalName();

    /**
     * Set in onAttach and cleared in onDetach; used only after a successful save.
     */
    private ModelReleaseInteractionListener mListener;
    private String modelReleaseId;
    private Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_model_release_signature, container, false);

        Button reset = view.findViewById(R.id.sigResetButton);
        final SignatureView sigView = view.findViewById(R.id.sigView);
        final TextView sigInstruct = view.findViewById(R.id.sigInstruct);
        continueButton = view.findViewById(R.id.sigContinueButton);
        // Registering this fragment lets a touch on the pad enable continue through
        // onSignatureViewTouched.
        sigView.setSignatureInteractionListener(this);

        continueButton.setEnabled(false);
        sigView.setViewToHide(sigInstruct);

        // Clearing the pad also disables continue until the next touch.
        reset.setOnClickListener(v -> {
            continueButton.setEnabled(false);
            sigView.clear();
        });

        continueButton.setOnClickListener(v -> {

            // A click can arrive after the fragment has detached, when getActivity() is null;
            // nothing is saved then.
            final FragmentActivity activity = getActivity();
            if (null == activity) {
                return;
            }

            Bitmap bitmap = sigView.getBitmap();

            // A failed mkdirs is only logged; createTempFile then throws, and the null check below
            // ends the click.
            File thumbnailFolder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Velvatia");
            if (!thumbnailFolder.exists()) {
                if (!thumbnailFolder.mkdirs()) {
                    Log.e(TAG, "could not create thumbnail folder: " + thumbnailFolder);
                }
            }

            File signatureFile = null;
            try {
                signatureFile = File.createTempFile("t_" + new Digest(), ".signature", thumbnailFolder);
            } catch (IOException e) {
                Log.e(TAG, "Can not create temp signature file: " + e.getMessage());
            }
            if (null == signatureFile) {
                return;
            }

            FileOutputStream outputStream = null;
            // A signature that was not written whole is not queued, and the screen stays.
            boolean written = false;
            try {
                outputStream = new FileOutputStream(signatureFile);
                // compress returns false when encoding fails, which keeps the signature out of the
                // queue; PNG is lossless, so the quality value 90 is ignored.
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found - Could not encode the signature to PNG: " + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.e(TAG, "Could not encode the signature to PNG", e);
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Throwable ignore) {
                    written = false;
                }
            }
            if (!written) {
                return;
            }

            UploadMeta uploadMeta = new UploadMeta();
            uploadMeta.setType(UploadMeta.Type.modelRelease);
            uploadMeta.setModelReleaseType("signature");
            uploadMeta.setModelReleaseId(modelReleaseId);
            Photo signature = new Photo(
                    activity,
                    uploadMeta,
                    signatureFile
            );
            // The signature is queued before the step is reported, so the activity moves on only
            // once the upload is pending.
            UploadQueue.get(activity).addPhoto(signature);

            mListener.onModelReleaseInteraction(ModelReleaseActivity.STEP_SIGNATURE);
        });
        return view;
    }

    public void setModelReleaseId(String modelReleaseId) {
        this.modelReleaseId = modelReleaseId;
    }

    @Override
    public void onAttach(Context context) {
        // The host must be a ModelReleaseActivity, or this cast throws ClassCastException.
        mListener = (ModelReleaseActivity) context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onSignatureViewTouched() {
        if (null != continueButton) {
            continueButton.setEnabled(true);
        } else {
            Log.e(TAG, "ContinueButton was false!!! Check this out");
        }
    }
}
