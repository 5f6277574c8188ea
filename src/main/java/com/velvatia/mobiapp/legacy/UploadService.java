/*
 * Handles photo upload requests on the IntentService worker thread. Each intent carries a file
 * path, a row id, JSON metadata and a progress flag, which are turned into an Upload that is then
 * started. Malformed metadata JSON is logged and that request is dropped.
 */
package com.velvatia.mobiapp.legacy;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velvatia.mobiapp.model.UploadMeta;

public class UploadService extends IntentService {
    private static final String TAG = "UploadService";

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra("filePath");
        String metaData = intent.getStringExtra("metaData");
        long id = intent.getLongExtra("id", 0);
        // showProgress defaults to true, and a missing id gives 0.
        boolean showProgress = intent.getBooleanExtra("showProgress", true);

        try {
            Gson gson = new Gson();
            UploadMeta meta = gson.fromJson(metaData, UploadMeta.class);
            Upload upload = new Upload(UploadService.this, id, filePath, meta, showProgress);
            upload.start();
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JSON parsing error when starting a photo upload. STOP. " +
                    e.getMessage(), e);
        }
    }
}
