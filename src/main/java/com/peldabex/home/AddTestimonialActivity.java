/*
 * Creates or edits a titled story stored at testimonial/<key> in Firebase Realtime Database,
 * together with the author's user id and name. A "type" extra of "edit" loads storyId into the
 * form; any other value starts with a blank form. saveStory first reads users/<user id> to get the
 * author's name, then writes the story and returns result 208 on success. The form and the
 * NegativeView error panel swap visibility, and savePending decides whether try-again repeats the
 * save or the load.
 */
package com.peldabex.home;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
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
import com.peldabex.model.Testimonial;
import com.peldabex.model.User;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;

import java.util.HashMap;
import java.util.Map;

public class AddTestimonialActivity extends BaseActivity
        implements View.OnClickListener, NegativeView.TryAgainListener {

    private ScrollView scrollView;
    private NegativeView errorView;
    private EpilepsyEditText titleInput;
    private EpilepsyEditText detailInput;
    private FullLengthButton submitButton;
    /**
     * Compared with "edit" in this screen, not with the "edit_profile" value the doctor and
     * history screens use.
     */
    private String mode;
    private DatabaseReference storyRef;
    private String storyId;
    /**
     * Set on the first save attempt, so a try-again after a failed save retries the save instead
     * of reloading the stored story over the edits.
     */
    private boolean savePending;

    @Override
    public void setLogTag() {
        tag = "AddTestimonialActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mode = getIntent().getStringExtra("type");
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.add_testimonial_layout);
        if (mode.equals("edit")) {
            setToolbarTitle(getString(R.string.edit_testimonial));
        } else {
            setToolbarTitle(getString(R.string.add_testimonial));
        }
        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        ((TextView)findViewById(R.id.titleLabel)).setTypeface(FontUtils.getTypeface(this,FontUtils.robotoMediumPath));
        ((TextView)findViewById(R.id.storyLabel)).setTypeface(FontUtils.getTypeface(this,FontUtils.robotoMediumPath));
        titleInput = (EpilepsyEditText) findViewById(R.id.storyTitle);
        detailInput = (EpilepsyEditText) findViewById(R.id.storyDetail);
        submitButton = (FullLengthButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        if (mode.equals("edit")) {
            submitButton.setTitle(getString(R.string.label_edit));
            storyId = getIntent().getStringExtra("storyId");
            loadStory();
        }
        AppUtils.syncDefaultDoctor(this);
    }

    /**
     * Reads testimonial/<storyId> once, a path outside the per-user tree. The form and error panel
     * stay hidden until the read answers.
     */
    private void loadStory() {
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            storyRef = FirebaseDatabase.getInstance().getReference().child("testimonial")
                    .child(storyId);
            storyRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Testimonial testimonial = dataSnapshot.getValue(Testimonial.class);
                    dismissProgress();
                    // null: the story is no longer stored.
                    if (testimonial == null) {
                        showLoadFailed();
                    } else {
                        populateForm(testimonial);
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

    private void populateForm(Testimonial testimonial) {
        titleInput.setText(testimonial.title);
        detailInput.setText(testimonial.story);
        scrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTryAgain() {
        // Once a save has been tried, the save is retried; before that (edit mode's load) the
        // load is.
        if (savePending) {
            saveStory();
        } else {
            loadStory();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // The title and then the detail must be non-blank. The first failing field gets
                // the error and focus, and the save is skipped.
                if (AppUtils.isNullOrBlank(titleInput.getText().toString())) {
                    titleInput.setError(getString(R.string.error_no_title));
                    titleInput.requestFocus();
                    break;
                } else if (AppUtils.isNullOrBlank(detailInput.getText().toString())) {
                    detailInput.setError(getString(R.string.error_no_detail));
                    detailInput.requestFocus();
                    break;
                } else {
                    saveStory();
                }
                break;
        }
    }

    /**
     * savePending is set before the network check, so an offline attempt is retried as a save.
     */
    private void saveStory() {
        scrollView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        savePending = true;
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            final String userId = getCurrentUserId();
            String key = null;
            if (mode.equals("edit")) {
                key = storyId;
            } else {
                // The new key is generated by push() under testimonial/<user id>, but the write
                // below goes straight to testimonial/<key>. push().getKey() only creates the key,
                // on the device.
                key = this.database.child("testimonial/" + userId).push().getKey();
            }
            // A final copy lets the anonymous listener below capture the key, because key itself
            // is reassigned.
            final String storyKey = key;
            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("users")
                    .child(userId);
            // The save takes two steps: read the user record for its name, then write the story.
            // Progress stays up across both steps and is dismissed when the write completes or the
            // read is cancelled.
            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    User user = dataSnapshot.getValue(User.class);
                    // The author's name comes from the user record at save time, so every save,
                    // including an edit, stores the current name.
                    Testimonial testimonial = new Testimonial(storyKey, userId, user.name, titleInput.getText().toString(), detailInput.getText().toString());
                    Map<String, Object> testimonialValues = testimonial.toMap();
                    Map<String, Object> childUpdates = new HashMap<>();
                    // The story at this path is replaced as a whole by testimonialValues.
                    childUpdates.put("/testimonial/" + storyKey, testimonialValues);
                    database.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            dismissProgress();
                            // Success returns result 208 and closes the screen. A failed write
                            // only shows a toast and keeps the form open.
                            if (task.isSuccessful()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.add_testimonial_success), Toast.LENGTH_SHORT).show();
                                setResult(208);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.add_testimonial_failure), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    // A cancelled user read ends the save with the same failure toast as a failed
                    // write, and the form stays visible.
                    dismissProgress();
                    Toast.makeText(getApplicationContext(), getString(R.string.add_testimonial_failure), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            showNoInternet();
        }
    }

    public void showNoInternet() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Covers both a story that is no longer stored and a cancelled load; the NegativeView shows
     * its no-result message and offers try-again.
     */
    public void showLoadFailed() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }
}
