/*
 * Receives edits to a photo's categories, rating and description, and answers whether the current
 * step is the last.
 */
package com.velvatia.mobiapp.listeners;

import java.util.List;

public interface OnPhotoMetaChangeListener {

    void onChangeCategories(List<Integer> categories);

    void onChangeRating(String rating);

    void onChangeDescription(String description);

    boolean isLastStep();
    }
