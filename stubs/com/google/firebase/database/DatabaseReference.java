// Stand-in for the Firebase Realtime Database reference and query: one in-process tree (the server), listeners told on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class DatabaseReference {
    /** The data: nested TreeMaps (sorted by key) with String, Long, Double or Boolean leaves. Never changed in place. */
    private static Object root = initialRoot();
    private static final List<Listener> listeners = new ArrayList<>();
    private static long lastPushTime;

    final String path;
    private final String orderBy;
    private final Object equalTo;
    private final int limit;

    DatabaseReference(String path, String orderBy, Object equalTo, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    /** Child at a relative path such as "user/uid/connections". */
    public DatabaseReference a(String child) {
        return new DatabaseReference(join(path, child), null, null, 0);
    }

    /** Push: a child with a new key that sorts after every earlier one. */
    public DatabaseReference a() {
        long time;
        synchronized (DatabaseReference.class) {
            time = lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        }
        // Firebase push keys carry random characters after the timestamp; this key is only a dash
        // and the time in base 36, raised by one on a tie.
        return a("-" + Long.toString(time, 36));
    }

    /** Set value: objects are stored by their public fields and getters; null removes. */
    public Task<Void> a(Object value) {
        write(path, toData(value));
        // The task is complete on return, where Firebase completes it only once the server accepts
        // the write.
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }

    /** Remove value. */
    public Task<Void> b() {
        return a((Object) null);
    }

    /** On disconnect: the store stays connected for the whole process, so the queued removal never runs. */
    public OnDisconnect c() {
        return new OnDisconnect();
    }

    /** This location as a query. */
    public DatabaseReference f() {
        return this;
    }

    /** Limit to the last n children. */
    public DatabaseReference a(int n) {
        // Firebase throws for a limit of zero or less or for a second limit; here zero or less
        // means no limit and a later call replaces the earlier one.
        return new DatabaseReference(path, orderBy, equalTo, n);
    }

    /** Order by a child's value. */
    public DatabaseReference e(String child) {
        // A second ordering replaces the first here, where Firebase throws when a query is ordered
        // twice.
        return new DatabaseReference(path, child, equalTo, limit);
    }

    /** Only children whose ordered-by value equals this. */
    public DatabaseReference d(String value) {
        return new DatabaseReference(path, orderBy, value, limit);
    }

    /** Keeps listening: told now and after every change. */
    public ValueEventListener a(ValueEventListener listener) {
        register(new Listener(this, listener, null));
        return listener;
    }

    /** Stops a listener that a(ValueEventListener) registered, wherever it listens. */
    public void removeEventListener(ValueEventListener listener) {
        synchronized (DatabaseReference.class) {
            // Only value listeners can be removed; a child listener stays registered until
            // clear(), where Firebase offers a matching removal for it.
            listeners.removeIf(registered -> registered.value == listener);
        }
    }

    /** Reads once. */
    public void b(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (DatabaseReference.class) {
            snapshot = new DataSnapshot(location(), view(root));
        }
        post(() -> listener.a(snapshot));
    }

    public ChildEventListener a(ChildEventListener listener) {
        register(new Listener(this, null, listener));
        return listener;
    }

    public static class OnDisconnect {
        /** Remove value when this client disconnects. */
        public Task<Void> a() {
            Task<Void> task = new Task<>();
            task.setResult(null);
            return task;
        }
    }

    DatabaseReference location() {
        return new DatabaseReference(path, null, null, 0);
    }

    static synchronized void clear() {
        root = initialRoot();
        listeners.clear();
    }

    private static Object initialRoot() {
        // Firebase holds .info/connected false until the client reaches the server and again
        // whenever the link drops; here it is true from the start and never changes.
        return put(null, new String[]{".info", "connected"}, 0, Boolean.TRUE);
    }

    private static synchronized void register(Listener listener) {
        listeners.add(listener);
        listener.update(true);
    }

    private static synchronized void write(String path, Object data) {
        // No key is checked: Firebase rejects keys holding . # $ [ or ] and any write under .info,
        // while here both are stored.
        Object newRoot = put(root, split(path), 0, data);
        root = newRoot == null ? new TreeMap<String, Object>() : newRoot;
        for (Listener listener : listeners) {
            listener.update(false);
        }
    }

    private static Object put(Object node, String[] keys, int i, Object data) {
        if (i == keys.length) {
            return data;
        }
        // Children sort as plain strings, so "10" comes before "9"; Firebase puts keys that read
        // as 32-bit integers first, in numeric order.
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>(map(node)) : new TreeMap<String, Object>();
        Object child = put(map.get(keys[i]), keys, i + 1, data);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    static Object get(Object node, String path) {
        for (String key : split(path)) {
            node = node instanceof Map ? map(node).get(key) : null;
        }
        return node;
    }

    /** What this query sees of the tree. */
    private Object view(Object tree) {
        Object node = get(tree, path);
        if (orderBy == null && equalTo == null && limit == 0 || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map(node).entrySet()) {
            if (equalTo == null || compare(orderValue(entry), equalTo) == 0) {
                list.add(entry);
            }
        }
        if (orderBy != null) {
            list.sort((x, y) -> compare(orderValue(x), orderValue(y)));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : list.subList(limit > 0 ? Math.max(0, list.size() - limit) : 0, list.size())) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        return orderBy == null ? null : get(entry.getValue(), orderBy);
    }

    /** Firebase order: null, false/true, numbers, strings, objects. */
    private static int compare(Object x, Object y) {
        int rank = rank(x) - rank(y);
        if (rank != 0) {
            return rank;
        }
        if (x instanceof Number) {
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        }
        if (x instanceof Boolean || x instanceof String) {
            return x instanceof Boolean ? ((Boolean) x).compareTo((Boolean) y) : ((String) x).compareTo((String) y);
        }
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    /** A registered listener and what it was last told. */
    private static final class Listener {
        final DatabaseReference query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object seen;

        Listener(DatabaseReference query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void update(boolean first) {
            final Object before = seen;
            final Object now = query.view(root);
            seen = now;
            if (!first && Objects.equals(before, now)) {
                return;
            }
            final DatabaseReference at = query.location();
            if (value != null) {
                post(() -> value.a(new DataSnapshot(at, now)));
                return;
            }
            final Map<String, Object> was = before instanceof Map ? map(before) : new TreeMap<String, Object>();
            final Map<String, Object> is = now instanceof Map ? map(now) : new TreeMap<String, Object>();
            for (final Map.Entry<String, Object> entry : was.entrySet()) {
                if (!is.containsKey(entry.getKey())) {
                    post(() -> child.a(new DataSnapshot(at.a(entry.getKey()), entry.getValue())));
                }
            }
            String previous = null;
            // Firebase reports a separate move event when a change shifts a child's place in a
            // query's order; here only the change is reported.
            for (final Map.Entry<String, Object> entry : is.entrySet()) {
                final String key = entry.getKey();
                final String after = previous;
                final DataSnapshot snapshot = new DataSnapshot(at.a(key), entry.getValue());
                if (!was.containsKey(key)) {
                    post(() -> child.a(snapshot, after));
                } else if (!was.get(key).equals(entry.getValue())) {
                    post(() -> child.b(snapshot, after));
                }
                previous = key;
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object node) {
        return (Map<String, Object>) node;
    }

    private static String[] split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (key.length() > 0) {
                keys.add(key);
            }
        }
        return keys.toArray(new String[0]);
    }

    private static String join(String path, String child) {
        return String.join("/", split(path + "/" + child));
    }

    /** A value as the tree holds it: numbers widened, maps, lists and objects turned into nodes, empty nodes dropped. */
    static Object toData(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        Map<String, Object> properties = new LinkedHashMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    properties.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            } else if (value instanceof List) {
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    properties.put(String.valueOf(i), ((List<?>) value).get(i));
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        properties.put(field.getName(), field.get(value));
                    }
                }
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    Class<?> type = method.getReturnType();
                    if (prefix > 0 && name.length() > prefix && method.getParameterTypes().length == 0
                            && (prefix == 3 ? type != void.class : type == boolean.class || type == Boolean.class)
                            && !Modifier.isStatic(method.getModifiers()) && !name.equals("getClass")) {
                        properties.put(propertyName(name.substring(prefix)), method.invoke(value));
                    }
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Can't store " + value.getClass().getName(), ex);
        }
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object data = toData(entry.getValue());
            if (data != null) {
                node.put(entry.getKey(), data);
            }
        }
        // A class with no public fields or getters, or an array, gives null here and so removes
        // the value; Firebase throws for both.
        return node.isEmpty() ? null : node;
    }

    /** "ImagePath" gives "imagePath", "URL" gives "url", as the real client names bean properties. */
    static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
