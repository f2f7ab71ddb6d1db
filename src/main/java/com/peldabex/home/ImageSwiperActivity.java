/*
 * Shows a swipeable pager of images whose paths arrive in the "imageList" intent extra, opening at
 * the index given by "imageNumber" (default 0). One ImageHolderFragment per path is created up
 * front and given the pager and its path. The pager adapter then hands out those same fragment
 * instances by index.
 */
package com.peldabex.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.peldabex.R;
import com.peldabex.util.BaseActivity;
import com.peldabex.util.ZoomOutPageTransformer;

import java.util.List;

/**
 * Activity to display image swiper for the passed image paths
 */

public class ImageSwiperActivity extends BaseActivity {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private int imageCount = 0;
    private List<String> imagePaths;
    /**
     * One fragment per path, indexed like imagePaths; getItem reads this array, so it must be
     * filled before the pager requests its first page.
     */
    private ImageHolderFragment fragments[];

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.image_swiper_activity_main );

        imagePaths = getIntent().getStringArrayListExtra("imageList");
        viewPager = ( ViewPager ) findViewById( R.id.image_view_pager );
        // imageCount comes from the path list, which the intent still holds when the activity is
        // recreated with saved state.
        imageCount = imagePaths.size() ;

        pagerAdapter = new ImagePagerAdapter( getSupportFragmentManager() );
        viewPager.setAdapter( pagerAdapter );
        // A missing "imageNumber" extra starts at page 0.
        viewPager.setCurrentItem( getIntent().getIntExtra("imageNumber", 0));
        viewPager.setPageTransformer( true, new ZoomOutPageTransformer() );

        fragments = new ImageHolderFragment[imageCount];
        // With three paths, fragments 0 to 2 each get their own path and a reference to the pager.
        for(int i = 0; i < imageCount; i++){
            fragments[i] = new ImageHolderFragment();
            fragments[i].setViewPager(viewPager);
            fragments[i].setImageUrl(imagePaths.get(i));
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void setLogTag() {
        tag = "ImageSwiperActivity";
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        // The flag itself is never read.
        outState.putBoolean( "Exists", true );
        super.onSaveInstanceState( outState );
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter( FragmentManager fm ) {
            super(fm);
        }

        /**
         * Returns the prebuilt fragment rather than creating one, after telling it which page
         * index it occupies.
         */
        @Override
        public Fragment getItem( int position ) {
            fragments[position].setPosition( position );
            return fragments[position];
        }

        @Override
        public int getCount() {
            // Page count equals the number of paths, so valid positions run from 0 to imageCount -
            // 1.
            return imageCount;
        }

    }
}
