/*
 * Shows the signed-in user's prescriptions, each with its medicines, and lets the user add, edit,
 * delete and export them. loadPrescriptions follows the user's prescription node. On each change
 * it reads the medicine groups once, attaches each group to the prescription with the same id, and
 * hands the result to showPrescriptions. Deleting removes the prescription and its medicines in
 * one write, then cancels its reminder alarms. pendingDeleteId, pendingExport and retryAddFlag
 * carry state from the delete dialog, the permission prompt and the empty state to later
 * callbacks, above all onTryAgain.
 */
package com.peldabex.home;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.peldabex.R;
import com.peldabex.commonui.NegativeView;
import com.peldabex.model.Medicine;
import com.peldabex.model.Prescription;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the user's prescriptions stored under "user-prescription", each with its medicines from
 * "user-medicine", with add, edit, delete and export.
 */
public class MyPrescriptionsActivity extends BaseActivity implements NegativeView.TryAgainListener {

    /**
     * One view shows the no-network, load-error and empty-list states, and its Try again button
     * calls onTryAgain.
     */
    private NegativeView errorView;
    private ListView prescriptionList;
    private FloatingActionButton addButton;
    /**
     * Set when the confirm dialog opens and cleared on cancel or on a successful delete. After a
     * failed delete it is still set, so onTryAgain asks again about the same id.
     */
    private String pendingDeleteId;
    /**
     * Holds the prescription while the storage permission prompt is open, so
     * onRequestPermissionsResult can export it once permission is granted.
     */
    private Prescription pendingExport;
    /**
     * True only while the empty-list state is shown, where it turns Try again into opening the add
     * form. Each load resets it.
     */
    private boolean retryAddFlag = false;

    @Override
    public void setLogTag() {
        tag = MyPrescriptionsActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below and before setToolbarTitle, since it sets
        // the base frame and inflates this screen's layout into it.
        addLayout(R.layout.my_prescriptions_layout);
        setToolbarTitle(getString(R.string.title_menu_medicine));

        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        prescriptionList = (ListView) findViewById(R.id.prescriptionListView);
        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddPrescription();
            }
        });
        loadPrescriptions();
    }

    /**
     * Add and edit both use request code 106. onActivityResult ignores the request code and
     * reloads on result 206 from either.
     */
    private void openAddPrescription() {
        Intent addIntent = new Intent(getApplicationContext(), AddPrescriptionActivity.class);
        addIntent.putExtra("type", "add");
        startActivityForResultWithSlide(addIntent, 106);
    }

    public void editPrescription(String prescriptionId) {
        Intent editIntent = new Intent(getApplicationContext(), AddPrescriptionActivity.class);
        editIntent.putExtra("type", "edit_profile");
        editIntent.putExtra("prescriptionId", prescriptionId);
        startActivityForResultWithSlide(editIntent, 106);
    }

    private void loadPrescriptions() {
        // Drops the listener of any earlier load first, so a reload after an edit or a retry
        // doesn't leave two listeners each redrawing the list.
        stopFollowingData();
        retryAddFlag = false;
        // Everything is hidden while loading, and the add button reappears only once data arrives,
        // in showPrescriptions.
        errorView.setVisibility(View.GONE);
        prescriptionList.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // Stays attached until the next load or until destroy, so every later change under the
            // user's prescriptions runs this again and redraws the list, for instance after a
            // delete.
            followData(database.child("user-prescription").child(getCurrentUserId()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    final List<Prescription> prescriptions = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        prescriptions.add(ds.getValue(Prescription.class));
                    }
                    // The medicines of every prescription, grouped under the prescription's id.
                    database.child("user-medicine").child(getCurrentUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot medicineSnapshot) {
                            Map<String, List<Medicine>> medicines = new HashMap<>();
                            for (DataSnapshot group : medicineSnapshot.getChildren()) {
                                List<Medicine> medicineList = new ArrayList<>();
                                for (DataSnapshot ds : group.getChildren()) {
                                    medicineList.add(ds.getValue(Medicine.class));
                                }
                                // Example: user-medicine/<uid>/p1 holding m1 and m2 gives the map
                                // entry p1 -> [m1, m2].
                                medicines.put(group.getKey(), medicineList);
                            }
                            for (Prescription prescription : prescriptions) {
                                // A prescription with no medicine group keeps its default empty
                                // list rather than null.
                                if (medicines.containsKey(prescription.id)) {
                                    prescription.setMedicineList(medicines.get(prescription.id));
                                }
                            }
                            showPrescriptions(prescriptions);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // If the medicine read fails, the whole list is hidden behind the
                            // error view, even though the prescriptions themselves loaded.
                            showLoadError();
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showLoadError();
                }
            });
        } else
            showNoNetwork();
    }

    /**
     * Zero prescriptions shows the empty state instead of an adapter, and the add button shows in
     * both cases.
     */
    private void showPrescriptions(List<Prescription> prescriptions) {
        dismissProgress();
        addButton.setVisibility(View.VISIBLE);
        if (prescriptions.size() == 0) {
            showEmptyList();
        } else {
            prescriptionList.setAdapter(new PrescriptionListAdapter(this, prescriptions));
            errorView.setVisibility(View.GONE);
            prescriptionList.setVisibility(View.VISIBLE);
        }
    }

    public void confirmDelete(String prescriptionId) {
        pendingDeleteId = prescriptionId;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.MyAppCompatDialogTheme);
        alertBuilder.setTitle(getString(R.string.delete_dialog_title));
        alertBuilder.setMessage(getString(R.string.delete_dialog_prescription_message));
        alertBuilder.setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePrescription(pendingDeleteId);
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.delete_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingDeleteId = null;
            }
        });
        // No dialog is shown once the activity is finishing.
        if (isRunning()) alertBuilder.show();
    }

    private void deletePrescription(final String prescriptionId) {
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // Both paths go into one updateChildren call, so the prescription and its medicines
            // are removed in the same write. A null value deletes the path.
            Map<String, Object> removals = new HashMap<>();
            removals.put("/user-prescription/" + getCurrentUserId() + "/" + prescriptionId, null);
            removals.put("/user-medicine/" + getCurrentUserId() + "/" + prescriptionId, null);
            database.updateChildren(removals).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> result) {
                    dismissProgress();
                    if (result.isSuccessful()) {
                        // The followed prescription listener sees the removal and redraws the
                        // list, so this callback only clears state, cancels alarms and confirms.
                        pendingDeleteId = null;
                        cancelReminders(prescriptionId);
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_prescription_success), Toast.LENGTH_SHORT).show();
                    } else {
                        // pendingDeleteId is kept here, so Try again on this error reopens the
                        // confirm dialog for the same prescription.
                        showLoadError();
                    }
                }
            });
        } else
            showNoNetwork();
    }

    // The four dose slots' alarms use the id's hashCode minus 0 to 3, as AddPrescriptionActivity sets them.
    private void cancelReminders(String prescriptionId) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Example: an id whose hashCode is 500 cancels the alarms with request codes 500, 499, 498
        // and 497. Each PendingIntent must match both the request code and the AlarmReceiver
        // intent to find its alarm.
        for (int slot = 0; slot < 4; slot++) {
            alarmManager.cancel(PendingIntent.getBroadcast(getApplicationContext(), prescriptionId.hashCode() - slot,
                    new Intent(getApplicationContext(), AlarmReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    // Exports the prescription, asking for the storage permission first where needed
    public void exportPrescription(Prescription prescription) {
        // The permission is checked at run time only on Marshmallow and later. Earlier versions
        // export at once.
        if (!AppUtils.isPreMarshmallow() && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingExport = prescription;
            // Request code 2 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            AppUtils.exportPrescriptionToExcel(getApplicationContext(), prescription);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            // An empty result, as when the prompt is interrupted, counts as denied and shows the
            // snackbar.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.exportPrescriptionToExcel(getApplicationContext(), pendingExport);
            } else {
                Snackbar.make(findViewById(android.R.id.content), R.string.message_storage_permission_denied, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    public void showNoNetwork() {
        dismissProgress();
        prescriptionList.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showLoadError() {
        dismissProgress();
        prescriptionList.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showEmptyList() {
        retryAddFlag = true;
        prescriptionList.setVisibility(View.GONE);
        errorView.showNoPrescription();
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTryAgain() {
        // Order matters: an empty list wins over a pending delete, and a plain reload is the
        // fallback after network and load errors.
        if (retryAddFlag) {
            openAddPrescription();
        } else if (pendingDeleteId != null)
            confirmDelete(pendingDeleteId);
        else
            loadPrescriptions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 206 from any request reloads the list; every other result goes to the superclass.
        if (resultCode == 206)
            loadPrescriptions();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
