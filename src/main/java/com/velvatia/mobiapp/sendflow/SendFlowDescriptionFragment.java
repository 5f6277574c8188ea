/*
 * Description step of the send flow. It shows the activity's thumbnail when one exists, and on the
 * button press reports the typed text through OnPhotoMetaChangeListener before asking
 * SendFlowActivity to advance.
 */
package com.velvatia.mobiapp.sendflow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.listeners.OnPhotoMetaChangeListener;

public class SendFlowDescriptionFragment extends Fragment {
    private TextView editText;
    private OnPhotoMetaChangeListener metaChangeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; onDetach clears it again.
        metaChangeListener = (OnPhotoMetaChangeListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        metaChangeListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(
                R.layout.fragment_send_flow, container, false);
        ImageView previewView = rootView
                .findViewById(R.id.photoPreviewThumb);
        SendFlowActivity activity = (SendFlowActivity) getActivity();
        // Without a thumbnail the whole preview container is hidden rather than left empty.
        if (activity != null && activity.thumb != null) {
            rootView.findViewById(R.id.thumbcontainer).setVisibility(View.VISIBLE);
            previewView.setImageBitmap(activity.thumb);
        } else {
            rootView.findViewById(R.id.thumbcontainer).setVisibility(View.GONE);
        }


        rootView.findViewById(R.id.sendFlowSendButton).setOnClickListener((View v) -> {
            // The text is read only when the button is pressed, so leaving by back reports no
            // description.
            editText = rootView.findViewById(R.id.editText);
            metaChangeListener
                    .onChangeDescription(editText.getText().toString());

            ((SendFlowActivity) getActivity()).moveToNextStep();
        });

        // On the final step the button is relabelled to send, and pressing it then queues the
        // upload.
        if (metaChangeListener.isLastStep()) {
            TextView button = rootView
                    .findViewById(R.id.sendFlowSendButton);
            button.setText(R.string.sendwizard_send);
        }

        return rootView;
    }

}
