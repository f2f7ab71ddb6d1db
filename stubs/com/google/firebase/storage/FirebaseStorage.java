// Stand-in for Firebase Storage: files kept in a folder of its own under java.io.tmpdir for this process.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.util.UUID;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage() {
        root = new File(System.getProperty("java.io.tmpdir"), "storage-" + UUID.randomUUID());
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }

    /** The reference for a download URL made by putBytes (a file:// URL). */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            throw new IllegalArgumentException("Not a storage URL: " + url);
        }
        return new StorageReference(new File(uri.getPath()));
    }
}
