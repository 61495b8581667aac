/*
 * Mirrors a chat store's "messages" tree, which is keyed first by username and then by message ID,
 * into a SyncListener, and writes messages back to that tree. A root-level child listener, plus a
 * one-off read at start-up, attaches one child listener per user node; each of those parses
 * message snapshots in processSingleMessage and forwards additions, edits and removals. The
 * userListeners map is the shared record of which user nodes are watched, which prevents duplicate
 * listeners and tells cleanup what to stop. Send, edit and delete first pass checkConnection and
 * report through a ModifyCallback; cleanup must be called to release the root, per-user and
 * connection listeners.
 */
package com.my.esheeq.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.my.esheeq.model.MessageModel;
import com.my.esheeq.utils.FirebaseManager;

import java.util.HashMap;
import java.util.Map;

public class RealtimeSyncManager {

    private static final String TAG = "RealtimeSyncManager";
    private static final String MESSAGES_PATH = "messages";

    private final FirebaseManager firebaseManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final SyncListener syncListener;
    /**
     * Username to the per-user listener attached for it; an entry exists exactly while that user
     * node is being watched.
     */
    private final Map<String, FirebaseManager.OnChildEventListener> userListeners = new HashMap<>();
    private FirebaseManager.ConnectionStatusListener connectionStatusListener;

    public interface ModifyCallback {
        void onSuccess();
        void onError(String error);
    }

    public interface SyncListener {
        void onMessageAdded(MessageModel message);
        void onMessageModified(MessageModel message);
        void onMessageDeleted(String messageId, String username);
        void onSyncError(String error);
    }

    /**
     * Starts all three subscriptions at construction, so the listener may receive events as soon
     * as the FirebaseManager delivers them.
     */
    public RealtimeSyncManager(Context context, SyncListener listener) {
        this.firebaseManager = FirebaseManager.getInstance(context);
        this.syncListener = listener;

        loadAllExistingMessages();
        setupRealtimeListener();
        setupConnectionMonitor();
    }

    // ─────────────────────────────────────────────
    // الاتصال بـ Firebase
    // ─────────────────────────────────────────────

    private void loadAllExistingMessages() {
        firebaseManager.getSingleData(MESSAGES_PATH, new FirebaseManager.OnSingleValueListener() {
            @Override
            public void onDataReceived(DataSnapshot snapshot) {
                if (!snapshot.exists()) return;

                // Each user's listener hands on the stored messages as it starts, so they are not
                // handed on here as well.
                for (DataSnapshot userChatsSnapshot : snapshot.getChildren()) {
                    String username = userChatsSnapshot.getKey();
                    if (username == null) continue;

                    // The root listener's onChildAdded may also report the same user, so both
                    // paths rely on the duplicate guard in attachUserMessageListener.
                    attachUserMessageListener(username);
                }
            }

            @Override
            public void onError(DatabaseError error) {
                Log.e(TAG, "Initial load error: " + error.getMessage());
            }
        });
    }

    private void setupRealtimeListener() {
        firebaseManager.listenToChildEvents(MESSAGES_PATH, new FirebaseManager.OnChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                String username = snapshot.getKey();
                if (username != null) {
                    attachUserMessageListener(username);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {}

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                String username = snapshot.getKey();
                if (username == null) return;

                // Notify deletion for every message of the removed user
                for (DataSnapshot msg : snapshot.getChildren()) {
                    String mid = msg.getKey();
                    if (mid != null && syncListener != null) {
                        syncListener.onMessageDeleted(mid, username);
                    }
                }
                detachUserMessageListener(username);
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {}

            @Override
            public void onError(DatabaseError error) {
                if (syncListener != null) {
                    syncListener.onSyncError("خطأ في المزامنة: " + error.getMessage());
                }
                Log.e(TAG, "Realtime sync error: " + error.getMessage());
            }
        });
    }

    private void setupConnectionMonitor() {
        connectionStatusListener = new FirebaseManager.ConnectionStatusListener() {
            // Starts false, so the first successful connection logs nothing; only a recovery after
            // a loss is logged.
            private boolean wasDisconnected = false;

            @Override
            public void onConnectionStatusChanged(boolean isConnected, long pingMs) {
                // A ping of -1 counts as not yet connected even when isConnected is true; for
                // example (true, -1) then (true, 42) marks a loss and then logs "42ms" once.
                if (isConnected && pingMs != -1) {
                    if (wasDisconnected) {
                        Log.d(TAG, "Ping connected (" + pingMs + "ms)");
                        wasDisconnected = false;
                    }
                } else {
                    wasDisconnected = true;
                    Log.d(TAG, "Connection lost or Ping is connecting...");
                }
            }
        };
        firebaseManager.addConnectionStatusListener(connectionStatusListener);
    }

    private void attachUserMessageListener(String username) {
        // Guards against a second listener for the same user when both the initial read and the
        // root onChildAdded report that user.
        if (userListeners.containsKey(username)) return;

        FirebaseManager.OnChildEventListener listener = new FirebaseManager.OnChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildKey) {
                processSingleMessage(snapshot, username, "ADDED");
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildKey) {
                processSingleMessage(snapshot, username, "CHANGED");
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                processSingleMessage(snapshot, username, "REMOVED");
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildKey) {}

            @Override
            public void onError(DatabaseError error) {}
        };
        // Recorded before listening starts, so a re-entrant attach for the same username during
        // listenToChildEvents would already see the entry.
        userListeners.put(username, listener);
        firebaseManager.listenToChildEvents(MESSAGES_PATH + "/" + username, listener);
    }

    private void detachUserMessageListener(String username) {
        // Removing the map entry lets a user node that is later re-created be attached again.
        userListeners.remove(username);
        firebaseManager.stopListening(MESSAGES_PATH + "/" + username);
    }

    /**
     * Parses a single message snapshot and delegates to SyncListener.
     * The snapshot ID becomes messageId. If message.getUsername() is
     * null, the username from the message path is used instead.
     */
    private void processSingleMessage(DataSnapshot messageSnapshot,
                                      String username, String eventType) {
        MessageModel message = messageSnapshot.getValue(MessageModel.class);
        String messageId = messageSnapshot.getKey();

        // A snapshot that does not parse is dropped for ADDED and CHANGED, but a removal is still
        // reported, since it needs only the key and the username from the path.
        if (message == null && !"REMOVED".equals(eventType)) return;

        if (message != null) {
            message.setMessageId(messageId);
            // Messages stored without a username take the path segment, so listeners always get
            // the user node the message lives under.
            if (message.getUsername() == null) {
                message.setUsername(username);
            }
        }

        if (syncListener != null) {
            switch (eventType) {
                case "ADDED":   syncListener.onMessageAdded(message);      break;
                case "CHANGED": syncListener.onMessageModified(message); break;
                // Deletions pass the snapshot key and path username rather than the parsed model,
                // which may be null here.
                case "REMOVED": syncListener.onMessageDeleted(messageId, username); break;
            }
        }
    }

    // ─────────────────────────────────────────────
    // Sending & Modifying Messages
    // ─────────────────────────────────────────────

    private boolean checkConnection(String action, ModifyCallback cb) {
        // The quota check comes before the connection check, so a full app reports its limit
        // message; when no last error is stored, a fixed fallback text is used.
        if (firebaseManager.isLimitExceeded()) {
            if (cb != null) cb.onError("لا يمكن " + action + ": " + 
                (firebaseManager.getLastErrorMessage() != null ? firebaseManager.getLastErrorMessage() : "التطبيق ممتلئ حالياً"));
            return false;
        }
        if (!firebaseManager.isFirebaseConnected()) {
            if (cb != null) cb.onError("لا يمكن " + action + ": جاري الاتصال بالخادم...");
            return false;
        }
        return true;
    }

    /**
     * The caller supplies the message ID, which becomes the node key; processSingleMessage later
     * copies that key back into messageId.
     */
    public void sendMessage(String username, String text, String senderName, String gender, int admin, String replyToId, String replyToMessage, String replyToSender, String replyToUsername, String newsId, String newsTitle, String newsImg, String newsDescription, String newsLink, String id, ModifyCallback cb) {
        if (!checkConnection("الإرسال", cb)) return;

        MessageModel msg = new MessageModel(id, text, firebaseManager.getServerTimestamp(), username, senderName, gender, admin, replyToId, replyToMessage, replyToSender, replyToUsername);
        // News fields are written only when newsId is non-null; otherwise the model keeps whatever
        // defaults its constructor gives them.
        if (newsId != null) {
            msg.setNewsId(newsId);
            msg.setNewsTitle(newsTitle);
            msg.setNewsImg(newsImg);
            msg.setNewsDescription(newsDescription);
            msg.setNewsLink(newsLink);
        }
        
        // Writes to messages/username/id, which the per-user listener for that username reports as
        // ADDED, or the root listener attaches first if the user node is new.
        firebaseManager.pushData(MESSAGES_PATH + "/" + username + "/" + id, msg, new FirebaseManager.FirebaseCallback() {
            @Override public void onSuccess() { if (cb != null) cb.onSuccess(); }
            @Override public void onFailure(Exception e) { if (cb != null) cb.onError("فشل في إرسال الرسالة: " + e.getMessage()); }
        });
    }

    public void editMessage(String username, String messageId, String newText, ModifyCallback cb) {
        if (!checkConnection("التعديل", cb)) return;
        
        // Only the text key is sent, which the user's listener will report as CHANGED.
        Map<String, Object> updates = new HashMap<>();
        updates.put("text", newText);
        firebaseManager.updateData(MESSAGES_PATH + "/" + username + "/" + messageId, updates, new FirebaseManager.FirebaseCallback() {
            @Override public void onSuccess() { if (cb != null) cb.onSuccess(); }
            @Override public void onFailure(Exception e) { if (cb != null) cb.onError("فشل في تعديل الرسالة: " + e.getMessage()); }
        });
    }

    public void deleteMessage(String username, String messageId, ModifyCallback cb) {
        if (!checkConnection("الحذف", cb)) return;
        
        firebaseManager.deleteData(MESSAGES_PATH + "/" + username + "/" + messageId, new FirebaseManager.FirebaseCallback() {
            @Override public void onSuccess() { if (cb != null) cb.onSuccess(); }
            // Unlike send and edit, the failure text here is the exception message with no prefix.
            @Override public void onFailure(Exception e) { if (cb != null) cb.onError(e.getMessage()); }
        });
    }

    public void cleanup() {
        // The root listener is stopped first, so no new user node can be attached while the
        // per-user listeners are being stopped.
        firebaseManager.stopListening(MESSAGES_PATH);
        for (String username : userListeners.keySet()) {
            firebaseManager.stopListening(MESSAGES_PATH + "/" + username);
        }
        // Cleared after the loop rather than inside it, so the key set is not modified while it is
        // being iterated.
        userListeners.clear();
        if (connectionStatusListener != null) {
            firebaseManager.removeConnectionStatusListener(connectionStatusListener);
        }
    }
}
