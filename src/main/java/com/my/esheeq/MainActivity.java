/*
 * Hosts the app's five tab fragments under a bottom navigation bar and keeps them supplied from
 * Firebase Realtime Database paths. onCreate builds or restores the fragments, then subscribes
 * through refreshAllFirebaseSystems to the version, website, ad-settings, message-badge and
 * user-status paths. Each report of a connected network re-runs that same refresh, and a watchdog
 * repeats it until the first website snapshot arrives. Incoming data lands in shared fields such
 * as currentWebsiteUrl, isCurrentlyConnected and isUpdateDialogShown, and reaches the fragments
 * only while they are attached. A repeating timer shows an interstitial to non-admin users, and
 * onDestroy removes the listeners and callbacks and shuts down the executor.
 */
package com.my.esheeq;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.my.esheeq.chat.ChatFragment;
import com.my.esheeq.downloads.DownloadsFragment;
import com.my.esheeq.home.HomeFragment;
import com.my.esheeq.news.NewsFragment;
import com.my.esheeq.notifications.EsheeqNotificationService;
import com.my.esheeq.notifications.NotificationWorker;
import com.my.esheeq.profile.ProfileFragment;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ToastHelper;
import com.my.esheeq.utils.UnityAdsManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements NetworkStateListener so InternetManager can push connectivity changes into
 * onNetworkStateChanged, which feeds the same path as the Firebase .info/connected listener.
 */
public class MainActivity extends AppCompatActivity implements InternetManager.NetworkStateListener {

    /**
     * Every tab transaction goes through this manager, and tags "1" to "5" name the tabs so
     * initInitialFragments can find them again after recreation.
     */
    private final FragmentManager fm = getSupportFragmentManager();
    private BottomNavigationView bottomNavView;

    /**
     * One instance per tab. performFragmentSwitch creates them lazily and initInitialFragments
     * recovers them by tag. activeFragment is the tab currently shown and decides back-press
     * handling.
     */
    private Fragment homeFragment, chatFragment, newsFragment, profileFragment, downloadsFragment, activeFragment;

    /**
     * Each listener reference is kept so the matching start method can detach the previous
     * subscription before attaching a new one. Without this, every call to
     * refreshAllFirebaseSystems would stack another callback on the same path.
     */
    private ValueEventListener userListener, websiteListener, adsWebsiteListener, updateListener, messagesBadgeListener, adsListener, connectedListener;

    /**
     * Holds the last non-empty website URL. The literal string "null" is rejected along with empty
     * values, so a missing value never replaces a good URL.
     */
    private String currentWebsiteUrl = "";
    private String currentAdsWebsiteUrl = "";

    private TextView noInternetBanner;

    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first website snapshot, whether or not it holds a value. After that the watchdog
     * stops re-posting itself.
     */
    private boolean isDataReceived = false;

    private final Handler adTimerHandler = new Handler(Looper.getMainLooper());
    private Runnable adTimerRunnable;
    /**
     * 5 * 60 * 1000 = 300000 ms between interstitial attempts.
     */
    private static final long AD_INTERVAL = 5 * 60 * 1000;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * While true, refreshAllFirebaseSystems skips user-status monitoring.
     */
    public boolean isAuthenticating = false;
    /**
     * Starts as true, so the refresh in onCreate runs the connected-only subscriptions before
     * InternetManager has been asked.
     */
    private boolean isCurrentlyConnected = true;
    /**
     * Once set, it blocks further update dialogs and version callbacks. It is cleared only when
     * showing the dialog throws.
     */
    private boolean isUpdateDialogShown = false;
    /**
     * Re-entrancy guard shared by the bottom-bar listener and performFragmentSwitch.
     */
    private boolean isFragmentSwitching = false;
    /**
     * Limits the lastSeen/online write to once per activity instance.
     */
    private boolean hasUpdatedStats = false;
    /**
     * Once set, user-status callbacks are ignored and startUserMonitoring returns early, so a
     * pending restart is not disturbed.
     */
    public boolean isRestarting = false;

    /**
     * A single worker thread runs DownloadHelper initialisation off the main thread. It is shut
     * down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // Re-subscribes all Firebase listeners until the first website value arrives
    private final Runnable firebaseWatchdog = new Runnable() {
        @Override
        public void run() {
            // Ends the chain without re-posting once website data has arrived.
            if (isDataReceived) return;
            // While connected, it resubscribes everything and checks again after 15 s. While
            // offline, it only polls every 5 s, so the resubscribe happens soon after connectivity
            // returns.
            if (isCurrentlyConnected) {
                refreshAllFirebaseSystems();
                watchdogHandler.postDelayed(firebaseWatchdog, 15000);
            } else {
                watchdogHandler.postDelayed(this, 5000);
            }
        }
    };

    /**
     * Registered as a field initialiser so registration happens before the activity is started, as
     * the result API requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Only a grant schedules the worker and service, 2 s later on the main thread. A
                // denial leaves both unstarted for this launch.
                if (isGranted) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        setupNotificationWorker();
                        startEsheeqService();
                    }, 2000);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MainActivity");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MainActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        backgroundExecutor.execute(() -> {
            DownloadHelper.getInstance().init(this);
        });

        bottomNavView = findViewById(R.id.bottomNavView);
        noInternetBanner = findViewById(R.id.no_internet_banner);

        // Fragments must exist before the Firebase refresh and handleIntent, because both reach
        // into homeFragment, chatFragment and newsFragment.
        initInitialFragments(savedInstanceState);
        setupBottomNavigation();

        // Registers the .info/connected listener, which can call onNetworkStatusChanged and
        // trigger another full refresh.
        initializeFirebaseDefaults();
        refreshAllFirebaseSystems();

        // Asks for the permission if it is missing. If it is already granted (always the case
        // below API 33), the worker and service start right away; otherwise the launcher callback
        // starts them after a grant.
        checkAndRequestPermissions();
        if (hasNotificationPermission()) {
            setupNotificationWorker();
            startEsheeqService();
        }

        // Handles a launch intent that targets a tab or a web link. This runs after fragment setup
        // because it may switch tabs or load a URL.
        handleIntent(getIntent());

        InternetManager.getInstance(this).addListener(this);
        // The real connectivity is read only here, after the first refresh already ran with the
        // default value of true.
        isCurrentlyConnected = InternetManager.getInstance().isConnected();
        if (noInternetBanner != null) noInternetBanner.setVisibility(isCurrentlyConnected ? View.GONE : View.VISIBLE);

        setupBackPressed();
        // The first watchdog check comes 15 s after creation unless a website snapshot cancels it.
        watchdogHandler.postDelayed(firebaseWatchdog, 15000);
        startAdTimer();

        // Uses the version cached by an earlier run, so the update dialog can appear before
        // Firebase answers.
        checkLocalUpdateStatus();
    }

    private static final String TAG_UPDATE = "UpdateCheck";

    /**
     * Compares the cached latest_version against the installed version code: the long code on API
     * 28+, the legacy int below. The default of 0 means nothing is shown before any version has
     * been cached. For example, cached 42 against installed 41 shows the dialog, and 41 against 41
     * does not.
     */
    private void checkLocalUpdateStatus() {
        if (isUpdateDialogShown || isFinishing()) return;

        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        long firebaseVersion = prefs.getLong("latest_version", 0);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            long appVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ? pInfo.getLongVersionCode() : pInfo.versionCode;

            Log.d(TAG_UPDATE, "Local check: FirebaseVersion=" + firebaseVersion + ", AppVersion=" + appVersion);

            if (firebaseVersion > appVersion) {
                showUpdateDialog();
            }
        } catch (Exception e) {
            Log.e(TAG_UPDATE, "Local update check failed: " + e.getMessage());
        }
    }

    private void startAdTimer() {
        // Makes repeated calls do nothing, so only one timer chain ever exists.
        if (adTimerRunnable != null) return;
        adTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // No ad is shown while the app is in the background.
                if (!isFinishing() && isCurrentlyConnected && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                    // Only users whose stored admin level is 0 see interstitials.
                    if (prefs.getInt("admin", 0) == 0) {
                        UnityAdsManager.getInstance().showInterstitialAd(MainActivity.this, null);
                    }
                }
                // Re-posts whether or not an ad was shown, so the timer keeps ticking every 300000
                // ms while in the background or offline. Only onDestroy removes it.
                adTimerHandler.postDelayed(this, AD_INTERVAL);
            }
        };
        // The first attempt comes one full interval after creation, not immediately.
        adTimerHandler.postDelayed(adTimerRunnable, AD_INTERVAL);
    }

    private void refreshAllFirebaseSystems() {
        // These four subscriptions are (re)made even when offline. The ones below need a
        // connection.
        startUpdateListener();
        startWebsiteListener();
        startAdsWebsiteListener();
        startAdsListener();

        if (isCurrentlyConnected) {
            startMessagesBadgeListener();

            // User monitoring is held back while an authentication flow sets isAuthenticating.
            if (!isAuthenticating) {
                startUserMonitoring();
            }

            // Attached chat and news tabs are told to reload. Tabs not yet added load on their own
            // when first shown.
            if (chatFragment instanceof ChatFragment && chatFragment.isAdded()) {
                ((ChatFragment) chatFragment).forceRefresh();
            }

            if (newsFragment instanceof NewsFragment && newsFragment.isAdded()) {
                ((NewsFragment) newsFragment).forceRefresh();
            }
        }
    }

    private void startAdsListener() {
        if (adsListener != null) {
            FirebaseManager.getInstance(this).removeDataListener("admin_settings/unity_ads", adsListener);
        }
        adsListener = FirebaseManager.getInstance(this).listenToData("admin_settings/unity_ads", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // String.valueOf converts numeric database values to text, so a numeric game
                    // id is accepted as well as a string one.
                    String gId = snapshot.child("game_id").getValue() != null ? String.valueOf(snapshot.child("game_id").getValue()) : null;
                    String rId = snapshot.child("reward_placement_id").getValue() != null ? String.valueOf(snapshot.child("reward_placement_id").getValue()) : null;
                    String iId = snapshot.child("interstitial_placement_id").getValue() != null ? String.valueOf(snapshot.child("interstitial_placement_id").getValue()) : null;

                    // Ads are configured only with a non-empty game id and a non-null reward id. A
                    // missing or empty interstitial id falls back to "Interstitial_Android".
                    if (gId != null && !gId.isEmpty() && rId != null) {
                        if (iId == null || iId.isEmpty()) iId = "Interstitial_Android";
                        UnityAdsManager.getInstance().init(MainActivity.this, gId, rId, iId);
                        UnityAdsManager.getInstance().loadInterstitialAd(null);

                        // The accepted configuration is persisted under AdPrefs alongside
                        // initialising UnityAdsManager.
                        SharedPreferences prefs = getSharedPreferences("AdPrefs", MODE_PRIVATE);
                        prefs.edit()
                                .putString("unity_game_id", gId)
                                .putString("unity_reward_placement", rId)
                                .putString("unity_interstitial_placement", iId)
                                .apply();
                    }
                }
            }
            @Override public void onError(DatabaseError error) {}
        });
    }

    private void startWebsiteListener() {
        if (websiteListener != null) FirebaseManager.getInstance(this).removeDataListener("app_settings/website", websiteListener);
        websiteListener = FirebaseManager.getInstance(this).listenToData("app_settings/website", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                // Any snapshot here, even an empty one, counts as data received and cancels the
                // pending watchdog.
                isDataReceived = true;
                watchdogHandler.removeCallbacks(firebaseWatchdog);
                Object value = snapshot.getValue();
                String url = (value != null) ? String.valueOf(value) : null;
                // A valid URL is always stored. It is pushed into HomeFragment only when that
                // fragment is attached.
                if (url != null && !url.isEmpty() && !url.equals("null")) {
                    currentWebsiteUrl = url;
                    if (homeFragment instanceof HomeFragment && homeFragment.isAdded()) {
                        ((HomeFragment) homeFragment).loadUrl(url);
                    }
                }
            }
            @Override public void onError(DatabaseError error) {}
        });
    }

    private void startAdsWebsiteListener() {
        if (adsWebsiteListener != null) FirebaseManager.getInstance(this).removeDataListener("app_settings/adswebsite", adsWebsiteListener);
        adsWebsiteListener = FirebaseManager.getInstance(this).listenToData("app_settings/adswebsite", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                Object value = snapshot.getValue();
                String url = (value != null) ? String.valueOf(value) : null;
                // The ads URL is only stored here. Nothing in this class loads it.
                if (url != null && !url.isEmpty() && !url.equals("null")) currentAdsWebsiteUrl = url;
            }
            @Override public void onError(DatabaseError error) {}
        });
    }

    /**
     * Fills a ProfileFragment from the cached login preferences, with defaults "Null" for the
     * username, "M" for gender and 0 for admin. A null fragment is ignored.
     */
    public void requestUserStatusUpdate(ProfileFragment fragment) {
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", "Null");
        String name = prefs.getString("name", "مجهول");
        String gender = prefs.getString("gender", "M");
        int admin = prefs.getInt("admin", 0);
        if (fragment != null) fragment.receiveData(username, name, gender, admin);
    }

    private void initInitialFragments(Bundle savedInstanceState) {
        // Fresh start: only the home tab is added, under tag "1". The other tabs are created on
        // first selection.
        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            fm.beginTransaction().add(R.id.frameLayout, homeFragment, "1").commit();
            activeFragment = homeFragment;
        } else {
            // After recreation the FragmentManager has restored every previously added tab, so the
            // tags recover the references. Tabs never opened stay null.
            homeFragment = fm.findFragmentByTag("1");
            chatFragment = fm.findFragmentByTag("2");
            newsFragment = fm.findFragmentByTag("3");
            profileFragment = fm.findFragmentByTag("4");
            downloadsFragment = fm.findFragmentByTag("5");

            // The bar's own selection comes back only after onCreate, so the tab is kept here.
            int selectedId = savedInstanceState.getInt("selected_tab", bottomNavView.getSelectedItemId());
            if (selectedId == R.id.navHome) activeFragment = homeFragment;
            else if (selectedId == R.id.navChat) activeFragment = chatFragment;
            else if (selectedId == R.id.navNews) activeFragment = newsFragment;
            else if (selectedId == R.id.navProfile) activeFragment = profileFragment;
            else if (selectedId == R.id.navDownloads) activeFragment = downloadsFragment;

            // Falls back to home when the saved tab's fragment was never added.
            if (activeFragment == null) activeFragment = homeFragment;

            FragmentTransaction transaction = fm.beginTransaction();
            hideAllFragments(transaction);
            if (activeFragment != null && activeFragment.isAdded()) transaction.show(activeFragment);
            // Hides every restored tab and shows only the active one, so several overlapping
            // restored fragments are not left visible.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected item id read back in initInitialFragments.
        outState.putInt("selected_tab", bottomNavView.getSelectedItemId());
    }

    private void hideAllFragments(FragmentTransaction transaction) {
        // Only attached fragments are hidden. Null or never-added tabs are skipped.
        if (homeFragment != null && homeFragment.isAdded()) transaction.hide(homeFragment);
        if (chatFragment != null && chatFragment.isAdded()) transaction.hide(chatFragment);
        if (newsFragment != null && newsFragment.isAdded()) transaction.hide(newsFragment);
        if (profileFragment != null && profileFragment.isAdded()) transaction.hide(profileFragment);
        if (downloadsFragment != null && downloadsFragment.isAdded()) transaction.hide(downloadsFragment);
    }

    private void setupBottomNavigation() {
        bottomNavView.setOnItemSelectedListener(item -> {
            // Returning false while a switch is in progress tells BottomNavigationView not to
            // change its selection.
            if (isFragmentSwitching) return false;
            performFragmentSwitch(item.getItemId());
            return true;
        });
    }

    /**
     * A different item is selected through the bar, whose listener performs the switch, keeping
     * the highlight and the content in step. An item that is already selected does not fire that
     * listener, so the switch is done directly.
     */
    public void switchFragment(int itemId) {
        if (bottomNavView.getSelectedItemId() != itemId) bottomNavView.setSelectedItemId(itemId);
        else performFragmentSwitch(itemId);
    }

    private void performFragmentSwitch(int itemId) {
        if (isFragmentSwitching) return;
        // The guard is cleared in finally, so an exception inside the switch never leaves tab
        // changes blocked.
        isFragmentSwitching = true;
        try {
            Fragment selectedFragment = null;
            String tag = "";

            if (itemId == R.id.navHome) {
                if (homeFragment == null) homeFragment = new HomeFragment();
                selectedFragment = homeFragment;
                tag = "1";
            }
            else if (itemId == R.id.navChat) {
                if (chatFragment == null) chatFragment = new ChatFragment();
                selectedFragment = chatFragment;
                tag = "2";
                // Opening the chat tab writes seen=true for this user's unread messages.
                markAllMessagesAsSeen();
            }
            else if (itemId == R.id.navNews) {
                if (newsFragment == null) newsFragment = new NewsFragment();
                selectedFragment = newsFragment;
                tag = "3";
            }
            else if (itemId == R.id.navProfile) {
                if (profileFragment == null) profileFragment = new ProfileFragment();
                selectedFragment = profileFragment;
                tag = "4";
            }
            else if (itemId == R.id.navDownloads) {
                if (downloadsFragment == null) downloadsFragment = new DownloadsFragment();
                selectedFragment = downloadsFragment;
                tag = "5";
            }

            // An unknown item id leaves selectedFragment null, and nothing changes.
            if (selectedFragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                hideAllFragments(transaction);
                // The first visit adds the tab with its tag so it can be restored later. Later
                // visits just show it. Tabs are never removed, so their state survives switching.
                if (!selectedFragment.isAdded()) {
                    transaction.add(R.id.frameLayout, selectedFragment, tag);
                } else {
                    transaction.show(selectedFragment);
                }
                transaction.commitAllowingStateLoss();
                activeFragment = selectedFragment;
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Fragment switch error: " + e.getMessage());
        } finally {
            isFragmentSwitching = false;
        }
    }

    private void initializeFirebaseDefaults() {
        connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing or non-boolean value counts as disconnected.
                boolean fbConnected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                // Both signals must agree. If Firebase reports connected but InternetManager
                // reports no network, the result is false.
                onNetworkStatusChanged(fbConnected && InternetManager.getInstance(MainActivity.this).isConnected());
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void startUpdateListener() {
        if (updateListener != null) FirebaseManager.getInstance(this).removeDataListener("app_settings/version", updateListener);

        updateListener = FirebaseManager.getInstance(this).listenToData("app_settings/version", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                // Once the dialog has been shown, later version changes are ignored.
                if (!snapshot.exists() || isUpdateDialogShown) return;

                try {
                    Object value = snapshot.getValue();
                    if (value == null) return;
                    long firebaseVersion = 0;

                    // Accepts a number or a numeric string. Anything unparsable becomes 0, which
                    // is below any installed version code, so no dialog appears.
                    if (value instanceof Number) firebaseVersion = ((Number) value).longValue();
                    else if (value instanceof String) {
                        try {
                            firebaseVersion = Long.parseLong((String) value);
                        } catch (Exception e) {
                            firebaseVersion = 0;
                        }
                    }

                    // Cached so checkLocalUpdateStatus can warn on the next launch before Firebase
                    // responds.
                    SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                    prefs.edit().putLong("latest_version", firebaseVersion).apply();

                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    long appVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            ? pInfo.getLongVersionCode() : pInfo.versionCode;

                    if (firebaseVersion > appVersion) {
                        showUpdateDialog();
                    }
                } catch (Exception e) {
                    Log.e(TAG_UPDATE, "Error in check: " + e.getMessage());
                }
            }

            @Override
            public void onError(DatabaseError error) {
                Log.e(TAG_UPDATE, "Update check error: " + error.getMessage());
            }
        });
    }

    private void showUpdateDialog() {
        if (isFinishing()) return;
        // Runs on the UI thread because callers include database callbacks. The flag is checked
        // and set inside this runnable, so two queued calls still produce a single dialog.
        runOnUiThread(() -> {
            try {
                if (isUpdateDialogShown) return;
                isUpdateDialogShown = true;

                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_app_update);
                // The dialog cannot be cancelled, and the button opens the store without
                // dismissing it, so the user cannot return to the app from it.
                dialog.setCancelable(false);

                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                }

                Button btnUpdate = dialog.findViewById(R.id.btnUpdate);
                if (btnUpdate != null) {
                    btnUpdate.setOnClickListener(v -> {
                        try {
                            // Tries the market: scheme first. If no app handles it, startActivity
                            // throws and the web store URL opens instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    });
                }

                dialog.show();
                Log.d(TAG_UPDATE, "Update Dialog SHOWN successfully.");
            } catch (Exception e) {
                Log.e(TAG_UPDATE, "Failed to show dialog: " + e.getMessage());
                // Clears the flag on failure so a later version event can try again.
                isUpdateDialogShown = false;
            }
        });
    }

    private void startMessagesBadgeListener() {
        if (messagesBadgeListener != null) {
            FirebaseManager.getInstance(this).removeDataListener("messages", messagesBadgeListener);
        }

        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", "Null");
        // When no one is logged in ("Null" sentinel), no new listener is attached. Any previous
        // one was already removed above.
        if ("Null".equals(username)) return;

        messagesBadgeListener = FirebaseManager.getInstance(this).listenToData("messages", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                int totalUnread = 0;
                // Walks two levels, chats then messages. It counts messages whose receiver is this
                // user and whose seen flag is missing or false; for example, three messages to the
                // user with one seen=true gives 2.
                for (DataSnapshot chatSnap : snapshot.getChildren()) {
                    for (DataSnapshot msgSnap : chatSnap.getChildren()) {
                        Boolean seen = msgSnap.child("seen").getValue(Boolean.class);
                        String receiver = msgSnap.child("receiver").getValue(String.class);

                        if (receiver != null && receiver.equals(username)) {
                            if (seen == null || !seen) {
                                totalUnread++;
                            }
                        }
                    }
                }
                updateChatBadge(totalUnread);
            }
            @Override public void onError(DatabaseError error) {}
        });
    }

    private void updateChatBadge(int count) {
        BadgeDrawable badge = bottomNavView.getOrCreateBadge(R.id.navChat);
        // Zero hides the badge without removing it. getOrCreateBadge creates it on the first call.
        if (count > 0) {
            badge.setVisible(true);
            badge.setNumber(count);
            badge.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            badge.setBadgeTextColor(Color.WHITE);
        } else {
            badge.setVisible(false);
        }
    }

    private void markAllMessagesAsSeen() {
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", "Null");
        if ("Null".equals(username)) return;

        // A one-time read, so the method does not keep watching the messages after marking them.
        FirebaseManager.getInstance(this).getMessagesRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Map<String, Object> updates = new HashMap<>();
                for (DataSnapshot chatSnap : snapshot.getChildren()) {
                    for (DataSnapshot msgSnap : chatSnap.getChildren()) {
                        String receiver = msgSnap.child("receiver").getValue(String.class);
                        Boolean seen = msgSnap.child("seen").getValue(Boolean.class);

                        if (receiver != null && receiver.equals(username)) {
                            if (seen == null || !seen) {
                                // Paths like "chatId/messageId/seen" relative to the messages
                                // reference let one updateChildren call write every flag together.
                                updates.put(chatSnap.getKey() + "/" + msgSnap.getKey() + "/seen", true);
                            }
                        }
                    }
                }
                // Skips the write when nothing is unread.
                if (!updates.isEmpty()) {
                    FirebaseManager.getInstance(MainActivity.this).getMessagesRef().updateChildren(updates);
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void startUserMonitoring() {
        // No new subscription is made once a restart is pending.
        if (isRestarting) return;
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        final String username = prefs.getString("username", "Null");
        if ("Null".equals(username)) return;

        // The previous listener is removed under "users/" plus the username, matching the path
        // used by listenToUserStatus.
        if (userListener != null) {
            FirebaseManager.getInstance(this).removeDataListener("users/" + username, userListener);
        }

        userListener = FirebaseManager.getInstance(this).listenToUserStatus(username, new FirebaseManager.OnUserStatusChangeListener() {
            @Override
            public void onUserStatusChanged(String name, String storedUsername, String email, String password, String gender, int admin) {
                if (isRestarting) return;

                // The admin level stored before this update decides whether a restart is needed.
                int oldAdmin = prefs.getInt("admin", 0);

                // A changed admin level requires a full app restart
                if (oldAdmin != admin) {
                    // Set first so any callbacks that arrive before the restart return early.
                    isRestarting = true;
                    Log.d("MainActivity", "DETECTED: Admin changed from " + oldAdmin + " to " + admin);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("name", name);
                    editor.putString("gender", gender);
                    editor.putInt("admin", admin);
                    // Uses commit rather than apply so the new values are written to disk before
                    // restartApp kills the process.
                    editor.commit();

                    runOnUiThread(() -> {
                        ToastHelper.show(MainActivity.this, "تم تحديث مستوى العضوية. جاري إعادة التشغيل...");
                        // The restart runs 500 ms after the toast is posted.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            restartApp();
                        }, 500);
                    });
                    return;
                }

                // Normal path: the profile fields are saved asynchronously and attached fragments
                // are refreshed.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("name", name);
                editor.putString("gender", gender);
                editor.putInt("admin", admin);
                editor.apply();

                FirebaseManager.getInstance(MainActivity.this).checkPersistentStatus();

                if (profileFragment instanceof ProfileFragment && profileFragment.isAdded()) {
                    ((ProfileFragment) profileFragment).receiveData(username, name, gender, admin);
                }
                if (homeFragment instanceof HomeFragment && homeFragment.isAdded()) {
                    ((HomeFragment) homeFragment).refreshUserStatus();
                }
                // Writes lastSeen and online once per activity instance, and only while connected.
                // A disconnected first callback defers the write to a later one.
                if (!hasUpdatedStats && isCurrentlyConnected) {
                    updateUserLastSeen();
                    hasUpdatedStats = true;
                }
            }
            @Override public void onUserNotFound() {}
            @Override public void onError(DatabaseError error) {}
        });
    }

    private void updateUserLastSeen() {
        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", "Null");

        if ("Null".equals(username)) return;

        Map<String, Object> updates = new HashMap<>();
        // The server timestamp and the online flag go in one updateChildren call, so both fields
        // change together.
        updates.put("lastSeen", FirebaseManager.getInstance().getServerTimestamp());
        updates.put("online", true);

        FirebaseManager.getInstance(this).getUserRef(username).updateChildren(updates);
    }

    private void setupBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back press priority: web history inside the home tab, then returning to the home
                // tab, then the exit dialog.
                if (activeFragment instanceof HomeFragment && ((HomeFragment) activeFragment).canGoBack()) {
                    ((HomeFragment) activeFragment).goBack();
                } else {
                    if (bottomNavView.getSelectedItemId() != R.id.navHome) {
                        bottomNavView.setSelectedItemId(R.id.navHome);
                    } else {
                        showExitDialog();
                    }
                }
            }
        });
    }

    private void showExitDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_exit);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Copies the window's current attributes and changes only the width and height, giving
            // a full-width dialog sized to its content.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        }

        Button btnExit = dialog.findViewById(R.id.btnExit);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);

        // Exit finishes only this activity. Cancel just closes the dialog.
        if (btnExit != null) btnExit.setOnClickListener(v -> finish());
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void checkAndRequestPermissions() {
        // Notification permission is requested at runtime only on API 33+. Below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private void setupNotificationWorker() {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints).build();
        // KEEP leaves an already-scheduled job of this name untouched, so repeated calls do not
        // reset its schedule. Fifteen minutes is WorkManager's minimum periodic interval, and the
        // job needs a network connection.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("EsheeqNotifications", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    private void startEsheeqService() {
        Intent serviceIntent = new Intent(this, EsheeqNotificationService.class);
        // From API 26 the service must be started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    private void handleIntent(Intent intent) {
        // A nav_target extra takes precedence over a data URI. Unknown targets do nothing.
        if (intent != null && intent.hasExtra("nav_target")) {
            String target = intent.getStringExtra("nav_target");
            if ("chat".equals(target)) {
                switchFragment(R.id.navChat);
                // getChatFragment creates the chat fragment if needed, so the pending message id
                // is kept even before the tab has been added.
                if (intent.hasExtra("reply_message_id")) getChatFragment().setPendingScrollMessageId(intent.getStringExtra("reply_message_id"));
            } else if ("news".equals(target)) switchFragment(R.id.navNews);
            else if ("downloads".equals(target)) switchFragment(R.id.navDownloads);
        } else if (intent != null && intent.getDataString() != null && intent.getDataString().startsWith("http")) {
            switchFragment(R.id.navHome);
            ((HomeFragment) homeFragment).loadUrl(intent.getDataString());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets an existing instance react to a notification or link without being recreated.
        handleIntent(intent);
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        onNetworkStatusChanged(isConnected);
    }

    public void onNetworkStatusChanged(boolean isConnected) {
        // The field is updated on the caller's thread, while the banner and refresh run on the
        // main thread. Every connected report, from either source, triggers a full resubscribe.
        this.isCurrentlyConnected = isConnected;
        runOnUiThread(() -> {
            if (noInternetBanner != null) noInternetBanner.setVisibility(isConnected ? View.GONE : View.VISIBLE);
            if (isConnected) refreshAllFirebaseSystems();
        });
    }

    public void restartApp() {
        // Without a launch intent, nothing happens and the activity keeps running.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            // The clear-task flags start the launcher activity in a fresh task, and finishAffinity
            // closes this task's activities. About 100 ms later the process is killed, so static
            // singletons start over.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }, 100);
        }
    }

    public void notifyFragmentsOfUserChange() {
        // Only the home tab is notified of a user change.
        if (homeFragment instanceof HomeFragment && homeFragment.isAdded()) {
            ((HomeFragment) homeFragment).refreshUserStatus();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from InternetManager and stops the five path listeners by path. The user
        // listener is removed under the path built from the currently stored username.
        InternetManager.getInstance(this).removeListener(this);
        FirebaseManager instance = FirebaseManager.getInstance(this);
        instance.stopListening("app_settings/version");
        instance.stopListening("app_settings/website");
        instance.stopListening("app_settings/adswebsite");
        instance.stopListening("admin_settings/unity_ads");
        instance.stopListening("messages");

        SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        String username = prefs.getString("username", "Null");
        if (userListener != null) instance.removeDataListener("users/" + username, userListener);

        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
        watchdogHandler.removeCallbacks(firebaseWatchdog);
        // Both handler chains are cancelled so no watchdog or ad runnable fires after destruction.
        adTimerHandler.removeCallbacks(adTimerRunnable);
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    public ChatFragment getChatFragment() {
        // Creates the chat fragment without adding it; performFragmentSwitch adds it when the tab
        // is opened. The result is null only if the fragment under tag "2" is not a ChatFragment.
        if (chatFragment == null) chatFragment = new ChatFragment();
        return (chatFragment instanceof ChatFragment) ? (ChatFragment) chatFragment : null;
    }
}
