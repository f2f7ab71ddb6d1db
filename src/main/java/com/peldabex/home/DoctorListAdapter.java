/*
 * Adapter that binds a list of Doctor objects to rows inflated from doctor_list_item, reusing rows
 * through a DoctorViewHolder kept in each view's tag. When built with showContactButtons, each row
 * shows SMS and call areas that hand the doctor's mobile number to AppUtils. In that case it also
 * shows an overflow icon, but only for doctors with a non-blank id. The overflow opens an
 * edit/delete popup whose choices go, by doctor id, to the hosting MyDoctorsActivity.
 */
package com.peldabex.home;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.model.Doctor;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;

import java.util.List;

public class DoctorListAdapter extends BaseAdapter {
		
	private final BaseActivity context;
	private final List<Doctor> doctors;
	private final LayoutInflater inflater;
	
	/**
	 * Fixed for the adapter's life. When false, the contact areas are left as the layout defines
	 * them and the overflow icon is always hidden.
	 */
	private final boolean showContactButtons;
	
	public DoctorListAdapter(BaseActivity context,
			List<Doctor> doctors, boolean showContactButtons) {
		this.context = context;
		this.doctors = doctors;
		this.showContactButtons = showContactButtons;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return doctors.size();
	}

	@Override
	public Object getItem(int position) {
		return getDoctor(position);
	}
	
	public Doctor getDoctor(int position) {
		return doctors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are told apart by position only.
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		DoctorViewHolder holder = null;

		// Only a fresh row inflates and looks up its views; a recycled row reuses the holder in
		// its tag. Every value and listener below must therefore be set again on each bind to
		// replace the previous doctor's.
		if (convertView == null) {
			holder = new DoctorViewHolder();
			convertView = inflater.inflate(R.layout.doctor_list_item, null);
			
			holder.nameText = (TextView) convertView.findViewById(R.id.name);
			holder.specializationText = (TextView) convertView.findViewById(R.id.specialization);

			holder.smsLayout = (RelativeLayout) convertView.findViewById(R.id.smsLayout);
			holder.smsIcon = (TextView) convertView.findViewById(R.id.smsIcon);
			holder.smsText = (TextView) convertView.findViewById(R.id.smsValue);

			holder.callLayout = (RelativeLayout) convertView.findViewById(R.id.callLayout);
			holder.callIcon = (TextView) convertView.findViewById(R.id.callIcon);
			holder.callText = (TextView) convertView.findViewById(R.id.callValue);
			
			holder.moreIcon = (TextView) convertView.findViewById(R.id.moreIcon);

			convertView.setTag(holder);
		}
		else {
			holder = (DoctorViewHolder) convertView.getTag();
		}

		holder.nameText.setText(getDoctor(position).name);
		holder.specializationText.setText(getDoctor(position).specialization);
		
		if (showContactButtons) {
			holder.smsLayout.setVisibility(View.VISIBLE);
			holder.callLayout.setVisibility(View.VISIBLE);

			// These listeners capture this bind's position, so they are replaced each time a
			// recycled row shows a new doctor.
			holder.smsLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppUtils.sendSms(context, getDoctor(position).mobileNo);
				}
			});

			holder.callLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AppUtils.dialPhone(context, getDoctor(position).mobileNo);
				}
			});
			
			// Doctors without an id get no edit/delete menu, since both actions are keyed by id.
			if (!AppUtils.isNullOrBlank(getDoctor(position).id)) {
				holder.moreIcon.setVisibility(View.VISIBLE);
			} else {
				holder.moreIcon.setVisibility(View.GONE);
			}
		} else {
			holder.moreIcon.setVisibility(View.GONE);
		}
		
		holder.nameText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoLightPath));
		holder.specializationText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoLightPath));
		
		holder.smsIcon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));
		holder.smsText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoLightPath));
		
		holder.callIcon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));
		holder.callText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoLightPath));
		
		holder.moreIcon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));
		
		final DoctorViewHolder finalHolder = holder;
		
		// Set on every bind, even when the icon is hidden; a GONE view receives no clicks.
		holder.moreIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 showPopupMenu(finalHolder.moreIcon, getDoctor(position));
			}
		});
		
		return convertView;
	}
	
	/**
	 * Show popup menu on overflow click
	 * */
	public void showPopupMenu(View view, final Doctor doctor) {
		// The context must be a MyDoctorsActivity for the casts below. A handled item returns
		// true; anything else returns false, leaving the click unhandled.
		PopupMenu popup = new PopupMenu(context, view);
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                
            	switch (item.getItemId()) {
				case R.id.edit:
					((MyDoctorsActivity) context).openEditDoctor(doctor.id);
					return true;
				case R.id.delete:
					((MyDoctorsActivity) context).requestDelete(doctor.id);
					return true;
				default:
					break;
				}
                
                return false;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.edit_delete_menu, popup.getMenu());
        popup.show();
	}
	
	/**
	 * Holds one row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	private class DoctorViewHolder {
		TextView nameText;
		TextView specializationText;
		
		RelativeLayout smsLayout;
		TextView smsIcon;
		TextView smsText;
		
		RelativeLayout callLayout;
		TextView callIcon;
		TextView callText;
		
		TextView moreIcon;
	}

}
