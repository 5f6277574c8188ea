/*
 * Builds a single button in code, labelled from the camera_button string, whose press asks the
 * hosting CameraLauncherActivity to take a scoop photo.
 */
package com.velvatia.mobiapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvatia.mobiapp.CameraLauncherActivity;
import com.velvatia.mobiapp.R;

import androidx.fragment.app.Fragment;

/**
 * The camera button shown after login: a press takes a scoop photo.
 */
public class CameraButtonFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button button = new Button(inflater.getContext());
        button.setText(R.string.camera_button);
        // Any host other than a CameraLauncherActivity throws ClassCastException on the press.
        button.setOnClickListener(v -> ((CameraLauncherActivity) requireActivity()).takeScoopPhoto());
        return button;
    }
}
