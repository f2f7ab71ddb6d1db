/*
 * Renders each prescription as a card with the appointment date, the doctor, a reminder icon, the
 * four reminder times, and one inflated sub-view per medicine. Each medicine sub-view ticks its
 * dose times and shows its date range. The adapter keeps the caller's list reference, so count and
 * items follow that list at each redraw. getReminderTime supplies the date behind the
 * reminder-icon choice in getView, which needs a reminderTiming list of at least four entries
 * whenever reminder is true. Each row's overflow icon opens a popup whose edit, delete and export
 * choices call back into the hosting MyPrescriptionsActivity with the tapped prescription.
 */
package com.peldabex.home;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.model.Medicine;
import com.peldabex.model.Prescription;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PrescriptionListAdapter extends BaseAdapter {
    private final BaseActivity activity;
    private final LayoutInflater inflater;
    private final List<Prescription> prescriptions;
    private final String tag = "PrescriptionListAdapter";
    /**
     * Two calendars reused for every medicine of every bind. Each is set from a parsed date right
     * before its fields are read, so no value carries over between medicines.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar endCalendar = Calendar.getInstance();
    /**
     * Ten minutes in milliseconds, 1000 × 60 × 10 = 600000. A reminder counts as upcoming only if
     * it falls later than now plus this window.
     */
    public final long reminderWindowMillis = 1000 * 60 *10;

    public PrescriptionListAdapter(BaseActivity activity,
                               List<Prescription> prescriptions) {
        this.activity = activity;
        this.prescriptions = prescriptions;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return prescriptions.size();
    }

    /**
     * Returns the Prescription itself, so getItem results can be cast back to it.
     */
    public Object getItem(int position) {
        return getPrescription(position);
    }

    public Prescription getPrescription(int position){return prescriptions.get(position);}

    /**
     * Every row reports id 0, so callers must look rows up by position through getPrescription.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        PrescriptionViewHolder holder = null;
        // New rows inflate the layout and cache all lookups in a holder. Recycled rows take the
        // holder back from the tag, so every row view carries a PrescriptionViewHolder.
        if (convertView == null) {
            holder = new PrescriptionViewHolder();
            convertView = inflater.inflate(R.layout.prescription_list_item, null);
            holder.dateLabel = (TextView) convertView.findViewById(R.id.appointmentDateLabel);
            holder.dateValue = (TextView) convertView.findViewById(R.id.appointmentDateValue);
            holder.doctorLayout = (RelativeLayout) convertView.findViewById(R.id.doctorItemLayout);
            holder.doctorLabel = (TextView) convertView.findViewById(R.id.doctorLabel);
            holder.doctorNameView =(TextView) convertView.findViewById(R.id.name);
            holder.specializationView =(TextView) convertView.findViewById(R.id.specialization);
            holder.medicinesLabel = (TextView) convertView.findViewById(R.id.medicinesLabel);
            holder.medicineContainer = (LinearLayout) convertView.findViewById(R.id.medicineParent);
            holder.reminderIcon = (TextView) convertView.findViewById(R.id.reminderIcon);
            holder.moreOptionIcon = (TextView) convertView.findViewById(R.id.moreOptionIcon);
            View moreIcon = convertView.findViewById(R.id.moreIcon);
            // Hidden once at inflation and not cached, since nothing later in getView touches this
            // view.
            moreIcon.setVisibility(View.GONE);
            holder.reminderLabel = (TextView) convertView.findViewById(R.id.reminderLabel);
            holder.doseTimingLayout = (RelativeLayout)convertView.findViewById(R.id.doseTimingValue);
            holder.morningValue = (TextView) convertView.findViewById(R.id.morningValue);
            holder.afternoonValue = (TextView) convertView.findViewById(R.id.afternoonValue);
            holder.eveningValue = (TextView) convertView.findViewById(R.id.eveningValue);
            holder.nightValue = (TextView) convertView.findViewById(R.id.nightValue);
            convertView.setTag(holder);
        } else {
            holder = (PrescriptionViewHolder) convertView.getTag();
        }

        // AppUtils.convertDateFormat reads appointmentDate with pattern yyyy-MM-dd and shows it as
        // dd MMM yyyy.
        holder.dateValue.setText(AppUtils.convertDateFormat(getPrescription(position).appointmentDate,"yyyy-MM-dd","dd MMM yyyy"));
        holder.doctorNameView.setText(getPrescription(position).doctorName);
        holder.specializationView.setText(getPrescription(position).doctorSpecialization);

        holder.reminderIcon.setTypeface(FontUtils.getTypeface(activity, FontUtils.epilepsyFontPath));
        holder.moreOptionIcon.setTypeface(FontUtils.getTypeface(activity, FontUtils.epilepsyFontPath));
        holder.dateLabel.setTypeface(FontUtils.getTypeface(activity,FontUtils.robotoMediumPath));
        holder.dateValue.setTypeface(FontUtils.getTypeface(activity,FontUtils.robotoRegularPath));
        holder.doctorLabel.setTypeface(FontUtils.getTypeface(activity,FontUtils.robotoMediumPath));
        holder.doctorNameView.setTypeface(FontUtils.getTypeface(activity,FontUtils.robotoRegularPath));
        holder.specializationView.setTypeface(FontUtils.getTypeface(activity,FontUtils.robotoRegularPath));
        holder.medicinesLabel.setTypeface(FontUtils.getTypeface(activity,FontUtils.robotoMediumPath));
        holder.reminderLabel.setTypeface(FontUtils.getTypeface(activity,FontUtils.robotoMediumPath));

        holder.doctorLayout.setBackgroundColor(activity.getResources().getColor(R.color.grey_background));

        // The icon choice starts from the latest of the appointment date and the medicine end
        // dates, then sets that day's hour to the night reminder hour.
        if(getPrescription(position).reminder) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(getReminderTime(getPrescription(position), getPrescription(position).getMedicineList()));
            // night reminder timing, turned into a 24-hour value
            String nightTiming = getPrescription(position).reminderTiming.get(3);
            int hour;
            // The hour is the text before the first space, modulo 12, plus 12 when it contains
            // "PM": "9 PM" gives 21, "12 PM" gives 12, "8 AM" gives 8, "12 AM" gives 0. A value with no space, or with a non-integer hour such as
            // "9:30 PM", throws.
            if(nightTiming.contains("PM")){
                hour = Integer.valueOf(nightTiming.substring(0,nightTiming.indexOf(" ")))%12+12;
                Logger.debug(tag,"reminder "+hour);
            }
            else
            {
                hour = Integer.valueOf(nightTiming.substring(0,nightTiming.indexOf(" ")))%12;
                Logger.debug(tag,"reminder "+hour);
            }
            // Only the hour of day changes: the day comes from getReminderTime, and the remaining
            // fields keep what the parsed date carried. For example, a latest date of tomorrow
            // with night timing "9 PM" gives tomorrow at hour 21, later than now plus ten minutes,
            // so the icon is icon_alert. A latest date of yesterday gives icon_alert_old.
            cal.set(Calendar.HOUR_OF_DAY,hour);
            // The test is strictly greater, so a reminder within the next ten minutes or already
            // past shows icon_alert_old.
            if (cal.getTimeInMillis() > (System.currentTimeMillis()+reminderWindowMillis)) {
                holder.reminderIcon.setText(activity.getResources().getString(R.string.icon_alert));
            } else {
                holder.reminderIcon.setText(activity.getResources().getString(R.string.icon_alert_old));
            }
        }
        else {
            // A prescription without a reminder always gets the old-alert icon.
            holder.reminderIcon.setText(activity.getResources().getString(R.string.icon_alert_old));
        }

        // Both branches set visibility, so a recycled row that showed timings for a reminder
        // prescription hides them when it shows one without a reminder.
        if(getPrescription(position).reminder) {
            holder.morningValue.setText(getPrescription(position).reminderTiming.get(0));
            holder.afternoonValue.setText(getPrescription(position).reminderTiming.get(1));
            holder.eveningValue.setText(getPrescription(position).reminderTiming.get(2));
            // reminderTiming indices 0 to 3 fill the morning, afternoon, evening and night views.
            // Index 3 is also the entry parsed above for the reminder hour.
            holder.nightValue.setText(getPrescription(position).reminderTiming.get(3));
            holder.reminderLabel.setVisibility(View.VISIBLE);
            holder.doseTimingLayout.setVisibility(View.VISIBLE);
        }
        else {
            holder.doseTimingLayout.setVisibility(View.GONE);
            holder.reminderLabel.setVisibility(View.GONE);
        }

        // Emptied first because a recycled row still holds the medicine views of the prescription
        // it showed before. Without this step, the medicine lists would pile up.
        holder.medicineContainer.removeAllViews();
        for (Medicine medicine : getPrescription(position).getMedicineList()) {
            View medicineView = inflater.inflate(R.layout.medicine_layout, null);
            TextView medicineName = (TextView) medicineView.findViewById(R.id.nameValue);
            TextView medicineOptionsView = (TextView) medicineView.findViewById(R.id.medicineOptionIcon);
            medicineName.setText(medicine.name);
            medicineOptionsView.setTypeface(FontUtils.getTypeface(activity, FontUtils.epilepsyFontPath));
            // The per-medicine options icon gets its typeface but stays hidden in this list.
            medicineOptionsView.setVisibility(View.GONE);
            TextView doses = (TextView) medicineView.findViewById(R.id.dosesValue);
            doses.setText(medicine.doses);
            TextView morning = (TextView) medicineView.findViewById(R.id.timeIcon1);
            TextView afternoon = (TextView) medicineView.findViewById(R.id.timeIcon2);
            TextView evening = (TextView) medicineView.findViewById(R.id.timeIcon3);
            TextView night = (TextView) medicineView.findViewById(R.id.timeIcon4);
            morning.setTypeface(FontUtils.getTypeface(activity,FontUtils.epilepsyFontPath));
            afternoon.setTypeface(FontUtils.getTypeface(activity,FontUtils.epilepsyFontPath));
            evening.setTypeface(FontUtils.getTypeface(activity,FontUtils.epilepsyFontPath));
            night.setTypeface(FontUtils.getTypeface(activity,FontUtils.epilepsyFontPath));
            // All four slots start as icon_clear in black. The loop below switches a slot to
            // icon_check in green for each dose time whose AppUtils.getTimingIndex is 0, 1, 2 or
            // 3. For example, two times with indexes 0 and 3 tick only the first and last slots.
            // Any other index leaves the slots as they are, and a duplicate time sets the same
            // slot twice.
            morning.setText(activity.getResources().getString(R.string.icon_clear));
            morning.setTextColor(activity.getResources().getColor(R.color.black));
            afternoon.setText(activity.getResources().getString(R.string.icon_clear));
            afternoon.setTextColor(activity.getResources().getColor(R.color.black));
            evening.setText(activity.getResources().getString(R.string.icon_clear));
            evening.setTextColor(activity.getResources().getColor(R.color.black));
            night.setText(activity.getResources().getString(R.string.icon_clear));
            night.setTextColor(activity.getResources().getColor(R.color.black));
            for(String time: medicine.doseTiming) {
                if( AppUtils.getTimingIndex(time)==0){
                    morning.setText(activity.getResources().getString(R.string.icon_check));
                    morning.setTextColor(activity.getResources().getColor(R.color.green_background));
                }
                else if( AppUtils.getTimingIndex(time)==1){
                    afternoon.setText(activity.getResources().getString(R.string.icon_check));
                    afternoon.setTextColor(activity.getResources().getColor(R.color.green_background));
                }else if( AppUtils.getTimingIndex(time)==2){
                    evening.setText(activity.getResources().getString(R.string.icon_check));
                    evening.setTextColor(activity.getResources().getColor(R.color.green_background));
                }else if( AppUtils.getTimingIndex(time)==3){
                    night.setText(activity.getResources().getString(R.string.icon_check));
                    night.setTextColor(activity.getResources().getColor(R.color.green_background));
                }
            }
            TextView startDate = (TextView) medicineView.findViewById(R.id.medicineStartDate);
            // Start and end dates are parsed with pattern yyyy-MM-dd, then passed to
            // AppUtils.formatDate as year, zero-based Calendar month and day of month.
            startCalendar.setTimeInMillis(AppUtils.parseDate(medicine.startDate,"yyyy-MM-dd").getTime());
            startDate.setText(AppUtils.formatDate(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),startCalendar.get(Calendar.DAY_OF_MONTH)));
            TextView endDate = (TextView) medicineView.findViewById(R.id.medicineEndDate);
            endCalendar.setTimeInMillis(AppUtils.parseDate(medicine.endDate,"yyyy-MM-dd").getTime());
            endDate.setText(AppUtils.formatDate(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),endCalendar.get(Calendar.DAY_OF_MONTH)));
            holder.medicineContainer.addView(medicineView);
        }
        final PrescriptionViewHolder finalHolder = holder;
        // The listener is replaced on every bind so it captures this call's position. Otherwise a
        // recycled row would open the menu for the prescription it showed earlier.
        holder.moreOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(finalHolder.moreOptionIcon, getPrescription(position));
            }
        });
        return convertView;
    }

    /**
     * Each menu choice casts the activity to MyPrescriptionsActivity, so the adapter must be built
     * with that activity for these choices to work. Edit and delete pass only the prescription id,
     * while export passes the whole object. The listener returns true for these three items and
     * false for any other item id.
     */
    public void showPopupMenu(View view, final Prescription prescription) {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean isMenuClicked = false;
                switch (item.getItemId()) {
                    case R.id.edit:
                        ((MyPrescriptionsActivity) activity).editPrescription(prescription.id);
                        isMenuClicked = true;
                        break;
                    case R.id.delete:
                        ((MyPrescriptionsActivity) activity).confirmDelete(prescription.id);
                        isMenuClicked = true;
                        break;
                    case R.id.export:
                        ((MyPrescriptionsActivity) activity).exportPrescription(prescription);
                        isMenuClicked = true;
                        break;
                }
                return isMenuClicked;
            }
        });
        popup.getMenuInflater().inflate(R.menu.edit_delete_export, popup.getMenu());
        popup.show();
    }

    /**
     * Starts from the appointment date and replaces it with any medicine end date strictly later,
     * so it returns the latest of all these dates. With no medicines it returns the appointment
     * date, and an equal end date keeps the appointment date. Example: an appointment on day 1
     * with medicines ending on days 5 and 3 returns day 5.
     */
    private Date getReminderTime(Prescription prescription, List<Medicine> medicineList){
        Date greatestDate = AppUtils.parseDate(prescription.appointmentDate,"yyyy-MM-dd");
        for (Medicine medicine: medicineList){
            if(AppUtils.parseDate(medicine.endDate,"yyyy-MM-dd").getTime() > greatestDate.getTime()){
                greatestDate = AppUtils.parseDate(medicine.endDate,"yyyy-MM-dd");
            }
        }
        return  greatestDate;
    }
    /**
     * One holder per inflated row, kept in the view tag so getView can skip the findViewById calls
     * when the row is recycled.
     */
    private class PrescriptionViewHolder{
        TextView dateLabel;
        TextView dateValue;
        RelativeLayout doctorLayout;
        TextView doctorLabel;
        TextView doctorNameView;
        TextView specializationView;
        TextView medicinesLabel;
        LinearLayout medicineContainer;
        TextView reminderIcon;
        TextView moreOptionIcon;
        TextView reminderLabel;
        RelativeLayout doseTimingLayout;
        TextView morningValue;
        TextView afternoonValue;
        TextView eveningValue;
        TextView nightValue;
    }
}
