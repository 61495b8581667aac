/*
 * Handles the delete, pause and resume actions sent from download notifications. It reads the
 * download id from the intent, finds the matching item in the DownloadHelper singleton's list, and
 * passes it to the helper method for that action. When no item has that id, it only clears the
 * notification posted under that id, so a notification with no matching item can still be
 * dismissed.
 */
package com.my.esheeq.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.my.esheeq.model.DownloadModel;

public class DownloadCancelReceiver extends BroadcastReceiver {

    public static final String ACTION_DELETE = "com.my.esheeq.ACTION_DELETE";
    public static final String ACTION_PAUSE  = "com.my.esheeq.ACTION_PAUSE";
    public static final String ACTION_RESUME = "com.my.esheeq.ACTION_RESUME";
    /**
     * Key for the int id, which is used both to find the list item and, in the fallback below, as
     * the notification id to cancel.
     */
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;

        // -1 is returned when the extra is absent, so it serves as the no-id marker and the
        // broadcast is dropped.
        int downloadId = intent.getIntExtra(EXTRA_DOWNLOAD_ID, -1);
        if (downloadId == -1) return;

        DownloadHelper helper = DownloadHelper.getInstance();
        DownloadModel targetItem = null;

        // Linear scan that stops at the first item whose id matches, so a later duplicate id is
        // never reached.
        for (DownloadModel item : helper.getDownloadList()) {
            if (item.getId() == downloadId) {
                targetItem = item;
                break;
            }
        }

        // تحميل غير موجود في القائمة: إزالة إشعاره فقط
        if (targetItem == null) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(downloadId);
            return;
        }

        // An action string matching none of the three constants falls through and does nothing.
        switch (intent.getAction()) {

            case ACTION_DELETE:
                helper.deleteDownload(context, targetItem);
                break;

            case ACTION_PAUSE:
                helper.pauseDownload(context, targetItem);
                break;

            case ACTION_RESUME:
                helper.resumeDownload(context, targetItem);
                break;
        }
    }
}
