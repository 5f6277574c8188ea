/*
 * Carries one capture request (its type, texts, price, task ids, send-flow steps, file path and
 * Uri, location, camera modes and contest flag) between components as Intent extras.
 * toIntentExtras writes a Bundle and fromIntentExtras reads the same keys back, falling back to
 * the Scoop defaults when an intent has no extras. mode drives both getResultType and
 * getMediaType. Photo's constructor copies the description, type, task fields, contest flag and
 * location into an UploadMeta.
 */
package com.velvatia.mobiapp.model;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.velvatia.mobiapp.CameraLauncherActivity;
import com.velvatia.mobiapp.R;
import com.velvatia.protocol.SCSDeviceLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

// Class that holds all data related to a captured photo/video
public class PhotoMeta {

    String type;
    String description;
    String title;
    /**
     * Photo copies this into UploadMeta.priceStr only for a task without a subtask.
     */
    String price;
    String task;
    String subtask;
    /**
     * Starts as an empty array so getSendFlowSteps and getSendFlowStepsString work before any
     * setter runs.
     */
    String[] sendFlowSteps = {};
    String filePath;
    /**
     * Must be set before toIntentExtras, which calls toString on it unconditionally.
     */
    Uri fileUri;
    JsonObject location;
    int allowedModes;
    int mode;
    boolean contest;
    // if allowedModes == CAMERA_MODE_BOTH, mode is not fixed here and can be changed at runtime


    private static final String TAG = PhotoMeta.class.getSimpleName();

    // Initialize new photometa object
    public PhotoMeta(final String type, final int allowedModes, final String description, final String title, final String price) {
        this.type = type;
        this.allowedModes = allowedModes;
        this.description = description;
        this.title = title;
        this.price = price;
        // Any allowedModes other than CAMERA_MODE_BOTH fixes mode to that value.
        if (this.allowedModes != CameraLauncherActivity.CAMERA_MODE_BOTH) this.mode = this.allowedModes;
        this.contest = false;
    }

    // Initialize default photo meta with scoop type
    public static PhotoMeta Scoop(final Context ctx, final int allowedModes) {
        // The default texts come from string resources, so ctx must be a usable Context.
        return new PhotoMeta("scoop", allowedModes, ctx.getString(R.string.camera_default_description_for_scoop), ctx.getString(R.string.camera_default_title_for_scoop), ctx.getString(R.string.camera_default_pricelabel_for_scoop));
    }

    // Initialize default photo meta with scoop type
    public static PhotoMeta Scoop(final Context ctx) {
        // Allows both modes, which leaves mode at 0 until setMode or setMediaAction runs.
        return Scoop(ctx, CameraLauncherActivity.CAMERA_MODE_BOTH);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only CAMERA_MODE_VIDEO counts as non-image; an unset mode 0 counts as image.
     */
    public boolean isImage() {
        return this.mode != CameraLauncherActivity.CAMERA_MODE_VIDEO;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setFilePath(String filePath) {
        // Null, empty and "null" in any letter case are ignored, keeping the previous path.
        if ((!TextUtils.isEmpty(filePath)) && (!filePath.toLowerCase().equals("null"))) {
            this.filePath = filePath;
        }
    }

    public Uri getFileUri() {
        return this.fileUri;
    }


    public String getFilePath() {
        return this.filePath;
    }

    /**
     * Only CAMERA_MODE_IMAGE yields RESULT_TYPE_IMAGE. Any other mode, including unset 0, yields
     * RESULT_TYPE_VIDEO.
     */
    public int getResultType() {
        return (this.mode == CameraLauncherActivity.CAMERA_MODE_IMAGE)
                ? CameraLauncherActivity.RESULT_TYPE_IMAGE : CameraLauncherActivity.RESULT_TYPE_VIDEO;
    }

    public String getMediaType() {
        // Gives "photo" only in image mode; an unset mode 0 yields "video".
        return (this.getResultType() == CameraLauncherActivity.RESULT_TYPE_IMAGE) ? "photo" : "video";
    }

    public void setTask(String taskId) {
        this.task = taskId;
    }

    public void setSubtask(String subtask) {
        this.subtask = subtask;
    }

    public void setSendFlowSteps(JsonArray steps) {
        // The array is sized first; if an element cannot be read as a string, getAsString throws,
        // the loop stops and the remaining slots stay null.
        this.sendFlowSteps = new String[steps.size()];
        try {
            for (int i = 0; i < steps.size(); i++) {
                this.sendFlowSteps[i] = steps.get(i).getAsString();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not parse send flow steps: " + e.getLocalizedMessage());
        }
    }

    public void setSendFlowSteps(String sendFlowSteps) {
        // TextUtils.split gives an empty array for "" and otherwise splits on commas, so "a,b"
        // becomes two steps, the inverse of getSendFlowStepsString.
        this.sendFlowSteps = TextUtils.split(sendFlowSteps, ",");
    }

    public void setContest(boolean contest) {
        this.contest = contest;
    }

    public boolean isTask() {
        // type must be non-null; "task" with an empty task id gives false.
        return this.type.equals("task") && (!TextUtils.isEmpty(this.task));
    }


    public boolean isContest() {
        return this.contest;
    }

    public void setLocation(Location location) {
        // A null location is ignored and keeps the earlier value.
        if (location != null)
            this.location = SCSDeviceLocation.toJson(location);
    }

    public void setLocation(JsonObject location) {
        if (location != null)
            this.location = location;
    }

    public ArrayList<String> getSendFlowSteps() {
        // Returns a new list on each call, so changes to it do not reach the stored array.
        ArrayList<String> array = new ArrayList<>();
        Collections.addAll(array, this.sendFlowSteps);
        return array;
    }

    public String getSendFlowStepsString() {
        return TextUtils.join(",", this.sendFlowSteps);
    }

    public Bundle toIntentExtras() {
        Bundle extras = new Bundle();
        extras.putString("type", this.type);
        extras.putInt("mode", this.mode);
        extras.putInt("allowedModes", this.allowedModes);
        extras.putString("description", this.description);
        extras.putString("title", this.title);
        extras.putString("price", this.price);
        extras.putString("filePath", this.filePath);
        extras.putString("fileUri", this.fileUri.toString());
        // Stores getResultType, so a mode of 0 goes out as RESULT_TYPE_VIDEO.
        extras.putInt("fileType", this.getResultType());
        extras.putBoolean("contest", this.isContest());
        extras.putString("sendFlowSteps", this.getSendFlowStepsString());
        if (location != null) {
            extras.putString("location", this.location.toString());
        }

        // The task and subtask ids are written only when type is "task" and the task id is non-empty.
        if (this.isTask()) {
            extras.putString("task", this.task);
            extras.putString("subtask", this.subtask);
        }

        return extras;
    }

    public static PhotoMeta fromIntentExtras(Intent intent, Context ctx) {
        PhotoMeta photoMeta = null;
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Missing keys read as defaults: type "scoop", allowedModes -1 and empty texts.
            photoMeta = new PhotoMeta(
                    extras.getString("type", "scoop"),
                    extras.getInt("allowedModes", -1),
                    extras.getString("description", ""),
                    extras.getString("title", ""),
                    extras.getString("price", ""));
            // Replaces the mode the constructor derived from allowedModes, with 0 when the key is
            // absent.
            photoMeta.setMode(extras.getInt("mode"));
            photoMeta.setFilePath(extras.getString("filePath"));
            // The "fileUri" extra must be present, since Uri.parse throws NullPointerException on
            // null.
            photoMeta.setFileUri(Uri.parse(extras.getString("fileUri")));
            photoMeta.setSendFlowSteps(extras.getString("sendFlowSteps", ""));
            // subtask is read only alongside task, the same pairing that toIntentExtras writes.
            if (extras.containsKey("task")) {
                photoMeta.setTask(extras.getString("task"));
                if (extras.containsKey("subtask")) {
                    photoMeta.setSubtask(extras.getString("subtask"));
                }
            }
            if (extras.containsKey("location")) {
                try {
                    // A malformed location string is logged and location stays unset.
                    photoMeta.setLocation(new JsonParser().parse(extras.getString("location", null)).getAsJsonObject());
                } catch (JsonSyntaxException e) {
                    Log.w(TAG, "Json location in wrong format: " + e.getLocalizedMessage());
                }
            }
            photoMeta.setContest(extras.getBoolean("contest", false));
        } else {
            // Without extras the result is a default scoop that allows both modes.
            photoMeta = PhotoMeta.Scoop(ctx);
        }
        return photoMeta;
    }

    @Override
    public String toString() {
        return "PhotoMeta{" +

                "allowedModes=" + allowedModes +
                ", mode=" + mode +
                ", contest=" + contest +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", task='" + task + '\'' +
                ", subtask='" + subtask + '\'' +
                ", sendFlowSteps=" + Arrays.toString(sendFlowSteps) +
                ", filePath='" + filePath + '\'' +
                ", fileUri=" + fileUri +
                ", location=" + (location != null ? location.toString() : "null") +
                '}';
    }

    public void setMediaAction(String action) {
        // The video capture action maps to video mode and anything else maps to photo mode.
        if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
            mode = CameraLauncherActivity.CAMERA_MODE_VIDEO;
        } else {
            mode = CameraLauncherActivity.CAMERA_MODE_IMAGE;
        }
    }
}
