/*
 * Tests the doctors list: default doctors synced to a local table first, then the user's own
 * doctors, with call and SMS actions. Also covered are the offline and empty error views, delete
 * confirmation, pick mode and the local table sync. The static helpers hold the shared steps:
 * starting a screen, finding a laid-out row, checking the error view, reloading offline then
 * retrying, and checking that a destroyed screen stops updating its list.
 */
package com.peldabex.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.database.DoctorDao;
import com.peldabex.model.Doctor;
import com.peldabex.util.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MyDoctorsActivityTest extends AppTestCase {

    /** The list's row at a position, laid out as the user sees it. */
    static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // populateItems makes the adapter build its rows, so getChildAt returns a view instead of
        // null.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** The error view is showing the given message. */
    static void assertShows(Activity activity, int message) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        // Both the visibility and the title text are checked, so the helper tells apart the
        // offline, empty and other messages that share this view.
        assertEquals(activity.getString(message), text(activity.findViewById(R.id.errorView), R.id.negativeScenarioTitle));
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A reload fails offline, then Try again is tapped back online. */
    static void failReloadThenTryAgain(Activity activity, Runnable reload) {
        // The order matters: the reload must run offline to show the error view, and connectivity
        // must be back before Try again or the retry fails too.
        setOnline(false);
        reload.run();
        idle();
        setOnline(true);
        click(activity, R.id.try_again_btn);
    }

    /** After a reload, a closed list screen no longer follows its data. */
    static <T extends Activity> void assertClosedScreenStopsListening(Class<T> screen, int listId, Consumer<T> reload, Runnable change) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent()).setup();
        idle();
        reload.accept(controller.get());
        idle();
        ListView list = controller.get().findViewById(listId);
        // The count is taken before destroy. If the closed screen still listened, the change would
        // alter it and the final equality would fail.
        int count = list.getCount();
        controller.destroy();
        change.run();
        idle();
        assertEquals(count, list.getCount());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> onlyChild(String path) {
        Map<String, Object> children = (Map<String, Object>) read(path);
        // The node must hold exactly one child. Its value, cast to a map, is returned for field
        // checks.
        assertEquals(1, children.size());
        return (Map<String, Object>) children.values().iterator().next();
    }

    static void saveOwnDoctor(String uid) {
        // The key k1 is also used as the doctor's own id, which pick mode returns as objectId.
        root().child("user-doctor/" + uid + "/k1").setValue(new Doctor("k1", "Dr.Own", "222", "own@mail.example", "GP"));
    }

    private List<String> localTable() {
        DoctorDao dao = new DoctorDao(RuntimeEnvironment.getApplication()).open();
        List<String> rows = new ArrayList<>();
        for (Cursor c = dao.queryAll(); c.moveToNext(); ) {
            // Columns 1 to 4 are joined with "|" and column 0 is skipped. A null email prints as
            // "null", as in "Dr.Old|000|Old|null".
            rows.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
        }
        dao.close();
        return rows;
    }

    @Test
    public void listsDefaultDoctorsFirstThenOwnOnesWithCallAndSms() {
        String uid = signIn();
        root().child("default-doctor").setValue(Arrays.asList(new Doctor(null, "Dr.Default", "111", null, "Neuro")));
        // Syncing copies the server defaults into the local table before the list loads. Default
        // doctors show first, without the more icon, so only own doctors offer edit and delete.
        AppUtils.syncDefaultDoctor(RuntimeEnvironment.getApplication());
        idle();
        saveOwnDoctor(uid);
        MyDoctorsActivity activity = start(MyDoctorsActivity.class, new Intent());

        View defaultRow = row(activity, R.id.doctorsListView, 0);
        View ownRow = row(activity, R.id.doctorsListView, 1);
        assertEquals("Dr.Default", text(defaultRow, R.id.name));
        assertEquals("Dr.Own", text(ownRow, R.id.name));
        assertEquals(View.GONE, defaultRow.findViewById(R.id.moreIcon).getVisibility());
        assertEquals(View.VISIBLE, ownRow.findViewById(R.id.moreIcon).getVisibility());
        ownRow.findViewById(R.id.callLayout).performClick();
        assertEquals("tel:222", shadowOf(activity).getNextStartedActivity().getDataString());
        ownRow.findViewById(R.id.smsLayout).performClick();
        assertEquals("smsto:222", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineAndEmptyViewsOfferTryAgain() {
        signIn();
        setOnline(false);
        MyDoctorsActivity activity = start(MyDoctorsActivity.class, new Intent());
        // Offline, the list shows the no-internet message and hides the add button. Once back
        // online with no doctors, it shows the empty message and shows the button again.
        assertShows(activity, R.string.no_internet_found);
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        setOnline(true);
        click(activity, R.id.try_again_btn);
        assertShows(activity, R.string.no_doctor_added);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void deletesAnOwnDoctorOnlyAfterConfirmation() {
        String uid = signIn();
        saveOwnDoctor(uid);
        MyDoctorsActivity activity = start(MyDoctorsActivity.class, new Intent());
        // Menu item 1 of the more icon asks for deletion. The negative button leaves the record on
        // the server.
        choose(row(activity, R.id.doctorsListView, 0).findViewById(R.id.moreIcon), 1);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(read("user-doctor/" + uid + "/k1"));
        // Request 103 with result 203 makes the screen reload. After the offline failure and
        // retry, the list is visible again.
        failReloadThenTryAgain(activity, () -> activity.onActivityResult(103, 203, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.doctorsListView).getVisibility());

        choose(row(activity, R.id.doctorsListView, 0).findViewById(R.id.moreIcon), 1);
        // Confirming deletes k1, shows the success toast and leaves the list empty, so the empty
        // message appears.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(read("user-doctor/" + uid + "/k1"));
        assertEquals(activity.getString(R.string.delete_doctor_success), ShadowToast.getTextOfLatestToast());
        assertShows(activity, R.string.no_doctor_added);
    }

    @Test
    public void aClosedListStopsFollowingItsData() {
        String uid = signIn();
        // The reload uses the same result codes as above. Saving a doctor after destroy must not
        // change the list the closed screen shows.
        assertClosedScreenStopsListening(MyDoctorsActivity.class, R.id.doctorsListView, a -> a.onActivityResult(103, 203, null), () -> saveOwnDoctor(uid));
    }

    @Test
    public void pickModeReturnsTheTappedDoctor() {
        String uid = signIn();
        saveOwnDoctor(uid);
        // The from extra switches the list to pick mode, which hides the call actions and the more
        // icon on own rows.
        MyDoctorsActivity activity = start(MyDoctorsActivity.class, new Intent().putExtra("from", "AddVisitActivity"));
        View ownRow = row(activity, R.id.doctorsListView, 0);
        assertEquals(View.GONE, ownRow.findViewById(R.id.callLayout).getVisibility());
        assertEquals(View.GONE, ownRow.findViewById(R.id.moreIcon).getVisibility());

        shadowOf((ListView) activity.findViewById(R.id.doctorsListView)).performItemClick(0);
        assertTrue(activity.isFinishing());
        assertEquals(204, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Tapping the row finishes with result 204 and returns the doctor's id, name,
        // specialization, mobile and email as separate extras.
        assertEquals("k1|Dr.Own|GP|222|own@mail.example", result.getStringExtra("objectId") + "|" + result.getStringExtra("name")
                + "|" + result.getStringExtra("specialization") + "|" + result.getStringExtra("mobileNo") + "|" + result.getStringExtra("email"));
    }

    @Test
    public void theServerDefaultsReplaceTheLocalTableWhenOnline() {
        signIn();
        DoctorDao dao = new DoctorDao(RuntimeEnvironment.getApplication()).open();
        // A stale local row shows what the sync replaces; offline, the sync leaves the table
        // unchanged.
        dao.insert("Dr.Old", "000", "Old", null);
        dao.close();
        root().child("default-doctor").setValue(Arrays.asList(new Doctor(null, "Dr.A", "111", "a@mail.example", "Neuro"),
                new Doctor(null, "Dr.B", "222", null, "GP")));
        setOnline(false);
        AppUtils.syncDefaultDoctor(RuntimeEnvironment.getApplication());
        idle();
        assertEquals(Arrays.asList("Dr.Old|000|Old|null"), localTable());

        setOnline(true);
        // Opening the list online reloads the defaults, and the table then holds exactly the two
        // server doctors in order, with the old row gone.
        start(MyDoctorsActivity.class, new Intent());
        assertEquals(Arrays.asList("Dr.A|111|Neuro|a@mail.example", "Dr.B|222|GP|null"), localTable());
    }
}
