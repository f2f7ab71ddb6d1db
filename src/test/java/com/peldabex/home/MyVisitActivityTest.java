/*
 * Tests the visits list screen against visits seeded under user-visit/<uid> and photos put into
 * Firebase Storage. Each test signs in and seeds, then calls start, which idles so the first load
 * has finished before rows are read from the list's children. The tests check each row's date,
 * doctor and reminder icon and whether the photo strip shows. They also cover the edit launch and
 * a confirmed delete that removes the photo file and two alarms. The last two cover the offline
 * retry and a closed screen that stops following its data.
 */
package com.peldabex.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.storage.FirebaseStorage;
import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.Visit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.peldabex.home.MyDoctorsActivityTest.assertClosedScreenStopsListening;
import static com.peldabex.home.MyDoctorsActivityTest.failReloadThenTryAgain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyVisitActivityTest extends AppTestCase {

    /**
     * The application context supplies strings, the alarm service and the PendingIntents.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void listShowsDateDoctorReminderAndPhotos() {
        String uid = signIn();
        // v1 lies in the future and has a photo; v2 lies in the past and has none.
        seed(uid, "v1", "2099-05-06 10:30:00", true, upload(uid, "p0.png"));
        seed(uid, "v2", "2001-02-03 16:05:00", true);
        MyVisitActivity activity = start();
        View first = row(activity, 0);
        View second = row(activity, 1);
        assertEquals("06 May 2099, 10:30 AM", text(first, R.id.date));
        assertEquals("Dr. Rao Neurologist", text(first, R.id.name) + " " + text(first, R.id.specialization));
        // Both visits have reminders on, but the icon depends on the date: future v1 gets
        // icon_alert and the 2001 visit gets icon_alert_old.
        assertEquals(app.getString(R.string.icon_alert), text(first, R.id.reminderIcon));
        // The photo list is visible only for a visit that has photos.
        assertEquals(View.VISIBLE, first.findViewById(R.id.photoListView).getVisibility());
        assertEquals("03 Feb 2001, 04:05 PM", text(second, R.id.date));
        assertEquals(app.getString(R.string.icon_alert_old), text(second, R.id.reminderIcon));
        assertEquals(View.GONE, second.findViewById(R.id.photoListView).getVisibility());
    }

    @Test
    public void theMenuOpensTheFormToEditThatVisit() {
        String uid = signIn();
        seed(uid, "v1", "2099-05-06 10:30:00", false);
        MyVisitActivity activity = start();
        // Option 0 opens AddVisitActivity with type edit_profile, the visit id and request code
        // 105, all checked as one joined string.
        choose(row(activity, 0).findViewById(R.id.moreOptionIcon), 0);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AddVisitActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals("edit_profile v1 105", edit.intent.getStringExtra("type") + " " + edit.intent.getStringExtra("visitId") + " " + edit.requestCode);
    }

    @Test
    public void deleteAsksFirstThenRemovesTheVisitItsPhotosAndAlarms() {
        String uid = signIn();
        String photo = upload(uid, "p0.png");
        seed(uid, "v1", "2099-05-06 10:30:00", true, photo);
        MyVisitActivity activity = start();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm request codes are the id's hash and that hash minus one; for v1 that is 3707
        // and 3706, and delete must cancel both.
        for (int code : new int[]{"v1".hashCode(), "v1".hashCode() - 1}) {
            alarms.set(AlarmManager.RTC_WAKEUP, 4102444800000L, PendingIntent.getBroadcast(app, code,
                    new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        choose(row(activity, 0).findViewById(R.id.moreOptionIcon), 1);
        // Cancelling keeps the single visit in the list.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, ((ListView) activity.findViewById(R.id.visitListView)).getCount());
        // onActivityResult(105, 205) is the reload that the failure check drives.
        failReloadThenTryAgain(activity, () -> activity.onActivityResult(105, 205, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.visitListView).getVisibility());
        choose(row(activity, 0).findViewById(R.id.moreOptionIcon), 1);
        // Confirming toasts success, deletes the photo, cancels both alarms, hides the list and
        // shows the no-visits message.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.delete_visit_success), ShadowToast.getTextOfLatestToast());
        // The download URL parses to a local file path, so the file's absence shows that the photo
        // was removed.
        assertFalse(new File(Uri.parse(photo).getPath()).exists());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.visitListView).getVisibility());
        assertEquals(app.getString(R.string.no_visit_added), text(activity.findViewById(R.id.errorView), R.id.negativeScenarioTitle));
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainLoads() {
        String uid = signIn();
        seed(uid, "v1", "2099-05-06 10:30:00", false);
        setOnline(false);
        MyVisitActivity activity = start();
        assertEquals(app.getString(R.string.no_internet_found), text(activity.findViewById(R.id.errorView), R.id.negativeScenarioTitle));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        setOnline(true);
        // Unlike the empty-data cases, a seeded visit means a successful retry shows the list and
        // hides the error view.
        activity.findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.visitListView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
    }

    @Test
    public void aClosedListStopsFollowingItsData() {
        String uid = signIn();
        assertClosedScreenStopsListening(MyVisitActivity.class, R.id.visitListView, a -> a.onActivityResult(105, 205, null),
                () -> seed(uid, "v1", "2099-05-06 10:30:00", false));
    }

    private MyVisitActivity start() {
        MyVisitActivity activity = Robolectric.buildActivity(MyVisitActivity.class).setup().get();
        idle();
        return activity;
    }

    private static View row(MyVisitActivity activity, int position) {
        return ((ListView) activity.findViewById(R.id.visitListView)).getChildAt(position);
    }

    /** A photo in storage, as an upload leaves it; returns its download URL. */
    static String upload(String uid, String name) {
        // The object path always uses the v1 folder, whichever visit the returned URL is later
        // seeded on.
        return FirebaseStorage.getInstance().getReference().child("images/" + uid + "/v1/" + name)
                .putBytes(new byte[]{1}).getResult().getDownloadUrl().toString();
    }

    /** A visit with Dr. Rao as a saved form leaves it; the prescription is on when there are photos. */
    static void seed(String uid, String id, String date, boolean reminder, String... photos) {
        // The prescription flag is set only when at least one photo URL is passed, and the photos
        // are copied into a mutable ArrayList.
        Visit visit = new Visit(id, date, "d1", "Dr. Rao", "98", "rao@mail.example", "Neurologist", reminder,
                photos.length > 0, new ArrayList<>(Arrays.asList(photos)));
        root().child("user-visit/" + uid + "/" + id).setValue(visit.toMap());
    }
}
