/*
 * Lets the signed-in user view and edit their profile record under users/<uid> in Firebase
 * Realtime Database, with an optional new profile photo. onCreate builds the form and spinners,
 * then populateUserData reads the record once into userProfile and fills the fields. A photo moves
 * from the permission check to the picker dialog, then to the camera or gallery, is shrunk,
 * rotated and recompressed, goes through a crop activity, and ends as profileBitmap. On submit,
 * saveProfile copies the form into the same userProfile and uploads the photo first if one was
 * cropped; saveUserToDatabase then writes the whole object and finishes with result code 207. A
 * save therefore relies on the earlier load having filled userProfile, and savePending decides
 * which of the two flows the error view's retry repeats.
 */
package com.peldabex.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.peldabex.R;
import com.peldabex.commonui.FullLengthButton;
import com.peldabex.commonui.NegativeView;
import com.peldabex.model.User;
import com.peldabex.util.AppPreferences;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FileUtils;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener, NegativeView.TryAgainListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Only a
     * REQUEST_CROP result changes the displayed photo; the other two just launch the crop step.
     */
    public static int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2, REQUEST_CROP = 3;
    /**
     * Holds the temp path given to the camera, and after a successful crop it points at the
     * cropped file in the app's files directory.
     */
    private File photoFile;
    /**
     * The camera's output location, kept in a field because onActivityResult gets no data intent
     * back for a capture and must read the photo from here.
     */
    private Uri photoUri;
    /**
     * Stays null until a crop result arrives. saveProfile uses a non-null value as the signal to
     * upload a new photo before saving the record.
     */
    private Bitmap profileBitmap;
    private ImageView profilePhoto;
    private TextView photoIcon;
    private EditText nameField, patientId, emergencyNo, emailField;
    private FullLengthButton submitButton;
    private NegativeView errorView;
    private ScrollView scrollView;
    private FirebaseUser currentUser;
    private DatabaseReference userRef;
    /**
     * Filled by the single read in populateUserData, then mutated field by field in saveProfile
     * and written whole by saveUserToDatabase.
     */
    private User userProfile;
    private Spinner genderSpinner, ageSpinner, weightSpinner;
    private String[] genderOptions, ageOptions, weightOptions;
    /**
     * Hold the option text exactly as shown, so selectedWeight includes the kilogram label (for
     * example "45" plus a space and the label), not a bare number.
     */
    private String selectedGender, selectedAge, selectedWeight;
    /**
     * Set at the start of every save attempt and never cleared, so after the first save attempt
     * onTryAgain retries the save rather than the initial load.
     */
    private boolean savePending;
    /**
     * Rebuilt on each permission check. areAllPermissionsGranted compares the length of the grant
     * results against its size.
     */
    private ArrayList<String> pendingPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.edit_profile_layout);

        setToolbarTitle(getString(R.string.edit_profile));

        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        profilePhoto.setOnClickListener(this);
        photoIcon = (TextView) findViewById(R.id.photoIcon);
        photoIcon.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        photoIcon.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        photoIcon.setOnClickListener(this);

        TextView labelName = (TextView) findViewById(R.id.nameLabel);
        labelName.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        nameField = (EditText) findViewById(R.id.name);

        TextView labelPatientId = (TextView) findViewById(R.id.patientIdLabel);
        labelPatientId.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        patientId = (EditText) findViewById(R.id.patientId);

        TextView emergencyLabel = (TextView) findViewById(R.id.emergencyLabel);
        emergencyLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        emergencyNo = (EditText) findViewById(R.id.emergencyNo);

        TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
        emailLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        emailField = (EditText) findViewById(R.id.email);
        // The email is display-only here. saveProfile compares this text with the auth account's
        // email to decide whether to call updateEmail.
        emailField.setEnabled(false);

        TextView labelGender = (TextView) findViewById(R.id.genderLabel);
        labelGender.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        genderOptions = getResources().getStringArray(R.array.gender_array);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, genderOptions);
        genderAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        genderSpinner.setAdapter(genderAdapter);
        genderSpinner.setOnItemSelectedListener(genderSelectedListener);

        TextView ageLabel = (TextView) findViewById(R.id.ageLabel);
        ageLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        ageSpinner = (Spinner) findViewById(R.id.ageSpinner);
        // Ninety age options, i + 11 for i from 0 to 89, so the values run from "11" to "100" and
        // index = age - 11 (age 25 sits at index 14).
        ageOptions = new String[90];
        for (int i = 0; i < ageOptions.length; i++) {
            ageOptions[i] = Integer.toString(i + 11);
        }
        ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_list_item, ageOptions);
        ageAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        ageSpinner.setAdapter(ageAdapter);
        ageSpinner.setOnItemSelectedListener(ageSelectedListener);

        TextView weightLabel = (TextView) findViewById(R.id.weightLabel);
        weightLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        weightSpinner = (Spinner) findViewById(R.id.weightSpinner);
        weightOptions = new String[90];
        for (int i = 0; i < weightOptions.length; i++) {
            // Same 11 to 100 range as age, but each entry is the number, a space, then the
            // kilogram label. The load code splits on that space to match stored weights.
            weightOptions[i] = Integer.toString(i + 11) + " " + getResources().getString(R.string.label_kg);
        }
        ArrayAdapter<String> weightAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_list_item, weightOptions);
        weightAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        weightSpinner.setAdapter(weightAdapter);
        weightSpinner.setOnItemSelectedListener(weightSelectedListener);

        submitButton = (FullLengthButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);

        // The form is hidden until this read succeeds, so the user never edits a half-filled
        // profile.
        populateUserData();

        AppUtils.syncDefaultDoctor(this);
    }

    @Override
    public void setLogTag() {
        tag = "EditProfileActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Only the name is required. Every other field may be saved blank.
                if (AppUtils.isNullOrBlank(nameField.getText().toString())) {
                    nameField.setError(getString(R.string.error_no_name));
                } else {
                    saveProfile();
                }
                break;
            case R.id.profilePhoto:
            case R.id.photoIcon:
                // Both the photo and its overlay icon start the same permission-then-picker flow.
                checkPermissionsAndPickPhoto();
                break;
        }
    }


    AdapterView.OnItemSelectedListener genderSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.grey_text));
            selectedGender = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener ageSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.grey_text));
            selectedAge = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener weightSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.grey_text));
            selectedWeight = parent.getItemAtPosition(position).toString();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Hides both the form and the error view first, so a retry from the error view starts from a
     * clean screen. Without a network connection it goes straight to the connection error and
     * never touches Firebase.
     */
    private void populateUserData() {
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        Logger.debug(tag, "populateUserData called");
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            currentUser = firebaseAuth.getCurrentUser();
            // Assumes a signed-in user; the uid picks the users/<uid> node that saveUserToDatabase
            // later overwrites.
            userRef = FirebaseDatabase.getInstance().getReference().child("users").child(currentUser.getUid());
            // A single-value listener reads once and then detaches, so later remote changes do not
            // overwrite what the user is typing.
            userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    userProfile = dataSnapshot.getValue(User.class);
                    // Each field is set only when the stored value is non-blank, so missing
                    // profile data leaves the layout's default text in place.
                    if (!AppUtils.isNullOrBlank(userProfile.name)) {
                        nameField.setText(userProfile.name);
                    }
                    if (!AppUtils.isNullOrBlank(userProfile.uhid)) {
                        patientId.setText(userProfile.uhid);
                    }
                    if (!AppUtils.isNullOrBlank(userProfile.emergencyNo)) {
                        emergencyNo.setText(userProfile.emergencyNo);
                    }
                    if (!AppUtils.isNullOrBlank(userProfile.email)) {
                        emailField.setText(userProfile.email);
                    }
                    if (!AppUtils.isNullOrBlank(userProfile.age)) {
                        Logger.debug(tag, "set age");
                        String age = userProfile.age;
                        String[] options = ageOptions;
                        // Linear search for the stored age among the options. If nothing matches,
                        // position ends at ageOptions.length (90), which the bound check below
                        // rejects. Example: "25" stops at 14.
                        int position = 0;
                        for (String opt : options) {
                            if (opt.equals(age)) {
                                break;
                            }
                            position++;
                        }
                        // Position 0 is skipped because the spinner already shows its first item,
                        // and a value that was not found is skipped by the length check.
                        if (position != 0 && position < ageOptions.length) {
                            ageSpinner.setSelection(position);
                        }
                    }
                    if (!AppUtils.isNullOrBlank(userProfile.gender)) {
                        Logger.debug(tag, "set gender");
                        String gender = userProfile.gender;
                        // genderToIndex gives 0 for any label it does not know, so such values
                        // leave the spinner on its first option.
                        int position = genderToIndex(gender);
                        if (position != 0 && position < genderOptions.length) {
                            genderSpinner.setSelection(position);
                        }

                    }
                    if (!AppUtils.isNullOrBlank(userProfile.weight)) {
                        Logger.debug(tag, "set weight");
                        String weight = userProfile.weight;
                        String[] options = weightOptions;
                        int position = 0;
                        for (String opt : options) {
                            // Compares only the text before the first space on both sides, so a
                            // stored "45" and a stored "45" plus label both match option index 34
                            // (45 - 11).
                            if (opt.split(" ")[0].equals(weight.split(" ")[0])) {
                                break;
                            }
                            position++;
                        }
                        if (position != 0 && position < weightOptions.length) {
                            weightSpinner.setSelection(position);
                        }
                    }
                    if (!AppUtils.isNullOrBlank(userProfile.photo)) {
                        // The image loader fetches the stored photo URL into the view
                        // asynchronously. The icon switches from add to edit to show that a photo
                        // already exists.
                        AppUtils.getImageLoader(getApplicationContext()).displayImage(userProfile.photo, profilePhoto, AppUtils.getDisplayOptions());
                        photoIcon.setText(getResources().getString(R.string.icon_edit));
                    } else {
                        photoIcon.setText(getResources().getString(R.string.icon_plus));
                    }

                    // The form becomes visible only after all fields are filled; onCancelled
                    // instead swaps in the no-result error view.
                    dismissProgress();
                    scrollView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    dismissProgress();
                    showDataError();
                }
            });
        } else {
            showConnectionError();
        }
    }

    /**
     * Maps each gender label, in either its English or its Devanagari form, to a spinner index.
     * Any other value falls through the switch and returns 0.
     */
    private int genderToIndex(String gender) {
        int index = 0;
        switch (gender) {
            case "Male":
            case "पुस्र्ष":
                index = 0;
                break;
            case "Female":
            case "स्त्री":
                index = 1;
                break;
        }
        return index;
    }

    /**
     * Keeps the form visible while saving, unlike the load, which hides it. Network loss shows the
     * connection error, and onTryAgain then re-enters here because savePending is already true.
     */
    private void saveProfile() {
        scrollView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        savePending = true;
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            // Copies the form into the loaded profile object. Age, weight and gender come from
            // whatever the spinner listeners last stored, not from reading the spinners now.
            userProfile.name = nameField.getText().toString();
            userProfile.uhid = patientId.getText().toString();
            userProfile.emergencyNo = emergencyNo.getText().toString();
            userProfile.age = selectedAge;
            userProfile.weight = selectedWeight;
            userProfile.gender = selectedGender;
            // With a new photo, the record is written only after the upload succeeds. A failed
            // upload shows a toast and leaves the database record unchanged.
            if (profileBitmap != null) {
                profilePhoto.setDrawingCacheEnabled(true);
                profilePhoto.buildDrawingCache();
                // Uploads what the ImageView currently draws, taken from its drawing cache, rather
                // than the decoded cropped file, re-encoded as JPEG at quality 100.
                Bitmap bitmap = profilePhoto.getDrawingCache();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("images");
                StorageReference selfieRef = storageRef.child(currentUser.getUid());
                // Each user has one fixed object, images/<uid>/profile.jpg, so each upload
                // replaces the previous photo.
                UploadTask uploadTask = selfieRef.child("profile.jpg").putBytes(byteArray);
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        dismissProgress();
                        Toast.makeText(getApplicationContext(), getString(R.string.update_profile_failure), Toast.LENGTH_SHORT).show();
                    }
                }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        // The public download URL of the uploaded object becomes the profile's
                        // photo field before the record is written.
                        Uri downloadUrl = taskSnapshot.getDownloadUrl();
                        userProfile.photo = downloadUrl.toString();
                        saveUserToDatabase();
                    }
                });
            } else {
                // Runs only when no new photo was picked. If the shown email differs from the auth
                // account's, the account email is updated before the record is saved.
                if (!emailField.getText().toString().equals(currentUser.getEmail())) {
                    currentUser.updateEmail(emailField.getText().toString()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                userProfile.email = emailField.getText().toString();
                            }
                            // saveUserToDatabase runs on either outcome of the task, so the other
                            // fields are still saved. userProfile.email changes only when task.isSuccessful()
                            // holds.
                            saveUserToDatabase();
                        }
                    });
                } else {
                    saveUserToDatabase();
                }
            }

        } else {
            showConnectionError();
        }

    }

    private void saveUserToDatabase() {
        // setValue replaces the whole users/<uid> node with userProfile, so the object must still
        // hold every field that was read during the load.
        database.child("users").child(currentUser.getUid()).setValue(userProfile, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                dismissProgress();
                if (databaseError == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.update_profile_success), Toast.LENGTH_SHORT).show();
                    // The emergency number is also kept in local preferences, but only when it is
                    // non-blank, so clearing it leaves the previously stored local value in place.
                    if (!AppUtils.isNullOrBlank(userProfile.emergencyNo)) {
                        AppPreferences.setPhoneNo(userProfile.emergencyNo);
                    }
                    Intent emergencyIntent = new Intent();
                    emergencyIntent.putExtra("emergencyNo", emergencyNo.getText().toString());
                    // The caller receives result code 207, not RESULT_OK, with the new emergency
                    // number under the "emergencyNo" extra.
                    setResult(207, emergencyIntent);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.update_profile_failure), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    public void showConnectionError() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    public void showDataError() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    private void showPhotoPickerDialog() {
        // Choices are matched by comparing their display text below, so any label changed here
        // must also be changed in the comparisons.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    Intent cameraCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // The temp file is deleted straight after creation, so only its path is
                        // kept for the camera to write to through EXTRA_OUTPUT. If creation
                        // throws, the camera is not launched.
                        photoFile = AppUtils.createTempFile("picture", ".jpg");
                        photoFile.delete();
                    } catch (Exception e) {
                        Log.v(tag, "Can't create file to take picture!");
                        return;
                    }
                    photoUri = Uri.fromFile(photoFile);
                    cameraCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Passed as an extra with the JPEG format name, alongside the output location,
                    // when the capture intent is built.
                    cameraCaptureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(cameraCaptureIntent, REQUEST_CAMERA);
                } else if (items[item].equals("Choose from Library")) {
                    Intent i = new Intent();
                    i.setType("image/*");
                    i.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(i, "Select File"), REQUEST_GALLERY);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(tag, "requestCode " + requestCode);
        Logger.debug(tag, "resultCode " + resultCode);
        // Cancelled or failed picks fall through to super without
        // touching the photo.
        if (resultCode == RESULT_OK) {
            // Crop output always goes to this one fixed path in the app's files directory, so each
            // crop overwrites the previous cropped photo.
            File croppedFile = new File(getFilesDir(), "user_profile.jpg");
            if (requestCode == REQUEST_CAMERA) {
                getContentResolver().notifyChange(photoUri, null);
                try {
                    // Decodes a downsampled copy bounded by 600 by 600, then rotates it by the
                    // photo's EXIF orientation so the crop shows the image upright.
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(FileUtils.getRealPathFromUri(this, photoUri), 600, 600);
                    bitmap = AppUtils.rotateBitmapByExif(bitmap, FileUtils.getRealPathFromUri(this, photoUri));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The capture is recompressed to JPEG quality 60 into a new temp file, and
                    // that smaller file is what the crop activity receives as its source.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
                    File compressedFile = new File(FileUtils.getRealPathFromUri(this, Uri.fromFile(AppUtils.createTempFile("picture", ".jpg"))));
                    FileOutputStream fo = new FileOutputStream(compressedFile);
                    fo.write(bytes.toByteArray());
                    fo.close();
                    if (compressedFile != null) {
                        Uri imageUri = Uri.fromFile(croppedFile);
                        // Camera photos are cropped to a 600 by 600 output at quality 70, scaled
                        // up when the source is smaller.
                        CropImageIntentBuilder crop = new CropImageIntentBuilder(600, 600, imageUri);
                        crop.setOutputQuality(70);
                        crop.setScale(true);
                        crop.setScaleUpIfNeeded(true);
                        crop.setSourceImage(Uri.fromFile(compressedFile));

                        startActivityForResult(crop.getIntent(this), REQUEST_CROP);
                        Logger.debug(tag, "OnActivityResult Banner view instance created");
                    } else {
                        Logger.debug(tag, "OnActivityResult Out file not found");
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    Logger.error(tag, "Failed to load" + e);
                }

            } else if (requestCode == REQUEST_GALLERY) {
                // The gallery result arrives as a content URI in the returned intent, and
                // FileUtils resolves it to a file path before decoding.
                getContentResolver().notifyChange(data.getData(), null);
                try {
                    // Gallery images are bounded by 1080 by 720 rather than the camera's 600 by
                    // 600.
                    Bitmap bitmap = AppUtils.decodeSampledBitmap(FileUtils.getRealPathFromUri(this, data.getData()), 1080, 720);
                    bitmap = AppUtils.rotateBitmapByExif(bitmap, FileUtils.getRealPathFromUri(this, data.getData()));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bytes);
                    File compressedFile = new File(FileUtils.getRealPathFromUri(this, Uri.fromFile(AppUtils.createTempFile("picture", ".jpg"))));
                    FileOutputStream fo = new FileOutputStream(compressedFile);
                    fo.write(bytes.toByteArray());
                    fo.close();
                    if (compressedFile != null) {
                        Uri imageUri = Uri.fromFile(croppedFile);
                        // Gallery crops use a 16:9 aspect ratio with a 1080 by 720 output, unlike
                        // the camera branch's 600 by 600 crop.
                        CropImageIntentBuilder crop = new CropImageIntentBuilder(16, 9, 1080, 720, imageUri);
                        crop.setOutputQuality(70);
                        crop.setScale(true);
                        crop.setScaleUpIfNeeded(true);
                        crop.setSourceImage(Uri.fromFile(compressedFile));

                        startActivityForResult(crop.getIntent(this), REQUEST_CROP);
                        Logger.debug(tag, "OnActivityResult Banner view instance created");
                    } else {
                        Logger.debug(tag, "OnActivityResult Out file not found");
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                    Logger.error(tag, "Failed to load" + e);
                }

            } else if (requestCode == REQUEST_CROP) {
                // Only a successful crop updates the held bitmap and the preview, and a non-null
                // profileBitmap is what makes saveProfile upload the photo.
                photoFile = croppedFile;
                profileBitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                profilePhoto.setImageBitmap(profileBitmap);
            }
        }
        // Cancelled or failed results skip the branches above entirely and leave the current photo
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTryAgain() {
        // Retries whichever flow last failed: the save once one has been attempted, otherwise the
        // initial load.
        if (savePending) {
            saveProfile();
        } else {
            populateUserData();
        }
    }

    private void checkPermissionsAndPickPhoto() {
        // Runtime permission checks apply only on Marshmallow and later; older versions open the
        // picker directly.
        if (!AppUtils.isPreMarshmallow()) {
            pendingPermissions = new ArrayList<>();
            Logger.debug(tag, "Above M");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only write-storage access is checked. Once it is granted, the picker opens without
            // any request.
            if (pendingPermissions.size() > 0) {
                Logger.debug(tag, "Request permisions");
                String[] permissions = new String[pendingPermissions.size()];
                for (int i = 0; i < pendingPermissions.size(); i++) {
                    permissions[i] = pendingPermissions.get(i);
                }
                // When the system asks for a rationale, a dialog explains it first. OK sends the
                // same request, and Cancel only shows the denial snackbar.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setMessage(getString(R.string.message_storage_upload_permission))
                            .setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    String[] permissions = new String[pendingPermissions.size()];
                                    for (int i = 0; i < pendingPermissions.size(); i++) {
                                        permissions[i] = pendingPermissions.get(i);
                                    }
                                    Logger.debug(tag, "permissions " + permissions);
                                    // Request code 2 is the code onRequestPermissionsResult checks
                                    // before acting on the result.
                                    ActivityCompat.requestPermissions(EditProfileActivity.this, permissions, 2);
                                }
                            })
                            .setNegativeButton(getString(R.string.delete_dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Snackbar.make(findViewById(android.R.id.content), R.string.message_storage_upload_permission_denied, Snackbar.LENGTH_LONG).show();
                                }
                            })
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 2);
                }
            } else {
                showPhotoPickerDialog();
            }

        } else {
            showPhotoPickerDialog();
        }
    }

    /**
     * Returns true only when the result count equals the number of requested permissions and every
     * result is granted. An interrupted request, which delivers an empty array against one pending
     * permission, returns false.
     */
    private boolean areAllPermissionsGranted(int[] results) {
        boolean allGranted = false;
        if (results.length == pendingPermissions.size()) {
            for (int result : results) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return allGranted;
                }
            }
            allGranted = true;
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == 2) {
            // Opens the picker only when every requested permission was granted; otherwise it
            // shows the same denial snackbar as the rationale dialog's cancel button.
            if (!areAllPermissionsGranted(grantResults)) {
                // Permission was denied or request was cancelled
                Snackbar.make(findViewById(android.R.id.content), R.string.message_storage_upload_permission_denied, Snackbar.LENGTH_LONG).show();
            } else {
                showPhotoPickerDialog();
            }
        }
    }
}
