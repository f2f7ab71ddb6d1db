package com.peldabex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts every test with fresh stand-in services, and offers a signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetServices() throws Exception {
        for (Class<?> service : new Class<?>[]{FirebaseAuth.class, FirebaseDatabase.class,
                FirebaseStorage.class, FirebaseRemoteConfig.class}) {
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Registers and signs in a user, as registration does; returns its uid. */
    protected String signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("patient@mail.example", "123456");
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected static DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Reads the value at this database path as the app's listeners get it (null where there is none). */
    protected static <T> T read(String path, final Class<T> type) {
        final Object[] value = new Object[1];
        root().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(type); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return type.cast(value[0]);
    }

    /** The data at a path as the database holds it now (null: none). */
    protected static Object read(String path) {
        return read(path, Object.class);
    }

    /** Runs what is queued on the main thread: stand-in callbacks, posted work. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the active network away, or gives a connected one back. */
    protected static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    /** The text of the TextView with this id inside a view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks a button (DialogInterface.BUTTON_...) of the latest AlertDialog, then runs what it queued. */
    protected static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Taps an overflow icon, then the popup menu entry at a position. */
    protected static void choose(View moreIcon, int position) {
        moreIcon.performClick();
        shadowOf((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(position);
    }
}
