/*
 * Seeds a visit, turns its reminder on through the edit form, and checks that two alarms are
 * scheduled: one a day and one two hours before the visit, with request codes of the visit id's
 * hashCode minus one and the hashCode itself. Firing the day-ahead alarm must post exactly one
 * notification, whose text names the doctor and the time. Tapping it must open MyVisitActivity
 * with the visit's id.
 */
package com.peldabex.home;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static com.peldabex.home.MyVisitActivityTest.seed;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AlarmReceiverTest extends AppTestCase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aVisitReminderAlarmsADayAndTwoHoursAheadAndItsNotificationOpensTheVisits() {
        String uid = signIn();
        seed(uid, "v1", "2099-05-06 10:30:00", false);
        AddVisitActivity form = Robolectric.buildActivity(AddVisitActivity.class, new Intent(app, AddVisitActivity.class)
                .putExtra("type", "edit_profile").putExtra("visitId", "v1")).setup().get();
        idle();
        form.findViewById(R.id.reminderSwitch).performClick();
        form.findViewById(R.id.submit).performClick();
        idle();

        // Parsed with the same pattern the visit is stored in, so the expected trigger times are
        // exact offsets from it.
        long visit = AppUtils.parseDate("2099-05-06 10:30:00", "yyyy-MM-dd HH:mm:ss").getTime();
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
        assertEquals(2, alarms.size());
        // The two request codes differ by one, so each visit gets two separate pending intents.
        assertEquals("v1".hashCode() - 1, shadowOf(alarms.get(0).operation).getRequestCode());
        assertEquals(visit - 24 * 3600 * 1000L, alarms.get(0).triggerAtTime);
        assertEquals("v1".hashCode(), shadowOf(alarms.get(1).operation).getRequestCode());
        assertEquals(visit - 2 * 3600 * 1000L, alarms.get(1).triggerAtTime);

        // The day-ahead alarm is fired; the notification text still shows the visit's own time,
        // not the alarm's.
        alarmManager.fireAlarm(alarms.get(0));
        idle();
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Visit Dr. Rao on 06 May 2099, 10:30 AM", shadowOf(notifications.get(0)).getContentText().toString());
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(MyVisitActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("v1", open.getStringExtra("visitId"));
    }
}
