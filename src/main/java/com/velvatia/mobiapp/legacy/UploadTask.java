/*
 * Sends a photo file to the server in chunks on an AsyncTask background thread, then asks the
 * server to finish the upload. doInBackground reads the file from uploadPosition and passes each
 * chunk, with the transfer cookie, to SCSChunkedTransfer.sendBytes, publishing the byte position
 * before each send. onPostExecute then fills UploadMeta with the last hash, the cookie,
 * publishName and the current time, and enqueues finishUpload with Upload's callback.
 */
package com.velvatia.mobiapp.legacy;

import android.app.NotificationManager;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velvatia.mobiapp.model.PhotoResponse;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSException;
import com.velvatia.protocol.SCSResponse;
import com.velvatia.protocol.SCSService;
import com.velvatia.protocol.chunkedtransfer.ChunkStatus;
import com.velvatia.protocol.chunkedtransfer.ChunkedStart;
import com.velvatia.protocol.chunkedtransfer.SCSChunkedTransfer;
import com.velvatia.util.DateFormatter;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import retrofit2.Call;
import retrofit2.Callback;

public class UploadTask extends AsyncTask<ChunkedStart, Long, ChunkStatus> {
    private static final String TAG = "UploadTask";
    private SCSService service;
    private SCSChunkedTransfer chunkedTransfer;
    private String filePath;
    private String uploadCookie;
    private long fileSize;
    private long uploadPosition;
    private UploadMeta meta;
    private Callback<SCSResponse<PhotoResponse>> uploadFinishedCallback;
    private User user;
    /**
     * A single formatter is shared by all tasks and used only from onPostExecute, which runs on
     * the main thread.
     */
    private static DateFormatter df = new DateFormatter();
    private final NotificationCompat.Builder notifyBuilder;
    private boolean showProgress;

    UploadTask(String filePath, long fileSize, String apiUrl, boolean showProgress,
               SCSService service, UploadMeta meta, User user,
               NotificationManager notifyManager, NotificationCompat.Builder notifyBuilder,
               Callback<SCSResponse<PhotoResponse>> uploadFinishedCallback) {
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.showProgress = showProgress;

        uploadPosition = 0;
        this.service = service;
        this.meta = meta;
        this.user = user;

        this.notifyBuilder = notifyBuilder;

        this.chunkedTransfer = new SCSChunkedTransfer(apiUrl, fileSize);
        this.uploadFinishedCallback = uploadFinishedCallback;
    }

    @Override
    protected ChunkStatus doInBackground(ChunkedStart... params) {
        ChunkStatus status = null;

        ChunkedStart chunkedStart = params[0];
        int maxSize = (int) chunkedStart.getChunkMax();
        int minSize = (int) chunkedStart.getChunkMin();
        uploadCookie = chunkedStart.getCookie();

        /* Upload in chunks of
         * At least minSize and up to 1/4 size of file,
         * with a maximum of maxSize.
         */
        maxSize = Math.min(maxSize, (int) this.fileSize);
        // Example: take a 100,000-byte file with a minimum of 65,536 and a maximum of 524,288.
        // maxSize becomes 100,000 and a quarter of the file is 25,000. The smaller of the two is
        // 25,000, which is raised to the minimum of 65,536, so the file is sent as a 65,536-byte
        // chunk and then a 34,464-byte chunk.
        int evenChunks = (int) Math.ceil(this.fileSize/4);
        int chunkSize = Math.min(evenChunks, maxSize);
        chunkSize = Math.max(chunkSize, minSize);

        byte[] data = new byte[chunkSize];
        File photoFile = new File(filePath);

        // from docs: rwd and rws modes never to cache file changes,
        // and guarantee synchronous IO to file contents and metadata.
        // Slower... r should be enough. The file is closed however the upload ends.
        try (RandomAccessFile fileUpload = new RandomAccessFile(photoFile, "r")) {
            // Set position if resuming a file upload stopped:
            fileUpload.seek(uploadPosition);

            do {
                // read can return fewer bytes than the buffer holds, as on the last chunk; only
                // the bytes read are sent and counted.
                int read = fileUpload.read(data);
                if (read == -1) {
                    // End of file (eof) reached before completed upload
                    return null;
                }
                // Publish current position on file upload.
                publishProgress(uploadPosition);
                // sendBytes runs on this background thread and returns before the next read. A
                // failure surfaces as SCSException, which is caught below and ends the upload with
                // a null status.
                status = chunkedTransfer.sendBytes(uploadPosition, read, data, uploadCookie);

                // Increase size with each chunk it sends.
                uploadPosition += read;
            } while (uploadPosition != fileSize);
            return status;
        } catch (SCSException e) {
            Log.e(TAG, "SCS exception while uploading: " +
                    e.getErrorMessage(), e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Can not access file: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, "IO Exception reading photo file: " + e.getMessage(), e);
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        long position = progress[0];
        if(showProgress) {
            // Updates the builder shared with Upload, using byte counts cast to int.
            notifyBuilder.setProgress((int) fileSize, (int) position, false);
        }
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(ChunkStatus status) {
        // Runs on the main thread. The finish request is sent even when the transfer returned
        // null, in which case the hash is null.
        JSONObject localSettings = user.getLocalSettings();
        // publishName defaults to true when the user's local settings lack it.
        boolean publishName = localSettings.optBoolean("publishName", true);
        meta.setPublishName(publishName);
        meta.setChunkedHash(status == null ? null : status.getHash());
        meta.setChunkedCookie(uploadCookie);
        meta.setTime(df.format(System.currentTimeMillis()));
        Call<SCSResponse<PhotoResponse>> call = service.finishUpload(meta);
        call.enqueue(uploadFinishedCallback);
        super.onPostExecute(status);
    }
}
