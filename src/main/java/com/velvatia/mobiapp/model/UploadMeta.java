/*
 * Holds upload metadata that serialize turns into JSON through Gson reflection and deserialize
 * reads back, so each field name is a JSON key and renaming one changes that format. Photo fills
 * it through its setters and ships the JSON as the "metaData" extra of its upload intent. Type and
 * MediaType values are written by constant name.
 */
package com.velvatia.mobiapp.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

public class UploadMeta {
    Long race;
    Long job;
    /**
     * The only field with a default; since Gson builds instances through the no-arg constructor,
     * it stays false when the key is missing from the JSON.
     */
    Boolean imported = false;
    Boolean publishName;
    String modelReleaseType;
    JsonArray modelReleases;
    String modelReleaseId;
    MediaType mediaType;
    String time;
    /**
     * Stays null unless set; Photo sets it only to true.
     */
    Boolean contest;
    List<Integer> categories;
    /**
     * Any JSON element; Photo stores a JsonObject here.
     */
    JsonElement location;
    String rating;
    String description;
    String priceStr;
    String subtask;
    String task;
    String chunkedCookie;
    String chunkedHash;
    /**
     * Null until a setType call; Photo's getUploadIntent treats null like any non-model-release
     * type.
     */
    Type type;

    public String getChunkedCookie() {
        return chunkedCookie;
    }

    public void setChunkedCookie(String chunkedCookie) {
        this.chunkedCookie = chunkedCookie;
    }

    public String getChunkedHash() {
        return chunkedHash;
    }

    public void setChunkedHash(String chunkedHash) {
        this.chunkedHash = chunkedHash;
    }

    /**
     * These constant names are the strings setType(String) accepts and the values Gson writes.
     */
    public enum Type {
        modelRelease, scoop, task, race, job
    }

    public enum MediaType {
        photo, video
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }


    public Boolean getPublishName() {
        return publishName;
    }

    public void setPublishName(Boolean publishName) {
        this.publishName = publishName;
    }

    public JsonElement getLocation() {
        return location;
    }

    public void setLocation(JsonElement location) {
        this.location = location;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public void setCategories(List<Integer> categories) {
        this.categories = categories;
    }

    public void setType(String type) {
        // Unrecognized strings fall back to scoop, so "contest" becomes scoop; a null string
        // throws NullPointerException in the switch.
        switch (type) {
            case "task":
                this.type = Type.task;
                break;
            case "race":
                this.type = Type.race;
                break;
            case "job":
                this.type = Type.job;
                break;
            case "modelRelease":
                this.type = Type.modelRelease;
                break;
            case "scoop":
                this.type = Type.scoop;
                break;
            default:
                this.type = Type.scoop;
                break;
        }
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getSubtask() {
        return subtask;
    }

    public void setSubtask(String subTaskID) {
        this.subtask = subTaskID;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getTask() {
        return this.task;
    }


    public void setJob(Long id) {
        this.job = id;
    }

    public Long getJob() {
        return this.job;
    }

    public void setRace(Long id) {
        this.race = id;
    }

    public Long getRace() {
        return this.race;
    }


    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setImported(Boolean imported) {
        this.imported = imported;
    }

    public Boolean getImported() {
        return this.imported;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRating() {
        return rating;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public String getPriceStr() {
        return priceStr;
    }

    public void setModelReleaseType(String modelReleaseType) {
        this.modelReleaseType = modelReleaseType;
    }

    public String getModelReleaseType() {
        return modelReleaseType;
    }

    public JsonArray getModelReleases() {
        return modelReleases;
    }

    public void setModelReleaseId(String modelReleaseId) {
        this.modelReleaseId = modelReleaseId;
    }

    public String getModelReleaseId() {
        return modelReleaseId;
    }

    public void setModelReleases(JsonArray items) {
        this.modelReleases = items;
    }

    public String serialize() {
        // Gson skips null fields by default, so a fresh instance with only type scoop serializes
        // to just imported false and type "scoop"; JsonArray and JsonElement fields are embedded
        // as JSON, not as strings.
        return new Gson().toJson(this);
    }

    public static UploadMeta deserialize(String serialized) {
        // Missing keys keep their defaults, unknown keys are ignored, and enum names outside Type
        // or MediaType read back as null.
        return new Gson().fromJson(serialized, UploadMeta.class);
    }

    public void setContest(Boolean contest) {
        this.contest = contest;
    }

    public Boolean getContest() {
        return this.contest;
    }
}
