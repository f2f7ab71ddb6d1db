/*
 * Lets the user add a doctor record, or edit one, stored under user-doctor/<user id>/<key> in
 * Firebase Realtime Database. The intent's "type" extra sets the mode. With "edit_profile" it
 * reads doctorId, loads the record with loadDoctor and fills the form; any other value starts with
 * a blank form. onClick checks the fields and calls saveDoctor, which writes through the inherited
 * database reference and finishes with result 203 on success. The form's scroll view and the
 * NegativeView error panel swap visibility, and savePending decides whether try-again repeats the
 * save or the load.
 */
package com.peldabex.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldabex.R;
import com.peldabex.commonui.FullLengthButton;
import com.peldabex.commonui.NegativeView;
import com.peldabex.model.Doctor;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class AddDoctorActivity extends BaseActivity
        implements View.OnClickListener, NegativeView.TryAgainListener {

    private ScrollView scrollView;
    private EditText doctorName;
    private EditText doctorMobile;
    private EditText doctorEmail;
    private EditText doctorSpecialization ;
    private FullLengthButton submitButton;
    private NegativeView errorView;
    private DatabaseReference doctorRef;
    /**
     * Value of the intent's "type" extra; "edit_profile" edits an existing record, and any other
     * value adds a new one.
     */
    private String mode;
    private String doctorId;
    /**
     * Set on the first save attempt, so a try-again after a failed save retries the save instead
     * of reloading the stored doctor over the edits.
     */
    private boolean savePending;
    /**
     * The watcher below keeps this text at the start of the name field, and its length, 3, is
     * where the cursor goes after each reset.
     */
    private final String namePrefix = "Dr.";


    @Override
    public void setLogTag() {
        tag = "AddDoctorActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mode = getIntent().getStringExtra("type");
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.add_doctor_layout);
        if (mode.equals("edit_profile")) {
            setToolbarTitle(getString(R.string.edit_doctor));
        } else {
            setToolbarTitle(getString(R.string.add_doctor));
        }
        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        doctorName = (EditText) findViewById(R.id.doctorName);
        doctorName.setSelection(namePrefix.length());
        // Keeps the "Dr." prefix at the start of the name
        doctorName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith(namePrefix)) {
                    // Dropping the final dot gives "Dr", which catches text where only the dot was
                    // deleted.
                    String prefix = namePrefix.substring(0, namePrefix.length()-1);
                    String newText;
                    if (s.toString().startsWith(prefix)) {
                        // Example: deleting the dot from "Dr.Smith" leaves "DrSmith". The leading
                        // "Dr" is removed, giving "Smith", which is then saved back as "Dr.Smith".
                        newText = s.toString().substring(prefix.length());
                    } else {
                        // Covers text typed in front of the prefix: "ADr.Smith" loses "Dr." and
                        // becomes "Dr.ASmith". replaceAll takes a regular expression, so the dot
                        // there matches any single character.
                        newText = s.toString().replaceAll("Dr.", "");
                    }
                    // setText runs this watcher again, but the new text starts with the prefix, so
                    // the second pass changes nothing. The cursor then moves back to just after
                    // the prefix.
                    doctorName.setText(namePrefix+newText);
                    doctorName.setSelection(namePrefix.length());
                }
            }
        });
        doctorMobile = (EditText) findViewById(R.id.doctorMobile);
        doctorEmail = (EditText) findViewById(R.id.doctorEmail);
        doctorSpecialization = (EditText) findViewById(R.id.doctorSpecialization);
        submitButton = (FullLengthButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        if (mode.equals("edit_profile")) {
            submitButton.setTitle(getString(R.string.label_edit));
            // doctorId is set only in edit mode, where a try-again before any save retries the
            // load.
            doctorId = getIntent().getStringExtra("doctorId");
            loadDoctor();
        }
        AppUtils.syncDefaultDoctor(this);
    }

    @Override
    public void onTryAgain() {
        if (savePending) {
            saveDoctor();
        } else {
            loadDoctor();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // The trimmed name needs at least 4 characters, so the bare prefix "Dr." (3) fails
                // and "Dr.A" passes. Checks run in field order, and only the first failing field
                // gets the error and focus. Email is never checked and may be saved empty.
                if (AppUtils.isNullOrBlank(doctorName.getText().toString()) || doctorName.getText().toString().trim().length() < 4) {
                    doctorName.setError(getString(R.string.error_no_doctor_name));
                    doctorName.requestFocus();
                    break;
                } else if (AppUtils.isNullOrBlank(doctorMobile.getText().toString())) {
                    doctorMobile.setError(getString(R.string.error_no_doctor_mobile));
                    doctorMobile.requestFocus();
                    break;
                } else if (AppUtils.isNullOrBlank(doctorSpecialization.getText().toString())) {
                    doctorSpecialization.setError(getString(R.string.error_no_doctor_specialization));
                    doctorSpecialization.requestFocus();
                    break;
                } else {
                    hideKeyboard();
                    saveDoctor();
                }
                break;
        }
    }

    /**
     * Hides both the form and the error panel before the read. Only populateForm shows the form
     * again; showLoadFailed or showNoInternet shows the panel.
     */
    private void loadDoctor() {
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            doctorRef = FirebaseDatabase.getInstance().getReference().child("user-doctor")
                    .child(getCurrentUserId()).child(doctorId);
            // A single-value listener delivers one snapshot and then detaches, so later changes to
            // the stored record do not refill the form.
            doctorRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Doctor doctor = dataSnapshot.getValue(Doctor.class);
                    dismissProgress();
                    // null: the doctor is no longer stored.
                    if (doctor == null) {
                        showLoadFailed();
                    } else {
                        populateForm(doctor);
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    dismissProgress();
                    showLoadFailed();
                }
            });
        } else {
            showNoInternet();
        }
    }

    /**
     * Shows the form again, because a try-again arrives with the error panel up. savePending is
     * set before the network check, so an attempt made offline is still retried as a save.
     */
    private void saveDoctor() {
        scrollView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        savePending = true;
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            final String userId = getCurrentUserId();
            String key = null;
            // Edit mode overwrites the loaded record under its existing key. Add mode asks push()
            // for a new unique child key, which is generated on the device without writing
            // anything.
            if (mode.equals("edit_profile")) {
                key = doctorId;
            } else {
                key = database.child("user-doctor/" + userId).push().getKey();
            }
            Doctor doctor = new Doctor(key, doctorName.getText().toString(), doctorMobile.getText().toString(), doctorEmail.getText().toString(), doctorSpecialization.getText().toString());
            Map<String, Object> doctorValues = doctor.toMap();
            Map<String, Object> childUpdates = new HashMap<>();
            // The record at this path is replaced as a whole by doctorValues.
            childUpdates.put("/user-doctor/" + userId + "/" + key, doctorValues);
            database.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    dismissProgress();
                    // On success the caller gets result code 203 and the screen closes. On failure
                    // only a toast appears, and the form stays open for another submit.
                    if (task.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.add_doctor_success), Toast.LENGTH_SHORT).show();
                        setResult(203);
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.add_doctor_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showNoInternet();
        }
    }

    /**
     * Setting the name runs the prefix watcher, so a stored name without the prefix, such as
     * "Smith", shows as "Dr.Smith".
     */
    private void populateForm(Doctor doctor) {
        doctorName.setText(doctor.name);
        doctorMobile.setText(doctor.mobileNo);
        doctorEmail.setText(doctor.email);
        doctorSpecialization.setText(doctor.specialization);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Both error helpers clear any progress and hide the form; they differ only in which message
     * the NegativeView shows.
     */
    public void showNoInternet() {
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
     * Any view's window token identifies the window whose soft keyboard is hidden, and flag 0 asks
     * for no special hide behaviour.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                doctorSpecialization.getApplicationWindowToken(),
                0);
    }
}
