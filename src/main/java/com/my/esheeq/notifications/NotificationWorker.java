/*
 * Checks a sitemap in the background for new episode pages and posts one notification for each
 * episode not seen before. doWork runs only with a network and a stored login, checkNewEpisodes
 * fetches the XML, parseSitemapAndNotify pulls out up to 15 episode entries and compares them with
 * a comma-joined history in SharedPreferences, and showNotification builds each notification. That
 * history is the only state kept between runs, and saveHistory trims it to the newest
 * HISTORY_LIMIT entries.
 */
package com.my.esheeq.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.DownloadHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NotificationWorker extends Worker {

    private static final String TAG = "NotificationWorker";
    private static final String SITEMAP_URL = "https://media-site.example/cima/sitemap.php";
    private static final String PREFS_NAME = "EsheeqPrefs";
    private static final String CHANNEL_ID = "esheeq_instant";
    private static final String KEY_EPISODE_HISTORY = "notified_episode_urls";
    /**
     * Cap on stored episode URLs; saveHistory keeps the front of the list, which holds the most
     * recently added URLs.
     */
    private static final int HISTORY_LIMIT = 50;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        DownloadHelper.handleSSL();
    }

    private static OkHttpClient getOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);

        return builder.build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Worker started checking for new episodes...");

        // Without a network the run asks WorkManager to retry later instead of counting as done.
        if (!DownloadHelper.isNetworkAvailable(getApplicationContext())) {
            return Result.retry();
        }

        SharedPreferences sessionPrefs = getApplicationContext()
                .getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        String username = sessionPrefs.getString("username", "Null");
        int admin = sessionPrefs.getInt("admin", 0);

        // The check runs only for a stored, non-empty username with admin 0, 1 or 2; with no login
        // the default "Null" comes back and the work ends as success, so it is not retried.
        if ("Null".equals(username) || username.isEmpty() ||
                !(admin == 0 || admin == 1 || admin == 2)) {
            return Result.success();
        }

        // Errors are logged but still reported as success, so WorkManager does not retry a failed
        // fetch.
        try {
            checkNewEpisodes();
        } catch (Exception e) {
            Log.e(TAG, "checkNewEpisodes failed", e);
        }
        return Result.success();
    }

    private void checkNewEpisodes() {
        try {
            OkHttpClient client = getOkHttpClient();
            // The system property "esheeq.sitemap.url", when set, replaces SITEMAP_URL.
            Request request = new Request.Builder()
                    .url(System.getProperty("esheeq.sitemap.url", SITEMAP_URL))
                    .build();

            // try-with-resources closes the response; a non-2xx status is dropped with no
            // notification and no history change.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    parseSitemapAndNotify(response.body().string());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Sitemap error: " + e.getMessage());
        }
    }

    private static class SitemapItem {
        final String loc, title, imageUrl;
        SitemapItem(String loc, String title, String imageUrl) {
            this.loc = loc;
            this.title = title;
            this.imageUrl = imageUrl;
        }
    }

    private void parseSitemapAndNotify(String xml) {
        try {
            // The factory is left non-namespace-aware, so tag names keep their prefix and are
            // matched as "image:title" and "image:loc".
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            List<SitemapItem> discoveredItems = new ArrayList<>();
            int eventType = parser.getEventType();
            String currentLoc = null, currentTitle = null, currentImage = null;
            // currentTag holds the last opened element and is not cleared on end tags, so
            // whitespace-only text after a closing tag is skipped to keep it from overwriting
            // values.
            String currentTag = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Stops once 15 entries are collected, so one run posts at most 15 notifications.
                if (discoveredItems.size() >= 15) break;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText().trim();
                        if (text.isEmpty()) break;
                        // Only a loc containing "/episode/" is kept; other url blocks leave
                        // currentLoc null and are dropped at their end tag even if they carry an
                        // image title.
                        if ("loc".equals(currentTag) && text.contains("/episode/")) {
                            currentLoc = text;
                        } else if ("image:title".equals(currentTag)) {
                            currentTitle = text;
                        } else if ("image:loc".equals(currentTag)) {
                            currentImage = text;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A url block becomes an item only with both an episode loc and a title,
                        // and all three fields reset so values never carry into the next block.
                        if ("url".equals(parser.getName())) {
                            if (currentLoc != null && currentTitle != null) {
                                discoveredItems.add(new SitemapItem(currentLoc, currentTitle, currentImage));
                            }
                            currentLoc = null;
                            currentTitle = null;
                            currentImage = null;
                        }
                        break;
                }
                eventType = parser.next();
            }

            if (discoveredItems.isEmpty()) return;

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String historyStr = prefs.getString(KEY_EPISODE_HISTORY, "");
            List<String> history = new ArrayList<>();
            if (!historyStr.isEmpty()) {
                history.addAll(Arrays.asList(historyStr.split(",")));
            }

            boolean hasNewItems = false;
            for (SitemapItem item : discoveredItems) {
                // Each new URL joins history at once, so a URL listed twice in one sitemap
                // notifies only once.
                if (!history.contains(item.loc)) {
                    // The id comes from the URL's hash, so one episode always maps to the same
                    // notification slot and request code.
                    showNotification(item.title, "حلقة جديدة متوفرة الآن", item.loc, item.imageUrl, Math.abs(item.loc.hashCode()));
                    // Inserting at index 0 keeps newest first: history [a, b] with new items x
                    // then y becomes [y, x, a, b].
                    history.add(0, item.loc);
                    hasNewItems = true;
                }
            }

            if (hasNewItems) {
                saveHistory(KEY_EPISODE_HISTORY, history, prefs);
            }

        } catch (Exception e) {
            Log.e(TAG, "Parse error", e);
        }
    }

    private void saveHistory(String key, List<String> list, SharedPreferences prefs) {
        // With 52 entries the two oldest at the tail are dropped.
        if (list.size() > HISTORY_LIMIT) list = list.subList(0, HISTORY_LIMIT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) sb.append(",");
        }
        prefs.edit().putString(key, sb.toString()).apply();
    }

    private void showNotification(String title, String message, String targetUrl, String imageUrl, int notificationId) {
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Channels exist only from API 26; re-creating an existing channel leaves the user's
        // settings for it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "تنبيهات فورية", NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Web URLs become the intent data; anything else is passed as the "nav_target" extra.
        if (targetUrl != null) {
            if (targetUrl.startsWith("http")) {
                intent.setData(Uri.parse(targetUrl));
            } else {
                intent.putExtra("nav_target", targetUrl);
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using notificationId as the request code gives each episode its own PendingIntent; a
        // shared code with FLAG_UPDATE_CURRENT would make earlier notifications open the latest
        // target.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // The image is downloaded synchronously on the worker thread; on failure or a null decode
        // the notification is posted with the big-text style, otherwise the picture replaces that
        // style.
        if (imageUrl != null && imageUrl.startsWith("http")) {
            try (InputStream in = new URL(imageUrl).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                    builder.setLargeIcon(bitmap);
                }
            } catch (Exception ignored) {}
        }

        manager.notify(notificationId, builder.build());
    }
}
