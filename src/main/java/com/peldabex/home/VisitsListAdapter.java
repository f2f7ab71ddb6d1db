/*
 * Binds a list of Visit records to reusable list rows that show the date, doctor, specialization,
 * a reminder icon and any prescription photos. getView inflates a row only when none is offered
 * for reuse, caches its child views in a ViewHolder kept as the row's tag, and then rebinds every
 * field from the visit at that position on each call. Tapping a row's option icon opens a popup
 * through showOptionsMenu, which hands edit and delete choices to the hosting MyVisitActivity. The
 * caller's list is held by reference, not copied, so the count and contents follow that list.
 */
package com.peldabex.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.model.Visit;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;

import java.util.Date;
import java.util.List;

public class VisitsListAdapter extends BaseAdapter {
    /**
     * Used for resources and fonts, and cast to MyVisitActivity in showOptionsMenu, so it must be
     * that activity by the time a menu item is chosen.
     */
    private final BaseActivity context;
    private final List<Visit> visits;

    private final LayoutInflater inflater;
    private final String logTag = "VisitsListAdapter";
    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000. A reminder counts as upcoming
     * only when the visit is later than now plus this window.
     */
    public final long reminderWindowMillis = 2 * 60 * 60 * 1000L;

    @Override
    public Object getItem(int position) {
        return getVisit(position);
    }

    public VisitsListAdapter(BaseActivity context, List<Visit> visits) {
        this.context = context;
        this.visits = visits;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return visits.size();
    }

    public Visit getVisit(int position) {
        return visits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated, its children
        // are looked up once and the holder is stored on the tag; otherwise the cached holder is
        // reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.visit_list_item, null);

            holder.visitDateLabel = (TextView) convertView.findViewById(R.id.visitDateLabel);
            holder.dateText = (TextView) convertView.findViewById(R.id.date);
            holder.doctorItemLayout = (RelativeLayout) convertView.findViewById(R.id.doctorItemLayout);
            holder.doctorLabel = (TextView) convertView.findViewById(R.id.doctorLabel);
            holder.doctorNameText = (TextView) convertView.findViewById(R.id.name);
            holder.specializationText = (TextView) convertView.findViewById(R.id.specialization);
            holder.moreOptionIcon = (TextView) convertView.findViewById(R.id.moreOptionIcon);
            holder.reminderIcon = (TextView) convertView.findViewById(R.id.reminderIcon);
            holder.prescriptionLabel = (TextView) convertView.findViewById(R.id.prescriptionLabel);
            holder.photoList = (RecyclerView) convertView.findViewById(R.id.photoListView);

            // The horizontal layout manager is attached only when the row is created; recycled
            // rows keep it, and later binds only swap the adapter.
            holder.photoList.setLayoutManager(new LinearLayoutManager(context.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
            // The layout's moreIcon is hidden; options are reached through moreOptionIcon instead.
            convertView.findViewById(R.id.moreIcon).setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.dateText.setText(AppUtils.convertDateFormat(getVisit(position).date, "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm aaa"));
        holder.doctorNameText.setText(getVisit(position).doctorName);
        holder.specializationText.setText(getVisit(position).doctorSpecialization);

        holder.visitDateLabel.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoRegularPath));
        holder.prescriptionLabel.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoRegularPath));
        holder.dateText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoMediumPath));

        holder.doctorLabel.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoRegularPath));
        holder.doctorNameText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoMediumPath));
        holder.specializationText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoMediumPath));

        holder.moreOptionIcon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));
        holder.reminderIcon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));

        holder.doctorItemLayout.setBackgroundColor(context.getResources().getColor(R.color.grey_background));

        // Both branches set the icon text because a recycled row may still show the previous
        // visit's icon. The active alert icon is used only when the reminder flag is set and the
        // date parses to a time more than two hours ahead. For example, with now at 12:00, a 15:00
        // visit gets icon_alert, while a 13:30 visit or an unparseable date gets icon_alert_old.
        if (getVisit(position).reminder) {
            Date date = AppUtils.parseDate(getVisit(position).date, "yyyy-MM-dd HH:mm:ss");

            if (date != null && date.getTime() > (System.currentTimeMillis() + reminderWindowMillis)) {
                holder.reminderIcon.setText(context.getResources().getString(R.string.icon_alert));
            } else {
                holder.reminderIcon.setText(context.getResources().getString(R.string.icon_alert_old));
            }
        } else {
            holder.reminderIcon.setText(context.getResources().getString(R.string.icon_alert_old));
        }

        // The anonymous listener needs a final reference. The listener is replaced on every bind
        // so it reads the current position rather than one from an earlier use of this row.
        final ViewHolder capturedHolder = holder;

        holder.moreOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu(capturedHolder.moreOptionIcon, getVisit(position));
            }
        });

        // A visit with photos gets a new PrescriptionPhotoAdapter on each bind. A null or empty
        // list hides both the label and the strip, which also clears photos left over from a
        // recycled row.
        if (getVisit(position).photos != null && getVisit(position).photos.size() > 0) {
            Logger.debug(logTag, "getItem(position).getPhotos() " + getVisit(position).photos);
            PrescriptionPhotoAdapter photoAdapter = new PrescriptionPhotoAdapter(context, AddVisitActivity.listAdapterType, getVisit(position).photos);
            holder.photoList.setAdapter(photoAdapter);

            holder.prescriptionLabel.setVisibility(View.VISIBLE);
            holder.photoList.setVisibility(View.VISIBLE);

        } else {
            holder.prescriptionLabel.setVisibility(View.GONE);
            holder.photoList.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Builds a popup from edit_delete_menu, anchored to the given view, and routes the chosen
     * action for this visit to the host activity.
     */
    public void showOptionsMenu(View view, final Visit visit) {

        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;

                // Edit passes only the visit's id, while delete passes the whole Visit. Any other
                // item leaves the result false, so the click is not consumed.
                switch (item.getItemId()) {

                    case R.id.edit: {
                        ((MyVisitActivity) context).openEditVisit(visit.id);
                        result = true;
                        break;
                    }

                    case R.id.delete: {
                        ((MyVisitActivity) context).requestDelete(visit);
                        result = true;
                        break;
                    }
                }

                return result;
            }
        });

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.edit_delete_menu, popupMenu.getMenu());
        popupMenu.show();
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    private class ViewHolder {
        TextView visitDateLabel, doctorLabel, dateText, doctorNameText, specializationText, prescriptionLabel;
        TextView moreOptionIcon, reminderIcon;
        RelativeLayout doctorItemLayout;
        RecyclerView photoList;
    }
}
