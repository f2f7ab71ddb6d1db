/*
 * Tests the photo swiper from the visits list. A visit is seeded with three uploads through
 * MyVisitActivityTest's helpers, and tapping the second thumbnail opens ImageSwiperActivity. The
 * test then checks that the pager holds every photo, opens at the tapped index, and keeps both
 * after the activity is recreated.
 */
package com.peldabex.home;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.peldabex.AppTestCase;
import com.peldabex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import static com.peldabex.home.MyVisitActivityTest.seed;
import static com.peldabex.home.MyVisitActivityTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageSwiperActivityTest extends AppTestCase {

    @Test
    public void tappingAPhotoInTheVisitsOpensTheSwiperAtIt() {
        String uid = signIn();
        // The visit is dated in the future and carries three uploaded files, so its row shows
        // three thumbnails at positions 0 to 2.
        seed(uid, "v1", "2099-05-06 10:30:00", false, upload(uid, "p0.png"), upload(uid, "p1.png"), upload(uid, "p2.png"));
        MyVisitActivity visits = Robolectric.buildActivity(MyVisitActivity.class).setup().get();
        idle();
        // The photo strip is a horizontal RecyclerView inside the first row of the visit ListView.
        RecyclerView photos = ((ListView) visits.findViewById(R.id.visitListView)).getChildAt(0).findViewById(R.id.photoListView);
        // Tapping position 1 must carry that index to the swiper, which asserts it as the pager's
        // current item below.
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent swiper = shadowOf(visits).getNextStartedActivity();
        assertEquals(ImageSwiperActivity.class.getName(), swiper.getComponent().getClassName());

        ActivityController<ImageSwiperActivity> controller = Robolectric.buildActivity(ImageSwiperActivity.class, swiper).setup();
        idle();
        ViewPager pager = controller.get().findViewById(R.id.image_view_pager);
        // All three photos are in the adapter, the pager starts at the tapped one, and each page
        // is a zoomable ImageViewTouch.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getChildAt(0) instanceof ImageViewTouch);

        controller.recreate(); // e.g. a rotation
        idle();
        pager = controller.get().findViewById(R.id.image_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // After recreation the pager still has all three pages laid out, and each has a loaded
        // drawable, so images are restored, not just counts.
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < 3; i++)
            assertNotNull(((ImageViewTouch) pager.getChildAt(i)).getDrawable());
    }
}
