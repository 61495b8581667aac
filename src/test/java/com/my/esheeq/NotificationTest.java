/*
 * Checks what EsheeqNotificationService posts and what tapping its notices does. Each test signs
 * in, starts MainActivity, runs the service from the intent MainActivity started, then writes
 * news, chat messages or version settings to the test database, or serves episodes from a
 * MockWebServer. It then looks for the result among the notifications Robolectric recorded,
 * matched by title, and checks a tap through the selected bottom tab. serveEpisodes sets the
 * esheeq.episodes.url property and the @After method puts it back.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.my.esheeq.model.MessageModel;
import com.my.esheeq.model.NewsModel;
import com.my.esheeq.notifications.EsheeqNotificationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class NotificationTest extends AppTestBase {

    /**
     * This is read when the test instance is made, before serveEpisodes can change it, so stopFeed
     * restores the value the property had.
     */
    private final String feedSetting = System.getProperty("esheeq.episodes.url");
    private final MockWebServer feed = new MockWebServer();

    @After
    public void stopFeed() throws Exception {
        System.setProperty("esheeq.episodes.url", feedSetting);
        feed.shutdown();
    }

    /** The app started by the launcher, then the service as MainActivity starts it. */
    private MainActivity startAppAndService() {
        MainActivity main = startApp();
        Intent intent;
        // Intents that carry an action, such as the foreground and background notices, are skipped
        // until the first one without an action. Robolectric only records started services, so the
        // service is built from that intent and its start command is run by hand, with flags 0 and
        // start id 1.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getAction() != null);
        assertEquals(EsheeqNotificationService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(EsheeqNotificationService.class, intent).create().startCommand(0, 1);
        settle();
        return main;
    }

    /**
     * Keeps only notices whose title extra equals the given title; a notice without a title never
     * matches.
     */
    private List<Notification> posted(String title) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    private Notification waitForNotice(String title) {
        waitFor(() -> !posted(title).isEmpty());
        return posted(title).get(0);
    }

    private void addNews(String title) {
        NewsModel news = new NewsModel();
        news.setTitle(title);
        news.setDescription("new");
        db.getReference("app_news").push().setValue(news);
    }

    /**
     * The message id is also its key under messages/<from>. When replyTo is given, the reply
     * points at the fixed id m0 and names replyTo as the member replied to.
     */
    private void addMessage(String from, String id, String replyTo) {
        MessageModel message = new MessageModel(id, "text " + id, System.currentTimeMillis(), from, "Omar", "M", 0);
        message.setReplyToId(replyTo == null ? null : "m0");
        message.setReplyToUsername(replyTo);
        db.getReference("messages/" + from + "/" + id).setValue(message);
    }

    private int selectedTab(MainActivity main) {
        return ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).getSelectedItemId();
    }

    private void serveEpisodes() throws Exception {
        // Two identical bodies are queued, one for each feed request the episode tests count: the
        // first poll and the one after two minutes of idling.
        feed.enqueue(new MockResponse().setBody("{\"episodes\":[{\"link\":\"https://site.test/episode/12\",\"title\":\"Episode 12\",\"image\":\"\"}]}"));
        feed.enqueue(new MockResponse().setBody("{\"episodes\":[{\"link\":\"https://site.test/episode/12\",\"title\":\"Episode 12\",\"image\":\"\"}]}"));
        feed.start();
        System.setProperty("esheeq.episodes.url", feed.url("/lastep.php").toString());
    }

    @Test
    public void aNewsItemIsNotifiedOnceAndItsNoticeOpensTheNewsTab() {
        signIn("free", "Free", 0);
        MainActivity main = startAppAndService();
        addNews("Big news");
        Notification notice = waitForNotice("Big news");

        app.getSystemService(NotificationManager.class).cancelAll();
        addNews("More news");
        waitForNotice("More news");
        assertTrue(posted("Big news").isEmpty());

        tap(notice);
        assertEquals(R.id.navNews, selectedTab(main));
    }

    @Test
    public void aReplyToTheMemberIsNotifiedAndItsNoticeOpensTheChatAtTheMessage() {
        seedUser("omar", "Omar", 2);
        addMessage("omar", "1700000000000", null);
        signIn("vip", "Vip", 2);
        MainActivity main = startAppAndService();
        addMessage("omar", "1700000000001", null);
        addMessage("omar", "1700000000002", "vip");
        // The reply names vip, the signed-in member, so it brings the reply notice. The plain
        // message before it brings no new-message notice at level 2.
        Notification notice = waitForNotice("Omar رد على رسالتك");
        assertTrue(posted("رسالة جديدة: Omar").isEmpty());
        // Thirty more messages follow, with keys 1700000000010 to 1700000000039, all above the
        // reply's 1700000000002, so the reply is not the newest message when the chat opens.
        for (int i = 10; i < 40; i++) addMessage("omar", "17000000000" + i, null);

        tap(notice);
        // After idleFor(700) the chat tab is selected and the reply's id is in read_ids of
        // ReadMentions, so opening the chat at the message marks it read.
        idleFor(700);
        assertEquals(R.id.navChat, selectedTab(main));
        assertTrue(prefs("ReadMentions").getStringSet("read_ids", null).contains("1700000000002"));
    }

    @Test
    public void anAdminIsNotifiedOfEveryNewMessage() {
        seedUser("omar", "Omar", 2);
        addMessage("omar", "1700000000000", null);
        signIn("boss", "Boss", 1);
        startAppAndService();
        addMessage("omar", "1700000000001", null);
        // At level 1 even a plain message that replies to nobody is notified.
        waitForNotice("رسالة جديدة: Omar");
    }

    @Test
    public void aNewerVersionCodeIsNotifiedAsAnUpdate() {
        signIn("free", "Free", 0);
        startAppAndService();
        // The version is written as a map with code 12; the notice's tap intent carries its url as
        // the update_url extra.
        db.getReference("app_settings/version").setValue(Map.of("code", 12, "title", "Update 12", "url", "https://site.test/app"));
        Notification notice = waitForNotice("Update 12");
        assertEquals("https://site.test/app", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("update_url"));
    }

    @Test
    public void aNewerVersionNumberAsTheAppWritesItIsNotifiedAsAnUpdate() {
        signIn("free", "Free", 0);
        startAppAndService();
        db.getReference("app_settings/version").setValue(14);
        // A version written as a bare number is looked up by notification id 3001, not by title,
        // and its text is the line saying a new update is available.
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3001) != null);
        Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3001);
        assertEquals("تحديث جديد متوفر", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theFeedsNewEpisodesAreNotifiedOnceAndOpenInTheHomeTab() throws Exception {
        serveEpisodes();
        signIn("free", "Free", 0);
        MainActivity main = startAppAndService();
        idleFor(5000);
        Notification notice = waitForNotice("Episode 12");
        waitFor(() -> prefs("EsheeqPrefs").getString("notified_episode_urls", "").contains("/episode/12"));

        app.getSystemService(NotificationManager.class).cancelAll();
        // The second poll returns the same episode, whose URL is already stored in EsheeqPrefs, so
        // after cancelAll nothing titled Episode 12 may reappear.
        idleFor(120000);
        waitFor(() -> feed.getRequestCount() == 2);
        settle();
        assertTrue(posted("Episode 12").isEmpty());

        // Leaving the home tab first shows that the tap itself moves back to home and loads the
        // episode link in the WebView.
        openTab(main, R.id.navNews);
        tap(notice);
        assertEquals(R.id.navHome, selectedTab(main));
        assertEquals("https://site.test/episode/12", ((WebView) main.findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void eachKindStopsWhenItsSwitchIsOff() throws Exception {
        serveEpisodes();
        seedUser("omar", "Omar", 2);
        addMessage("omar", "1700000000000", null);
        signIn("vip", "Vip", 2);
        prefs("EsheeqNotifPrefs").edit().putBoolean("notif_chat", false).putBoolean("notif_news", false)
                .putBoolean("notif_episodes", false).commit();
        startAppAndService();
        addNews("Quiet news");
        addMessage("omar", "1700000000002", "vip");
        idleFor(5000);
        // Waiting for the first feed request, plus a further second, ensures the episode check
        // ran. Any notice left must be on the EsheeqPersistentService channel.
        waitFor(() -> feed.getRequestCount() == 1);
        idleFor(1000);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .allMatch(n -> n.getChannelId().equals("EsheeqPersistentService")));
    }

    @Test
    public void aBannedMemberGetsNothing() {
        signIn("bad", "Bad", 3);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(EsheeqNotificationService.class, intent).create().startCommand(0, 1);
        addNews("Banned news");
        idleFor(1000);
        assertTrue(posted("Banned news").isEmpty());
    }

    @Test
    public void aMembershipOrNameChangeReachesTheStoredAccount() {
        signIn("free", "Free", 0);
        startAppAndService();
        // MainActivity is destroyed first, so the running service is the only component left to
        // copy the change into LoginPrefs.
        mainController.pause().stop().destroy();
        db.getReference("users/free").updateChildren(Map.of("admin", 2, "name", "Freddy"));
        settle();
        assertEquals(2, prefs("LoginPrefs").getInt("admin", 0));
        assertEquals("Freddy", prefs("LoginPrefs").getString("name", null));
    }
}
