package com.velvatia.mobiapp.model;

/**
 * A model release: the id the server issues for it and, for a manual release, the model's name
 * and address (the id number entered by hand).
 */
public class ModelRelease {
    private String modelReleaseId;
    private String name;
    private String address;

    public ModelRelease(String modelReleaseId, String name, String address) {
        this.modelReleaseId = modelReleaseId;
        this.name = name;
        this.address = address;
    }

    public String getModelReleaseId() {
        return modelReleaseId;
    }
}
