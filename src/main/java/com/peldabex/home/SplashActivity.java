/*
 * Sets the app language, resets the upgrade flags, refreshes remote config and, after one second,
 * routes to login or home depending on whether Firebase Auth has a signed-in user. On first launch
 * the device language is adopted only if it is en or hi, and later launches reapply the stored
 * choice.
 */
package com.peldabex.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldabex.R;
import com.peldabex.util.AppPreferences;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.Logger;

import java.util.Locale;

/**
 * Launch screen: applies the app language and then opens login or home.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(tag, "phone display language " + Locale.getDefault().getDisplayLanguage());
        Logger.debug(tag, "phone language " + Locale.getDefault().getLanguage());

        if (AppPreferences.isFirstLaunch()) {
            String appLanguage = Locale.getDefault().getLanguage();
            // Any other device language leaves the locale untouched and stores nothing, so a later
            // launch passes AppPreferences.getLocale whatever it then holds.
            if (appLanguage.equals("en") || appLanguage.equals("hi")) {
                AppUtils.setLocale(SplashActivity.this, appLanguage);
                AppPreferences.setLocale(appLanguage);
            }

        } else {
            AppUtils.setLocale(SplashActivity.this, AppPreferences.getLocale());
        }
        // The locale work is done before setContentView, so the layout is inflated after it.
        setContentView(R.layout.splash_layout);
        AppUtils.syncDefaultDoctor(getApplicationContext());
        // After one second the current user decides the target. Both targets clear the task, so
        // the splash screen is not left behind.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user == null) {
                    openLogin();
                } else {
                    Logger.debug(tag, "User id " + user.getUid());
                    Logger.debug(tag, "User id " + user.getEmail());
                    goToHome();
                }
            }
        }, 1000);

        // reset upgrade
        getSharedPreferences("Upgrade", MODE_PRIVATE).edit().putBoolean("IsUpgradeCancelled", false).commit();
        // Both upgrade flags are reset on every launch of this screen; commit writes them
        // synchronously.
        getSharedPreferences("Upgrade", MODE_PRIVATE).edit().putBoolean("IsUpgradeShown", false).commit();
    }

    @Override
    protected void onResume() {
        // Remote config is fetched on each resume. activateFetched applies the values only after a
        // successful fetch, and the listener is tied to this activity, so it is dropped once the
        // activity stops.
        fetchRemoteConfig();
        super.onResume();
    }

    @Override
    public void setLogTag() {
        tag = SplashActivity.class.getSimpleName();
    }

    private void openLogin() {
        Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launch(loginIntent);
    }

    @Override
    public void goToHome() {
        Intent homeIntent = new Intent(getApplicationContext(), EpilepsyMainActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launch(homeIntent);
    }

    private void fetchRemoteConfig() {
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        Task<Void> fetchTask = firebaseRemoteConfig.fetch();

        fetchTask.addOnCompleteListener(SplashActivity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    firebaseRemoteConfig.activateFetched();
                }
            }
        });
    }
}
