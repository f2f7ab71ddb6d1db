/*
 * Supplies the ten rows of a side menu, each an icon and a title text view filled from string
 * resources. getView inflates a row only when the widget has none to recycle, keeps the lookups in
 * a holder in the view tag, and then overwrites both texts for the position. The rows and their
 * order follow HomeGridAdapter's tiles using the title_menu_* strings, with a language row added
 * at the end. getItem and getItemId return no data, so click handling has only the position to
 * work from.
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

public class MenuListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;

    public MenuListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Tied to the switch below, whose cases cover positions 0 to 9, one per row. A count above
        // 10 would leave the extra rows with recycled or unset texts.
        return 10;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder = null;
        // A new view gets a fresh holder with both lookups cached. A recycled one returns its
        // holder from the tag, so every view this adapter hands out must carry a MenuViewHolder.
        if (convertView == null) {
            holder = new MenuViewHolder();
            convertView = inflater.inflate(R.layout.menu_list_item, null);
            holder.iconView = (TextView) convertView.findViewById(R.id.icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);

        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        // Applied on every call, so the icon_* strings are always drawn in the typeface
        // FontUtils.getTypeface gives for epilepsyFontPath, whether the view is new or recycled.
        holder.iconView.setTypeface(FontUtils.getTypeface(context, FontUtils.epilepsyFontPath));

        //setting icon and title for each menu item
        switch (position)
        {
            // The position alone picks the resources: position 0 shows icon_profile with
            // title_menu_profile, position 1 icon_history with title_menu_history, and so on down
            // the list.
            case 0:
                holder.iconView.setText(context.getString(R.string.icon_profile));
                holder.titleView.setText(context.getString(R.string.title_menu_profile));
                break;

            case 1:
                holder.iconView.setText(context.getString(R.string.icon_history));
                holder.titleView.setText(context.getString(R.string.title_menu_history));
                break;

            case 2:
                holder.iconView.setText(context.getString(R.string.icon_doctor));
                holder.titleView.setText(context.getString(R.string.title_menu_doctor));
                break;

            case 3:
                holder.iconView.setText(context.getString(R.string.icon_visits));
                holder.titleView.setText(context.getString(R.string.title_menu_visits));
                break;

            case 4:
                holder.iconView.setText(context.getString(R.string.icon_medicine));
                holder.titleView.setText(context.getString(R.string.title_menu_medicine));
                break;

            case 5:
                holder.iconView.setText(context.getString(R.string.icon_call));
                holder.titleView.setText(context.getString(R.string.title_menu_emergency));
                break;

            case 6:
                holder.iconView.setText(context.getString(R.string.icon_feedback));
                holder.titleView.setText(context.getString(R.string.title_menu_feedback));
                break;

            case 7:
                holder.iconView.setText(context.getString(R.string.icon_success_story));
                holder.titleView.setText(context.getString(R.string.title_menu_testimonials));
                break;

            case 8:
                holder.iconView.setText(context.getString(R.string.icon_news));
                holder.titleView.setText(context.getString(R.string.title_menu_news));
                break;

            // The only row with no counterpart among the home grid tiles: position 9 shows
            // icon_language with title_menu_language.
            case 9:
                holder.iconView.setText(context.getString(R.string.icon_language));
                holder.titleView.setText(context.getString(R.string.title_menu_language));
                break;
        }
        return convertView;
    }

    /**
     * Lookup cache for one inflated row, kept in that row's tag.
     */
    private class MenuViewHolder
    {
        TextView iconView;
        TextView titleView;
    }
}
