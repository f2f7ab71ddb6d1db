// Stand-in for the Mobile Ads banner view: an empty frame that inflates from XML and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Takes the request; no ad is fetched. */
    public void loadAd(AdRequest adRequest) {
    }
}
