/*
 * Keeps photos in a PhotoDataSource database with a status until they are uploaded. Each upload is
 * started as a service through the photo's upload intent. The class is a process-wide singleton
 * and also a BroadcastReceiver whose broadcasts trigger an upload pass. addPhoto stores a photo
 * and then runs uploadItemsInQueue. That pass gathers queued photos and stalled sending ones and
 * hands each to uploadNow, which marks it sending before starting the service. Every database
 * access opens the data source and closes it in a finally block.
 */
package com.velvatia.mobiapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.JsonArray;
import com.velvatia.mobiapp.model.Photo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A singleton class that pushes photos to the queue
 * until they are uploaded.
 * <p>
 * The queue is stored inside a database using
 * PhotoDataSource.
 */
public class UploadQueue extends BroadcastReceiver {
  private static final String TAG = UploadQueue.class.getName();

  /**
   * Created on the first get call with that call's context; contexts passed to later calls are
   * ignored.
   */
  private static UploadQueue instance;
  private PhotoDataSource dataSource;
  private Context context;

  public static UploadQueue get(Context context) {
    if (instance == null) {
      instance = new UploadQueue(context);
    }
    return instance;
  }

  private UploadQueue(Context context) {
    this.context = context;
    dataSource = new PhotoDataSource(this.context);
  }

  /**
   * Empty constructor needed by the Android OS.
   */
  public UploadQueue() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // An instance created by the OS through the empty constructor has no context or data source,
    // so the work goes through the singleton.
    UploadQueue.get(context).uploadItemsInQueue();
  }

  private void clearAssets() {
    Photo.deleteAllPhotoFiles(context);
  }

  public void addPhoto(Photo photo) {
    try {
      dataSource.open();
      dataSource.createPhoto(photo);
    } catch (SQLException e) {
      Log.e(TAG, "Cannot create photo", e);
    } finally {
      dataSource.close();
    }

    // An upload pass runs even when the insert above failed.
    uploadItemsInQueue();
  }

  public void uploadNow(Photo photo) {
    try {
      dataSource.open();
      // Marked as sending before the service starts, so later passes treat it as in flight rather
      // than queued.
      dataSource.updateStatus(photo.getId(), "sending");

      Log.v(TAG, "Photo #" + photo.getId() + " status set to SENDING. Start upload.");
      context.startService(photo.getUploadIntent(context));
    } catch (PhotoNotUploadableException e) {
      Log.w(TAG, "Photo not uploadable. Deleting the db entry.");

      // Delete the photo
      photo.deletePhotoFile();
      // An unuploadable photo loses both its file and its database row.
      dataSource.deletePhoto(photo.getId());
    } catch (SQLException e) {
      Log.e(TAG, "Could not update photo status or delete photo file.", e);
    } finally {
      dataSource.close();
    }
  }

  private boolean networkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo active = Objects.requireNonNull(cm).getActiveNetworkInfo();
    // A network that is still connecting counts as available.
    return active != null && active.isConnectedOrConnecting();
  }

  public void uploadItemsInQueue() {
    Log.e(TAG, "Upload next item in Upload Queue");

    if (!networkAvailable()) {
      Log.w(TAG, "No network, can't upload now.");
      return;
    }

    List<Photo> queued = new ArrayList<>();
    // Stays true unless some sending photo younger than a week is found.
    boolean noSending = true;

    try {
      dataSource.open();
      queued = dataSource.getQueuedPhotos();

      // Schedule "SENDING" queue items again
      for (Photo photo : dataSource.getSendingPhotos()) {
        long hours = photo.getAgeHours();
        // Limit of 168 hours: a photo aged 200 hours is deleted, one aged 5 is sent again, and one
        // aged 1 counts as in flight but is not resent.
        if (hours > 24 * 7) {
          dataSource.deletePhoto(photo.getId());
        } else {
          noSending = false;
          // Sent with the queued ones below: uploadNow closes the data source this loop still uses.
          if (hours > 1) queued.add(photo);
        }
      }

    } catch (SQLException e) {
      Log.e(TAG, "Can not get photo queues", e);
    } finally {
      dataSource.close();
    }

    Log.e(TAG, queued.size() + " photos in queue.");

    // Photo files are deleted only when nothing is queued and no recent sending photo remains.
    if (queued.isEmpty() && noSending) {
      clearAssets();
    } else {
      // Start sending the queue
      for (Photo photo : queued) {
        // Each call opens and closes the data source itself, and this happens only after the query
        // above has closed it.
        uploadNow(photo);
      }
    }
  }

  /**
   * Includes every stored photo whatever its status; on a database error it returns the photos
   * collected so far, possibly none.
   */
  public JsonArray getUnsentAsJson() {
    JsonArray unsent = new JsonArray();

    try {
      dataSource.open();

      for (Photo photo : dataSource.getAllPhotos()) {
        unsent.add(photo.asJson());
      }
    } catch (SQLException e) {
      Log.e(TAG, "Can not get queued photos", e);
    } finally {
      dataSource.close();
    }

    return unsent;
  }

}
