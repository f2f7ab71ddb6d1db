/*
 * Robolectric tests for the sign-in screen. startLogin builds the activity and drops the
 * permission request it launches at setup, so nextActivity only reports launches caused by the
 * test. submit fills the form, taps login and drains pending work. The tests cover a successful
 * sign-in, the validation paths, the offline error view with retry, and the forgot-password and
 * sign-up links.
 */
package com.peldabex.home;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.peldabex.AppTestCase;
import com.peldabex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    private LoginActivity login;

    private void startLogin() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clearNextStartedActivities(); // the permission request
    }

    /**
     * The email goes into the field with id mobile, and the password is always s3cret, matching
     * the accounts the tests create.
     */
    private void submit(String email, boolean terms) {
        ((EditText) login.findViewById(R.id.mobile)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("s3cret");
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(terms);
        login.findViewById(R.id.login).performClick();
        idle();
    }

    private String nextActivity() {
        Intent next = shadowOf(login).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signsInAndOpensHome() {
        // The account is created before the screen starts, so sign-in with the same email and
        // password succeeds.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("patient@mail.example", "s3cret");
        startLogin();
        submit("patient@mail.example", true);
        assertEquals(EpilepsyMainActivity.class.getName(), nextActivity());
    }

    @Test
    public void needsEmailAndTermsAndAKnownAccount() {
        startLogin();
        // A blank email (one space) sets an error on the field. Unticked terms show a toast. An
        // unknown email shows the auth error text as a toast. nextActivity finally confirms that
        // none of the three attempts opened a screen.
        submit(" ", true);
        assertEquals(login.getString(R.string.error_register_email),
                ((EditText) login.findViewById(R.id.mobile)).getError().toString());
        submit("patient@mail.example", false);
        assertEquals(login.getString(R.string.error_register_tc), ShadowToast.getTextOfLatestToast());
        submit("nobody@mail.example", true);
        assertEquals("There is no user record corresponding to this email address.", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
    }

    @Test
    public void offlineShowsTheNoInternetViewAndTryAgainRetries() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("patient@mail.example", "s3cret");
        startLogin();
        // Going offline after setup makes submit swap the form for the error view without trying
        // to sign in.
        setOnline(false);
        submit("patient@mail.example", true);
        assertEquals(View.VISIBLE, login.findViewById(R.id.errorView).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.scrollView).getVisibility());
        assertNull(nextActivity());

        setOnline(true);
        // Try again, back online, restores the form and retries with the values still in the
        // fields, so home opens without resubmitting.
        login.findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, login.findViewById(R.id.scrollView).getVisibility());
        assertEquals(EpilepsyMainActivity.class.getName(), nextActivity());
    }

    @Test
    public void forgotPasswordOpensAMailChooserAndSignUpOpensRegistration() {
        startLogin();
        ((EditText) login.findViewById(R.id.mobile)).setText("patient@mail.example");
        login.findViewById(R.id.forgotPassword).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("patient@mail.example"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("patient@mail.example"));
        login.findViewById(R.id.signup).performClick();
        assertEquals(RegistrationActivity.class.getName(), nextActivity());
    }
}
