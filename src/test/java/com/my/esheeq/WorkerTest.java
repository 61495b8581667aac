/*
 * Checks NotificationWorker's episode notices against a sitemap served by MockWebServer. The
 * esheeq.sitemap.url property is pointed at the server, and starting the app leads to a first
 * fetch. A second run, enqueued by hand through WorkManager, must then post nothing new.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.my.esheeq.notifications.NotificationWorker;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class WorkerTest extends AppTestBase {

    /**
     * Holds three entries: two /episode/ pages and one /series/ page. Only the episodes, titled by
     * their image:title, are to be notified.
     */
    private static final String SITEMAP = "<?xml version=\"1.0\"?><urlset xmlns:image=\"http://www.google.com/schemas/sitemap-image/1.1\">"
            + "<url><loc>https://site.test/episode/20</loc><image:image><image:loc>x</image:loc><image:title>Episode 20</image:title></image:image></url>"
            + "<url><loc>https://site.test/series/1</loc><image:image><image:title>A series page</image:title></image:image></url>"
            + "<url><loc>https://site.test/episode/21</loc><image:image><image:title>Episode 21</image:title></image:image></url>"
            + "</urlset>";

    /**
     * Saved when the instance is made, so stopSitemap can restore it after the test.
     */
    private final String sitemapSetting = System.getProperty("esheeq.sitemap.url");
    private final MockWebServer sitemap = new MockWebServer();

    @After
    public void stopSitemap() throws Exception {
        System.setProperty("esheeq.sitemap.url", sitemapSetting);
        sitemap.shutdown();
    }

    private List<String> noticeTitles() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toList());
    }

    @Test
    public void theWorkerPostsTheSitemapsNewEpisodesOnceEach() throws Exception {
        // The same sitemap is queued twice, once for the fetch after start and once for the worker
        // run by hand.
        sitemap.enqueue(new MockResponse().setBody(SITEMAP));
        sitemap.enqueue(new MockResponse().setBody(SITEMAP));
        sitemap.start();
        System.setProperty("esheeq.sitemap.url", sitemap.url("/sitemap.php").toString());
        signIn("free", "Free", 0);
        startApp();

        waitFor(() -> noticeTitles().contains("Episode 20") && noticeTitles().contains("Episode 21"));
        assertTrue(!noticeTitles().contains("A series page"));
        // notified_episode_urls holds the notified URLs separated by commas, so two entries mean
        // both episodes were recorded.
        waitFor(() -> prefs("EsheeqPrefs").getString("notified_episode_urls", "").split(",").length == 2);

        app.getSystemService(NotificationManager.class).cancelAll();
        OneTimeWorkRequest again = OneTimeWorkRequest.from(NotificationWorker.class);
        WorkManager.getInstance(app).enqueue(again);
        waitFor(() -> sitemap.getRequestCount() == 2);
        // get() on the work info future throws checked exceptions, which the condition turns into
        // an AssertionError.
        waitFor(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(again.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // With both URLs already recorded, the second run succeeds without posting; the cancelAll
        // before it makes any new notice countable.
        assertEquals(0, noticeTitles().size());
    }
}
