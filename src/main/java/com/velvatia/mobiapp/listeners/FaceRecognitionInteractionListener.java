/*
 * Callbacks through which a host supplies face placeholders and is told when a face is selected,
 * confirmed for adding, or added.
 */
package com.velvatia.mobiapp.listeners;

import com.velvatia.mobiapp.modelrelease.FacePlaceholder;

import java.util.List;

public interface FaceRecognitionInteractionListener {
    List<FacePlaceholder> getFaces();
    void onFaceAddConfirmation(FacePlaceholder placeholder);
    void onFaceSelected(int faceIndex, int numFaces);
    void onFaceAdded(FacePlaceholder placeholder, boolean manuallyAdded);
}
