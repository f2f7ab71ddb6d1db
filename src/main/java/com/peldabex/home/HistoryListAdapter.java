/*
 * Adapter that binds a list of HistoryItem records to rows from history_item, caching each row's
 * views in a HistoryViewHolder stored as the view's tag. Each row shows the item's date
 * reformatted for display and its detail, and shows its remarks only when they are not blank. An
 * overflow icon on each row opens an edit/delete popup that passes the item's id to the hosting
 * MyHistoryActivity.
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
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.model.HistoryItem;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;

import java.util.List;

public class HistoryListAdapter extends BaseAdapter {
	
	private final BaseActivity context;
	private final List<HistoryItem> historyItems;
	private final LayoutInflater inflater;
	
	public HistoryListAdapter(BaseActivity context, List<HistoryItem> historyItems) {
		this.context = context;
		this.historyItems = historyItems;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return historyItems.size();
	}

	@Override
	public Object getItem(int position) {
		return getHistoryItem(position);
	}
	
	public HistoryItem getHistoryItem(int position) {
		return historyItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0; callers locate items by position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		HistoryViewHolder holder = null;

		// Only a new row inflates and finds its views; a recycled row takes the holder from its
		// tag and is fully rebound below.
		if (convertView == null) {
			holder = new HistoryViewHolder();
			convertView = inflater.inflate(R.layout.history_item, null);
			holder.dateText = (TextView) convertView.findViewById(R.id.date);
			holder.attackDateLabel = (TextView) convertView.findViewById(R.id.attackDateLabel);
			
			holder.detailLabel = (TextView) convertView.findViewById(R.id.detailLabel);
			holder.detailText = (TextView) convertView.findViewById(R.id.detail);
			holder.remarksLabel = (TextView) convertView.findViewById(R.id.remarksLabel);
			holder.remarksText = (TextView) convertView.findViewById(R.id.remarks);

			holder.moreOptionIcon = (TextView) convertView.findViewById(R.id.moreOptionIcon);
			
			convertView.setTag(holder);
		}
		else {
			holder = (HistoryViewHolder) convertView.getTag();
		}

		// The stored date is read with the pattern yyyy-MM-dd HH:mm:ss and shown as day, short
		// month name, year and 12-hour time. For example, a stored time of 14:05:00 shows as 02:05
		// with a PM marker.
		holder.dateText.setText(AppUtils.convertDateFormat(getHistoryItem(position).date,
				"yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm aaa"));
		
		holder.detailText.setText(getHistoryItem(position).detail);
		
		// Visibility is set both ways because a recycled row may carry the previous item's state;
		// the remarks text is set regardless, even when hidden.
		if (AppUtils.isNullOrBlank(getHistoryItem(position).remarks)) {
			holder.remarksLabel.setVisibility(View.GONE);
			holder.remarksText.setVisibility(View.GONE);
		} else {
			holder.remarksLabel.setVisibility(View.VISIBLE);
			holder.remarksText.setVisibility(View.VISIBLE);
		}
		
		holder.remarksText.setText(getHistoryItem(position).remarks);
		
		holder.attackDateLabel.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoMediumPath));
		holder.dateText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoLightPath));
		
		holder.detailLabel.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoMediumPath));
		holder.detailText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoLightPath));
		holder.remarksLabel.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoMediumPath));
		holder.remarksText.setTypeface(FontUtils.getTypeface(context, FontUtils.robotoLightPath));
		
		holder.moreOptionIcon.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));
		
		final HistoryViewHolder finalHolder = holder;
		
		// Replaced on each bind so the popup opens for this row's current item, not the one the
		// recycled view showed before.
		holder.moreOptionIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 showPopupMenu(finalHolder.moreOptionIcon, getHistoryItem(position));
			}
		});
		
		return convertView;
	}
	
	/**
	 * Show popup menu on overflow click
	 * */
	public void showPopupMenu(View view, final HistoryItem historyItem) {
		// The context must be a MyHistoryActivity for the casts below. True marks a handled
		// choice, and false leaves any other item unhandled.
		PopupMenu popup = new PopupMenu(context, view);
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                
            	switch (item.getItemId()) {
				case R.id.edit:
					((MyHistoryActivity) context).openEditHistory(historyItem.id);
					return true;
				case R.id.delete:
					((MyHistoryActivity) context).requestDelete(historyItem.id);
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
	 * Caches one row's views so rebinding skips findViewById.
	 */
	private class HistoryViewHolder {
		TextView attackDateLabel;
		TextView dateText;
		TextView detailLabel;
		TextView detailText;
		
		TextView remarksLabel;
		TextView remarksText;
		
		TextView moreOptionIcon;
	}
}
