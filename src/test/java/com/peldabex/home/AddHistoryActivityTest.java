/*
 * Robolectric tests of the history entry form, each signing in and then checking that user's
 * user-history node. They add an entry through the calendar and clock pickers, require the detail
 * and keep remarks hidden until asked for, edit an entry opened from the list, persist the attack
 * switch, and recover offline saves and loads through Try again.
 */
package com.peldabex.home;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.HistoryItem;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;
import java.util.Map;

import static com.peldabex.home.MyDoctorsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AddHistoryActivityTest extends AppTestCase {

    @Test
    public void addsAnEntryAtThePickedDateAndTime() {
        String uid = signIn();
        MyHistoryActivity list = start(MyHistoryActivity.class, new Intent());
        list.findViewById(R.id.fab).performClick();
        IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // The list's add button must launch the form with type "add" and request code 102.
        assertEquals("add|102", add.intent.getStringExtra("type") + "|" + add.requestCode);
        AddHistoryActivity form = start(AddHistoryActivity.class, add.intent);

        // Idle lets the calendar's dialog fragment be added before it is looked up by tag; its
        // listener is then called directly, as a day tap would. Calendar months count from 0, so
        // (2024, 2, 5) is 5 March 2024.
        form.findViewById(R.id.selectDateValue).performClick();
        idle();
        ((CaldroidFragment) form.getSupportFragmentManager().findFragmentByTag("CALDROID_DIALOG_FRAGMENT"))
                .getCaldroidListener().onSelectDate(new GregorianCalendar(2024, 2, 5).getTime(), null);
        form.findViewById(R.id.selectTimeValue).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(14, 5);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Shown forms: day, short month and year for the date, and 12-hour time, so the clock's
        // 14:05 reads "02:05 PM".
        assertEquals("05 Mar 2024|02:05 PM", field(form, R.id.selectDateValue).getText() + "|" + field(form, R.id.selectTimeValue).getText());
        field(form, R.id.writeDetail).setText("Fell down");
        click(form, R.id.submit);

        Map<String, Object> saved = onlyChild("user-history/" + uid);
        // The stored form differs: one 24-hour string with seconds, "2024-03-05 14:05:00", and
        // remarks stored as an empty string when none were added.
        assertEquals("2024-03-05 14:05:00|Fell down|", saved.get("date") + "|" + saved.get("detail") + "|" + saved.get("remarks"));
        assertEquals(form.getString(R.string.add_attack_success), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertEquals(202, shadowOf(form).getResultCode());
        // Returning the form's result code to the list makes the new entry appear in its first
        // row.
        shadowOf(list).receiveResult(add.intent, 202, null);
        idle();
        assertEquals("Fell down", text(row(list, R.id.historyListView, 0), R.id.detail));
    }

    @Test
    public void theDetailIsRequiredAndRemarksOpenOnRequest() {
        String uid = signIn();
        AddHistoryActivity form = start(AddHistoryActivity.class, new Intent().putExtra("type", "add"));
        // A detail of spaces only is rejected: its error is set, nothing is stored and the form
        // stays open.
        field(form, R.id.writeDetail).setText("  ");
        click(form, R.id.submit);
        assertEquals(form.getString(R.string.error_no_attack_detail), field(form, R.id.writeDetail).getError());
        assertNull(read("user-history/" + uid));
        assertFalse(form.isFinishing());

        // Remarks start hidden and appear only after the add-remarks control is tapped; what is
        // typed there is then saved.
        assertEquals(View.GONE, form.findViewById(R.id.remarks).getVisibility());
        form.findViewById(R.id.addRemarks).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.remarks).getVisibility());
        field(form, R.id.writeDetail).setText("Fell down");
        field(form, R.id.remarks).setText("Late night");
        click(form, R.id.submit);
        assertEquals("Late night", onlyChild("user-history/" + uid).get("remarks"));
    }

    @Test
    public void editsAnEntryFromTheListKeepingItsKeyAndDate() {
        String uid = signIn();
        // Entry h1 is written straight to the database, so the edit path is tested without first
        // going through an add.
        root().child("user-history/" + uid + "/h1").setValue(new HistoryItem("h1", "2024-03-05 14:05:00", "Fell down", "Late night"));
        MyHistoryActivity list = start(MyHistoryActivity.class, new Intent());
        choose(row(list, R.id.historyListView, 0).findViewById(R.id.moreOptionIcon), 0);
        IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        // Entry 0 of the row's overflow menu asks for an edit of that entry, passing its key as
        // historyId.
        assertEquals("edit_profile|h1", edit.intent.getStringExtra("type") + "|" + edit.intent.getStringExtra("historyId"));

        AddHistoryActivity form = start(AddHistoryActivity.class, edit.intent);
        // The stored "2024-03-05 14:05:00" is shown back in display form, and the remarks field is
        // already open.
        assertEquals("05 Mar 2024|02:05 PM", field(form, R.id.selectDateValue).getText() + "|" + field(form, R.id.selectTimeValue).getText());
        assertEquals(View.VISIBLE, form.findViewById(R.id.remarks).getVisibility());
        field(form, R.id.writeDetail).setText("Fell down twice");
        click(form, R.id.submit);
        Map<String, Object> saved = onlyChild("user-history/" + uid);
        // Only the detail changes: key, date and remarks are kept.
        assertEquals("h1|2024-03-05 14:05:00|Fell down twice|Late night",
                saved.get("id") + "|" + saved.get("date") + "|" + saved.get("detail") + "|" + saved.get("remarks"));
    }

    @Test
    public void offlineSaveAndLoadShowNoInternetAndTryAgainRetriesThem() {
        String uid = signIn();
        root().child("user-history/" + uid + "/h1").setValue(new HistoryItem("h1", "2024-03-05 14:05:00", "Fell down", ""));
        setOnline(false);
        AddHistoryActivity form = start(AddHistoryActivity.class, new Intent().putExtra("type", "add"));
        field(form, R.id.writeDetail).setText("Short one");
        click(form, R.id.submit);
        // Offline, submit hides the scroll view and shows the no-internet view; Try again then
        // stores the entry beside h1, making two.
        assertEquals(View.GONE, form.findViewById(R.id.scrollView).getVisibility());
        assertShows(form, R.string.no_internet_found);
        setOnline(true);
        click(form, R.id.try_again_btn);
        assertEquals(2, ((Map<?, ?>) read("user-history/" + uid)).size());

        setOnline(false);
        // A load that fails offline is retried by Try again, which then fills the detail from h1.
        AddHistoryActivity edit = start(AddHistoryActivity.class, new Intent().putExtra("type", "edit_profile").putExtra("historyId", "h1"));
        assertShows(edit, R.string.no_internet_found);
        setOnline(true);
        click(edit, R.id.try_again_btn);
        assertEquals("Fell down", field(edit, R.id.writeDetail).getText().toString());
    }

    @Test
    public void theAttackSwitchIsSavedAndShownOnEdit() {
        String uid = signIn();
        AddHistoryActivity form = start(AddHistoryActivity.class, new Intent().putExtra("type", "add"));
        form.findViewById(R.id.attackSwitch).performClick();
        field(form, R.id.writeDetail).setText("Fell down");
        click(form, R.id.submit);
        Map<String, Object> saved = onlyChild("user-history/" + uid);
        // Tapping the switch stores attack as the boolean true; reopening that entry by its
        // generated id shows the switch on.
        assertEquals(true, saved.get("attack"));
        AddHistoryActivity edit = start(AddHistoryActivity.class, new Intent().putExtra("type", "edit_profile").putExtra("historyId", (String) saved.get("id")));
        assertTrue(((CompoundButton) edit.findViewById(R.id.attackSwitch)).isChecked());
    }

    @Test
    public void tryAgainAfterAnOfflineEditSavesTheEdit() {
        String uid = signIn();
        root().child("user-history/" + uid + "/h1").setValue(new HistoryItem("h1", "2024-03-05 14:05:00", "Fell down", ""));
        AddHistoryActivity edit = start(AddHistoryActivity.class, new Intent().putExtra("type", "edit_profile").putExtra("historyId", "h1"));
        field(edit, R.id.writeDetail).setText("Fell down twice");
        setOnline(false);
        // The edit is typed online but submitted offline; Try again must complete the save, so the
        // stored detail changes.
        click(edit, R.id.submit);
        setOnline(true);
        click(edit, R.id.try_again_btn);
        assertEquals("Fell down twice", onlyChild("user-history/" + uid).get("detail"));
    }

    @Test
    public void editingAnEntryNoLongerStoredShowsNoResult() {
        signIn();
        assertShows(start(AddHistoryActivity.class, new Intent().putExtra("type", "edit_profile").putExtra("historyId", "gone")), R.string.no_result_found);
    }
}
