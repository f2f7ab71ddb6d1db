/*
 * Supplies a fixed grid of nine home-screen tiles, each an icon text view and a title text view
 * filled from string resources. The list widget calls getCount for the number of tiles and getView
 * for each position. getView reuses a recycled view through the holder stored in its tag, then
 * overwrites both texts, so the adapter keeps no per-row state. getItem and getItemId carry no
 * data, so callers identify a tile by its position alone.
 */
package com.peldabex.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.util.FontUtils;

public class HomeGridAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;

    public HomeGridAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Must match the switch in getView, where positions 0 to 8 each have a case. Raising this
        // count without adding a case leaves the new tile showing whatever texts its recycled view
        // last held.
        return 9;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder = null;

        // A holder is created only when the widget passes no view to recycle. It caches the two
        // findViewById lookups and rides on the view's tag, so later calls skip them.
        if (convertView == null) {
            holder = new GridViewHolder();
            convertView = mInflater.inflate(R.layout.home_grid_item, null);
            holder.iconView = (TextView) convertView.findViewById(R.id.icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);

        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // The icon view draws its text in the typeface FontUtils.getTypeface returns for
        // epilepsyFontPath, so the icon_* strings below appear in that font rather than the
        // default one.
        holder.iconView.setTypeface(FontUtils.getTypeface(mContext, FontUtils.epilepsyFontPath));

        //setting icon and title for each grid item
        switch (position)
        {
            // Each position maps to a fixed pair of resources, e.g. position 5 shows icon_call
            // with title_emergency, so the order of these cases fixes the tile order on screen.
            case 0:
                holder.iconView.setText(mContext.getString(R.string.icon_profile));
                holder.titleView.setText(mContext.getString(R.string.title_profile));
                break;

            case 1:
                holder.iconView.setText(mContext.getString(R.string.icon_history));
                holder.titleView.setText(mContext.getString(R.string.title_history));
                break;

            case 2:
                holder.iconView.setText(mContext.getString(R.string.icon_doctor));
                holder.titleView.setText(mContext.getString(R.string.title_doctor));
                break;

            case 3:
                holder.iconView.setText(mContext.getString(R.string.icon_visits));
                holder.titleView.setText(mContext.getString(R.string.title_visits));
                break;

            case 4:
                holder.iconView.setText(mContext.getString(R.string.icon_medicine));
                holder.titleView.setText(mContext.getString(R.string.title_medicine));
                break;

            case 5:
                holder.iconView.setText(mContext.getString(R.string.icon_call));
                holder.titleView.setText(mContext.getString(R.string.title_emergency));
                break;

            case 6:
                holder.iconView.setText(mContext.getString(R.string.icon_feedback));
                holder.titleView.setText(mContext.getString(R.string.title_feedback));
                break;

            case 7:
                holder.iconView.setText(mContext.getString(R.string.icon_success_story));
                holder.titleView.setText(mContext.getString(R.string.title_testimonials));
                break;

            case 8:
                holder.iconView.setText(mContext.getString(R.string.icon_news));
                holder.titleView.setText(mContext.getString(R.string.title_news));
                break;
        }
        return convertView;
    }

    /**
     * Used only as a lookup cache, one per inflated view, kept in that view's tag.
     */
    private class GridViewHolder
    {
        TextView iconView;
        TextView titleView;
    }
}
