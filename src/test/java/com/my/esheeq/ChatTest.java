/*
 * Exercises the chat tab under Robolectric against the test database `db` from AppTestBase: a
 * member is signed in with a role number, the app is started and the chat tab opened, then
 * messages are either seeded straight into the database or sent through the input box. Assertions
 * read back both raw database paths and the RecyclerView rows, so each check covers the write and
 * the live update of the screen. Every helper that acts on a view ends by idling, so that database
 * listeners have delivered before the next assertion runs. The tests pair role 0 with free
 * members, 1 with admins, 2 with VIP members and 3 with banned members, matching what each one
 * expects on screen.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.my.esheeq.chat.RealtimeSyncManager;
import com.my.esheeq.model.MessageModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatTest extends AppTestBase {

    /**
     * Reads a path synchronously by taking the result of the get task at once, which relies on
     * that task being complete by the time getResult is called; an absent path gives null, which
     * the delete tests use to prove a node is gone.
     */
    private Object value(String path) {
        return db.getReference(path).get().getResult().getValue();
    }

    /**
     * Uses the username as both the login name and the display name. The 200 ms idle lets the chat
     * listeners fill the list before the caller inspects it.
     */
    private MainActivity openChat(String username, int admin) {
        signIn(username, username, admin);
        MainActivity main = startApp();
        openTab(main, R.id.navChat);
        idleFor(200);
        return main;
    }

    /**
     * Setting the text and then clicking send mirrors a real user; the idle covers both the
     * database write and the refresh of the list.
     */
    private void send(MainActivity main, String text) {
        ((EditText) main.findViewById(R.id.editTextMessage)).setText(text);
        main.findViewById(R.id.buttonSend).performClick();
        idleFor(200);
    }

    /**
     * Creates the user record only when none exists, so a role given earlier by seedUser (omar as
     * 2 in anAdminRunsTheChat) is not overwritten with 0. The id is also the key under
     * messages/<username>, and the time is always the current clock, not the id.
     */
    private void seedMessage(String username, String id, String text, String replyTo) {
        if (value("users/" + username) == null) seedUser(username, username, 0);
        MessageModel message = new MessageModel(id, text, System.currentTimeMillis(), username, username, "M", 0);
        // Only the replied-to username varies; the quoted id and text are fixed, which is enough
        // for the mention count in aReplyToMeIsCountedWithAButtonToReachIt.
        if (replyTo != null) {
            message.setReplyToId("m0");
            message.setReplyToUsername(replyTo);
            message.setReplyToMessage("first");
        }
        db.getReference("messages/" + username + "/" + id).setValue(message);
        idleFor(200);
    }

    private RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.RecyclerView);
    }

    private RecyclerView.ViewHolder row(MainActivity main, int position) {
        return row(list(main), position);
    }

    private String rowText(MainActivity main, int position) {
        return ((TextView) row(main, position).itemView.findViewById(R.id.textViewMessage)).getText().toString();
    }

    /**
     * Two performClick calls in a row are what the chat reads as a double tap; the newest dialog
     * is then taken to be the edit dialog.
     */
    private void editByDoubleTap(MainActivity main, int position, String text) {
        View message = row(main, position).itemView;
        message.performClick();
        message.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editTextMessageEdit)).setText(text);
        edit.findViewById(R.id.btnSaveEdit).performClick();
        idleFor(200);
    }

    private void deleteByLongPress(MainActivity main, int position) {
        row(main, position).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        idleFor(200);
    }

    /**
     * Fails unless exactly one message is stored under the user. Since the children are keyed by
     * message id, the single value is that message's field map, e.g. text, replyToId and newsId as
     * written by the app.
     */
    private Map<?, ?> onlyMessageOf(String username) {
        Map<?, ?> messages = (Map<?, ?>) value("messages/" + username);
        assertEquals(1, messages.size());
        return (Map<?, ?>) messages.values().iterator().next();
    }

    /**
     * The seeded message has a smaller id than the one just sent yet lands in row 1, so the row
     * order does not follow the ids. The count going from 1 to 2 without reopening shows the list
     * updates live.
     */
    @Test
    public void aVipSendsAMessageAndSeesOthersLive() {
        MainActivity main = openChat("vip", 2);
        send(main, "hello all");
        assertEquals("hello all", onlyMessageOf("vip").get("text"));
        assertEquals(1, list(main).getAdapter().getItemCount());

        seedMessage("omar", "1700000000000", "hi vip", null);
        assertEquals(2, list(main).getAdapter().getItemCount());
        assertEquals("hello all", rowText(main, 0));
        assertEquals("hi vip", rowText(main, 1));
    }

    /**
     * The manager is built straight on the application and not kept in a variable; the listener
     * records every added id. Two messages under two different users must each arrive exactly
     * once, in this order, after settle.
     */
    @Test
    public void theSyncHandsOnEachStoredMessageOnce() {
        signIn("vip", "vip", 2);
        seedMessage("omar", "1700000000001", "one", null);
        seedMessage("sara", "1700000000002", "two", null);
        List<String> added = new ArrayList<>();
        new RealtimeSyncManager(app, new RealtimeSyncManager.SyncListener() {
            @Override public void onMessageAdded(MessageModel message) { added.add(message.getMessageId()); }
            @Override public void onMessageModified(MessageModel message) {}
            @Override public void onMessageDeleted(String messageId, String username) {}
            @Override public void onSyncError(String error) {}
        });
        settle();
        assertEquals(List.of("1700000000001", "1700000000002"), added);
    }

    /**
     * Detaching and re-attaching the fragment rebuilds its view; a message seeded afterwards must
     * still reach row 0 of the new list. The second half opens a fresh activity on the chat tab
     * and destroys it before settle lets any data arrive, passing if nothing throws.
     */
    @Test
    public void aRebuiltChatViewKeepsGettingMessagesAndLeavingBeforeTheMembersArriveIsSafe() {
        MainActivity main = openChat("vip", 2);
        FragmentManager fm = main.getSupportFragmentManager();
        fm.beginTransaction().detach(main.getChatFragment()).commitNow();
        fm.beginTransaction().attach(main.getChatFragment()).commitNow();
        settle();
        seedMessage("omar", "1700000000001", "after the rebuild", null);
        assertEquals("after the rebuild", rowText(main, 0));

        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        left.get().switchFragment(R.id.navChat);
        left.get().getSupportFragmentManager().executePendingTransactions();
        left.pause().stop().destroy();
        settle();
        assertTrue(left.get().isDestroyed());
    }

    @Test
    public void freeBannedAndSignedOutMembersSeeTheNoticeInPlaceOfTheInput() {
        // Each row holds a username, a role and the expected notice; a null username means nobody
        // is signed in, and it shares the free member's notice.
        Object[][] cases = {{"free", 0, "الدردشة مسموحة فقط للعضوية المميزة والإدارة"},
                {"bad", 3, "لا يمكنك استخدام الدردشة بسبب حظرك"}, {null, 0, "الدردشة مسموحة فقط للعضوية المميزة والإدارة"}};
        for (Object[] member : cases) {
            // Clearing LoginPrefs on every pass stops the previous case's sign-in from carrying
            // into the next activity.
            prefs("LoginPrefs").edit().clear().commit();
            if (member[0] != null) signIn((String) member[0], "M", (int) member[1]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            openTab(main, R.id.navChat);
            assertEquals(View.VISIBLE, main.findViewById(R.id.nonono).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.chat_input_layout).getVisibility());
            assertEquals(member[2], ((TextView) main.findViewById(R.id.textViewErrorMessage)).getText().toString());
        }
    }

    @Test
    public void aMessageWithABlockedWordIsRefused() {
        // The word is stored in lowercase and sent in uppercase, so the refusal shows the match
        // ignores case; nothing must then be written under messages/vip.
        db.getReference("blockedWords").push().setValue("spoiler");
        MainActivity main = openChat("vip", 2);
        send(main, "a SPOILER here");
        assertEquals("تعذر إرسال الرسالة: تحتوي على كلمات محظورة.", latestToast());
        assertNull(value("messages/vip"));
    }

    @Test
    public void aSwipeRepliesWithTheQuotedMessageAndAMentionGoesWithTheMessage() throws Exception {
        MainActivity main = openChat("vip", 2);
        seedMessage("omar", "1700000000000", "first", null);

        // The swipe callback is held in ItemTouchHelper's private mCallback field, and the helper
        // is the list's first item decoration. Calling onChildDraw with dX 120 and the swipe
        // action state stands in for a drag to the right, after which the reply preview must show.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback swipe = (ItemTouchHelper.Callback) field.get(list(main).getItemDecorationAt(0));
        swipe.onChildDraw(new Canvas(), list(main), row(main, 0), 120f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.reply_preview_layout).getVisibility());
        send(main, "answer");
        Map<?, ?> reply = onlyMessageOf("vip");
        assertEquals("1700000000000", reply.get("replyToId"));
        assertEquals("first", reply.get("replyToMessage"));
        assertEquals("omar", reply.get("replyToUsername"));

        // Clearing the sent reply lets onlyMessageOf find the mention message alone.
        db.getReference("messages/vip").removeValue();
        // The arguments are the news id, title, two nulls and the link; the three non-null values
        // must be copied onto the next message sent.
        main.getChatFragment().showNewsMention("news1", "New episode", null, null, "https://site.test/ep");
        send(main, "look");
        Map<?, ?> mention = onlyMessageOf("vip");
        assertEquals("news1", mention.get("newsId"));
        assertEquals("New episode", mention.get("newsTitle"));
        assertEquals("https://site.test/ep", mention.get("newsLink"));
    }

    @Test
    public void aReplyToMeIsCountedWithAButtonToReachIt() {
        seedMessage("omar", "1700000000001", "to you", "vip");
        // Adds 30 plain maps with keys built from a prefix and 10 to 39, e.g. 1700000000110; none
        // is a reply to vip, so the mention badge must still count exactly 1 out of 31 messages.
        for (int i = 0; i < 30; i++) {
            db.getReference("messages/omar/17000000001" + (10 + i)).setValue(Map.of("text", "chatter " + i, "username", "omar", "time", System.currentTimeMillis() + i));
        }
        MainActivity main = openChat("vip", 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mention_fab_container).getVisibility());
        assertEquals("1", ((TextView) main.findViewById(R.id.mention_badge)).getText().toString());
        // Pressing the button must both hide it and store the reply's id in the ReadMentions
        // read_ids set.
        main.findViewById(R.id.fab_mentions).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.mention_fab_container).getVisibility());
        assertTrue(prefs("ReadMentions").getStringSet("read_ids", null).contains("1700000000001"));
    }

    @Test
    public void ownMessagesAreEditedByDoubleTapAndDeletedByLongPress() {
        MainActivity main = openChat("vip", 2);
        seedMessage("vip", "1700000000000", "typo", null);
        seedMessage("omar", "1700000000001", "not yours", null);

        editByDoubleTap(main, 0, "fixed");
        assertEquals("fixed", value("messages/vip/1700000000000/text"));
        assertEquals("fixed", rowText(main, 0));

        // A long press on someone else's row must open no dialog, checked by the latest dialog
        // being the same object as before.
        Dialog before = ShadowDialog.getLatestDialog();
        row(main, 1).itemView.performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());

        // Deleting the only own message removes the whole messages/vip node, while omar's row
        // stays in the list.
        deleteByLongPress(main, 0);
        assertNull(value("messages/vip"));
        assertEquals(1, list(main).getAdapter().getItemCount());
    }

    /**
     * Role 1 may edit and delete another member's message with the same gestures the owner uses.
     */
    @Test
    public void anAdminEditsAndDeletesAnyMessage() {
        MainActivity main = openChat("boss", 1);
        seedMessage("omar", "1700000000001", "rude", null);
        editByDoubleTap(main, 0, "kind");
        assertEquals("kind", value("messages/omar/1700000000001/text"));

        deleteByLongPress(main, 0);
        assertNull(value("messages/omar"));
    }

    /**
     * One admin session walks through chat settings, the blocked-word list, changing a member's
     * role through the avatar, and deleting every message, checking the database after each step.
     */
    @Test
    public void anAdminRunsTheChat() {
        seedUser("omar", "Omar", 2);
        MainActivity main = openChat("boss", 1);
        seedMessage("omar", "1700000000001", "hello", null);

        main.findViewById(R.id.adminSettingsBtn).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.editMessageLimit)).setText("50");
        ((SwitchMaterial) settings.findViewById(R.id.switchFreezeChat)).setChecked(true);
        settings.findViewById(R.id.btnSaveSettings).performClick();
        settle();
        // Whole numbers come back from the database as Long, hence 50L. The admin's own input
        // stays enabled though the chat is now frozen.
        assertEquals(50L, value("admin_settings/messageLimit"));
        assertEquals(true, value("admin_settings/chatFrozen"));
        assertTrue(main.findViewById(R.id.editTextMessage).isEnabled());

        main.findViewById(R.id.adminSettingsBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFilterSettings).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((EditText) filter.findViewById(R.id.etNewWordMain)).setText("bad");
        filter.findViewById(R.id.btnAddWordMain).performClick();
        settle();
        assertTrue(((Map<?, ?>) value("blockedWords")).containsValue("bad"));
        filter.findViewById(R.id.btnViewBlockedWords).performClick();
        settle();
        ListView words = ShadowDialog.getLatestDialog().findViewById(R.id.rvBlockedWords);
        assertEquals("bad", words.getAdapter().getItem(0));
        // The delete button is reached by asking the adapter for row 0's view directly, as the
        // ListView in a dialog may not have laid out its children.
        words.getAdapter().getView(0, null, words).findViewById(R.id.btnDeleteWord).performClick();
        settle();
        assertNull(value("blockedWords"));

        // A double tap on the avatar opens the member dialog; choosing banned must write role 3
        // for omar.
        View avatar = row(main, 0).itemView.findViewById(R.id.imageGender);
        avatar.performClick();
        avatar.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnChangeMembership).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTypeBanned).performClick();
        settle();
        assertEquals(3L, value("users/omar/admin"));

        main.findViewById(R.id.adminSettingsBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDeleteAllGlobal).performClick();
        idleFor(200);
        assertNull(value("messages"));
        assertEquals(0, list(main).getAdapter().getItemCount());
    }

    @Test
    public void aFrozenChatStopsAVip() {
        db.getReference("admin_settings/chatFrozen").setValue(true);
        MainActivity main = openChat("vip", 2);
        assertFalse(main.findViewById(R.id.editTextMessage).isEnabled());
        assertEquals("الدردشة مجمدة حالياً...", ((EditText) main.findViewById(R.id.editTextMessage)).getHint().toString());
    }

    /**
     * Only m1 is both addressed to vip and unseen; m2 is already seen and m3 goes to sara, so the
     * badge shows 1. Opening the tab must mark m1 seen and hide the badge.
     */
    @Test
    public void theChatTabBadgeCountsUnseenMessagesToMeUntilTheTabOpens() {
        seedUser("omar", "Omar", 2);
        Map<String, Object> unseen = new HashMap<>(Map.of("text", "a", "receiver", "vip", "seen", false));
        db.getReference("messages/omar/m1").setValue(unseen);
        db.getReference("messages/omar/m2").setValue(Map.of("text", "b", "receiver", "vip", "seen", true));
        db.getReference("messages/omar/m3").setValue(Map.of("text", "c", "receiver", "sara", "seen", false));
        signIn("vip", "Vip", 2);
        MainActivity main = startApp();
        BadgeDrawable badge = ((BottomNavigationView) main.findViewById(R.id.bottomNavView)).getBadge(R.id.navChat);
        assertTrue(badge.isVisible());
        assertEquals(1, badge.getNumber());

        openTab(main, R.id.navChat);
        assertEquals(true, value("messages/omar/m1/seen"));
        assertFalse(badge.isVisible());
    }
}
