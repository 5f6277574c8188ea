package com.velvatia.mobiapp.modelrelease;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.velvatia.mobiapp.R;

import java.util.Objects;

/*
 * This fragment is responsible for displaying a Web page with the text of the model release agreement.
 * Its onAttach() method removes the up button.
 */

public class MRAgreementFragment extends Fragment {

    /**
     * The hosting ModelReleaseActivity. It is null after onDetach.
     */
    ModelReleaseInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_model_release_agreement, container, false);
        Button button = view.findViewById(R.id.MRagreeButton);
        WebView wv = view.findViewById(R.id.mrAgreementWebView);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ModelReleaseActivity interprets the code. This fragment sends STEP_AGREE, and the
                // instructions fragment sends STEP_INSTRUCTIONS.
                mListener.onModelReleaseInteraction(ModelReleaseActivity.STEP_AGREE);
            }
        });

        // With a WebViewClient set, links open inside this WebView instead of leaving the app.
        wv.setWebViewClient(new WebViewClient());

        String language = getResources().getConfiguration().locale.getLanguage();

        // store_url must end with a slash. A language of "en" loads
        // ".../files/modelrelease/en.html".
        wv.loadUrl( getResources().getString(R.string.store_url)
                + "files/modelrelease/"
                + language
                + ".html");

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        // Configure up button
        ActionBar actionBar = Objects.requireNonNull(getActivity()).getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The host must be ModelReleaseActivity, or this cast throws ClassCastException.
        mListener = (ModelReleaseActivity)activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

}
