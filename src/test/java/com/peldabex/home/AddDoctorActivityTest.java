/*
 * Robolectric tests of the doctor form, driven through its views as a user would, each then
 * reading back the signed-in user's user-doctor node. They cover adding from the list, editing in
 * place, required fields and the "Dr." name prefix, offline save and load recovered by Try again,
 * and editing an id that is not stored.
 */
package com.peldabex.home;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.peldabex.AppTestCase;
import com.peldabex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.peldabex.home.MyDoctorsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AddDoctorActivityTest extends AppTestCase {

    /**
     * The name is appended, not set, so the text lands after the "Dr." the empty field already
     * holds: "Smith" gives "Dr.Smith". The form is returned so a call can chain into submit.
     */
    private AddDoctorActivity fill(AddDoctorActivity form, String name, String mobile, String specialization) {
        field(form, R.id.doctorName).append(name);
        field(form, R.id.doctorMobile).setText(mobile);
        field(form, R.id.doctorSpecialization).setText(specialization);
        return form;
    }

    @Test
    public void addsADoctorThatTheListThenShows() {
        String uid = signIn();
        MyDoctorsActivity list = start(MyDoctorsActivity.class, new Intent());
        list.findViewById(R.id.fab).performClick();
        // The list's add button must launch the form for a result with type "add" and request code
        // 103; that same intent then starts the form, as the system would.
        IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("add|103", add.intent.getStringExtra("type") + "|" + add.requestCode);
        AddDoctorActivity form = fill(start(AddDoctorActivity.class, add.intent), "Smith", "999", "Neuro");
        click(form, R.id.submit);

        Map<String, Object> saved = onlyChild("user-doctor/" + uid);
        assertEquals("Dr.Smith|999|Neuro", saved.get("name") + "|" + saved.get("mobileNo") + "|" + saved.get("specialization"));
        assertTrue(((Map<?, ?>) read("user-doctor/" + uid)).containsKey(saved.get("id")));
        assertEquals(form.getString(R.string.add_doctor_success), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(203, shadowOf(form).getResultCode());

        // Handing the form's result code back to the list makes the new doctor appear in its first
        // row once queued work has run.
        shadowOf(list).receiveResult(add.intent, 203, null);
        idle();
        assertEquals("Dr.Smith", text(row(list, R.id.doctorsListView, 0), R.id.name));
    }

    @Test
    public void editsAnOwnDoctorInPlace() {
        String uid = signIn();
        saveOwnDoctor(uid);
        MyDoctorsActivity list = start(MyDoctorsActivity.class, new Intent());
        // Entry 0 of the first row's overflow menu opens the same form in edit_profile mode, with
        // the same request code.
        choose(row(list, R.id.doctorsListView, 0).findViewById(R.id.moreIcon), 0);
        IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("edit_profile|103", edit.intent.getStringExtra("type") + "|" + edit.requestCode);

        AddDoctorActivity form = start(AddDoctorActivity.class, edit.intent);
        assertEquals("Dr.Own", field(form, R.id.doctorName).getText().toString());
        assertEquals("own@mail.example", field(form, R.id.doctorEmail).getText().toString());
        field(form, R.id.doctorSpecialization).setText("Neuro");
        click(form, R.id.submit);
        Map<String, Object> saved = onlyChild("user-doctor/" + uid);
        // The edit keeps the stored key k1 and the untouched mobile 222, and still leaves a single
        // child: only the specialization changed.
        assertEquals("k1|222|Neuro", saved.get("id") + "|" + saved.get("mobileNo") + "|" + saved.get("specialization"));
        assertEquals(203, shadowOf(form).getResultCode());
    }

    @Test
    public void nameMobileAndSpecializationAreRequiredAndTheNameKeepsItsPrefix() {
        String uid = signIn();
        AddDoctorActivity form = start(AddDoctorActivity.class, new Intent().putExtra("type", "add"));
        EditText name = field(form, R.id.doctorName);
        // Prefix rule, traced: an empty field shows "Dr.", setting "Smith" ends as "Dr.Smith", and
        // "DrSmith", which lacks the dot, is also corrected to "Dr.Smith".
        assertEquals("Dr.", name.getText().toString());
        name.setText("Smith");
        assertEquals("Dr.Smith", name.getText().toString());
        name.setText("DrSmith");
        assertEquals("Dr.Smith", name.getText().toString());

        // With nothing after "Dr. ", the name counts as missing; each later step repairs one field
        // and empties the next.
        name.setText("Dr. ");
        click(fill(form, "", "999", "Neuro"), R.id.submit);
        assertEquals(form.getString(R.string.error_no_doctor_name), name.getError());
        name.setText("Dr.Smith");
        field(form, R.id.doctorMobile).setText(" ");
        click(form, R.id.submit);
        assertEquals(form.getString(R.string.error_no_doctor_mobile), field(form, R.id.doctorMobile).getError());
        field(form, R.id.doctorMobile).setText("999");
        field(form, R.id.doctorSpecialization).setText("");
        click(form, R.id.submit);
        assertEquals(form.getString(R.string.error_no_doctor_specialization), field(form, R.id.doctorSpecialization).getError());
        assertNull(read("user-doctor/" + uid));
        assertFalse(form.isFinishing());
    }

    @Test
    public void offlineSaveAndLoadShowNoInternetAndTryAgainRetriesThem() {
        String uid = signIn();
        saveOwnDoctor(uid);
        setOnline(false);
        AddDoctorActivity form = fill(start(AddDoctorActivity.class, new Intent().putExtra("type", "add")), "Smith", "999", "Neuro");
        click(form, R.id.submit);
        // Offline, submit hides the form's scroll view and shows the no-internet view instead.
        assertEquals(View.GONE, form.findViewById(R.id.scrollView).getVisibility());
        assertShows(form, R.string.no_internet_found);
        setOnline(true);
        click(form, R.id.try_again_btn);
        // Try again finished the pending add: the doctor stored beforehand plus the new one make
        // two children.
        assertEquals(2, ((Map<?, ?>) read("user-doctor/" + uid)).size());

        setOnline(false);
        // An edit opened offline fails its load the same way, and Try again then fills the fields
        // from the stored doctor.
        AddDoctorActivity edit = start(AddDoctorActivity.class, new Intent().putExtra("type", "edit_profile").putExtra("doctorId", "k1"));
        assertShows(edit, R.string.no_internet_found);
        setOnline(true);
        click(edit, R.id.try_again_btn);
        assertEquals("Dr.Own", field(edit, R.id.doctorName).getText().toString());
    }

    @Test
    public void tryAgainAfterAnOfflineEditSavesTheEdit() {
        String uid = signIn();
        saveOwnDoctor(uid);
        AddDoctorActivity edit = start(AddDoctorActivity.class, new Intent().putExtra("type", "edit_profile").putExtra("doctorId", "k1"));
        field(edit, R.id.doctorSpecialization).setText("Neuro");
        setOnline(false);
        // The edit is typed online but submitted offline, so Try again has to redo the save, not
        // just the load: the stored specialization becomes Neuro and the result code is set.
        click(edit, R.id.submit);
        setOnline(true);
        click(edit, R.id.try_again_btn);
        assertEquals("Neuro", onlyChild("user-doctor/" + uid).get("specialization"));
        assertEquals(203, shadowOf(edit).getResultCode());
    }

    @Test
    public void editingADoctorNoLongerStoredShowsNoResult() {
        signIn();
        assertShows(start(AddDoctorActivity.class, new Intent().putExtra("type", "edit_profile").putExtra("doctorId", "gone")), R.string.no_result_found);
    }
}
