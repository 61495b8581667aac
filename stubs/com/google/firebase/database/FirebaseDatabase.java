// Stand-in for the Firebase Realtime Database client, which no registry here serves (see README).
// It keeps one tree of values for the app in a JSON file in the app's files folder, and calls
// listeners on the main thread after each change, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final String FILE_NAME = "realtime-database.json";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Map<String, Object> root;
    private File file;
    private boolean online = true;
    private long lastPushTime;
    private long pushCounter;

    private FirebaseDatabase() {}

    @NonNull
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    @NonNull
    public DatabaseReference getReference(@NonNull String path) {
        return getReference().child(path);
    }

    /** The tree is always kept on disk, so there is nothing to switch. */
    public void setPersistenceEnabled(boolean enabled) {}

    /**
     * The level is ignored in this stub, while the real client sets its logging level with it.
     */
    public void setLogLevel(@NonNull Logger.Level level) {}

    public void goOnline() { setOnline(true); }

    public void goOffline() { setOnline(false); }

    /**
     * Unlike the real client, no connection opens or closes here. Only the flag behind
     * .info/connected changes, and dispatch tells any listener on that path.
     */
    private void setOnline(boolean value) {
        synchronized (this) {
            if (online == value) return;
            online = value;
        }
        dispatch();
    }

    /**
     * Real push ids end in 12 random characters. Here they end in a counter that restarts at 0 for
     * each new millisecond. Math.max keeps ids rising if the clock steps back.
     */
    synchronized String nextPushId() {
        long time = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCounter = (time == lastPushTime) ? pushCounter + 1 : 0;
        lastPushTime = time;
        return encode(time, 8) + encode(pushCounter, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    /** A copy of the value at path, as the database gives it. */
    synchronized Object read(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            Map<String, Object> info = new HashMap<>();
            info.put("connected", online);
            // This is fixed at 0 here, where the real client reports its estimate of the server
            // clock's offset.
            info.put("serverTimeOffset", 0L);
            return path.size() == 1 ? info : (path.size() == 2 ? info.get(path.get(1)) : null);
        }
        Object node = tree();
        for (String key : path) {
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(key) : null;
        }
        return Values.copy(node);
    }

    /** Applies every write together, keeps the tree on disk, then tells the listeners. */
    void write(Map<List<String>, Object> updates) {
        synchronized (this) {
            // ServerValue.TIMESTAMP takes the device clock in this stub, where the real database
            // uses the server's time.
            long now = System.currentTimeMillis();
            for (Map.Entry<List<String>, Object> update : updates.entrySet()) {
                List<String> path = update.getKey();
                if (!path.isEmpty() && path.get(0).equals(".info")) continue;
                Object stored = Values.toStore(update.getValue(), read(path), now);
                if (path.isEmpty()) {
                    root = (stored instanceof Map) ? Values.asTree(stored) : new HashMap<>();
                } else {
                    put(tree(), path, 0, stored);
                }
            }
            save();
        }
        dispatch();
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) node.remove(key);
            else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof Map)) {
            if (value == null) return;
            child = new HashMap<String, Object>();
            node.put(key, child);
        }
        put((Map<String, Object>) child, path, index + 1, value);
        // A node left with no children is gone, as in the real database.
        if (((Map<String, Object>) child).isEmpty()) node.remove(key);
    }

    private Map<String, Object> tree() {
        if (root == null) {
            file = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), FILE_NAME);
            root = new HashMap<>();
            try {
                if (file.exists()) {
                    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    root = Values.asTree(Values.fromJson(new JSONObject(json)));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Unreadable database file " + file, e);
            }
        }
        return root;
    }

    private void save() {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject(root).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the database file " + file, e);
        }
    }

    // ------------------------------------------------------------------ listeners

    synchronized void addValueListener(DatabaseReference ref, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(ref, listener, null);
        registration.last = read(ref.getPath());
        DataSnapshot snapshot = new DataSnapshot(ref, registration.last);
        if (!once) registrations.add(registration);
        // onCancelled is never called in this stub, unlike the real client, which calls it when a
        // read is refused.
        mainHandler.post(() -> {
            if (once || registration.active) listener.onDataChange(snapshot);
        });
    }

    synchronized void addChildListener(DatabaseReference ref, ChildEventListener listener) {
        Registration registration = new Registration(ref, null, listener);
        registration.last = read(ref.getPath());
        registrations.add(registration);
        List<Runnable> events = new ArrayList<>();
        childEvents(registration, null, registration.last, events);
        post(registration, events);
    }

    synchronized void removeListener(DatabaseReference ref, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.ref.getPath().equals(ref.getPath())) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** Tells every listener whose node changed since it last heard, in the order of the writes. */
    private synchronized void dispatch() {
        for (Registration registration : new ArrayList<>(registrations)) {
            Object value = read(registration.ref.getPath());
            if (Objects.equals(value, registration.last)) continue;
            Object previous = registration.last;
            registration.last = value;
            List<Runnable> events = new ArrayList<>();
            if (registration.valueListener != null) {
                DataSnapshot snapshot = new DataSnapshot(registration.ref, value);
                events.add(() -> registration.valueListener.onDataChange(snapshot));
            } else {
                childEvents(registration, previous, value, events);
            }
            post(registration, events);
        }
    }

    private static void childEvents(Registration registration, Object before, Object after, List<Runnable> events) {
        Map<?, ?> oldChildren = (before instanceof Map) ? (Map<?, ?>) before : new HashMap<>();
        Map<?, ?> newChildren = (after instanceof Map) ? (Map<?, ?>) after : new HashMap<>();
        ChildEventListener listener = registration.childListener;
        for (String key : Values.sortedKeys(oldChildren)) {
            if (!newChildren.containsKey(key)) {
                DataSnapshot removed = new DataSnapshot(registration.ref.child(key), oldChildren.get(key));
                events.add(() -> listener.onChildRemoved(removed));
            }
        }
        String previousKey = null;
        for (String key : Values.sortedKeys(newChildren)) {
            DataSnapshot child = new DataSnapshot(registration.ref.child(key), newChildren.get(key));
            String previous = previousKey;
            if (!oldChildren.containsKey(key)) {
                events.add(() -> listener.onChildAdded(child, previous));
            } else if (!Objects.equals(oldChildren.get(key), newChildren.get(key))) {
                events.add(() -> listener.onChildChanged(child, previous));
            }
            previousKey = key;
        }
    }

    private void post(Registration registration, List<Runnable> events) {
        if (events.isEmpty()) return;
        mainHandler.post(() -> {
            for (Runnable event : events) {
                if (registration.active) event.run();
            }
        });
    }

    private static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;
        Object last;

        Registration(DatabaseReference ref, ValueEventListener valueListener, ChildEventListener childListener) {
            this.ref = ref;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    /**
     * No check is made here for the characters the real client rejects in a path, such as '#',
     * '$', '[' or ']'.
     */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : Arrays.asList(path.split("/"))) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments;
    }
}
