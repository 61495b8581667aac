/*
 * Before each test it runs the androidx start-up provider, grants notification permission, reports
 * a validated network and takes the default FirebaseDatabase as db. After each test it clears
 * static singletons by reflection, so no state carries into the next test. Its helpers seed
 * members, start the app through SplashActivity, pump the main looper and read back toasts, rows
 * and visible texts.
 */
package com.my.esheeq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.UnityAdsManager;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as Android would, with Robolectric as the host: the manifest's start-up provider,
 * a validated network, notifications allowed, the database stand-in as the shared data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected FirebaseDatabase db;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // Registers the start-up provider under the authority the manifest gives it, which lets
        // androidx start-up run its initializers.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.my.esheeq.androidx-startup");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        setNetwork(true);
        db = FirebaseDatabase.getInstance();
    }

    /** The app's singletons outlive a test in Robolectric's sandbox: each test starts without them. */
    @After
    public void clearSingletons() throws Exception {
        // Each listed class keeps its singleton in a static field named instance. Nulling it means
        // the next test cannot reach this test's object through it.
        for (Class<?> type : new Class<?>[]{FirebaseManager.class, InternetManager.class, DownloadHelper.class,
                UnityAdsManager.class, FirebaseDatabase.class}) {
            setStatic(type, "instance", null);
        }
        // Library statics are reset too: the UnityAds initialized flag, both WorkManager instances
        // and the start-up AppInitializer. The next test then does not find them already set.
        setStatic(UnityAds.class, "initialized", false);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
        setStatic(EsheeqApp.class, "activityReferences", 0);
        FirebaseApp.clearInstancesForTest();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class. A wrong name throws
        // NoSuchFieldException and fails the teardown.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The device's network, as the system reports it: validated, or lost. */
    protected void setNetwork(boolean validated) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Iterates over a copy so a callback that registers or unregisters while it is being
        // notified does not break the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            // A validated network is announced as a capability change, and a lost one through
            // onLost on the same active network.
            if (validated) callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
            else callback.onLost(cm.getActiveNetwork());
        }
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A member in the database, signed in on this device. */
    protected void signIn(String username, String name, int admin) {
        seedUser(username, name, admin);
        // commit writes synchronously, so the account is in LoginPrefs before the app starts
        // reading it.
        prefs("LoginPrefs").edit().putString("username", username).putString("name", name)
                .putString("gender", "M").putInt("admin", admin).putString("email", username + "@mail.test")
                .putString("password", "secret1").commit();
    }

    protected void seedUser(String username, String name, int admin) {
        java.util.Map<String, Object> user = new java.util.HashMap<>();
        user.put("name", name);
        user.put("username", username);
        user.put("email", username + "@mail.test");
        user.put("password", "secret1");
        user.put("gender", "M");
        user.put("admin", admin);
        db.getReference("users/" + username).setValue(user);
    }

    /** Runs the posted work of the main thread and lets the app's background threads hand theirs on. */
    protected void settle() {
        // Thirty rounds of idling the main looper with 10 ms sleeps give about 300 ms of wall
        // time. In that time, callbacks from other threads can be posted and then run.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the app's threads until the condition holds, for at most 20 seconds. */
    protected void waitFor(java.util.function.BooleanSupplier condition) {
        // The limit is measured in wall-clock time, and the condition is checked before each
        // settle, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            settle();
        }
    }

    protected void idleFor(long millis) {
        // Advances the looper's clock, running delayed messages due within millis, then settles
        // for the work those messages hand to other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** The launcher's SplashActivity, run until it has opened MainActivity. */
    protected SplashActivity launchSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Gives the splash 4000 ms of looper time to start its next activity; startApp fails if it
        // has not.
        idleFor(4000);
        return splash;
    }

    protected MainActivity startApp() {
        SplashActivity splash = launchSplash();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) throw new AssertionError("The splash opened nothing");
        // MainActivity is built from the very intent the splash sent, so that intent's extras
        // reach it.
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return mainController.get();
    }

    protected void openTab(MainActivity main, int itemId) {
        main.switchFragment(itemId);
        settle();
    }

    /** A tap on a notice: its intent reaches the running MainActivity (single top). */
    protected void tap(android.app.Notification notice) {
        // Replays the intent saved in the notice's PendingIntent as a new intent to the
        // MainActivity from startApp, so startApp must have run first.
        mainController.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        settle();
    }

    /** The text of the latest toast, custom (ToastHelper's view) or plain. */
    protected String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A custom toast's text lives in its toast_text view; a plain toast's text comes from the
        // shadow.
        if (toast.getView() != null) return ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    protected List<String> allToasts() {
        List<String> texts = new ArrayList<>();
        // Only toasts whose view carries toast_text are collected; plain toasts are left out.
        for (Toast toast : shadowOf(app).getShownToasts()) {
            TextView view = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_text);
            if (view != null) texts.add(view.getText().toString());
        }
        return texts;
    }

    /** A row as its list lays it out, with its listeners. */
    protected static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Forces an exact 1080 by 1920 measure and layout so the list binds its visible rows. A
        // position outside that area gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Every text a view tree shows, in order. */
    protected static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree. Empty texts are skipped, and
        // children are walked depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
