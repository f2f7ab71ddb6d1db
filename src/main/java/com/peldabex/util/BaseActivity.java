/*
 * Gives each screen its shared setup and helpers: the Firebase auth and database handles made in
 * onCreate, a layout frame with toolbar and ads, one reusable progress dialog, and slide-animated
 * navigation to the menu screens. followData and stopFollowingData keep at most one removable
 * database listener per screen and drop it on destroy. Subclasses call super.onCreate first so
 * database and firebaseAuth exist before their own loads, then call addLayout before
 * setToolbarTitle or any findViewById. Several methods are empty hooks that subclasses override.
 */
package com.peldabex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.peldabex.R;
import com.peldabex.home.EditProfileActivity;
import com.peldabex.home.MoreInfoActivity;
import com.peldabex.home.MyDoctorsActivity;
import com.peldabex.home.MyHistoryActivity;
import com.peldabex.home.MyPrescriptionsActivity;
import com.peldabex.home.MyVisitActivity;
import com.peldabex.home.TestimonialsActivity;

/**
 * Base of every screen: log tag, preferences, Firebase handles, the toolbar frame with the ad
 * banner, the progress dialog, and the openers of the home screen.
 */
public class BaseActivity extends AppCompatActivity {

    protected String tag;
    protected FirebaseAuth firebaseAuth;
    protected DatabaseReference database;
    private ProgressDialog progressDialog;
    /**
     * The followed query and its listener are kept together because removeEventListener has to be
     * called on the query the listener was added to.
     */
    private Query followedQuery;
    private ValueEventListener dataListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences.init(getApplicationContext());
        setLogTag();
        firebaseAuth = FirebaseAuth.getInstance();
        database = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    protected void onDestroy() {
        // Removes the followed listener so it stops calling back into a destroyed screen.
        stopFollowingData();
        super.onDestroy();
    }

    /**
     * Keeps listener on the data at query until stopFollowingData or destroy; a list screen follows
     * one query at a time.
     */
    protected void followData(Query query, ValueEventListener listener) {
        // Calling this twice without stopFollowingData overwrites both fields, and the first
        // listener can then no longer be removed, which is why the list screens call
        // stopFollowingData first.
        followedQuery = query;
        dataListener = query.addValueEventListener(listener);
    }

    protected void stopFollowingData() {
        // Does nothing when nothing is followed. followedQuery is left set but unused until the
        // next follow.
        if (dataListener != null) followedQuery.removeEventListener(dataListener);
        dataListener = null;
    }

    /**
     * Each screen sets its own tag here.
     */
    public void setLogTag() {
    }

    public String getCurrentUserId() {
        // Needs a signed-in user, since getCurrentUser returns null when no one is signed in.
        return firebaseAuth.getCurrentUser().getUid();
    }

    /**
     * Shows the layout inside the frame that holds the toolbar and the ad banner.
     */
    public void addLayout(int layoutResId) {
        setContentView(R.layout.base_layout);
        // The true flag attaches the screen's layout inside contentFrame, next to the toolbar and
        // banner of base_layout.
        getLayoutInflater().inflate(layoutResId, (ViewGroup) findViewById(R.id.contentFrame), true);
        AppUtils.showAdsIfEnabled(this);
    }

    public void setToolbarTitle(String title) {
        // The toolbar exists only after addLayout has set base_layout, so this must be called
        // after it.
        Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden, and the text goes into the toolbar's own TextView instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) toolbar.findViewById(R.id.toolbarTitle)).setText(title);
    }

    public void showLoading() {
        // One dialog is made lazily and reused by every load. It can't be cancelled by the user,
        // so only dismissProgress closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        // Nothing is shown while the activity is finishing, and no second show happens while the
        // dialog is already up.
        if (isRunning() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgress() {
        // Does nothing if the dialog was never made or isn't showing, so every error path can call
        // it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void launch(Intent intent) {
        startActivity(intent);
        // Must follow startActivity for the slide to apply to this transition.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public void startActivityForResultWithSlide(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public boolean isRunning() {
        // False once finish has been called. Screens check it before showing dialogs.
        return !isFinishing();
    }

    /**
     * Screens that sign the user in open the home screen here.
     */
    public void goToHome() {
    }

    /**
     * Forms that take a doctor open the doctor list here.
     */
    public void openDoctorPicker() {
    }

    public void setupDrawer() {
    }

    /**
     * Continues the screen's load once an optional upgrade is declined.
     */
    public void onPostLoad() {
    }

    /**
     * Switches between English and Hindi, then restarts the home screen in it.
     */
    public void changeLanguage() {
        // Example: "hi" becomes "en"; any other stored value, "en" included, becomes "hi".
        String language = AppPreferences.getLocale().equals("hi") ? "en" : "hi";
        AppPreferences.setLocale(language);
        AppUtils.changeLanguageAndRestart(this, language);
    }

    public boolean shouldShowLanguageDialog() {
        return isRunning();
    }

    public void showNoNetworkDialog(Context context) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context, R.style.MyAppCompatDialogTheme)
                .setMessage(getString(R.string.no_internet_found))
                .setPositiveButton(getString(R.string.delete_dialog_ok), null)
                .show();
    }

    public void openProfile() {
        launch(new Intent(getApplicationContext(), EditProfileActivity.class));
    }

    public void openProfileForResult() {
        // 107: profile request, answered with 207
        startActivityForResultWithSlide(new Intent(getApplicationContext(), EditProfileActivity.class), 107);
    }

    public void openHistory() {
        launch(new Intent(getApplicationContext(), MyHistoryActivity.class));
    }

    public void openDoctorList() {
        launch(new Intent(getApplicationContext(), MyDoctorsActivity.class));
    }

    public void openVisitHistory() {
        launch(new Intent(getApplicationContext(), MyVisitActivity.class));
    }

    public void openPrescriptions() {
        launch(new Intent(getApplicationContext(), MyPrescriptionsActivity.class));
    }

    public void openTestimonials() {
        launch(new Intent(getApplicationContext(), TestimonialsActivity.class));
    }

    public void openNews() {
        Intent newsIntent = new Intent(getApplicationContext(), MoreInfoActivity.class);
        newsIntent.putExtra(MoreInfoActivity.extraType, "news");
        launch(newsIntent);
    }
}
