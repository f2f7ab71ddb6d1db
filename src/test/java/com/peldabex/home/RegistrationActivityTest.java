/*
 * Covers the registration screen: prefilling from the contacts profile and device accounts,
 * registering a user with a photo, and the validation, duplicate-email and offline paths.
 * ProfileProvider is registered under the contacts authority and answers every query with the same
 * two rows. Provider, account and permission setup all happen before startRegistration, because
 * the prefill is checked right after the screen is created. Each submit clicks and then idles, so
 * one activity can be driven through several failing attempts in turn.
 */
package com.peldabex.home;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationActivityTest extends AppTestCase {

    /** The device owner's contact profile: a name row with a photo. */
    public static class ProfileProvider extends ContentProvider {
        /**
         * It is static because Robolectric builds the provider from its class; the test sets it
         * before registration, and the name row returns it as photo_uri.
         */
        static String photoUri;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort. The email row comes before the name row, so the
         * name must be picked by mimetype, and the expected email comes from the account rather
         * than from this row.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"mimetype", "data1", "photo_uri"});
            cursor.addRow(new Object[]{"vnd.android.cursor.item/email_v2", "other@mail.example", null});
            cursor.addRow(new Object[]{"vnd.android.cursor.item/name", "Asha Rao", photoUri});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private RegistrationActivity registration;

    private void startRegistration() {
        registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // Clearing here means later getNextStartedActivity calls see only what submit starts.
        shadowOf(registration).clearNextStartedActivities(); // a permission request, if any
    }

    private void submit() {
        registration.findViewById(R.id.submit).performClick();
        // idle follows the click so its results are in place before the test asserts.
        idle();
    }

    private EditText field(int id) {
        return (EditText) registration.findViewById(id);
    }

    @Test
    public void prefillsFromProfileAndAccountsThenRegistersWithPhotoAndOpensHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = File.createTempFile("contact", ".png");
        // An 8x8 PNG in a temp file gives the profile photo a real image to load.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
        ProfileProvider.photoUri = Uri.fromFile(photo).toString();
        Robolectric.setupContentProvider(ProfileProvider.class, "com.android.contacts");
        // The Google account supplies the email prefill.
        shadowOf(AccountManager.get(app)).addAccount(new Account("asha@gmail.example", "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);

        startRegistration();
        assertEquals("Asha Rao", field(R.id.name).getText().toString());
        assertEquals("asha@gmail.example", field(R.id.email).getText().toString());
        field(R.id.mobile).setText("9000000001");
        field(R.id.password).setText("s3cret");
        submit();

        Intent home = shadowOf(registration).getNextStartedActivity();
        assertEquals(EpilepsyMainActivity.class.getName(), home.getComponent().getClassName());
        // The saved user record sits under users/<uid> of the newly signed-in account.
        User user = read("users/" + FirebaseAuth.getInstance().getCurrentUser().getUid(), User.class);
        assertEquals("Asha Rao", user.name);
        assertEquals("asha@gmail.example", user.email);
        assertEquals("9000000001", user.mobile);
        // The photo field holds a URI whose path must point at an existing file.
        assertTrue(new File(Uri.parse(user.photo).getPath()).isFile());
        // Signing in with the entered credentials shows that the account was created with them.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("asha@gmail.example", "s3cret").isSuccessful());
    }

    @Test
    public void needsNameAndEmailAFreeEmailAndANetwork() {
        startRegistration();
        // Validation runs in order: an empty name is reported first, and only once a name is set
        // does the email error appear, with no account created.
        submit();
        assertEquals(registration.getString(R.string.error_register_name), field(R.id.name).getError().toString());
        field(R.id.name).setText("Asha Rao");
        submit();
        assertEquals(registration.getString(R.string.error_register_email), field(R.id.email).getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        signIn();
        field(R.id.email).setText("patient@mail.example");
        submit();
        assertEquals("The email address is already in use by another account.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(registration).getNextStartedActivity());

        // Offline, a fresh email does not register: the form gives way to the error view, and the
        // earlier user stays signed in.
        setOnline(false);
        field(R.id.email).setText("asha@mail.example");
        submit();
        assertEquals(View.VISIBLE, registration.findViewById(R.id.errorView).getVisibility());
        assertEquals(View.GONE, registration.findViewById(R.id.scrollView).getVisibility());
        assertEquals("patient@mail.example", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }
}
