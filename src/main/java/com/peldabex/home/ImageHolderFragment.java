/*
 * Shows one zoomable image as a pager page. The host sets the URL with setImageUrl before the view
 * is built. onCreateView takes the URL saved in the bundle when there is one, configures the touch
 * image view, and asks the shared image loader to fetch the image with the options cached by
 * getDisplayOptions. onSaveInstanceState writes the URL back under the same "imageUrl" key, so a
 * recreated fragment reloads the same picture.
 */
package com.peldabex.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.peldabex.R;
import com.peldabex.util.AppUtils;
import com.peldabex.util.Logger;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageHolderFragment extends Fragment {
    private ImageViewTouch imageView;
    private final String logTag = "ImageHolderFragment";
    private int position = -1;
    private DisplayImageOptions displayOptions;
    private String imageUrl;
    private ViewPager viewPager;

    public ImageHolderFragment() {
        super();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_holder, container, false);
        // A restored bundle overrides any URL set through setImageUrl. This way a fragment
        // recreated by the system, whose imageUrl starts out null, still has a URL to load.
        if (savedInstanceState != null) imageUrl = savedInstanceState.getString("imageUrl");
        imageView = (ImageViewTouch) view.findViewById(R.id.image_preview_holder);
        imageView.setDoubleTapEnabled(true);
        imageView.setScaleEnabled(true);
        imageView.setScrollEnabled(true);
        imageView.setScaleEnabled(true);
        // Double tap, pinch scaling and scrolling all start from the image fitted to the screen.
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        Logger.debug(logTag,"mImageUrl "+imageUrl);
        // Loads through the application context rather than the activity. The last argument passes
        // no loading listener.
        AppUtils.getImageLoader(getActivity().getApplicationContext()).displayImage(imageUrl, imageView, getDisplayOptions(), null);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Puts an "Exists" flag and the image URL into the given bundle before handing it to the
        // superclass; a pager that restores this fragment shows the same image.
        outState.putBoolean("Exists", true);
        outState.putString("imageUrl", imageUrl);
        super.onSaveInstanceState(outState);
    }

    public void setImageUrl(String url) {
        imageUrl = url;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    /**
     * Builds the options once and reuses them afterwards. A placeholder drawable shows while
     * loading and white shows on failure. Results are cached in memory and on disk, so returning
     * to a page reuses the cached image.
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
}
