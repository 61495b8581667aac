/*
 * Keeps a running count of unread notices in SharedPreferences.
 */
package com.my.esheeq.notifications;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's count of unread notices, kept in SharedPreferences.
 */
public class BadgeHelper {

    private static final String PREFS_NAME = "EsheeqPrefs";
    private static final String KEY_BADGE_COUNT = "badge_count";

    /**
     * The class-level lock stops two concurrent callers from reading the same count. A missing key
     * starts from 0, so the first call stores 1.
     */
    public static synchronized void incrementBadge(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_BADGE_COUNT, prefs.getInt(KEY_BADGE_COUNT, 0) + 1).apply();
    }
}
