/*
 * Checks the home tab's WebView and what hangs off it: the site address from app_settings/website
 * is loaded over https with mixed content refused, the spinner ends after a failed load, a banned
 * member sees the banned notice, the share button moves to chat with a page mention, and a video
 * link caught by the WebViewClient starts a download unless the member is banned.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.my.esheeq.model.DownloadModel;
import com.my.esheeq.utils.DownloadHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

    private WebView webView(MainActivity main) {
        return main.findViewById(R.id.webView);
    }

    @Test
    public void theSiteOpensInTheWebViewOverHttpsWithoutPlainContentAndAFailedLoadEndsTheSpinner() {
        db.getReference("app_settings/website").setValue("http://site.test/");
        MainActivity main = startApp();
        WebView web = webView(main);
        // The stored address uses http, yet the loaded one must be https.
        assertEquals("https://site.test/", web.getUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // The client's callbacks are called by hand in page order: start, error with code -2
        // (WebViewClient.ERROR_HOST_LOOKUP), then finish. The test idles a second before checking
        // that the loading view is gone.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://site.test/", null);
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://site.test/");
        client.onPageFinished(web, "https://site.test/");
        idleFor(1000);
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void aBannedMemberSeesTheBannedNotice() {
        signIn("bad", "Bad", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.not_logged_layout_home).getVisibility());
        assertEquals("تم حظرك", ((TextView) main.findViewById(R.id.home_not_logged_title)).getText().toString());
    }

    @Test
    public void shareHandsTheOpenPageToTheChatAsAPageMention() {
        signIn("vip", "Vip", 2);
        db.getReference("app_settings/website").setValue("https://site.test/");
        MainActivity main = startApp();
        main.findViewById(R.id.sharePageButton).performClick();
        settle();

        assertEquals(R.id.navChat, ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.news_mention_preview_layout).getVisibility());
        assertEquals("مشاركة صفحة:", ((TextView) main.findViewById(R.id.news_mention_label_tv)).getText().toString());
    }

    @Test
    public void aVideoLinkStartsADownloadButNotForABannedMember() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        db.getReference("app_settings/website").setValue("https://site.test/");
        MainActivity main = startApp();
        String video = "http://127.0.0.1:9/episode-1.mp4";

        // The intercepted link must become a download whose URL is exactly the link.
        shadowOf(webView(main)).getWebViewClient().shouldOverrideUrlLoading(webView(main), video);
        settle();
        DownloadModel download = DownloadHelper.getInstance().getDownloadList().get(0);
        assertEquals(video, download.getUrl());

        // The role is changed straight in LoginPrefs without a new sign-in, so the second link is
        // refused on the stored role read at that moment and no second download is added.
        prefs("LoginPrefs").edit().putInt("admin", 3).commit();
        shadowOf(webView(main)).getWebViewClient().shouldOverrideUrlLoading(webView(main), "http://127.0.0.1:9/episode-2.mp4");
        settle();
        assertEquals(1, DownloadHelper.getInstance().getDownloadList().size());
        assertTrue(latestToast().contains("محظور"));
    }
}
