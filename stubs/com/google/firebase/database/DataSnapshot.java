// Stand-in for Firebase Realtime Database: a copy of the data at one path, taken when a listener fires.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The children in key order (a list's children are keyed by index). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
            }
        }
        return children;
    }

    /** null where there is no data; otherwise the value as the given type (a model is filled by its public fields). */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(value, type);
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        // Any scalar is turned into a String here. Firebase's getValue(String.class) throws for a
        // value that is not a String.
        if (type == String.class && !(value instanceof Map) && !(value instanceof List)) {
            return value.toString();
        }
        if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        if (type != Object.class && type.isAssignableFrom(ArrayList.class) && (value instanceof List || value instanceof Map)) {
            Collection<?> items = value instanceof Map ? ((Map<?, ?>) value).values() : (List<?>) value;
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : items) {
                list.add(FirebaseDatabase.copy(item));
            }
            return list;
        }
        if (type.isInstance(value)) {
            return FirebaseDatabase.copy(value);
        }
        if (value instanceof Map && !type.isPrimitive() && !type.isInterface()) {
            return toModel((Map<?, ?>) value, type);
        }
        // This stub throws IllegalArgumentException, where Firebase throws DatabaseException.
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object toModel(Map<?, ?> map, Class<?> type) {
        try {
            Object model = type.getConstructor().newInstance();
            // Only public non-final fields are filled here. Firebase also fills a model through
            // its setters.
            for (Field field : type.getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                Object fieldValue = convert(map.get(field.getName()), field.getType());
                if (fieldValue != null) {
                    field.set(model, fieldValue);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName() + " (needs a public no-arg constructor)", e);
        }
    }
}
