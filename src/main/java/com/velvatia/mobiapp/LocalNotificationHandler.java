/*
 * Schedules and cancels two kinds of local notification from JSON strings by setting AlarmManager
 * alarms that fire a broadcast to LocalNotificationBroadcastReceiver, and keeps each kind's
 * scheduled flag, its last message and a current task id in the private
 * "com.velvatia.notification" preferences. A single shared instance is used, and getInstance must
 * run first because it stores the static context that every other method reads. The daily-ready
 * kind is a repeating alarm set each time it arrives, while the ending-soon kind is a one-shot
 * alarm set only while its flag is false. Cancelling rebuilds a PendingIntent with the same
 * request code and receiver, clears the flag, and removes the alarm.
 */
package com.velvatia.mobiapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.velvatia.mobiapp.receiver.LocalNotificationBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationHandler {
    /**
     * Serves both as the JSON key holding the notification kind and as the log tag.
     */
    public static final String TAG = "tag";

    public static final String DAILY_READY = "dailyReady";
    public static final String ENDING_SOON = "endingSoon";

    public static final String TAG_DATA = "data";
    public static final String TAG_BODY = "body";
    public static final String TAG_HOUR = "hour";
    public static final String TAG_INTERVAL = "interval";
    public static final String TAG_TIME = "time";

    public static final String NOTIFICATION_PREFS = "com.velvatia.notification";
    public static final String LAST_DAILY_READY_MESSAGE = "last_daily_ready_message";

    public static final String LAST_CONTEST_END_MESSAGE = "last_contest_end_message";
    public static final String CURRENT_TASK_ID = "current_task_id";
    /**
     * Replaced on every getInstance call, even when the instance already exists, so later calls
     * use the most recently passed context.
     */
    private static Context mContext;
    /**
     * Holds the last PendingIntent built by a set or cancel method; each of them overwrites it.
     */
    private PendingIntent alarmIntent;


    /**
     * These ids are also the PendingIntent request codes, which keeps the daily and contest alarms
     * apart so cancelling one leaves the other.
     */
    public static final int DAILY_READY_NOTIFICATION_ID = 100;
    public static final int CONTEST_ENDING_NOTIFICATION_ID = 101;
    public static LocalNotificationHandler localNotificationHandler = null;

    private LocalNotificationHandler() {

    }

    public static LocalNotificationHandler getInstance(Context context) {
        mContext = context;
        if (localNotificationHandler == null) {
            localNotificationHandler = new LocalNotificationHandler();
        }
        return localNotificationHandler;
    }

    //timebased
    public void getScheduledNotificationInfo(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject jsonData = jsonObject.getJSONObject(TAG_DATA);
            String interval = jsonObject.optString(TAG_INTERVAL);
            int hour = jsonObject.optInt(TAG_HOUR);
            String body = jsonObject.optString(TAG_BODY);

            if (jsonData != null) {
                String tag = jsonData.optString(TAG);
                if (!TextUtils.isEmpty(tag)) {
                    if (tag.equalsIgnoreCase(DAILY_READY)) {
                        setDailyReadyAlarm(body, hour, DAILY_READY_NOTIFICATION_ID);
                        setScheduleDailyReadyNotificationStatus(true);
                    }
                    if (tag.equalsIgnoreCase(ENDING_SOON)) {

                        // "time" must be seconds since the epoch as text; when it is absent,
                        // optString gives "", Long.parseLong throws NumberFormatException, the
                        // catch below swallows it and the flag stays false.
                        String time = jsonObject.optString(TAG_TIME);
                        System.out.println("the contest ending time is" + time);
                        // Once scheduled, a later ending-soon message is ignored until
                        // cancelScheduledNotification clears the flag.
                        if (!getContestEndingNotificationStatus()) {
                            setContestEndingAlarm(body, time, CONTEST_ENDING_NOTIFICATION_ID);
                            setScheduleContestEndingNotificationStatus(true);
                        }

                    }

                }

            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }


    }

    /**
     * Takes JSON such as {"tag":"endingSoon"}; unparsable input leaves the tag empty and nothing
     * is cancelled. A non-empty but unrecognised tag keeps request code 0 and still cancels
     * whatever alarm uses that code.
     */
    public void cancelScheduledNotification(String tagName) {
        String message = "";
        int notificationID = 0;
        String tag = "";
        try {
            tag = new JSONObject(tagName).optString(TAG, "");
        } catch (JSONException e) {
        }
        System.out.println("The cancel tag " + tag);
        if (!TextUtils.isEmpty(tag)) {

            if (tag.equalsIgnoreCase(DAILY_READY)) {
                message = getLatestDailyReadyNotificationMessage();
                notificationID = DAILY_READY_NOTIFICATION_ID;
                setScheduleDailyReadyNotificationStatus(false);
            }
            if (tag.equalsIgnoreCase(ENDING_SOON)) {
                message = getLatestContestReadyMessage();
                notificationID = CONTEST_ENDING_NOTIFICATION_ID;
                setScheduleContestEndingNotificationStatus(false);
            }
            Intent intent = new Intent(mContext, LocalNotificationBroadcastReceiver.class);
            intent.putExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_MSG_KEY, message);
            // FLAG_UPDATE_CURRENT returns the PendingIntent matching this request code and
            // receiver, so the cancel hits the alarm set earlier.
            alarmIntent = PendingIntent.getBroadcast(mContext, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmIntent != null) {
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(alarmIntent);
            }

        }
    }

    /**
     * FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this code, so a new daily message
     * replaces the old repeating alarm instead of adding one. With AM_PM forced to AM, the lenient
     * Calendar turns HOUR into hour-of-day: at 15:40 today, hour 9 gives 09:00:00 tomorrow, and
     * hour 21 gives 21:00:00 tomorrow. The alarm then repeats every day. RTC does not wake a
     * sleeping device; the alarm fires when it next wakes.
     */
    private void setDailyReadyAlarm(String message, int hour, final int notificationId) {

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, LocalNotificationBroadcastReceiver.class);
        intent.putExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_MSG_KEY, message);
        alarmIntent = PendingIntent.getBroadcast(mContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar updateTime = Calendar.getInstance();
        updateTime.setTimeInMillis(System.currentTimeMillis());

        if (notificationId == DAILY_READY_NOTIFICATION_ID) {
            updateTime.add(Calendar.DAY_OF_YEAR, 1); // first alarm goes off tomorrow
            updateTime.set(Calendar.HOUR, hour);
            updateTime.set(Calendar.MINUTE, 0);
            updateTime.set(Calendar.SECOND, 0);
            updateTime.set(Calendar.AM_PM, Calendar.AM);
            System.out.println("The Alaram time set is " + updateTime.getTime());
        }

        if (notificationId == DAILY_READY_NOTIFICATION_ID) {
            alarmManager.setRepeating(AlarmManager.RTC, updateTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            setLatestDailyReadyNotificationMessage(message);
        }
    }

    /**
     * The alarm goes off at the start of the hour in which the contest ends: an end at 14:35 local
     * time gives an alarm at 14:00:00 that day. Seconds become milliseconds first, e.g. "90"
     * becomes 90000 ms. If that time is already past, AlarmManager.set fires at once. The message
     * is stored so cancelling can rebuild the same intent.
     */
    private void setContestEndingAlarm(String message, String time, final int notificationId) {

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, LocalNotificationBroadcastReceiver.class);
        intent.putExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_MSG_KEY, message);
        alarmIntent = PendingIntent.getBroadcast(mContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // time is given in seconds since the epoch
        long ts = Long.parseLong(time);

        Date contestEndingDate = new Date(ts * 1000);
        Calendar contestEndingCalendar = Calendar.getInstance();
        contestEndingCalendar.setTime(contestEndingDate);
        Calendar alarmTimeCalendar = Calendar.getInstance();
        alarmTimeCalendar.setTimeInMillis(System.currentTimeMillis());

        if (notificationId == CONTEST_ENDING_NOTIFICATION_ID) {
            alarmTimeCalendar.set(Calendar.YEAR, contestEndingCalendar.get(Calendar.YEAR));
            alarmTimeCalendar.set(Calendar.MONTH, contestEndingCalendar.get(Calendar.MONTH));
            alarmTimeCalendar.set(Calendar.DAY_OF_YEAR, contestEndingCalendar.get(Calendar.DAY_OF_YEAR));
            alarmTimeCalendar.set(Calendar.HOUR_OF_DAY, contestEndingCalendar.get(Calendar.HOUR_OF_DAY));
            alarmTimeCalendar.set(Calendar.MINUTE, 0);
            alarmTimeCalendar.set(Calendar.SECOND, 0);
            System.out.println("contest ending alarm time is" + alarmTimeCalendar.getTime());
        }
        if (notificationId == CONTEST_ENDING_NOTIFICATION_ID) {

            alarmManager.set(AlarmManager.RTC, alarmTimeCalendar.getTimeInMillis(), alarmIntent);
            setLatestContestReadyMessage(message);
        }

    }


    /**
     * commit writes synchronously, so the flag is already stored when the method returns and a
     * status read right after sees it.
     */
    private static void setScheduleDailyReadyNotificationStatus(boolean enable) {

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(DAILY_READY, enable).commit();
    }

    public boolean getScheduleDailyReadyNotificationStatus() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(DAILY_READY, false);
    }

    private void setScheduleContestEndingNotificationStatus(boolean enable) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(ENDING_SOON, enable).commit();
    }

    public boolean getContestEndingNotificationStatus() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(ENDING_SOON, false);
    }

    private void setLatestDailyReadyNotificationMessage(String message) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(LAST_DAILY_READY_MESSAGE, message).commit();
    }

    private String getLatestDailyReadyNotificationMessage() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(LAST_DAILY_READY_MESSAGE, "");
    }


    private void setLatestContestReadyMessage(String message) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(LAST_CONTEST_END_MESSAGE, message).commit();
    }

    private String getLatestContestReadyMessage() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(LAST_CONTEST_END_MESSAGE, "");
    }

    /**
     * Stores the text after the last '/' when the path contains "task": "/contest/task/42" stores
     * "42", and a path without a slash stores the whole path. Any exception is logged and the
     * previous id is kept.
     */
    public void saveTaskID(String taskPath) {

        try {
            if (!TextUtils.isEmpty(taskPath)
                    && taskPath.contains("task")) {
                System.out.println("the task path" + taskPath);
                String taskId = taskPath.substring(taskPath.lastIndexOf('/') + 1);
                SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
                sharedPreferences.edit().putString(CURRENT_TASK_ID, taskId).commit();
            }

        } catch (Exception e) {
            Log.e(TAG, "Unparsable taskID  " + e.getMessage());
        }
    }

    /**
     * Returns null until saveTaskID has stored an id.
     */
    public String getTaskId() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        return sharedPreferences.getString(CURRENT_TASK_ID, null);
    }
}
