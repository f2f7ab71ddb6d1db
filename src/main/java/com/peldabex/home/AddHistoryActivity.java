/*
 * Adds or edits a history entry with a date, time, attack switch, detail text and optional
 * remarks, stored under user-history/<user id>/<key> in Firebase Realtime Database. A "type" extra
 * of "edit_profile" loads historyId into the form. The calendar field holds the chosen moment: it
 * starts at the current time, the Caldroid date dialog and populateForm move it, and it seeds both
 * pickers. selectedDate and selectedTime keep the choices as strings, which saveHistory joins into
 * one stored date. A successful save finishes with result 202, and savePending decides whether
 * try-again repeats the save or the load.
 */
package com.peldabex.home;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldabex.R;
import com.peldabex.commonui.EpilepsyEditText;
import com.peldabex.commonui.FullLengthButton;
import com.peldabex.commonui.NegativeView;
import com.peldabex.model.HistoryItem;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AddHistoryActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener, NegativeView.TryAgainListener {

    /**
     * Set to the creation time. The field initializers below read it, and Java runs initializers
     * in textual order, so it must stay declared before them.
     */
    private final Calendar  calendar = Calendar.getInstance();
    private ScrollView scrollView;
    private NegativeView errorView;
    private CaldroidFragment calendarDialog;
    private SwitchCompat attackSwitch;
    /**
     * Mirrors the switch through its change listener; saveHistory reads this field, not the
     * switch.
     */
    private boolean attacked = false;
    private EpilepsyEditText dateValue;
    private EpilepsyEditText timeValue;
    /**
     * Built from Calendar fields, whose month is zero-based. On save it is passed to
     * AppUtils.parseDateTime together with selectedTime.
     */
    private String selectedDate = AppUtils.buildDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    private String selectedTime = AppUtils.buildTimeString(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    private DatabaseReference historyRef;
    private EpilepsyEditText detailInput;
    private EpilepsyEditText remarksInput;
    private TextView addRemarksView;
    private FullLengthButton submitButton;
    private String mode;
    private String historyId;
    /**
     * Set on the first save attempt, so a try-again after a failed save retries the save instead
     * of reloading the stored entry over the edits.
     */
    private boolean savePending;
    /**
     * Only date selection is handled. It closes the dialog and moves calendar to the picked day,
     * so the next date dialog opens on that day.
     */
    final CaldroidListener dateListener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
            calendarDialog.dismiss();
            calendar.setTime(date);
            dateValue.setText(AppUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
            selectedDate = AppUtils.buildDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onChangeMonth(int month, int year) {
        }

        @Override
        public void onLongClickDate(Date date, View view) {
        }

        @Override
        public void onCaldroidViewCreated() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mode = getIntent().getStringExtra("type");
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.add_history_layout);
        if (mode.equals("edit_profile")) {
            setToolbarTitle(getString(R.string.edit_history));
        } else {
            setToolbarTitle(getString(R.string.add_history));
        }
        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        attackSwitch = (SwitchCompat)findViewById(R.id.attackSwitch);
        attackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked in populateForm also fires this when the stored flag differs from the
                // switch, so attacked follows the loaded entry either way.
                attacked = isChecked;
            }
        });
        ((TextView)findViewById(R.id.selectDateLabel)).setTypeface(FontUtils.getTypeface(this,FontUtils.robotoMediumPath));
        ((TextView)findViewById(R.id.selectTimeLabel)).setTypeface(FontUtils.getTypeface(this,FontUtils.robotoMediumPath));
        dateValue = (EpilepsyEditText) findViewById(R.id.selectDateValue);
        timeValue = (EpilepsyEditText) findViewById(R.id.selectTimeValue);
        // Both labels start at the current date and time, matching the initial selectedDate and
        // selectedTime.
        dateValue.setText(AppUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
        dateValue.setOnClickListener(this);
        timeValue.setText(AppUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE)));
        timeValue.setOnClickListener(this);
        ((TextView)findViewById(R.id.detailLabel)).setTypeface(FontUtils.getTypeface(this,FontUtils.robotoMediumPath));
        detailInput = (EpilepsyEditText) findViewById(R.id.writeDetail);
        addRemarksView = (TextView) findViewById(R.id.addRemarks);
        addRemarksView.setOnClickListener(this);
        ((TextView)findViewById(R.id.remarksLabel)).setTypeface(FontUtils.getTypeface(this,FontUtils.robotoMediumPath));
        remarksInput = (EpilepsyEditText) findViewById(R.id.remarks);
        submitButton = (FullLengthButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        if (mode.equals("edit_profile")) {
            submitButton.setTitle(getString(R.string.label_edit));
            historyId = getIntent().getStringExtra("historyId");
            loadHistory();
        }
        AppUtils.syncDefaultDoctor(this);
    }

    @Override
    public void setLogTag() {
        tag = "AddHistoryActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Only the detail is required; the remarks may be empty or still hidden.
                if (AppUtils.isNullOrBlank(detailInput.getText().toString())) {
                    detailInput.setError(getString(R.string.error_no_attack_detail));
                    detailInput.requestFocus();
                    break;
                } else {
                    hideKeyboard();
                    saveHistory();
                }
                break;

            case R.id.selectDateValue:
                showDatePicker();
                break;

            case R.id.selectTimeValue:
                showTimePicker();
                break;

            case R.id.addRemarks:
                // Remarks stay hidden until asked for here, but saveHistory reads remarksInput
                // whether it is shown or not.
                remarksInput.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dateValue.setText(AppUtils.formatDate(year, monthOfYear, dayOfMonth));
        selectedDate = AppUtils.buildDateString(year, monthOfYear, dayOfMonth);
    }

    public void showTimePicker() {
        // Opens at calendar's hour and minute in 12-hour mode, since the last argument is
        // is24HourView. onTimeSet then updates only the label and selectedTime.
        TimePickerDialog timePicker = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePicker.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        timeValue.setText(AppUtils.formatTime(hourOfDay, minute));
        selectedTime = AppUtils.buildTimeString(hourOfDay, minute);
    }

    /**
     * Reads user-history/<user id>/<historyId> once, with the form and error panel hidden until it
     * answers. populateForm shows the form. showLoadFailed covers a missing entry or a cancelled
     * read, and showNetworkError covers starting offline.
     */
    private void loadHistory() {
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            historyRef = FirebaseDatabase.getInstance().getReference().child("user-history")
                    .child(getCurrentUserId()).child(historyId);
            historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    HistoryItem historyItem = dataSnapshot.getValue(HistoryItem.class);
                    dismissProgress();
                    // null: the entry is no longer stored.
                    if (historyItem == null) {
                        showLoadFailed();
                    } else {
                        populateForm(historyItem);
                    }
                }
                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    dismissProgress();
                    showLoadFailed();
                }
            });
        } else {
            showNetworkError();
        }
    }

    /**
     * savePending is set before the connectivity check, so a try-again after an offline attempt
     * repeats the save rather than reloading over the user's edits.
     */
    private void saveHistory() {
        scrollView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        savePending = true;
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            final String userId = getCurrentUserId();
            String key = null;
            // Edit mode writes back under the loaded key. Add mode takes a fresh key from push(),
            // which is created locally without a write.
            if (mode.equals("edit_profile")) {
                key = historyId;
            } else {
                key = database.child("user-history/" + userId).push().getKey();
            }
            // The date and time strings are parsed together and reformatted into the single stored
            // date. populateForm later reads that value with the pattern yyyy-MM-dd HH:mm:ss.
            String date = AppUtils.formatDateTime(AppUtils.parseDateTime(selectedDate,selectedTime));
            HistoryItem historyItem = new HistoryItem(key, date, detailInput.getText().toString(), remarksInput.getText().toString());
            // The attack flag is not a constructor argument, so it must be set on the item before
            // toMap builds the stored values.
            historyItem.attack = attacked;
            Map<String, Object> historyValues = historyItem.toMap();
            Map<String, Object> childUpdates = new HashMap<>();
            // The entry at this path is replaced as a whole by historyValues.
            childUpdates.put("/user-history/" + userId + "/" + key, historyValues);
            database.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    dismissProgress();
                    // Success returns result 202 and closes the screen. Failure leaves the form
                    // open with a toast, so the user can submit again.
                    if (task.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.add_attack_success), Toast.LENGTH_SHORT).show();
                        setResult(202);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.add_attack_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showNetworkError();
        }
    }

    private void populateForm(HistoryItem historyItem) {
        // Restores calendar from the stored date, so the labels, both picker strings and the next
        // dialogs all start at the entry's moment. A stored March, for example, becomes
        // Calendar.MONTH 2 before it reaches formatDate and buildDateString.
        calendar.setTime(AppUtils.parseDate(historyItem.date, "yyyy-MM-dd HH:mm:ss"));
        dateValue.setText(AppUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
        selectedDate = AppUtils.buildDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timeValue.setText(AppUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        selectedTime = AppUtils.buildTimeString(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        detailInput.setText(historyItem.detail);
        attackSwitch.setChecked(historyItem.attack);
        // Remarks appear only when the stored text is non-blank; otherwise the field stays hidden,
        // as it does for a new entry.
        if (!AppUtils.isNullOrBlank(historyItem.remarks)) {
            remarksInput.setText(historyItem.remarks);
            remarksInput.setVisibility(View.VISIBLE);
        }
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when there is no connection at load or save time. It hides the form so that only the
     * NegativeView's no-internet message and its try-again remain.
     */
    public void showNetworkError() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showLoadFailed() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Once a save has been tried, try-again retries the save; before that (edit mode's load) it
     * retries the load.
     */
    @Override
    public void onTryAgain() {
        if (savePending) {
            saveHistory();
        } else {
            loadHistory();
        }
    }

    /**
     * The detail field's window token identifies the window whose soft keyboard is hidden; flag 0
     * asks for no special behaviour.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                detailInput.getApplicationWindowToken(),
                0);
    }

    public void showDatePicker() {
        // Calendar.MONTH is zero-based, so one is added for the dialog's month. The dialog opens
        // on calendar's month, with its day marked as a one-day range.
        calendarDialog = CaldroidFragment.newInstance(null, calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.YEAR));
        calendarDialog.setCaldroidListener(dateListener);
        calendarDialog.setSelectedDates(new Date(calendar.getTimeInMillis()), new Date(calendar.getTimeInMillis()));
        calendarDialog.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
    }
}
