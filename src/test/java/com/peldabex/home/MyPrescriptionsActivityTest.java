/*
 * Exercises the prescriptions list screen against data seeded through store, which writes each
 * prescription under user-prescription/<uid>/<id> and its medicines under
 * user-medicine/<uid>/<id>. Tests cover row contents and the reminder icon, launching the add and
 * edit screen, reloading when a result returns, confirmed deletion that also clears four repeating
 * alarms, spreadsheet export behind the storage permission, and the offline and empty states. The
 * list picks up changed medicines only on a reload, so tests that write after start trigger one
 * and call idle before reading rows again.
 */
package com.peldabex.home;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.commonui.NegativeView;
import com.peldabex.model.Medicine;
import com.peldabex.model.Prescription;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jxl.Sheet;
import jxl.Workbook;

import static com.peldabex.home.MyDoctorsActivityTest.assertClosedScreenStopsListening;
import static com.peldabex.home.MyDoctorsActivityTest.failReloadThenTryAgain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MyPrescriptionsActivityTest extends AppTestCase {

    /**
     * Stores a prescription with reminders, from start (its appointment) to end, with one medicine per name (1 Time
     * Daily, Morning), as the add screen saves them. Timings and dose are the spinners' first entries: Robolectric calls
     * a spinner's listener inside setSelection, before the spinner has laid out the child that the listeners recolour.
     */
    static void store(String uid, String id, String start, String end, String... medicines) {
        // The doctor details and the four timing labels are fixed; the export later shows the
        // labels paired with Morning, Afternoon, Evening and Night.
        Prescription prescription = new Prescription(id, start, "d1", "Dr. Rao", "98450", "rao@mail.example",
                "Neurologist", true, Arrays.asList("6 AM", "1 PM", "4 PM", "8 PM"));
        root().child("user-prescription/" + uid + "/" + id).setValue(prescription.toMap());
        for (String name : medicines) {
            // Each medicine is keyed by its own name. Storing the same id again with an extra name
            // therefore adds one node and rewrites the others with the same values.
            root().child("user-medicine/" + uid + "/" + id + "/" + name).setValue(
                    new Medicine(name, id, name, "1 Time Daily", Arrays.asList("Morning"), start, end).toMap());
        }
    }

    /** Sets a daily alarm as the add screen does for one dose slot. */
    static void setAlarm(int requestCode) {
        // Sets a daily repeating RTC_WAKEUP alarm one minute ahead. Every such alarm shares the
        // same AlarmReceiver intent, so the request code is all that tells them apart.
        Context context = RuntimeEnvironment.getApplication();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 60000, AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(context,
                        requestCode, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private MyPrescriptionsActivity start() {
        // setup takes the activity through create, start and resume; idle then lets the first load
        // finish, so rows exist when the test reads them.
        MyPrescriptionsActivity activity = Robolectric.buildActivity(MyPrescriptionsActivity.class).setup().get();
        idle();
        return activity;
    }

    private View row(MyPrescriptionsActivity activity, int position) {
        ListView list = activity.findViewById(R.id.prescriptionListView);
        // A ListView has no child views until it is laid out; the 4000-pixel height leaves room
        // for the seeded rows, so getChildAt can find them by position.
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    private static String medicineName(View row, int index) {
        // Medicines render as child views of medicineParent, one per medicine; index picks one
        // child and returns its name text.
        return text(((ViewGroup) row.findViewById(R.id.medicineParent)).getChildAt(index), R.id.nameValue);
    }

    @Test
    public void listsPrescriptionsWithMedicinesOpensAddAndEditAndReloadsOn206() {
        String uid = signIn();
        store(uid, "p1", "2020-1-5", "2030-2-5", "Valproate");
        MyPrescriptionsActivity activity = start();
        View row = row(activity, 0);
        assertEquals("Dr. Rao", text(row, R.id.name));
        assertEquals("Valproate", medicineName(row, 0));
        // Begun long ago, its medicine runs on: the reminder is still active.
        assertEquals(activity.getString(R.string.icon_alert), text(row, R.id.reminderIcon));

        // The add button starts AddPrescriptionActivity for a result, with type add.
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddPrescriptionActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals("add", add.intent.getStringExtra("type"));
        // The add screen writes the medicines after the prescription: only the reload shows them.
        store(uid, "p1", "2020-1-5", "2030-2-5", "Valproate", "Zonisamide");
        idle();
        assertEquals(1, ((ViewGroup) row(activity, 0).findViewById(R.id.medicineParent)).getChildCount());
        // Delivering result code 206 for the add intent makes the screen reload; after idle the
        // second medicine appears at index 1.
        shadowOf(activity).receiveResult(add.intent, 206, null);
        idle();
        assertEquals("Zonisamide", medicineName(row(activity, 0), 1));

        // Overflow option 0 is edit: it opens the same screen with type edit_profile and the
        // prescription id.
        choose(row(activity, 0).findViewById(R.id.moreOptionIcon), 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddPrescriptionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit_profile", edit.getStringExtra("type"));
        assertEquals("p1", edit.getStringExtra("prescriptionId"));
    }

    @Test
    public void aClosedListStopsFollowingItsData() {
        String uid = signIn();
        // onActivityResult(106, 206) triggers the reload, and the later store writes a
        // prescription that the closed screen must ignore.
        assertClosedScreenStopsListening(MyPrescriptionsActivity.class, R.id.prescriptionListView, a -> a.onActivityResult(106, 206, null),
                () -> store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate"));
    }

    @Test
    public void deleteAfterConfirmationRemovesBothNodesAndTheFourAlarms() {
        String uid = signIn();
        store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate");
        // The four alarm request codes are the id's hash minus the slot; for p1 the hashCode is
        // 3521, giving 3521, 3520, 3519 and 3518.
        for (int slot = 0; slot < 4; slot++) {
            setAlarm("p1".hashCode() - slot);
        }
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        MyPrescriptionsActivity activity = start();

        choose(row(activity, 0).findViewById(R.id.moreOptionIcon), 1);
        // Cancelling the delete leaves all four alarms scheduled and the medicine node in place.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, shadowOf(alarms).getScheduledAlarms().size());
        assertNotNull(read("user-medicine/" + uid + "/p1"));
        // A failed reload followed by try again must restore the list before the confirmed delete.
        failReloadThenTryAgain(activity, () -> activity.onActivityResult(106, 206, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.prescriptionListView).getVisibility());

        choose(row(activity, 0).findViewById(R.id.moreOptionIcon), 1);
        // Confirming cancels all four alarms, removes both the prescription node and its medicine
        // node, and toasts success. With the only prescription gone, the error view shows as the
        // empty state.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(activity.getString(R.string.delete_prescription_success), ShadowToast.getTextOfLatestToast());
        assertNull(read("user-prescription/" + uid + "/p1"));
        assertNull(read("user-medicine/" + uid + "/p1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
    }

    @Test
    public void exportAsksForStoragePermissionThenWritesTheSheet() throws Exception {
        String uid = signIn();
        store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate", "Zonisamide");
        MyPrescriptionsActivity activity = start();
        // The file name carries today's date as ddMMyyyy, e.g. Prescription_05012030.xls on 5
        // January 2030, so the expected name is built the same way when the test runs.
        String name = "/Prescription_" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".xls";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getString(R.string.app_name) + name);

        // Overflow option 2 is export; it first requests WRITE_EXTERNAL_STORAGE.
        choose(row(activity, 0).findViewById(R.id.moreOptionIcon), 2);
        String[] storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
        // A denial writes nothing, and the same request answered afterwards with a grant then
        // writes the sheet.
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(file.exists());
        activity.onRequestPermissionsResult(2, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // jxl cells are (column, row). Row 1 holds the prescription: the start date 2030-1-5
        // reformatted as 05 Jan 2030, the doctor, and in column 6 each timing label with its slot.
        // Medicines follow from row 5, one per row, with the end date in column 3.
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals("05 Jan 2030", sheet.getCell(0, 1).getContents());
        assertEquals("Dr. Rao", sheet.getCell(1, 1).getContents());
        assertEquals("Morning : 6 AM, Afternoon : 1 PM, Evening : 4 PM, Night : 8 PM", sheet.getCell(6, 1).getContents());
        assertEquals("Valproate", sheet.getCell(0, 5).getContents());
        assertEquals("Zonisamide", sheet.getCell(0, 6).getContents());
        assertEquals("05 Feb 2030", sheet.getCell(3, 6).getContents());
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainLoadsTheEmptyList() {
        signIn();
        // Offline before start, the error view shows the no-internet title.
        setOnline(false);
        MyPrescriptionsActivity activity = start();
        NegativeView errorView = activity.findViewById(R.id.errorView);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        TextView title = errorView.findViewById(R.id.negativeScenarioTitle);
        assertEquals(activity.getString(R.string.no_internet_found), title.getText().toString());

        setOnline(true);
        // Retrying online with nothing stored swaps that title for the no-prescriptions message
        // and shows the add button.
        errorView.findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals(activity.getString(R.string.no_prescription_added), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }
}
