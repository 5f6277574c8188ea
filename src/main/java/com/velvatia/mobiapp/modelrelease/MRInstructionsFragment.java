/*
 * Shows the model release instructions layout and reports a tap on its button to the hosting
 * activity. onAttach stores the activity as the interaction listener and turns off its action bar
 * up button, and onDetach clears the listener, so the click handler depends on the fragment being
 * attached.
 */
package com.velvatia.mobiapp.modelrelease;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.velvatia.mobiapp.R;

import java.util.Objects;

/*
 * This fragment presents instructions for the model release flow.
 */

public class MRInstructionsFragment extends Fragment {
    ModelReleaseInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_model_release_instructions, container, false);
        ImageButton instructionsButton = view.findViewById(R.id.snapMRButton);
        
        instructionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends STEP_INSTRUCTIONS to ModelReleaseActivity. The agreement fragment sends
                // STEP_AGREE.
                mListener.onModelReleaseInteraction(ModelReleaseActivity.STEP_INSTRUCTIONS);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context activity) {
        // Configure up button
        ActionBar actionBar = Objects.requireNonNull(getActivity()).getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The cast throws ClassCastException if the fragment is attached to any context other than
        // ModelReleaseActivity.
        mListener = (ModelReleaseActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so the fragment does not keep it after detaching.
        mListener = null;
    }
}
