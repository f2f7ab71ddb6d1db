/*
 * Robolectric tests for the home screen, each starting from a user signed in by signInFirst.
 * startHome launches the activity and drains pending work. Taps go through click and the resulting
 * launches are read back through nextActivity. Remote-config tests write a properties file and run
 * SplashActivity before startHome, because home reads the values that were activated. The system
 * property behind that file is cleared after each test, so one test's config does not reach the
 * next.
 */
package com.peldabex.home;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.User;
import com.peldabex.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EpilepsyMainActivityTest extends AppTestCase {

    /**
     * Replaced on every startHome call, so after a second launch in the same test the assertions
     * and clicks target the new instance.
     */
    private EpilepsyMainActivity home;
    /**
     * Set before each test and used both to seed the user's record and to check that the feedback
     * mail body names the account.
     */
    private String uid;

    @Before
    public void signInFirst() {
        uid = signIn();
    }

    @After
    public void clearRemoteConfig() {
        // Without this, a remoteConfig call would leave the property set and later tests would
        // start with that test's config.
        System.clearProperty("firebase.remoteconfig.file");
    }

    /** Serves these remote config lines, fetched and activated as the launch screen does. */
    private void remoteConfig(String lines) throws Exception {
        // A fresh temp file per call lets one test switch configs several times; each call
        // overwrites the property, so the latest file wins.
        File file = File.createTempFile("remote", ".properties");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(lines);
        }
        System.setProperty("firebase.remoteconfig.file", file.getPath());
        // The splash screen is the step that fetches and activates the config, and idle lets that
        // asynchronous work finish before home reads it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        AppPreferences.setFirstLaunch(false); // no language dialog over the upgrade dialog
    }

    private void startHome() {
        home = Robolectric.buildActivity(EpilepsyMainActivity.class).setup().get();
        idle();
    }

    private void click(int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) home.findViewById(listId);
        // The position doubles as the item id. getChildAt only finds rows that are already laid
        // out, which holds for the positions used here after setup.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private String nextActivity() {
        Intent next = shadowOf(home).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call reports only launches
        // since the previous check. Null means nothing was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void gridAndDrawerOpenTheScreenEachCellNames() {
        startHome();
        // Cells 0 to 4 map to the same screens in the grid and in the drawer list. Consuming each
        // intent right after its click keeps the two assertions in an iteration from seeing each
        // other's launch.
        Class<?>[] screens = {EditProfileActivity.class, MyHistoryActivity.class, MyDoctorsActivity.class,
                MyVisitActivity.class, MyPrescriptionsActivity.class};
        for (int cell = 0; cell < screens.length; cell++) {
            click(R.id.gridView, cell);
            assertEquals(screens[cell].getName(), nextActivity());
            click(R.id.menuFragment, cell);
            assertEquals(screens[cell].getName(), nextActivity());
        }
        // Cells 5 and 6 are covered by the emergency-call and feedback tests. Cell 8 reuses
        // MoreInfoActivity and tells it to show news through the extraType extra.
        click(R.id.gridView, 7);
        assertEquals(TestimonialsActivity.class.getName(), nextActivity());
        click(R.id.gridView, 8);
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreInfoActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("news", news.getStringExtra(MoreInfoActivity.extraType));
    }

    @Test
    public void backClosesAnOpenDrawerFirst() {
        startHome();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it counts as open at once.
        drawer.openDrawer(Gravity.LEFT, false);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        home.onBackPressed();
        // Advancing the looper lets the close animation run; on its own, that does not move the
        // drawer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the next frame settles the slide
        idle();
        // The first back press only closes the drawer and leaves the activity running. Only the
        // second press, with the drawer shut, finishes it.
        assertFalse(home.isFinishing());
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void firstLaunchSendsTheShortcutAndOffersTheLanguage() {
        startHome();
        // The first broadcast the app sees is the launcher shortcut, and its target intent points
        // at the splash screen rather than at home.
        Intent shortcut = shadowOf(home.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(SplashActivity.class.getName(),
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The positive button of the first-launch language dialog picks Hindi.
        clickDialogButton(Dialog.BUTTON_POSITIVE);
        assertEquals("hi", AppPreferences.getLocale());

        // Resetting the dialog tracker lets the second launch prove that no dialog appears. A
        // broadcast count still at 1 shows that no second shortcut was sent.
        ShadowDialog.reset();
        startHome();
        assertEquals(1, shadowOf(home.getApplication()).getBroadcastIntents().size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void languageSwitchesBetweenEnglishAndHindiAndRestartsHome() {
        startHome();
        // Drawer item 9 toggles the language; the first tap goes from English to Hindi and updates
        // the live resources configuration.
        click(R.id.menuFragment, 9);
        assertEquals("hi", AppPreferences.getLocale());
        assertEquals("hi", home.getResources().getConfiguration().locale.getLanguage());
        // The restart is posted with a delay, so the looper is advanced before reading the next
        // started activity. CLEAR_TASK means the old home is not left under the new one.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(EpilepsyMainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        click(R.id.menuFragment, 9);
        assertEquals("en", AppPreferences.getLocale());
    }

    @Test
    public void emergencyCallAsksTheProfileForANumberThenDialsAndKeepsIt() {
        // The user is seeded with a null fourth field. With that, tapping the emergency cell (5)
        // asks EditProfileActivity for a number with request code 107 instead of dialling.
        root().child("users").child(uid).setValue(new User("Asha Rao", "patient@mail.example", "9000000001", null));
        startHome();
        click(R.id.gridView, 5);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditProfileActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(107, request.requestCode);

        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, request.intent).setup().get();
        idle();
        ((EditText) profile.findViewById(R.id.emergencyNo)).setText("9000000009");
        profile.findViewById(R.id.submit).performClick();
        idle();
        // Handing the profile's result code and intent back to home mimics the return from the
        // profile screen; home then dials the number just entered.
        shadowOf(home).receiveResult(request.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9000000009", dial.getDataString());

        // The second tap dials straight away with no profile request, so the number was kept from
        // the first round.
        click(R.id.gridView, 5);
        assertEquals("tel:9000000009", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void emergencyCallDialsTheNumberSavedLaterOnTheProfile() {
        root().child("users").child(uid).setValue(new User("Asha Rao", "patient@mail.example", "9000000001", null));
        startHome();
        // The stored phone number is set first, yet the call below dials 9000000008. A later save
        // on the profile (opened from cell 0) decides the dialled number.
        AppPreferences.setPhoneNo("9000000009");
        click(R.id.gridView, 0);
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        ((EditText) profile.findViewById(R.id.emergencyNo)).setText("9000000008");
        profile.findViewById(R.id.submit).performClick();
        idle();
        click(R.id.gridView, 5);
        assertEquals("tel:9000000008", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackMailCarriesVersionAndUserIdAndOfflineShowsTheDialog() {
        startHome();
        click(R.id.gridView, 6);
        // Cell 6 starts a chooser, and the actual SEND intent sits in its EXTRA_INTENT. The
        // subject carries the app version and the body carries the user id.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("version 1.0"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(uid));

        // Offline, neither feedback (6) nor news (8) starts anything. The latest dialog shown
        // carries the no-internet message.
        setOnline(false);
        click(R.id.gridView, 6);
        click(R.id.gridView, 8);
        assertNull(shadowOf(home).getNextStartedActivity());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.no_internet_found),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void upgradeDialogIsForcedOrOptionalAsRemoteConfigSays() throws Exception {
        // Version 1.1 is above the app's 1.0 and the upgrade is forced. The dialog shows the
        // configured title and hides the negative button, so it cannot be dismissed.
        remoteConfig("latest_app_version=1.1\nis_forced_upgrade=true\nupgrade_title=New version\n");
        startHome();
        Dialog forced = ShadowDialog.getLatestDialog();
        assertTrue(forced instanceof android.app.AlertDialog && forced.isShowing());
        assertEquals("New version", ((TextView) forced.findViewById(R.id.header)).getText().toString());
        assertEquals(View.GONE, forced.findViewById(R.id.negativeButton).getVisibility());

        ShadowDialog.reset();
        // Not forced: the negative button stays visible and closes the dialog.
        remoteConfig("latest_app_version=1.1\nis_forced_upgrade=false\n");
        startHome();
        Dialog optional = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, optional.findViewById(R.id.negativeButton).getVisibility());
        optional.findViewById(R.id.negativeButton).performClick();
        assertFalse(optional.isShowing());

        ShadowDialog.reset();
        // When the latest version equals the installed one, no dialog appears even with the forced
        // flag set.
        remoteConfig("latest_app_version=1.0\nis_forced_upgrade=true\n");
        startHome();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void adBannerShowsOnlyWhenRemoteConfigEnablesAds() throws Exception {
        startHome();
        // With no config loaded the banner stays INVISIBLE. Only after is_ads_enabled=true is
        // activated does a new home show it.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.adView).getVisibility());
        remoteConfig("is_ads_enabled=true\n");
        startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.adView).getVisibility());
    }
}
