/*
 * Shows a list of prescription photo paths in a RecyclerView, where a null entry stands for an
 * empty slot drawn as an add-photo image. onCreateViewHolder builds a PhotoViewHolder from the
 * item layout, and onBindViewHolder hands it to bindPhoto. bindPhoto loads the image, decides
 * whether the remove icon shows, and routes taps to the hosting activity. The adapter keeps the
 * caller's list reference, so getItemCount follows that list's size.
 */
package com.peldabex.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.peldabex.R;
import com.peldabex.util.AppUtils;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.FontUtils;
import com.peldabex.util.Logger;

import java.util.List;

public class PrescriptionPhotoAdapter extends RecyclerView.Adapter
{
    private final BaseActivity activity;
    private final List<String> photoPaths;
    private DisplayImageOptions displayOptions;
    /**
     * Compared in bindPhoto with AddVisitActivity.listAdapterType; when they are equal, no row
     * shows a remove icon.
     */
    private String source;
    private final String logTag = "PrescriptionPhotoListAdapter";
    /**
     * Application context taken from the activity, passed to the image loader and to FontUtils.
     */
    private final Context context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is passed on but not used, so every item gets the same layout.
        return createPhotoViewHolder(parent, viewType);
    }

    /**
     * Every holder comes from createPhotoViewHolder, so the cast to PhotoViewHolder holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((PhotoViewHolder) holder, position);
    }

    public PrescriptionPhotoAdapter(BaseActivity activity, String source,
                                    List<String> photoPaths)
    {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.source = source;
        // Builds the cached options here, so every bind reuses this one instance.
        displayOptions = getDisplayOptions();
        this.photoPaths = photoPaths;
        Logger.debug(logTag,"photo list size "+photoPaths.size());
        Logger.debug(logTag,"photo list "+photoPaths);
    }

    public PrescriptionPhotoAdapter.PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.prescription_photo_item, parent, false);
        return new PhotoViewHolder(view);
    }

    public void bindPhoto(PhotoViewHolder holder,final int position)
    {
        Logger.debug(logTag, "onBindViewHolder called for " + position);
        holder.removeIcon.setTypeface(FontUtils.getTypeface(context,FontUtils.epilepsyFontPath));
        // A non-null entry loads through the image loader with the cached options. A null entry
        // shows the add_photo drawable instead.
        if(photoPaths.get(position)!=null)
        {
            AppUtils.getImageLoader(context).displayImage(photoPaths.get(position), holder.photoView,displayOptions);
        }
        else
        {
            holder.photoView.setImageResource(R.drawable.add_photo);
        }
        // no remove icon on the trailing empty slot, nor for this source type
        if((position==getItemCount()-1 && (getItemCount()<5 || getItemCount()==5 && photoPaths.get(4)==null))||source.equals(AddVisitActivity.listAdapterType))
        {
            // Traced examples: with [a, b, null], position 2 is last and the count is under 5, so
            // it hides while positions 0 and 1 show. With [a, b], position 1 hides by the same
            // count test. With five entries, the last row hides only if entry 4 is null, so five
            // photos all show a remove icon.
            holder.removeIcon.setVisibility(View.GONE);
        }
        else
        {
            holder.removeIcon.setVisibility(View.VISIBLE);
        }
        // Set on each bind to capture this position. AddVisitActivity and MyVisitActivity receive
        // the whole list and the position; any other host activity ignores the tap.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity instanceof AddVisitActivity){
                    ((AddVisitActivity)activity).onPhotoItemClick(photoPaths,position);
                }
                else
                if(activity instanceof MyVisitActivity){
                    ((MyVisitActivity)activity).openImageSwiper(photoPaths,position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    /**
     * Built lazily, once. Loading shows the placeholder drawable, a failure shows white, and
     * results are cached in memory and on disk.
     */
    public DisplayImageOptions getDisplayOptions() {
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.prescrption_placeholder)
                    .showImageOnFail(R.color.white)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return displayOptions;
    }


    /**
     * Static, so it holds no reference to the adapter. It looks up its three child views once per
     * inflated item.
     */
    public  static class PhotoViewHolder extends RecyclerView.ViewHolder
    {
        RelativeLayout mainLayout;
        ImageView photoView;
        TextView removeIcon;

        public PhotoViewHolder(View view)
        {
            super(view);
            mainLayout = (RelativeLayout)view.findViewById(R.id.mainLayout);
            photoView = (ImageView) view.findViewById(R.id.image);
            removeIcon = (TextView) view.findViewById(R.id.crossIcon);
        }
    }

}
