// Stand-in for Firebase Storage: a path below the storage folder, where one file is kept.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Stores the bytes as this path's file; the snapshot's download URL is the file's file:// Uri. */
    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            source.setException(new IOException("Cannot make folder " + folder));
            return new UploadTask(source.getTask());
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            source.setException(e);
            return new UploadTask(source.getTask());
        }
        source.setResult(new UploadTask.TaskSnapshot(Uri.fromFile(file)));
        return new UploadTask(source.getTask());
    }

    /** Removes this path's file; fails if there is none. */
    public Task<Void> delete() {
        if (!file.isFile() || !file.delete()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + file));
        }
        return Tasks.forResult(null);
    }
}
