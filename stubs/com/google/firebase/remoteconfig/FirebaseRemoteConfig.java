// Stand-in for Firebase Remote Config: values read from the key=value file named by the system property
// "firebase.remoteconfig.file".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Properties fetched;
    private Properties current = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Reads the file; without the property or the file there are no values, and the fetch still succeeds. */
    public synchronized Task<Void> fetch() {
        Properties values = new Properties();
        String fileName = System.getProperty("firebase.remoteconfig.file");
        if (fileName != null && new File(fileName).isFile()) {
            try (InputStream in = new FileInputStream(fileName)) {
                values.load(in);
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
        fetched = values;
        return Tasks.forResult(null);
    }

    /** Makes the fetched values current; true if there were fetched values. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        current = fetched;
        fetched = null;
        return !current.isEmpty();
    }

    public synchronized boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key).trim());
    }

    public synchronized double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized String getString(String key) {
        return current.getProperty(key, "");
    }
}
