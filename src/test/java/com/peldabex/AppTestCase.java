package com.peldabex;

import android.os.Looper;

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

    protected DatabaseReference root() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Reads the value at this database path as the app's listeners get it (null where there is none). */
    protected <T> T read(String path, final Class<T> type) {
        final Object[] value = new Object[1];
        root().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(type); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return type.cast(value[0]);
    }

    /** The data at a path as the database holds it now (null: none). */
    protected Object read(String path) {
        return read(path, Object.class);
    }

    /** Runs what is queued on the main thread: stand-in callbacks, posted work. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
