/*
 * Drives the history list screen under Robolectric against per-user history nodes and checks how
 * entries render, the offline and empty states, confirmed deletion and the spreadsheet export.
 * Each test signs in first, because seeded data sits under user-history/<uid>, and only then
 * starts the screen. Most tests reuse openTwoEntries, whose two entries differ only in whether
 * remarks are empty. The shared helpers from MyDoctorsActivityTest drive the reload-failure and
 * closed-screen checks. Export follows a fixed order: the menu action, a storage permission
 * request with code 2, then onRequestPermissionsResult, and only a grant writes a file.
 */
package com.peldabex.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.HistoryItem;
import com.peldabex.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.peldabex.home.MyDoctorsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MyHistoryActivityTest extends AppTestCase {

    /**
     * Seeds h1 with empty remarks and h2 with remarks before the screen starts, so the first load
     * already holds both; the assertions expect h1 as the first row.
     */
    private MyHistoryActivity openTwoEntries() {
        String uid = signIn();
        root().child("user-history/" + uid + "/h1").setValue(new HistoryItem("h1", "2024-03-05 14:05:00", "Fell down", ""));
        root().child("user-history/" + uid + "/h2").setValue(new HistoryItem("h2", "2024-03-06 09:30:00", "Short one", "Late night"));
        return start(MyHistoryActivity.class, new Intent());
    }

    /**
     * The export action lives on the toolbar's menu, so visibility checks and
     * performIdentifierAction both go through it.
     */
    private Menu menu(MyHistoryActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.myToolbar)).getMenu();
    }

    /**
     * Expected export location is Downloads/<app_name>/History_<date stamp>.xls, with the stamp
     * taken from AppUtils.currentDateStamp at the moment this is called.
     */
    private File exportFile(MyHistoryActivity activity) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getString(R.string.app_name) + "/History_" + AppUtils.currentDateStamp() + ".xls");
    }

    @Test
    public void listsEntriesWithTheirDateAndRemarks() {
        MyHistoryActivity activity = openTwoEntries();
        View first = row(activity, R.id.historyListView, 0);
        View second = row(activity, R.id.historyListView, 1);
        // The stored 2024-03-05 14:05:00 shows in 12-hour form as 05 Mar 2024, 02:05 PM.
        assertEquals("05 Mar 2024, 02:05 PM", text(first, R.id.date));
        assertEquals("Fell down", text(first, R.id.detail));
        // An empty remarks string hides the remarks view, while h2's non-empty remarks keep it
        // visible with its text.
        assertEquals(View.GONE, first.findViewById(R.id.remarks).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.remarks).getVisibility());
        assertEquals("Late night", text(second, R.id.remarks));
    }

    @Test
    public void offlineAndEmptyViewsOfferTryAgain() {
        signIn();
        // Going offline before start makes the first load show the no-internet view and hide the
        // add button.
        setOnline(false);
        MyHistoryActivity activity = start(MyHistoryActivity.class, new Intent());
        assertShows(activity, R.string.no_internet_found);
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        setOnline(true);
        // No entries are seeded, so a successful retry lands on the empty state: the add button
        // returns, but the export menu item stays hidden while the list is empty.
        click(activity, R.id.try_again_btn);
        assertShows(activity, R.string.no_history_added);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertFalse(menu(activity).findItem(R.id.export_history).isVisible());
    }

    @Test
    public void deletesAnEntryOnlyAfterConfirmation() {
        String uid = signIn();
        root().child("user-history/" + uid + "/h1").setValue(new HistoryItem("h1", "2024-03-05 14:05:00", "Fell down", ""));
        MyHistoryActivity activity = start(MyHistoryActivity.class, new Intent());
        // Option 1 of a row's overflow menu is delete; cancelling the confirmation must leave h1
        // in the database.
        choose(row(activity, R.id.historyListView, 0).findViewById(R.id.moreOptionIcon), 1);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(read("user-history/" + uid + "/h1"));
        // Between the two delete attempts, a reload triggered through onActivityResult(102, 202)
        // first fails and then recovers through try again, and the list must be visible again
        // afterwards.
        failReloadThenTryAgain(activity, () -> activity.onActivityResult(102, 202, null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.historyListView).getVisibility());
        choose(row(activity, R.id.historyListView, 0).findViewById(R.id.moreOptionIcon), 1);
        // Confirming removes the node and toasts success; with h1 gone, the screen falls back to
        // the empty state.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(read("user-history/" + uid + "/h1"));
        assertEquals(activity.getString(R.string.delete_attack_success), ShadowToast.getTextOfLatestToast());
        assertShows(activity, R.string.no_history_added);
    }

    @Test
    public void aClosedListStopsFollowingItsData() {
        String uid = signIn();
        // The shared check gets the reload trigger and a later write of h1 to confirm that a
        // finished screen no longer reacts to data changes.
        assertClosedScreenStopsListening(MyHistoryActivity.class, R.id.historyListView, a -> a.onActivityResult(102, 202, null),
                () -> root().child("user-history/" + uid + "/h1").setValue(new HistoryItem("h1", "2024-03-05 14:05:00", "Fell down", "")));
    }

    @Test
    public void exportAsksForStorageThenWritesARowPerEntry() throws Exception {
        MyHistoryActivity activity = openTwoEntries();
        assertTrue(menu(activity).findItem(R.id.export_history).isVisible());
        // Before any grant, the export only requests WRITE_EXTERNAL_STORAGE with request code 2
        // and writes nothing.
        menu(activity).performIdentifierAction(R.id.export_history, 0);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertFalse(exportFile(activity).exists());

        // The permission is granted on the application shadow before the result arrives, so any
        // permission check made during the write sees it as granted.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        Workbook workbook = Workbook.getWorkbook(exportFile(activity));
        Sheet sheet = workbook.getSheet(0);
        // The sheet has three rows: a header plus one per entry. jxl's getCell takes column then
        // row, so row 1 is h1 with date, detail and an empty remarks cell, and row 2 is h2.
        assertEquals(3, sheet.getRows());
        assertEquals("05 Mar 2024, 02:05 PM|Fell down|", sheet.getCell(0, 1).getContents() + "|"
                + sheet.getCell(1, 1).getContents() + "|" + sheet.getCell(2, 1).getContents());
        assertEquals("Short one|Late night", sheet.getCell(1, 2).getContents() + "|" + sheet.getCell(2, 2).getContents());
        workbook.close();
        assertEquals(activity.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportExplainsWhyStorageIsNeededAndWritesNothingWhenRefused() {
        MyHistoryActivity activity = openTwoEntries();
        // With the rationale flag set, the screen first shows an explanation dialog and makes no
        // request until its positive button is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        menu(activity).performIdentifierAction(R.id.export_history, 0);
        assertEquals(activity.getString(R.string.message_storage_permission), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial after the rationale path leaves no file behind.
        activity.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PERMISSION_DENIED});
        assertFalse(exportFile(activity).exists());
    }
}
