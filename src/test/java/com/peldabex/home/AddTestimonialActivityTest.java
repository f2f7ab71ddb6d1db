/*
 * Drives the testimonial form in Robolectric. Each test signs in, seeds records under "users" and
 * "testimonial" through root(), and then checks the form's fields, errors, views and result, and
 * what read() returns. open and submit each end with idle(), and every assertion comes after that
 * call. setOnline is switched between steps so that a load or a save fails, and the try-again
 * button is then used to repeat it.
 */
package com.peldabex.home;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.peldabex.AppTestCase;
import com.peldabex.R;
import com.peldabex.model.Testimonial;
import com.peldabex.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddTestimonialActivityTest extends AppTestCase {

    /**
     * Set by signInAsAsha, which every test calls first; the add test compares it with the stored
     * story's "uid" field.
     */
    private String uid;

    /**
     * Writes a user named "Asha" under users/<uid>; the add test expects that name copied into the
     * story's patientName.
     */
    private void signInAsAsha() {
        uid = signIn();
        root().child("users").child(uid).setValue(new User("Asha", "patient@mail.example", "9999999999", null));
    }

    /**
     * The intent's "type" extra picks the mode: "add" alone, or "edit" together with a "storyId"
     * naming the record to load.
     */
    private AddTestimonialActivity open(Intent intent) {
        AddTestimonialActivity form = Robolectric.buildActivity(AddTestimonialActivity.class, intent).setup().get();
        idle();
        return form;
    }

    /**
     * Fills both fields and taps submit, so callers can pass blank or whitespace values to check
     * validation.
     */
    private void submit(AddTestimonialActivity form, String title, String story) {
        ((TextView) form.findViewById(R.id.storyTitle)).setText(title);
        ((TextView) form.findViewById(R.id.storyDetail)).setText(story);
        form.findViewById(R.id.submit).performClick();
        idle();
    }

    @Test
    public void addedStoryIsStoredWithTheAuthorsNameAndListed() {
        signInAsAsha();
        TestimonialsActivity list = Robolectric.buildActivity(TestimonialsActivity.class).setup().get();
        idle();
        list.findViewById(R.id.fab).performClick();
        // The list starts the form for a result, so this exact intent is reused to open the form
        // instead of building a new one.
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals("add", add.intent.getStringExtra("type"));

        AddTestimonialActivity form = open(add.intent);
        submit(form, "Seizure free", "Two years now");
        // The form sets 208 as its result after a successful save, both here and on the edit path.
        assertEquals(208, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());
        assertEquals(form.getString(R.string.add_testimonial_success), ShadowToast.getTextOfLatestToast());
        Map<?, ?> stories = (Map<?, ?>) read("testimonial");
        assertEquals(1, stories.size());
        // The store generates the key, so the test reads it back and requires the story's own "id"
        // field to equal it.
        String key = (String) stories.keySet().iterator().next();
        Map<?, ?> story = (Map<?, ?>) stories.get(key);
        assertEquals(key, story.get("id"));
        assertEquals(uid, story.get("uid"));
        assertEquals("Asha", story.get("patientName"));
        assertEquals("Seizure free", story.get("title"));
        assertEquals("Two years now", story.get("story"));
    }

    @Test
    public void titleAndStoryAreRequired() {
        signInAsAsha();
        AddTestimonialActivity form = open(new Intent().putExtra("type", "add"));
        // A title of a single space is rejected just like an empty one.
        submit(form, " ", "Two years now");
        assertEquals(form.getString(R.string.error_no_title), ((TextView) form.findViewById(R.id.storyTitle)).getError());
        // With a valid title, the empty story now raises the detail error on its own field.
        submit(form, "Seizure free", "");
        assertEquals(form.getString(R.string.error_no_detail), ((TextView) form.findViewById(R.id.storyDetail)).getError());
        // Neither invalid submit may write, so the testimonial node is still absent and the form
        // stays open.
        assertNull(read("testimonial"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void editLoadsTheStoryAndRewritesItInPlace() {
        signInAsAsha();
        // Seeds s1 for this user; the edit form loads it, and the later save must land on the same
        // key.
        root().child("testimonial/s1").setValue(new Testimonial("s1", uid, "Asha", "Old title", "Old story"));
        AddTestimonialActivity form = open(new Intent().putExtra("type", "edit").putExtra("storyId", "s1"));
        assertEquals("Old title", ((TextView) form.findViewById(R.id.storyTitle)).getText().toString());
        assertEquals("Old story", ((TextView) form.findViewById(R.id.storyDetail)).getText().toString());

        submit(form, "New title", "Old story");
        assertEquals(208, shadowOf(form).getResultCode());
        Map<?, ?> stories = (Map<?, ?>) read("testimonial");
        // Still one story, so the edit rewrote s1 rather than adding a second key.
        assertEquals(1, stories.size());
        assertEquals("New title", ((Map<?, ?>) stories.get("s1")).get("title"));
    }

    @Test
    public void offlineShowsNoInternetAndTryAgainRetries() {
        signInAsAsha();
        root().child("testimonial/s1").setValue(new Testimonial("s1", uid, "Asha", "Old title", "Old story"));
        // Offline before the form opens, so loading s1 fails and the error view replaces the
        // scroll view.
        setOnline(false);
        AddTestimonialActivity edit = open(new Intent().putExtra("type", "edit").putExtra("storyId", "s1"));
        View errorView = edit.findViewById(R.id.errorView);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.scrollView).getVisibility());
        setOnline(true);
        // Back online, try again repeats the load and fills the title from s1.
        errorView.findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals("Old title", ((TextView) edit.findViewById(R.id.storyTitle)).getText().toString());

        // Second part: a new story whose save, not its load, fails offline; afterwards there are
        // two stories, s1 and this one.
        AddTestimonialActivity add = open(new Intent().putExtra("type", "add"));
        setOnline(false);
        submit(add, "Seizure free", "Two years now");
        assertEquals(View.VISIBLE, add.findViewById(R.id.errorView).getVisibility());
        assertFalse(add.isFinishing());
        setOnline(true);
        add.findViewById(R.id.errorView).findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals(2, ((Map<?, ?>) read("testimonial")).size());
        assertTrue(add.isFinishing());
    }

    @Test
    public void tryAgainAfterAnOfflineEditSavesTheEdit() {
        signInAsAsha();
        root().child("testimonial/s1").setValue(new Testimonial("s1", uid, "Asha", "Old title", "Old story"));
        AddTestimonialActivity edit = open(new Intent().putExtra("type", "edit").putExtra("storyId", "s1"));
        // Offline after the load but before submit, so the save fails; try again must send the
        // edited title rather than reload s1 over it.
        setOnline(false);
        submit(edit, "New title", "Old story");
        setOnline(true);
        edit.findViewById(R.id.try_again_btn).performClick();
        idle();
        assertEquals("New title", ((Map<?, ?>) read("testimonial/s1")).get("title"));
        assertEquals(208, shadowOf(edit).getResultCode());
    }

    @Test
    public void editingAStoryNoLongerStoredShowsNoResult() {
        signInAsAsha();
        // "gone" is never seeded, so the load finds nothing and the error view shows the no-result
        // title, not the no-internet one.
        AddTestimonialActivity edit = open(new Intent().putExtra("type", "edit").putExtra("storyId", "gone"));
        assertEquals(edit.getString(R.string.no_result_found), text(edit.findViewById(R.id.errorView), R.id.negativeScenarioTitle));
    }
}
