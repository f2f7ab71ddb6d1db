/*
 * Shows the signed-in user's visits, read from the user-visit node under their user id, and drives
 * adding, editing and deleting them. loadVisits resets the screen and follows that node; each
 * delivery either fills the list through VisitsListAdapter or shows the empty state, and failures
 * go to the shared NegativeView. Deletion runs from requestDelete through a confirmation dialog to
 * deleteVisit. deleteVisit removes the record, then any prescription photos in storage, then
 * cancels the visit's two alarms. The selectedVisit and emptyStateShown fields together decide
 * what the error view's retry button does.
 */
package com.peldabex.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.peldabex.R;
import com.peldabex.model.Visit;
import com.peldabex.commonui.NegativeView;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's visits and lets the user add, edit or delete them.
 */
public class MyVisitActivity extends BaseActivity implements NegativeView.TryAgainListener {

    private ListView visitListView;
    private String visitId;
    private FloatingActionButton addVisitButton;
    private NegativeView errorView;
    /**
     * Visit waiting for or going through deletion. It is kept after a failed delete so retry
     * reopens the confirmation, and it is cleared on cancel or on success.
     */
    private Visit selectedVisit;
    /**
     * Set only by showEmptyState and cleared by each loadVisits; while true, the retry button
     * opens the add screen instead of reloading.
     */
    private boolean emptyStateShown = false;
    /**
     * Count of photo deletions still outstanding for the visit being deleted. It is set to the
     * photo count, and each success callback decrements it; the deletion is reported done when it
     * reaches zero.
     */
    private volatile int pendingPhotoDeletes = 0;

    @Override
    public void setLogTag() {
        tag = MyVisitActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // tag is given its value before super.onCreate runs.
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.my_visit_layout);
        setToolbarTitle(getString(R.string.title_menu_visits));
        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        visitListView = (ListView) findViewById(R.id.visitListView);

        addVisitButton = (FloatingActionButton) findViewById(R.id.fab);
        addVisitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddVisit();
            }
        });
        visitId = getIntent().getStringExtra("visitId");
        loadVisits();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reached when an intent is delivered to an existing instance; the list is loaded again
        // rather than kept from the earlier load.
        visitId = intent.getStringExtra("visitId");
        loadVisits();
    }

    private void openAddVisit() {
        Intent addIntent = new Intent(getApplicationContext(), AddVisitActivity.class);
        // AddVisitActivity learns the mode from the type extra: add here, or edit_profile with a
        // visitId in openEditVisit. Both use request code 105, and onActivityResult looks only at
        // the result code.
        addIntent.putExtra("type", "add");
        startActivityForResultWithSlide(addIntent, 105);
    }

    public void openEditVisit(String visitId) {
        Intent editIntent = new Intent(getApplicationContext(), AddVisitActivity.class);
        editIntent.putExtra("type", "edit_profile");
        editIntent.putExtra("visitId", visitId);
        startActivityForResultWithSlide(editIntent, 105);
    }

    private void loadVisits() {
        // Called first on every load, whether it comes from onCreate, onNewIntent, a 205 result or
        // retry, so each reload calls it before followData asks for the node again.
        stopFollowingData();
        // The screen is reset to show nothing. The add button stays hidden until data arrives, so
        // it is not offered offline or after a read error.
        emptyStateShown = false;
        errorView.setVisibility(View.GONE);
        visitListView.setVisibility(View.GONE);
        addVisitButton.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // Follows user-visit/<current user id>; the listener's callbacks decide between the
            // list, the empty state and the error view.
            followData(database.child("user-visit").child(getCurrentUserId()), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dismissProgress();
                    addVisitButton.setVisibility(View.VISIBLE);
                    AppUtils.syncDefaultDoctor(MyVisitActivity.this);
                    List<Visit> visits = new ArrayList<>();
                    // Each child of the user's node becomes one Visit. For example, three children
                    // give a three-item list, and zero children lead to the empty state.
                    for (DataSnapshot visitSnapshot : dataSnapshot.getChildren()) {
                        Visit visit = visitSnapshot.getValue(Visit.class);
                        visits.add(visit);
                    }
                    if (visits.size() == 0) {
                        showEmptyState();
                    } else {
                        // A new adapter is built on every delivery, so the list mirrors the latest
                        // snapshot instead of being patched.
                        VisitsListAdapter visitsListAdapter = new VisitsListAdapter(MyVisitActivity.this, visits);
                        visitListView.setAdapter(visitsListAdapter);
                        errorView.setVisibility(View.GONE);
                        visitListView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read leaves the add button hidden and shows the no-result view.
                    // Retry then reloads unless a deletion is pending or the empty state was
                    // shown.
                    dismissProgress();
                    showLoadError();
                }
            });
        } else {
            showOfflineError();
        }
    }

    /**
     * The visit is stored before asking because the dialog's buttons and the retry path read it
     * from selectedVisit, not from a parameter.
     */
    public void requestDelete(Visit visit) {
        selectedVisit = visit;
        showDeleteDialog();
    }

    private void deleteVisit(final Visit visit) {
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // Removes only the entry user-visit/<uid>/<visit id>; photos and alarms are handled
            // after this removal succeeds.
            FirebaseDatabase.getInstance().getReference().child("user-visit").child(getCurrentUserId()).child(visit.id)
                    .removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    dismissProgress();
                    if (task.isSuccessful()) {
                        // Storage photos are deleted only for prescription visits with a non-empty
                        // photo list. Every other successful removal finishes at once in the else
                        // branch.
                        if (visit.prescription && visit.photos != null && visit.photos.size() > 0) {
                            FirebaseStorage storage = FirebaseStorage.getInstance();
                            // Finish once every photo of the visit has been deleted
                            pendingPhotoDeletes = visit.photos.size();
                            for (String photoPath : visit.photos) {
                                // Each stored path is a full storage URL; it is resolved with
                                // getReferenceFromUrl and deleted on its own.
                                StorageReference photoRef = storage.getReferenceFromUrl(photoPath);
                                photoRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {

                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        pendingPhotoDeletes--;
                                        // With three photos the counter goes 3, 2, 1, 0. Only the
                                        // third success shows the toast, clears the selection and
                                        // cancels the alarms.
                                        if (pendingPhotoDeletes == 0) {
                                            dismissProgress();
                                            selectedVisit = null;
                                            Toast.makeText(getApplicationContext(), getString(R.string.delete_visit_success), Toast.LENGTH_SHORT).show();
                                            cancelVisitAlarm(visit);
                                            cancelFollowUpAlarm(visit);
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // A failed photo deletion still cancels both alarms, since
                                        // the record is already gone, and then shows the error
                                        // view. selectedVisit stays set, so retry asks to delete
                                        // the visit again.
                                        cancelVisitAlarm(visit);
                                        cancelFollowUpAlarm(visit);
                                        showLoadError();
                                    }
                                });
                            }
                        } else {
                            dismissProgress();
                            selectedVisit = null;
                            Toast.makeText(getApplicationContext(), getString(R.string.delete_visit_success), Toast.LENGTH_SHORT).show();
                            cancelVisitAlarm(visit);
                            cancelFollowUpAlarm(visit);
                        }
                    } else {
                        // The record was not removed. No alarms are touched, and selectedVisit is
                        // kept for retry.
                        showLoadError();
                    }
                }
            });
        } else {
            showOfflineError();
        }
    }

    private void cancelVisitAlarm(Visit visit) {
        //Cancel visit alarm.
        Intent visitIntent = new Intent(MyVisitActivity.this, AlarmReceiver.class);
        // PendingIntent matching uses the intent's action, data, type, component and categories
        // plus the request code, but not extras. This cancels only an alarm set with an equal
        // AlarmReceiver intent and request code visit.id.hashCode().
        PendingIntent pendingVisitIntent = PendingIntent.getBroadcast(MyVisitActivity.this,
                visit.id.hashCode(), visitIntent, 0);
        AlarmManager visitAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        visitAlarmManager.cancel(pendingVisitIntent);
    }

    private void cancelFollowUpAlarm(Visit visit) {
        //Cancel followup Alarms.
        Intent followUpIntent = new Intent(MyVisitActivity.this, AlarmReceiver.class);
        // The follow-up alarm is keyed one below the visit's hash. For example, hash 12345 gives
        // 12345 for the visit alarm and 12344 here, so the two are cancelled separately.
        PendingIntent pendingFollowUpIntent = PendingIntent.getBroadcast(MyVisitActivity.this,
                visit.id.hashCode() - 1, followUpIntent, 0);
        AlarmManager followUpAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        followUpAlarmManager.cancel(pendingFollowUpIntent);
    }

    public void showOfflineError() {
        dismissProgress();
        // Used by both loading and deleting when there is no connection; the retry that follows
        // goes through onTryAgain's order.
        visitListView.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showLoadError() {
        dismissProgress();
        visitListView.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showEmptyState() {
        dismissProgress();
        visitListView.setVisibility(View.GONE);
        errorView.showNoVisits();
        errorView.setVisibility(View.VISIBLE);
        emptyStateShown = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 205 triggers a reload, whatever the request code; every other result
        // goes to the base class.
        if(resultCode == 205) {
            loadVisits();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTryAgain() {
        // The order matters: the empty state wins over a pending deletion, and a plain reload is
        // the fallback.
        if (emptyStateShown) {
            openAddVisit();
        } else if (selectedVisit != null) {
            requestDelete(selectedVisit);
        } else {
            loadVisits();
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyVisitActivity.this, R.style.MyAppCompatDialogTheme);
        builder.setTitle(getString(R.string.delete_dialog_title));
        builder.setMessage(getString(R.string.delete_dialog_visit_message));
        builder.setPositiveButton(getString(R.string.delete_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dismiss is guarded by isRunning, and the deletion starts whether or
                        // not the dismiss ran.
                        if (isRunning()) {
                            dialog.dismiss();
                        }
                        // Deletes the visit stored by requestDelete at the moment of the click,
                        // not one captured when the dialog was built.
                        deleteVisit(selectedVisit);
                    }
                });
        builder.setNegativeButton(getString(R.string.delete_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        if (isRunning()) {
                            dialog.dismiss();
                        }
                        // Clearing the selection makes a later retry reload instead of reopening
                        // this dialog.
                        selectedVisit = null;
                    }
                });

        // Show the dialog
        if (isRunning()) {
            // The dialog is shown only while isRunning is true; otherwise nothing is shown and
            // selectedVisit stays set.
            builder.show();
        }
    }

    public void openImageSwiper(List<String> photos, int pos) {
        // The list is copied into an ArrayList so it can travel as a Serializable extra. pos goes
        // along as imageNumber, the image to open first.
        ArrayList<String> imageUrls = new ArrayList<>();
        for (String photo : photos) {
            imageUrls.add(photo);
        }

        Intent intent = new Intent(getApplicationContext(), ImageSwiperActivity.class);
        intent.putExtra("imageList", imageUrls);
        intent.putExtra("imageNumber", pos);
        launch(intent);
    }
}
