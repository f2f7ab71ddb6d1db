/*
 * Creates an email-and-password account with Firebase Auth, then stores a User record for it under
 * users/<uid>, uploading an optional profile photo to storage first. On creation, checkPermissions
 * asks for contacts and accounts access on Marshmallow and later. Once access is granted, or at
 * once on older systems, prefillFromContacts fills the name, photo and email fields. The submit
 * button checks name and email before register runs. A successful sign-up opens the home screen
 * immediately, and the profile is saved afterwards from the async callbacks. The profilePhoto and
 * permissionsToRequest fields carry state between these steps.
 */
package com.peldabex.home;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.peldabex.R;
import com.peldabex.model.User;
import com.peldabex.commonui.FullLengthButton;
import com.peldabex.commonui.NegativeView;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers a new user from the entered name, email and mobile number,
 * prefilling the form from the device owner's profile where permitted.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener, NegativeView.TryAgainListener {

    private EditText nameField;
    private ImageView profileImage;
    /**
     * Bitmap read from the device owner's contact profile. When set, register uploads it as the
     * profile picture; when null, the user is saved without a photo URL.
     */
    private Bitmap profilePhoto;
    private EditText emailField;
    private EditText passwordField;
    private EditText mobileField;
    private FullLengthButton submitButton;
    private ScrollView scrollView;
    private NegativeView errorView;
    /**
     * Permissions that were still missing when checkPermissions ran. allPermissionsGranted
     * compares the result count with its size, so the list must be built before any request is
     * made.
     */
    private ArrayList<String> permissionsToRequest;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // tag is given its value before super.onCreate runs.
        setLogTag();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_layout);
        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        nameField = (EditText) findViewById(R.id.name);
        profileImage = (ImageView) findViewById(R.id.profilePhoto);
        mobileField = (EditText) findViewById(R.id.mobile);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        submitButton = (FullLengthButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        // Runs after every view is bound because it may call prefillFromContacts at once, which
        // writes into nameField, profileImage and emailField.
        checkPermissions();
    }

    @Override
    public void setLogTag() {
        tag = RegistrationActivity.class.getSimpleName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Only name and email are checked here, in that order. The first blank one gets
                // the error and focus, and submission stops; password and mobile are not checked
                // here.
                if (AppUtils.isNullOrBlank(nameField.getText().toString())) {
                    nameField.setError(getString(R.string.error_register_name));
                    nameField.requestFocus();
                } else if (AppUtils.isNullOrBlank(emailField.getText().toString())) {
                    emailField.setError(getString(R.string.error_register_email));
                    emailField.requestFocus();
                } else {
                    register();
                }
                break;
        }
    }

    private void register() {
        //Checking internet connection availability
        errorView.setVisibility(View.GONE);
        // The form is shown and the error view hidden because retry from the offline view comes
        // back here.
        scrollView.setVisibility(View.VISIBLE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // The account is created from the raw field text. Any rejection by Firebase Auth, such
            // as a malformed email or a weak password, comes back as a failed task handled in the
            // else branch.
            firebaseAuth.createUserWithEmailAndPassword(emailField.getText().toString(),
                    passwordField.getText().toString())
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Account created: go home and save the user's profile
                                Logger.info(tag, "createUserWithEmail:success");
                                // Home is opened before the profile is saved. The saving goes on
                                // in this activity's callbacks and ends with dismissProgress in
                                // saveUser.
                                goToHome();
                                final FirebaseUser user = task.getResult().getUser();
                                if (profilePhoto != null) {
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    // Encoded as JPEG at quality 100, the least lossy setting, and
                                    // the bytes are uploaded to images/<uid>/profile.jpg.
                                    profilePhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    byte[] data = baos.toByteArray();
                                    //Save image into storage and obtain uri
                                    FirebaseStorage storage = FirebaseStorage.getInstance();
                                    StorageReference storageRef = storage.getReference();
                                    UploadTask uploadTask = storageRef.child("images").child(user.getUid()).child("profile.jpg")
                                            .putBytes(data);

                                    // Register observers to listen for when the upload is done or if it fails
                                    uploadTask.addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception exception) {
                                            // A failed upload does not block registration; the
                                            // user is saved with a null photo URL.
                                            saveUser(user.getUid(), nameField.getText().toString(), user.getEmail(), mobileField.getText().toString(), null);
                                        }
                                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {

                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                            Uri downloadUrl = taskSnapshot.getDownloadUrl();
                                            // The download URL from the upload snapshot becomes
                                            // the stored profile photo link.
                                            saveUser(user.getUid(), nameField.getText().toString(), user.getEmail(), mobileField.getText().toString(), downloadUrl.toString());
                                        }
                                    });
                                } else {
                                    saveUser(user.getUid(), nameField.getText().toString(), user.getEmail(), mobileField.getText().toString(), null);
                                }
                            } else {
                                // If sign-up fails, display a message to the user.
                                try {
                                    // Both branches dismiss progress and show a toast. If reading
                                    // or showing the exception's message throws, the generic text
                                    // is shown instead.
                                    dismissProgress();
                                    Logger.error(tag, task.getException().getMessage());
                                    Toast.makeText(getApplicationContext(), task.getException().getMessage(),
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    dismissProgress();
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), "SignUp failed",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        } else {
            showOfflineError();
        }
    }

    private void saveUser(String uid, String name, String email, String mobile, String profilePhotoUri) {
        // setValue replaces whatever is under users/<uid> with this object. The email comes from
        // the Auth user, while the name and mobile come from the fields as they read at save time.
        User newUser = new User(name, email, mobile, profilePhotoUri);
        DatabaseReference userRef = database.child("users");
        userRef.child(uid).setValue(newUser).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                dismissProgress();
                // Progress is dismissed either way; only a failure shows a message, and success is
                // silent.
                if (!task.isSuccessful())
                    Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void prefillFromContacts() {
        // Queries the data rows of the device owner's own contact profile, which needs
        // READ_CONTACTS on Marshmallow and later.
        Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor contactCursor = getContentResolver().query(profileUri, null, null, null, null);
        if (contactCursor.moveToFirst()) {
            do {
                String mimeType = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                Logger.debug(tag, "mimeType " + mimeType);
                // Only structured-name rows are used. Each one overwrites the name and photo, so
                // the last such row wins.
                if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    nameField.setText(contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)));
                    String photoUri = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Data.PHOTO_URI));
                    if (!AppUtils.isNullOrBlank(photoUri)) {
                        Uri profilePhotoUri = Uri.parse(photoUri);
                        try {
                            // A photo that cannot be read leaves profilePhoto unchanged; if it is
                            // still null, registration saves the user without a photo.
                            profilePhoto = MediaStore.Images.Media.getBitmap(getContentResolver(), profilePhotoUri);
                            profileImage.setImageBitmap(profilePhoto);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } while (contactCursor.moveToNext());
        }
        contactCursor.close();
        // The email of the first Google account found, if any, prefills the email field.
        List<String> googleAccounts = AppUtils.getGoogleAccountEmails(getApplicationContext());
        if (googleAccounts != null && googleAccounts.size() > 0) {
            emailField.setText(googleAccounts.get(0));
        }

    }

    @Override
    public void goToHome() {
        Intent homeIntent = new Intent(getApplicationContext(), EpilepsyMainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so Back from home does not return to
        // registration.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launch(homeIntent);
    }

    @Override
    public void onTryAgain() {
        // Retry only comes from the offline view, so it repeats the whole registration with the
        // current field values.
        register();
    }

    public void showOfflineError() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    private void checkPermissions() {
        // Runtime permission requests exist only from Marshmallow on; older systems read the
        // contacts directly.
        if (!AppUtils.isPreMarshmallow()) {
            permissionsToRequest = new ArrayList<>();
            Logger.debug(tag, "Above M");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.GET_ACCOUNTS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_CONTACTS);
            }

            // For example, if only READ_CONTACTS is missing, the array holds that one name, and
            // the result must carry exactly one granted entry.
            if (permissionsToRequest.size() > 0) {
                Logger.debug(tag, "Request permisions");
                String[] permissions = new String[permissionsToRequest.size()];
                for (int i = 0; i < permissionsToRequest.size(); i++) {
                    permissions[i] = permissionsToRequest.get(i);
                }
                // The rationale dialog appears when the system reports that either permission was
                // denied before. OK requests with the same code 2; Cancel only shows the denied
                // message, so no prefill happens.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                    new AlertDialog.Builder(this).setMessage(getString(R.string.message_contact_permission)).setPositiveButton(getString(R.string.delete_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Rebuilt from permissionsToRequest when OK is tapped, giving
                                    // the same content as the outer array.
                                    String[] permissions = new String[permissionsToRequest.size()];
                                    for (int i = 0; i < permissionsToRequest.size(); i++) {
                                        permissions[i] = permissionsToRequest.get(i);
                                    }
                                    Logger.debug(tag, "permissions " + permissions);
                                    ActivityCompat.requestPermissions(RegistrationActivity.this, permissions, 2);
                                }
                            }).setNegativeButton(getString(R.string.delete_dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Snackbar.make(findViewById(android.R.id.content), R.string.message_contact_permission_denied,
                                            Snackbar.LENGTH_LONG).show();
                                }
                            }).show();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 2);
                }
            } else {
                prefillFromContacts();
            }
        } else {
            prefillFromContacts();
        }
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // A result whose count differs from the request, such as the empty array delivered when
        // the request is interrupted, counts as not granted.
        if (grantResults.length == permissionsToRequest.size()) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // Request code 2 is the only one handled. Prefill runs only if every requested
                // permission was granted; otherwise a snackbar reports the denial.
                if (!allPermissionsGranted(grantResults)) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.message_contact_permission_denied,
                            Snackbar.LENGTH_LONG).show();
                } else {
                    prefillFromContacts();
                }
                break;
        }
    }
}
