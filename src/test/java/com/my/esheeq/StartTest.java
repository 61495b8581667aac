/*
 * Covers the app's start and MainActivity's frame: the defaults SplashActivity writes, its checks
 * of the stored account, the foreground and background notices sent to EsheeqNotificationService,
 * tab switching and back handling, recreation, the update dialog and the no-internet banner.
 * Splash tests read the loading_text view and the activity the splash started. MainActivity tests
 * drive the bottom navigation and call the base's settle between steps.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.my.esheeq.chat.ChatFragment;
import com.my.esheeq.downloads.DownloadsFragment;
import com.my.esheeq.home.HomeFragment;
import com.my.esheeq.news.NewsFragment;
import com.my.esheeq.notifications.EsheeqNotificationService;
import com.my.esheeq.profile.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    private String loadingText(SplashActivity splash) {
        return ((TextView) splash.findViewById(R.id.loading_text)).getText().toString();
    }

    @Test
    public void withNoAccountTheSplashWritesTheMissingDefaultsAndOpensMain() {
        // A website value set beforehand must survive, so only missing settings get defaults.
        db.getReference("app_settings/website").setValue("https://kept.test");
        SplashActivity splash = launchSplash();

        // The default version 11 is read back as a Long, so the expected value is 11L; a plain 11
        // would box to Integer and fail assertEquals.
        assertEquals(11L, db.getReference("app_settings/version").get().getResult().getValue());
        assertEquals("", db.getReference("app_settings/adswebsite").get().getResult().getValue());
        assertEquals("https://kept.test", db.getReference("app_settings/website").get().getResult().getValue());
        // The same default is also stored in AppPrefs as latest_version.
        assertEquals(11L, prefs("AppPrefs").getLong("latest_version", 0));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aStoredAccountIsCheckedAgainstTheDatabase() {
        signIn("sara", "Sara", 2);
        SplashActivity splash = launchSplash();
        // The greeting carries the name stored for the account, here Sara.
        assertEquals("مرحباً بك يا Sara", loadingText(splash));
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aBannedAccountIsStoppedAtTheSplash() {
        signIn("bad", "Bad", 3);
        SplashActivity splash = launchSplash();
        assertEquals("عذراً، هذا الحساب محظور من استخدام التطبيق.", loadingText(splash));
        // An account signed in with level 3 gets the banned message, and the splash starts no next
        // activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aDeletedAccountIsSignedOutAndSaidSo() {
        signIn("gone", "Gone", 0);
        db.getReference("users/gone").removeValue();
        SplashActivity splash = launchSplash();
        assertEquals("لم يتم العثور على بيانات الحساب.", loadingText(splash));
        // A stored account that is missing from users/ is signed out by removing username from
        // LoginPrefs, and the splash still moves on.
        assertFalse(prefs("LoginPrefs").contains("username"));
        assertNotNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void theAppTellsTheServiceWhenItComesToTheForegroundAndLeavesIt() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Setting up the splash sends ACTION_APP_FOREGROUND; pausing and stopping it sends
        // ACTION_APP_BACKGROUND to the notification service.
        assertEquals("ACTION_APP_FOREGROUND", shadowOf(app).getNextStartedService().getAction());
        splash.pause().stop();
        Intent notice = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_APP_BACKGROUND", notice.getAction());
        assertEquals(EsheeqNotificationService.class.getName(), notice.getComponent().getClassName());
    }

    @Test
    public void theTabsSwitchAndBackGoesHomeThenAsksToExit() {
        MainActivity main = startApp();
        BottomNavigationView nav = main.findViewById(R.id.bottomNavView);
        // These are parallel arrays: selecting tabs[i] must show a fragment of class shown[i],
        // with home last.
        int[] tabs = {R.id.navChat, R.id.navNews, R.id.navProfile, R.id.navDownloads, R.id.navHome};
        Class<?>[] shown = {ChatFragment.class, NewsFragment.class, ProfileFragment.class, DownloadsFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            settle();
            assertTrue(shown[i].isInstance(visibleFragment(main)));
        }

        nav.setSelectedItemId(R.id.navNews);
        settle();
        // Back from another tab returns to home. A second back at home opens the exit dialog,
        // whose exit button finishes the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(R.id.navHome, nav.getSelectedItemId());
        main.getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btnExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRecreatedMainScreenShowsTheTabItsBarHighlightsAndTheOldOneStopsListening() {
        signIn("vip", "Vip", 2);
        MainActivity main = startApp();
        openTab(main, R.id.navNews);
        // The banner of the activity from before recreation is kept. If that activity still
        // listened to the connection, going offline would make this banner visible too.
        View oldBanner = main.findViewById(R.id.no_internet_banner);
        mainController.recreate();
        settle();
        MainActivity recreated = mainController.get();
        // The recreated screen keeps the news tab selected and shows the news fragment.
        assertEquals(R.id.navNews, ((BottomNavigationView) recreated.findViewById(R.id.bottomNavView)).getSelectedItemId());
        assertTrue(visibleFragment(recreated) instanceof NewsFragment);

        db.goOffline();
        settle();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.no_internet_banner).getVisibility());
        assertEquals(View.GONE, oldBanner.getVisibility());
    }

    /**
     * Returns the first visible fragment, or null. With null, isInstance and instanceof are both
     * false, so the calling assertion fails.
     */
    private static Object visibleFragment(MainActivity main) {
        for (androidx.fragment.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) return fragment;
        }
        return null;
    }

    @Test
    public void aNewerVersionInTheDatabaseShowsTheUpdateDialog() {
        // 12 is above the default version 11 the splash tests expect, and MainActivity answers
        // with the dialog holding btnUpdate.
        db.getReference("app_settings/version").setValue(12);
        startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.btnUpdate));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theNoInternetBannerFollowsTheConnection() {
        MainActivity main = startApp();
        View banner = main.findViewById(R.id.no_internet_banner);
        assertEquals(View.GONE, banner.getVisibility());
        // The banner is shown while setNetwork(false) is in effect and hidden again after
        // setNetwork(true).
        setNetwork(false);
        settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        setNetwork(true);
        settle();
        assertEquals(View.GONE, banner.getVisibility());
    }
}
