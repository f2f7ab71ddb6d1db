/*
 * Drives the visit form: a doctor is picked from a list the form starts for a result, then date,
 * time and the reminder and prescription switches are set, photos are added from the camera or the
 * gallery or deleted, and the visit is saved under user-visit/<uid>. setUp signs in, grants
 * storage permission and registers DeviceMedia as the "media" provider, so camera output and
 * gallery picks resolve to files the tests wrote. seed and upload, taken from MyVisitActivityTest,
 * put visits and photo files in place before openEdit. Saved visits are read back with visits(),
 * and alarms through Robolectric's AlarmManager shadow.
 */
package com.peldabex.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.Visit;
import com.peldabex.util.AppUtils;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import hirondelle.date4j.DateTime;

import static com.peldabex.home.MyVisitActivityTest.seed;
import static com.peldabex.home.MyVisitActivityTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddVisitActivityTest extends AppTestCase {

    /**
     * List positions of the camera and gallery entries in the photo chooser; addPhoto clicks the
     * one passed as source.
     */
    private static final int CAMERA = 0, GALLERY = 1;
    private final Context app = RuntimeEnvironment.getApplication();
    private String uid;

    @Before
    public void setUp() {
        uid = signIn();
        // Granted for every test; the permission test denies it again for itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
    }

    @Test
    public void addsAVisitWithDoctorDateTimeReminderAndAScaledPhoto() throws IOException {
        MyVisitActivity list = Robolectric.buildActivity(MyVisitActivity.class).setup().get();
        idle();
        list.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // Type and request code are joined so that one assert checks both: "add" and 105.
        assertEquals("add 105", add.intent.getStringExtra("type") + " " + add.requestCode);
        AddVisitActivity activity = open(add.intent);
        pickDoctor(activity);
        activity.findViewById(R.id.selectDateValue).performClick();
        idle();
        CaldroidFragment calendar = (CaldroidFragment) activity.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT");
        // The grid of the visible month is taken from the calendar's fragments at the pager's
        // current item modulo 4.
        GridView days = calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % 4).getGridView();
        // The grid's last cell is clicked, and its DateTime is kept to build the expected stored
        // date.
        DateTime day = (DateTime) days.getAdapter().getItem(days.getCount() - 1);
        days.performItemClick(null, days.getCount() - 1, 0);
        activity.findViewById(R.id.selectTimeValue).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 16:45 shows in 12-hour form as 04:45 PM and is stored as 16:45:00.
        time.updateTime(16, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("04:45 PM", text(activity, R.id.selectTimeValue));
        activity.findViewById(R.id.reminderSwitch).performClick();
        activity.findViewById(R.id.prescriptionSwitch).performClick();
        // A 1400x1300 camera picture; the stored copy is expected at half of each side, 700x650.
        addPhoto(activity, CAMERA, 1400, 1300);
        // Two items: the new photo plus the add slot, which addPhoto taps as the last adapter
        // position.
        assertEquals(2, photoCount(activity));
        activity.findViewById(R.id.submit).performClick();
        idle();

        Visit visit = visits().get(0);
        // The stored date is yyyy-MM-dd HH:mm:ss, built from the picked cell with zero seconds.
        assertEquals(String.format("%d-%02d-%02d 16:45:00", day.getYear(), day.getMonth(), day.getDay()), visit.date);
        assertEquals("d1 Dr. Rao Neurologist 98 rao@mail.example", visit.doctorId + " " + visit.doctorName + " "
                + visit.doctorSpecialization + " " + visit.doctorMobileNo + " " + visit.doctorEmail);
        assertTrue(visit.reminder && visit.prescription);
        // One stored photo even though the list counted two, because the count includes the add
        // slot.
        assertEquals(1, visit.photos.size());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Uri.parse(visit.photos.get(0)).getPath(), size);
        // Decodes only the bounds of the stored file, so the test checks the scaling without
        // loading pixels.
        assertEquals("700x650", size.outWidth + "x" + size.outHeight);
        assertEquals(205, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The list is handed the same 205 result, after which it shows the new visit.
        shadowOf(list).receiveResult(add.intent, 205, null);
        idle();
        assertEquals(1, ((ListView) list.findViewById(R.id.visitListView)).getCount());
    }

    @Test
    public void editLoadsTheVisitAndSavesItUnderItsIdWithoutPhotosOnceThePrescriptionIsOff() {
        String photo = upload(uid, "p0.png");
        // Seeded with true and one photo; tapping both switches below turns both off.
        seed(uid, "v1", "2099-05-06 10:30:00", true, photo);
        AddVisitActivity activity = openEdit("v1");
        assertEquals("06 May 2099 10:30 AM Dr. Rao", text(activity, R.id.selectDateValue) + " "
                + text(activity, R.id.selectTimeValue) + " " + text(activity, R.id.name));
        // The seeded photo plus the add slot.
        assertEquals(2, photoCount(activity));
        activity.findViewById(R.id.reminderSwitch).performClick();
        activity.findViewById(R.id.prescriptionSwitch).performClick();
        activity.findViewById(R.id.submit).performClick();
        idle();
        Visit visit = visits().get(0);
        // With the prescription off, photos is stored as null while the id and date are kept.
        assertEquals("v1 2099-05-06 10:30:00 false false null", visit.id + " " + visit.date + " " + visit.reminder + " " + visit.prescription + " " + visit.photos);
    }

    @Test
    public void aVisitNeedsADoctorAndPhotosWhenThePrescriptionIsOn() {
        // A null intent opens the form for adding a visit.
        AddVisitActivity activity = open(null);
        activity.findViewById(R.id.submit).performClick();
        // No doctor picked yet, so this error comes first and nothing is saved.
        assertEquals(app.getString(R.string.error_visit_no_doctor), ShadowToast.getTextOfLatestToast());
        pickDoctor(activity);
        activity.findViewById(R.id.prescriptionSwitch).performClick();
        activity.findViewById(R.id.submit).performClick();
        // With a doctor and the prescription on but no photo, the save is refused with the photo
        // error, and no visit is stored.
        assertEquals(app.getString(R.string.error_visit_no_photo), ShadowToast.getTextOfLatestToast());
        idle();
        assertTrue(visits().isEmpty());
        activity.findViewById(R.id.prescriptionSwitch).performClick();
        activity.findViewById(R.id.submit).performClick();
        idle();
        // With the prescription off again, the save goes through and stores no photo list at all.
        assertNull(visits().get(0).photos);
    }

    @Test
    public void theDoctorCardCallsAndTextsThePickedDoctor() {
        AddVisitActivity activity = open(null);
        pickDoctor(activity);
        activity.findViewById(R.id.callLayout).performClick();
        // Both intents use the mobile number "98" from the picked doctor's result.
        assertEquals("tel:98", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.smsLayout).performClick();
        assertEquals("smsto:98", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fivePhotosAtMostAndATapOnOneDeletesIt() throws IOException {
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            photos.add(upload(uid, "p" + i + ".png"));
        }
        seed(uid, "v1", "2099-05-06 10:30:00", false, photos.toArray(new String[0]));
        AddVisitActivity activity = openEdit("v1");
        // Four seeded photos plus one gallery pick make five.
        addPhoto(activity, GALLERY, 50, 50);
        // Five items, not six: with five photos the add slot is no longer in the list.
        assertEquals(5, photoCount(activity));
        RecyclerView list = activity.findViewById(R.id.photoListView);
        // Tapping a photo asks for confirmation first; the negative button keeps it.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_dialog_photo_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Position 3 holds the last seeded photo; confirming removes its file from disk.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(Uri.parse(photos.get(3)).getPath()).exists());
        // Five again: four photos, with the add slot back.
        assertEquals(5, photoCount(activity));
        activity.findViewById(R.id.submit).performClick();
        idle();
        List<String> saved = visits().get(0).photos;
        // Four photos are saved, and the first three keep their seeded order.
        assertEquals(4, saved.size());
        assertEquals(photos.subList(0, 3), saved.subList(0, 3));
    }

    @Test
    public void thePhotoChooserWaitsForTheStoragePermission() {
        // Takes back, for this test only, the grant made in setUp.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AddVisitActivity activity = open(null);
        activity.findViewById(R.id.prescriptionSwitch).performClick();
        idle();
        ((RecyclerView) activity.findViewById(R.id.photoListView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test answers below with this same code 2.
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial opens no chooser.
        assertNull(ShadowDialog.getLatestDialog());
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After a grant, the chooser opens with three entries.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void unreadableOrOfflinePhotosAreNotAddedAndAnOfflineSaveWaitsForTryAgain() throws IOException {
        AddVisitActivity activity = open(null);
        pickDoctor(activity);
        activity.findViewById(R.id.prescriptionSwitch).performClick();
        // Size 0 writes no file and returns a URI with no path, so loading fails with a toast.
        addPhoto(activity, GALLERY, 0, 0);
        assertEquals("Failed to load", ShadowToast.getTextOfLatestToast());
        setOnline(false);
        // Offline, even a readable pick is refused with a toast and not added.
        addPhoto(activity, GALLERY, 50, 50);
        assertEquals("Internet connection is off, please check your settings.", ShadowToast.getTextOfLatestToast());
        // Only the add slot is left.
        assertEquals(1, photoCount(activity));
        // With the prescription off no photo is needed; offline, the save fails, nothing is stored
        // and the error view replaces the form.
        activity.findViewById(R.id.prescriptionSwitch).performClick();
        activity.findViewById(R.id.submit).performClick();
        idle();
        assertTrue(visits().isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollView).getVisibility());
        assertEquals(app.getString(R.string.no_internet_found), text(activity, R.id.negativeScenarioTitle));
        setOnline(true);
        activity.findViewById(R.id.try_again_btn).performClick();
        idle();
        // Try again saves the held visit exactly once.
        assertEquals(1, visits().size());
    }

    @Test
    public void remindersAreSetOnlyForMomentsAheadAndCancelledWhenOff() {
        long hour = 60 * 60 * 1000L;
        // Three hours ahead with the seconds set to 00: substring(0, 17) keeps "yyyy-MM-dd HH:mm:"
        // and "00" is appended.
        String soon = AppUtils.formatDateTime(new Date(System.currentTimeMillis() + 3 * hour)).substring(0, 17) + "00";
        seed(uid, "v1", soon, false);
        // One hour ahead, so both reminder times (a day and two hours before) have already passed
        // and v5 gets no alarm.
        seed(uid, "v5", AppUtils.formatDateTime(new Date(System.currentTimeMillis() + hour)), false);
        // v9 starts with its reminder on, and its switch is tapped off below.
        seed(uid, "v9", "2099-05-06 10:30:00", true);
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms are set in advance under v9's two request codes (hashCode and hashCode - 1);
        // turning v9's reminder off must cancel both.
        for (int code : new int[]{"v9".hashCode(), "v9".hashCode() - 1}) {
            manager.set(AlarmManager.RTC_WAKEUP, 4102444800000L, PendingIntent.getBroadcast(app, code,
                    new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        for (String id : new String[]{"v1", "v5", "v9"}) {
            AddVisitActivity activity = openEdit(id);
            activity.findViewById(R.id.reminderSwitch).performClick();
            activity.findViewById(R.id.submit).performClick();
            idle();
        }
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(manager).getScheduledAlarms();
        // Only v1's two-hour alarm remains: its day-ahead time is already past, v5 had none, and
        // v9's were cancelled.
        assertEquals(1, alarms.size());
        assertEquals("v1".hashCode(), shadowOf(alarms.get(0).operation).getRequestCode());
        // The trigger is the seconds-free visit time minus two hours, about one hour from now.
        assertEquals(AppUtils.parseDate(soon, "yyyy-MM-dd HH:mm:ss").getTime() - 2 * hour, alarms.get(0).triggerAtTime);
    }

    /**
     * The edit mode uses the type "edit_profile", with the id under "visitId".
     */
    private AddVisitActivity openEdit(String visitId) {
        return open(new Intent(app, AddVisitActivity.class).putExtra("type", "edit_profile").putExtra("visitId", visitId));
    }

    /** Opens the form; a null intent opens it to add a visit. */
    private AddVisitActivity open(Intent intent) {
        AddVisitActivity activity = Robolectric.buildActivity(AddVisitActivity.class,
                intent != null ? intent : new Intent(app, AddVisitActivity.class).putExtra("type", "add")).setup().get();
        idle();
        return activity;
    }

    /**
     * Searches the whole window from the decor view, so ids inside the error view are found as
     * well.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Counts adapter items, which include the add slot except when five photos are shown.
     */
    private static int photoCount(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.photoListView)).getAdapter().getItemCount();
    }

    /** The doctor list answers the picker with 204 and the chosen doctor. */
    private void pickDoctor(AddVisitActivity activity) {
        activity.findViewById(R.id.addDoctorLayout).performClick();
        // The doctor list is started for a result with "from" set to "AddVisitActivity" and
        // request code 104.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("AddVisitActivity 104", picker.intent.getStringExtra("from") + " " + picker.requestCode);
        // The extras carry the doctor's id, name, specialization, mobile and email, which the
        // saved visit copies.
        shadowOf(activity).receiveResult(picker.intent, 204, new Intent().putExtra("objectId", "d1").putExtra("name", "Dr. Rao")
                .putExtra("specialization", "Neurologist").putExtra("mobileNo", "98").putExtra("email", "rao@mail.example"));
    }

    /** Taps the add slot, picks the camera or the gallery and answers as it does, with a picture of that size (0: one the media store cannot find). */
    private void addPhoto(AddVisitActivity activity, int source, int width, int height) throws IOException {
        idle();
        RecyclerView photos = activity.findViewById(R.id.photoListView);
        // The add slot is the last adapter position.
        photos.findViewHolderForAdapterPosition(photos.getAdapter().getItemCount() - 1).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, 0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A camera request carries EXTRA_OUTPUT, which the test writes into; a gallery request has
        // none, so the test writes picked.png in the cache instead.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File picture = output != null ? new File(output.getPath()) : new File(app.getCacheDir(), "picked.png");
        if (width > 0) {
            try (FileOutputStream out = new FileOutputStream(picture)) {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                output != null ? null : new Intent().setData(Uri.parse("content://media/images" + (width > 0 ? "?path=" + picture : ""))));
        idle();
    }

    /**
     * Lists the ids under user-visit/<uid> and reads each one as a Visit; the list is empty if
     * nothing is stored.
     */
    private List<Visit> visits() {
        List<Visit> visits = new ArrayList<>();
        Map<?, ?> stored = (Map<?, ?>) read("user-visit/" + uid);
        if (stored != null) {
            for (Object id : stored.keySet()) {
                visits.add(read("user-visit/" + uid + "/" + id, Visit.class));
            }
        }
        return visits;
    }

    /** The device's media store: it scans a camera's file:// output and finds the file of a gallery pick. */
    public static class DeviceMedia extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{uri.getQueryParameter("path")});
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void tryAgainAfterAnOfflineEditSavesTheEditWithItsPhotos() {
        String[] photos = {upload(uid, "p0.png"), upload(uid, "p1.png")};
        seed(uid, "v1", "2099-05-06 10:30:00", false, photos);
        AddVisitActivity activity = openEdit("v1");
        activity.findViewById(R.id.reminderSwitch).performClick();
        setOnline(false);
        // An offline save after the reminder is switched on; try again must keep the reminder and
        // both seeded photos, in order.
        activity.findViewById(R.id.submit).performClick();
        idle();
        setOnline(true);
        activity.findViewById(R.id.try_again_btn).performClick();
        idle();
        Visit visit = visits().get(0);
        assertTrue(visit.reminder);
        assertEquals(Arrays.asList(photos), visit.photos);
    }

    @Test
    public void editingAVisitNoLongerStoredShowsNoResult() {
        // "gone" was never seeded, so the form shows the no-result title.
        assertEquals(app.getString(R.string.no_result_found), text(openEdit("gone"), R.id.negativeScenarioTitle));
    }
}
