/*
 * Runs one photo upload in three steps. First, start measures the file and asks the server to open
 * a chunked transfer. Next, the start callback hands the returned ChunkedStart to an UploadTask,
 * which sends the bytes. Last, the finish callback records the result in PhotoDataSource: the row
 * for id is deleted on success or on an earlier upload, and otherwise it is marked "failed". With
 * showProgress set, one notification under UPLOAD_NOTIFY_ID and its builder are shared with
 * UploadTask, and toasts are posted to the main looper.
 */
package com.velvatia.mobiapp.legacy;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velvatia.mobiapp.PhotoDataSource;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.model.PhotoResponse;
import com.velvatia.mobiapp.model.UploadMeta;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSResponse;
import com.velvatia.protocol.SCSService;
import com.velvatia.protocol.chunkedtransfer.ChunkedStart;

import java.io.File;
import java.sql.SQLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class Upload {
    private static final String TAG = "UploadTask";
    /**
     * Every upload uses this one fixed id, so concurrent uploads update and cancel the same
     * notification.
     */
    static final int UPLOAD_NOTIFY_ID = 4999;
    private long id;
    /**
     * Zero means not yet measured; start fills it in from the file length.
     */
    private long fileSize;
    private UploadMeta meta;
    private String filePath;
    private final Context context;
    private final Resources res;
    private final NotificationManager notifyManager;
    /**
     * Kept for the whole upload and passed to UploadTask, so the title, icon and progress set here
     * are reused by every later notify call.
     */
    private final NotificationCompat.Builder notifyBuilder;
    private boolean showProgress;

    Upload(Context context, long id, String filePath, UploadMeta meta, boolean showProgress) {
        this.id = id;
        this.fileSize = 0;
        this.meta = meta;
        this.filePath = filePath;
        this.showProgress = showProgress;

        this.context = context;
        this.res = context.getResources();

        this.notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyBuilder = new NotificationCompat.Builder(context,
                context.getString(R.string.default_notification_channel_id));
    }

    private void startNotificationProgress() {
        notifyBuilder.setContentTitle(res.getString(R.string.app_name))
                .setContentText(res.getString(R.string.upload_in_progress))
                .setSmallIcon(R.drawable.ic_upload);

        // Use the photo itself as large icon, if it can be decoded
        Bitmap bigIconBitmap = BitmapFactory.decodeFile(filePath);
        if(bigIconBitmap != null) {
            int bigHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int bigWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

            Bitmap bigIconScaled = Bitmap.createScaledBitmap(bigIconBitmap, bigWidth, bigHeight, false);
            notifyBuilder.setLargeIcon(bigIconScaled);
        }

        // The progress maximum is the file size in bytes, cast to int, starting at 0; UploadTask
        // advances it by byte position.
        notifyBuilder.setProgress((int) fileSize, 0, false);
        notifyManager.notify(UPLOAD_NOTIFY_ID, notifyBuilder.build());
    }

    public void start() {
        if(fileSize == 0) {
            // Use file size
            File file = new File(filePath);
            fileSize = file.length();
        }

        // File.length gives 0 both for an empty file and for a path that does not exist. In either
        // case nothing is sent and the database row is left as it is.
        if(fileSize == 0) {
            Log.e(TAG, "Cannot determine file size to upload.");
            if(showProgress) {
                // The toast goes through a Handler on the main looper because start can run on a
                // worker thread, such as UploadService's.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(() -> {
                    Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show();
                });
            }
            return;
        }

        SCSService scsService = new SCSService(context);

        // Start chunked upload
        Call<SCSResponse<ChunkedStart>> call = scsService.startChunked(fileSize);
        // enqueue returns at once, so the progress notification appears while the start request is
        // still running.
        call.enqueue(uploadStartedCallback);

        if(showProgress) {
            startNotificationProgress();
        }
    }

    /**
     * Field initializers run in declaration order, but uploadFinishedCallback below is only read
     * when this response arrives, after construction has finished.
     */
    private Callback<SCSResponse<ChunkedStart>> uploadStartedCallback =
            new Callback<SCSResponse<ChunkedStart>>() {
        @Override
        public void onResponse(Call<SCSResponse<ChunkedStart>> call,
                               Response<SCSResponse<ChunkedStart>> response) {

            SCSResponse<ChunkedStart> s = response.body();
            // The upload continues only on HTTP success with a non-null body and no errors.
            // Otherwise it is logged, the progress notification is taken down and the row status is
            // left unchanged.
            if(response.isSuccessful() && s != null && ! s.hasErrors()) {
                Log.i(TAG, "Upload started successfully: " + s.getData().getCookie());

                String apiUrl = context.getString(R.string.api_server_url);
                UploadTask uploadTask = new UploadTask(
                        filePath,
                        fileSize,
                        apiUrl,
                        showProgress,
                        new SCSService(context),
                        meta,
                        User.get(context),
                        notifyManager,
                        notifyBuilder,
                        uploadFinishedCallback);

                // UploadTask sends the chunks on a background thread. It then sends the finish
                // request, which reports back to uploadFinishedCallback.
                uploadTask.execute(s.getData());
            } else {
                Log.e(TAG, "Starting upload not successful: " + (s != null ?
                        s.getErrorMessage() : "No result"));
                if (showProgress) notifyManager.cancel(UPLOAD_NOTIFY_ID);
            }
        }

        @Override
        public void onFailure(Call<SCSResponse<ChunkedStart>> call, Throwable t) {
            Log.e(TAG, "Failed chunkStart call: " + t.getLocalizedMessage(), t);
            if (showProgress) notifyManager.cancel(UPLOAD_NOTIFY_ID);
        }
    };

    private Callback<SCSResponse<PhotoResponse>> uploadFinishedCallback =
            new Callback<SCSResponse<PhotoResponse>>() {
        @Override
        public void onResponse(Call<SCSResponse<PhotoResponse>> call,
                               Response<SCSResponse<PhotoResponse>> response) {

            if(response.errorBody() != null) {
                Log.e(TAG, "Upload response errorBody: " + response.errorBody().toString());
            }

            Log.e(TAG, "Upload response message: " + response.message());

            SCSResponse<PhotoResponse> s = response.body();
            if(! response.isSuccessful()) {
                Log.e(TAG, "Upload not successful: " + response.message());
            }

            // Retrofit leaves the body null for non-2xx responses and for empty ones, so those end
            // with the local code -3; a transport failure below uses -4. Both are non-zero and
            // take the failure path.
            if(s == null) {
                onUploadFinished(-3);
                return;
            }

            Log.e(TAG, "UR: " + s.getData());
            // With a parsed body, the server's own error code decides success or failure.
            onUploadFinished(s.getErrorCode());
        }

        @Override
        public void onFailure(Call<SCSResponse<PhotoResponse>> call, Throwable t) {
            Log.e(TAG, "Upload error sending photo to server: " + t.getLocalizedMessage(), t);
            onUploadFinished(-4);
        }
    };

    /**
     * Codes 0 and 20200 count as done, and the row is deleted. Any other code, including -3 and
     * -4, keeps the row and marks it "failed". Each branch opens the data source and closes it in
     * its finally block.
     */
    private void onUploadFinished(int errorCode) {
        if(showProgress) {
            // A maximum of 0 removes the progress bar, so the final text shows alone.
            notifyBuilder.setProgress(0, 0, false);
        }

        PhotoDataSource datasource = new PhotoDataSource(context);
        final Handler handler = new Handler(context.getMainLooper());
        // 20200: photo was already uploaded
        if(errorCode == 0 || errorCode == 20200) {
            try {
                datasource.open();
                // Remove from database
                datasource.deletePhoto(id);

                // The notification and toast are updated only after deletePhoto succeeds. A
                // SQLException skips them and leaves the earlier notification showing.
                if(showProgress) {
                    if (errorCode == 20200) {
                        String text = "Already uploaded. Deleting file.";
                        notifyBuilder.setContentText(text);

                        handler.post(() -> {
                            Toast.makeText(context, R.string.already_uploaded,
                                    Toast.LENGTH_SHORT).show();
                        });
                    } else {
                        notifyBuilder.setContentText(res.getString(R.string.upload_completed));

                        handler.post(() -> {
                            Toast.makeText(context, R.string.upload_completed,
                                    Toast.LENGTH_LONG).show();
                        });
                    }
                    notifyManager.notify(UPLOAD_NOTIFY_ID, notifyBuilder.build());

                    // Cancel the notification after a delay
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                synchronized (this) {
                                    Thread.sleep(3000);
                                }
                            } catch (InterruptedException e) {
                                // Silent exception
                            } finally {
                                notifyManager.cancel(UPLOAD_NOTIFY_ID);
                            }
                        }
                    }).start();
                }
            } catch (SQLException e) {
                Log.e(TAG, "Can not update or delete photo from db", e);
            } finally {
                datasource.close();
            }
        } else {
            Log.e(TAG, "Upload error code: " + errorCode);

            // The failure notification is never cancelled here, unlike the success one.
            if(showProgress) {
                handler.post(() -> {
                    Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_LONG).show();
                });

                notifyBuilder.setContentText(res.getString(R.string.upload_failed));
                notifyManager.notify(UPLOAD_NOTIFY_ID, notifyBuilder.build());
            }

            try {
                datasource.open();
                // Update status to Failed:
                datasource.updateStatus(id, "failed");
            } catch (SQLException e) {
                Log.e(TAG, "Can not update photo status to failed: " + id, e);
            } finally {
                datasource.close();
            }
        }
    }
}
