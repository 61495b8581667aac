/*
 * Keeps one process-wide list of downloads, stored as JSON in shared preferences, and runs each
 * transfer into a folder under the public Downloads directory. startDownload checks permission,
 * ban level, duplicates and in-flight URLs, then performActualStartDownload adds the entry on the
 * main thread, probes the size on the pool and queues downloadFile. downloadFile streams the body,
 * resuming from the existing file length with an HTTP Range header, and updates progress
 * notifications and the listener. pauseDownload and deleteDownload only flip status and cancel
 * flags, which the copy loop checks after every read. init should run before the list is used,
 * since it loads the stored entries.
 */
package com.my.esheeq.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.model.DownloadModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

// Download status codes: 0 waiting, 1 downloading, 2 completed, 3 failed, 4 paused
public class DownloadHelper {

    private static final String TAG = "DownloadHelper";
    /**
     * One channel id serves the progress, paused and completion notifications;
     * createNotificationChannel registers it on API 26 and later.
     */
    private static final String CHANNEL_ID = "download_channel";
    /**
     * Paused notifications share this group so the system can bundle them.
     */
    private static final String GROUP_KEY_PAUSED = "com.my.esheeq.PAUSED_GROUP";

    /**
     * Preference file and key under which saveDownloads and loadDownloads keep the JSON list.
     */
    private static final String PREFS_NAME = "EsheeqDownloads";
    private static final String KEY_DOWNLOADS = "downloads_list";


    /**
     * 128 KiB, used for both stream buffers and the read array, so each loop turn in downloadFile
     * handles at most this many bytes.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    /**
     * Sent as the User-Agent on both the size probe and the download request.
     */
    public static final String MODERN_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36";

    /**
     * Subfolder created under the public Downloads directory; every file lands here.
     */
    private static final String DOWNLOAD_FOLDER = "esheeq";
    /**
     * Created lazily by getInstance and kept for the whole process.
     */
    private static DownloadHelper instance;
    /**
     * Copy-on-write iteration works on a snapshot, so the loops in init, startDownload and
     * showAllPausedNotifications do not fail while another thread adds or removes an entry.
     */
    private final List<DownloadModel> downloadList = new CopyOnWriteArrayList<>();
    /**
     * Holds URLs whose start has been accepted but whose entry may not yet be in the list.
     */
    private final Set<String> activeUrls = Collections.synchronizedSet(new HashSet<>());
    /**
     * Used to post list changes, listener calls and toasts to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Four workers, but downloadFile is synchronized, so transfers run one after another; probes
     * and file deletions can still run beside a transfer.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private OnDownloadAddedListener listener;
    /**
     * loadDownloads sets this to the highest stored id, so incrementAndGet yields a fresh one:
     * stored ids 3 and 7 give the next entry id 8.
     */
    private final AtomicInteger idGenerator = new AtomicInteger(0);
    /**
     * Set by init on its first call only.
     */
    private boolean loaded;

    /**
     * Creating the helper also installs the default TLS socket factory.
     */
    private DownloadHelper() {
        handleSSL();
    }

    /**
     * Synchronized so two threads cannot each create a helper.
     */
    public static synchronized DownloadHelper getInstance() {
        if (instance == null) instance = new DownloadHelper();
        return instance;
    }

    /**
     * Loads the stored list once per process: a later call, as from a new MainActivity while a
     * transfer still runs, leaves the list as it is.
     */
    public void init(Context context) {
        if (loaded) return;
        loaded = true;
        loadDownloads(context);
        // No thread survives from an earlier process, so entries left waiting (0) or downloading
        // (1) are marked paused (4) and wait for the user to resume them.
        boolean wasResetAny = false;
        for (DownloadModel d : downloadList) {
            if (d.getStatus() == 1 || d.getStatus() == 0) {
                d.setStatus(4);
                wasResetAny = true;
            }
        }
        // Saved even when nothing changed; loading an empty store leaves the list empty.
        saveDownloads(context);
        if (wasResetAny) {
            // إظهار جميع الإشعارات للملفات التي تم إيقافها بسبب إغلاق التطبيق
            showAllPausedNotifications(context);
        }
    }

    /**
     * Only one listener is kept; a new call replaces the old one. updateUI calls it on the main
     * thread.
     */
    public void setListener(OnDownloadAddedListener listener) { this.listener = listener; }
    /**
     * Returns the live list itself, so callers see every later change.
     */
    public List<DownloadModel> getDownloadList() { return downloadList; }

    /**
     * The whole list is written as JSON under one key. A null context skips the save. It locks
     * the list, not the helper that a running transfer holds, so the main thread never waits.
     */
    private void saveDownloads(Context context) {
        if (context == null) return;
        synchronized (downloadList) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = gson.toJson(downloadList);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            prefs.edit().putString(KEY_DOWNLOADS, json).apply();
        }
    }

    /**
     * Replaces the list contents only when a stored string exists and parses to a non-null list;
     * otherwise the list is left as it is.
     */
    private void loadDownloads(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_DOWNLOADS, null);
        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<DownloadModel>>(){}.getType();
            List<DownloadModel> loadedList = gson.fromJson(json, type);
            if (loadedList != null) {
                downloadList.clear();
                downloadList.addAll(loadedList);
                int maxId = 0;
                for (DownloadModel d : loadedList) {
                    if (d.getId() > maxId) maxId = d.getId();
                }
                // Raises the id counter past every loaded entry, so new ids never repeat a stored
                // one.
                idGenerator.set(maxId);
            }
        }
    }

    /**
     * Builds a TLS context with default key and trust managers and makes its factory the default
     * for every later HttpsURLConnection; any exception leaves the previous default in place.
     */
    public static void handleSSL() {
        try {
            // Keep the platform's default certificate and host name checks
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception ignored) {}
    }

    public static boolean isNetworkAvailable(Context context) {
        // Delegates entirely to InternetManager.
        return InternetManager.getInstance(context).isConnected();
    }

    /**
     * The permission depends on the API level: 33 and up asks for READ_MEDIA_VIDEO, 29 to 32 for
     * READ_EXTERNAL_STORAGE, lower levels for WRITE_EXTERNAL_STORAGE. requestPermissions must ask
     * for the same one.
     */
    public boolean checkPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public void requestPermissions(Context context) {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // Only an activity can show the system dialog, with request code 100; any other context
        // gets a toast instead.
        if (context instanceof MainActivity) {
            ActivityCompat.requestPermissions((MainActivity) context, permissions, 100);
        } else {
            ToastHelper.showLong(context, "يرجى منح صلاحية الوصول للتخزين للتمكن من التحميل");
        }
    }

    public void startDownload(Context context, String url, String title) {
        // Permission is checked before the URL, so a missing permission is reported even for an
        // empty URL.
        if (!checkPermissions(context)) {
            ToastHelper.show(context, "يجب منح صلاحية التخزين لبدء التحميل.");
            requestPermissions(context);
            return;
        }
        if (url == null || url.isEmpty()) return;

        // فحص مستوى الأدمن - التحقق من الحظر
        SharedPreferences prefs = context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        // An "admin" value of 3 in LoginPrefs blocks downloads; any other value, including a
        // missing key read as 0, lets them proceed.
        int adminLevel = prefs.getInt("admin", 0);
        if (adminLevel == 3) {
            ToastHelper.show(context, "عذراً، لا يمكنك التحميل لأن حسابك محظور.");
            return;
        }

        // The trimmed title is used only for matching; the untrimmed title goes on to
        // performActualStartDownload.
        String targetTitle = (title != null) ? title.trim() : "";

        // The first entry matching by URL or title decides the outcome: waiting or running gives a
        // toast, completed gives a toast, and failed or paused is resumed.
        for (DownloadModel existing : downloadList) {
            String existingTitle = (existing.getTitle() != null) ? existing.getTitle().trim() : "";

            boolean isUrlMatch = url.equals(existing.getUrl());
            // The title check also matches titles that already carry the " - size" suffix added by
            // performActualStartDownload. For example, "Clip" matches "Clip - 12.0 MB". An empty
            // title never matches by title.
            boolean isTitleMatch = !targetTitle.isEmpty() && (existingTitle.equals(targetTitle) || existingTitle.startsWith(targetTitle + " - "));

            if (isUrlMatch || isTitleMatch) {
                if (existing.getStatus() == 1 || existing.getStatus() == 0) {
                    ToastHelper.show(context, "هذا التحميل قيد التنفيذ بالفعل.");
                } else if (existing.getStatus() == 2) {
                    ToastHelper.show(context, "هذا الملف محمل مسبقاً.");
                } else {
                    resumeDownload(context, existing);
                    ToastHelper.show(context, "استئناف التحميل...");
                }
                switchToDownloads(context);
                return;
            }
        }

        // The new entry is only added to the list later on the main thread. This set covers the
        // gap until the size probe finishes, whether or not it reads a size.
        if (activeUrls.contains(url)) {
            ToastHelper.show(context, "جاري بدء التحميل، يرجى الانتظار...");
            return;
        }

        // Marked before the probe starts; both the success and the failure path of the probe
        // remove it.
        activeUrls.add(url);
        performActualStartDownload(context, url, title);
    }

    /**
     * The entry gets status 0 and its id on the calling thread, so it is complete before the main
     * thread adds it to the list.
     */
    private void performActualStartDownload(Context context, String url, String title) {
        String displayTitle = (title == null || title.isEmpty()) ? "فيديو جديد" : title;
        DownloadModel download = new DownloadModel(displayTitle, url);
        download.setStatus(0);
        download.setId(idGenerator.incrementAndGet());

        // The add is posted to the main thread, while the probe below runs on the pool.
        mainHandler.post(() -> {
            downloadList.add(0, download);
            saveDownloads(context);
            updateUI();
            ToastHelper.show(context, "جاري بدء التحميل...");
            switchToDownloads(context);
        });

        executor.execute(() -> {
            try {
                // getRemoteFileSize catches its own errors and returns 0, so a failed probe still
                // reaches the success path with no size, and downloadFile then learns the size
                // from its own response.
                long size = getRemoteFileSize(url);
                String sizeStr = formatSize(size);

                mainHandler.post(() -> {
                    download.setTotalBytes(size);
                    download.setTotalSize(sizeStr);
                    // For example, "Clip" with 12,582,912 bytes becomes "Clip - 12.0 MB". That
                    // title is also the file name, and since " - 12.0 mb" is not a short
                    // extension, downloadFile saves it as "Clip - 12.0 MB.mp4".
                    if (size > 0) download.setTitle(displayTitle + " - " + sizeStr);
                    saveDownloads(context);
                    updateUI();
                    // The URL is released only after the entry holds its size, and the transfer is
                    // queued with the application context so the worker holds no activity.
                    activeUrls.remove(url);
                    executor.execute(() -> downloadFile(context.getApplicationContext(), download));
                });
            } catch (Exception e) {
                activeUrls.remove(url);
                // On failure the entry is marked failed (3) on the main thread.
                mainHandler.post(() -> {
                    download.setStatus(3);
                    updateUI();
                    ToastHelper.show(context, "فشل الاتصال بالرابط.");
                });
            }
        });
    }

    /**
     * Only a MainActivity can switch tabs; for any other context nothing happens.
     */
    private void switchToDownloads(Context context) {
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.runOnUiThread(() -> activity.switchFragment(R.id.navDownloads));
        }
    }

    /**
     * Tries HEAD first; any reply other than 200 leads to a second GET asking for bytes 0-1. A 206
     * reply with Content-Range "bytes 0-1/5000" gives 5000. Otherwise a 200 or 206 gives
     * Content-Length, which is -1 when the server sends none. Any exception, or any other code,
     * gives 0.
     */
    private long getRemoteFileSize(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", MODERN_USER_AGENT);
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", MODERN_USER_AGENT);
                conn.setRequestProperty("Range", "bytes=0-1");
                code = conn.getResponseCode();
            }
            // A ranged reply tells the whole size after the slash of its Content-Range.
            String range = conn.getHeaderField("Content-Range");
            if (code == HttpURLConnection.HTTP_PARTIAL && range != null) return Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                return conn.getContentLengthLong();
            }
        } catch (Exception ignored) {} finally { if (conn != null) conn.disconnect(); }
        return 0;
    }

    /**
     * A running entry (1) is left alone. Others return to waiting with the cancel flag cleared,
     * then wait on the downloadFile lock; downloadFile saves them once they reach status 1.
     */
    public void resumeDownload(Context context, DownloadModel download) {
        if (!checkPermissions(context)) {
            ToastHelper.show(context, "يرجى منح صلاحية التخزين لاستئناف التحميل.");
            requestPermissions(context);
            return;
        }
        if (download.getStatus() == 1) return;
        download.setStatus(0);
        download.setCancelled(false);
        updateUI();
        executor.execute(() -> downloadFile(context.getApplicationContext(), download));
    }

    /**
     * The running copy loop sees status 4 on its next read and shows the paused notification
     * itself, so only an entry that was not running gets one here. A waiting entry still queued
     * returns early in downloadFile because of status 4.
     */
    public void pauseDownload(Context context, DownloadModel download) {
        int oldStatus = download.getStatus();
        download.setStatus(4);
        download.setCancelled(true);
        saveDownloads(context);
        updateUI();
        if (oldStatus != 1) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            showPausedNotification(context, nm, download);
        }
    }

    public void showAllPausedNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created first because this can run at launch, before any download has
        // created it.
        createNotificationChannel(nm);
        for (DownloadModel d : downloadList) {
            if (d.getStatus() == 4) {
                showPausedNotification(context, nm, d);
            }
        }
    }

    /**
     * The notification id equals the download id, so this replaces that download's progress
     * notification.
     */
    private void showPausedNotification(Context context, NotificationManager nm, DownloadModel d) {
        // A transfer that saved no progress yet has no size text: it has 0 bytes.
        String doneSize = d.getDownloadedSize() != null ? d.getDownloadedSize() : "0 B";
        Intent resumeIntent = new Intent(context, DownloadCancelReceiver.class);
        resumeIntent.setAction(DownloadCancelReceiver.ACTION_RESUME);
        resumeIntent.putExtra(DownloadCancelReceiver.EXTRA_DOWNLOAD_ID, d.getId());
        // Request code id + 10 for resume, + 20 for pause and + 30 for delete keeps each action's
        // PendingIntent apart from the others of the same download; FLAG_UPDATE_CURRENT refreshes
        // the id extra.
        PendingIntent pendingResume = PendingIntent.getBroadcast(context, d.getId() + 10, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_file_download_24)
                .setContentTitle(d.getTitle())
                .setSubText("متوقف مؤقتاً (" + d.getProgress() + "%)")
                .setContentText("الحجم الحالي: " + doneSize + " / " + d.getTotalSize())
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("التحميل متوقف مؤقتاً عند " + d.getProgress() + "%" + "\n" + "الحجم: " + doneSize + " من " + d.getTotalSize()))
                .setOngoing(false)
                .setAutoCancel(false)
                .setGroup(GROUP_KEY_PAUSED)
                .addAction(R.drawable.baseline_file_download_24, "استئناف", pendingResume);
        nm.notify(d.getId(), builder.build());
    }

    /**
     * This method is synchronized on the helper, so only one download body runs at a time even
     * though the pool has four threads; the others wait here. An entry deleted while it waited
     * (no longer in the list) or already finished (2) by an earlier queued run is left as it is. A
     * status of 1 means this entry is already running, and 4 that the user paused it while it
     * waited, so the call does nothing.
     */
    private synchronized void downloadFile(Context context, DownloadModel download) {
        if (!downloadList.contains(download) || download.getStatus() == 2) return;
        if (!checkPermissions(context) || download.getStatus() == 1 || download.getStatus() == 4) {
            // A missing permission turns a waiting entry into paused; an entry already running
            // keeps status 1.
            if (download.getStatus() != 1) download.setStatus(4);
            updateUI(); return;
        }
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(nm);

        NotificationCompat.Builder builder = null;

        try {
            // A folder that neither exists nor can be created throws, so the catch marks the entry
            // failed.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_FOLDER);
            if (!dir.exists() && !dir.mkdirs()) throw new Exception("Folder error");
            // Characters that are not allowed in file names become underscores. A name that ends
            // in a dot and two to four letters or digits is taken to already have an extension.
            String fname = download.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!fname.toLowerCase().matches(".*\\.[a-z0-9]{2,4}")) fname += ".mp4";
            File file = new File(dir, fname);
            // The path is stored so deleteDownload can remove the file and the completion
            // notification can show it.
            download.setFilePath(file.getAbsolutePath());

            // The length of a partial file is the resume offset: a file of 4,000,000 bytes sends
            // "Range: bytes=4000000-".
            long start = file.exists() ? file.length() : 0;
            URL url = new URL(download.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", MODERN_USER_AGENT);

            if (start > 0) conn.setRequestProperty("Range", "bytes=" + start + "-");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            // A server that ignores Range answers 200 with the whole body. The offset then drops
            // to 0, so the output stream below also overwrites the file instead of appending.
            if (start > 0 && code != HttpURLConnection.HTTP_PARTIAL) start = 0;
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) throw new Exception("HTTP " + code);

            // On a 206 reply Content-Length counts only the remainder, so the offset is added
            // back: 8,000,000 after an offset of 4,000,000 gives 12,000,000. With no length sent
            // (-1), the probed size is kept.
            long detected = conn.getContentLengthLong();
            long totalSize = (detected != -1) ? detected + start : download.getTotalBytes();
            download.setTotalBytes(totalSize);
            download.setTotalSize(formatSize(totalSize));
            // Status 1 is set only after a good response, so a waiting entry that fails to connect
            // goes from 0 straight to failed.
            download.setStatus(1);
            download.setCancelled(false);
            saveDownloads(context);
            updateUI();

            Intent pauseIntent = new Intent(context, DownloadCancelReceiver.class);
            pauseIntent.setAction(DownloadCancelReceiver.ACTION_PAUSE);
            pauseIntent.putExtra(DownloadCancelReceiver.EXTRA_DOWNLOAD_ID, download.getId());
            PendingIntent pendingPause = PendingIntent.getBroadcast(context, download.getId() + 20, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent deleteIntent = new Intent(context, DownloadCancelReceiver.class);
            deleteIntent.setAction(DownloadCancelReceiver.ACTION_DELETE);
            deleteIntent.putExtra(DownloadCancelReceiver.EXTRA_DOWNLOAD_ID, download.getId());
            PendingIntent pendingDelete = PendingIntent.getBroadcast(context, download.getId() + 30, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Ongoing, low priority and alerting only once, so the progress updates below reuse
            // this builder without sound or vibration each time.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.baseline_file_download_24)
                    .setContentTitle(download.getTitle())
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(R.drawable.baseline_pause_24, "إيقاف مؤقت", pendingPause)
                    .addAction(R.drawable.baseline_delete_24, "حذف", pendingDelete);

            bis = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
            // Appends when resuming; otherwise truncates and writes the file from the start.
            bos = new BufferedOutputStream(new FileOutputStream(file, start > 0), BUFFER_SIZE);

            byte[] data = new byte[BUFFER_SIZE];
            int count;
            long downloaded = start;

            long lastTime = System.currentTimeMillis();
            long lastBytes = downloaded;

            while ((count = bis.read(data)) != -1) {
                // Checked after a read but before writing, so the buffer just read is dropped and
                // the file length stays a valid resume offset. A pause shows the paused
                // notification; a delete removes the progress notification. The return still runs
                // the finally block.
                if (download.isCancelled() || download.getStatus() == 4) {
                    if (download.getStatus() == 4) showPausedNotification(context, nm, download);
                    else nm.cancel(download.getId());
                    return;
                }
                bos.write(data, 0, count);
                downloaded += count;
                download.setDownloadedBytes(downloaded);
                download.setDownloadedSize(formatSize(downloaded));
                // The long product comes before the division: 6,000,000 of 12,000,000 bytes gives
                // 50.
                int progress = (totalSize > 0) ? (int) (downloaded * 100 / totalSize) : 0;
                download.setProgress(progress);

                long currentTime = System.currentTimeMillis();
                long timeElapsed = currentTime - lastTime;

                // Notification and listener updates happen only when more than a second has
                // passed. For example, 2,097,152 bytes in 1,500 ms is about 1,398,101 B/s, shown
                // as "1.3 MB/s"; 6,000,000 remaining bytes then give 4 seconds.
                if (timeElapsed > 1000) {
                    double bytesPerSecond = (downloaded - lastBytes) / (timeElapsed / 1000.0);
                    long remainingBytes = totalSize - downloaded;

                    String speedText = (bytesPerSecond > 0) ? formatSize(bytesPerSecond) + "/s" : "0 B/s";
                    String timeText = (bytesPerSecond > 0) ? formatTime(remainingBytes / (long) bytesPerSecond) : "جاري الحساب...";

                    String combinedSubText = download.getDownloadedSize() + " / " + download.getTotalSize() + " • " + speedText;
                    String bigText = "الحجم: " + download.getDownloadedSize() + " من " + download.getTotalSize() +
                            "\n" + "السرعة: " + speedText + "\n" + "الوقت المتبقي: " + timeText;

                    builder.setSubText("جاري التحميل (" + progress + "%)")
                            .setContentText(combinedSubText)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                            .setProgress(100, progress, false);

                    nm.notify(download.getId(), builder.build());
                    updateUI();
                    lastTime = currentTime;
                    lastBytes = downloaded;
                }
            }
            bos.flush();
            // Completion is declared when the known total is reached, or, with no total known,
            // when the stream ends: its length is then the total.
            if (totalSize <= 0 || downloaded >= totalSize) {
                if (totalSize <= 0) { download.setTotalBytes(downloaded); download.setTotalSize(formatSize(downloaded)); }
                download.setStatus(2);
                download.setProgress(100);
                saveDownloads(context);
                nm.cancel(download.getId());
                // The completion notification uses id + 1000, so cancelling the progress
                // notification does not remove it.
                showCompleteNotification(context, nm, download);
                mainHandler.post(() -> ToastHelper.show(context, "اكتمل تحميل: " + download.getTitle()));
            }
            updateUI();
        } catch (Exception e) {
            // A failure caused by a pause or delete is not reported as a failure. Any other
            // failure is saved as status 3 and its progress notification removed.
            if (download.getStatus() != 4 && !download.isCancelled()) {
                download.setStatus(3);
                saveDownloads(context);
                nm.cancel(download.getId());
                updateUI();
            }
        } finally {
            // The output stream is closed first, which flushes its buffer to the file before the
            // connection goes away.
            try { if (bos != null) bos.close(); if (bis != null) bis.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Tapping the notification opens MainActivity with a "nav_target" extra of "downloads"; the
     * auto-cancel flag clears it on tap.
     */
    private void showCompleteNotification(Context context, NotificationManager nm, DownloadModel d) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("nav_target", "downloads");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent p = PendingIntent.getActivity(context, d.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.baseline_file_download_24)
                .setContentTitle(d.getTitle())
                .setContentText("اكتمل التحميل بنجاح")
                .setSubText("تم بنجاح")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("تم اكتمال تحميل الملف بنجاح." + "\n" + "الحجم النهائي: " + d.getTotalSize() + "\n" + "المسار: " + d.getFilePath()))
                .setAutoCancel(true)
                .setContentIntent(p);
        nm.notify(d.getId() + 1000, b.build());
    }

    /**
     * Does nothing below API 26; repeat calls with the same id are allowed by the platform.
     */
    private void createNotificationChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("إشعارات تحميل الملفات");
            channel.enableVibration(true);
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * The cancel flag stops a running loop at its next read, and removing the entry makes a queued
     * downloadFile return early. The file is deleted on the pool, off the main thread.
     */
    public void deleteDownload(Context context, DownloadModel d) {
        d.setCancelled(true);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(d.getId());
        downloadList.remove(d);
        saveDownloads(context);
        updateUI();
        executor.execute(() -> {
            if (d.getFilePath() != null) {
                File f = new File(d.getFilePath());
                if (f.exists()) f.delete();
            }
        });
    }

    /**
     * Always posted, so the listener runs on the main thread even when called from a worker; with
     * no listener set nothing happens.
     */
    private void updateUI() {
        mainHandler.post(() -> {
            if (listener != null) listener.onDownloadAdded();
        });
    }

    // --- دوال تنسيق المساحة والزمن ---

    public String formatSize(long bytes) {
        if (bytes <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        if (digitGroups >= units.length) digitGroups = units.length - 1;
        return String.format("%.1f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Same steps for a fractional byte count, as the bytes-per-second speed in downloadFile.
     */
    public String formatSize(double bytes) {
        if (bytes <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        if (digitGroups >= units.length) digitGroups = units.length - 1;
        return String.format("%.1f %s", bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * Zero or negative gives a fixed text. Under 60 shows seconds, under an hour minutes and
     * seconds (125 gives 2 and 5), otherwise hours and minutes (3,725 gives 1 and 2).
     */
    private String formatTime(long seconds) {
        if (seconds <= 0) return "لحظات";
        if (seconds < 60) return seconds + " ث";
        long mins = seconds / 60;
        if (mins < 60) return mins + " د و " + (seconds % 60) + " ث";
        long hours = mins / 60;
        return hours + " ساعة و " + (mins % 60) + " د";
    }

    /**
     * Called through updateUI after every status or progress change, not only after additions.
     */
    public interface OnDownloadAddedListener { void onDownloadAdded(); }
}
