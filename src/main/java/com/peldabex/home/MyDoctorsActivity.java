/*
 * Shows the signed-in user's doctors as a list built from the local doctor table plus the remote
 * "user-doctor" node, and handles adding, editing and deleting them. The list is filled in one
 * place, loadDoctors, whose listener rebuilds it on every data change. All error, empty and
 * no-network states share errorView, and its Try Again button goes to onTryAgain, which picks an
 * action from retryAddFlag and pendingDeleteId. When opened from the visit or prescription
 * screens, the activity acts as a picker and returns the tapped doctor's fields instead of showing
 * contact buttons.
 */
package com.peldabex.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.peldabex.R;
import com.peldabex.commonui.NegativeView;
import com.peldabex.database.DoctorDao;
import com.peldabex.model.Doctor;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MyDoctorsActivity extends BaseActivity implements NegativeView.TryAgainListener {

    private NegativeView errorView;
    private ListView doctorsList;
    /**
     * Current list shown by the adapter; null until a source provides rows, since
     * loadDoctorsFromDb returns null for an empty table.
     */
    private List<Doctor> doctors;
    /**
     * Id awaiting delete confirmation; it stays set after a failed delete so Try Again can ask
     * again, and is cleared on success or cancel.
     */
    private String pendingDeleteId;
    private FloatingActionButton addButton;
    /**
     * Set only by showEmptyList, so Try Again on the empty state opens the add screen; loadDoctors
     * clears it.
     */
    private boolean retryAddFlag = false;
    /**
     * Passed to DoctorListAdapter; false in picker mode.
     */
    private boolean showContactButtons = true;


    @Override
    public void setLogTag() {
        tag = MyDoctorsActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tag is assigned before the base class's onCreate runs.
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.my_doctors_layout);

        setToolbarTitle(getString(R.string.title_menu_doctor));

        // First local read; loadDoctors' listener replaces this list when data arrives.
        doctors = loadDoctorsFromDb();

        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);

        doctorsList = (ListView) findViewById(R.id.doctorsListView);
        addButton = (FloatingActionButton) findViewById(R.id.fab);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddDoctor();
            }
        });
        // Opened to pick a doctor: the chosen one is returned to the caller
        if(getIntent().getStringExtra("from") != null && (getIntent().getStringExtra("from").equals("AddVisitActivity") || getIntent().getStringExtra("from").equals("AddPrescriptionActivity") ) ){
            // In picker mode only, tapping a row returns the doctor instead of opening anything.
            showContactButtons = false;
            doctorsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The caller receives the id, name, specialization, mobile number and email
                    // under these extra keys, with result code 204.
                    Intent returnIntent = new Intent();
                    Logger.log(tag,"Doctor id "+((Doctor)(adapterView.getItemAtPosition(i))).id);
                    returnIntent.putExtra("objectId",((Doctor)(adapterView.getItemAtPosition(i))).id);
                    returnIntent.putExtra("name",((Doctor)(adapterView.getItemAtPosition(i))).name);
                    returnIntent.putExtra("specialization",((Doctor)(adapterView.getItemAtPosition(i))).specialization);

                    returnIntent.putExtra("mobileNo",((Doctor)(adapterView.getItemAtPosition(i))).mobileNo);
                    returnIntent.putExtra("email",((Doctor)(adapterView.getItemAtPosition(i))).email);

                    setResult(204,returnIntent);
                    finish();
                }
            });
        }
        loadDoctors();
    }

    /**
     * Starts AddDoctorActivity in add mode with request code 103; onActivityResult reacts to the
     * response code, not the request code.
     */
    private void openAddDoctor() {
        Intent addDoctorIntent = new Intent(getApplicationContext(),AddDoctorActivity.class);
        addDoctorIntent.putExtra("type","add");
        startActivityForResultWithSlide(addDoctorIntent, 103);
    }

    /**
     * Same screen and request code as adding, with the "edit_profile" type and the doctor id to
     * load.
     */
    public void openEditDoctor(String doctorId) {
        Intent detailsIntent = new Intent(getApplicationContext(),AddDoctorActivity.class);
        detailsIntent.putExtra("type","edit_profile");
        detailsIntent.putExtra("doctorId",doctorId);
        startActivityForResultWithSlide(detailsIntent, 103);
    }

    /**
     * Each show* state dismisses the progress indicator and hides the list so only errorView is
     * visible.
     */
    public void showNoNetwork() {
        dismissProgress();
        doctorsList.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showLoadError() {
        dismissProgress();
        doctorsList.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showEmptyList() {
        dismissProgress();
        doctorsList.setVisibility(View.GONE);
        errorView.showNoDoctor();
        errorView.setVisibility(View.VISIBLE);
        // Makes the next Try Again open the add screen instead of reloading.
        retryAddFlag = true;
    }

    @Override
    public void onTryAgain() {
        if (retryAddFlag) {
            openAddDoctor();
        } else if (pendingDeleteId != null)
            requestDelete(pendingDeleteId);
        else
            loadDoctors();
    }

    private void loadDoctors() {
        // Drops the previous listener before attaching a new one, so repeated reloads and Try
        // Again presses do not stack listeners.
        stopFollowingData();
        retryAddFlag = false;
        errorView.setVisibility(View.GONE);
        doctorsList.setVisibility(View.GONE);
        // The add button stays hidden until data has arrived.
        addButton.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();

            followData(database.child("user-doctor").child(getCurrentUserId()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dismissProgress();
                    AppUtils.syncDefaultDoctor(MyDoctorsActivity.this);
                    addButton.setVisibility(View.VISIBLE);
                    // The list is rebuilt on every change: local rows first, then each remote
                    // child appended; for example, 2 local rows and 3 remote children give 5
                    // items.
                    doctors = loadDoctorsFromDb();
                    // Null here means the local table was empty.
                    if (doctors == null) {
                        doctors = new ArrayList<>();
                    }
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        Doctor snapDoctor = ds.getValue(Doctor.class);
                        doctors.add(snapDoctor);

                    }
                    if (doctors == null) {
                        showLoadError();
                    }
                    // Zero rows from both sources shows the empty state.
                    if (doctors.size() == 0) {
                        showEmptyList();
                    } else {
                        doctorsList.setAdapter(new DoctorListAdapter(MyDoctorsActivity.this, doctors, showContactButtons));
                        errorView.setVisibility(View.GONE);
                        doctorsList.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    dismissProgress();
                    showLoadError();
                }

            });
        } else
            showNoNetwork();
    }

    /**
     * Remembers the id before the dialog so both the dialog and a later Try Again can use it.
     */
    public void requestDelete(String doctorId) {
        pendingDeleteId = doctorId;
        showDeleteDialog();
    }

    /**
     * Removes user-doctor/<user id>/<doctorId>; success clears pendingDeleteId and shows a toast,
     * while failure keeps it so Try Again reopens the confirmation.
     */
    private void deleteDoctor(final String doctorId) {
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            FirebaseDatabase.getInstance().getReference().child("user-doctor").child(getCurrentUserId()).child(doctorId).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> result) {
                    dismissProgress();
                    if (result.isSuccessful()) {
                        pendingDeleteId = null;
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_doctor_success), Toast.LENGTH_SHORT).show();
                    } else {
                        showLoadError();
                    }
                }
            });
        } else
            showNoNetwork();

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Response code 203 from the add/edit screen triggers a reload whatever the request code.
        if (responseCode == 203)
            loadDoctors();
        else
            super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * The dialog is shown, and dismissed, only while isRunning() is true; confirming deletes
     * pendingDeleteId and cancelling clears it.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.MyAppCompatDialogTheme);
        alertBuilder.setTitle(getString(R.string.delete_dialog_title));
        alertBuilder.setMessage(getString(R.string.delete_dialog_doctor_message));
        alertBuilder.setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRunning()) dialog.dismiss();
                deleteDoctor(pendingDeleteId);
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.delete_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRunning()) dialog.dismiss();
                pendingDeleteId = null;
            }
        });
        if (isRunning()) alertBuilder.show();
    }

    /**
     * Returns null, not an empty list, when the table has no rows; column 0 is not read, so these
     * doctors carry no id.
     */
    private List<Doctor> loadDoctorsFromDb() {
        DoctorDao doctorDao = new DoctorDao(getApplicationContext());
        doctorDao.open();
        ArrayList<Doctor> defaultDoctorsList = null;
        Cursor doctorCursor = doctorDao.queryAll();
        Logger.log(tag,""+doctorCursor.getCount());
        if (doctorCursor.getCount() > 0) {       //doctor exist in local db
            defaultDoctorsList = new ArrayList<Doctor>();
            if (doctorCursor.moveToFirst()) {
                do {
                    Doctor doctor = new Doctor();
                    doctor.name = doctorCursor.getString(1);
                    doctor.mobileNo = doctorCursor.getString(2);
                    doctor.specialization = doctorCursor.getString(3);
                    doctor.email = doctorCursor.getString(4);
                    defaultDoctorsList.add(doctor);
                } while (doctorCursor.moveToNext());
            }
        }
        // Cursor and DAO are both closed before returning, on both the empty and non-empty paths.
        doctorCursor.close();
        doctorDao.close();
        Logger.log(tag, "defaultDoctorsList " + defaultDoctorsList);
        return defaultDoctorsList;
    }
}
