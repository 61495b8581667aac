/*
 * Drives DownloadHelper against a local MockWebServer that serves a fixed 64 KB byte array,
 * checking the written file byte for byte along with download status numbers, row texts and
 * notifications. The fields failuresLeft, throttle and lastRange are shared between the test
 * thread and the server's dispatcher thread, letting each test make the host fail, slow down, and
 * report the last Range header it received. Before each test the server starts, Robolectric's
 * storage root is made to match the public Downloads folder, FileProvider's path cache is cleared,
 * video read permission is granted and a free member is signed in. The tests pair status 1 with
 * running, 2 with complete, 3 with failed and 4 with paused.
 */
package com.my.esheeq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadCancelReceiver;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.DownloadReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class DownloadsTest extends AppTestBase {

    /**
     * 65,536 bytes filled with i * 31 cut to a byte, e.g. index 1 is 31 and index 9 is 279 - 256 =
     * 23, so a shifted, missing or repeated range changes the content and fails assertArrayEquals.
     */
    private static final byte[] VIDEO = new byte[64 * 1024];

    static {
        for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) (i * 31);
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Each request takes one from this counter; while it was above zero the request gets a 500.
     * With 3, the first three requests fail and every later one succeeds as the count goes
     * negative.
     */
    private final AtomicInteger failuresLeft = new AtomicInteger();
    /**
     * Milliseconds per 4096-byte chunk, 0 meaning full speed; volatile because the dispatcher
     * thread reads it while a test changes it.
     */
    private volatile long throttle = 0;
    private volatile String lastRange;

    /** The file host: HEAD, whole GETs and ranged GETs, slowed down at will, failing at will; "unsized" files tell no length. */
    @Before
    public void startFileHost() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (failuresLeft.getAndDecrement() > 0) return new MockResponse().setResponseCode(500);
                boolean unsized = request.getPath().contains("unsized");
                // An unsized file answers HEAD with no Content-Length, so the downloader cannot
                // learn the size before it starts.
                if ("HEAD".equals(request.getMethod())) return unsized ? new MockResponse() : new MockResponse().setHeader("Content-Length", VIDEO.length);
                String range = request.getHeader("Range");
                if ("GET".equals(request.getMethod())) lastRange = range;
                // Takes the start offset from a header such as bytes=1000- giving 1000; without a
                // Range header the whole file is sent.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                if ("bytes=0-1".equals(range)) from = 0;
                // A start at or past 65,536 gets 416, as there is nothing left to send.
                if (from >= VIDEO.length) return new MockResponse().setResponseCode(416);
                // A nonzero start gets 206 and only the tail, e.g. from 1000 sends 64,536 bytes; a
                // start of 0 gets 200 and everything.
                MockResponse response = new MockResponse().setResponseCode(from > 0 ? 206 : 200)
                        .setBody(new Buffer().write(Arrays.copyOfRange(VIDEO, from, VIDEO.length)));
                // Chunked transfer leaves out Content-Length; this branch always sends the whole
                // array, whatever the range.
                if (unsized) response.setChunkedBody(new Buffer().write(VIDEO), 4096);
                // At 150 ms the 16 chunks take about 2.4 s, and at 300 ms about 4.8 s, long enough
                // for a test to pause or queue downloads mid-transfer.
                if (throttle > 0) response.throttleBody(4096, throttle, java.util.concurrent.TimeUnit.MILLISECONDS);
                return response;
            }
        });
        server.start();
        // One shared storage, as on a device: Robolectric gives the public folders another root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // FileProvider keeps path strategies in a static cache; clearing it makes each test build
        // them again from the storage root set above.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        signIn("free", "Free", 0);
    }

    @After
    public void stopFileHost() throws Exception {
        server.shutdown();
    }

    /**
     * Takes entry 0 as the download just started, so the tests that start several in turn rely on
     * new entries going to the front of the list.
     */
    private DownloadModel download(MainActivity main, String name) {
        DownloadHelper.getInstance().startDownload(main, server.url("/" + name + ".mp4").toString(), name);
        settle();
        return DownloadHelper.getInstance().getDownloadList().get(0);
    }

    private RecyclerView.ViewHolder downloadRow(MainActivity main) {
        return row(main.findViewById(R.id.rv_downloads), 0);
    }

    private String rowStatus(MainActivity main) {
        return ((TextView) downloadRow(main).itemView.findViewById(R.id.textStatusType)).getText().toString();
    }

    /**
     * Returns null until a notification with that id has been posted, which the waits below use as
     * a condition.
     */
    private Notification notification(int id) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * The saved name carries the size, 65,536 / 1024 = 64.0 KB. The completion notification uses
     * the download id plus 1000, apart from the progress one, and tapping it must select the
     * downloads tab.
     */
    @Test
    public void aDownloadRunsToTheEndWithOrWithoutAKnownLength() throws Exception {
        MainActivity main = startApp();
        DownloadModel download = download(main, "ep1");
        waitFor(() -> download.getStatus() == 2);

        assertArrayEquals(VIDEO, Files.readAllBytes(new File(download.getFilePath()).toPath()));
        assertTrue(download.getFilePath().endsWith("ep1 - 64.0 KB.mp4"));
        openTab(main, R.id.navDownloads);
        assertEquals("مكتمل", rowStatus(main));
        Notification done = notification(download.getId() + 1000);
        assertEquals("اكتمل التحميل بنجاح", done.extras.getString(Notification.EXTRA_TEXT));

        openTab(main, R.id.navHome);
        tap(done);
        assertEquals(R.id.navDownloads, ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).getSelectedItemId());

        // With no length known in advance, the file must still complete intact and the total size
        // be filled in afterwards.
        DownloadModel unsized = download(main, "unsized");
        waitFor(() -> unsized.getStatus() == 2);
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(unsized.getFilePath()).toPath()));
        assertEquals("64.0 KB", unsized.getTotalSize());
    }

    /**
     * Throttling keeps the transfer running long enough to pause it. The pause is the progress
     * notification's first action intent, handed straight to DownloadCancelReceiver.
     */
    @Test
    public void pauseFromTheNotificationAndResumeFromTheRowGoOnFromTheBytesOnDisk() throws Exception {
        throttle = 150;
        MainActivity main = startApp();
        DownloadModel download = download(main, "ep2");
        waitFor(() -> notification(download.getId()) != null && notification(download.getId()).actions != null);

        Intent pause = shadowOf(notification(download.getId()).actions[0].actionIntent).getSavedIntent();
        new DownloadCancelReceiver().onReceive(app, pause);
        File file = new File(download.getFilePath());
        // Waits for three things together: the paused status, some bytes on disk and the first
        // action now offering to resume.
        waitFor(() -> download.getStatus() == 4 && file.length() > 0 && "استئناف".equals(notification(download.getId()).actions[0].title.toString()));
        long onDisk = file.length();
        assertTrue(onDisk < VIDEO.length);

        throttle = 0;
        openTab(main, R.id.navDownloads);
        assertEquals("متوقف مؤقتاً", rowStatus(main));
        downloadRow(main).itemView.findViewById(R.id.btnPauseResume).performClick();
        waitFor(() -> download.getStatus() == 2);
        // The resume request must start at exactly the on-disk length, and the final file must
        // equal the source, so no byte is fetched twice or skipped.
        assertEquals("bytes=" + onDisk + "-", lastRange);
        assertArrayEquals(VIDEO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailedDownloadOffersRetryAndDeleteRemovesRowAndFile() throws Exception {
        // Three 500s in a row are enough to end the first attempt as failed; the retry through the
        // same button then succeeds.
        failuresLeft.set(3);
        MainActivity main = startApp();
        DownloadModel download = download(main, "ep3");
        waitFor(() -> download.getStatus() == 3);
        openTab(main, R.id.navDownloads);
        assertEquals("فشل التحميل", rowStatus(main));

        downloadRow(main).itemView.findViewById(R.id.btnPauseResume).performClick();
        waitFor(() -> download.getStatus() == 2);
        File file = new File(download.getFilePath());
        assertTrue(file.exists());

        settle();
        downloadRow(main).itemView.findViewById(R.id.btnDelete).performClick();
        // The first click opens a confirmation dialog; only its own delete button removes the file
        // and the row.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        waitFor(() -> !file.exists());
        assertTrue(DownloadHelper.getInstance().getDownloadList().isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
        assertEquals("لا توجد تحميلات بعد", ((TextView) main.findViewById(R.id.empty_title_tv)).getText().toString());
    }

    /**
     * At 300 ms per chunk the first download stays running while three more are queued. One is
     * paused, one is paused then resumed, and one is deleted.
     */
    @Test
    public void waitingDownloadsLeaveTheScreenFreeStayPausedRunOnceWhenResumedAndNeverOnceDeleted() {
        throttle = 300;
        MainActivity main = startApp();
        DownloadModel first = download(main, "ep5");
        waitFor(() -> first.getStatus() == 1);
        DownloadModel paused = download(main, "ep6");
        DownloadModel resumed = download(main, "ep11");
        DownloadModel deleted = download(main, "ep12");
        DownloadHelper helper = DownloadHelper.getInstance();
        helper.pauseDownload(main, paused);
        helper.pauseDownload(main, resumed);
        helper.resumeDownload(main, resumed);
        helper.deleteDownload(main, deleted);
        settle();
        // The first must still be running after the queue changes, so pausing, resuming or
        // deleting a waiting entry does not disturb it.
        assertEquals(1, first.getStatus());
        throttle = 0;

        waitFor(() -> resumed.getStatus() == 2);
        // The extra second after completion gives any wrongly queued download time to start; the
        // paused and deleted entries must still have no file path.
        idleFor(1000);
        assertEquals(2, resumed.getStatus());
        assertEquals(4, paused.getStatus());
        assertNull(paused.getFilePath());
        assertNull(deleted.getFilePath());
    }

    @Test
    public void reopeningTheAppKeepsARunningDownloadGoingToItsEnd() {
        throttle = 150;
        MainActivity main = startApp();
        DownloadModel download = download(main, "ep8");
        waitFor(() -> download.getStatus() == 1);
        // A second activity must pick up the same model object from the singleton helper, not a
        // copy, and the download must still finish.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertSame(download, DownloadHelper.getInstance().getDownloadList().get(0));
        waitFor(() -> download.getStatus() == 2);
        openTab(again, R.id.navDownloads);
        assertEquals("مكتمل", rowStatus(again));
    }

    @Test
    public void theListComesBackAtTheNextStartWithARunningDownloadPaused() {
        // A stored list with one entry at status 1; at startup it must come back paused, with 0 B
        // received and a notification under its stored id 7.
        prefs("EsheeqDownloads").edit().putString("downloads_list",
                "[{\"id\":7,\"title\":\"Ep 7\",\"url\":\"http://127.0.0.1:9/ep7.mp4\",\"status\":1,\"totalSize\":\"768.0 KB\"}]").commit();
        MainActivity main = startApp();
        waitFor(() -> !DownloadHelper.getInstance().getDownloadList().isEmpty());
        openTab(main, R.id.navDownloads);
        assertEquals("متوقف مؤقتاً", rowStatus(main));
        assertEquals(4, DownloadHelper.getInstance().getDownloadList().get(0).getStatus());
        assertEquals("0 B / 768.0 KB", ((TextView) downloadRow(main).itemView.findViewById(R.id.textSizeInfo)).getText().toString());
        assertEquals("الحجم الحالي: 0 B / 768.0 KB", notification(7).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutStoragePermissionThePromptShowsAndABannedMemberIsRefused() {
        // Denying the permission must show the prompt; a banned member then sees the banned notice
        // on that tab.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity main = startApp();
        openTab(main, R.id.navDownloads);
        assertEquals(View.VISIBLE, main.findViewById(R.id.permission_layout).getVisibility());

        signIn("bad", "Bad", 3);
        MainActivity banned = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(banned, R.id.navDownloads);
        assertEquals(View.VISIBLE, banned.findViewById(R.id.empty_layout).getVisibility());
        assertEquals("الحساب محظور", ((TextView) banned.findViewById(R.id.empty_title_tv)).getText().toString());
        // Permission is granted again so that the refusal can only come from the ban, and the list
        // must stay empty.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        DownloadHelper.getInstance().startDownload(banned, server.url("/ep9.mp4").toString(), "ep9");
        settle();
        assertEquals("عذراً، لا يمكنك التحميل لأن حسابك محظور.", latestToast());
        assertTrue(DownloadHelper.getInstance().getDownloadList().isEmpty());
    }

    @Test
    public void openFileAndOpenFolderHandAContentUriToAViewer() {
        MainActivity main = startApp();
        DownloadModel download = download(main, "ep4");
        waitFor(() -> download.getStatus() == 2);
        openTab(main, R.id.navDownloads);

        downloadRow(main).itemView.findViewById(R.id.btnOpenFile).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("content", video.getData().getScheme());
        assertEquals("com.my.esheeq.fileprovider", video.getData().getAuthority());
        assertEquals("video/*", video.getType());

        downloadRow(main).itemView.findViewById(R.id.btnOpenFolder).performClick();
        // The folder intent travels inside EXTRA_INTENT of the started intent, pointing at the
        // esheeq folder under the provider's esheeq_downloads path.
        Intent folder = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("vnd.android.document/directory", folder.getType());
        assertEquals(Uri.parse("content://com.my.esheeq.fileprovider/esheeq_downloads/esheeq"), folder.getData());
    }

    @Test
    public void aFinishedSystemDownloadIsAnnouncedOnce() {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://127.0.0.1:9/x.mp4")).setTitle("Episode 9");
        // Robolectric's DownloadManager is made to report success for the enqueued request, and
        // the completion broadcast is built by hand.
        long id = dm.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);

        new DownloadReceiver().onReceive(app, done);
        settle();
        assertEquals("اكتمل تحميل: Episode 9", latestToast());
        assertEquals("Episode 9", notification((int) id).extras.getString(Notification.EXTRA_TITLE));

        // After clearing all notifications, a second broadcast for the same id must add neither a
        // toast nor a notification, so completion is announced only once.
        app.getSystemService(NotificationManager.class).cancelAll();
        new DownloadReceiver().onReceive(app, done);
        settle();
        assertEquals(1, allToasts().size());
        assertFalse(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Episode 9".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }
}
