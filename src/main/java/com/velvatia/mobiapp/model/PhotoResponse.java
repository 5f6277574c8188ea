package com.velvatia.mobiapp.model;

/**
 * The data of the upload call: the id the server gave the photo.
 */
public class PhotoResponse {
    private String photoId;

    @Override
    public String toString() {
        return "PhotoResponse{photoId=" + photoId + "}";
    }
}
