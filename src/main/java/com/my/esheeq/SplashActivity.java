/*
 * Runs the splash screen: it animates the logo, waits 2.5 seconds, then fetches initial data
 * through FirebaseManager, stores the version number, fills in missing app settings, checks the
 * cached account for any saved username and opens MainActivity. Network and Firebase connection
 * listeners are registered in onCreate and removed in onDestroy. They restart the fetch when a
 * link returns, but only after the initial delay has set hasStartedInitialCheck and while no fetch
 * is running, as tracked by isCheckingStatus. A limit-exceeded report gets one delayed reconnect
 * before the error stays on screen. Delayed steps all go through one main-thread Handler, so
 * onDestroy can cancel them together.
 */
package com.my.esheeq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ToastHelper;

/**
 * شاشة البداية:
 * ✅ مراقبة الاتصال بالإنترنت وحالة اتصال Firebase
 * ✅ إعادة المحاولة مرة واحدة عند تجاوز حدود التطبيق
 * ✅ جلب إعدادات التطبيق والتحقق من حساب المستخدم من الكاش
 * ✅ إزالة المستمعين عند الإغلاق (Memory Leak Prevention)
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    private FirebaseManager firebaseManager;
    private InternetManager internetManager;
    /**
     * Kept in fields so onDestroy can unregister the same instances that were registered.
     */
    private FirebaseManager.ConnectionStatusListener firebaseConnectionListener;
    private InternetManager.NetworkStateListener networkListener;
    private Runnable timeoutRunnable;
    private TextView loadingText;

    /**
     * True from the moment a fetch is sent until it is answered, fails or is stopped; the
     * listeners check it so they do not start a second fetch.
     */
    private boolean isCheckingStatus = false;
    /**
     * Stays false for the first 2.5 seconds, so connection events before then neither start a
     * fetch nor show the offline message.
     */
    private boolean hasStartedInitialCheck = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String currentUsername = null;
    /**
     * Caps limit handling at one reconnect; a successful connection resets it to 0.
     */
    private int limitRetryCount = 0;
    /**
     * Drops repeated limit reports while the delayed reconnect is still pending.
     */
    private boolean isRetryingLimit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 1. عرض المحتوى خلف شريط الحالة
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        loadingText = findViewById(R.id.loading_text);
        View logoContainer = findViewById(R.id.logo_container);
        TextView versionInfo = findViewById(R.id.version_info);

        // Any failure reading the installed package's versionName leaves the label blank instead
        // of stopping the splash.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionInfo.setText("الاصدار " + versionName);
        } catch (Exception e) {
            versionInfo.setText("");
        }

        // The logo starts transparent and 50 px lower, then fades in and slides up over one
        // second.
        logoContainer.setAlpha(0f);
        logoContainer.setTranslationY(50f);
        logoContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(1000)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // 2. تهيئة المدراء الأساسية
        internetManager = InternetManager.getInstance(this);
        firebaseManager = FirebaseManager.getInstance(this);
        
        // 2.2 تنظيف الحالة لضمان بداية نظيفة
        firebaseManager.goOffline();
        // Clearing the limit state between going offline and online keeps a stale limit flag from
        // blocking this start.
        firebaseManager.resetLimitState();
        firebaseManager.goOnline();
        
        // ضبط النص الافتراضي كـ "جاري التحميل" لضمان وجود نص دائم تحت الشعار
        if (loadingText != null) {
            loadingText.setText("جاري التحميل...");
        }

        // 2.3 مراقبة السلوك الشبكى
        setupNetworkMonitoring();
        // Listeners may fire during the delay, but their hasStartedInitialCheck guards make the
        // delayed task the first caller of startInitialDataFetch.
        setupFirebaseMonitoring();

        // 3. بدء العد التنازلي قبل "البحث عن الداتا" في الخلفية
        handler.postDelayed(() -> {
            // Set before fetching so later connection events are allowed to retry.
            hasStartedInitialCheck = true;
            startInitialDataFetch();
        }, 2500); // تأخير لمدة ثانيتين ونصف
    }

    /**
     * The offline text set here is compared exactly in the network listener to detect that the
     * offline message is showing.
     */
    private void updateOfflineUI() {
        if (loadingText != null) {
            loadingText.setText("لا يوجد اتصال بالإنترنت");
            loadingText.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
        }
    }


    private void setupNetworkMonitoring() {
        // The body runs through runOnUiThread, so view and flag changes happen on the main thread.
        networkListener = isConnected -> runOnUiThread(() -> {
            if (!isConnected) {
                // إذا انقطع الإنترنت، نظهر رسالة الانقطاع إذا كنا قد تجاوزنا مرحلة البداية
                if (hasStartedInitialCheck) {
                    updateOfflineUI();
                }
                // Clearing isCheckingStatus lets a returning network start a new fetch, and a
                // response arriving while disconnected is dropped by onDataReceived.
                stopFirebaseCheck();
                return;
            }

            // عندما يعود الإنترنت:
            // نعيد لون النص للون الافتراضي
            if (loadingText != null) {
                loadingText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                // إذا كانت الرسالة هي رسالة الانقطاع، نغيرها فوراً لإعلام المستخدم بالعودة
                if (loadingText.getText().toString().equals("لا يوجد اتصال بالإنترنت")) {
                    loadingText.setText("تم استعادة الاتصال، جاري التحميل...");
                }
            }

            // نعيد المحاولة فقط إذا كنا قد بدأنا القراءة مسبقاً ومرت مدة الانتظار الأولية
            if (hasStartedInitialCheck && !isCheckingStatus && !isFinishing()) {
                startInitialDataFetch();
            }
        });
        internetManager.addListener(networkListener);
    }

    private void setupFirebaseMonitoring() {
        firebaseConnectionListener = new FirebaseManager.ConnectionStatusListener() {
            @Override
            public void onConnectionStatusChanged(boolean connected, long pingMs) {
                // Any successful connection restores the retry budget, so a later limit report
                // gets another reconnect.
                if (connected) {
                    limitRetryCount = 0;
                    isRetryingLimit = false;
                    
                    // إذا عاد الاتصال ولم يكن الفحص جارياً حالياً، نبدأ الجلب من جديد
                    if (hasStartedInitialCheck && !isCheckingStatus && !isFinishing()) {
                        startInitialDataFetch();
                    }
                }
            }

            @Override
            public void onLimitExceeded(String message) {
                // Reports before the initial delay are ignored; startInitialDataFetch checks
                // isLimitExceeded itself when it runs.
                if (hasStartedInitialCheck) {
                    runOnUiThread(() -> handleLimitExceeded(message));
                }
            }
        };
        firebaseManager.addConnectionStatusListener(firebaseConnectionListener);
    }

    /**
     * The first report goes offline, and after 2 s resets the limit state and goes online; 4 s
     * later the error is shown if the limit is still reported. Example: report at t=0, reconnect
     * at t=2 s, final check at t=6 s. With limitRetryCount already 1, the message is shown at
     * once.
     */
    private void handleLimitExceeded(String message) {
        if (isRetryingLimit) return; // Already retrying
        
        if (limitRetryCount < 1) {
            isRetryingLimit = true;
            limitRetryCount++;
            
            if (loadingText != null) {
                loadingText.setText("السيرفر ممتلئ حالياً...");
                loadingText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            }
            
            Log.d(TAG, "Limit exceeded, retrying once: " + message);
            
            // 1. نقوم بعمل Restart نظيف للاتصال
            firebaseManager.goOffline();
            
            handler.postDelayed(() -> {
                firebaseManager.resetLimitState();
                firebaseManager.goOnline();
                // Cleared only after goOnline, so reports during the 2 s offline window are
                // dropped.
                isRetryingLimit = false;
                
                // بعد فترة من العودة، إذا بقي الحد متجاوزاً نعرض الخطأ
                handler.postDelayed(() -> {
                    if (firebaseManager.isLimitExceeded() && !isFinishing()) {
                        showErrorAndStop("عذراً، التطبيق ممتلئ حالياً. يرجى المحاولة لاحقاً.");
                    }
                    // إذا لم يكن ممتلئاً، مستمع الاتصال (setupFirebaseMonitoring) سيقوم بـ startInitialDataFetch
                }, 4000);
                
            }, 2000);
        } else {
            showErrorAndStop(message);
        }
    }

    private void stopFirebaseCheck() {
        isCheckingStatus = false;
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Passes three gates before reading. Offline shows the offline text, a limit flag goes to
     * handleLimitExceeded, and an unconnected Firebase link gets goOnline and a return, relying on
     * the connection listener to call back here. Only past all three are isCheckingStatus set and
     * the fetch sent.
     */
    private void startInitialDataFetch() {
        // إذا كان الإنترنت مقطوعاً أصلاً، ليس هناك داعي للبدء
        if (internetManager != null && !internetManager.isConnected()) {
            updateOfflineUI();
            return;
        }

        // Falls back to a fixed message when the manager has no last error text.
        if (firebaseManager.isLimitExceeded()) {
            handleLimitExceeded(firebaseManager.getLastErrorMessage() != null ? 
                    firebaseManager.getLastErrorMessage() : 
                    "التطبيق ممتلئ حاليا اعد المحاولة لاحقاً");
            return;
        }

        if (!firebaseManager.isFirebaseConnected()) {
            if (loadingText != null) {
                loadingText.setText("جاري الاتصال بالسيرفر...");
                loadingText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            }
            firebaseManager.goOnline(); // محاولة إيقاظ الاتصال في حال كان معطلاً
            return;
        }
        
        isCheckingStatus = true;
        if (loadingText != null) loadingText.setText("جاري جلب البيانات...");

        firebaseManager.fetchInitialData(new FirebaseManager.OnSingleValueListener() {
            @Override
            public void onDataReceived(DataSnapshot snapshot) {
                // A response that comes after the check was stopped, for example by a network
                // drop, is ignored.
                if (!isCheckingStatus) return;
                
                if (snapshot != null) {
                    // The version may be a number or a numeric string; an unparsable string keeps
                    // 0. Example: "12" gives 12 and "v12" gives 0.
                    long versionNumber = 0;
                    if (snapshot.child("app_settings/version").exists()) {
                        Object val = snapshot.child("app_settings/version").getValue();
                        if (val instanceof Number) versionNumber = ((Number) val).longValue();
                        else if (val instanceof String) {
                            try { versionNumber = Long.parseLong((String) val); } catch (Exception ignored) {}
                        }
                    } else {
                        // A missing version is written to the database as 11 and the same value is
                        // used locally.
                        firebaseManager.getReference("app_settings/version").setValue(11);
                        versionNumber = 11;
                    }

                    // latest_version is stored on every received snapshot, even when it is 0.
                    getSharedPreferences("AppPrefs", MODE_PRIVATE)
                            .edit()
                            .putLong("latest_version", versionNumber)
                            .apply();

                    // Missing link settings are created with defaults; existing values are never
                    // overwritten.
                    if (!snapshot.child("app_settings/adswebsite").exists()) {
                        firebaseManager.getReference("app_settings/adswebsite").setValue("");
                    }

                    if (!snapshot.child("app_settings/website").exists()) {
                        firebaseManager.getReference("app_settings/website").setValue("https://google.com");
                    }
                }

                // The login check runs even when the snapshot is null.
                checkLoginAndVerify();
            }

            @Override
            public void onError(DatabaseError error) {
                // The limit flag decides between the single reconnect and a plain retry; other
                // errors retry every 3 s, passing through all the gates again.
                isCheckingStatus = false;
                
                // 🔍 التحقق من نوع الخطأ
                if (firebaseManager.isLimitExceeded()) {
                    handleLimitExceeded("التطبيق ممتلئ حاليا اعد المحاولة لاحقاً");
                } else {
                    // خطأ عادي (مثل مشكلة في الـ Rules)
                    if (loadingText != null) {
                        loadingText.setText("خطأ في جلب البيانات، جاري الإعادة...");
                    }
                    // محاولة ثانية بعد 3 ثوانٍ
                    handler.postDelayed(() -> startInitialDataFetch(), 3000);
                }
            }
        });
    }

    private void checkLoginAndVerify() {
        SharedPreferences loginPrefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = loginPrefs.getString("username", "Null");

        // Both the "Null" default and an empty string mean no saved user.
        if ("Null".equals(username) || username.isEmpty()) {
            // لا يوجد مستخدم مسجل
            if (loadingText != null) loadingText.setText("مرحباً بك في قصة عشق");
            isCheckingStatus = false;

            // checkPersistentStatus is called on each outcome of the login check before leaving
            // the screen.
            firebaseManager.checkPersistentStatus();

            handler.postDelayed(this::goToMain, 1000);
            return;
        }

        // يوجد مستخدم → نتحقق من بياناته
        verifyUserWithCachedData(username);
    }

    private void verifyUserWithCachedData(String username) {
        currentUsername = username;

        if (loadingText != null) {
            loadingText.setText("جاري التحقق من حالة الحساب...");
        }

        // استخدام الداتا من الكاش المستمر (Persistent Cache)
        DataSnapshot snapshot = firebaseManager.getCachedChild("users/" + username);

        if (snapshot != null && snapshot.exists()) {
            int admin = 0;
            String name = "مستخدم";
            try {
                Object adminVal = snapshot.child("admin").getValue();
                // admin may arrive as Long or Integer, and any other type keeps 0; an exception
                // keeps whatever values were read before it.
                if (adminVal instanceof Long) admin = ((Long) adminVal).intValue();
                else if (adminVal instanceof Integer) admin = (Integer) adminVal;
                
                // A missing name child keeps the default name.
                String storedName = snapshot.child("name").getValue(String.class);
                if (storedName != null) name = storedName;
            } catch (Exception ignored) {}

            // حفظ النتائج
            getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit()
                    .putInt("admin", admin)
                    .putString("name", name)
                    .apply();

            firebaseManager.checkPersistentStatus();

            // الحساب المحظور (admin == 3)
            if (admin == 3) {
                showErrorAndStop("عذراً، هذا الحساب محظور من استخدام التطبيق.");
                isCheckingStatus = false;
                return;
            }

            // تأكيد النجاح
            if (loadingText != null) loadingText.setText("مرحباً بك يا " + name);
            isCheckingStatus = false;
            handler.postDelayed(this::goToMain, 1000);
        } else {
            // المستخدم غير موجود
            getSharedPreferences("LoginPrefs", MODE_PRIVATE).edit().clear().apply();
            
            firebaseManager.checkPersistentStatus();
            
            isCheckingStatus = false;
            showErrorAndStop("لم يتم العثور على بيانات الحساب.");
            handler.postDelayed(this::goToMain, 2000);
        }
    }

    /**
     * Hides the progress view but leaves the listeners active, so a later connection event can
     * still restart the fetch.
     */
    private void showErrorAndStop(String message) {
        if (loadingText != null) {
            loadingText.setText(message);
            loadingText.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
        }
        View progress = findViewById(R.id.splash_progress);
        if (progress != null) progress.setVisibility(View.GONE);
        
        // إظهار رسالة التوست (Toast) لتأكيد وصول الرسالة
        ToastHelper.showLong(this, message);
    }

    private void goToMain() {
        // A fetch started again during the wait schedules a second call: one main screen opens.
        if (isFinishing()) return;
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
        // Called after finish so the fade applies to this screen's exit and MainActivity's entry.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopFirebaseCheck();
        // Cancels any pending fetch start, retry, reconnect or goToMain step, so none runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);

        // The null checks cover listeners that were never registered.
        if (internetManager != null && networkListener != null) {
            internetManager.removeListener(networkListener);
        }
        if (firebaseManager != null && firebaseConnectionListener != null) {
            firebaseManager.removeConnectionStatusListener(firebaseConnectionListener);
        }
    }
}
