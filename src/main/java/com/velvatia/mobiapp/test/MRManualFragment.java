/*
 * Collects a manual model release: shows the thumb given to addThumb and reads the model's name
 * and id number from two text fields. The continue button passes both to the host as the
 * STEP_IDENTIFICATION_FROM_MANUAL step, with the last two arguments null. The host becomes the
 * listener in onAttach and is dropped in onDetach.
 */
package com.velvatia.mobiapp.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.modelrelease.ModelReleaseActivity;
import com.velvatia.mobiapp.modelrelease.ModelReleaseInteractionListener;

/**
 * Manual model-release entry: the face's thumb, the model's name and id number. The button hands
 * them to the host.
 */
public class MRManualFragment extends Fragment {
    private ModelReleaseInteractionListener listener;
    private Bitmap thumb;

    /**
     * onCreateView reads the thumb once, so a call made after the view exists does not change the
     * image shown.
     */
    public void addThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_model_release_manual, container, false);
        ((ImageView) view.findViewById(R.id.mrManualThumb)).setImageBitmap(thumb);
        EditText name = view.findViewById(R.id.mrManualName);
        EditText idNumber = view.findViewById(R.id.mrManualIdNumber);
        view.findViewById(R.id.mrManualContinueButton).setOnClickListener(v ->
                listener.onModelReleaseInteraction(ModelReleaseActivity.STEP_IDENTIFICATION_FROM_MANUAL,
                        name.getText().toString(), idNumber.getText().toString(), null, null));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the hosting activity does not implement
        // ModelReleaseInteractionListener.
        listener = (ModelReleaseInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
