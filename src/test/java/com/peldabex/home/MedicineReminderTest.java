/*
 * Tests medicine reminders end to end. AddPrescriptionActivityTest helpers save a prescription,
 * the AlarmManager shadow lists the alarms scheduled as a result, and firing an alarm or calling
 * AlarmReceiver directly checks the notification and end-of-course cancelling. Each prescription's
 * alarm request codes derive from the hash of its id minus a slot offset, so the tests rebuild
 * those codes to check which slots hold alarms. The store and setAlarm helpers from
 * MyPrescriptionsActivityTest seed existing prescriptions and alarms.
 */
package com.peldabex.home;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import com.peldabex.AppTestCase;
import com.peldabex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static com.peldabex.home.AddPrescriptionActivityTest.openAddMedicine;
import static com.peldabex.home.AddPrescriptionActivityTest.pickDate;
import static com.peldabex.home.AddPrescriptionActivityTest.pickDoctor;
import static com.peldabex.home.AddPrescriptionActivityTest.startAdd;
import static com.peldabex.home.AddPrescriptionActivityTest.startEdit;
import static com.peldabex.home.AddPrescriptionActivityTest.submitMedicine;
import static com.peldabex.home.MyPrescriptionsActivityTest.setAlarm;
import static com.peldabex.home.MyPrescriptionsActivityTest.store;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MedicineReminderTest extends AppTestCase {

    /**
     * Alarm and notification managers come from the same application context the app code uses, so
     * their shadows see what the app scheduled and posted.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Midnight of today plus some days. */
    private static Calendar day(int fromToday) {
        // Setting the date to today plus the offset relies on Calendar's lenient rollover, so for
        // example the 31st plus 1 becomes the 1st of the next month. Zeroing hours, minutes,
        // seconds and milliseconds gives an exact midnight that matches the app's stored times.
        Calendar day = Calendar.getInstance();
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE) + fromToday, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    @Test
    public void savingWithRemindersSetsADailyAlarmTenMinutesBeforeEachSlotWithAMedicine() {
        String uid = signIn();
        AddPrescriptionActivity activity = startAdd();
        pickDoctor(activity);
        pickDate(activity, activity.findViewById(R.id.appointmentDateValue), day(1).getTime());
        // The medicine is ticked for morning and night only, so exactly two alarms are expected.
        submitMedicine(openAddMedicine(activity), "Valproate", 1, R.id.morningCB, R.id.nightCB);
        activity.findViewById(R.id.reminderSwitch).performClick();
        idle();
        ((Spinner) activity.findViewById(R.id.morningSpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.nightSpinner)).setSelection(1);
        activity.findViewById(R.id.submit).performClick();
        idle();

        // Only one prescription exists for the user, so its only key is the id the request codes
        // derive from.
        String id = (String) ((Map<?, ?>) read("user-prescription/" + uid)).keySet().iterator().next();
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        int[] hours = {8, 21};
        for (int slot = 0; slot < 2; slot++) {
            ScheduledAlarm alarm = alarms.get(slot);
            // The morning alarm uses the id's hash and the night one uses hash minus 3, so each of
            // the four slots has its own offset from the hash.
            assertEquals(id.hashCode() - 3 * slot, shadowOf(alarm.operation).getRequestCode());
            Calendar due = day(1);
            due.set(Calendar.HOUR_OF_DAY, hours[slot]);
            // Each alarm fires ten minutes before its slot: 08:00 tomorrow minus 600000 ms is
            // 07:50. It repeats daily and carries an end date of midnight the day after.
            assertEquals(due.getTimeInMillis() - 10 * 60 * 1000, alarm.triggerAtTime);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(day(2).getTimeInMillis(), shadowOf(alarm.operation).getSavedIntent().getLongExtra("endDate", 0));
        }

        // When it goes off, the receiver posts a notification that opens the prescriptions.
        shadowOf(alarmManager).fireAlarm(alarms.get(0));
        idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyPrescriptionsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("prescriptionId"));
    }

    @Test
    public void savingCancelsSlotsWithoutAMedicineAndSetsNoneForAnEndedPrescription() {
        String uid = signIn();
        // p1 runs in 2030 and already has alarms for all four slot codes (hash minus 0 to 3).
        // After a plain save, only the hash-minus-0 alarm remains, so saving cancels the other
        // three slots.
        store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate");
        for (int slot = 0; slot < 4; slot++) {
            setAlarm("p1".hashCode() - slot);
        }
        AddPrescriptionActivity activity = startEdit("p1");
        activity.findViewById(R.id.submit).performClick();
        idle();
        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals("p1".hashCode(), shadowOf(alarms.get(0).operation).getRequestCode());

        // p2 ended in 2020. Saving it still returns result 206 but adds no alarm, leaving just
        // p1's.
        store(uid, "p2", "2020-1-5", "2020-2-5", "Valproate");
        activity = startEdit("p2");
        activity.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(206, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void savingWithTheSwitchOffCancelsTheRemindersOfAnEarlierSave() {
        String uid = signIn();
        store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate");
        // The first save of p1 schedules its single alarm. Tapping the switch on the second edit
        // turns reminders off, and that save removes the alarm.
        startEdit("p1").findViewById(R.id.submit).performClick();
        idle();
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        AddPrescriptionActivity activity = startEdit("p1");
        activity.findViewById(R.id.reminderSwitch).performClick();
        activity.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(206, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void alarmReceiverNotifiesAndCancelsTheAlarmOnlyOnTheEndDate() {
        // The receiver is called directly with request code 42. With an end date of tomorrow the
        // alarm survives. With today's midnight it is cancelled. Both calls post a notification,
        // hence two.
        setAlarm(42);
        Intent reminder = new Intent(context, AlarmReceiver.class).putExtra("notificationType", "medicineReminderType")
                .putExtra("title", "Medicine Reminder").putExtra("message", "It's time to take your medicines!!!")
                .putExtra("prescriptionId", "p1").putExtra("requestCode", 42)
                .putExtra("endDate", day(1).getTimeInMillis());
        new AlarmReceiver().onReceive(context, reminder);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        new AlarmReceiver().onReceive(context, reminder.putExtra("endDate", day(0).getTimeInMillis()));
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }
}
