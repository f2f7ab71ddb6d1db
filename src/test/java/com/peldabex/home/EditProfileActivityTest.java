/*
 * Loads a stored profile into the edit form and saves it back, checking the stored user, result
 * code 207 with the emergency number in the result intent, and that the form finishes. It also
 * checks that a name is required, that a picked gallery photo goes through a crop request before
 * it is saved, and that an offline load shows the error view until try again. startProfile signs
 * in, writes the user under users/<uid> and opens the form; each test calls it before touching any
 * field. The system property set around the class makes the age, gender and weight spinners report
 * their selection on layout.
 */
package com.peldabex.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.User;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditProfileActivityTest extends AppTestCase {

    // Spinners tell their listener of a selection on layout, as on a device (not at once, with no item shown).
    @BeforeClass
    public static void realSpinnerSelection() {
        // Set before any activity in this class is built, and cleared afterwards in
        // clearSpinnerSelection so other test classes keep the default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void clearSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private String uid;
    private EditProfileActivity profile;

    private void startProfile() {
        uid = signIn();
        // Age "25", gender "Female" and weight "62 kg" must match spinner entries for the form to
        // select them on load.
        User user = new User("Asha Rao", "patient@mail.example", "9000000001", null);
        user.emergencyNo = "9000000009";
        user.age = "25";
        user.gender = "Female";
        user.weight = "62 kg";
        root().child("users").child(uid).setValue(user);
        profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        idle();
    }

    private EditText field(int id) {
        return (EditText) profile.findViewById(id);
    }

    private void submit() {
        profile.findViewById(R.id.submit).performClick();
        idle();
    }

    @Test
    public void loadsTheProfileAndSavesItBack() {
        startProfile();
        assertEquals("Asha Rao", field(R.id.name).getText().toString());
        assertEquals("9000000009", field(R.id.emergencyNo).getText().toString());
        assertEquals("patient@mail.example", field(R.id.email).getText().toString());
        assertEquals("25", ((Spinner) profile.findViewById(R.id.ageSpinner)).getSelectedItem());
        // "Female" sits at position 1 in the gender spinner.
        assertEquals(1, ((Spinner) profile.findViewById(R.id.genderSpinner)).getSelectedItemPosition());
        assertEquals("62 kg", ((Spinner) profile.findViewById(R.id.weightSpinner)).getSelectedItem());

        field(R.id.name).setText("Asha R. Rao");
        submit();
        User saved = read("users/" + uid, User.class);
        assertEquals("Asha R. Rao", saved.name);
        assertEquals("25", saved.age);
        assertEquals("Female", saved.gender);
        assertEquals("62 kg", saved.weight);
        assertEquals("9000000009", saved.emergencyNo);
        assertEquals(207, shadowOf(profile).getResultCode());
        // The emergency number is also returned in the result intent, besides being stored.
        assertEquals("9000000009", shadowOf(profile).getResultIntent().getStringExtra("emergencyNo"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void nameIsRequired() {
        startProfile();
        // A name of only whitespace counts as empty.
        field(R.id.name).setText(" ");
        submit();
        assertEquals(profile.getString(R.string.error_no_name), field(R.id.name).getError().toString());
        // The stored name is unchanged and the form stays open.
        assertEquals("Asha Rao", read("users/" + uid, User.class).name);
        assertFalse(profile.isFinishing());
    }

    @Test
    public void pickedPhotoIsCroppedUploadedAndSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startProfile();
        profile.findViewById(R.id.photoIcon).performClick();
        // Clicks item 1 of the chooser, which starts the gallery with REQUEST_GALLERY.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.REQUEST_GALLERY, gallery.requestCode);

        File picked = File.createTempFile("picked", ".png");
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery pick is not stored directly but passed on to a crop request.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.REQUEST_CROP, crop.requestCode);
        // The crop writes into EXTRA_OUTPUT, so the test writes a 60x60 JPEG there before
        // answering the crop.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 70, new FileOutputStream(output.getPath()));
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        submit();
        String photo = read("users/" + uid, User.class).photo;
        // The saved photo is a URI to a file that exists; the URI is printed as the message if
        // this fails.
        assertTrue(photo, new File(Uri.parse(photo).getPath()).isFile());
    }

    @Test
    public void offlineShowsTheNoInternetViewAndTryAgainLoads() {
        // Offline before the form opens, so the profile load fails and the scroll view stays
        // hidden.
        setOnline(false);
        startProfile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.errorView).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.scrollView).getVisibility());

        setOnline(true);
        profile.findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.scrollView).getVisibility());
        assertEquals("Asha Rao", field(R.id.name).getText().toString());
    }
}
