/*
 * Wraps one Firebase Realtime Database instance in a single process-wide object that tracks
 * connection state, serves reads and writes, and switches between a persistent mode and an
 * on-demand connection mode. The constructor first sets up the database. It then builds fixed path
 * references, registers a listener on the connected flag, and reads the stored admin level to
 * choose the mode. fetchInitialData loads the whole tree into cachedAllData. In non-persistent
 * mode, later reads are answered from that snapshot instead of the network, and the database is
 * taken offline after the load. Connection changes drive a 10-second ping loop whose latency,
 * along with limit errors detected by message text, is pushed to registered
 * ConnectionStatusListener objects on the main thread. Admin level 1 also keeps counters under
 * admin_stats updated from live users and messages listeners.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FirebaseManager
 * - Premium Persistent Connection (Admin/VIP) vs Standard Connection (Users)
 * - Centralized Admin Statistics Monitoring
 * - Support for Global/Specific Connection Listeners
 */
public class FirebaseManager {

    private static final String TAG = "FirebaseManager";
    /**
     * Created lazily by getInstance(Context) and kept for the life of the process, so every screen
     * shares the same connection state, cache and listener registries.
     */
    private static FirebaseManager instance;
    /**
     * Only the application context is kept, so the long-lived singleton never holds on to an
     * Activity.
     */
    private final Context appContext;
    /**
     * Database callbacks are re-posted through this handler so client callbacks run on the main
     * thread and may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Whole database snapshot cached by fetchInitialData
    private DataSnapshot cachedAllData = null;

    // Centralized Listener Tracking
    private final Map<String, List<ValueEventListener>> firebaseListeners = new HashMap<>();
    /**
     * Per-path registries that let stopListening(path) detach every listener that listenToData or
     * listenToChildEvents attached for that path; calls answered from the cache register nothing
     * here.
     */
    private final Map<String, List<ChildEventListener>> childListeners = new HashMap<>();

    // Connection Status Tracking
    private boolean isFirebaseConnected = false;
    /**
     * Set by the timeout runnable or by a limit error message, cleared on reconnect, by
     * resetLimitState and at the start of fetchInitialData, and replayed to each newly added
     * listener.
     */
    private boolean isLimitExceeded = false;
    /**
     * Read only by the timeout check; while true, the timeout never reports a limit.
     */
    private boolean isAppStarted = false;
    /**
     * Holds the user-facing text of the last limit report, so late listeners can be handed the
     * same message.
     */
    private String lastErrorMessage = null;
    /**
     * Round-trip milliseconds of the last ping, or -1 when disconnected or when the last ping
     * failed.
     */
    private long currentPing = -1;
    /**
     * Notification loops iterate over a copy of this list, so a listener may remove itself inside
     * its callback without a ConcurrentModificationException.
     */
    private final List<ConnectionStatusListener> connectionListeners = new ArrayList<>();

    // Ping Monitoring
    private final Handler pingHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while a ping loop is scheduled; startPingMonitoring uses this as its guard
     * against starting a second loop.
     */
    private Runnable pingRunnable;

    // Membership Type Tracking (set via checkPersistentStatus)
    private boolean isPersistentConnection = false;

    /**
     * Treats "internet available but no database connection yet" as the server refusing
     * connections; the connected listener removes any pending run of this from mainHandler once
     * the flag turns true.
     */
    private final Runnable connectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Any exception from the connectivity check is logged here instead of propagating into
            // the main looper.
            try {
                // Only report limit exceeded if we have internet but failed to connect to Firebase
                // and the app has not been marked as started.
                if (!isFirebaseConnected && InternetManager.getInstance(appContext).isConnected() && !isAppStarted) {
                    isLimitExceeded = true;
                    lastErrorMessage = "السيرفر ممتلئ حالياً. أعد المحاولة لاحقاً.";
                    // Listeners receive the message through a main-thread post, not synchronously.
                    notifyLimitExceeded(lastErrorMessage);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in connection timeout check: " + e.getMessage());
            }
        }
    };

    // Firebase Database instance
    private FirebaseDatabase firebaseDatabase;

    // Database references
    private DatabaseReference usersRef;
    private DatabaseReference messagesRef;
    private DatabaseReference newsRef;
    private DatabaseReference appSettingsRef;
    private DatabaseReference versionRef;
    private DatabaseReference websiteRef;
    private DatabaseReference adsWebsiteRef;
    private DatabaseReference subscribeRef;
    private DatabaseReference adminSettingsRef;
    private DatabaseReference blockedWordsRef;

    // Centralized Admin Listeners
    private ValueEventListener adminUsersListener;
    private ValueEventListener adminMessagesListener;

    // Singleton getter
    public static synchronized FirebaseManager getInstance(Context context) {
        // Check-then-create runs under the class lock, so concurrent first calls still build a
        // single instance.
        if (instance == null) {
            instance = new FirebaseManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * This no-arg overload is not synchronized and throws until getInstance(Context) has run at
     * least once.
     */
    public static FirebaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseManager not initialized. Call getInstance(Context) first.");
        }
        return instance;
    }

    private FirebaseManager(Context context) {
        this.appContext = context.getApplicationContext();
        // Order matters: the reference setup and the connected listener both dereference
        // firebaseDatabase, so it must be set first.
        initializeFirebaseDatabase();
        initializeReferences();
        // The listener attached here is never removed, so connection tracking lasts as long as the
        // singleton.
        setupGlobalConnectionListener(); // Always start monitoring connection status

        // Check membership and set connection mode immediately
        checkPersistentStatus();
    }

    private void initializeFirebaseDatabase() {
        try {
            // Initialization is skipped when an app already exists, because initializing the
            // default app a second time throws.
            if (FirebaseApp.getApps(appContext).isEmpty()) {
                FirebaseApp.initializeApp(appContext);
            }
            firebaseDatabase = FirebaseDatabase.getInstance();

            // Enable verbose logging for Firebase
            try {
                // Both this setting and persistence are only accepted before the instance is first
                // used; the empty catches keep a late call from aborting initialization.
                firebaseDatabase.setLogLevel(Logger.Level.DEBUG);
            } catch (Exception ignored) {}

            // Disable persistence
            try {
                // With disk persistence off, cachedAllData is the only copy of data that remains
                // available after goOffline.
                firebaseDatabase.setPersistenceEnabled(false);
            } catch (Exception ignored) {}

            Log.d(TAG, "Firebase Database initialized successfully");
        } catch (Exception e) {
            // On failure firebaseDatabase stays null, and initializeReferences then leaves every
            // reference null.
            Log.e(TAG, "Error initializing Firebase: " + e.getMessage());
        }
    }

    private void initializeReferences() {
        if (firebaseDatabase == null) return;
        usersRef = firebaseDatabase.getReference("users");
        messagesRef = firebaseDatabase.getReference("messages");
        newsRef = firebaseDatabase.getReference("app_news");
        appSettingsRef = firebaseDatabase.getReference("app_settings");
        // These four references are children of the app_settings node, so they follow it rather
        // than naming top-level paths.
        versionRef = appSettingsRef.child("version");
        websiteRef = appSettingsRef.child("website");
        adsWebsiteRef = appSettingsRef.child("adswebsite");
        subscribeRef = appSettingsRef.child("subscribe");
        adminSettingsRef = firebaseDatabase.getReference("admin_settings");
        blockedWordsRef = firebaseDatabase.getReference("blockedWords");
    }

    /**
     * Synchronously checks the user status from SharedPreferences and sets the connection mode.
     * - Admin (1): persistent connection + Stats Monitoring
     * - VIP (2): persistent connection
     * - Any other value: standard connection (goOffline after use)
     */
    public void checkPersistentStatus() {
        // A missing "admin" key reads as 0, which selects the regular mode; for example, a stored
        // 2 gives a persistent connection with stats stopped.
        SharedPreferences prefs = appContext.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        int adminLevel = prefs.getInt("admin", 0);

        // Save old state for comparison if downgrading
        boolean oldPersistent = isPersistentConnection;

        // Case 1 and 2 are Premium (Admin/VIP)
        if (adminLevel == 1 || adminLevel == 2) {
            isPersistentConnection = true;
            if (firebaseDatabase != null) {
                // Calls the database directly rather than the wrapper goOnline, so the
                // regular-user cache check does not apply here.
                firebaseDatabase.goOnline();
            }
            Log.d(TAG, "Persistent connection enabled for Admin/VIP user");

            // Only level 1 runs stats; level 2 stops any stats listeners left over from an earlier
            // admin session.
            if (adminLevel == 1) {
                startAdminStatsMonitoring();
            } else {
                stopAdminStatsMonitoring();
            }
        } else {
            // Regular User
            isPersistentConnection = false;
            stopAdminStatsMonitoring(); // Stop admin stats when not admin
            Log.d(TAG, "Standard connection mode for regular user");
        }

        // Clear cache if we downgrade from premium to regular
        if (oldPersistent && !isPersistentConnection) {
            // A regular user's reads are served from the cache, so dropping data loaded during the
            // premium session forces the next reads back to the network until fetchInitialData
            // refills it.
            clearCache();
            Log.d(TAG, "Cache cleared due to membership status downgrade");
        }
    }

    /**
     * Safely manages the connection state.
     */
    public void goOnline() {
        // Example: a regular user after fetchInitialData, with the connected flag true, returns
        // early; persistent users always reach goOnline.
        if (firebaseDatabase != null) {
            // Regular users that already have cached data and a live connection skip goOnline().
            if (!isPersistentConnection && cachedAllData != null && isFirebaseConnected) {
                Log.d(TAG, "Blocking goOnline for regular user (already has cache and connected)");
                return;
            }
            firebaseDatabase.goOnline();
        }
    }

    public void goOffline() {
        // Persistent mode makes this a no-op, so checkPersistentStatus must have run for the mode
        // to take effect.
        if (isPersistentConnection) {
            Log.d(TAG, "Skip goOffline: Persistent connection is enabled.");
            return;
        }
        if (firebaseDatabase != null) {
            Log.d(TAG, "Firebase going OFFLINE to save connections");
            firebaseDatabase.goOffline();
        }
    }

    public void clearCache() {
        // With the cache cleared, every cache-first read falls through to a live network request.
        cachedAllData = null;
        Log.d(TAG, "Firebase cache cleared");
    }

    private void setupGlobalConnectionListener() {
        getConnectedRef().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Boolean connected = snapshot.getValue(Boolean.class);
                // A null value is treated as disconnected.
                isFirebaseConnected = (connected != null && connected);

                Log.d(TAG, "Firebase Connection Status: " + isFirebaseConnected);

                if (isFirebaseConnected) {
                    // A new connection clears any earlier limit state and cancels the pending
                    // timeout; listeners learn of the connection from the first ping result, which
                    // is posted immediately.
                    isLimitExceeded = false;
                    lastErrorMessage = null;
                    mainHandler.removeCallbacks(connectionTimeoutRunnable);
                    startPingMonitoring();
                } else {
                    // A disconnect resets latency to -1 and notifies at once, because the ping
                    // loop that would otherwise report it is being stopped.
                    currentPing = -1;
                    stopPingMonitoring();
                    notifyConnectionStatus();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Connection Listener Cancelled: " + error.getMessage() + " Code: " + error.getCode());
                // A cancelled connection listener may be the connection limit, so its message is
                // checked like any other error.
                checkErrorForLimit(error);
            }
        });
    }

    private void checkErrorForLimit(DatabaseError error) {
        if (error == null) return;

        // The limit is told by its message: code -11 is the client's own user-code exception,
        // which every failed fetch wrapped by DatabaseError.fromException carries.
        String msg = error.getMessage();
        // Matching is a case-insensitive substring test on the message; any other error is only
        // logged and leaves the limit flag unchanged.
        if (msg != null && msg.toLowerCase().contains("peak connections limit")) {
            isLimitExceeded = true;
            lastErrorMessage = "السيرفر ممتلئ حالياً. يرجى المحاولة لاحقاً.";
            notifyLimitExceeded("السيرفر ممتلئ حالياً. يرجى المحاولة لاحقاً.");

            // Also show Toast directly
            mainHandler.post(() -> ToastHelper.show(appContext, lastErrorMessage));
        } else {
            Log.e(TAG, "Firebase non-critical error: " + error.getMessage());
        }
    }

    private void startPingMonitoring() {
        // Repeated connected=true events would otherwise start overlapping loops.
        if (pingRunnable != null) return;

        pingRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends itself once the connected flag is false, without waiting for
                // stopPingMonitoring.
                if (!isFirebaseConnected) {
                    stopPingMonitoring();
                    return;
                }

                // Latency is the wall-clock time from issuing the read to its callback; for
                // example, issued at 1000 ms and answered at 1085 ms gives a ping of 85.
                final long startTime = System.currentTimeMillis();
                // The next run is scheduled right after this read is issued, not after it returns,
                // so reads can overlap if a reply takes longer than 10 seconds.
                getReference(".info/serverTimeOffset").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        long endTime = System.currentTimeMillis();
                        currentPing = endTime - startTime;
                        notifyConnectionStatus();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        currentPing = -1;
                        notifyConnectionStatus();
                        // A failed ping can also carry the connection-limit message, so it is
                        // checked after listeners are told the latency is unknown.
                        checkErrorForLimit(error);
                    }
                });

                // Ping every 10 seconds
                pingHandler.postDelayed(this, 10000);
            }
        };
        // The first ping runs on the next loop turn rather than after the 10-second delay.
        pingHandler.post(pingRunnable);
    }

    private void stopPingMonitoring() {
        if (pingRunnable != null) {
            // Nulling the field re-arms the guard in startPingMonitoring for the next connection.
            pingHandler.removeCallbacks(pingRunnable);
            pingRunnable = null;
        }
    }

    private void notifyConnectionStatus() {
        // Both values are read when the post runs, not when it was queued, so listeners get the
        // latest state.
        mainHandler.post(() -> {
            for (ConnectionStatusListener listener : new ArrayList<>(connectionListeners)) {
                listener.onConnectionStatusChanged(isFirebaseConnected, currentPing);
            }
        });
    }

    private void notifyLimitExceeded(String message) {
        Log.w(TAG, "Notifying limit exceeded: " + message);
        mainHandler.post(() -> {
            // The message is captured at call time, unlike the status values, which are read when
            // the post runs.
            for (ConnectionStatusListener listener : new ArrayList<>(connectionListeners)) {
                listener.onLimitExceeded(message);
            }
        });
    }

    /**
     * onLimitExceeded has an empty default, so implementers need only handle status changes.
     */
    public interface ConnectionStatusListener {
        void onConnectionStatusChanged(boolean isConnected, long latencyMs);
        default void onLimitExceeded(String message) {}
    }

    public void addConnectionStatusListener(ConnectionStatusListener listener) {
        // Null and duplicate registrations are ignored; a new listener is called synchronously on
        // the caller's thread with the current state.
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
            // Send current status immediately
            listener.onConnectionStatusChanged(isFirebaseConnected, currentPing);
            // If limit is already exceeded, notify immediately
            if (isLimitExceeded) {
                // Replays an existing limit so that a screen registering late still sees it.
                listener.onLimitExceeded(lastErrorMessage);
            }
        }
    }

    public void removeConnectionStatusListener(ConnectionStatusListener listener) {
        // Removing a listener that was never added does nothing.
        connectionListeners.remove(listener);
    }

    public boolean isFirebaseConnected() { return isFirebaseConnected; }
    public boolean isLimitExceeded() { return isLimitExceeded; }
    public void resetLimitState() {
        // Clears the flag without notifying listeners.
        isLimitExceeded = false;
        lastErrorMessage = null;
    }
    public String getLastErrorMessage() { return lastErrorMessage; }
    public long getCurrentPing() { return currentPing; }

    // ============================================================
    // CORE DATA OPERATIONS
    // ============================================================

    public interface OnSingleValueListener {
        void onDataReceived(DataSnapshot snapshot);
        void onError(DatabaseError error);
    }

    public void fetchInitialData(OnSingleValueListener listener) {
        // Clears a limit left over from a previous attempt before retrying.
        resetLimitState();
        if (firebaseDatabase != null) {
            firebaseDatabase.goOnline();
        }
        // Reads from the root, so the download includes every user, message and setting.
        firebaseDatabase.getReference().get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The cache is set before the listener runs, so code inside onDataReceived already
                // sees cache-first behaviour.
                cachedAllData = task.getResult();
                listener.onDataReceived(cachedAllData);
                // After data is cached, go offline to save limits
                goOffline();
            } else {
                // The task exception is wrapped so the limit check and the listener receive the
                // same DatabaseError type used by live listeners.
                DatabaseError error = DatabaseError.fromException(task.getException());
                checkErrorForLimit(error);
                listener.onError(error);
            }
        });
    }

    public DataSnapshot getCachedData() {
        return cachedAllData;
    }

    /**
     * Returns null only when nothing is cached; a path that does not exist inside the cache yields
     * a snapshot whose exists() is false.
     */
    public DataSnapshot getCachedChild(String path) {
        if (cachedAllData == null) return null;
        return cachedAllData.child(path);
    }

    public interface OnDataChangeListener {
        void onDataChanged(DataSnapshot snapshot);
        void onError(DatabaseError error);
    }

    /**
     * On the cache path this returns null and calls the listener once, synchronously, with no
     * later updates; removeDataListener ignores null, so callers may pass the result back
     * unchanged.
     */
    public ValueEventListener listenToData(String path, OnDataChangeListener listener) {
        // Regular users with cached data are served from the cache without a live listener
        if (!isPersistentConnection && cachedAllData != null) {
            listener.onDataChanged(cachedAllData.child(path));
            return null;
        }

        goOnline(); // Ensure online for listener
        DatabaseReference ref = firebaseDatabase.getReference(path);
        ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Live updates are re-posted to the main thread, unlike the synchronous cache
                // callback above.
                mainHandler.post(() -> listener.onDataChanged(snapshot));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                checkErrorForLimit(error);
                mainHandler.post(() -> listener.onError(error));
            }
        };

        // Recorded under the exact path string passed in, which stopListening later uses as its
        // key.
        firebaseListeners.computeIfAbsent(path, k -> new ArrayList<>()).add(valueListener);
        ref.addValueEventListener(valueListener);
        return valueListener;
    }

    public interface OnChildEventListener {
        void onChildAdded(DataSnapshot snapshot, String previousChildName);
        void onChildChanged(DataSnapshot snapshot, String previousChildName);
        void onChildRemoved(DataSnapshot snapshot);
        void onChildMoved(DataSnapshot snapshot, String previousChildName);
        void onError(DatabaseError error);
    }

    public ChildEventListener listenToChildEvents(String path, OnChildEventListener listener) {
        // The cache replay delivers each existing child as onChildAdded with a null previous name,
        // synchronously; for example, a node with 3 children gives 3 calls, and no changed,
        // removed or moved events follow.
        if (!isPersistentConnection && cachedAllData != null) {
            DataSnapshot pathData = cachedAllData.child(path);
            for (DataSnapshot child : pathData.getChildren()) {
                listener.onChildAdded(child, null);
            }
            return null;
        }

        goOnline(); // Ensure online for listener
        DatabaseReference ref = firebaseDatabase.getReference(path);
        ChildEventListener childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                mainHandler.post(() -> listener.onChildAdded(snapshot, previousChildName));
            }
            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                mainHandler.post(() -> listener.onChildChanged(snapshot, previousChildName));
            }
            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                mainHandler.post(() -> listener.onChildRemoved(snapshot));
            }
            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
                mainHandler.post(() -> listener.onChildMoved(snapshot, previousChildName));
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                checkErrorForLimit(error);
                mainHandler.post(() -> listener.onError(error));
            }
        };
        // Registered before attaching, mirroring listenToData, so stopListening can find it.
        childListeners.computeIfAbsent(path, k -> new ArrayList<>()).add(childListener);
        ref.addChildEventListener(childListener);
        return childListener;
    }

    /**
     * The listener is detached from the server reference and the registry; the map entry is
     * dropped when its list empties, so containsKey in stopListening only sees paths that are
     * still active.
     */
    public void removeDataListener(String path, ValueEventListener listener) {
        if (path != null && listener != null) {
            DatabaseReference ref = firebaseDatabase.getReference(path);
            ref.removeEventListener(listener);
            List<ValueEventListener> pathListeners = firebaseListeners.get(path);
            if (pathListeners != null) {
                pathListeners.remove(listener);
                if (pathListeners.isEmpty()) firebaseListeners.remove(path);
            }
        }
    }

    /**
     * Keys are the path strings as passed in, so the same string used to listen must be used here;
     * both value and child listeners on that path are detached.
     */
    public void stopListening(String path) {
        if (firebaseListeners.containsKey(path)) {
            DatabaseReference ref = firebaseDatabase.getReference(path);
            List<ValueEventListener> listeners = firebaseListeners.get(path);
            if (listeners != null) {
                for (ValueEventListener l : listeners) ref.removeEventListener(l);
            }
            firebaseListeners.remove(path);
        }

        if (childListeners.containsKey(path)) {
            DatabaseReference ref = firebaseDatabase.getReference(path);
            List<ChildEventListener> listeners = childListeners.get(path);
            if (listeners != null) {
                for (ChildEventListener l : listeners) ref.removeEventListener(l);
            }
            childListeners.remove(path);
        }
    }

    /**
     * A cached result is delivered synchronously on the caller's thread, while a network result is
     * posted to the main thread.
     */
    public void getSingleData(String path, OnSingleValueListener listener) {
        if (!isPersistentConnection && cachedAllData != null) {
            listener.onDataReceived(cachedAllData.child(path));
            return;
        }

        goOnline(); // Ensure online for fetch
        firebaseDatabase.getReference(path).get().addOnCompleteListener(task ->
            mainHandler.post(() -> {
                if (task.isSuccessful()) {
                    listener.onDataReceived(task.getResult());
                } else {
                    // The failure is checked for the limit message before the listener sees it.
                    checkErrorForLimit(DatabaseError.fromException(task.getException()));
                    listener.onError(DatabaseError.fromException(task.getException()));
                }
            })
        );
    }

    public interface FirebaseCallback {
        void onSuccess();
        void onFailure(Exception e);
    }

    /**
     * setValue replaces everything at the path rather than adding a generated child; a null
     * callback is allowed and simply skipped.
     */
    public void pushData(String path, Object data, FirebaseCallback callback) {
        goOnline();
        firebaseDatabase.getReference(path).setValue(data).addOnCompleteListener(task ->
            mainHandler.post(() -> {
                if (task.isSuccessful()) {
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onFailure(task.getException());
                }
            })
        );
    }

    /**
     * updateChildren writes only the listed keys and leaves siblings untouched; keys may be
     * relative multi-segment paths.
     */
    public void updateData(String path, Map<String, Object> updates, FirebaseCallback callback) {
        goOnline();
        firebaseDatabase.getReference(path).updateChildren(updates).addOnCompleteListener(task ->
            mainHandler.post(() -> {
                if (task.isSuccessful()) {
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onFailure(task.getException());
                }
            })
        );
    }

    /**
     * Removes the node and all of its descendants.
     */
    public void deleteData(String path, FirebaseCallback callback) {
        goOnline();
        firebaseDatabase.getReference(path).removeValue().addOnCompleteListener(task ->
            mainHandler.post(() -> {
                if (task.isSuccessful()) {
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onFailure(task.getException());
                }
            })
        );
    }

    /**
     * The server applies the increment atomically, so concurrent callers do not lose counts; a
     * negative amount decrements, and there is no completion callback.
     */
    public void incrementValue(String path, long amount) {
        goOnline();
        firebaseDatabase.getReference(path).setValue(ServerValue.increment(amount));
    }

    /**
     * Returns a placeholder that the server replaces with its own time when the value is written.
     */
    public Object getServerTimestamp() {
        return ServerValue.TIMESTAMP;
    }

    // ============================================================
    // USER SPECIFIC OPERATIONS
    // ============================================================

    public interface OnUserStatusChangeListener {
        void onUserStatusChanged(String name, String username, String email, String password, String gender, int admin);
        void onUserNotFound();
        void onError(DatabaseError error);
    }

    /**
     * Built on listenToData, so a regular user with a cache gets a single synchronous callback
     * from the cached users node and no live updates.
     */
    public ValueEventListener listenToUserStatus(String userId, OnUserStatusChangeListener listener) {
        return listenToData("users/" + userId, new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                // A missing user node reports onUserNotFound rather than an error.
                if (snapshot.exists()) {
                    String name = snapshot.child("name").getValue(String.class);
                    String username = snapshot.child("username").getValue(String.class);
                    String email = snapshot.child("email").getValue(String.class);
                    String password = snapshot.child("password").getValue(String.class);
                    String gender = snapshot.child("gender").getValue(String.class);

                    int admin = 0;
                    try {
                        Object val = snapshot.child("admin").getValue();
                        // Accepts numbers or numeric strings: 2 and "2" both give 2, 2.7 gives 2,
                        // and any other value leaves admin at 0.
                        if (val instanceof Number) admin = ((Number) val).intValue();
                        else if (val instanceof String) admin = Integer.parseInt((String) val);
                    } catch (Exception ignored) {}

                    listener.onUserStatusChanged(name, username, email, password, gender, admin);
                } else {
                    listener.onUserNotFound();
                }
            }

            @Override
            public void onError(DatabaseError error) {
                listener.onError(error);
            }
        });
    }

    public void deleteUserAccount(String userId, FirebaseCallback callback) {
        goOnline();
        Map<String, Object> updates = new HashMap<>();
        // Null values in one updateChildren call delete both nodes in a single atomic write, so a
        // user is never left with messages but no account.
        updates.put("users/" + userId, null);
        updates.put("messages/" + userId, null);

        firebaseDatabase.getReference().updateChildren(updates).addOnCompleteListener(task ->
            mainHandler.post(() -> {
                if (task.isSuccessful()) {
                    if (callback != null) callback.onSuccess();
                } else if (callback != null) {
                    callback.onFailure(task.getException());
                }
            })
        );
    }

    public void searchAllUsers(OnSingleValueListener listener) {
        // Shares the cache-first rule of getSingleData, but always targets the users node through
        // usersRef.
        if (!isPersistentConnection && cachedAllData != null) {
            listener.onDataReceived(cachedAllData.child("users"));
            return;
        }
        goOnline(); // Ensure online for search
        usersRef.get().addOnCompleteListener(task ->
            mainHandler.post(() -> {
                if (task.isSuccessful()) {
                    listener.onDataReceived(task.getResult());
                } else {
                    // A placeholder exception is substituted when the task reports none, so
                    // fromException always has a cause to wrap.
                    DatabaseError error = DatabaseError.fromException(task.getException() != null ?
                            task.getException() : new Exception("Unknown error"));
                    checkErrorForLimit(error);
                    listener.onError(error);
                }
            })
        );
    }

    // ============================================================
    // ADMIN STATS CENTRALIZED MONITORING
    // ============================================================

    public void startAdminStatsMonitoring() {
        // Nothing starts if initialization left the references null.
        if (usersRef == null || messagesRef == null) return;
        // Prevents attaching a second pair of listeners when an admin's status is checked again.
        if (adminUsersListener != null) return;

        goOnline();
        Log.d(TAG, "Starting Admin Stats Monitoring...");

        adminUsersListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Every change under users rewrites admin_stats/total_users with the number of
                // direct children.
                long count = snapshot.getChildrenCount();
                firebaseDatabase.getReference("admin_stats/total_users").setValue(count);
            }
            // Errors on the stats listeners are ignored; the counters simply stop updating.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };
        usersRef.addValueEventListener(adminUsersListener);

        adminMessagesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Counts grandchildren: each child of messages is taken as one user's message
                // list; for example, lists of 3 and 5 entries give 8.
                long total = 0;
                for (DataSnapshot userSnap : snapshot.getChildren()) {
                    total += userSnap.getChildrenCount();
                }
                firebaseDatabase.getReference("admin_stats/total_messages").setValue(total);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        };
        messagesRef.addValueEventListener(adminMessagesListener);
    }

    /**
     * When stats are not running, this only logs; each listener field is nulled so
     * startAdminStatsMonitoring can attach again.
     */
    public void stopAdminStatsMonitoring() {
        Log.d(TAG, "Stopping Admin Stats Monitoring...");
        if (adminUsersListener != null && usersRef != null) {
            usersRef.removeEventListener(adminUsersListener);
            adminUsersListener = null;
        }
        if (adminMessagesListener != null && messagesRef != null) {
            messagesRef.removeEventListener(adminMessagesListener);
            adminMessagesListener = null;
        }
    }

    // ============================================================
    // REFERENCE GETTERS
    // ============================================================

    public DatabaseReference getUsersRef() { return usersRef; }
    /**
     * Depends on usersRef being set; it stays null if database initialization failed.
     */
    public DatabaseReference getUserRef(String userId) { return usersRef.child(userId); }
    public DatabaseReference getMessagesRef() { return messagesRef; }
    public DatabaseReference getUserMessagesRef(String userId) { return messagesRef.child(userId); }
    public DatabaseReference getNewsRef() { return newsRef; }
    public DatabaseReference getAppSettingsRef() { return appSettingsRef; }
    public DatabaseReference getVersionRef() { return versionRef; }
    public DatabaseReference getWebsiteRef() { return websiteRef; }
    public DatabaseReference getAdsWebsiteRef() { return adsWebsiteRef; }
    public DatabaseReference getSubscribeRef() { return subscribeRef; }
    public DatabaseReference getAdminSettingsRef() { return adminSettingsRef; }
    public DatabaseReference getBlockedWordsRef() { return blockedWordsRef; }
    /**
     * Builds a new reference on each call from the live database instance.
     */
    public DatabaseReference getConnectedRef() { return firebaseDatabase.getReference(".info/connected"); }
    public DatabaseReference getReference(String path) { return firebaseDatabase.getReference(path); }
    public FirebaseDatabase getFirebaseDatabase() { return firebaseDatabase; }
}
