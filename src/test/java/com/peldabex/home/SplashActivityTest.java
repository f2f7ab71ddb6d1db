/*
 * Checks the splash screen's delayed routing and its choice of UI language. Routing waits on the
 * main looper: nothing starts at setup, and after one second of idle time it opens login, or home
 * when a user is signed in. On first launch the device language is taken only when it is en or hi
 * and is then saved. A later launch uses the saved locale instead.
 */
package com.peldabex.home;

import android.content.Context;
import android.content.Intent;

import com.peldabex.AppTestCase;
import com.peldabex.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNull;

public class SplashActivityTest extends AppTestCase {

    @Test
    public void opensLoginWhenNobodyIsSignedIn() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Nothing starts immediately; the next screen opens only after the looper advances one
        // second.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void opensHomeForASignedInUser() {
        signIn();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(EpilepsyMainActivity.class.getName(), next.getComponent().getClassName());
    }

    private String launchLanguage() {
        // Each call launches a fresh splash and reports the language its resources ended up with.
        return Robolectric.buildActivity(SplashActivity.class).setup().get()
                .getResources().getConfiguration().locale.getLanguage();
    }

    @Test
    public void firstLaunchTakesTheDeviceLanguageWhenEnOrHiLaterLaunchesTheSavedOne() {
        // French is neither en nor hi, so nothing is saved under locale in the longTerm
        // preferences.
        Locale.setDefault(Locale.FRENCH);
        launchLanguage();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("longTerm", Context.MODE_PRIVATE)
                .contains("locale"));
        // Hindi is accepted, applied and saved.
        Locale.setDefault(new Locale("hi"));
        assertEquals("hi", launchLanguage());
        assertEquals("hi", AppPreferences.getLocale());

        // Once first launch is over, the saved en wins over the device default, which is still hi.
        AppPreferences.setFirstLaunch(false);
        AppPreferences.setLocale("en");
        assertEquals("en", launchLanguage());
    }
}
