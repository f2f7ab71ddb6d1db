/*
 * Runs the screen that creates a prescription, or edits a stored one when the "type" extra is
 * "edit_profile". The form holds an appointment date, a doctor returned by the doctor picker, a
 * list of medicines and optional reminder times for four dose slots. Medicines are kept twice in
 * step: as Bundles in medicines and as rows in medicineContainer, in the same order, so one index
 * addresses both. Edit mode reads the prescription and then its medicines from the Firebase
 * Realtime Database before filling the form. On submit the prescription record is written first,
 * then queued medicine deletions, then every medicine. The last medicine write to succeed sets or
 * cancels daily alarms and closes the screen with result 206.
 */
package com.peldabex.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.peldabex.model.Medicine;
import com.peldabex.model.Prescription;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the form's buttons, the listener for the reminder switch and
 * the try-again handler of the error view. All three are registered in onCreate.
 */
public class AddPrescriptionActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        NegativeView.TryAgainListener{
    /**
     * The whole form; it is hidden while a prescription loads and whenever the error view is
     * shown.
     */
    private ScrollView formScrollView;

    /**
     * Shows the formatted appointment date. A click on it opens the calendar dialog.
     */
    private EpilepsyEditText appointmentDateField;
    private TextView doctorNameView, specializationView, addDoctorView;
    private CardView doctorCard;
    private RelativeLayout doseTimingLayout, addDoctorLayout;
    private TextView addMoreView;
    private RelativeLayout addMoreLayout;
    private SwitchCompat reminderSwitch;
    private FullLengthButton submitButton;
    /**
     * The chosen doctor's details come either from the picker result in onActivityResult or from
     * the loaded prescription in populateForm. savePrescription copies them into the saved record
     * unchanged.
     */
    private String appointmentDate, doctorId, doctorName, doctorEmail, doctorSpecialization, doctorMobileNo;
    /**
     * intentType is read once from the "type" extra, and "edit_profile" switches every edit-only
     * branch. prescriptionId is set only in edit mode; savePrescription reuses it as the record
     * key.
     */
    private String prescriptionId, intentType;
    /**
     * Mirrors the reminder switch. It decides whether reminder times are saved and whether alarms
     * are set or cancelled.
     */
    private boolean reminderEnabled;
    private LayoutInflater inflater;
    private LinearLayout medicineContainer;
    /**
     * Holds the appointment date, which starts as the current date and time. Only its year, month
     * and day are read.
     */
    private Calendar appointmentCalendar = Calendar.getInstance();
    /**
     * startCalendar and endCalendar are scratch calendars shared by addMedicineView,
     * updateMedicineView and populateForm for formatting medicine dates. They carry no state from
     * one call to the next.
     */
    private Calendar startCalendar =  Calendar.getInstance();
    private Calendar endCalendar =  Calendar.getInstance();
    private NegativeView negativeView;
    private DatabaseReference prescriptionRef;
    /**
     * Holds one Bundle per medicine row, in row order. Its keys are medicineName, doses,
     * doseTiming, medicineStartDate and medicineEndDate, plus objectId for medicines loaded from
     * the database. The edit dialog also adds type, startDate and itemIndex.
     */
    private List<Bundle> medicines =  new ArrayList<Bundle>();
    private Spinner morningSpinner, afternoonSpinner, eveningSpinner, nightSpinner;
    /**
     * Set by the spinner listeners and stay null until a spinner reports a selection. When
     * reminders are on, savePrescription stores them as four entries in the order morning,
     * afternoon, evening, night.
     */
    private String morningChoice, afternoonChoice, eveningChoice, nightChoice;
    /**
     * Only the id of each queued Medicine is filled in; savePrescription deletes each queued id
     * under this prescription.
     */
    private List<Medicine> removedMedicines = new ArrayList<Medicine>();
    private CaldroidFragment calendarDialog;
    /**
     * Loaded from string-array resources only when the reminder switch turns on. populateForm
     * searches them to restore the saved reminder times.
     */
    private String[] morningOptions, afternoonOptions, eveningOptions, nightOptions;
    /**
     * 10 * 60 * 1000 = 600,000 ms. Alarms are scheduled this long before the reminder hour, and
     * the start-date test in scheduleReminder uses the same margin.
     */
    public final long tenMinutesMillis = 10*60*1000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the repeat interval of every reminder alarm.
     */
    public final long dayMillis = 24*60*60*1000;
    /**
     * This counts the database writes or deletes of the save in progress that have yet to
     * succeed. A failed one is not counted off, so the save does not go on as if it had succeeded.
     */
    private volatile int pendingCount = 0;
    /**
     * Set on the first save attempt, so a try-again after a failed save retries the save instead
     * of reloading the stored prescription over the edits.
     */
    private boolean savePending;

    /**
     * Sets the tag that Logger calls in this class write under. onCreate calls it before
     * super.onCreate.
     */
    @Override
    public void setLogTag() {
        tag = "AddPrescriptionActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "type" extra must be present, since intentType.equals is called on it here and later
        // without a null check.
        intentType = getIntent().getStringExtra("type");
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.add_prescription_layout);
        if(intentType.equals("edit_profile")) {
            setToolbarTitle(getString(R.string.edit_prescription));
        }
        else {
            setToolbarTitle(getString(R.string.add_prescription));
        }
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Starts the stored appointment date as today, in the string form buildDateString
        // produces. showAddMedicineDialog parses that string with parseIsoDate.
        appointmentDate = AppUtils.buildDateString(
                appointmentCalendar.get(Calendar.YEAR),
                appointmentCalendar.get(Calendar.MONTH),
                appointmentCalendar.get(Calendar.DAY_OF_MONTH));
        negativeView = (NegativeView) findViewById(R.id.errorView);
        negativeView.setTryAgainClickListener(this);
        formScrollView = (ScrollView) findViewById(R.id.scrollView);
        TextView appointmentDateLabel = (TextView) findViewById(R.id.appointmentDateLabel);
        appointmentDateLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        appointmentDateField = (EpilepsyEditText) findViewById(R.id.appointmentDateValue);
        appointmentDateField.setText(AppUtils.formatDate(appointmentCalendar.get(Calendar.YEAR),appointmentCalendar.get(Calendar.MONTH),
                appointmentCalendar.get(Calendar.DAY_OF_MONTH)));
        appointmentDateField.setOnClickListener(this);
        doctorCard = (CardView) findViewById(R.id.doctorLayout);
        View doctorItemLayout = findViewById(R.id.doctorItemLayout);
        doctorItemLayout.setBackgroundColor(getResources().getColor(R.color.grey_background));
        TextView doctorLabel = (TextView) findViewById(R.id.doctorLabel);
        doctorLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        View moreIcon = findViewById(R.id.moreIcon);
        // The doctor card on this screen is display only, so its options icon is hidden.
        moreIcon.setVisibility(View.GONE);
        doctorNameView = (TextView) findViewById(R.id.name);
        specializationView = (TextView) findViewById(R.id.specialization);
        // Stays hidden until a doctor is picked or loaded. The submit check uses this visibility
        // as the test for whether a doctor has been chosen.
        doctorCard.setVisibility(View.GONE);

        TextView addMedicineLabel = (TextView) findViewById(R.id.medicinesLabel);
        addMedicineLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        TextView reminderLabel = (TextView) findViewById(R.id.reminderLabel);
        reminderLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        reminderSwitch = (SwitchCompat) findViewById(R.id.reminderSwitch);
        reminderSwitch.setOnCheckedChangeListener(this);
        medicineContainer = (LinearLayout) findViewById(R.id.medicineParent);

        doseTimingLayout = (RelativeLayout) findViewById(R.id.doseTimingLayout);
        // Stays hidden until the reminder switch is turned on.
        doseTimingLayout.setVisibility(View.GONE);
        submitButton = (FullLengthButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        addDoctorLayout = (RelativeLayout) findViewById(R.id.addDoctorLayout);
        addDoctorLayout.setOnClickListener(this);
        addDoctorView = (TextView) findViewById(R.id.addDoctor);

        addMoreLayout = (RelativeLayout) findViewById(R.id.addMoreLayout);
        addMoreView = (TextView) findViewById(R.id.addMore);
        addMoreLayout.setOnClickListener(this);
        // Edit mode relabels the submit button and starts the two-step load. The form stays hidden
        // until populateForm shows it.
        if(intentType.equals("edit_profile")) {
            submitButton.setTitle(getString(R.string.label_edit));
            prescriptionId = getIntent().getStringExtra("prescriptionId");
            loadPrescription();
        }
        AppUtils.syncDefaultDoctor(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addDoctorLayout:
                openDoctorPicker();
                break;
            case R.id.submit:
                // Submit needs a chosen doctor and at least one medicine row. Either failure shows
                // a toast and returns without saving. Because rows and bundles are kept in step,
                // the row check also guarantees saveMedicines has at least one bundle to count
                // down.
                if(doctorCard.getVisibility() == View.GONE) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.error_visit_no_doctor), Toast.LENGTH_SHORT).show();
                    break;
                }
                if(medicineContainer.getChildCount() == 0) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.error_no_medicine), Toast.LENGTH_SHORT).show();
                    break;
                }
                savePrescription();
                break;
            case R.id.appointmentDateValue:
                // 0 selects the appointment calendar; showCalendar acts on no other value.
                showCalendar(0);
                break;
            case R.id.addMoreLayout:
                showAddMedicineDialog();
                break;
        }
    }

    /**
     * Builds a row from the bundle, appends the bundle to medicines and the row to
     * medicineContainer, and switches the label to "add more". It does not check for duplicate
     * names, so callers such as addMedicine must do that first.
     */
    private void addMedicineView(Bundle bundle) {
        final View medicineView = inflater.inflate(R.layout.medicine_layout, null);
        TextView nameView = (TextView) medicineView.findViewById(R.id.nameValue);
        final TextView optionIcon = (TextView) medicineView.findViewById(R.id.medicineOptionIcon);
        nameView.setText(bundle.getString("medicineName"));
        optionIcon.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        optionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu receives this exact bundle. Later edits merge into the same object
                // through putAll, so the captured reference stays current.
                showMedicineMenu(optionIcon, medicineView, bundle);
            }
        });
        TextView dosesView = (TextView) medicineView.findViewById(R.id.dosesValue);
        dosesView.setText(bundle.getString("doses"));
        TextView doseTimingIcon1 = (TextView) medicineView.findViewById(R.id.timeIcon1);
        TextView doseTimingIcon2 = (TextView) medicineView.findViewById(R.id.timeIcon2);
        TextView doseTimingIcon3 = (TextView) medicineView.findViewById(R.id.timeIcon3);
        TextView doseTimingIcon4 = (TextView) medicineView.findViewById(R.id.timeIcon4);
        doseTimingIcon1.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        doseTimingIcon2.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        doseTimingIcon3.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        doseTimingIcon4.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        // All four slot icons are first reset to the cleared icon in black. Each timing then turns
        // its own slot's icon into a green check.
        doseTimingIcon1.setText(getResources().getString(R.string.icon_clear));
        doseTimingIcon1.setTextColor(getResources().getColor(R.color.black));
        doseTimingIcon2.setText(getResources().getString(R.string.icon_clear));
        doseTimingIcon2.setTextColor(getResources().getColor(R.color.black));
        doseTimingIcon3.setText(getResources().getString(R.string.icon_clear));
        doseTimingIcon3.setTextColor(getResources().getColor(R.color.black));
        doseTimingIcon4.setText(getResources().getString(R.string.icon_clear));
        doseTimingIcon4.setTextColor(getResources().getColor(R.color.black));
        // getTimingIndex maps a timing to slots 0 to 3, and a timing mapped to any other index
        // leaves every icon cleared. For example, a medicine with two timings that map to 0 and 2
        // shows checks in the first and third icons only.
        for(String timing:bundle.getStringArrayList("doseTiming")) {
            if(AppUtils.getTimingIndex(timing) == 0) {
                doseTimingIcon1.setText(getResources().getString(R.string.icon_check));
                doseTimingIcon1.setTextColor(getResources().getColor(R.color.green_background));
            }
            else if(AppUtils.getTimingIndex(timing) == 1) {
                doseTimingIcon2.setText(getResources().getString(R.string.icon_check));
                doseTimingIcon2.setTextColor(getResources().getColor(R.color.green_background));
            }
            else if(AppUtils.getTimingIndex(timing) == 2) {
                doseTimingIcon3.setText(getResources().getString(R.string.icon_check));
                doseTimingIcon3.setTextColor(getResources().getColor(R.color.green_background));
            }
            else if(AppUtils.getTimingIndex(timing) == 3) {
                doseTimingIcon4.setText(getResources().getString(R.string.icon_check));
                doseTimingIcon4.setTextColor(getResources().getColor(R.color.green_background));
            }
        }
        TextView startDateView = (TextView) medicineView.findViewById(R.id.medicineStartDate);
        // The bundle's dates are parsed with parseIsoDate, then shown through formatDate.
        // startCalendar is only a holder here.
        startCalendar.setTimeInMillis(AppUtils.parseIsoDate(bundle.getString("medicineStartDate")).getTime());
        startDateView.setText(AppUtils.formatDate(startCalendar.get(Calendar.YEAR),startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH)));
        TextView endDateView = (TextView) medicineView.findViewById(R.id.medicineEndDate);
        endCalendar.setTimeInMillis(AppUtils.parseIsoDate(bundle.getString("medicineEndDate")).getTime());
        endDateView.setText(AppUtils.formatDate(endCalendar.get(Calendar.YEAR),endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH)));
        // The bundle and the row are appended in the same step, which keeps index i in medicines
        // pointing at child i of medicineContainer.
        medicines.add(bundle);
        medicineView.setTag(bundle);
        medicineContainer.addView(medicineView);
        medicineContainer.invalidate();
        medicineContainer.setVisibility(View.VISIBLE);
        // Any added row means the button now offers to add more; removeMedicine sets it back when
        // the list empties.
        addMoreView.setText(getString(R.string.label_add_more));
        Logger.log(tag, "no of medicines after addition " + medicineContainer.getChildCount());
    }

    /**
     * Removes one row together with its bundle. medicines.remove finds the bundle by identity,
     * because Bundle keeps Object's equals, so only this exact bundle is dropped even if another
     * has the same values.
     */
    private void removeMedicine(View medicineView, Bundle bundle) {
        // Only in edit mode can a medicine already exist in the database, and only one loaded
        // from it has an objectId. That id is queued so savePrescription deletes it before
        // writing the rest.
        if(intentType.equals("edit_profile") && bundle.getString("objectId") != null) {
            Medicine medicine =  new Medicine();
            medicine.id = bundle.getString("objectId");
            removedMedicines.add(medicine);
        }
        medicineContainer.removeView(medicineView);
        medicines.remove(bundle);
        Logger.log(tag, "no of medicines after addition " + medicineContainer.getChildCount());
        Logger.log(tag, "medicines.size() " + medicines.size());
        Logger.log(tag, "medicines " + medicines);
        // Removing the last row hides the container and restores the "add medicine" label.
        if(medicineContainer.getChildCount() == 0) {
            medicineContainer.setVisibility(View.GONE);
            addMoreView.setText(getString(R.string.label_add_medicine));
        }
    }

    /**
     * Applies a bundle returned by the edit dialog to the row at its itemIndex, which
     * showEditMedicineDialog stored when the dialog opened. It then merges the bundle into the
     * stored one at the same index.
     */
    private void updateMedicineView(Bundle medicine) {
        boolean updated = true;
        final View medicineView = medicineContainer.getChildAt(medicine.getInt("itemIndex"));
        TextView nameView = (TextView) medicineView.findViewById(R.id.nameValue);
        // Duplicates are checked only when the name has changed. A new name matching any stored
        // bundle shows a toast and leaves both the row and the list untouched.
        if(!nameView.getText().toString().equals(medicine.getString("medicineName"))) {
            for (Bundle bundle : medicines) {
                if (bundle.getString("medicineName").equals(medicine.getString("medicineName"))) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_medicine_added), Toast.LENGTH_SHORT).show();
                    updated = false;
                    break;
                }
            }
        }
        if(updated) {
            final TextView optionIcon = (TextView) medicineView.findViewById(R.id.medicineOptionIcon);
            nameView.setText(medicine.getString("medicineName"));
            optionIcon.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This listener looks up the bundle by the row's position when clicked, so
                    // removals before this row do not point it at the wrong bundle.
                    showMedicineMenu(optionIcon, medicineView, medicines.get(medicineContainer.indexOfChild(medicineView)));
                }
            });
            TextView dosesView = (TextView) medicineView.findViewById(R.id.dosesValue);
            dosesView.setText(medicine.getString("doses"));
            TextView doseTimingIcon1 = (TextView) medicineView.findViewById(R.id.timeIcon1);
            TextView doseTimingIcon2 = (TextView) medicineView.findViewById(R.id.timeIcon2);
            TextView doseTimingIcon3 = (TextView) medicineView.findViewById(R.id.timeIcon3);
            TextView doseTimingIcon4 = (TextView) medicineView.findViewById(R.id.timeIcon4);
            doseTimingIcon1.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon2.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon3.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon4.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon1.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon1.setTextColor(getResources().getColor(R.color.black));
            doseTimingIcon2.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon2.setTextColor(getResources().getColor(R.color.black));
            doseTimingIcon3.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon3.setTextColor(getResources().getColor(R.color.black));
            doseTimingIcon4.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon4.setTextColor(getResources().getColor(R.color.black));
            for(String timing:medicine.getStringArrayList("doseTiming")) {
                if(AppUtils.getTimingIndex(timing) == 0) {
                    doseTimingIcon1.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon1.setTextColor(getResources().getColor(R.color.green_background));
                }
                else if(AppUtils.getTimingIndex(timing) == 1) {
                    doseTimingIcon2.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon2.setTextColor(getResources().getColor(R.color.green_background));
                }
                else if(AppUtils.getTimingIndex(timing) == 2) {
                    doseTimingIcon3.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon3.setTextColor(getResources().getColor(R.color.green_background));
                }
                else if(AppUtils.getTimingIndex(timing) == 3) {
                    doseTimingIcon4.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon4.setTextColor(getResources().getColor(R.color.green_background));
                }
            }
            TextView startDateView = (TextView) medicineView.findViewById(R.id.medicineStartDate);
            startCalendar.setTimeInMillis(AppUtils.parseIsoDate(medicine.getString("medicineStartDate")).getTime());
            startDateView.setText(AppUtils.formatDate(startCalendar.get(Calendar.YEAR),startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH)));
            TextView endDateView = (TextView) medicineView.findViewById(R.id.medicineEndDate);
            endCalendar.setTimeInMillis(AppUtils.parseIsoDate(medicine.getString("medicineEndDate")).getTime());
            endDateView.setText(AppUtils.formatDate(endCalendar.get(Calendar.YEAR),endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH)));
            medicineView.setTag(medicine);
            medicineContainer.invalidate();
            medicineContainer.setVisibility(View.VISIBLE);
            addMoreView.setText(getString(R.string.label_add_more));
            // putAll keeps the stored Bundle object and overwrites only the keys present in the
            // update. Keys the update lacks, such as objectId, are kept, so an edited stored
            // medicine still saves to its existing database node.
            medicines.get(medicine.getInt("itemIndex")).putAll(medicine);
            Logger.log(tag, "updated medicines " + medicines);
        }
        Logger.log(tag, "no of medicines after update " + medicineContainer.getChildCount());
    }

    /**
     * Shows the edit/delete popup for one row. It reports a click as handled only for those two
     * items.
     */
    public void showMedicineMenu(View view, final View medicineView, final Bundle bundle) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean itemClicked = true;
                switch (menuItem.getItemId()) {
                    case R.id.edit:
                        showEditMedicineDialog(bundle);
                        break;
                    case R.id.delete:
                        removeMedicine(medicineView, bundle);
                        break;
                    default:
                        itemClicked = false;
                }
                return itemClicked;
            }
        });
        popupMenu.getMenuInflater().inflate(R.menu.edit_delete_menu, popupMenu.getMenu());
        popupMenu.show();
    }

    @Override
    public void openDoctorPicker() {
        Intent intent = new Intent(getApplicationContext(), MyDoctorsActivity.class);
        intent.putExtra("from", "AddPrescriptionActivity");
        startActivityForResult(intent, 104);
    }

    /**
     * First step of edit-mode loading. It reads user-prescription/<user>/<prescriptionId> once and
     * passes the record to loadMedicines. The progress indicator stays up until loadMedicines
     * finishes. Offline, it shows the no-network view, and try-again comes back here while
     * savePending is still false.
     */
    private void loadPrescription() {
        formScrollView.setVisibility(View.GONE);
        negativeView.setVisibility(View.GONE);
        if(AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // prescriptionRef is reassigned in loadMedicines, so it always points at the most
            // recent read.
            prescriptionRef = FirebaseDatabase.getInstance().getReference().child("user-prescription").child(getCurrentUserId()).child(prescriptionId);
            prescriptionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Prescription prescription = snapshot.getValue(Prescription.class);
                    // null: the prescription is no longer stored.
                    if (prescription == null) {
                        showDatabaseError();
                    } else {
                        loadMedicines(prescription);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // dismissProgress also runs inside showDatabaseError, so this first call
                    // repeats it.
                    dismissProgress();
                    showDatabaseError();
                }
            });
        } else {
            showNoNetwork();
        }
    }

    /**
     * Second step of edit-mode loading. It reads every child under
     * user-medicine/<user>/<prescriptionId>, converts each to a Medicine and hands the completed
     * prescription to populateForm. No children gives an empty medicine list and a form with no
     * rows.
     */
    private void loadMedicines(final Prescription prescription) {
        prescriptionRef = FirebaseDatabase.getInstance().getReference().child("user-medicine").child(getCurrentUserId()).child(prescriptionId);
        prescriptionRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                dismissProgress();
                List<Medicine> medicines = new ArrayList<Medicine>();
                for (DataSnapshot postSnapshot: snapshot.getChildren()) {
                    Medicine medicine = postSnapshot.getValue(Medicine.class);
                    medicines.add(medicine);
                }
                prescription.setMedicineList(medicines);
                populateForm(prescription);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                dismissProgress();
                showDatabaseError();
            }
        });
    }

    /**
     * Writes the prescription record, then removes queued medicines, then calls saveMedicines.
     * Each step starts only after the previous write completes successfully. Setting savePending
     * first means any later try-again resubmits the form instead of reloading it.
     */
    private void savePrescription() {
        formScrollView.setVisibility(View.VISIBLE);
        negativeView.setVisibility(View.GONE);
        savePending = true;
        if(AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            String userId = getCurrentUserId();
            // Edit mode overwrites the record under the existing id. A new prescription gets a
            // fresh key from push(), which the Firebase client generates locally without a network
            // round trip.
            String objectId = intentType.equals("edit_profile")?prescriptionId:
                    database.child(
                            "user-prescription/" + userId).push().getKey();
            // The list is empty when reminders are off. Otherwise it holds exactly four entries,
            // and scheduleReminders reads them by index 0 to 3 in this order.
            List<String> reminderTiming = new ArrayList<String>();
            if(reminderEnabled) {
                reminderTiming.add(morningChoice);
                reminderTiming.add(afternoonChoice);
                reminderTiming.add(eveningChoice);
                reminderTiming.add(nightChoice);
            }
            final Prescription prescription = new Prescription(objectId, appointmentDate, doctorId,
                    doctorName, doctorMobileNo, doctorEmail, doctorSpecialization, reminderEnabled, reminderTiming);
            Map<String, Object> dbRecord = prescription.toMap();
            Map<String, Object> childUpdates = new HashMap<String, Object>();
            // updateChildren with this single path replaces the whole record at that node.
            childUpdates.put("/user-prescription/"+userId+"/"+objectId, dbRecord);
            database.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(task.isSuccessful()) {
                        // Deletions run only in edit mode and only when removeMedicine queued
                        // something; a new prescription goes straight to saveMedicines.
                        if (intentType.equals("edit_profile") && removedMedicines.size() > 0) {
                            // pendingCount counts the deletes yet to succeed. Medicines are written
                            // only when the last successful delete brings it to zero, and any
                            // failed delete shows the error view instead.
                            pendingCount = removedMedicines.size();
                            for (final Medicine removedMedicine : removedMedicines) {
                                FirebaseDatabase.getInstance().getReference().child("user-medicine")
                                        .child(getCurrentUserId()).child(prescriptionId).child(removedMedicine.id)
                                        .removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            if (--pendingCount == 0) {
                                                saveMedicines(prescription);
                                            }
                                        } else {
                                            dismissProgress();
                                            showDatabaseError();
                                        }
                                    }
                                });
                            }
                        } else {
                            saveMedicines(prescription);
                        }
                    }
                    else {
                        // A failed prescription write shows only a toast. The form stays visible
                        // and editable, and no medicine is written.
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), getString(R.string.add_prescription_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showNoNetwork();
        }

    }

    /**
     * Writes one node per bundle and counts the writes down in pendingCount. It also collects the
     * Medicine objects it builds, and the final successful write passes them to scheduleReminders.
     */
    private void saveMedicines(final Prescription prescription) {
        final List<Medicine> medicines = new ArrayList<Medicine>();
        // pendingCount is reset to the number of medicine writes. The successful write that
        // brings it to zero schedules reminders, reports success and finishes.
        pendingCount = this.medicines.size();
        for(Bundle medicine:this.medicines) {
            // Connectivity is checked again for each medicine, so a connection lost partway
            // through shows the no-network view while earlier writes are still pending.
            if(AppUtils.isNetworkConnected(getApplicationContext())) {
                showLoading();
                String userId = getCurrentUserId();
                // A loaded medicine reuses its objectId and overwrites its own node. A medicine
                // added in this session has no id and gets a new push key under the prescription.
                String objectId = medicine.getString("objectId");
                if(AppUtils.isNullOrBlank(objectId)) {
                    objectId = database.child(
                            "user-medicine/" + userId + "/" + prescription.id).push().getKey();
                }

                Medicine medicineDetail = new Medicine(objectId, prescription.id,
                        medicine.getString("medicineName"), medicine.getString("doses"),
                        medicine.getStringArrayList("doseTiming"), medicine.getString("medicineStartDate"),
                        medicine.getString("medicineEndDate"));
                medicines.add(medicineDetail);
                Map<String, Object> dbRecord = medicineDetail.toMap();
                Map<String, Object> childUpdates = new HashMap<String, Object>();
                childUpdates.put("/user-medicine/" + userId + "/" + prescription.id + "/" + objectId, dbRecord);
                database.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            if(--pendingCount == 0) {
                                dismissProgress();
                                // With reminders off, all four request codes are cancelled, slot 0
                                // to 3 matching the hashCode() minus offset scheme used by
                                // scheduleReminder.
                                if(reminderEnabled)
                                    scheduleReminders(prescription, medicines);
                                else
                                    for(int slot = 0; slot < 4; slot++)
                                        cancelReminder(prescription.id.hashCode() - slot);
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.add_prescription_success), Toast.LENGTH_SHORT).show();
                                // 206 is the result code reported to the caller after a successful
                                // save.
                                setResult(206);
                                finish();
                            }
                        } else {
                            dismissProgress();
                            // A failed write shows a toast without touching pendingCount, so the
                            // remaining writes can never finish the save.
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.add_prescription_failure), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                showNoNetwork();
            }
        }
    }

    /**
     * Sets up to four daily alarms, one per dose slot, but only when the latest medicine end date
     * or appointment date is at or after midnight today. Within that window, a slot no medicine
     * uses has its alarm cancelled. Past the window, no alarm is set or cancelled here.
     */
    private void scheduleReminders(Prescription prescription, List<Medicine> medicines) {
        Logger.log(tag, "prescription.getObjectId().hashCode() " + prescription.id);
        Logger.log(tag, "prescription.getObjectId() " + prescription.id);
        Logger.log(tag, "min date " + earliestDate(prescription, medicines));
        Logger.log(tag, "max date " + latestDate(prescription, medicines));
        Logger.log(tag, "max date " + (latestDate(prescription, medicines).getTime() - tenMinutesMillis));

        // currentDate is midnight today, the lower bound the latest date must reach for any
        // reminder to be scheduled.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        Logger.log(tag, "Current date " + currentDate.getTime());
        if(latestDate(prescription, medicines).getTime() >= currentDate.getTimeInMillis()) {
            List<String> reminderTiming = prescription.reminderTiming;
            // reminderTiming has four entries here, because saveMedicines calls this only when
            // reminderEnabled was true while the list was built.
            if (hasMorningMedicine(medicines)) {
                scheduleReminder(prescription, medicines, DoseTime.Morning, reminderTiming.get(0));
            } else {
                // Request codes are prescription.id.hashCode() minus the slot offset. For example,
                // a hash of 1000 gives 1000 morning, 999 afternoon, 998 evening and 997 night.
                // Integer subtraction wraps the same way in every method that computes them, so
                // they still match.
                cancelReminder(prescription.id.hashCode());
            }
            if (hasAfternoonMedicine(medicines)) {
                scheduleReminder(prescription, medicines, DoseTime.Afternoon, reminderTiming.get(1));
            } else {
                cancelReminder(prescription.id.hashCode() - 1);
            }
            if (hasEveningMedicine(medicines)) {
                scheduleReminder(prescription, medicines, DoseTime.Evening, reminderTiming.get(2));
            } else {
                cancelReminder(prescription.id.hashCode() - 2);
            }
            if (hasNightMedicine(medicines)) {
                scheduleReminder(prescription, medicines, DoseTime.Night, reminderTiming.get(3));
            } else {
                cancelReminder(prescription.id.hashCode() - 3);
            }
        }
    }

    /**
     * Sets one repeating alarm for a dose slot. Its broadcast to AlarmReceiver carries the
     * prescription id, the request code and the latest date as endDate. The alarm itself never
     * expires, so any end-date handling relies on that extra.
     */
    private void scheduleReminder(Prescription prescription, List<Medicine> medicines, final DoseTime doseTime, String reminderStartTime) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("notificationType", "medicineReminderType");
        intent.putExtra("title", "Medicine Reminder");
        intent.putExtra("message", "It's time to take your medicines!!!");
        intent.putExtra("prescriptionId", prescription.id);
        Logger.log(tag, "end time " + latestDate(prescription, medicines).getTime());
        intent.putExtra("endDate", latestDate(prescription, medicines).getTime());

        // The slot decides the offset from the hash. DoseTime is compared by identity, never by
        // ordinal.
        int requestCode = 0;
        if(doseTime == DoseTime.Morning) {
            requestCode = prescription.id.hashCode();
        }
        else if(doseTime == DoseTime.Afternoon) {
            requestCode = prescription.id.hashCode() - 1;
        }
        else if(doseTime == DoseTime.Evening) {
            requestCode = prescription.id.hashCode() - 2;
        }
        else if(doseTime == DoseTime.Night) {
            requestCode = prescription.id.hashCode() - 3;
        }
        intent.putExtra("requestCode", requestCode);
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with this request code and replaces
        // its extras. Saving the same prescription again therefore replaces its slot's alarm
        // instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(earliestDate(prescription, medicines).getTime());
        int hours = 0;
        // The hour is the text before the first space, plus 12 when the text contains "PM". For
        // example, "9 PM" gives 21 and "7 AM" gives 7. A value without a space makes indexOf
        // return -1 and substring throw.
        if(reminderStartTime.contains("PM")) {
            hours = 12 + Integer.valueOf(reminderStartTime.substring(0, reminderStartTime.indexOf(" ")));
            Logger.log(tag, "reminder " + hours);
        } else {
            hours = Integer.valueOf(reminderStartTime.substring(0, reminderStartTime.indexOf(" ")));
            Logger.log(tag, "reminder " + hours);
        }
        // Only the hour is set. Minutes, seconds and milliseconds stay as parseDate produced them
        // for the earliest date.
        startDate.set(Calendar.HOUR_OF_DAY, hours);
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(latestDate(prescription, medicines).getTime());
        endDate.set(Calendar.HOUR_OF_DAY, hours);
        // currentDate becomes today at the reminder hour, the fallback first trigger when the
        // start date has already passed.
        currentDate.set(Calendar.HOUR_OF_DAY, hours);
        if(System.currentTimeMillis() < endDate.getTimeInMillis()) { // notification is set only for the prescriptions whose durations is not completed yet
            Logger.log(tag, "set reminder");
            if (startDate.getTimeInMillis() > (System.currentTimeMillis() - tenMinutesMillis)) { // reminder is yet to start
                Logger.log(tag, "start reminder from future date" + startDate.getTime());
                // The first trigger is ten minutes before the reminder hour on the start date, and
                // the alarm then repeats every dayMillis. For example, hour 21 gives a first alarm
                // at 20:50.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (startDate.getTimeInMillis() - tenMinutesMillis), dayMillis, pendingIntent);
            } else {
                // If today's reminder hour has passed, the first trigger moves to tomorrow. For
                // example, at 22:00 with hour 21, the alarm starts tomorrow at 20:50.
                if(currentDate.getTimeInMillis() < System.currentTimeMillis()) {
                    currentDate.add(Calendar.DATE, 1);
                }
                Logger.log(tag, "start reminder from " + currentDate.getTime());
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (currentDate.getTimeInMillis() - tenMinutesMillis), dayMillis, pendingIntent);
            }
        }
    }

    /**
     * Cancels the alarm for one request code. PendingIntent matching ignores extras, so a plain
     * AlarmReceiver intent with the same request code identifies the alarm scheduleReminder set.
     */
    private void cancelReminder(int requestCode) {
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pi);
    }

    /**
     * Fills the form from a loaded prescription: date, doctor, reminder switch and spinners, then
     * every medicine row, all rebuilt from scratch. The bundles it builds keep each medicine's
     * objectId.
     */
    private void populateForm(Prescription prescription) {
        appointmentCalendar.setTime(AppUtils.parseDate(prescription.appointmentDate, "yyyy-MM-dd"));
        appointmentDateField.setText(AppUtils.formatDate(appointmentCalendar.get(Calendar.YEAR),
                appointmentCalendar.get(Calendar.MONTH),
                appointmentCalendar.get(Calendar.DAY_OF_MONTH)));
        appointmentDate = AppUtils.buildDateString(
                appointmentCalendar.get(Calendar.YEAR),
                appointmentCalendar.get(Calendar.MONTH),
                appointmentCalendar.get(Calendar.DAY_OF_MONTH));
        doctorId = prescription.doctorId;
        doctorName = prescription.doctorName;
        doctorEmail = prescription.doctorEmail;
        doctorSpecialization = prescription.doctorSpecialization;
        doctorMobileNo = prescription.doctorMobileNo;
        doctorNameView.setText(doctorName);
        specializationView.setText(doctorSpecialization);
        doctorCard.setVisibility(View.VISIBLE);
        // setChecked fires onCheckedChanged when the state changes. That is where the spinners and
        // option arrays the lookups below read are set up.
        reminderSwitch.setChecked(prescription.reminder);
        if(prescription.reminder) {
            List<String> timings = prescription.reminderTiming;
            // Each lookup counts forward until an option equals the saved timing. Index 0 is
            // skipped because the adapter already selects the first option.
            int index = 0;
            for(String morningTiming:morningOptions) {
                if(morningTiming.equals(timings.get(0))) {
                    break;
                }
                index++;
            }
            if(index != 0)
                morningSpinner.setSelection(index);
            index = 0;
            for(String afternoonTiming:afternoonOptions) {
                if(afternoonTiming.equals(timings.get(1))) {
                    break;
                }
                index++;
            }
            if(index != 0)
                afternoonSpinner.setSelection(index);

            index = 0;
            for(String eveningTiming:eveningOptions) {
                if(eveningTiming.equals(timings.get(2))) {
                    break;
                }
                index++;
            }
            if(index != 0)
                eveningSpinner.setSelection(index);

            index = 0;
            for(String nightTiming:nightOptions) {
                if(nightTiming.equals(timings.get(3))) {
                    break;
                }
                index++;
            }
            if(index != 0)
                nightSpinner.setSelection(index);
        }
        // Rows and bundles are cleared together, then re-added in the same order to keep the index
        // alignment.
        medicineContainer.removeAllViews();
        medicines.clear();
        for(Medicine medicine:prescription.getMedicineList()) {
            final Bundle bundle = new Bundle();
            bundle.putString("medicineName", medicine.name);
            bundle.putString("doses", medicine.doses);
            // The cast needs the deserialized doseTiming to be an ArrayList at runtime.
            bundle.putStringArrayList("doseTiming", (ArrayList<String>)medicine.doseTiming);
            // startCalendar and endCalendar set here are read again below for the row's date text,
            // so nothing may reuse them in between.
            startCalendar.setTimeInMillis(AppUtils.parseDate(medicine.startDate, "yyyy-MM-dd").getTime());
            bundle.putString("medicineStartDate", AppUtils.buildDateString(startCalendar.get(Calendar.YEAR),
                    startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH)));
            endCalendar.setTimeInMillis(AppUtils.parseDate(medicine.endDate, "yyyy-MM-dd").getTime());
            bundle.putString("medicineEndDate", AppUtils.buildDateString(endCalendar.get(Calendar.YEAR),
                    endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH)));
            // Keeping objectId lets saveMedicines overwrite this medicine's node and lets
            // removeMedicine queue it for deletion.
            bundle.putString("objectId", medicine.id);

            final View medicineView = inflater.inflate(R.layout.medicine_layout, null);
            TextView nameView = (TextView) medicineView.findViewById(R.id.nameValue);
            final TextView optionIcon = (TextView) medicineView.findViewById(R.id.medicineOptionIcon);
            nameView.setText(medicine.name);
            optionIcon.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMedicineMenu(optionIcon, medicineView, bundle);
                }
            });
            TextView dosesView = (TextView) medicineView.findViewById(R.id.dosesValue);
            dosesView.setText(medicine.doses);
            TextView doseTimingIcon1 = (TextView) medicineView.findViewById(R.id.timeIcon1);
            TextView doseTimingIcon2 = (TextView) medicineView.findViewById(R.id.timeIcon2);
            TextView doseTimingIcon3 = (TextView) medicineView.findViewById(R.id.timeIcon3);
            TextView doseTimingIcon4 = (TextView) medicineView.findViewById(R.id.timeIcon4);
            doseTimingIcon1.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon2.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon3.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon4.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
            doseTimingIcon1.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon1.setTextColor(getResources().getColor(R.color.black));
            doseTimingIcon2.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon2.setTextColor(getResources().getColor(R.color.black));
            doseTimingIcon3.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon3.setTextColor(getResources().getColor(R.color.black));
            doseTimingIcon4.setText(getResources().getString(R.string.icon_clear));
            doseTimingIcon4.setTextColor(getResources().getColor(R.color.black));
            for(String timing:medicine.doseTiming) {
                if(AppUtils.getTimingIndex(timing) == 0) {
                    doseTimingIcon1.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon1.setTextColor(getResources().getColor(R.color.green_background));
                }
                else if(AppUtils.getTimingIndex(timing) == 1) {
                    doseTimingIcon2.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon2.setTextColor(getResources().getColor(R.color.green_background));
                }
                else if(AppUtils.getTimingIndex(timing) == 2) {
                    doseTimingIcon3.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon3.setTextColor(getResources().getColor(R.color.green_background));
                }
                else if(AppUtils.getTimingIndex(timing) == 3) {
                    doseTimingIcon4.setText(getResources().getString(R.string.icon_check));
                    doseTimingIcon4.setTextColor(getResources().getColor(R.color.green_background));
                }
            }
            TextView startDateView = (TextView) medicineView.findViewById(R.id.medicineStartDate);
            startDateView.setText(AppUtils.formatDate(startCalendar.get(Calendar.YEAR),startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH)));
            TextView endDateView = (TextView) medicineView.findViewById(R.id.medicineEndDate);
            endDateView.setText(AppUtils.formatDate(endCalendar.get(Calendar.YEAR),endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH)));
            medicineContainer.addView(medicineView);
            medicines.add(bundle);
        }
        addDoctorView.setText(getString(R.string.label_visit_change_doctor));
        addMoreView.setText(getString(R.string.label_add_more));
        medicineContainer.setVisibility(View.VISIBLE);
        formScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * The declaration order differs from the order of the day. The code only compares values by
     * identity, never by ordinal.
     */
    private enum DoseTime{
        Morning,
        Evening,
        Afternoon,
        Night
    }

    /**
     * Replaces the form with the no-internet view. Its try-again button leads to onTryAgain.
     */
    public void showNoNetwork(){
        dismissProgress();
        formScrollView.setVisibility(View.GONE);
        negativeView.showNoInternet();
        negativeView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the form with the no-result view. It is used both for a failed database call and
     * for a prescription that no longer exists.
     */
    public void showDatabaseError(){
        dismissProgress();
        formScrollView.setVisibility(View.GONE);
        negativeView.showNoResult();
        negativeView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTryAgain() {
        // Once a save has been tried, a retry resubmits; before that (edit mode's load) a retry
        // reloads from the database.
        if(savePending) {
            savePrescription();
        }
        else {
            loadPrescription();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 204 is treated as a doctor chosen in the picker, whatever the request code. Any other
        // result goes to the base class.
        if (resultCode == 204) {
            if(data != null) {
                doctorId = data.getStringExtra("objectId");
                doctorName = data.getStringExtra("name");
                doctorEmail = data.getStringExtra("email");
                doctorSpecialization = data.getStringExtra("specialization");
                doctorMobileNo = data.getStringExtra("mobileNo");
                doctorNameView.setText(doctorName);
                specializationView.setText(doctorSpecialization);
                doctorCard.setVisibility(View.VISIBLE);
                addDoctorView.setText(getString(R.string.label_visit_change_doctor));
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Selecting a day updates both the displayed text and the stored appointmentDate string, which
     * sets the start date passed to medicine dialogs opened afterwards. Dates of medicines already
     * added stay as they are.
     */
    final CaldroidListener calendarListener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            calendarDialog.dismiss();
            appointmentCalendar.setTime(date);
            appointmentDateField.setText(AppUtils.formatDate(appointmentCalendar.get(Calendar.YEAR),
                    appointmentCalendar.get(Calendar.MONTH),
                    appointmentCalendar.get(Calendar.DAY_OF_MONTH)));
            appointmentDate = AppUtils.buildDateString(
                    appointmentCalendar.get(Calendar.YEAR),
                    appointmentCalendar.get(Calendar.MONTH),
                    appointmentCalendar.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onLongClickDate(Date date, View view) {

        }

        @Override
        public void onCaldroidViewCreated() {

        }

        @Override
        public void onChangeMonth(int month, int year) {

        }
    };

    /**
     * CaldroidFragment takes a 1-based month while Calendar.MONTH is 0-based, hence the +1. For
     * example, March is 2 in Calendar and 3 here. The selected range is the single appointment
     * day.
     */
    public void showCalendar(int calendarType) {
        if(calendarType == 0) {
            calendarDialog = CaldroidFragment.newInstance(null, appointmentCalendar.get(Calendar.MONTH)+1,
                    appointmentCalendar.get(Calendar.YEAR));
            calendarDialog.setCaldroidListener(calendarListener);
            calendarDialog.setSelectedDates(new Date(appointmentCalendar.getTimeInMillis()), new Date(appointmentCalendar.getTimeInMillis()));
            calendarDialog.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
        }
    }

    /**
     * Replaces any open "dialog" fragment with a new medicine dialog in add mode. The dialog gets
     * the appointment date in epoch milliseconds as its startDate.
     */
    private void showAddMedicineDialog() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        DialogFragment medicineDialog = new AddMedicineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "add");
        bundle.putLong("startDate", AppUtils.parseIsoDate(appointmentDate).getTime());
        medicineDialog.setArguments(bundle);
        medicineDialog.show(fragmentTransaction, "dialog");
    }

    /**
     * Opens the same dialog in edit mode, passing the stored bundle itself as its arguments. The
     * type, startDate and itemIndex keys added here therefore stay in that bundle.
     */
    private void showEditMedicineDialog(Bundle medicineBundle) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        DialogFragment medicineDialog = new AddMedicineFragment();
        medicineBundle.putString("type", "edit_profile");
        medicineBundle.putLong("startDate", AppUtils.parseIsoDate(appointmentDate).getTime());
        // The position is looked up on every edit, since removing a medicine shifts the ones
        // after it. indexOf finds this exact bundle, because Bundle does not
        // override equals.
        medicineBundle.putInt("itemIndex", medicines.indexOf(medicineBundle));
        medicineDialog.setArguments(medicineBundle);
        medicineDialog.show(fragmentTransaction, "dialog");
    }

    /**
     * Rejects a medicine whose name equals an existing one exactly, case-sensitively, with a
     * toast; otherwise it adds a row.
     */
    public void addMedicine(final Bundle medicine) {
        boolean added = true;
        for(Bundle existing:medicines) {
            if(existing.getString("medicineName").equals(medicine.getString("medicineName"))) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_medicine_added), Toast.LENGTH_SHORT).show();
                added = false;
                break;
            }
        }
        if(added) {
            addMedicineView(medicine);
        }
    }

    /**
     * Edits are applied through updateMedicineView, which finds the row by the bundle's itemIndex.
     */
    public void editMedicine(Bundle data) {
        Logger.log(tag, "updated bundle " + data);
        updateMedicineView(data);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
        reminderEnabled = enabled;
        if(enabled) {
            doseTimingLayout.setVisibility(View.VISIBLE);
            morningSpinner = (Spinner) findViewById(R.id.morningSpinner);
            morningOptions = getResources().getStringArray(R.array.morning_array);
            ArrayAdapter<String> timingAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, morningOptions);
            timingAdapter.setDropDownViewResource(R.layout.spinner_list_item);
            morningSpinner.setAdapter(timingAdapter);
            morningSpinner.setOnItemSelectedListener(morningListener);
            afternoonSpinner = (Spinner) findViewById(R.id.afternoonSpinner);
            afternoonOptions = getResources().getStringArray(R.array.afternoon_array);
            timingAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, afternoonOptions);
            timingAdapter.setDropDownViewResource(R.layout.spinner_list_item);
            afternoonSpinner.setAdapter(timingAdapter);
            afternoonSpinner.setOnItemSelectedListener(afternoonListener);
            eveningSpinner = (Spinner) findViewById(R.id.eveningSpinner);
            eveningOptions = getResources().getStringArray(R.array.evening_array);
            timingAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, eveningOptions);
            timingAdapter.setDropDownViewResource(R.layout.spinner_list_item);
            eveningSpinner.setAdapter(timingAdapter);
            eveningSpinner.setOnItemSelectedListener(eveningListener);
            nightSpinner = (Spinner) findViewById(R.id.nightSpinner);
            nightOptions = getResources().getStringArray(R.array.night_array);
            timingAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, nightOptions);
            timingAdapter.setDropDownViewResource(R.layout.spinner_list_item);
            nightSpinner.setAdapter(timingAdapter);
            nightSpinner.setOnItemSelectedListener(nightListener);
        }
        else {
            doseTimingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Records the chosen morning time and recolours the spinner's displayed item, child 0. The
     * afternoon, evening and night listeners below do the same for their slots.
     */
    AdapterView.OnItemSelectedListener morningListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            TextView textView = (TextView)parent.getChildAt(0);
            textView.setTextColor(getResources().getColor(R.color.grey_text));
            morningChoice = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemSelectedListener afternoonListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            TextView textView = (TextView)parent.getChildAt(0);
            textView.setTextColor(getResources().getColor(R.color.grey_text));
            afternoonChoice = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemSelectedListener eveningListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            TextView textView = (TextView)parent.getChildAt(0);
            textView.setTextColor(getResources().getColor(R.color.grey_text));
            eveningChoice = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    AdapterView.OnItemSelectedListener nightListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            TextView textView = (TextView)parent.getChildAt(0);
            textView.setTextColor(getResources().getColor(R.color.grey_text));
            nightChoice = parent.getItemAtPosition(pos).toString();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Returns the earlier of the appointment date and every medicine start date. For example, a
     * medicine starting two days before the appointment makes that start date the result.
     */
    private Date earliestDate(Prescription prescription, List<Medicine> medicines) {
        Date earliestDate = AppUtils.parseDate(prescription.appointmentDate, "yyyy-MM-dd");
        for(Medicine medicine:medicines) {
            if(AppUtils.parseDate(medicine.startDate, "yyyy-MM-dd").getTime() < earliestDate.getTime()) {
                earliestDate = AppUtils.parseDate(medicine.startDate, "yyyy-MM-dd");
            }
        }
        return earliestDate;
    }

    /**
     * Returns the later of the appointment date and every medicine end date. With no medicines it
     * is the appointment date itself.
     */
    public Date latestDate(Prescription prescription, List<Medicine> medicines) {
        Date latestDate = AppUtils.parseDate(prescription.appointmentDate, "yyyy-MM-dd");
        for(Medicine medicine:medicines) {
            if(AppUtils.parseDate(medicine.endDate, "yyyy-MM-dd").getTime() > latestDate.getTime()) {
                latestDate = AppUtils.parseDate(medicine.endDate, "yyyy-MM-dd");
            }
        }
        return latestDate;
    }

    /**
     * True once any medicine's doseTiming contains exactly "Morning"; an empty list gives false.
     * The three methods below work the same way for "Afternoon", "Evening" and "Night".
     */
    public boolean hasMorningMedicine(List<Medicine> medicines) {
        boolean morningMedicineAdded = false;
        for(Medicine medicine:medicines) {
            Logger.log(tag, "morningMedicineAdded " + medicine.doseTiming);
            if(medicine.doseTiming.contains("Morning")) {
                morningMedicineAdded = true;
                break;
            }
        }
        return morningMedicineAdded;
    }

    public boolean hasAfternoonMedicine(List<Medicine> medicines) {
        boolean afternoonMedicineAdded = false;
        for(Medicine medicine:medicines) {
            Logger.log(tag, "afternoonMedicineAdded " + medicine.doseTiming);
            if(medicine.doseTiming.contains("Afternoon")) {
                afternoonMedicineAdded = true;
                break;
            }
        }
        return afternoonMedicineAdded;
    }

    public boolean hasEveningMedicine(List<Medicine> medicines) {
        boolean eveningMedicineAdded = false;
        for(Medicine medicine:medicines) {
            Logger.log(tag, "eveningMedicineAdded " + medicine.doseTiming);
            if(medicine.doseTiming.contains("Evening")) {
                eveningMedicineAdded = true;
                break;
            }
        }
        return eveningMedicineAdded;
    }

    public boolean hasNightMedicine(List<Medicine> medicines) {
        boolean nightMedicineAdded = false;
        for(Medicine medicine:medicines) {
            Logger.log(tag, "nightMedicineAdded " + medicine.doseTiming);
            if(medicine.doseTiming.contains("Night")) {
                nightMedicineAdded = true;
                break;
            }
        }
        return nightMedicineAdded;
    }
}
