// Stand-in for Firebase Authentication: a sign-in service that keeps its accounts in memory for this process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    // Accounts by lower-case email.
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<FirebaseUser, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Makes an account with a new uid and signs it in; fails if the email is empty or already taken. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The email address is empty."));
        }
        if (users.containsKey(key(email))) {
            return Tasks.forException(new IllegalStateException(
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email.trim());
        users.put(key(email), user);
        passwords.put(user, password);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /** Signs in the account with this email and password; fails for an unknown email or a wrong password. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = email == null ? null : users.get(key(email));
        if (user == null) {
            return Tasks.forException(new IllegalStateException(
                    "There is no user record corresponding to this email address."));
        }
        if (!passwords.get(user).equals(password)) {
            return Tasks.forException(new IllegalStateException("The password is invalid."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    synchronized Task<Void> changeEmail(FirebaseUser user, String email) {
        if (email == null || email.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The email address is empty."));
        }
        FirebaseUser owner = users.get(key(email));
        if (owner != null && owner != user) {
            return Tasks.forException(new IllegalStateException(
                    "The email address is already in use by another account."));
        }
        users.remove(key(user.getEmail()));
        users.put(key(email), user);
        user.email = email.trim();
        return Tasks.forResult(null);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
