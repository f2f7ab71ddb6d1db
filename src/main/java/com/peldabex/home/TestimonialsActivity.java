/*
 * Shows every stored patient story, not only the user's, and lets the user add a story or edit and
 * delete one. loadTestimonials follows the whole "testimonial" node and builds a new adapter from
 * each snapshot, passing the current user's id along with the stories. pendingDeleteId and
 * retryAddFlag carry state from the delete dialog and the empty state to the error view's Try
 * again. onTryAgain routes it to adding, asking again or reloading.
 */
package com.peldabex.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import com.peldabex.model.Testimonial;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists every patient's story stored under "testimonial". Users add their own, and edit or delete
 * only their own.
 */
public class TestimonialsActivity extends BaseActivity implements NegativeView.TryAgainListener {

    private NegativeView errorView;
    private ListView testimonialList;
    private FloatingActionButton addButton;
    /**
     * Set when the confirm dialog opens and cleared on cancel or success. A failed delete keeps
     * it, so Try again asks about the same story.
     */
    private String pendingDeleteId;
    /**
     * True only while the empty state is shown. Each load clears it.
     */
    private boolean retryAddFlag = false;

    @Override
    public void setLogTag() {
        tag = TestimonialsActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.testimonials_layout);
        setToolbarTitle(getString(R.string.title_menu_testimonials));

        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        testimonialList = (ListView) findViewById(R.id.testimonialListView);
        addButton = (FloatingActionButton) findViewById(R.id.fab);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddTestimonial();
            }
        });
        loadTestimonials();
    }

    /**
     * Add and edit share request code 108, and onActivityResult reloads on result 208 whatever the
     * request was.
     */
    private void openAddTestimonial() {
        Intent addIntent = new Intent(getApplicationContext(), AddTestimonialActivity.class);
        addIntent.putExtra("type", "add");
        startActivityForResultWithSlide(addIntent, 108);
    }

    public void editTestimonial(String testimonialId) {
        Intent editIntent = new Intent(getApplicationContext(), AddTestimonialActivity.class);
        editIntent.putExtra("type", "edit");
        editIntent.putExtra("storyId", testimonialId);
        startActivityForResultWithSlide(editIntent, 108);
    }

    private void loadTestimonials() {
        // Removes the previous load's listener so reloads don't stack listeners on the same node.
        stopFollowingData();
        retryAddFlag = false;
        errorView.setVisibility(View.GONE);
        testimonialList.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // Follows the whole node, so a story added, edited or removed by any user redraws the
            // list while this screen is open.
            followData(database.child("testimonial"), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // There is no second read as on the prescription screen: the list is built
                    // straight from this snapshot.
                    dismissProgress();
                    addButton.setVisibility(View.VISIBLE);
                    List<Testimonial> testimonials = new ArrayList<>();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        testimonials.add(ds.getValue(Testimonial.class));
                    }
                    if (testimonials.size() == 0) {
                        // A node with no children lands here, and Try again then opens the add
                        // form.
                        showEmptyList();
                    } else {
                        testimonialList.setAdapter(new StoryListAdapter(TestimonialsActivity.this, testimonials, getCurrentUserId()));
                        errorView.setVisibility(View.GONE);
                        testimonialList.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showLoadError();
                }
            });
        } else
            showNoNetwork();
    }

    public void confirmDelete(String testimonialId) {
        pendingDeleteId = testimonialId;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.MyAppCompatDialogTheme);
        alertBuilder.setTitle(getString(R.string.delete_dialog_title));
        alertBuilder.setMessage(getString(R.string.delete_dialog_testimonial_message));
        alertBuilder.setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTestimonial(pendingDeleteId);
            }
        });
        alertBuilder.setNegativeButton(getString(R.string.delete_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingDeleteId = null;
            }
        });
        // The dialog is skipped once the activity is finishing.
        if (isRunning()) alertBuilder.show();
    }

    private void deleteTestimonial(String testimonialId) {
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // Only the story's own node is removed. The followed listener on "testimonial" then
            // redraws the list without it.
            database.child("testimonial").child(testimonialId).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> result) {
                    dismissProgress();
                    if (result.isSuccessful()) {
                        pendingDeleteId = null;
                        Toast.makeText(getApplicationContext(), getString(R.string.delete_testimonial_success), Toast.LENGTH_SHORT).show();
                    } else {
                        // pendingDeleteId survives the failure, so Try again reopens the confirm
                        // dialog.
                        showLoadError();
                    }
                }
            });
        } else
            showNoNetwork();
    }

    public void showNoNetwork() {
        dismissProgress();
        testimonialList.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showLoadError() {
        dismissProgress();
        testimonialList.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showEmptyList() {
        retryAddFlag = true;
        testimonialList.setVisibility(View.GONE);
        errorView.showNoTestimonial();
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTryAgain() {
        // An empty list takes priority over a pending delete; otherwise the screen reloads.
        if (retryAddFlag) {
            openAddTestimonial();
        } else if (pendingDeleteId != null)
            confirmDelete(pendingDeleteId);
        else
            loadTestimonials();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 208)
            loadTestimonials();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
