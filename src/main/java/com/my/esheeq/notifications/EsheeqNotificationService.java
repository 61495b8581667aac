/*
 * Keeps a foreground service alive that watches four Firebase Realtime Database nodes (the
 * signed-in user's record, news, chat messages and the app version) and polls an episodes JSON
 * feed every two minutes, turning unseen items into notifications. Each source compares the ids it
 * finds with a comma-joined history in shared preferences, and only unseen ones reach
 * sendNotification, which checks login and admin level before building the alert on a worker
 * thread. Login state comes from "LoginPrefs": without a username no Firebase listener runs. A
 * change to the user's admin level or name rewrites those prefs and sends an in-app broadcast that
 * tears down and re-attaches every listener. onCreate sets up the foreground notification first,
 * then the receiver, the poll and the listeners.
 */
package com.my.esheeq.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class EsheeqNotificationService extends Service {

    private static final String TAG = "EsheeqService";
    /**
     * Three preference files are used: "LoginPrefs" for the signed-in username, admin level and
     * name, NOTIF_PREFS for per-category on/off switches that default to on, and PREFS_NAME for
     * the histories of handled items.
     */
    private static final String PREFS_NAME = "EsheeqPrefs";
    private static final String NOTIF_PREFS = "EsheeqNotifPrefs";
    /**
     * Each history key holds the ids already handled for one source, joined with commas; reading
     * splits on commas, so an entry that itself contains a comma comes back as several.
     */
    private static final String KEY_EPISODE_HISTORY = "notified_episode_urls";
    private static final String KEY_NEWS_HISTORY = "notified_news_ids";
    private static final String KEY_REPLY_HISTORY = "notified_reply_ids";
    private static final String CHANNEL_ID = "EsheeqPersistentService";
    private static final String EPISODES_API_URL = "https://episodes-api.example/cima/lastep.php";
    /**
     * Upper bound on entries kept per history; trimming keeps the tail of the list.
     */
    private static final int HISTORY_LIMIT = 3000;

    /**
     * Main-looper handler that drives the episodes poll; onDestroy clears every callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared client for the episodes fetch, with 30-second connect and read timeouts.
     */
    private final OkHttpClient client = buildHttpClient();
    private BroadcastReceiver userChangeReceiver;

    /**
     * Each reference is paired with the listener registered on it, so stopAllFirebaseListeners can
     * detach exactly that pair before a restart.
     */
    private DatabaseReference newsRef, chatRef, updateRef, userAdminRef;
    private ValueEventListener newsListener, chatListener, updateListener, userAdminListener;

    /**
     * Set while Firebase listeners run for a logged-in user; lets non-forced refreshes from
     * onCreate and onStartCommand skip re-registering.
     */
    private boolean isMonitoringActive = false;

    private static OkHttpClient buildHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DownloadHelper.handleSSL();
        // Foreground state comes first, so the ongoing notification exists before the receiver,
        // the poll and the listeners start.
        startForegroundService();
        setupUserChangeReceiver();
        startEpisodesMonitoring();
        refreshAllMonitoring(false);
    }

    private void setupUserChangeReceiver() {
        userChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast forces a full restart of the Firebase listeners, so they pick up
                // the username and admin level now stored in "LoginPrefs".
                refreshAllMonitoring(true);
            }
        };
        IntentFilter filter = new IntentFilter("com.my.esheeq.ACTION_ADMIN_CHANGED");
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it; the one sent by startUserStatusMonitoring carries this
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(userChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(userChangeReceiver, filter);
        }
    }

    private void refreshAllMonitoring(boolean force) {
        // Without force, listeners that are already active are left alone; with force, or when
        // none are active, they are torn down and rebuilt.
        if (!force && isMonitoringActive) return;

        // Listeners are removed before new ones are attached so a restart does not leave two
        // listeners on the same node.
        stopAllFirebaseListeners();
        SharedPreferences userPrefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = userPrefs.getString("username", "Null");

        // "Null" is the default read when no username is stored; it and an empty name both mean no
        // login, in which case the listeners stay detached and the flag is cleared.
        if (!username.equals("Null") && !username.isEmpty()) {
            Log.d(TAG, "Starting/Refreshing Firebase monitoring for: " + username);
            startUserStatusMonitoring(username);
            startNewsMonitoring();
            startUpdateMonitoring();
            startChatReplyMonitoring();
            isMonitoringActive = true;
        } else {
            isMonitoringActive = false;
        }
    }

    /**
     * Detaches without clearing the fields; each start method reassigns its reference and
     * listener.
     */
    private void stopAllFirebaseListeners() {
        if (newsRef != null && newsListener != null) newsRef.removeEventListener(newsListener);
        if (updateRef != null && updateListener != null) updateRef.removeEventListener(updateListener);
        if (chatRef != null && chatListener != null) chatRef.removeEventListener(chatListener);
        if (userAdminRef != null && userAdminListener != null) userAdminRef.removeEventListener(userAdminListener);
    }

    private void startForegroundService() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Minimum importance with no badge keeps the persistent notification quiet; alerts use
            // the separate high-importance "esheeq_instant" channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "خدمة التنبيهات", NotificationManager.IMPORTANCE_MIN);
            channel.setShowBadge(false);
            if (manager != null) manager.createNotificationChannel(channel);
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle("تنبيهات قصة عشق")
                .setContentText("خدمة التنبيهات تعمل لضمان وصول الإشعارات")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .build();

        try {
            // On Android 14 and later the special-use type is passed; if that call throws, the
            // two-argument form is tried once and a second failure is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(2001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(2001, notification);
            }
        } catch (Exception e) {
            try { startForeground(2001, notification); } catch (Exception ignored) {}
        }
    }

    private void startUserStatusMonitoring(String username) {
        userAdminRef = FirebaseManager.getInstance(this).getUserRef(username);

        userAdminListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing user node is ignored, so the prefs keep their last values.
                if (!snapshot.exists()) return;

                SharedPreferences userPrefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);

                // The database returns whole numbers as Long; any other type or a missing field
                // counts as level 0.
                Object adminValue = snapshot.child("admin").getValue();
                int newAdminLevel = 0;
                if (adminValue instanceof Long) newAdminLevel = ((Long) adminValue).intValue();
                else if (adminValue instanceof Integer) newAdminLevel = (Integer) adminValue;

                String newName = snapshot.child("name").getValue(String.class);
                // With no stored level the default -1 differs from any level read here unless the
                // node stores -1, so the first snapshot after login writes the prefs and
                // broadcasts.
                int oldAdminLevel = userPrefs.getInt("admin", -1);
                String oldName = userPrefs.getString("name", "");

                // The prefs are written before broadcasting: the receiver restarts all listeners,
                // and re-attaching this one fires it again with the same data. Because prefs now
                // match, no second broadcast follows and the cycle ends. commit() writes
                // synchronously, so the restarted listeners read the new values.
                if (oldAdminLevel != newAdminLevel || (newName != null && !newName.equals(oldName))) {
                    userPrefs.edit().putInt("admin", newAdminLevel).putString("name", newName).commit();
                    Intent intent = new Intent("com.my.esheeq.ACTION_ADMIN_CHANGED");
                    // Setting the package keeps the broadcast inside this app, matching the
                    // not-exported receiver.
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        };
        userAdminRef.addValueEventListener(userAdminListener);
    }

    private void startNewsMonitoring() {
        // If the news reference cannot be obtained, news monitoring is skipped while the other
        // listeners still start.
        try { newsRef = FirebaseManager.getInstance(this).getNewsRef(); } catch (Exception e) { return; }
        newsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Each change delivers the whole news node, so processNewsQueue compares every
                // post with the history each time.
                if (snapshot.exists()) processNewsQueue(snapshot);
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        };
        newsRef.addValueEventListener(newsListener);
    }

    private void processNewsQueue(DataSnapshot snapshot) {
        // When the news switch is off the history is left untouched, so posts that appear
        // meanwhile are still alerted once it is back on, if they still exist.
        if (!getSharedPreferences(NOTIF_PREFS, MODE_PRIVATE).getBoolean("notif_news", true)) return;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String history = prefs.getString(KEY_NEWS_HISTORY, "");
        List<String> historyList = new ArrayList<>();
        if (!history.isEmpty()) historyList.addAll(Arrays.asList(history.split(",")));

        // currentKeys collects every post id in this snapshot; toNotify keeps only those not yet
        // in the history.
        Set<String> currentKeys = new HashSet<>();
        List<DataSnapshot> toNotify = new ArrayList<>();
        
        for (DataSnapshot postSnapshot : snapshot.getChildren()) {
            String postId = postSnapshot.getKey();
            if (postId != null) {
                currentKeys.add(postId);
                if (!historyList.contains(postId)) {
                    toNotify.add(postSnapshot);
                }
            }
        }
        
        // Forget ids of posts that no longer exist
        historyList.retainAll(currentKeys);

        for (DataSnapshot postSnapshot : toNotify) {
            String postId = postSnapshot.getKey();
            String title = postSnapshot.child("title").getValue(String.class);
            String desc = postSnapshot.child("description").getValue(String.class);
            String img = postSnapshot.child("img").getValue(String.class);
            // Posts missing a title or description are neither alerted nor recorded, so they are
            // checked again on the next change.
            if (title != null && desc != null) {
                // The id hash is both notification id and pending-intent request code, so a later
                // alert for the same post replaces the earlier one.
                sendNotification(title, desc, "news", postId.hashCode(), img, false, null);
                historyList.add(0, postId);
                BadgeHelper.incrementBadge(this);
            }
        }
        // Saved even when nothing was new, so ids of removed posts leave storage.
        saveHistory(KEY_NEWS_HISTORY, historyList);
    }

    private void startChatReplyMonitoring() {
        chatRef = FirebaseManager.getInstance(this).getMessagesRef();
        chatListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Login is re-read on every change rather than captured when the listener was
                // attached.
                SharedPreferences userPrefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                String currentUser = userPrefs.getString("username", "Null");
                int adminLevel = userPrefs.getInt("admin", 0);
                if ("Null".equals(currentUser) || currentUser.isEmpty()) return;
                processChatAlerts(snapshot, currentUser, adminLevel);
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        };
        chatRef.addValueEventListener(chatListener);
    }

    private void processChatAlerts(DataSnapshot snapshot, String currentUser, int adminLevel) {
        // When the chat switch is off the history is not updated, so messages arriving meanwhile
        // are treated as new once it is back on.
        if (!getSharedPreferences(NOTIF_PREFS, MODE_PRIVATE).getBoolean("notif_chat", true)) return;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String history = prefs.getString(KEY_REPLY_HISTORY, "");
        List<String> historyList = new ArrayList<>();

        if (!history.isEmpty()) historyList.addAll(Arrays.asList(history.split(",")));

        // With no history saved yet, existing messages are only recorded, not notified; a saved
        // empty history (no messages then) is not a first fill.
        boolean initialFill = !prefs.contains(KEY_REPLY_HISTORY);
        // Collects every message id seen, used below to drop ids of deleted messages.
        Set<String> activeMessageIds = new HashSet<>();

        // Messages sit two levels deep: one child per user, each holding messages keyed by message
        // id.
        for (DataSnapshot userSnap : snapshot.getChildren()) {
            for (DataSnapshot childSnap : userSnap.getChildren()) {
                String msgId = childSnap.getKey();
                if (msgId == null) continue;

                activeMessageIds.add(msgId);

                if (!historyList.contains(msgId)) {
                    if (!initialFill) {
                        String sender = childSnap.child("username").getValue(String.class);
                        String senderName = childSnap.child("senderName").getValue(String.class);
                        String message = childSnap.child("text").getValue(String.class);

                        // Own messages and messages without a sender are recorded without an
                        // alert.
                        if (sender == null || sender.equals(currentUser)) {
                            historyList.add(msgId);
                            continue;
                        }

                        String replyToUsername = childSnap.child("replyToUsername").getValue(String.class);
                        // A reply addressed to the current user alerts any signed-in user; other
                        // new messages alert only at admin level 1, and the rest are just
                        // recorded.
                        if (replyToUsername != null && replyToUsername.equals(currentUser)) {
                            String replyToMsg = childSnap.child("replyToMessage").getValue(String.class);
                            sendNotification(
                                    (senderName != null ? senderName : "مستخدم") + " رد على رسالتك",
                                    "رد: " + message + (replyToMsg != null ? "\nعلى: " + replyToMsg : ""),
                                    "chat", msgId.hashCode(), null, false, msgId);
                            BadgeHelper.incrementBadge(this);
                        } else if (adminLevel == 1) {
                            sendNotification(
                                    "رسالة جديدة: " + (senderName != null ? senderName : sender),
                                    message,
                                    "chat", msgId.hashCode(), null, false, msgId);
                            BadgeHelper.incrementBadge(this);
                        }
                    }
                    // Every unseen id is recorded here whether or not it was alerted, so no
                    // message alerts twice.
                    historyList.add(msgId);
                }
            }
        }

        // Example: saved history a,b and a snapshot holding b,c: c was appended above, a is
        // dropped here, and b,c is saved.
        historyList.retainAll(activeMessageIds);
        // New ids are appended, so keeping the last HISTORY_LIMIT entries drops the oldest.
        if (historyList.size() > HISTORY_LIMIT) {
            historyList = historyList.subList(historyList.size() - HISTORY_LIMIT, historyList.size());
        }
        saveHistory(KEY_REPLY_HISTORY, historyList);
    }

    private void startUpdateMonitoring() {
        updateRef = FirebaseManager.getInstance(this).getVersionRef();
        updateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The listener also fires when attached, so the check runs every time the
                // listeners are restarted.
                checkAndNotifyUpdate(snapshot);
            }
            @Override public void onCancelled(@NonNull DatabaseError e) {}
        };
        updateRef.addValueEventListener(updateListener);
    }

    private void checkAndNotifyUpdate(DataSnapshot snapshot) {
        if (!snapshot.exists()) return;

        try {
            // The version is a number (or a numeric text), as the app writes it, or a node whose
            // code stands beside its title, description and url.
            Object value = snapshot.getValue();
            // Non-numeric text throws and the empty catch drops the check; a plain number leaves
            // title, description and url null because those children do not exist.
            Long remoteVersionCode = value instanceof Number ? Long.valueOf(((Number) value).longValue())
                    : value instanceof String ? Long.valueOf((String) value) : snapshot.child("code").getValue(Long.class);
            String title = snapshot.child("title").getValue(String.class);
            String desc = snapshot.child("description").getValue(String.class);
            String url = snapshot.child("url").getValue(String.class);

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Example: remote 42 against installed 41 posts the alert; 41 or lower posts nothing.
            int currentVersionCode = pInfo.versionCode;

            if (remoteVersionCode != null && remoteVersionCode > currentVersionCode) {
                // The fixed id 3001 makes repeated update alerts replace one another; with
                // isUpdate set the url becomes the "update_url" extra.
                sendNotification(title, desc != null ? desc : "تحديث جديد متوفر", url, 3001, null, true, null);
            }
        } catch (Exception e) {}
    }

    private void startEpisodesMonitoring() {
        // Callbacks posted with the "episodes_loop" token are cleared before scheduling starts.
        handler.removeCallbacksAndMessages("episodes_loop");
        // Polls the episodes feed every two minutes, starting after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no network the next attempt is scheduled two minutes out without starting a
                // thread.
                if (!DownloadHelper.isNetworkAvailable(EsheeqNotificationService.this)) {
                    handler.postDelayed(this, 120000);
                    return;
                }
                // The blocking call runs on its own thread because this runnable executes on the
                // main looper; parsing and alerting happen on that worker thread too.
                new Thread(() -> {
                    try {
                        // When the JVM system property "esheeq.episodes.url" is set, it replaces
                        // the built-in feed address.
                        Request request = new Request.Builder().url(System.getProperty("esheeq.episodes.url", EPISODES_API_URL)).header("User-Agent", DownloadHelper.MODERN_USER_AGENT).build();
                        try (Response response = client.newCall(request).execute()) {
                            // A failed status or empty body is skipped without logging; the next
                            // cycle tries again.
                            if (response.isSuccessful() && response.body() != null) {
                                parseAndProcessEpisodesJson(response.body().string());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Episodes fetch failed: " + e.getMessage());
                    }
                }).start();
                // The next run is queued as soon as the thread starts, not when it finishes, and
                // carries the "episodes_loop" token that the removal above matches.
                handler.postAtTime(this, "episodes_loop", SystemClock.uptimeMillis() + 120000);
            }
        }, 5000);
    }

    private void parseAndProcessEpisodesJson(String jsonResponse) {
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // A missing or non-array "episodes" field throws and is logged; a missing link or
            // image becomes an empty string, and a missing title falls back to a default text.
            JSONArray episodes = jsonObject.getJSONArray("episodes");
            List<String> links = new ArrayList<>(), titles = new ArrayList<>(), images = new ArrayList<>();
            // Three parallel lists share indexes so processEpisodesQueue can pair each link with
            // its title and image.
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject episode = episodes.getJSONObject(i);
                links.add(episode.optString("link"));
                titles.add(episode.optString("title", "حلقة جديدة"));
                images.add(episode.optString("image"));
            }
            processEpisodesQueue(links, titles, images);
        } catch (Exception e) {
            Log.e(TAG, "JSON error: " + e.getMessage());
        }
    }

    private void processEpisodesQueue(List<String> links, List<String> titles, List<String> images) {
        if (!getSharedPreferences(NOTIF_PREFS, MODE_PRIVATE).getBoolean("notif_episodes", true)) return;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String history = prefs.getString(KEY_EPISODE_HISTORY, "");
        List<String> historyList = new ArrayList<>();
        if (!history.isEmpty()) historyList.addAll(Arrays.asList(history.split(",")));
        boolean changed = false;
        // Walks from the last entry to the first, so alerts go out and links are appended in
        // reverse feed order.
        for (int i = links.size() - 1; i >= 0; i--) {
            String currentUrl = links.get(i);
            // The link is the episode's identity and also its notification link, opened as intent
            // data because it starts with "http".
            if (!historyList.contains(currentUrl)) {
                sendNotification(titles.get(i), "حلقة جديدة متوفرة الآن", currentUrl, Math.abs(currentUrl.hashCode()), images.get(i), false, null);
                historyList.add(currentUrl);
                changed = true;
                BadgeHelper.incrementBadge(this);
            }
        }
        // This history is written only when something was added, and links that leave the feed are
        // never pruned.
        if (changed) saveHistory(KEY_EPISODE_HISTORY, historyList);
    }

    private void saveHistory(String key, List<String> list) {
        // Keeps the last HISTORY_LIMIT entries; the sublist view is only read to build the string.
        if (list.size() > HISTORY_LIMIT) list = list.subList(list.size() - HISTORY_LIMIT, list.size());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) sb.append(",");
        }
        // apply() saves in the background, so the method returns before the write reaches disk.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(key, sb.toString()).apply();
    }

    private boolean canReceiveNotifications() {
        SharedPreferences userPrefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = userPrefs.getString("username", "Null");
        int adminLevel = userPrefs.getInt("admin", 0);
        if ("Null".equals(username) || username.isEmpty()) return false;
        // Signed-in users at admin level 0, 1 or 2 receive alerts; any other stored level
        // suppresses all of them, since every alert passes through sendNotification.
        return adminLevel == 0 || adminLevel == 1 || adminLevel == 2;
    }

    private void sendNotification(String title, String message, String link, int id, String imgUrl, boolean isUpdate, String messageId) {
        // The check runs on the caller's thread; callers record the item in history anyway, so a
        // suppressed alert is not retried.
        if (!canReceiveNotifications()) return;

        // A worker thread is used because the optional image is downloaded with a blocking stream.
        new Thread(() -> {
            try {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists does not add a second one.
                    NotificationChannel channel = new NotificationChannel("esheeq_instant", "تنبيهات فورية", NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(true);
                    if (manager != null) manager.createNotificationChannel(channel);
                }
                Intent intent = new Intent(this, MainActivity.class);
                
                // Routing: "news" and "chat" become a "nav_target" extra (chat also carries the
                // message id), a link starting with "http" becomes intent data, and any other link
                // goes into "nav_target" as given.
                if (isUpdate) {
                    intent.putExtra("update_url", link);
                } else if ("news".equals(link)) {
                    intent.putExtra("nav_target", "news");
                } else if ("chat".equals(link)) {
                    intent.putExtra("nav_target", "chat");
                    if (messageId != null) {
                        intent.putExtra("reply_message_id", messageId);
                    }
                } else if (link != null && link.startsWith("http")) {
                    intent.setData(Uri.parse(link));
                } else {
                    intent.putExtra("nav_target", link);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With FLAG_UPDATE_CURRENT, a new alert reusing an id replaces the extras of the
                // earlier pending intent.
                PendingIntent pending = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "esheeq_instant")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setContentTitle(title).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true).setContentIntent(pending).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(NotificationCompat.DEFAULT_ALL);

                // A decoded image switches to the big-picture style and also replaces the large
                // icon; a failed download or undecodable data keeps the big-text style.
                if (imgUrl != null && imgUrl.startsWith("http")) {
                    try (InputStream in = new URL(imgUrl).openStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                            builder.setLargeIcon(bitmap);
                        }
                    } catch (Exception ignored) {}
                }
                // Posting with an id already on screen replaces that alert.
                if (manager != null) manager.notify(id, builder.build());
            } catch (Exception e) {
                Log.e(TAG, "Notification failed: " + e.getMessage());
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This action keeps the service running without touching the listeners.
            if ("ACTION_APP_BACKGROUND".equals(action)) {
                return START_STICKY;
            }
        }
        // Any other start, including a sticky restart with a null intent, starts listeners only if
        // none are active.
        refreshAllMonitoring(false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are detached, the receiver unregistered and all handler callbacks dropped,
        // ending the episodes poll.
        stopAllFirebaseListeners();
        if (userChangeReceiver != null) unregisterReceiver(userChangeReceiver);
        handler.removeCallbacksAndMessages(null);
        // Takes the default database instance offline for the whole process, not only for these
        // listeners.
        FirebaseDatabase.getInstance().goOffline();
    }

    /**
     * Binding returns null; the service is used only by starting it.
     */
    @Nullable @Override public IBinder onBind(Intent intent) { return null; }
}
