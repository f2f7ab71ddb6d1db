// Stand-in for Firebase Realtime Database: an in-memory JSON-like tree for this process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private static FirebaseDatabase instance;

    // The whole tree: null (no data), a TreeMap, or a leaf (String, Boolean, Long, Double, ArrayList).
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    // ---- used by DatabaseReference, Query and DataSnapshot ----

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    /** A new key: 8 characters of time, then 12 of a counter, so later keys sort after earlier ones. */
    synchronized String newPushKey() {
        // The last 12 characters come from a counter that runs for this process. Firebase uses
        // random characters there, which it bumps by one within the same millisecond.
        return encode(System.currentTimeMillis(), 8) + encode(pushCount++, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    /** Writes each value (converted; null removes) at its path, then tells the listeners whose data changed. */
    synchronized void write(Map<List<String>, Object> updates) {
        List<Object> values = new ArrayList<>();
        for (Object value : updates.values()) {
            values.add(toTree(value));
        }
        int i = 0;
        for (List<String> path : updates.keySet()) {
            root = put(root, path, 0, values.get(i++));
        }
        for (Registration registration : registrations) {
            Object now = get(registration.path);
            if (now == null ? registration.lastValue != null : !now.equals(registration.lastValue)) {
                deliver(registration, now);
            }
        }
    }

    synchronized void listen(List<String> path, ValueEventListener listener, boolean keep) {
        Registration registration = new Registration(path, listener);
        if (keep) {
            registrations.add(registration);
        }
        deliver(registration, get(path));
    }

    synchronized void unlisten(List<String> path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                it.remove();
            }
        }
    }

    private void deliver(final Registration registration, Object value) {
        registration.lastValue = copy(value);
        String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
        final DataSnapshot snapshot = new DataSnapshot(key, copy(value));
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (node instanceof Map) {
                node = ((Map<?, ?>) node).get(segment);
            } else if (node instanceof List && segment.matches("\\d{1,9}")
                    && Integer.parseInt(segment) < ((List<?>) node).size()) {
                node = ((List<?>) node).get(Integer.parseInt(segment));
            } else {
                return null;
            }
        }
        return node;
    }

    /** Returns node with value put at path[index..]; empty maps on the way are dropped. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (node instanceof Map) {
            map = (TreeMap<String, Object>) node;
        } else if (node instanceof List) {
            List<Object> list = (List<Object>) node;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), list.get(i));
            }
        }
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Turns what the app writes (model, Map, List, String, Boolean, number) into tree values; null means no data. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                Object converted = toTree(item);
                if (converted != null) {
                    list.add(converted);
                }
            }
            return list.isEmpty() ? null : list;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object converted = toTree(entry.getValue());
                if (converted != null) {
                    map.put(String.valueOf(entry.getKey()), converted);
                }
            }
        } else {
            // A model is written here only from its public fields. Firebase also reads getters and
            // skips members marked @Exclude.
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    Object converted = toTree(field.get(value));
                    if (converted != null) {
                        map.put(field.getName(), converted);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Cannot read field " + field.getName(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    /** A deep copy of a tree value, so a snapshot does not change with later writes. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }
}
