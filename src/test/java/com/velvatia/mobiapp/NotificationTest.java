package com.velvatia.mobiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.velvatia.mobiapp.fcm.ScoopFCMService;
import com.velvatia.mobiapp.model.User;
import com.velvatia.mobiapp.receiver.LocalNotificationBroadcastReceiver;
import com.velvatia.stubs.scs.ScsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.Collections;

/** Push messages and the web app's local notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private ScsServer server;
    private MainActivity a;
    private String email;
    /**
     * Built by Robolectric rather than started by the system, so each message is handled within
     * the onMessageReceived call and its notification can be checked on the next line.
     */
    private ScoopFCMService fcm;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.hostStart();
        email = TestSupport.newEmail();
        a = TestSupport.loggedIn(email);
        fcm = Robolectric.buildService(ScoopFCMService.class).create().get();
        notifications = shadowOf(a.getSystemService(NotificationManager.class));
    }

    /**
     * Takes alternating key and value strings; an odd count reads past the end of the array and
     * throws ArrayIndexOutOfBoundsException.
     */
    private void receive(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keyValues.length; i += 2) message.addData(keyValues[i], keyValues[i + 1]);
        fcm.onMessageReceived(message.build());
    }

    /**
     * Reads the intent saved in the notification's PendingIntent and fails unless it targets
     * MainActivity, so every caller also checks where a tap leads.
     */
    private Intent opens(Notification notification) {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void messagesPostTheirKindOfNotification() {
        // Each kind posts under its own ID: plain text 42, deal 43, race 44, photo comment 45; a
        // plain message sets no view extra.
        receive("msg", "Plain news");
        assertEquals("Plain news", notifications.getNotification(42).extras.getString(Notification.EXTRA_TEXT));
        assertNull(opens(notifications.getNotification(42)).getStringExtra(ScoopFCMService.VIEW_EXTRA));

        receive("msg", "A deal", "deal", "true", "code", "d1");
        Intent deal = opens(notifications.getNotification(43));
        assertEquals(ScoopFCMService.VIEW_DEAL, deal.getStringExtra(ScoopFCMService.VIEW_EXTRA));
        assertEquals("d1", deal.getStringExtra(ScoopFCMService.VIEW_EXTRA_CODE));

        // The race id arrives as the string "17" and comes back as an int extra, while hid stays a
        // string.
        receive("msg", "A race", "race", "2", "id", "17", "hid", "r17");
        Intent race = opens(notifications.getNotification(44));
        assertEquals(ScoopFCMService.VIEW_RACE, race.getStringExtra(ScoopFCMService.VIEW_EXTRA));
        assertEquals(17, race.getIntExtra(ScoopFCMService.VIEW_EXTRA_ID, 0));
        assertEquals("r17", race.getStringExtra(ScoopFCMService.VIEW_EXTRA_HID));
        // Posting the race left the deal's PendingIntent intact, so each notification keeps its
        // own extras.
        assertEquals("the older deal opens its own view", ScoopFCMService.VIEW_DEAL, opens(notifications.getNotification(43)).getStringExtra(ScoopFCMService.VIEW_EXTRA));

        // With comment set, deal "yes" (not "true") and race "0", the message counts as a photo
        // comment and opens the photo view.
        receive("msg", "A comment", "comment", "1", "deal", "yes", "race", "0");
        assertEquals(ScoopFCMService.VIEW_PHOTO, opens(notifications.getNotification(45)).getStringExtra(ScoopFCMService.VIEW_EXTRA));

        // A second race replaces the one under ID 44, and an id that does not parse as a number is
        // stored as -1.
        receive("msg", "Bad id", "race", "1", "id", "abc");
        assertEquals(-1, opens(notifications.getNotification(44)).getIntExtra(ScoopFCMService.VIEW_EXTRA_ID, 0));
    }

    @Test
    public void dataOnlyMessageRefreshesStatusAndNoUserGetsNothing() throws Exception {
        server.account(email).user.addProperty("emailVerified", true);
        // Counts the earlier accountStatus calls so the check below sees exactly one more, made by
        // the refresh push.
        int before = Collections.frequency(server.calls(), "accountStatus");
        receive("refresh", "1");
        TestSupport.await(() -> User.get(a).getEmailVerified());
        assertEquals(before + 1, Collections.frequency(server.calls(), "accountStatus"));
        assertEquals(0, notifications.size());

        // With no user stored, even a message with text posts nothing.
        User.destroy(a);
        receive("msg", "Nobody home");
        assertEquals(0, notifications.size());
    }

    @Test
    public void loginKeepsCurrentTokenAndFetchesNoneWithoutPlayServices() {
        android.content.SharedPreferences prefs = a.getSharedPreferences("FCMActivity", Context.MODE_PRIVATE);
        // With a stored token and a stored app version the app accepts as current, login logs
        // nothing under FCMActivity's tag.
        prefs.edit().putString("fcmToken", "kept").putInt("appVersion", 6126).commit();
        ShadowLog.clear();
        a.onLoginSuccess(User.get(a), null);
        assertTrue(ShadowLog.getLogsForTag(FCMActivity.class.getCanonicalName()).isEmpty());

        // A stale stored version makes login try for a token; without Play Services it only logs,
        // and the kept token stays in place.
        prefs.edit().putInt("appVersion", 6000).commit();
        a.onLoginSuccess(User.get(a), null);
        assertTrue(ShadowLog.getLogsForTag(FCMActivity.class.getCanonicalName()).stream()
                .anyMatch(l -> l.msg.startsWith("No Google Play Services available")));
        assertEquals("kept", prefs.getString("fcmToken", null));
    }

    /**
     * Matches by the PendingIntent's request code, which is each local notification's ID, and
     * answers null when no such alarm is set.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(int requestCode) {
        return shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(al -> shadowOf(al.operation).getRequestCode() == requestCode).findFirst().orElse(null);
    }

    @Test
    public void scheduledNotificationsSetAndCancelTheirAlarms() {
        NativeBridge bridge = TestSupport.bridge(a);
        bridge.scheduleNotification("{\"data\":{\"tag\":\"dailyReady\"},\"hour\":9,\"body\":\"Daily photos ready\"}");
        ShadowAlarmManager.ScheduledAlarm daily = alarmFor(LocalNotificationHandler.DAILY_READY_NOTIFICATION_ID);
        // A notification given only an "hour" repeats daily, with its first trigger expected on
        // the next calendar day at 9:00.
        assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        // The one-off notification takes its time in epoch seconds; the minute 45 is expected to
        // be dropped, so the alarm fires at 14:00 on that day with no repeat interval.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, 2);
        end.set(Calendar.HOUR_OF_DAY, 14);
        end.set(Calendar.MINUTE, 45);
        String ending = "{\"data\":{\"tag\":\"endingSoon\"},\"time\":\"" + end.getTimeInMillis() / 1000 + "\",\"body\":\"Contest ends\"}";
        bridge.scheduleNotification(ending);
        ShadowAlarmManager.ScheduledAlarm once = alarmFor(LocalNotificationHandler.CONTEST_ENDING_NOTIFICATION_ID);
        assertEquals(0, once.getIntervalMs());
        at.setTimeInMillis(once.getTriggerAtMs());
        assertEquals(14, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(end.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

        end.add(Calendar.HOUR_OF_DAY, 3);
        // The JSON's time is the only run of nine or more digits, so this swaps in a time three
        // hours later; the trigger must stay the same, so an alarm already set for this ID is
        // kept.
        bridge.scheduleNotification(ending.replaceAll("\\d{9,}", String.valueOf(end.getTimeInMillis() / 1000)));
        assertEquals(once.getTriggerAtMs(), alarmFor(LocalNotificationHandler.CONTEST_ENDING_NOTIFICATION_ID).getTriggerAtMs());

        // Cancelling by tag removes the matching alarm, and cancelling dailyReady also clears the
        // stored flag that marks it scheduled.
        bridge.cancelNotifications("{\"tag\":\"endingSoon\"}");
        assertNull(alarmFor(LocalNotificationHandler.CONTEST_ENDING_NOTIFICATION_ID));
        bridge.cancelNotifications("{\"tag\":\"dailyReady\"}");
        assertNull(alarmFor(LocalNotificationHandler.DAILY_READY_NOTIFICATION_ID));
        assertFalse(LocalNotificationHandler.getInstance(a).getScheduleDailyReadyNotificationStatus());
    }

    @Test
    public void firedAlarmPostsItsMessage() throws Exception {
        TestSupport.bridge(a).scheduleNotification("{\"data\":{\"tag\":\"dailyReady\"},\"hour\":7,\"body\":\"Vote now\"}");
        // Sending the alarm's PendingIntent stands for the alarm going off; the main looper must
        // then idle before the receiver's notification is posted.
        alarmFor(LocalNotificationHandler.DAILY_READY_NOTIFICATION_ID).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The local notification also posts under ID 42 and opens MainActivity with ACTION_VIEW.
        Notification posted = notifications.getNotification(42);
        assertEquals("Vote now", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Intent.ACTION_VIEW, opens(posted).getAction());

        a.getSystemService(NotificationManager.class).cancelAll();
        // A broadcast without the scheduled extras posts nothing.
        new LocalNotificationBroadcastReceiver().onReceive(a, new Intent(a, LocalNotificationBroadcastReceiver.class));
        assertEquals(0, notifications.size());
    }

    @Test
    public void taskIdIsTheLastPathSegment() {
        LocalNotificationHandler handler = LocalNotificationHandler.getInstance(a);
        // saveTaskID keeps the last segment of a "/task/..." path, ignores paths under other
        // prefixes and leaves the earlier ID, and stores a string with no slash unchanged.
        handler.saveTaskID("/task/42");
        assertEquals("42", handler.getTaskId());
        handler.saveTaskID("/feed/7");
        assertEquals("42", handler.getTaskId());
        handler.saveTaskID("task99");
        assertEquals("task99", handler.getTaskId());
    }
}
