/*
 * Signs a user in with email and password through firebaseAuth, and only after the terms checkbox
 * is ticked. A successful sign-in opens the home screen as a fresh task. With no network, the form
 * is swapped for an error view whose try-again button runs signIn again. On Marshmallow and later,
 * creation also requests any missing accounts, contacts and storage permissions under request code
 * 2, showing a rationale dialog first when the system asks for one.
 */
package com.peldabex.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.peldabex.R;
import com.peldabex.commonui.NegativeView;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.Logger;

import java.util.ArrayList;

/**
 * Activity to display Sign in
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener, NegativeView.TryAgainListener {

    private EditText emailField;
    private TextView passwordField;
    private ScrollView scrollView;
    private NegativeView errorView;
    private CheckBox termsCheckBox;
    /**
     * Mirrors the checkbox state through its change listener; starts false, so login is refused
     * until the box is ticked.
     */
    private boolean termsAccepted;
    /**
     * Holds the permissions that were missing when requestPermissions ran; allPermissionsGranted
     * compares the result count against its size.
     */
    private ArrayList<String> permissionsNeeded;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // setLogTag runs before super.onCreate, so tag is set while the base onCreate runs.
        setLogTag();
        super.onCreate( savedInstanceState );
        setContentView( R.layout.login_layout );

        errorView = ( NegativeView ) findViewById( R.id.errorView );
        errorView.setTryAgainClickListener( this );

        scrollView = ( ScrollView ) findViewById( R.id.scrollView );
        emailField = ( EditText ) findViewById( R.id.mobile );
        passwordField = ( TextView ) findViewById( R.id.password );

        termsCheckBox = ( CheckBox ) findViewById( R.id.checkbox );
        termsCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                termsAccepted = isChecked;
            }
        } );

        findViewById( R.id.login ).setOnClickListener( this );

        findViewById( R.id.signup ).setOnClickListener( this );

        findViewById( R.id.forgotPassword ).setOnClickListener( this );

        // Ask permissions
        requestPermissions();
    }

    @Override
    public void setLogTag() {
        tag = "LoginActivity";
    }

    @Override
    public void onClick( View view ) {
        int id = view.getId();
        switch( id ) {
            case R.id.login:
                // Checks run in order: blank email first, then terms. The password is not checked
                // here; sign-in is attempted with whatever it holds.
                if( AppUtils.isNullOrBlank( emailField.getText().toString() ) ) {
                    emailField.setError( getString( R.string.error_register_email ) );
                    emailField.requestFocus();
                }
                else if( !termsAccepted ) {
                    Toast.makeText( getApplicationContext(), getString( R.string.error_register_tc ), Toast.LENGTH_SHORT ).show();
                }
                else {
                    hideKeyboard();
                    signIn();
                }
                break;

            case R.id.signup:
                openRegistration();
                break;

            case R.id.forgotPassword:
                // Passes the email field's current text to the reset request, even when it is
                // blank.
                AppUtils.sendPasswordResetRequest( this, emailField.getText().toString() );
        }
    }

    private void openRegistration() {
        Intent registration = new Intent( getApplicationContext(), RegistrationActivity.class );
        launch( registration );
    }

    @Override
    public void goToHome() {
        Intent home = new Intent( getApplicationContext(), EpilepsyMainActivity.class );
        // NEW_TASK with CLEAR_TASK removes this login screen from the back stack, so Back on the
        // home screen does not return here.
        home.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        home.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
        launch( home );
    }

    private void signIn() {
        // Restores the form first, so a retry from the error view puts it back before trying
        // again.
        errorView.setVisibility( View.GONE );
        scrollView.setVisibility( View.VISIBLE );

        if( AppUtils.isNetworkConnected( getApplicationContext() ) ) {
            showLoading();
            String email = emailField.getText().toString();
            String pswd = passwordField.getText().toString();

            // Registering with the activity ties the listener to this activity's lifecycle; the
            // callback runs on the main thread.
            firebaseAuth.signInWithEmailAndPassword( email, pswd ).addOnCompleteListener( this, new OnCompleteListener< AuthResult >() {
                    @Override
                    public void onComplete( Task< AuthResult > task ) {

                        if( task.isSuccessful() ) {
                            Logger.info( tag, "signInWithEmail:success" );
                            goToHome();
                        }
                        else {
                            // Shows the exception's message; any exception raised while reading it
                            // falls back to a generic "Authentication failed" toast.
                            try {
                                Logger.error( tag, task.getException().getMessage() );
                                Toast.makeText( getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_SHORT ).show();
                            }
                            catch( Exception e ) {
                                e.printStackTrace();
                                Toast.makeText( getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT ).show();
                            }
                        }

                        // Runs after both success and failure, so the loading indicator never
                        // stays up after a reply.
                        dismissProgress();
                    }
                } );
        }
        else {
            showError();
        }
    }

    /**
     * Also dismisses any progress first, though showLoading is not called on the offline path.
     */
    public void showError() {
        dismissProgress();
        scrollView.setVisibility( View.GONE );
        errorView.showNoInternet();
        errorView.setVisibility( View.VISIBLE );
    }

    @Override
    public void onTryAgain() {
        signIn();
    }

    public void hideKeyboard() {
        InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
        // Uses the email field's window token, which belongs to the window holding the focused
        // inputs.
        imm.hideSoftInputFromWindow( emailField.getApplicationWindowToken(), 0 );
    }

    private void requestPermissions() {
        // Before Marshmallow nothing is requested here and permissionsNeeded stays unassigned.
        if( !AppUtils.isPreMarshmallow() )  {
            // marshmallow OS version. Request required permissions

            permissionsNeeded = new ArrayList<>() ;
            Logger.debug( tag, "Above M" );

            //Check permission for GET_ACCOUNTS
            if( ContextCompat.checkSelfPermission( LoginActivity.this, android.Manifest.permission.GET_ACCOUNTS ) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add( android.Manifest.permission.GET_ACCOUNTS ) ;
            }
            //Check permisssion for READ_CONTACTS
            if( ContextCompat.checkSelfPermission( LoginActivity.this, android.Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add( android.Manifest.permission.READ_CONTACTS );
            }
            //Check permission for WRITE_EXTERNAL_STORAGE
            if( ContextCompat.checkSelfPermission( LoginActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
                permissionsNeeded.add( android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
            }

            // For example, if only READ_CONTACTS is missing, the list and the array both hold that
            // one entry.
            if( permissionsNeeded.size() > 0 ) {
                Logger.debug( tag, "Request permisions");
                String[] permissions = new String[permissionsNeeded.size()] ;
                for( int i = 0; i < permissionsNeeded.size(); i++ ){
                    permissions[i] = permissionsNeeded.get( i );
                }
                //Request missing permissions
                if( ActivityCompat.shouldShowRequestPermissionRationale( LoginActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale( LoginActivity.this, android.Manifest.permission.GET_ACCOUNTS ) ||
                        ActivityCompat.shouldShowRequestPermissionRationale( LoginActivity.this, android.Manifest.permission.READ_CONTACTS )) {

                    //Show dialog that why we need permission
                    AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this );
                    builder.setMessage( getString( R.string.message_generic_permission ));
                    builder.setPositiveButton( getString( R.string.delete_dialog_ok ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            // Rebuilds the array from permissionsNeeded because the outer array is
                            // not visible inside this listener.
                            String[] permissions = new String[ permissionsNeeded.size() ] ;
                            for( int i = 0; i < permissionsNeeded.size(); i++ ){
                                permissions[i] = permissionsNeeded.get( i );
                            }
                            Logger.debug( tag, "permissions " + permissions );
                            //Request missing permissions
                            ActivityCompat.requestPermissions( LoginActivity.this, permissions, 2 );
                        }
                    });
                    builder.setNegativeButton( getString( R.string.delete_dialog_cancel ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int id ) {
                            // Declining the rationale only shows a message; no request is made, so
                            // the permissions stay missing until the next creation.
                            Snackbar.make( findViewById(android.R.id.content), R.string.message_generic_permission_denied, Snackbar.LENGTH_LONG ).show();
                        }
                    });

                    builder.show();
                }
                else {
                    ActivityCompat.requestPermissions( LoginActivity.this, permissions, 2 );
                }

            }
        }
    }

    /**
     * True only when the result count matches permissionsNeeded and every entry is granted. For
     * example, two needed with results [GRANTED, DENIED] gives false, and an empty result array
     * gives false.
     */
    private boolean allPermissionsGranted( int[] grantResults ) {
        boolean all = false;
        if( grantResults.length == permissionsNeeded.size() ) {
            for ( int permission : grantResults) {
                if( permission != PackageManager.PERMISSION_GRANTED){
                    return all;
                }
            }
            all = true;
        }
        return all;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch( requestCode ) {
            // Only request code 2 is handled; a denial shows a message and nothing is retried.
            case 2:
            {
                if( !allPermissionsGranted( grantResults ) ) {
                    Snackbar.make( findViewById(android.R.id.content), R.string.message_generic_permission_denied, Snackbar.LENGTH_LONG ).show();
                }
            }
        }
    }

}
