/*
 * Screen for adding a visit for the signed-in user, or editing an existing one, with a chosen
 * doctor, a date and time, an optional reminder and optional prescription photos. When the "type"
 * extra is "edit_profile", onCreate loads the stored visit and populateForm fills the form;
 * otherwise a fresh database key is made for the new visit. Pickers and switches write into fields
 * (dateString, timeString, the doctor fields, reminderEnabled, prescriptionEnabled) that saveVisit
 * reads to write the whole visit node under user-visit/<user>/<visitKey>. photoPaths is shared
 * with PrescriptionPhotoAdapter and holds photo URLs plus, while fewer than maxPhotos are stored,
 * a trailing null used as the add slot. Adding a photo runs through checkStoragePermission,
 * showPhotoChooser, onActivityResult and a Firebase Storage upload that fills that slot. After a
 * successful save, alarms two hours and one day before the visit are set or cancelled to match the
 * reminder switch.
 */
package com.peldabex.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.peldabex.R;
import com.peldabex.commonui.EpilepsyEditText;
import com.peldabex.commonui.FullLengthButton;
import com.peldabex.commonui.NegativeView;
import com.peldabex.model.Visit;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;
import com.peldabex.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddVisitActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, NegativeView.TryAgainListener {

    /**
     * Request codes for startActivityForResult; onActivityResult only handles a RESULT_OK result
     * when requestCode equals one of these.
     */
    public int cameraRequestCode = 1;
    public int galleryRequestCode = 2;
    public int cropRequestCode = 3;
    /**
     * Mode strings given to PrescriptionPhotoAdapter; every adapter this screen builds gets
     * addAdapterType.
     */
    public static String listAdapterType = "listTypeAdapter";
    public static String addAdapterType = "addTypeAdapter";
    /**
     * Read from the "type" extra before anything else; onCreate calls equals on it, so the extra
     * must be present. "edit_profile" selects edit mode, and any other value adds a new visit.
     */
    private String type;
    /**
     * Only set in edit mode, from the "visitId" extra; loadVisit reads that node and saveVisit
     * reuses it as the visit id.
     */
    private String visitId;
    private NegativeView errorView;
    private ScrollView scrollView;
    private EpilepsyEditText dateField;
    private EpilepsyEditText timeField;
    private RelativeLayout addDoctorContainer;
    private CardView doctorCard;
    private FullLengthButton submitButton;
    private CaldroidFragment caldroidDialog;
    private TextView doctorNameView;
    private TextView specializationView;
    private String doctorName;
    private String doctorId;
    private String doctorEmail;
    private String doctorSpecialization;
    private String doctorMobileNo;
    private SwitchCompat reminderSwitch;
    private SwitchCompat prescriptionSwitch;
    private RecyclerView photoList;
    private TextView addDoctorText;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms; a visit at 15:00 gets its first alarm at 13:00.
     */
    public final long reminderLeadTime = 2 * 60 * 60 * 1000;//2 hour
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the lead for the day-before alarm.
     */
    public final long dayBeforeLeadTime = 24 * 60 * 60 * 1000;//24 hour
    /**
     * Follows the reminder switch through onCheckedChanged; after a successful save it decides
     * whether alarms are scheduled or cancelled.
     */
    private boolean reminderEnabled;
    /**
     * Follows the prescription switch; it controls the photo checks in onClick and the photo
     * trimming in saveVisit.
     */
    private boolean prescriptionEnabled;
    /**
     * Position of the add slot the user tapped, recorded in onPhotoItemClick; the upload success
     * callbacks compare it with 4 to decide whether a new add slot follows the uploaded photo.
     */
    private int photoIndex;
    /**
     * File URI handed to the camera as EXTRA_OUTPUT; onActivityResult reads the captured image
     * back from it, so it must still be set when the camera returns.
     */
    private Uri cameraUri;
    /**
     * Built fresh on each storage check; allPermissionsGranted compares the number of grant
     * results with its size.
     */
    private ArrayList<String> permissionsToRequest;
    /**
     * Replaced with a new adapter each time photoPaths is reset or a photo is deleted; upload
     * callbacks only notify it.
     */
    private PrescriptionPhotoAdapter photoAdapter;
    /**
     * The literal 4 in onPhotoItemClick and in the upload callbacks is the last index under this
     * limit.
     */
    private final int maxPhotos = 5;
    private DatabaseReference visitRef;
    /**
     * Starts at the current moment and seeds the default date, the default time and both pickers;
     * populateForm and the calendar's date selection overwrite it.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Machine-format date and time that saveVisit combines through AppUtils.parseDateTime; they
     * default to now, so submitting without touching the pickers saves the current date and time.
     */
    private String dateString = AppUtils.buildDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    private String timeString = AppUtils.buildTimeString(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    /**
     * Shared list behind the photo row: uploaded URLs first, then a null add slot while there is
     * room. For example, two photos give [url1, url2, null], and five give five URLs with no slot.
     */
    private List<String> photoPaths = new ArrayList<>();
    /**
     * Key of the visit node and of the Storage folder images/<user>/<visitKey>; set in onCreate so
     * photo uploads can use it before the first save.
     */
    private String visitKey;
    /**
     * Set on the first save attempt, so a try-again after a failed save retries the save instead
     * of reloading the stored visit over the edits.
     */
    private boolean savePending;

    @Override
    public void setLogTag() {
        tag = "AddVisitActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mode and the log tag are set before super.onCreate, so tag is already in place when
        // the base class's onCreate runs.
        type = getIntent().getStringExtra("type");
        setLogTag();
        super.onCreate(savedInstanceState);
        addLayout(R.layout.add_visit_layout);
        if (type.equals("edit_profile")) {
            setToolbarTitle(getString(R.string.edit_visit));
        } else {
            setToolbarTitle(getString(R.string.add_visit));
        }
        errorView = (NegativeView) findViewById(R.id.errorView);
        errorView.setTryAgainClickListener(this);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        //appointment section
        TextView appointmentLabel = (TextView) findViewById(R.id.appointment);
        appointmentLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));

        TextView selectDateLabel = (TextView) findViewById(R.id.selectDateLabel);
        selectDateLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        dateField = (EpilepsyEditText) findViewById(R.id.selectDateValue);
        TextView selectTimeLabel = (TextView) findViewById(R.id.selectTimeLabel);
        selectTimeLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        timeField = (EpilepsyEditText) findViewById(R.id.selectTimeValue);
        // The field shows a display format of today, while dateString keeps the machine format
        // that saveVisit parses.
        dateField.setText(AppUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
        dateField.setOnClickListener(this);
        timeField.setText(AppUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        timeField.setOnClickListener(this);
        //reminder
        TextView reminderLabel = (TextView) findViewById(R.id.reminderLabel);
        reminderLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        reminderSwitch = (SwitchCompat) findViewById(R.id.reminderSwitch);
        reminderSwitch.setOnCheckedChangeListener(this);
        //prescription
        photoList = (RecyclerView) findViewById(R.id.photoListView);
        // Horizontal row of photo thumbnails, with the add slot kept at the end.
        photoList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        TextView prescriptionLabel = (TextView) findViewById(R.id.prescriptionLabel);
        prescriptionLabel.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.robotoMediumPath));
        prescriptionSwitch = (SwitchCompat) findViewById(R.id.prescriptionSwitch);
        // Turning the switch on only builds a new list and adapter when photoPaths is empty. That
        // happens in edit mode when the stored visit had no prescription, or after an edit-mode
        // save cleared the list; otherwise the existing photos are simply shown again.
        prescriptionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prescriptionEnabled = isChecked;
                if (isChecked) {
                    if (photoPaths.size() == 0) {
                        photoPaths.add(null);
                        photoAdapter = new PrescriptionPhotoAdapter(AddVisitActivity.this, addAdapterType, photoPaths);
                        photoList.setAdapter(photoAdapter);
                        photoList.scrollToPosition(photoPaths.size() - 1);
                    }
                    photoList.setVisibility(View.VISIBLE);
                } else {
                    photoList.setVisibility(View.GONE);
                }
            }
        });
        //doctor
        doctorCard = (CardView) findViewById(R.id.doctorLayout);
        // The doctor card reuses a shared doctor item layout; its menu icon is hidden here, and
        // its SMS and call areas use the selected doctor's mobile number.
        findViewById(R.id.doctorItemLayout).setBackgroundColor(getResources().getColor(R.color.grey_background));
        findViewById(R.id.moreIcon).setVisibility(View.GONE);
        doctorNameView = (TextView) findViewById(R.id.name);
        specializationView = (TextView) findViewById(R.id.specialization);
        RelativeLayout smsLayout = (RelativeLayout) findViewById(R.id.smsLayout);
        smsLayout.setOnClickListener(this);
        TextView smsIcon = (TextView) findViewById(R.id.smsIcon);
        smsIcon.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        RelativeLayout callLayout = (RelativeLayout) findViewById(R.id.callLayout);
        callLayout.setOnClickListener(this);
        TextView callIcon = (TextView) findViewById(R.id.callIcon);
        callIcon.setTypeface(FontUtils.getTypeface(getApplicationContext(), FontUtils.epilepsyFontPath));
        // Hidden until a doctor is picked or loaded; onClick treats its visibility as the "doctor
        // chosen" flag.
        doctorCard.setVisibility(View.GONE);
        submitButton = (FullLengthButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
        addDoctorContainer = (RelativeLayout) findViewById(R.id.addDoctorLayout);
        addDoctorText = (TextView) findViewById(R.id.addDoctor);
        addDoctorContainer.setOnClickListener(this);
        // Edit mode loads the stored visit asynchronously, and populateForm builds the photo list
        // later; add mode starts with a single add slot right away.
        if (type.equals("edit_profile")) {
            //update
            submitButton.setTitle(getString(R.string.label_edit));
            visitId = getIntent().getStringExtra("visitId");
            loadVisit();
        } else {
            photoPaths.add(null);
            photoAdapter = new PrescriptionPhotoAdapter(this, addAdapterType, photoPaths);
            photoList.setAdapter(photoAdapter);
            photoList.scrollToPosition(photoPaths.size() - 1);
        }
        String userId = getCurrentUserId();
        visitKey = null;
        // In edit mode the existing id is reused, so the save overwrites the same node. In add
        // mode, push().getKey() creates a unique key on the client without writing anything, so
        // photos can be stored under it before the visit exists.
        if (type.equals("edit_profile")) {
            visitKey = visitId;
        } else {
            visitKey = database.child("user-visit/" + userId).push().getKey();
        }
        AppUtils.syncDefaultDoctor(this);
    }

    @Override
    public void onTryAgain() {
        // Once a save has been tried, the save is retried; before that (edit mode's load) the
        // load is.
        if (savePending) {
            saveVisit();
        } else {
            loadVisit();
        }
    }

    @Override
    public void onClick(View v) {
        // The screen itself is the click listener for the doctor row, submit, the date and time
        // fields and the SMS and call areas; the cases are told apart by view id.
        switch (v.getId()) {
            case R.id.addDoctorLayout:
                openDoctorPicker();
                break;
            case R.id.submit:
                // A doctor is required, and a prescription needs at least one uploaded photo.
                // Because the add slot counts toward the size, [null] has size 1 and is rejected,
                // while [url1, null] has size 2 and passes.
                if (doctorCard.getVisibility() == View.GONE) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_visit_no_doctor), Toast.LENGTH_SHORT).show();
                } else if (prescriptionEnabled && photoPaths.size() < 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_visit_no_photo), Toast.LENGTH_SHORT).show();
                } else {
                    saveVisit();
                }
                break;
            case R.id.selectDateValue:
                showDatePicker();
                break;
            case R.id.selectTimeValue:
                showTimePicker();
                break;
            case R.id.smsLayout:
                // Both actions use the selected doctor's number; they can only be tapped once the
                // doctor card is visible.
                AppUtils.sendSms(this, doctorMobileNo);
                break;
            case R.id.callLayout:
                AppUtils.dialPhone(this, doctorMobileNo);
                break;
            default:
                break;
        }
    }

    @Override
    public void openDoctorPicker() {
        Intent myDoctorIntent = new Intent(getApplicationContext(), MyDoctorsActivity.class);
        myDoctorIntent.putExtra("from", "AddVisitActivity");
        startActivityForResult(myDoctorIntent, 104);
    }

    /**
     * Reads the visit once rather than listening for changes. The form stays hidden until
     * populateForm shows it, and any failure replaces it with the error view, whose try-again
     * comes back here while no save has been tried.
     */
    private void loadVisit() {
        scrollView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            visitRef = FirebaseDatabase.getInstance().getReference().child("user-visit").child(getCurrentUserId()).child(visitId);
            visitRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing node makes getValue return null, and the form stays hidden behind
                    // the no-result view.
                    Visit visitItem = dataSnapshot.getValue(Visit.class);
                    dismissProgress();
                    // null: the visit is no longer stored.
                    if (visitItem == null) {
                        showLoadError();
                    } else {
                        populateForm(visitItem);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    dismissProgress();
                    showLoadError();
                }
            });
        } else {
            showConnectionError();
        }
    }

    /**
     * Writes the whole visit node in one update and, once the write completes, sets or cancels the
     * alarms and closes the screen with result 205. savePending makes the error view's try-again
     * repeat this save; without a connection, nothing is written and the connection error is
     * shown.
     */
    private void saveVisit() {
        scrollView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        savePending = true;
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            showLoading();
            String userId = getCurrentUserId();
            // Combines the chosen date and time; scheduleReminder later parses visit.date with the
            // pattern yyyy-MM-dd HH:mm:ss and schedules nothing when that parse yields null.
            Date date = AppUtils.parseDateTime(dateString, timeString);
            String formattedDate = AppUtils.formatDateTime(date);

            // Built from the form fields and the shared photoPaths list, with visitKey as its id;
            // in edit mode visitKey already equals visitId.
            final Visit visit = new Visit(visitKey, formattedDate, doctorId, doctorName, doctorMobileNo, doctorEmail, doctorSpecialization, reminderEnabled, prescriptionEnabled, photoPaths);
            Map<String, Object> newVisit = visit.toMap();
            Map<String, Object> childUpdates = new HashMap<>();
            // One path under user-visit, so the update replaces that visit's whole node with the
            // map rather than merging individual fields.
            childUpdates.put("/user-visit/" + userId + "/" + visitKey, newVisit);

            // In edit mode, turning off the prescription empties the list, so the rewritten visit
            // carries no photos.
            if (type.equals("edit_profile") && !prescriptionEnabled) {
                photoPaths.clear();
                visit.photos = photoPaths;
            }
            if (prescriptionEnabled) {
                // The trailing add slot is removed first, then any null left elsewhere, so [url1,
                // url2, null] becomes [url1, url2]. The loop walks a copy because removing from
                // the list while iterating it directly would throw
                // ConcurrentModificationException.
                if (photoPaths.get(photoPaths.size() - 1) == null) {
                    photoPaths.remove(photoPaths.size() - 1);
                }
                Logger.debug(tag, "photosList " + photoPaths);
                for (String path : new ArrayList<>(photoPaths)) {
                    if (path == null) {
                        photoPaths.remove(path);
                    }
                }
                Logger.debug(tag, "photosList after removing null " + photoPaths);
                visit.photos = photoPaths;
            }

            if (type.equals("edit_profile")) {
                visit.id = visitId;
            }
            // Runs once the write has finished; the screen stays open on failure so the user can
            // submit again.
            database.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    dismissProgress();
                    if (task.isSuccessful()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.add_visit_success), Toast.LENGTH_SHORT).show();
                        // Tells the calling screen that a visit was saved.
                        setResult(205);
                        // Both alarms follow the switch, so switching the reminder off while
                        // editing cancels alarms that an earlier save set.
                        if (reminderEnabled) {
                            scheduleReminder(visit);
                            scheduleDayBeforeReminder(visit);
                        } else {
                            cancelReminder(visit);
                            cancelDayBeforeReminder(visit);
                        }
                        finish();
                    } else {
                        // The add slot taken off for the write goes back, so the last photo is not
                        // taken for it.
                        if (prescriptionEnabled && photoPaths.size() < maxPhotos) {
                            photoPaths.add(null);
                            photoAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.add_attack_failure), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showConnectionError();
        }

    }

    /**
     * Sets an exact wake-up alarm reminderLeadTime before the visit, and only when that moment is
     * still in the future. A visit at 15:00 saved at 14:00 gets no two-hour alarm, because 13:00
     * has already passed.
     */
    private void scheduleReminder(Visit visit) {
        //Reminder Scheduler
        Logger.debug(tag, "visit.getObjectId().hashCode() " + String.valueOf(visit.id.hashCode()));
        Logger.debug(tag, "visit.getObjectId() " + visit.id);
        Date date = AppUtils.parseDate(visit.date, "yyyy-MM-dd HH:mm:ss");
        if (date != null && (date.getTime() - reminderLeadTime) > System.currentTimeMillis()) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("notificationType", "visitReminderType");
            intent.putExtra("title", "Visit Reminder");
            intent.putExtra("message", "Visit " + visit.doctorName + " on " + AppUtils.convertDateFormat(visit.date, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm aaa"));
            intent.putExtra("visitId", visit.id);
            // The request code is visit.id.hashCode(), and the day-before alarm uses that value
            // minus one, so the two PendingIntents stay distinct. With FLAG_UPDATE_CURRENT, saving
            // an edited visit reuses the same PendingIntent with new extras, and AlarmManager.set
            // replaces its earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, visit.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime() - reminderLeadTime, pendingIntent);
        }
    }

    /**
     * Same as scheduleReminder with a 24-hour lead. A visit at 10:00 on one day gets an alarm at
     * 10:00 the day before; when the visit is less than a day away, only the two-hour alarm is
     * set.
     */
    private void scheduleDayBeforeReminder(Visit visit) {
        //Reminder Scheduler
        Date date = AppUtils.parseDate(visit.date, "yyyy-MM-dd HH:mm:ss");
        if (date != null && (date.getTime() - dayBeforeLeadTime) > System.currentTimeMillis()) {
            Logger.debug(tag, "visit.getObjectId().hashCode()-1 " + String.valueOf(visit.id.hashCode() - 1));
            Logger.debug(tag, "visit.getObjectId() " + visit.id);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("notificationType", "visitReminderType");
            intent.putExtra("title", "Visit Reminder");
            intent.putExtra("message", "Visit " + visit.doctorName + " on " + AppUtils.convertDateFormat(visit.date, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm aaa"));
            intent.putExtra("visitId", visit.id);
            // hashCode() - 1 uses int arithmetic, so Integer.MIN_VALUE wraps to Integer.MAX_VALUE
            // and still differs from the other alarm's code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, visit.id.hashCode() - 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime() - dayBeforeLeadTime, pendingIntent);
        }
    }

    /**
     * Builds the matching PendingIntent for the two-hour alarm: the same AlarmReceiver class and
     * the same request code. Extras are not part of the match, so none are set here.
     */
    private void cancelReminder(Visit visit) {
        Logger.debug(tag, "Delete visit.getObjectId().hashCode() " + String.valueOf(visit.id.hashCode()));
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, visit.id.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Counterpart for the day-before alarm, using request code hashCode() - 1 as
     * scheduleDayBeforeReminder does.
     */
    private void cancelDayBeforeReminder(Visit visit) {
        Logger.debug(tag, "Delete visit.getObjectId().hashCode()-1 " + String.valueOf(visit.id.hashCode() - 1));
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, visit.id.hashCode() - 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Copies a stored visit into the form fields and the state that saveVisit reads, then shows
     * the form.
     */
    private void populateForm(Visit visit) {
        // calendar now holds the stored date and time, so both pickers open at the visit rather
        // than at now.
        calendar.setTime(AppUtils.parseDate(visit.date, "yyyy-MM-dd HH:mm:ss"));
        dateField.setText(AppUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
        dateString = AppUtils.buildDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timeField.setText(AppUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        timeString = AppUtils.buildTimeString(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        doctorId = visit.doctorId;
        doctorName = visit.doctorName;
        doctorEmail = visit.doctorEmail;
        doctorSpecialization = visit.doctorSpecialization;
        doctorMobileNo = visit.doctorMobileNo;
        doctorNameView.setText(doctorName);
        specializationView.setText(doctorSpecialization);
        doctorCard.setVisibility(View.VISIBLE);
        addDoctorText.setText(getString(R.string.label_visit_change_doctor));
        // setChecked fires the reminder listener only when the value changes, and reminderEnabled
        // starts false, so both follow the stored value.
        reminderSwitch.setChecked(visit.reminder);
        //photos
        if (visit.prescription) {
            photoPaths.addAll(visit.photos);
            if (photoPaths.size() < maxPhotos) {
                photoPaths.add(null);
            }
            Logger.info(tag, "photosList  initial" + photoPaths);
            photoAdapter = new PrescriptionPhotoAdapter(this, addAdapterType, photoPaths);
            photoList.setAdapter(photoAdapter);
            photoList.scrollToPosition(photoPaths.size() - 1);
            photoList.setVisibility(View.VISIBLE);
        }
        prescriptionSwitch.setChecked(visit.prescription);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Used both when loading and when saving offline; the form is hidden, and try-again repeats
     * whichever step onTryAgain selects.
     */
    public void showConnectionError() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoInternet();
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when the stored visit is missing or the read is cancelled.
     */
    public void showLoadError() {
        dismissProgress();
        scrollView.setVisibility(View.GONE);
        errorView.showNoResult();
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        dateField.setText(AppUtils.formatDate(year, monthOfYear, dayOfMonth));
        dateString = AppUtils.buildDateString(year, monthOfYear, dayOfMonth);
    }

    public void showTimePicker() {
        // Opens at calendar's hour and minute, with the final false selecting a 12-hour clock.
        // onTimeSet does not write back to calendar.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.show();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the displayed time and timeString change; saveVisit combines timeString with
        // dateString.
        timeField.setText(AppUtils.formatTime(hourOfDay, minute));
        timeString = AppUtils.buildTimeString(hourOfDay, minute);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 204) {
            if (data != null) {
                doctorId = data.getStringExtra("objectId");
                doctorName = data.getStringExtra("name");
                doctorEmail = data.getStringExtra("email");
                doctorSpecialization = data.getStringExtra("specialization");
                doctorMobileNo = data.getStringExtra("mobileNo");
                doctorNameView.setText(doctorName);
                specializationView.setText(doctorSpecialization);
                doctorCard.setVisibility(View.VISIBLE);
                addDoctorText.setText("Change Doctor");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                // The camera wrote its image to cameraUri, the URI set in showPhotoChooser.
                getContentResolver().notifyChange(cameraUri, null);
                try {
                    /**
                     * Step1 : Decode image into bitmap
                     */
                    Bitmap imageBitmap = AppUtils.decodeSampledBitmap(FileUtils.getRealPathFromUri(getApplicationContext(), cameraUri), 600, 600);
                    /** Step2 : Rotate bitmap based on its orientation obtained from exif
                     */
                    imageBitmap = AppUtils.rotateBitmapByExif(imageBitmap, FileUtils.getRealPathFromUri(getApplicationContext(), cameraUri));

                    /** Step3 : Compress bitmap to JPEG byte array
                     */
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // JPEG at quality 60 is written to a new temp file, which is then decoded
                    // again and compressed at quality 100 into the bytes that are uploaded.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

                    /** Step4 : Write byte array to File
                     */
                    File outPutFile = new File(FileUtils.getRealPathFromUri(getApplicationContext(), Uri.fromFile(AppUtils.createTempFile("picture", ".jpg"))));
                    FileOutputStream fileOutputStream = new FileOutputStream(outPutFile);
                    fileOutputStream.write(bos.toByteArray());
                    fileOutputStream.close();

                    /** Step5 : Upload image to firebase if image exists
                     */
                    if (outPutFile != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(outPutFile.getAbsolutePath());
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] dataArray = byteArrayOutputStream.toByteArray();
                        // Offline, nothing is uploaded and the add slot stays in place, so the
                        // user can pick the photo again.
                        if (AppUtils.isNetworkConnected(getApplicationContext())) {
                            showLoading();
                            // File names are "photo" plus a new unique key, stored under
                            // images/<user>/<visitKey>.
                            UploadTask uploadTask = FirebaseStorage.getInstance().getReference().child("images").child(getCurrentUserId()).child(visitKey).child("photo" + database.push().getKey() + ".png").putBytes(dataArray);
                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    dismissProgress();
                                    Toast.makeText(getApplicationContext(), "Photo upload failed, please try again", Toast.LENGTH_SHORT).show();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    dismissProgress();
                                    Uri url = taskSnapshot.getDownloadUrl();
                                    // The last element is taken to be the add slot the user
                                    // tapped, so nothing else may change the list while the upload
                                    // runs. For example, [u1, null] with photoIndex 1 becomes [u1,
                                    // u2, null]; [u1..u4, null] with photoIndex 4 becomes five
                                    // URLs and no slot.
                                    photoPaths.remove(photoPaths.size() - 1);
                                    photoPaths.add(url.toString());
                                    if (photoIndex != 4) {
                                        photoPaths.add(null);
                                    }
                                    photoAdapter.notifyDataSetChanged();
                                    photoList.scrollToPosition(photoPaths.size() - 1);
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "Internet connection is off, please check your settings.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Logger.debug(tag, "OnActivityResult Out file not found");
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                    Logger.info(tag, "Failed to load" + ex);
                }
            } else if (requestCode == galleryRequestCode) {
                // The gallery returns the picked image's URI in data, which this branch therefore
                // needs to be non-null.
                getContentResolver().notifyChange(data.getData(), null);
                try {
                    /**
                     * Step1 : Decode image into bitmap
                     */
                    Bitmap imageBitmap = AppUtils.decodeSampledBitmap(FileUtils.getRealPathFromUri(getApplicationContext(), data.getData()), 1080, 720);
                    /** Step2 : Rotate bitmap based on its orientation obtained from exif
                     */
                    imageBitmap = AppUtils.rotateBitmapByExif(imageBitmap, FileUtils.getRealPathFromUri(getApplicationContext(), data.getData()));

                    /** Step3 : Compress bitmap to JPEG byte array
                     */
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);

                    /** Step4 : Write byte array to File
                     */
                    File outPutFile = new File(FileUtils.getRealPathFromUri(getApplicationContext(), Uri.fromFile(AppUtils.createTempFile("picture", ".jpg"))));
                    FileOutputStream fileOutputStream = new FileOutputStream(outPutFile);
                    fileOutputStream.write(bos.toByteArray());
                    fileOutputStream.close();

                    /** Step5 : Upload image to firebase if image exists
                     */
                    if (outPutFile != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(outPutFile.getAbsolutePath());
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        byte[] dataArray = byteArrayOutputStream.toByteArray();
                        if (AppUtils.isNetworkConnected(getApplicationContext())) {
                            showLoading();
                            // Stored under the same images/<user>/<visitKey> folder as camera
                            // photos, with a name built from a new unique key.
                            UploadTask uploadTask = FirebaseStorage.getInstance().getReference().child("images").child(getCurrentUserId()).child(visitKey).child("photo" + database.push().getKey() + ".png").putBytes(dataArray);
                            uploadTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    dismissProgress();
                                    Toast.makeText(getApplicationContext(), "Photo upload failed, please try again", Toast.LENGTH_SHORT).show();
                                }
                            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    dismissProgress();
                                    Uri url = taskSnapshot.getDownloadUrl();
                                    photoPaths.remove(photoPaths.size() - 1);
                                    photoPaths.add(url.toString());
                                    // Same slot rule as the camera branch: no new add slot once
                                    // the fifth position has been filled.
                                    if (photoIndex != 4) {
                                        photoPaths.add(null);
                                    }
                                    photoAdapter.notifyDataSetChanged();
                                    photoList.scrollToPosition(photoPaths.size() - 1);
                                }
                            });
                        } else {
                            Toast.makeText(getApplicationContext(), "Internet connection is off, please check your settings.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Failed to load", Toast.LENGTH_SHORT).show();
                    Logger.info(tag, "Failed to load" + ex);
                }
            } else if (requestCode == cropRequestCode) {
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void showDatePicker() {
        // init CaldroidFragment
        caldroidDialog = CaldroidFragment.newInstance(null, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
        caldroidDialog.setCaldroidListener(dateListener);
        caldroidDialog.setSelectedDates(new Date(calendar.getTimeInMillis()), new Date(calendar.getTimeInMillis()));
        caldroidDialog.show(getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
    }

    /**
     * Dismisses the calendar on the first tap. The chosen date goes into calendar, so the next
     * opening starts there, and into dateString for the save; the other callbacks do nothing.
     */
    final CaldroidListener dateListener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            caldroidDialog.dismiss();
            calendar.setTime(date);
            dateField.setText(AppUtils.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)));
            dateString = AppUtils.buildDateString(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        @Override
        public void onChangeMonth(int month, int year) {
        }

        @Override
        public void onLongClickDate(Date date, View view) {
        }

        @Override
        public void onCaldroidViewCreated() {
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        reminderEnabled = isChecked;
    }

    private void showPhotoChooser() {
        // The choice is matched by these label texts, so the labels and the comparisons below must
        // change together.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        AlertDialog.Builder imageChooserDialogBuilder = new AlertDialog.Builder(this);
        imageChooserDialogBuilder.setTitle("Add Photo!");
        imageChooserDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Take Photo")) {
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File file = null;
                    try {
                        // A temp file is created and then deleted, leaving its path for the camera
                        // to write to; if the file can't be created, no camera is started.
                        file = AppUtils.createTempFile("picture", ".jpg");
                        file.delete();
                    } catch (Exception e) {
                        Log.v(tag, "Can't create file to take picture!");
                        return;
                    }
                    cameraUri = Uri.fromFile(file);
                    captureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri);
                    captureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(captureIntent, cameraRequestCode);
                } else if (items[item].equals("Choose from Library")) {
                    Intent galleryIntent = new Intent();
                    galleryIntent.setType("image/*");
                    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(galleryIntent, "Select File"), galleryRequestCode);
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        imageChooserDialogBuilder.show();
    }

    /**
     * A tap on the last item opens the add flow when it is the add slot: [u1, null] at position 1
     * opens it, and so does a five-item list whose index 4 is null. Any other tap, including one
     * on a fifth stored photo, asks to delete that photo. The list parameter hides the field of
     * the same name.
     */
    public void onPhotoItemClick(final List<String> photoPaths, final int position) {
        int sizeList = photoPaths.size();
        if (position == sizeList - 1 && (sizeList < maxPhotos || (sizeList == maxPhotos && photoPaths.get(4) == null))) {
            photoIndex = position;
            checkStoragePermission();
        } else {
            showDeletePhotoDialog(position);
        }
    }

    /**
     * On confirmation, the Storage file is deleted by its download URL and the entry is removed
     * from the list right away, whatever the outcome of the network call. When the list had no add
     * slot, one is appended, so [u1..u5] with position 2 deleted becomes [u1, u2, u4, u5, null].
     */
    private void showDeletePhotoDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAppCompatDialogTheme);
        builder.setTitle(getString(R.string.delete_dialog_title));
        builder.setMessage(getString(R.string.delete_dialog_photo_message));
        builder.setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // isRunning guards every dismiss and show so no dialog is touched after the
                // activity has stopped running.
                if (isRunning()) {
                    dialog.dismiss();
                }
                if (AppUtils.isNetworkConnected(getApplicationContext())) {
                    showLoading();
                    FirebaseStorage.getInstance().getReferenceFromUrl(photoPaths.get(position)).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            dismissProgress();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            dismissProgress();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Internet connection is off, please check your settings.", Toast.LENGTH_SHORT).show();
                }
                photoPaths.remove(position);
                if (!photoPaths.contains(null)) {
                    photoPaths.add(null);
                }
                photoAdapter = new PrescriptionPhotoAdapter(AddVisitActivity.this, addAdapterType, photoPaths);
                photoList.setAdapter(photoAdapter);
                photoList.scrollToPosition(photoPaths.size() - 1);
            }
        });
        builder.setNegativeButton(getString(R.string.delete_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isRunning()) {
                    dialog.dismiss();
                }
                // Cancelling changes no data; the adapter is only refreshed.
                photoAdapter.notifyDataSetChanged();
            }
        });
        if (isRunning()) {
            builder.show();
        }
    }

    /**
     * Before Marshmallow, the chooser opens at once. From Marshmallow on, it opens only when
     * WRITE_EXTERNAL_STORAGE is already granted; otherwise permission is requested, after an
     * explanation dialog when the system asks for one, and onRequestPermissionsResult opens the
     * chooser once it is granted.
     */
    private void checkStoragePermission() {
        if (!AppUtils.isPreMarshmallow()) {
            permissionsToRequest = new ArrayList<>();
            Logger.debug(tag, "Above M");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionsToRequest.size() > 0) {
                Logger.debug(tag, "Request permisions");
                String[] permissionsArray = new String[permissionsToRequest.size()];
                for (int index = 0; index < permissionsToRequest.size(); index++) {
                    permissionsArray[index] = permissionsToRequest.get(index);
                }
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this).setMessage(getString(R.string.message_storage_upload_permission))
                            .setPositiveButton(getString(R.string.delete_dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String[] permissionsArray = new String[permissionsToRequest.size()];
                                    for (int index = 0; index < permissionsToRequest.size(); index++) {
                                        permissionsArray[index] = permissionsToRequest.get(index);
                                    }
                                    Logger.debug(tag, "permissions " + permissionsArray);
                                    // Permission request code 2 comes back through
                                    // onRequestPermissionsResult, separate from onActivityResult,
                                    // so it does not mix with galleryRequestCode.
                                    ActivityCompat.requestPermissions(AddVisitActivity.this, permissionsArray, 2);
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
                    ActivityCompat.requestPermissions(AddVisitActivity.this, permissionsArray, 2);
                }
            } else {
                showPhotoChooser();
            }
        } else {
            showPhotoChooser();
        }
    }

    /**
     * An interrupted request returns an empty grantResults, whose length does not match the one
     * permission asked for, so the result counts as not granted.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == permissionsToRequest.size()) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 2 is handled; a denial shows a snackbar, and the user has to tap the
        // add slot again to retry.
        if (requestCode == 2) {
            if (!allPermissionsGranted(grantResults)) {
                Snackbar.make(findViewById(android.R.id.content), R.string.message_storage_upload_permission_denied, Snackbar.LENGTH_LONG).show();
            } else {
                showPhotoChooser();
            }
        }
    }
}
