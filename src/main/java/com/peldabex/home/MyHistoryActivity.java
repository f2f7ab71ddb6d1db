/*
 * Shows the signed-in user's history entries from the remote "user-history" node, with add, edit,
 * delete and export to a spreadsheet. loadHistory attaches a listener that rebuilds the list and
 * refreshes the options menu, whose export item is visible only while entries exist. Error, empty
 * and no-network states share errorView, and its Try Again button goes to onTryAgain, which picks
 * an action from retryAddFlag and pendingDeleteId. Export first makes sure write-storage
 * permission is held, asking for it when it is missing and finishing the export in
 * onRequestPermissionsResult once it is granted.
 */
package com.peldabex.home;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.peldabex.model.HistoryItem;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MyHistoryActivity extends BaseActivity implements NegativeView.TryAgainListener {

    private NegativeView errorView;
    private ListView historyList;
    /**
     * Null until the first data arrives, which keeps the export item hidden until then.
     */
    private List<HistoryItem> histories;
    /**
     * Id awaiting delete confirmation; it stays set after a failed delete so Try Again can ask
     * again.
     */
    private String pendingDeleteId;
    private FloatingActionButton addButton;
    /**
     * Set only by showEmptyList so Try Again on the empty state opens the add screen; loadHistory
     * clears it.
     */
    private boolean retryAddFlag = false;
    /**
     * Permissions still needed for export, rebuilt on each export attempt; allPermissionsGranted
     * compares the grant results against its size.
     */
    private ArrayList<String> missingPermissions;


    @Override
    public void setLogTag() {
        tag = MyHistoryActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tag is assigned before the base class's onCreate runs.
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.my_history_layout);

        setToolbarTitle(getString(R.string.title_menu_history));

        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);

        historyList = (ListView) findViewById(R.id.historyListView);
        addButton = (FloatingActionButton) findViewById(R.id.fab);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddHistory();
            }
        });
        loadHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.new_history_menu, menu);
        // Export is offered only with at least one entry; invalidateOptionsMenu in loadHistory
        // re-runs this after each load.
        if(histories!=null && histories.size()>0)
            menu.findItem(R.id.export_history).setVisible(true);
        else
            menu.findItem(R.id.export_history).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.add_history:
                openAddHistory();
                break;

            case R.id.export_history:
                exportHistory();
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Starts AddHistoryActivity in add mode with request code 102; edit uses the same screen with
     * "edit_profile" and the entry id.
     */
    private void openAddHistory() {
        Intent addHistoryIntent = new Intent(getApplicationContext(), AddHistoryActivity.class);
        addHistoryIntent.putExtra("type", "add");
        startActivityForResultWithSlide(addHistoryIntent, 102);
    }

    public void openEditHistory(String historyId) {
        Intent detailsIntent = new Intent(getApplicationContext(), AddHistoryActivity.class);
        detailsIntent.putExtra("type", "edit_profile");
        detailsIntent.putExtra("historyId", historyId);
        startActivityForResultWithSlide(detailsIntent, 102);
    }

    private void loadHistory() {
        // Drops any previous listener before attaching a new one, so repeated reloads do not stack
        // listeners.
        stopFollowingData();
        retryAddFlag = false;
        errorView.setVisibility(View.GONE);
        historyList.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            followData(database.child("user-history").child(getCurrentUserId()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dismissProgress();
                    // A fresh list is built on each change, so deleted remote entries disappear.
                    histories = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        HistoryItem snapHistoryItem = ds.getValue(HistoryItem.class);
                        Logger.log(tag, snapHistoryItem.detail);
                        histories.add(snapHistoryItem);
                    }
                    // Recomputes the export item's visibility now that histories is set.
                    invalidateOptionsMenu();
                    AppUtils.syncDefaultDoctor(MyHistoryActivity.this);
                    addButton.setVisibility(View.VISIBLE);
                    if (histories == null) {
                        showLoadError();
                    }
                    // No children in the node shows the empty state, which also arms retryAddFlag.
                    if (histories.size() == 0) {
                        showEmptyList();
                    } else {
                        historyList.setAdapter(new HistoryListAdapter(MyHistoryActivity.this, histories));
                        errorView.setVisibility(View.GONE);
                        historyList.setVisibility(View.VISIBLE);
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
    public void requestDelete(String historyId) {
        pendingDeleteId = historyId;
        showDeleteDialog();
    }

    /**
     * Removes user-history/<user id>/<historyId>; success clears pendingDeleteId and shows a
     * toast, while failure keeps it so Try Again reopens the confirmation.
     */
    private void deleteHistory(final String historyId) {
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            FirebaseDatabase.getInstance().getReference().child("user-history").child(getCurrentUserId()).child(historyId).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> result) {
                    dismissProgress();
                    if (result.isSuccessful()) {
                        pendingDeleteId = null;
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_attack_success), Toast.LENGTH_SHORT).show();
                    } else {
                        showLoadError();
                    }
                }
            });
        } else
            showNoNetwork();

    }

    /**
     * Each show* state dismisses progress and hides the list so only errorView is visible.
     */
    public void showNoNetwork() {
        dismissProgress();
        historyList.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showLoadError() {
        dismissProgress();
        historyList.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showEmptyList() {
        retryAddFlag = true;
        dismissProgress();
        historyList.setVisibility(View.GONE);
        errorView.showNoHistory();
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTryAgain() {
        if (retryAddFlag) {
            openAddHistory();
        } else if (pendingDeleteId != null)
            requestDelete(pendingDeleteId);
        else
            loadHistory();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Response code 202 from the add/edit screen triggers a reload whatever the request code.
        if (responseCode == 202)
            loadHistory();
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
        alertBuilder.setMessage(getString(R.string.delete_dialog_attack_message));
        alertBuilder.setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRunning()) dialog.dismiss();
                deleteHistory(pendingDeleteId);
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

    // Exports the history, asking for the storage permission first where needed
    private void exportHistory() {
        // Below Marshmallow no runtime check is made and export runs directly.
        if (!AppUtils.isPreMarshmallow()) {
            missingPermissions = new ArrayList<>();
            Logger.log(tag, "Above M");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (missingPermissions.size() > 0) {
                Logger.log(tag, "Request permisions");
                String[] permissions = new String[missingPermissions.size()];
                for (int i = 0; i < missingPermissions.size(); i++) {
                    permissions[i] = missingPermissions.get(i);
                }
                // If the system says a rationale is due, the user sees a message first; OK
                // requests with code 2 and Cancel shows the denied Snackbar.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    new AlertDialog.Builder(this).setMessage(getString(R.string.message_storage_permission))
                            .setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    String[] permissions = new String[missingPermissions.size()];
                                    for (int i = 0; i < missingPermissions.size(); i++) {
                                        permissions[i] = missingPermissions.get(i);
                                    }
                                    Logger.log(tag, "permissions " + permissions);
                                    ActivityCompat.requestPermissions(MyHistoryActivity.this, permissions, 2);
                                }
                            }).setNegativeButton(getString(R.string.delete_dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Snackbar.make(findViewById(android.R.id.content),R.string.message_storage_permission_denied, Snackbar.LENGTH_LONG).show();
                        }
                    }).show();
                } else
                {
                    // Request code 2 is matched in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, permissions, 2);
                }
            } else {
                // Permission already held, so export runs at once.
                AppUtils.exportHistoryToExcel(getApplicationContext(),histories);
            }
        }
        else {
            AppUtils.exportHistoryToExcel(getApplicationContext(),histories);
        }
    }

    private boolean allPermissionsGranted(int[] grantRes) {
        // A length mismatch counts as denial; for example, an interrupted request returns an empty
        // array, 0 != 1, so the Snackbar is shown.
        if (grantRes.length != missingPermissions.size()) return false;
        for (int r : grantRes) {
            if (r != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Export runs only when every requested permission came back granted.
                if (!allPermissionsGranted(grantResults)) {
                    Snackbar.make(findViewById(android.R.id.content),R.string.message_storage_permission_denied, Snackbar.LENGTH_LONG).show();
                } else {
                    AppUtils.exportHistoryToExcel(getApplicationContext(),histories);
                }
            }
        }
    }
}
