/*
 * Lists testimonials with title, story text and patient name, and gives an overflow icon only to
 * the current user's own entries. getView recycles rows through a holder in the view tag, sets the
 * texts and icon visibility from the testimonial at that position, and binds the icon to
 * showPopupMenu. The popup's edit and delete choices call back into the hosting
 * TestimonialsActivity with the testimonial id. The adapter keeps the caller's list reference, so
 * getCount reflects that list's current size.
 */
package com.peldabex.home;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldabex.R;
import com.peldabex.model.Testimonial;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;

import java.util.List;

public class StoryListAdapter extends BaseAdapter {
    private final BaseActivity activity;
    private final LayoutInflater inflater;
    private final List<Testimonial> testimonials;
    /**
     * Compared with each testimonial's uid to decide whether its overflow icon shows. A null value
     * here matches no testimonial, since the comparison calls equals on the testimonial's uid.
     */
    private String currentUid;

    public StoryListAdapter(BaseActivity activity,
                            List<Testimonial> testimonials,String uid) {
        this.activity = activity;
        this.testimonials = testimonials;
        this.currentUid = uid;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return testimonials.size();
    }

    /**
     * Returns the Testimonial itself, so getItem results can be cast back to it.
     */
    public Object getItem(int position) {
        return getTestimonial(position);
    }

    public Testimonial getTestimonial(int position){return testimonials.get(position);}

    /**
     * Every row reports id 0, so callers must look entries up by position through getTestimonial.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        StoryViewHolder holder = null;
        // New rows inflate the layout and cache their five lookups in a holder. Recycled rows read
        // the holder back from the tag, so every row view carries a StoryViewHolder.
        if (convertView == null) {
            holder = new StoryViewHolder();
            convertView = inflater.inflate(R.layout.story_list_item, null);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.mainLayout);
            holder.titleView =(TextView) convertView.findViewById(R.id.storyTitle);
            holder.storyView =(TextView) convertView.findViewById(R.id.storyDetail);
            holder.patientNameView = (TextView) convertView.findViewById(R.id.patientName);
            holder.moreOptionIcon = (TextView) convertView.findViewById(R.id.moreOptionIcon);
            convertView.setTag(holder);
        } else {
            holder = (StoryViewHolder) convertView.getTag();
        }

        // Set on every bind, so new and recycled rows draw the icon in the typeface
        // FontUtils.getTypeface returns for epilepsyFontPath.
        holder.moreOptionIcon.setTypeface(FontUtils.getTypeface(activity, FontUtils.epilepsyFontPath));
        holder.titleView.setText(getTestimonial(position).title);
        holder.storyView.setText(getTestimonial(position).story);
        // The name is shown after a dash and a space, so a name X reads "- X".
        holder.patientNameView.setText("- "+getTestimonial(position).patientName) ;

        // only the author of a story gets the edit/delete options
        if(getTestimonial(position).uid!=null &&getTestimonial(position).uid.equals(currentUid)){
            // A null uid, or one that differs from currentUid, takes the else branch and hides the
            // icon. Because both branches set visibility, a recycled row never keeps the icon from
            // the story it showed before.
            holder.moreOptionIcon.setVisibility(View.VISIBLE);
        }
        else{
            holder.moreOptionIcon.setVisibility(View.GONE);
        }
        final StoryViewHolder finalHolder = holder;
        // Replaced on each bind so the click uses this call's position rather than the one the
        // recycled row was last bound with.
        holder.moreOptionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(finalHolder.moreOptionIcon, getTestimonial(position));
            }
        });
        return convertView;
    }

    /**
     * Both menu choices cast the activity to TestimonialsActivity, so the adapter must be built
     * with that activity. The listener returns true only for edit or delete, so any other item id
     * is reported as unhandled.
     */
    public void showPopupMenu(View view,final Testimonial testimonial)
    {
        PopupMenu popup = new PopupMenu(activity, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean isMenuClicked = false;
                switch (item.getItemId())
                {
                    case R.id.edit:
                        ((TestimonialsActivity)activity).editTestimonial(testimonial.id);
                        isMenuClicked=true;
                        break;
                    case R.id.delete:
                        ((TestimonialsActivity)activity).confirmDelete(testimonial.id);
                        isMenuClicked=true;
                        break;
                }
                return isMenuClicked;
            }
        });
        popup.getMenuInflater().inflate(R.menu.edit_delete_menu, popup.getMenu());
        popup.show();
    }

    /**
     * One holder per inflated row, stored in that row's tag by getView.
     */
    private static class StoryViewHolder{
        RelativeLayout mainLayout;
        TextView titleView;
        TextView storyView;
        TextView patientNameView;
        TextView moreOptionIcon;
    }
}
