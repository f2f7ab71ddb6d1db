/*
 * Static helpers shared across the app: date and time strings are built, parsed and reformatted
 * here, photos are decoded at reduced size and turned upright from their EXIF tag, and outside
 * apps are opened for mail, dialing, SMS and the store. Reminder broadcasts end up in
 * showNotification, which picks the screen to open and cancels a medicine alarm on its last day.
 * The date helpers feed one another: buildDateString and buildTimeString produce what
 * parseDateTime reads, and the two Excel exports rely on convertDateFormat, parseDate and
 * formatDate. State kept between calls is the lazily created image loader and display options, one
 * Random for notification ids, and the Upgrade preferences that showUpgradeDialog and its button
 * handlers read and write. Firebase supplies the default doctor list, which is copied into the
 * local DoctorDao, and Remote Config switches ads and the upgrade prompt.
 */
package com.peldabex.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jxl.write.biff.RowsExceededException;
import jxl.write.WriteException;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.peldabex.R;
import com.peldabex.database.DoctorDao;
import com.peldabex.home.AlarmReceiver;
import com.peldabex.home.EpilepsyMainActivity;
import com.peldabex.home.MyPrescriptionsActivity;
import com.peldabex.home.MyVisitActivity;
import com.peldabex.model.Doctor;
import com.peldabex.model.HistoryItem;
import com.peldabex.model.Medicine;
import com.peldabex.model.Prescription;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Every member is static, so the shared objects below live for the whole process and are seen by
 * all callers.
 */
public class AppUtils {
	
	
	
	/**
	 * Created on the first getImageLoader call and reused afterwards, so the configuration built
	 * from that first context is the one that stays in effect.
	 */
	private static  ImageLoader imageLoader;
	/**
	 * Built once by getDisplayOptions and then shared by every image request that asks for it.
	 */
	private static DisplayImageOptions displayOptions;

	
	private static String TAG = "Utils";
	/**
	 * One generator supplies both the notification ids and the content PendingIntent request codes
	 * in showNotification.
	 */
	private static Random random = new Random();
    
    //converts 24-hour time to hh:mm AM/PM
	public static  String formatTime(int hour,int minute) {
		String time = null;
		int hourOfDay = hour;

		// Hours above 12 lose 12 and become PM, 0 becomes 12 AM, and 12 stays 12 PM; for example
		// hour 13, minute 5 gives 01:05 PM and hour 0, minute 30 gives 12:30 AM.
		if (hourOfDay > 12) {
			hourOfDay -= 12;
			time = "PM";
		}else if(hourOfDay == 0) {
		     hourOfDay += 12;
		     time = "AM";
		}else if (hourOfDay == 12) {
			time = "PM";
		}
		else {
			time = "AM";
		}
        hour = hourOfDay;
        // Both parts are padded to two digits; for inputs 0 to 23 the converted hour is always 1
        // to 12.
        String hourString = hour < 10 ? "0"+hour : ""+hour;
        String minuteString = minute < 10 ? "0" + minute : "" + minute;

        return hourString + ":" + minuteString + " " + time;
	}
	
	
	/**
	 * Month is zero-based as in Calendar, hence the +1. The unpadded text, such as Y-3-7, still
	 * parses with the yyyy-MM-dd pattern because SimpleDateFormat reads numeric fields of any
	 * width, and it is rendered as 07 Mar Y, with the month abbreviation in the device's default
	 * locale.
	 */
	public static String formatDate(int year,int month, int day){
		String mydate = String.format("%d-%d-%d", year, (month + 1), day);
 
		java.util.Date date = null;
		try {
			date = new  SimpleDateFormat(
					"yyyy-MM-dd").parse(mydate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mydate = new SimpleDateFormat("dd MMM yyyy")
				.format(date);
		
		
		return mydate;
	}
    /**
     * Produces the unpadded year-month-day form; month 2 and day 7 give Y-3-7, which parseDateTime
     * and the yyyy-MM-dd parsers accept as is.
     */
    public static String buildDateString(int year,int month,int day){
    	String date = String.format("%d-%d-%d", year, (month + 1), day);
    	return date;
    }
	
	/**
	 * Hour 9 and minute 5 give 9:5:00; seconds are always zero, so the string fits the HH:mm:ss
	 * half of parseDateTime's pattern.
	 */
	public  static  String buildTimeString(int hour,int minute){
		String time = String.format("%d:%d", hour,minute);
		time = time + ":00"; //in sec
		return time;
	}


	/**
	 * Joins the two parts with a space and parses them as one yyyy-MM-dd HH:mm:ss value in the
	 * default time zone; text that does not fit is logged and null is returned.
	 */
	public static Date parseDateTime(String date,String time){
		String dateTime = ""+date+" "+time;

		java.util.Date dateObject = null;
		try {
			dateObject = new  SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss").parse(dateTime);
			Logger.debug(TAG,"dateObject "+dateObject);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return dateObject;
	}

	/**
	 * Writes the same yyyy-MM-dd HH:mm:ss layout that parseDateTime reads, zero padded, so values
	 * round-trip between the two.
	 */
	public static String formatDateTime(Date dateObject ){
		String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(dateObject);

		return dateTime;
	}

	/**
	 * Returns null when either argument is blank or the text does not match; Locale.US keeps month
	 * and day names parsed in English whatever the device language.
	 */
	public static Date parseDate(String date, String format) {
		if (!isNullOrBlank(date) && !isNullOrBlank(format)) {
			SimpleDateFormat sdf = new  SimpleDateFormat(format, Locale.US);

			try {
				return sdf.parse(date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * On a blank date or target format, or on any parse failure, the input comes back unchanged,
	 * so callers always get a printable string. A blank source format means the input is taken to
	 * be in the target format already, and the call then only normalizes it.
	 */
	public static String convertDateFormat(String date, String fromFormat, String toFormat) {

		if (!isNullOrBlank(date) && !isNullOrBlank(toFormat)) {

			if (isNullOrBlank(fromFormat)) {
				fromFormat = toFormat;
			}

			SimpleDateFormat fs = new  SimpleDateFormat(fromFormat, Locale.US);
			SimpleDateFormat ts = new  SimpleDateFormat(toFormat, Locale.US);

			try {
				date = ts.format(fs.parse(date));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return date;
	}

	/**
	 * Parses the leading yyyy-MM-dd part; SimpleDateFormat.parse(String) ignores trailing text
	 * such as a time, and a mismatch yields null.
	 */
	public static Date parseIsoDate(String dateStr) {
		Date date = null;
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
				"yyyy-MM-dd");
		try{
			date = sdf.parse(dateStr);
			Logger.debug(TAG, "dateObject "+date);
		}
		catch(ParseException e){
			e.printStackTrace();
		}

		return date;
	}

	/**
	 * Day, month and year digits run together, giving names such as History_ddMMyyyy.xls in the
	 * export methods, so two exports of the same kind on one day share a file name.
	 */
	public static String currentDateStamp() {
		Date today= Calendar.getInstance().getTime();
		java.text.SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
		String todaysDate = dateFormat.format(today);
		return todaysDate;
	}

	/**
	 * Whitespace-only text counts as blank, so callers treat it the same as null.
	 */
	public static boolean isNullOrBlank(String s){
		return (s == null || s.trim().isEmpty());
	}
	/**
	 * The hidden .temp folder sits at the root of external storage and mkdir only creates that
	 * last level. File.createTempFile puts a random part between prefix and ext so names do not
	 * collide, and uses .tmp when ext is null.
	 */
	public static File createTempFile(String prefix,String ext) throws IOException{

		    File  internalDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.temp/");

	        if (!internalDirectory.exists()){
	        	internalDirectory.mkdir();
	        }


		return File.createTempFile(prefix, ext, internalDirectory);
	}

	/**
	 * Only the three plain rotation values turn the image; normal, undefined and mirrored
	 * orientations return it as given, and a file whose EXIF cannot be read also returns the input
	 * untouched.
	 */
	public static Bitmap rotateBitmapByExif(Bitmap bitmap, String path){
		try {
			ExifInterface ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				bitmap = rotateBitmap(bitmap, 90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				bitmap = rotateBitmap(bitmap, 180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				bitmap = rotateBitmap(bitmap, 270);
			default:
				break;
			}

		} catch (IOException ioEx) {

			ioEx.printStackTrace();
		}

		return bitmap;
	}
	/**
	 * Rotation is about the origin, but createBitmap shifts the result into its bounding box, so
	 * at 90 or 270 degrees width and height swap; filtering smooths the resampled pixels. Returns
	 * null if memory runs out, and rotateBitmapByExif passes that on to its caller.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, float angle){
		Matrix matrix = new Matrix();

		matrix.postRotate(angle);
		Bitmap out = null;
		try{
			out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(), matrix, true);
		}
		catch(OutOfMemoryError e){
			e.printStackTrace();
		}
	

		return out;
	}
	public static Bitmap decodeSampledBitmap(String path,int maxWidth,int maxHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		final int width = options.outWidth;
		final int height = options.outHeight;
		// Integer division floors each ratio and the smaller one is kept so neither side drops
		// below its limit: a 4000x3000 image with a 1000x1000 limit gives min(4, 3) = 3, which the
		// decoder rounds down to the power of two 2, yielding 2000x1500. Images smaller than the
		// limit give 0, which the decoder treats as 1; maxWidth and maxHeight must be above zero
		// or the division throws.
		int scaleFactor = Math.min(width / maxWidth, height / maxHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		options.inPurgeable = true;

		return BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * Lazily initializes the library's singleton loader once; later calls ignore their context.
	 * The disk cache lives in the library's cache directory for that first context.
	 */
	public static ImageLoader getImageLoader(Context context){
		if(imageLoader == null){
			File cacheDir = StorageUtils.getCacheDirectory(context);
			// disk cache entries expire after one day
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).diskCache(
	                new LimitedAgeDiskCache(cacheDir,  24 * 3600)) .build();
			
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(config); // init with the configuration
		}
		
		return imageLoader;
	}
	
	/**
	 * A failed load shows the white color resource; loaded images are cached both in memory and on
	 * disk.
	 */
	public static DisplayImageOptions getDisplayOptions(){
		if(displayOptions == null){
			displayOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(R.color.white).cacheInMemory(true)
			.cacheOnDisk(true).build();
		}
		
		return displayOptions;
	}
	

	/**
	 * Returns true only when there is an active network that reports itself connected; the network
	 * type name is logged in that case.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isConnected = true;
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {

			isConnected = true;
			Logger.debug(TAG, "network type" + activeNetwork.getTypeName());
		} else {
			isConnected = false;
		}

		return isConnected;
	}

	/**
	 * Builds an email intent to the feedback mailbox with the app's version name and code in the
	 * subject and the current user id in the body, then lets the user pick a mail app. If the
	 * package lookup fails, the subject shows an empty name and 0.
	 */
	public static void sendFeedback(BaseActivity activity){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(),
					0);
			if (info != null) {
				versionName = info.versionName;
				versionCode = info.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		intent.putExtra(
				Intent.EXTRA_SUBJECT,
				"Feedback for Epilepsy android app (version " + versionName + ", " + versionCode
						+ ")");

		intent.putExtra(Intent.EXTRA_TEXT,
				"User with userId " + activity.getCurrentUserId() + " feedback for the Epilepsy dev team is as follows..");
		activity.startActivity(Intent.createChooser(intent, "Send feedback..."));
	}

	/**
	 * Same email route as sendFeedback, with the given address placed in both subject and body so
	 * the request names the account.
	 */
	public static void sendPasswordResetRequest(BaseActivity activity, String email){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Forgot password for user " + email);

		intent.putExtra(Intent.EXTRA_TEXT,
				"User with email " + email + " wants to reset his password " );
		activity.startActivity(Intent.createChooser(intent, "Send password reset request..."));
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
	 * user.
	 */
	public static void dialPhone(BaseActivity activity,String mobileNo){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mobileNo));
        activity.startActivity(intent);
	}

	/**
	 * On KitKat and later the intent is pinned to the default SMS app when one exists, otherwise
	 * any app handling smsto: may take it; older releases use the legacy mms-sms type with the
	 * number in the address extra. When nothing handles the intent, a short toast is shown instead
	 * of an exception.
	 */
	public static void sendSms(BaseActivity activity, String mobileNo) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {             // At least KitKat
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);

			Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setType("text/plain");
			sendIntent.setData(Uri.parse("smsto:"+mobileNo));

			if (defaultSmsPackageName != null) {// Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
				sendIntent.setPackage(defaultSmsPackageName);
			}
			try {
				activity.startActivity(sendIntent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(activity,"Not able to send message",Toast.LENGTH_SHORT).show();
			}
		}
		else{
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
			sendIntent.putExtra("address", mobileNo);

			try {
				activity.startActivity(sendIntent);
			}
			catch(ActivityNotFoundException e){
				Toast.makeText(activity,"Not able to send message",Toast.LENGTH_SHORT).show();
			}

		}
	}
	/**
	 * Reads the title, message and notificationType extras from intent and picks the screen the
	 * notification opens: a visit reminder opens MyVisitActivity with visitId, and a medicine
	 * reminder opens MyPrescriptionsActivity with prescriptionId. Callers must set
	 * notificationType to one of those two values, since notifyIntent is configured after the
	 * branch.
	 */
	public static void  showNotification(Context context,Bundle intentExtras,Intent intent){
		/*
		 * Creates an explicit intent for an Activity in the app, depending on
		 * the notification type.
		 */
		String title = intent.getStringExtra("title");
		Logger.debug(TAG, "title " + title);

		String msg = intent.getStringExtra("message");
		Logger.debug(TAG, "message " + msg);

		Intent notifyIntent = null;
		Logger.debug(TAG, "Constants.NOTIFICATION_TYPE notificationType");
		String notificationType = intent
				.getStringExtra("notificationType");
		Logger.debug(TAG, "notificationType " + notificationType);

		if (notificationType.equals("visitReminderType")) {
			String visitId = intent.getStringExtra("visitId");
			Logger.debug(TAG, "visitId " + visitId);

			notifyIntent = new Intent(context, MyVisitActivity.class);
			notifyIntent.putExtra("visitId", intent.getStringExtra("visitId"));
		} else if (notificationType
				.equals("medicineReminderType")) {
			// Midnight today in the default time zone, so only an endDate stored as exactly this
			// millisecond value matches below.
			Calendar todayCal = Calendar.getInstance();
			todayCal.set(Calendar.HOUR_OF_DAY, 0);
			todayCal.set(Calendar.MINUTE, 0);
			todayCal.set(Calendar.SECOND, 0);
			todayCal.set(Calendar.MILLISECOND, 0);


			// Without an endDate extra the current time is used, which almost never equals
			// midnight, so no alarm is cancelled.
			long endTime = intent.getLongExtra("endDate",System.currentTimeMillis());
			Logger.debug(TAG, "endTime " + endTime);


			// the reminder ends today, so cancel its alarm
			if (endTime == todayCal.getTimeInMillis()) {
				// The alarm is looked up by requestCode plus an intent aimed at AlarmReceiver;
				// PendingIntent matching compares the request code and the intent's action, data,
				// type, component and categories, not its extras, so these must match how the
				// reminder was scheduled.
				int requestCode = intent.getIntExtra("requestCode", 0);
				Logger.debug(TAG, "requestCode " + requestCode);
				PendingIntent oldPendingIntent = PendingIntent
						.getBroadcast(
								context,
								requestCode,
								new Intent(
										context,
										AlarmReceiver.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(oldPendingIntent);
			}
			notifyIntent = new Intent(context,
					MyPrescriptionsActivity.class);
			notifyIntent.putExtra("prescriptionId", intent.getStringExtra("prescriptionId"));
		}

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.app_icon);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setContentTitle(intent.getStringExtra("title"));
		mBuilder.setContentText(intent.getStringExtra("message"));

		// Lollipop and later draw small icons as a white silhouette, so a dedicated icon is used
		// there, with the theme color as accent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setSmallIcon(R.drawable.notification_icon);
			mBuilder.setColor(context.getResources().getColor(
					R.color.app_theme_color));
		} else {
			mBuilder.setSmallIcon(R.drawable.app_icon);
		}

		// If the target activity is already on top it is reused and gets the new extras through
		// onNewIntent, rather than a second copy being stacked.
		notifyIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// A random request code makes each content PendingIntent distinct, so a newer notification
		// does not overwrite the extras of one still showing.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				context, random.nextInt(), notifyIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setWhen(0L).setOnlyAlertOnce(
				true);
		
		// Tapping removes the notification; DEFAULT_ALL plays the default sound, vibration and
		// lights.
		mBuilder.setAutoCancel(true);
		mBuilder.setDefaults(Notification.DEFAULT_ALL);
		mBuilder.setContentIntent(resultPendingIntent);

		// A random id posts each reminder as a separate notification instead of updating the
		// previous one.
		int id = random.nextInt();
		
		mNotificationManager.notify(id, mBuilder.build());
	}
	
	/**
	 * Runs only when a network is up. It reads the default-doctor node once, and the callback runs
	 * later, after this method has returned.
	 */
	public static void syncDefaultDoctor(final  Context context){
		if (isNetworkConnected(context)) {
			FirebaseDatabase.getInstance().getReference().child("default-doctor").addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// The local table is cleared and refilled from the snapshot's children, so the
					// device copy mirrors the remote list; each child must map onto Doctor's
					// fields.
					Iterable<DataSnapshot> doctorSnapshotList = dataSnapshot
							.getChildren();
					if (doctorSnapshotList != null) {
						DoctorDao doctorDao = new DoctorDao(context);
						// open must come before deleteAll and the inserts, and close follows the
						// loop.
						doctorDao.open();
						doctorDao.deleteAll();
						for (DataSnapshot snapshot : doctorSnapshotList) {
							Doctor doctorObject = snapshot
									.getValue(Doctor.class);
							doctorDao.insert(doctorObject.name, doctorObject.mobileNo, doctorObject.specialization, doctorObject.email);
						}
						doctorDao.close();
					}
				}

				// A cancelled or denied read leaves the local doctors as they were.
				@Override
				public void onCancelled(DatabaseError databaseError) {

				}
			});
		}
	}

	/**
	 * Reads is_ads_enabled from Remote Config's active values, false when none is set, and the
	 * layout must contain R.id.adView. When ads are disabled the view is made INVISIBLE, so it
	 * keeps its space in the layout.
	 */
	public static void showAdsIfEnabled(final  BaseActivity activity){
		FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		final boolean isAdsEnabled = firebaseRemoteConfig.getBoolean("is_ads_enabled");
		AdView mAdView = (AdView) activity.findViewById(R.id.adView);
		if (isAdsEnabled) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setVisibility(View.VISIBLE);
		} else  {
			mAdView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Keeps account names that look like email addresses and whose account type contains google.
	 * Returns an empty list when none match, and null if reading the accounts throws before the
	 * list is created.
	 */
	public static List<String> getGoogleAccountEmails(Context mContext){
		List<String> emailList = null;
		try{
			Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
			Account[] accounts = AccountManager.get(mContext).getAccounts();
			Logger.info(TAG, "accounts : " + accounts.length);
			emailList = new ArrayList<>();

			for (Account account : accounts) {
				if (emailPattern.matcher(account.name).matches()) {
					String possibleEmail = account.name;
					String type = account.type;

					Logger.info(TAG, "Email : " + possibleEmail + "type : " + type);

					if (possibleEmail != null && !possibleEmail.equals("") && (type != null && type.contains("google"))) {
						emailList.add(possibleEmail);
					}
				}
			}

		}
		catch (Exception e){
			e.printStackTrace();
		}

		return emailList;
	}
	// Shows the upgrade dialog when the remotely configured latest version is newer than the installed one.
	public static void showUpgradeDialog(final BaseActivity activity) {
		// All four values come from Remote Config's active values; the title and message fill the
		// custom dialog view.
		FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		final boolean isForcedUpgrade = firebaseRemoteConfig.getBoolean("is_forced_upgrade");
		double latestAppVersion = firebaseRemoteConfig.getDouble("latest_app_version");
		final String upgradeTitle = firebaseRemoteConfig.getString("upgrade_title");
		final String upgradeMessage = firebaseRemoteConfig.getString("upgrade_message");
		Logger.debug(activity.tag, "isForcedUpgrade " + isForcedUpgrade);
		Logger.debug(activity.tag, "latestAppVersion " + latestAppVersion);
		Logger.debug(activity.tag, "upgradeTitle " + upgradeTitle);
		Logger.debug(activity.tag, "upgradeMessage " + upgradeMessage);
		try {
			 // versionName must parse as a double and is compared numerically: remote 1.3 against
			 // installed 1.2 shows the dialog, while an installed 1.10 reads as 1.1.
			 String versionName = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
			if (latestAppVersion>Double.parseDouble(versionName)){

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				LayoutInflater inflater = activity.getLayoutInflater();
				View view = inflater.inflate(
						R.layout.upgrade_dialog, null);
				final TextView header = (TextView) view
						.findViewById(R.id.header);
				TextView message = (TextView) view
						.findViewById(R.id.message);
				final TextView positiveButton = (TextView) view
						.findViewById(R.id.positiveButton);
				final TextView negativeButton = (TextView) view
						.findViewById(R.id.negativeButton);

				header.setTypeface(FontUtils.getTypeface(activity,
						FontUtils.robotoMediumPath));
				message.setTypeface(FontUtils.getTypeface(activity,
						FontUtils.robotoRegularPath));
				positiveButton.setTypeface(FontUtils.getTypeface(
						activity, FontUtils.robotoRegularPath));
				negativeButton.setTypeface(FontUtils.getTypeface(
						activity, FontUtils.robotoRegularPath));

				builder.setView(view);
				header.setText(upgradeTitle);
				// An empty message leaves the message view as inflated; on Android N and later,
				// fromHtml takes the explicit legacy mode.
				if(!TextUtils.isEmpty(upgradeMessage)) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						message.setText(Html.fromHtml(upgradeMessage));
					} else {
						message.setText(Html.fromHtml(upgradeMessage, Html.FROM_HTML_MODE_LEGACY));
					}
				}
				// A forced upgrade cannot be cancelled with back or an outside tap and has no
				// later button, so the update button is its only exit.
				if (!isForcedUpgrade){
					builder.setCancelable(true);
				}else {
					builder.setCancelable(false);
					negativeButton.setVisibility(View.GONE);
				}

				if(isForcedUpgrade) {
					negativeButton.setVisibility(View.GONE);
				}

				final AlertDialog dialog = builder.create();

				// Every exit path writes the same two flags: IsUpgradeShown back to false and
				// IsUpgradeCancelled to true. For a non-forced dialog, cancelling continues the
				// activity's flow through onPostLoad; the forced branch sends the user to the home
				// screen.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						activity.getSharedPreferences("Upgrade", Context.MODE_PRIVATE)
								.edit().putBoolean("IsUpgradeShown", false)
								.commit();
						activity.getSharedPreferences("Upgrade",
								Context.MODE_PRIVATE).edit()
								.putBoolean("IsUpgradeCancelled", true)
								.commit();
						if (activity != null) {
							if (isForcedUpgrade) {
								dialog.dismiss();
								Intent startMain = new Intent(
										Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(startMain);
							} else {
								dialog.dismiss();
								activity.onPostLoad();
							}
						}
					}
				});

				// Opens the store app's listing for the package and falls back to the store's web
				// page when no app handles the market scheme; each launch is skipped if the
				// activity is finishing.
				positiveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (activity != null) {
							activity.getSharedPreferences("Upgrade",
									Context.MODE_PRIVATE).edit()
									.putBoolean("IsUpgradeShown", false)
									.commit();
							activity.getSharedPreferences("Upgrade",
									Context.MODE_PRIVATE).edit()
									.putBoolean("IsUpgradeCancelled", true)
									.commit();
							try {
								if(!activity.isFinishing())
									activity.startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
											.parse("market://details?id="
													+ "com.peldabex")));
							} catch (android.content.ActivityNotFoundException anfe) {
								if(!activity.isFinishing())
									activity.startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id="
													+ "com.peldabex")));
							}
							dialog.dismiss();
						}

					}
				});

				// The button is hidden for forced upgrades, so in practice this dismisses the
				// dialog and continues with onPostLoad after writing the same flags as the other
				// exits.
				negativeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (activity != null) {
							activity.getSharedPreferences("Upgrade",
									Context.MODE_PRIVATE).edit()
									.putBoolean("IsUpgradeShown", false)
									.commit();
							activity.getSharedPreferences("Upgrade",
									Context.MODE_PRIVATE).edit()
									.putBoolean("IsUpgradeCancelled", true)
									.commit();
							dialog.dismiss();

							if (isForcedUpgrade) {
								Intent startMain = new Intent(
										Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(startMain);
							} else {

								activity.onPostLoad();
							}
						}

					}
				});
				Logger.debug(activity. tag, "isUpgardeShown"
						+ activity.getSharedPreferences("Upgrade",
						Context.MODE_PRIVATE).getBoolean("IsUpgradeShown", false));
				Logger.debug(activity.tag, "isUpgardeCancelled"
						+ activity.getSharedPreferences("Upgrade",
						Context.MODE_PRIVATE).getBoolean("IsUpgradeCancelled", false));

				// A forced dialog shows whenever IsUpgradeShown is false, and since every exit
				// resets that flag, it returns on the next call. A non-forced dialog needs both
				// flags false, and this method never clears IsUpgradeCancelled, so once dismissed
				// it is not shown again. Setting IsUpgradeShown right after show keeps a second
				// call from stacking another copy.
				if (isForcedUpgrade
						&& !activity.getSharedPreferences("Upgrade",
						Context.MODE_PRIVATE).getBoolean("IsUpgradeShown", false)) {
					dialog.show();
					activity.getSharedPreferences("Upgrade",
							Context.MODE_PRIVATE).edit()
							.putBoolean("IsUpgradeShown", true)
							.commit();
				} else if (!isForcedUpgrade
						&& !(activity.getSharedPreferences("Upgrade",
						Context.MODE_PRIVATE).getBoolean("IsUpgradeCancelled", false)) &&
						!(activity.getSharedPreferences("Upgrade",
								Context.MODE_PRIVATE).getBoolean("IsUpgradeShown", false))) {
					dialog.show();
					activity.getSharedPreferences("Upgrade",
							Context.MODE_PRIVATE).edit()
							.putBoolean("IsUpgradeShown", true)
							.commit();
				}
			}else {
				// Installed version is current: IsUpgradeShown is cleared and IsUpgradeCancelled
				// is left as it is.
				activity.getSharedPreferences("Upgrade", Context.MODE_PRIVATE).edit()
						.putBoolean("IsUpgradeShown", false)
						.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the history as an .xls file in Downloads under a folder named after the app, with
	 * headers in row 0 and item i-1 in row i. Dates stored as yyyy-MM-dd HH:mm:ss become dd MMM
	 * yyyy, hh:mm aaa, and any that do not parse are written as stored.
	 */
	public static void exportHistoryToExcel(Context context,List<HistoryItem> historyList){
		String fileName = "History_"+ AppUtils.currentDateStamp()+".xls";


		File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(exportDir.getAbsolutePath() + "/" + context.getResources().getString(R.string.app_name));

		// mkdirs also creates any missing parent folders.
		if(!file.isDirectory()){
		    file.mkdirs();
		}

		file = new File(file, fileName);


		//Create the workbook and set the locale
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("en","EN"));

		WritableWorkbook workbook;
		try {
			workbook = Workbook.createWorkbook(file, ws);
			WritableSheet sheet = workbook.createSheet("History", 0);

			try {
				Label label = new Label(0,0,"Date");
				sheet.addCell(label);

				label = new Label(1,0,"Detail");
				sheet.addCell(label);

				label = new Label(2,0,"Remarks");
				sheet.addCell(label);

				int count = historyList.size();
				// Rows start at 1 because row 0 holds the headers; an empty list gives a
				// header-only sheet.
				for(int i=1;i<=count;i++){
					HistoryItem item = historyList.get(i-1);

					label = new Label(0,i, AppUtils.convertDateFormat(item.date, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm aaa"));
			        sheet.addCell(label);

					label = new Label(1,i,item.detail);
					sheet.addCell(label);

					label = new Label(2,i,item.remarks);
					sheet.addCell(label);
				}
			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}

			//Write and close the workbook
			workbook.write();
			try {
				// A cell error stops filling the sheet, but the partial workbook is still written
				// and closed. The success toast appears only when close succeeds, and an
				// IOException from creating or writing shows nothing.
				workbook.close();
				Toast.makeText(context,context.getString(R.string.download_success), Toast.LENGTH_SHORT).show();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a single sheet with headers in row 0, the prescription's values in row 1, a Medicines
	 * title in row 3, medicine headers in row 4 and one medicine per row from row 5 on, in the
	 * same Downloads folder as the history export.
	 */
	public static void exportPrescriptionToExcel(Context context,Prescription prescription){

		// Reused for every medicine row to turn the stored dates back into year, month and day.
		Calendar startCal = Calendar.getInstance();
		Calendar endCal = Calendar.getInstance();

		String fileName = "Prescription_"+ AppUtils.currentDateStamp()+".xls";


		File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(exportDir.getAbsolutePath() + "/" + context.getResources().getString(R.string.app_name));

		if(!file.isDirectory()){
			file.mkdirs();
		}

		file = new File(file, fileName);


		//Create the workbook and set the locale
		WorkbookSettings ws = new WorkbookSettings();
		ws.setLocale(new Locale("en","EN"));

		WritableWorkbook workbook;
		try {
			workbook = Workbook.createWorkbook(file, ws);
			WritableSheet sheet = workbook.createSheet("Prescription", 0);

			try {
				Label label = new Label(0,0,"Appointment Date");
				sheet.addCell(label);

				label = new Label(1,0,"Doctor Name");
				sheet.addCell(label);

				label = new Label(2,0,"Doctor Mobile No");
				sheet.addCell(label);

				label = new Label(3,0,"Doctor Email");
				sheet.addCell(label);

				label = new Label(4,0,"Doctor Specialization");
				sheet.addCell(label);

				label = new Label(5,0,"Reminder");
				sheet.addCell(label);

				label = new Label(6,0,"Reminder Timings");
				sheet.addCell(label);

				// Appointment dates stored as yyyy-MM-dd are shown as dd MMM yyyy; unparseable
				// ones are written as stored.
				label = new Label(0,1, AppUtils.convertDateFormat(prescription.appointmentDate,"yyyy-MM-dd","dd MMM yyyy"));
				sheet.addCell(label);

				label = new Label(1,1,prescription.doctorName);
				sheet.addCell(label);

				label = new Label(2,1,prescription.doctorMobileNo);
				sheet.addCell(label);

				label = new Label(3,1,prescription.doctorEmail);
				sheet.addCell(label);

				label = new Label(4,1,prescription.doctorSpecialization);
				sheet.addCell(label);

				label = new Label(5,1,Boolean.toString(prescription.reminder));
				sheet.addCell(label);

				// The timings cell is filled only for a reminder with exactly four entries, read
				// in the morning, afternoon, evening, night order that getTimingIndex maps to 0 to
				// 3; otherwise column 6 stays empty.
				if(prescription.reminder){
					if(prescription.reminderTiming != null && prescription.reminderTiming.size() == 4){
						List<String> reminderTiming = prescription.reminderTiming;
						String morning = reminderTiming.get(0);
						String afternoon = reminderTiming.get(1);
						String evening = reminderTiming.get(2);
						String night = reminderTiming.get(3);

						label = new Label(6,1,"Morning : "+morning+", Afternoon : "+afternoon+", Evening : "+evening+", Night : "+night);
						sheet.addCell(label);
					}
				}

				label = new Label(0,3,"Medicines");
				sheet.addCell(label);


				label = new Label(0,4,"Name");
				sheet.addCell(label);

				label = new Label(1,4,"Doses");
				sheet.addCell(label);

				label = new Label(2,4,"Start Date");
				sheet.addCell(label);

				label = new Label(3,4,"End Date");
				sheet.addCell(label);

				label = new Label(4,4,"Dose Timing");
				sheet.addCell(label);

				List<Medicine> medicineList = prescription.getMedicineList();
				int count = medicineList.size();
				// Row i+5 places medicines below the header row 4.
				for(int i=0;i<count;i++){
					Medicine item = medicineList.get(i);

					label = new Label(0,i+5,item.name);
					sheet.addCell(label);

					label = new Label(1,i+5,item.doses);
					sheet.addCell(label);

					// startDate and endDate must be yyyy-MM-dd, because parseDate returns null
					// otherwise. Calendar.MONTH is zero-based, the form formatDate expects, so the
					// value prints as dd MMM yyyy.
					startCal.setTimeInMillis(AppUtils.parseDate(item.startDate,"yyyy-MM-dd").getTime());
					label = new Label(2,i+5,AppUtils.formatDate(startCal.get(Calendar.YEAR),startCal.get(Calendar.MONTH),startCal.get(Calendar.DAY_OF_MONTH)));
					sheet.addCell(label);

					endCal.setTimeInMillis(AppUtils.parseDate(item.endDate,"yyyy-MM-dd").getTime());
					label = new Label(3,i+5,AppUtils.formatDate(endCal.get(Calendar.YEAR),endCal.get(Calendar.MONTH),endCal.get(Calendar.DAY_OF_MONTH)));
					sheet.addCell(label);

					// A list's toString wraps items in brackets with comma separators, so
					// [Morning, Night] becomes Morning, Night.
					String doseTimings = item.doseTiming.toString().replace("[","").replace("]","");
					label = new Label(4,i+5,doseTimings);
					sheet.addCell(label);

				}
			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}

			//Write and close the workbook
			workbook.write();
			try {
				workbook.close();
				Toast.makeText(context,context.getString(R.string.download_success), Toast.LENGTH_SHORT).show();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the locale of the app's resources, then after 500 ms relaunches
	 * EpilepsyMainActivity in a fresh task so every screen is inflated again in the new language.
	 * The Handler binds to the calling thread's looper, so this is called on the main thread.
	 */
	public static void changeLanguageAndRestart(final BaseActivity activity, String language){
		Locale myLocale = new Locale(language);
		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {

				Intent in = new Intent(activity,
						EpilepsyMainActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.launch(in);
			}
		}, 500);
	}

	/**
	 * Same resource update without a restart; only text and views loaded afterwards use the new
	 * language.
	 */
	public static void setLocale(BaseActivity activity, String language){
		Locale myLocale = new Locale(language);
		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = myLocale;
		res.updateConfiguration(conf, dm);
	}

	// get the index for a timing name
	public static int getTimingIndex(String time) {
		// Maps a timing label, English or the localized one sharing its case, to its slot from 0
		// for morning to 3 for night, the order exportPrescriptionToExcel reads from
		// reminderTiming. Unknown labels fall back to 0, and a null label throws because a String
		// switch calls hashCode.
		int index = 0;// default morning
		switch (time) {

			case "सुबह":
			case "Morning":
				index = 0;
				break;
			case "दोपहर":
			case "Afternoon":
				index = 1;
				break;
			case "शाम":
			case "Evening":
				index = 2;
				break;
			case "रात":
			case "Night":
				index = 3;
				break;
		}

		return index;
	}

	/**
	 * True below API 23, where permissions are granted at install time rather than requested at
	 * run time.
	 */
	public static boolean isPreMarshmallow() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}
}
