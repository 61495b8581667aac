/*
 * Sets up the app process and tracks whether any activity is visible. onCreate turns on Firebase
 * database offline persistence first, since that must be done before the database is used, then
 * sets up the shared Firebase manager and analytics and tags analytics with the stored login. The
 * app then gets lifecycle callbacks for every activity and counts started activities in static
 * fields. When that count goes from zero to one or back, it sends a foreground or background
 * action to the notification service, and isAppInForeground reads the same count.
 */
package com.my.esheeq;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.my.esheeq.notifications.EsheeqNotificationService;
import com.my.esheeq.utils.FirebaseManager;

/**
 * تطبيق إيشيك الرئيسي
 */
public class EsheeqApp extends Application implements Application.ActivityLifecycleCallbacks {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Number of activities started but not yet stopped. It is static so that isAppInForeground can
     * be called without an instance.
     */
    private static int activityReferences = 0;
    /**
     * Set on every stop from the activity being stopped. During a rotation, this skips the stop
     * and restart that would otherwise send false background and foreground signals.
     */
    private static boolean isActivityChangingConfigurations = false;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // 1. تفعيل التخزين المؤقت لقاعدة البيانات (للعمل بدون إنترنت)
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        // 2. تهيئة إدارة فايربيز الموحدة
        FirebaseManager.getInstance(this);

        // 3. إعداد Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        updateAnalyticsUserId();

        // تسجيل مراقب دورة حياة النشاطات لمعرفة حالة التطبيق
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * If the username is missing, empty or the text "Null", the analytics user id is cleared.
     * Otherwise the username is set as the id and "admin" (default 0) is sent as the user_type
     * text, for example 1 becomes "1".
     */
    public void updateAnalyticsUserId() {
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", null);
        if (username == null || username.isEmpty() || username.equals("Null")) {
            mFirebaseAnalytics.setUserId(null);
        } else {
            mFirebaseAnalytics.setUserId(username);
            int admin = prefs.getInt("admin", 0);
            mFirebaseAnalytics.setUserProperty("user_type", String.valueOf(admin));
        }
    }

    public static boolean isAppInForeground() {
        return activityReferences > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts (count 1, foreground sent), B starts (2), A stops (1), B stops (0,
        // background sent).
        activityReferences++;
        if (activityReferences == 1 && !isActivityChangingConfigurations) {
            // أبلغ الخدمة أن التطبيق أصبح في الواجهة
            Intent intent = new Intent(this, EsheeqNotificationService.class);
            intent.setAction("ACTION_APP_FOREGROUND");
            // Errors from starting the service are ignored so the lifecycle callback still
            // finishes.
            try { startService(intent); } catch (Exception ignored) {}

            // إرسال حدث فتح التطبيق
            if (!(activity instanceof SplashActivity)) {
                Bundle params = new Bundle();
                params.putString("screen_name", activity.getClass().getSimpleName());
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        activityReferences--;
        
        if (activityReferences == 0 && !isActivityChangingConfigurations) {
            // أبلغ الخدمة أن التطبيق أصبح في الخلفية (أو تم إغلاقه)
            Intent intent = new Intent(this, EsheeqNotificationService.class);
            intent.setAction("ACTION_APP_BACKGROUND");
            try { startService(intent); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
