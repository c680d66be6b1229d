// Stand-in for the Firebase Realtime Database snapshot: the data at a location, read back as the class asked for.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object data;

    DataSnapshot(DatabaseReference ref, Object data) {
        this.ref = ref;
        this.data = data;
    }

    /** The value: a String, Long, Double, Boolean, a Map for a node, or null. */
    public Object a() {
        return data instanceof Map ? Collections.unmodifiableMap(DatabaseReference.map(data)) : data;
    }

    public <T> T a(Class<T> type) {
        return as(data, type);
    }

    /** Whether a child (or a path under this location) holds data. */
    public boolean a(String path) {
        return DatabaseReference.get(data, path) != null;
    }

    /** The children in order. */
    public Iterable<DataSnapshot> d() {
        List<DataSnapshot> children = new ArrayList<>();
        if (data instanceof Map) {
            for (Map.Entry<String, Object> entry : DatabaseReference.map(data).entrySet()) {
                children.add(new DataSnapshot(ref.a(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public DatabaseReference b() {
        return ref;
    }

    @SuppressWarnings("unchecked")
    private static <T> T as(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type.isPrimitive()) {
            type = (Class<T>) wrapper(type);
        }
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class) return (T) Long.valueOf(number.longValue());
            // Out-of-range numbers wrap or truncate silently here, e.g. 3000000000L read as
            // Integer gives -1294967296, where Firebase's mapper throws for a value outside int
            // range.
            if (type == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (type == Double.class) return (T) Double.valueOf(number.doubleValue());
            if (type == Float.class) return (T) Float.valueOf(number.floatValue());
        }
        // Numbers and booleans become their text here, where Firebase's mapper throws when a
        // non-String value is read as a String.
        if (type == String.class && !(value instanceof Map)) {
            return (T) String.valueOf(value);
        }
        if (!(value instanceof Map)) {
            throw new RuntimeException("Can't convert " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : DatabaseReference.map(value).entrySet()) {
                set(object, entry.getKey(), entry.getValue());
            }
            return object;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Can't read " + type.getName(), ex);
        }
    }

    /** Sets a property by its setter, else its public field; data with neither is skipped. */
    private static void set(Object object, String property, Object value) throws ReflectiveOperationException {
        // Data with no matching setter or public field is dropped without a word here, where
        // Firebase's mapper logs a warning for it.
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && DatabaseReference.propertyName(method.getName().substring(3)).equals(property)) {
                method.invoke(object, as(value, method.getParameterTypes()[0]));
                return;
            }
        }
        for (Field field : object.getClass().getFields()) {
            if (field.getName().equals(property)) {
                field.set(object, as(value, field.getType()));
                return;
            }
        }
    }

    private static Class<?> wrapper(Class<?> type) {
        return type == boolean.class ? Boolean.class : type == long.class ? Long.class : type == int.class ? Integer.class
                : type == double.class ? Double.class : type == float.class ? Float.class : type;
    }
}
