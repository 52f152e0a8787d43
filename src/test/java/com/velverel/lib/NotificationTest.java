/*
 * Local notifications and the permission requests that onCreate starts.
 */
package com.velverel.lib;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.SCHEDULE_EXACT_ALARM;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velverel.GameTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Tests local notifications and the permission requests started when the activity is created.
 * Entries queued by VelverelActivity.postNotification are read back from the
 * "local_notification.xml" preferences: "n" holds the count and each "n<i>" is a tab-separated
 * line beginning with the trigger time. The exact alarm and the notification it shows are checked
 * through the Robolectric alarm and notification shadows. startAsked first waits for any start-up
 * permission thread left by an earlier test, so requests from one test cannot reach the next.
 */
public class NotificationTest extends GameTest {
    private ShadowNotificationManager notes() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return activity.getSharedPreferences("local_notification.xml", 0);
    }

    private long time(int i) {
        // A missing entry yields "", and parsing it throws NumberFormatException, so time(i) also
        // asserts that entry i exists.
        return Long.parseLong(prefs().getString("n" + i, "").split("\t")[0]);
    }

    /** Starts with notifications off; waits (bounded) for the start's 3 s permission thread. */
    private IntentForResult startAsked() throws InterruptedException {
        // A thread with VelverelActivity$1.run on its stack is a permission thread from an earlier
        // launch; joining it, for at most 9 s, keeps its request out of this test.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(t.getValue()).contains("VelverelActivity$1.run")) {
                t.getKey().join(9000); // an earlier test's
            }
        }
        // Notifications off and exact alarms refused before launch make the start ask for
        // permission.
        notes().setNotificationsEnabled(false);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        launch();
        // Polls up to 100 times at 100 ms, about 10 s in all, until the delayed request appears.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(100);
            idle(0);
        }
        return asked(POST_NOTIFICATIONS);
    }

    private IntentForResult asked(String permission) {
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertArrayEquals(new String[]{permission}, r.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
        return r;
    }

    /** Android's answer to the permission screen. */
    private void answer(IntentForResult r, int result) {
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtras(r.intent)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle(0);
    }

    private void post3() {
        // Allowing exact alarms makes these posts arm one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Delays of 60, 30 and 90 s cover plain text, full JSON and content-only JSON; the 30 s
        // one is the earliest.
        VelverelActivity.postNotification(60, "plain text");
        VelverelActivity.postNotification(30, "{\"content\":\"Wake up\",\"title\":\"Rise\",\"subject\":\"Daily\",\"sound\":\"bell.mp3\"}");
        VelverelActivity.postNotification(90, "{\"content\":\"Later\"}");
    }

    // 3 s after start the notification permission is asked; a grant asks for exact alarms.
    @Test
    public void grantedNotificationsAskExactAlarms() throws Exception {
        IntentForResult r = startAsked();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        answer(r, PERMISSION_GRANTED);
        asked(SCHEDULE_EXACT_ALARM);
    }

    // A refused notification permission asks nothing more.
    @Test
    public void refusedNotificationsAskNothingMore() throws Exception {
        answer(startAsked(), PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // postNotification keeps entries latest first and arms one exact alarm for the earliest;
    // no alarm without the exact-alarm permission; "{" text that is not JSON is the content.
    @Test
    public void postKeepsEntriesAndArmsEarliest() {
        launch();
        // No alarm is armed at this point; the "{" text is not JSON and is later found stored as
        // the content.
        VelverelActivity.postNotification(1000, "{not json");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        post3();
        // One earlier post plus post3 gives 4 entries.
        assertEquals(4, prefs().getInt("n", 0));
        assertTrue(prefs().getString("n0", "").startsWith(time(0) + "\t{not json\t"));
        // Latest first: n0 is 1000 s, n1 90 s, n2 60 s and n3 30 s, so n1 fires 30000 ms after n2.
        assertEquals(time(2) + 30000, time(1));
        assertEquals(time(3) + 30000, time(2));
        // The fields are time, content, sound, title, subject and a trailing "true"; plain text
        // leaves the middle three empty.
        assertEquals(time(2) + "\tplain text\t\t\t\ttrue", prefs().getString("n2", null));
        assertEquals(time(3) + "\tWake up\tbell.mp3\tRise\tDaily\ttrue", prefs().getString("n3", null));
        List<ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        ScheduledAlarm a = set.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
        // A window of 0 with allow-while-idle marks an exact alarm at the earliest entry's time.
        assertEquals(time(3), a.getTriggerAtMs());
        assertTrue(a.isAllowWhileIdle());
        assertEquals(0, a.getWindowLengthMs());
        assertEquals("Wake up", shadowOf(a.operation).getSavedIntent().getStringExtra("content"));
    }

    // The alarm's broadcast shows the earliest notification and arms the next one with num+1;
    // a broadcast for another class shows nothing and keeps the queue.
    @Test
    public void alarmShowsNotificationAndArmsNext() throws Exception {
        launch();
        post3();
        ScheduledAlarm first = alarms().peekNextScheduledAlarm();
        // A copy of the alarm's intent with "class" changed must be ignored: nothing is shown and
        // the count stays 3.
        activity.sendBroadcast(new Intent(shadowOf(first.operation).getSavedIntent()).putExtra("class", "x.Other"));
        idle(0);
        assertTrue(notes().getAllNotifications().isEmpty());
        assertEquals(3, prefs().getInt("n", 0));
        first.operation.send();
        idle(0);
        // The first shown notification has id 1, and the next alarm carries num 2.
        Notification n = notes().getNotification(1);
        assertEquals("Rise", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wake up", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Daily", n.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("001", n.getChannelId());
        assertEquals(VelverelActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(n.contentIntent.isActivity());
        // The shown entry was the last index, so n2 goes and the count drops from 3 to 2.
        assertEquals(2, prefs().getInt("n", 0));
        assertNull(prefs().getString("n2", null));
        ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The next alarm targets the 60 s "plain text" entry, now the earliest.
        assertEquals(time(1), next.getTriggerAtMs());
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(2, fired.getIntExtra("num", 0));
        assertEquals("plain text", fired.getStringExtra("content"));
    }

    // clearLocalNotification cancels the alarm and shown notifications and removes every entry
    // (the shown one, without title, has the app label).
    @Test
    public void clearCancelsAlarmNotificationsAndEntries() throws Exception {
        launch();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        VelverelActivity.postNotification(90, "later");
        VelverelActivity.postNotification(60, "plain text");
        alarms().peekNextScheduledAlarm().operation.send();
        idle(0);
        // The fired 60 s entry has no title, so the app label is shown instead; the 90 s entry
        // keeps one alarm armed.
        assertEquals("Heroes", notes().getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, alarms().getScheduledAlarms().size());
        VelverelActivity.clearLocalNotification();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(notes().getAllNotifications().isEmpty());
        // After clearing, only the localClass key is left.
        assertEquals("[localClass]", prefs().getAll().keySet().toString());
    }
}
