/*
 * Receives Firebase Cloud Messaging events for a logged-in user. A refreshed token is registered
 * with the server through SCSService. A data message with a "msg" text becomes a system
 * notification that opens MainActivity. Message flags pick one view action, with deal before race
 * before photo or comment, and the intent carries it under VIEW_EXTRA along with any code, race id
 * and hid extras. notifyUser maps that action to a per-kind notification id, so the id, the
 * PendingIntent request code and the replaced notification all follow the same kind.
 */
package com.velvatia.mobiapp.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvatia.mobiapp.AsyncTasks;
import com.velvatia.mobiapp.Constants;
import com.velvatia.mobiapp.MainActivity;
import com.velvatia.mobiapp.R;
import com.velvatia.mobiapp.model.User;
import com.velvatia.protocol.SCSResponse;
import com.velvatia.protocol.SCSService;
import com.velvatia.util.Analytics;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScoopFCMService extends FirebaseMessagingService {
    private static final String TAG = "ScoopFCMService";


    @Override
    public void onNewToken(final String token) {
        // With nobody logged in there is no one to register the device for; login sends a token.
        if (User.get(this) != null) sendTokenToServer(this, token);
    }

    /**
     * Posts the token with Retrofit's enqueue, so this returns at once. The outcome is only
     * logged: neither branch retries or stores anything.
     */
    public static void sendTokenToServer(final Context context, String fcmToken) {
        new SCSService(context).registerDevice(fcmToken).enqueue(new Callback<SCSResponse>() {
            @Override
            public void onResponse(Call<SCSResponse> call, Response<SCSResponse> response) {
                if (!response.isSuccessful() || response.body().hasErrors()) {
                    Log.w(TAG, "Registering FCM token not successful: " +
                            (response.body() != null ? response.body().getErrorMessage() : response.message()));
                    Log.w(TAG, "Note: Token should be removed from sharedPrefs.");
                } else {
                    Log.i(TAG, "Registered FCM token OK!");
                }
            }

            @Override
            public void onFailure(Call<SCSResponse> call, Throwable t) {
                Log.w(TAG, "Registering FCM token request not successful: " + t.getMessage());
                Log.w(TAG, "Note: Token should be removed from sharedPrefs.");
            }
        });
    }

    /**
     * VIEW_EXTRA is both the extra key that holds the view action and the prefix of every other
     * key and action value; for example, VIEW_DEAL is "com.velvatia.mobiapp.VIEW.deal".
     */
    public static final String VIEW_EXTRA = "com.velvatia.mobiapp.VIEW";
    public static final String VIEW_EXTRA_CODE = VIEW_EXTRA + ".code";
    public static final String VIEW_EXTRA_ID = VIEW_EXTRA + ".id";
    public static final String VIEW_EXTRA_HID = VIEW_EXTRA + ".hid";

    public static final String VIEW_DEAL = VIEW_EXTRA + ".deal";
    public static final String VIEW_PHOTO = VIEW_EXTRA + ".photo";
    public static final String VIEW_RACE = VIEW_EXTRA + ".race";
    public static final String VIEW_CONTESTS = VIEW_EXTRA + ".contests";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // If user is not set return immediately.
        if(User.get(this) == null) {
            return;
        }

        // The analytics event is sent for every message from a logged-in user, before it is known
        // whether a notification will be shown.
        Analytics.reportEventToGa(this, "launched via notification");
        Map<String, String> messageData = message.getData();
        String notifyMessage = messageData.get("msg");
        if(notifyMessage == null) {
            AsyncTasks.accountStatus(this);
            return;
        }

        // Each flag goes through getBoolean, so "1", "true" and "TRUE" all count as set, and a
        // missing key counts as unset.
        boolean deal = getBoolean(messageData, "deal");
        boolean race = getBoolean(messageData, "race");
        boolean photo = getBoolean(messageData, "photo");
        boolean comment = getBoolean(messageData, "comment");

        String code = messageData.get("code");

        String viewAction = null;
        String title = getString(R.string.app_name);

        Intent intent = new Intent(Intent.ACTION_VIEW, null, this, MainActivity.class);
        if(! TextUtils.isEmpty(code)) {
            intent.putExtra(VIEW_EXTRA_CODE, code);
        }
        // Only one view is chosen: deal wins over race, and race wins over photo or comment. With
        // none set, viewAction stays null and the intent still carries the VIEW_EXTRA key with a
        // null value.
        if(deal) {
            viewAction = VIEW_DEAL;
        } else if(race) {
            // A missing or non-numeric id arrives from getInt as -1 and is still put in the
            // intent.
            int raceId = getInt(messageData, "id");
            String raceHid = messageData.get("hid");

            intent.putExtra(VIEW_EXTRA_ID, raceId);
            if(! TextUtils.isEmpty(raceHid)) {
                intent.putExtra(VIEW_EXTRA_HID, raceHid);
            }
            viewAction = VIEW_RACE;
        } else if(photo || comment) {
            viewAction = VIEW_PHOTO;
        }
        // If MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities
        // above it rather than stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(VIEW_EXTRA, viewAction);
        notifyUser(this, title, notifyMessage, intent, viewAction);
    }

    public static void notifyUser(Context context, String title, String msg, Intent intent,
                                  String viewActionExtra) {
        NotificationManagerCompat notifyManager = NotificationManagerCompat.from(context);
        Resources res = context.getResources();
        // getDimension returns pixels as a float, and the cast truncates them; the app icon is
        // scaled to this system large-icon size below.
        int bigHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int bigWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

        // There is one id per view kind, so a new notification replaces an earlier one of the same
        // kind. Plain messages use UPDATE.
        int notifyId = Constants.Notification.UPDATE;
        if(!(TextUtils.isEmpty(viewActionExtra))) {
            if (viewActionExtra.equals(ScoopFCMService.VIEW_DEAL)) {
                notifyId = Constants.Notification.UPDATE_DEAL;
            } else if (viewActionExtra.equals(ScoopFCMService.VIEW_RACE)) {
                notifyId = Constants.Notification.UPDATE_TASK;
            } else if (viewActionExtra.equals(ScoopFCMService.VIEW_PHOTO)) {
                notifyId = Constants.Notification.UPDATE_PHOTO;
            }
        }
        // The notification id is the request code: the intents differ only in extras, so each
        // kind keeps its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes only that kind's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The cast needs the drawable to be a BitmapDrawable. Its bitmap is then scaled without
        // filtering to exactly bigWidth by bigHeight.
        Drawable mainIcon = res.getDrawable(R.drawable.big_icon, null);
        Bitmap bigIconBitmap = ((BitmapDrawable) mainIcon).getBitmap();
        Bitmap bigIconScaled = Bitmap.createScaledBitmap(bigIconBitmap, bigWidth, bigHeight, false);

        String channelId = res.getString(R.string.default_notification_channel_id);
        // Auto-cancel removes the notification when it is tapped. The lights flash 250 ms on and
        // 1500 ms off, and only the default sound is taken from the defaults.
        notifyManager.notify(notifyId, new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setLargeIcon(bigIconScaled)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setLights(0xCCCC9933, 250, 1500)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build());
    }

    /**
     * Accepts a number or a word. A parsable integer is true when it is non-zero: "2" gives true
     * and "0" gives false. Anything else goes to Boolean.valueOf, which is true only for "true" in
     * any case, so "yes" gives false. A missing key gives false.
     */
    private boolean getBoolean(Map<String, String> data, String key) {
        String sVal = data.get(key);
        if (sVal == null) {
            return false;
        }

        int iVal = 0;
        try {
            iVal = Integer.parseInt(sVal);
        } catch (NumberFormatException e) {
            // Not a number, so parse it as a boolean
            return Boolean.valueOf(sVal);
        }

        return iVal != 0;
    }

    /**
     * Returns -1 both for a missing key and for a value that does not parse as an int, logging
     * only the second case. Callers cannot tell these apart from a real -1.
     */
    private int getInt(Map<String, String> data, String key) {
        String sVal = data.get(key);
        if (sVal == null) {
            return -1;
        }

        int iVal = 0;
        try {
            iVal = Integer.parseInt(sVal);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a number: "+ sVal + ". " + e.getMessage());
            return -1;
        }

        return iVal;
    }
}
