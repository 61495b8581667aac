/*
 * Runs the news tab of MainActivity under Robolectric: items are written under app_news in the
 * test database, the tab is opened through the bottom navigation, and rows of the news list are
 * read or clicked. Each test signs in with a member level and then checks one behaviour: the order
 * and refresh of the list, the link button with and without a stored account, the mention button,
 * or the long-press delete.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.my.esheeq.model.NewsModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class NewsTest extends AppTestBase {

    /**
     * Returns the push key so a test can read the same node back; the description is built from
     * the title, and the link may be null.
     */
    private String addNews(String title, String link) {
        NewsModel news = new NewsModel();
        news.setTitle(title);
        news.setDescription("about " + title);
        news.setLink(link);
        String key = db.getReference("app_news").push().getKey();
        db.getReference("app_news/" + key).setValue(news);
        return key;
    }

    /**
     * Returns its argument so that calls chain as openNews(startApp()).
     */
    private MainActivity openNews(MainActivity main) {
        openTab(main, R.id.navNews);
        return main;
    }

    private RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.newsRecyclerView);
    }

    private String title(MainActivity main, int position) {
        return ((TextView) row(list(main), position).itemView.findViewById(R.id.newsTitle)).getText().toString();
    }

    @Test
    public void theNewsShowNewestFirstAndPullToRefreshLoadsThemAgain() throws Exception {
        signIn("vip", "Vip", 2);
        MainActivity main = openNews(startApp());
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyNewsLayout).getVisibility());

        addNews("Older", null);
        addNews("Newer", null);
        // Items written after the tab opened do not appear through settling alone; the list stays
        // empty until a refresh reloads it.
        settle();
        assertEquals(0, list(main).getAdapter().getItemCount());

        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshNews);
        // The refresh is fired by calling the listener kept in SwipeRefreshLayout's private
        // mListener field, read by reflection, so no swipe gesture is needed; a rename of that
        // field in the library breaks this test.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
        assertEquals(2, list(main).getAdapter().getItemCount());
        // Newer was written second, so newest-first order puts it at position 0 and Older at 1.
        assertEquals("Newer", title(main, 0));
        assertEquals("Older", title(main, 1));
        assertEquals(View.GONE, main.findViewById(R.id.emptyNewsLayout).getVisibility());
    }

    @Test
    public void theLinkOpensForAMemberAndAsksNobodyToSignIn() {
        // Written before the app starts, so the item is in the list's first load.
        addNews("Episode", "https://site.test/ep-1");
        signIn("free", "Free", 0);
        MainActivity main = openNews(startApp());
        row(list(main), 0).itemView.findViewById(R.id.newsLinkBtn).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("https://site.test/ep-1", opened.getDataString());

        // Clearing LoginPrefs removes the stored account, and the new MainActivity built next
        // starts without it.
        prefs("LoginPrefs").edit().clear().commit();
        MainActivity signedOut = openNews(Robolectric.buildActivity(MainActivity.class).setup().get());
        row(list(signedOut), 0).itemView.findViewById(R.id.newsLinkBtn).performClick();
        settle();
        assertNull(shadowOf(signedOut).getNextStartedActivity());
        // Without an account the click starts nothing and shows a toast asking the user to sign in
        // to continue.
        assertEquals("سجل الدخول للمتابعة", latestToast());
    }

    @Test
    public void aMentionGoesToTheChatInput() {
        addNews("Big news", "https://site.test/n");
        signIn("vip", "Vip", 2);
        MainActivity main = openNews(startApp());
        row(list(main), 0).itemView.findViewById(R.id.btnMentionNews).performClick();
        settle();
        assertEquals(R.id.navChat, ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).getSelectedItemId());
        // The mention moves to the chat tab and fills its preview with the item's title and the
        // news-sharing label.
        assertEquals(View.VISIBLE, main.findViewById(R.id.news_mention_preview_layout).getVisibility());
        assertEquals("Big news", ((TextView) main.findViewById(R.id.news_mention_title_tv)).getText().toString());
        assertEquals("مشاركة خبر:", ((TextView) main.findViewById(R.id.news_mention_label_tv)).getText().toString());
    }

    @Test
    public void anAdminDeletesAnItemByLongPressAfterConfirming() {
        String key = addNews("Wrong", null);
        signIn("boss", "Boss", 1);
        MainActivity main = openNews(startApp());
        row(list(main), 0).itemView.performLongClick();
        // The long press opens a confirmation dialog, and only its delete button removes the node.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        settle();
        // The read task has already completed, so its result is taken without waiting.
        assertNull(db.getReference("app_news/" + key).get().getResult().getValue());
    }
}
