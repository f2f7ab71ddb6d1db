/*
 * Robolectric tests for the testimonials list screen. Each test signs in, sometimes writes stories
 * through root(), and opens the screen from the home grid or directly. It calls idle() after each
 * step that loads or changes data and before it checks views. It then checks the rows, the option
 * menus, the confirm dialog, toasts, empty and offline messages, and the intents the screen
 * starts. The result codes 108 and 208 and the offline switch decide whether the list reloads.
 */
package com.peldabex.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.Testimonial;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.peldabex.home.MyDoctorsActivityTest.assertClosedScreenStopsListening;
import static com.peldabex.home.MyDoctorsActivityTest.failReloadThenTryAgain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TestimonialsActivityTest extends AppTestCase {

    /** Signs in, stores one story of the user's and one of someone else's, and opens the list from the home grid. */
    private TestimonialsActivity openFromHome() {
        // The uid of the signed-in user becomes the owner of the "own" story, so only that row
        // counts as the user's.
        String uid = signIn();
        root().child("testimonial/own").setValue(new Testimonial("own", uid, "Asha", "Mine", "My story"));
        root().child("testimonial/other").setValue(new Testimonial("other", "someone", "Ravi", "Theirs", "Their story"));
        EpilepsyMainActivity home = Robolectric.buildActivity(EpilepsyMainActivity.class).setup().get();
        ((GridView) home.findViewById(R.id.gridView)).performItemClick(null, 7, 7);
        // The screen is built from the intent that the home screen started for grid position 7, so
        // it opens the same way a tap on that tile opens it.
        TestimonialsActivity screen = Robolectric.buildActivity(TestimonialsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Database listeners deliver through the main looper, so the rows exist only after this.
        idle();
        return screen;
    }

    private ListView list(TestimonialsActivity screen) {
        return screen.findViewById(R.id.testimonialListView);
    }

    /** Opens the options of the list row at position and clicks menu item index (0 edit, 1 delete). */
    private void choose(TestimonialsActivity screen, int position, int index) {
        // getChildAt counts visible children. With only two stories, these match list positions 0
        // and 1.
        choose(list(screen).getChildAt(position).findViewById(R.id.moreOptionIcon), index);
        idle();
    }

    @Test
    public void listsEveryStoryAndOffersEditOnlyOnTheUsersOwn() {
        TestimonialsActivity screen = openFromHome();
        ListView list = list(screen);
        assertEquals(2, list.getChildCount());
        // rows follow key order: "other" then "own"
        assertEquals("- Ravi", text(list.getChildAt(0), R.id.patientName));
        // The "other" story's owner is "someone", not the signed-in uid, so its options icon is
        // hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.moreOptionIcon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.moreOptionIcon).getVisibility());

        // Row 1 is "own", and item 0 is edit. The edit screen must receive the story's key and the
        // "edit" type.
        choose(screen, 1, 0);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddTestimonialActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("type"));
        assertEquals("own", edit.getStringExtra("storyId"));
    }

    @Test
    public void deletesTheStoryOnlyAfterConfirmation() {
        TestimonialsActivity screen = openFromHome();
        choose(screen, 1, 1);
        // Cancelling the confirmation must leave both rows in place.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list(screen).getChildCount());
        failReloadThenTryAgain(screen, () -> screen.onActivityResult(108, 208, null));
        // After the failed reload and try-again, the list is shown again, not the error view.
        assertEquals(View.VISIBLE, list(screen).getVisibility());

        choose(screen, 1, 1);
        // Only the positive button deletes. One row is left, and it holds the other person's
        // story.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.delete_testimonial_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(screen).getChildCount());
        assertEquals("other", ((Testimonial) list(screen).getAdapter().getItem(0)).id);
    }

    @Test
    public void aClosedListStopsFollowingItsData() {
        String uid = signIn();
        // The write to "testimonial/own" is the change that the closed screen must not react to.
        assertClosedScreenStopsListening(TestimonialsActivity.class, R.id.testimonialListView, a -> a.onActivityResult(108, 208, null),
                () -> root().child("testimonial/own").setValue(new Testimonial("own", uid, "Asha", "Mine", "My story")));
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainOrResult208Reloads() {
        signIn();
        setOnline(false);
        TestimonialsActivity screen = Robolectric.buildActivity(TestimonialsActivity.class).setup().get();
        idle();
        TextView message = screen.findViewById(R.id.negativeScenarioTitle);
        // While offline, the no-internet message shows and the add button is hidden.
        assertEquals(screen.getString(R.string.no_internet_found), message.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.fab).getVisibility());

        setOnline(true);
        screen.findViewById(R.id.try_again_btn).performClick();
        idle();
        // Back online, no stories were stored, so the empty-state message replaces the no-internet
        // one and the add button appears.
        assertEquals(screen.getString(R.string.no_testimonial_added), message.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab).getVisibility());
        screen.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();

        setOnline(false);
        shadowOf(screen).receiveResult(add, Activity.RESULT_CANCELED, null);
        // A cancelled result does not reload, so the empty-state text stays even though the device
        // is now offline.
        assertEquals(screen.getString(R.string.no_testimonial_added), message.getText().toString());
        shadowOf(screen).receiveResult(add, 208, null);
        // Result 208 reloads. Because the device is offline, the no-internet message returns.
        assertEquals(screen.getString(R.string.no_internet_found), message.getText().toString());
    }
}
