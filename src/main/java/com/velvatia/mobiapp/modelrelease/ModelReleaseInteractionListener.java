/*
 * Callbacks that fragments use to report finished release steps and that every face is released.
 */
package com.velvatia.mobiapp.modelrelease;

import android.graphics.PointF;

public interface ModelReleaseInteractionListener {
    void onModelReleaseInteraction(int step);
    void onModelReleaseInteraction(int step, String name, String idNumber, PointF faceNW, PointF faceSE);
    void onAllFacesReleased();
}
