/*
 * Robolectric tests of the prescription form and its medicine dialog, using helpers that act as
 * the user does: tapping rows, answering the doctor picker with a result, picking calendar dates,
 * and filling and submitting the dialog. The tests check the rows shown under medicineParent and
 * then what lands under the user-prescription and user-medicine nodes. Many helpers call idle
 * after a tap, because dialogs and database replies wait on the main looper until it runs.
 */
package com.peldabex.home;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddPrescriptionActivityTest extends AppTestCase {

    /**
     * setup runs create, start and resume; the idle after it lets queued database replies reach
     * the views before a test inspects them.
     */
    static AddPrescriptionActivity start(Intent intent) {
        AddPrescriptionActivity activity = Robolectric.buildActivity(AddPrescriptionActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static AddPrescriptionActivity startAdd() {
        return start(new Intent().putExtra("type", "add"));
    }

    static AddPrescriptionActivity startEdit(String id) {
        return start(new Intent().putExtra("type", "edit_profile").putExtra("prescriptionId", id));
    }

    /** Picks the doctor through the doctor list, as the user does. */
    static void pickDoctor(AddPrescriptionActivity activity) {
        activity.findViewById(R.id.addDoctorLayout).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The doctor row must open MyDoctorsActivity for a result, tagged as coming from this
        // activity; the test then returns code 204 with the chosen doctor's fields as extras, in
        // place of a tap in that list.
        assertEquals(MyDoctorsActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals("AddPrescriptionActivity", picker.intent.getStringExtra("from"));
        shadowOf(activity).receiveResult(picker.intent, 204, new Intent().putExtra("objectId", "d1")
                .putExtra("name", "Dr. Rao").putExtra("specialization", "Neurologist")
                .putExtra("mobileNo", "98450").putExtra("email", "rao@mail.example"));
    }

    /** Taps a date field and picks the day in the calendar it opens. */
    static void pickDate(AddPrescriptionActivity activity, View field, Date date) {
        field.performClick();
        // Idle commits the calendar's dialog fragment so it can be found by tag; its listener is
        // then called as a day tap would call it.
        idle();
        ((CaldroidFragment) activity.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT"))
                .getCaldroidListener().onSelectDate(date, null);
    }

    static AddMedicineFragment openAddMedicine(AddPrescriptionActivity activity) {
        activity.findViewById(R.id.addMoreLayout).performClick();
        return dialog(activity);
    }

    static AddMedicineFragment dialog(AddPrescriptionActivity activity) {
        // The medicine dialog is found under the tag "dialog", which works only after idle has let
        // its transaction run.
        idle();
        return (AddMedicineFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** Fills the medicine dialog: name, dose (index, -1: as it is), the timings to tick; then submits. */
    static void submitMedicine(AddMedicineFragment dialog, String name, int doseIndex, int... boxes) {
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.medicineName)).setText(name);
        // Idle after the dose choice runs any work the selection queued, so the enabled timing
        // boxes match the dose before any box is ticked.
        if (doseIndex >= 0) ((Spinner) view.findViewById(R.id.doseSpinner)).setSelection(doseIndex);
        idle();
        // Boxes are only ever ticked, never cleared, so a reused dialog keeps its earlier ticks;
        // the retries in the tests count on that.
        for (int box : boxes) {
            ((CheckBox) view.findViewById(box)).setChecked(true);
        }
        view.findViewById(R.id.submit).performClick();
        idle();
    }

    /** Picks an item (0 edit, 1 delete) of a medicine row's menu; returns the medicine dialog if one opens. */
    static AddMedicineFragment rowMenu(AddPrescriptionActivity activity, int row, int position) {
        // Menu entry 0 edits the row and opens the medicine dialog; entry 1 deletes it.
        choose(rows(activity).getChildAt(row).findViewById(R.id.medicineOptionIcon), position);
        return dialog(activity);
    }

    static ViewGroup rows(AddPrescriptionActivity activity) {
        // Each child of this layout is one medicine row, in the order added.
        return activity.findViewById(R.id.medicineParent);
    }

    static String rowName(AddPrescriptionActivity activity, int index) {
        return text(rows(activity).getChildAt(index), R.id.nameValue);
    }

    @Test
    public void addsAPrescriptionThenItsMedicines() {
        String uid = signIn();
        AddPrescriptionActivity activity = startAdd();
        pickDoctor(activity);
        // Dose index 1 with morning and night ticked is later stored as "2 Times Daily" with the
        // timings Morning and Night.
        submitMedicine(openAddMedicine(activity), "Valproate", 1, R.id.morningCB, R.id.nightCB);
        submitMedicine(openAddMedicine(activity), "Zonisamide", 0, R.id.eveningCB);
        assertEquals("Valproate", rowName(activity, 0));
        assertEquals("Zonisamide", rowName(activity, 1));

        activity.findViewById(R.id.submit).performClick();
        idle();
        // Submit sets result 206 and finishes the form.
        assertEquals(206, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The single prescription's key is read back; its medicines sit under
        // user-medicine/uid/that key, and each stores the key as prescriptionId.
        Map<?, ?> prescriptions = (Map<?, ?>) read("user-prescription/" + uid);
        String id = (String) prescriptions.keySet().iterator().next();
        assertEquals("Dr. Rao", ((Map<?, ?>) prescriptions.get(id)).get("doctorName"));
        Map<?, ?> medicines = (Map<?, ?>) read("user-medicine/" + uid + "/" + id);
        assertEquals(2, medicines.size());
        Map<?, ?> first = (Map<?, ?>) medicines.values().iterator().next();
        assertEquals("Valproate", first.get("name"));
        assertEquals("2 Times Daily", first.get("doses"));
        assertEquals(Arrays.asList("Morning", "Night"), first.get("doseTiming"));
        assertEquals(id, first.get("prescriptionId"));
    }

    @Test
    public void refusesIncompleteInputAndRetriesAnOfflineSave() {
        signIn();
        AddPrescriptionActivity activity = startAdd();
        // Checks run in order: a doctor first, then at least one medicine, each reported by toast.
        activity.findViewById(R.id.submit).performClick();
        assertEquals(activity.getString(R.string.error_visit_no_doctor), ShadowToast.getTextOfLatestToast());
        pickDoctor(activity);
        activity.findViewById(R.id.submit).performClick();
        assertEquals(activity.getString(R.string.error_no_medicine), ShadowToast.getTextOfLatestToast());

        AddMedicineFragment dialog = openAddMedicine(activity);
        View form = dialog.getView();
        // An empty name sets the field's error; with dose index 0 and morning ticked, night is
        // disabled.
        submitMedicine(dialog, "", 0, R.id.morningCB);
        assertEquals(activity.getString(R.string.error_no_medicine_name),
                ((EditText) form.findViewById(R.id.medicineName)).getError().toString());
        // One dose a day: ticking one timing locks the others; two doses need two timings.
        assertFalse(form.findViewById(R.id.nightCB).isEnabled());
        // Dose index 1 with only morning still ticked lacks a second timing, so the dialog refuses
        // with a toast.
        submitMedicine(dialog, "Valproate", 1);
        assertEquals(activity.getString(R.string.error_no_dose_timing), ShadowToast.getTextOfLatestToast());
        // Three days ahead is 3 × 86,400,000 ms. A start date that late, with the end date left as
        // it was, fails the date check and adds no row; setting the end to the same day lets the
        // next submit, which keeps dose 1 and both ticked timings, add the row.
        Date later = new Date(System.currentTimeMillis() + 3 * 86400000L);
        pickDate(activity, form.findViewById(R.id.doseStartDateValue), later);
        submitMedicine(dialog, "Valproate", 1, R.id.morningCB, R.id.nightCB);
        assertEquals(activity.getString(R.string.error_medicine_date), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity).getChildCount());
        pickDate(activity, form.findViewById(R.id.doseEndDateValue), later);
        submitMedicine(dialog, "Valproate", -1);
        assertEquals(1, rows(activity).getChildCount());

        submitMedicine(openAddMedicine(activity), "Valproate", 0, R.id.nightCB);
        // A medicine whose name is already listed is refused, and the row count stays at one.
        assertEquals(activity.getString(R.string.error_medicine_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(activity).getChildCount());

        // Offline, nothing is saved; Try again saves once the network is back.
        setOnline(false);
        activity.findViewById(R.id.submit).performClick();
        idle();
        // Offline, submit shows errorView and writes nothing under user-prescription; Try again
        // then saves and sets 206.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        assertNull(read("user-prescription"));
        setOnline(true);
        activity.findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals(206, shadowOf(activity).getResultCode());
    }

    @Test
    public void editingTheSecondMedicineOfAStoredPrescriptionChangesOnlyIt() {
        String uid = signIn();
        MyPrescriptionsActivityTest.store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate", "Zonisamide");
        AddPrescriptionActivity activity = startEdit("p1");
        // Editing loads the stored prescription: its doctor name and its reminder switch, which is
        // on.
        assertEquals("Dr. Rao", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertTrue(((CompoundButton) activity.findViewById(R.id.reminderSwitch)).isChecked());

        AddMedicineFragment dialog = rowMenu(activity, 1, 0);
        assertEquals("Zonisamide", text(dialog.getView(), R.id.medicineName));
        // Renaming row 1 to the name row 0 already has is refused, and row 1 keeps Zonisamide.
        submitMedicine(dialog, "Valproate", -1);
        assertEquals(activity.getString(R.string.error_medicine_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Zonisamide", rowName(activity, 1));
        submitMedicine(rowMenu(activity, 1, 0), "Lamotrigine", -1);
        assertEquals("Valproate", rowName(activity, 0));
        assertEquals("Lamotrigine", rowName(activity, 1));
        // Edited once, the row's menu must still reach the list's own bundle.
        submitMedicine(rowMenu(activity, 1, 0), "Lacosamide", -1);
        assertEquals("Lacosamide", rowName(activity, 1));

        rowMenu(activity, 0, 1);
        activity.findViewById(R.id.submit).performClick();
        idle();
        Map<?, ?> medicines = (Map<?, ?>) read("user-medicine/" + uid + "/p1");
        assertEquals(1, medicines.size());
        // The remaining medicine keeps its original stored key, Zonisamide, while its name becomes
        // Lacosamide.
        assertEquals("Lacosamide", ((Map<?, ?>) medicines.get("Zonisamide")).get("name"));
        assertEquals(206, shadowOf(activity).getResultCode());
    }

    @Test
    public void tryAgainAfterAnOfflineEditSavesTheEdit() {
        String uid = signIn();
        MyPrescriptionsActivityTest.store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate");
        AddPrescriptionActivity activity = startEdit("p1");
        submitMedicine(rowMenu(activity, 0, 0), "Lamotrigine", -1);
        setOnline(false);
        activity.findViewById(R.id.submit).performClick();
        idle();
        setOnline(true);
        activity.findViewById(R.id.try_again_btn).performClick();
        idle();
        // The offline edit, retried by Try again, lands on the existing key Valproate with the new
        // name.
        assertEquals("Lamotrigine", ((Map<?, ?>) read("user-medicine/" + uid + "/p1/Valproate")).get("name"));
        assertEquals(206, shadowOf(activity).getResultCode());
    }

    @Test
    public void aMedicineAddedThenDeletedInAnEditLeavesTheSaveWorking() {
        String uid = signIn();
        MyPrescriptionsActivityTest.store(uid, "p1", "2030-1-5", "2030-2-5", "Valproate");
        AddPrescriptionActivity activity = startEdit("p1");
        submitMedicine(openAddMedicine(activity), "Lamotrigine", 0, R.id.nightCB);
        // Deleting a medicine added in this same edit still lets the save finish, leaving only the
        // stored one.
        rowMenu(activity, 1, 1);
        activity.findViewById(R.id.submit).performClick();
        idle();
        assertEquals(206, shadowOf(activity).getResultCode());
        assertEquals(1, ((Map<?, ?>) read("user-medicine/" + uid + "/p1")).size());
    }

    @Test
    public void editingAPrescriptionNoLongerStoredShowsNoResult() {
        signIn();
        AddPrescriptionActivity activity = startEdit("gone");
        // A key with nothing stored under it shows the no-result title in errorView.
        assertEquals(activity.getString(R.string.no_result_found), text(activity.findViewById(R.id.errorView), R.id.negativeScenarioTitle));
    }
}
