/*
 * Reacts to the system download-complete broadcast by asking DownloadManager for that download's
 * row. On a successful or failed status it shows a long toast and posts a notification that opens
 * MainActivity with a downloads target. Other statuses leave no record, so a later broadcast for
 * the same id is still handled. Ids already announced go into a static set, which is checked
 * before the query, so repeated broadcasts within one process produce a single announcement.
 */
package com.my.esheeq.utils;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.my.esheeq.MainActivity;
import com.my.esheeq.R;

import java.util.HashSet;
import java.util.Set;

public class DownloadReceiver extends BroadcastReceiver {

    /**
     * Shared by every notification from this receiver. On Android O and later it must name an
     * existing channel, which sendDownloadNotification creates first.
     */
    private static final String CHANNEL_ID = "esheeq_downloads";
    /**
     * processedDownloads is static, so it lasts only as long as the process. After a restart the
     * same id can be announced again.
     */
    // منع التكرار عبر تتبع download IDs المعالجة
    private static final Set<Long> processedDownloads = new HashSet<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;

        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId == -1) return;

        // ✅ منع إرسال إشعار مكرر لنفس التحميل
        if (processedDownloads.contains(downloadId)) return;

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        // Try-with-resources closes the cursor on every path. Any exception, such as a missing
        // column from getColumnIndexOrThrow, is caught and printed, so the broadcast never throws
        // out of onReceive.
        try (Cursor cursor = dm.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                // Falls back to a fixed label so the toast and the notification title always have
                // text.
                if (title == null || title.isEmpty()) {
                    title = "فيديو قصة عشق";
                }

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    processedDownloads.add(downloadId); // منع التكرار

                    ToastHelper.showLong(context, "اكتمل تحميل: " + title);
                    // The long id is narrowed to int for the notification id and request code. An
                    // id past Integer.MAX_VALUE wraps, e.g. 2147483648 becomes -2147483648.
                    sendDownloadNotification(context,
                            title,
                            "اكتمل تحميل الفيديو بنجاح",
                            true,
                            (int) downloadId);


                } else if (status == DownloadManager.STATUS_FAILED) {
                    processedDownloads.add(downloadId); // منع التكرار

                    ToastHelper.showLong(context, "فشل تحميل: " + title);
                    sendDownloadNotification(context,
                            title,
                            "فشل تحميل الفيديو، يرجى المحاولة لاحقاً",
                            false,
                            (int) downloadId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts one notification per download. The same int serves as the notification id and the
     * PendingIntent request code, so each download gets its own notification and its own pending
     * intent instead of replacing another's.
     */
    private void sendDownloadNotification(Context context,
                                          String title,
                                          String message,
                                          boolean success,
                                          int notificationId) {

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed and does not reset the
            // importance the user chose, so repeating this on every notification is harmless.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "تحميلات عشق",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            nm.createNotificationChannel(channel);
        }


        Intent openDownloads = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TOP
        // brings an existing MainActivity forward by removing activities above it.
        openDownloads.putExtra("nav_target", "downloads");
        openDownloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents from Android 12. UPDATE_CURRENT replaces
        // the extras of an existing pending intent with the same request code.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                notificationId,
                openDownloads,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );


        // setAutoCancel removes the notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        nm.notify(notificationId, builder.build());
    }
}
