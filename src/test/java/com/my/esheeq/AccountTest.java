/*
 * Drives the account screens end to end on a started app and checks the results in the database
 * and in LoginPrefs. Each test seeds members through AppTestBase and opens the Account tab with
 * openAccount. It then taps and types on the real views and calls settle, so database callbacks
 * and posted work finish before the assertions. A completed sign-in, sign-up or sign-out shows up
 * as SplashActivity being started next, which assertRestarted checks.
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
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.my.esheeq.profile.EditProfileActivity;
import com.my.esheeq.utils.FirebaseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class AccountTest extends AppTestBase {

    /**
     * Takes the get task's result without waiting, so it relies on the read having completed when
     * get returns. An absent path gives null.
     */
    private Object value(String path) {
        return db.getReference(path).get().getResult().getValue();
    }

    private MainActivity openAccount() {
        MainActivity main = startApp();
        openTab(main, R.id.navProfile);
        return main;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private void assertRestarted(MainActivity main) {
        // A restart shows up as SplashActivity being the next activity the main screen started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A free member is offline after the start: the first tap connects, the next opens the dialog. */
    private void tapWhileConnecting(MainActivity main, int button) {
        // The first tap only starts the connection and shows the waiting toast. settle lets the
        // connection come up before the second tap.
        main.findViewById(button).performClick();
        settle();
        assertEquals("جاري الاتصال بالخادم... يرجى الانتظار.", latestToast());
        main.findViewById(button).performClick();
    }

    private void confirmLatestDialog() {
        // Both delete confirmations are accepted through their btnDelete button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        settle();
    }

    /**
     * Covers both the validation that blocks a short name and the successful write that follows
     * it.
     */
    @Test
    public void signUpStoresTheMemberAndSignsIn() {
        MainActivity main = openAccount();
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_login).getVisibility());
        main.findViewById(R.id.textViewSub).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_register).getVisibility());

        // "Lu" has only 2 characters, below signUp's minimum of 3, so the click sets an error and
        // nothing reaches users/lina.
        type(main.getWindow().getDecorView(), R.id.register_name, "Lu");
        type(main.getWindow().getDecorView(), R.id.register_username, "lina");
        type(main.getWindow().getDecorView(), R.id.register_email, "lina@mail.test");
        type(main.getWindow().getDecorView(), R.id.register_password, "secret9");
        main.findViewById(R.id.register_button_view).performClick();
        // The error lands on the name field because that is the first check that fails.
        assertNotNull(((EditText) main.findViewById(R.id.register_name)).getError());
        assertNull(value("users/lina"));

        type(main.getWindow().getDecorView(), R.id.register_name, "Lina");
        // Tapping the female image sets gender "F", which the stored node must carry.
        main.findViewById(R.id.female_img).performClick();
        main.findViewById(R.id.register_button_view).performClick();
        settle();

        Map<?, ?> user = (Map<?, ?>) value("users/lina");
        assertEquals("Lina", user.get("name"));
        assertEquals("F", user.get("gender"));
        // The value is read back as 0L because the database hands whole numbers back as Long.
        assertEquals(0L, user.get("admin"));
        assertEquals("lina", prefs("LoginPrefs").getString("username", null));
        assertRestarted(main);
    }

    @Test
    public void signInRefusesAWrongPasswordAndTakesTheRightOne() {
        // seedUser gives every member the password "secret1", so "wrong12" must be refused.
        seedUser("omar", "Omar", 2);
        MainActivity main = openAccount();
        type(main.getWindow().getDecorView(), R.id.login_username, "omar");
        type(main.getWindow().getDecorView(), R.id.login_password, "wrong12");
        main.findViewById(R.id.login_button_view).performClick();
        settle();
        assertEquals("كلمة المرور غير صحيحة", latestToast());
        assertFalse(prefs("LoginPrefs").contains("username"));
        // A failed attempt must release the authenticating flag on MainActivity.
        assertFalse(main.isAuthenticating);

        type(main.getWindow().getDecorView(), R.id.login_password, "secret1");
        main.findViewById(R.id.login_button_view).performClick();
        settle();
        assertEquals("omar", prefs("LoginPrefs").getString("username", null));
        // The admin level 2 is copied from the database node into LoginPrefs.
        assertEquals(2, prefs("LoginPrefs").getInt("admin", 0));
        assertEquals("Omar", prefs("LoginPrefs").getString("name", null));
        assertRestarted(main);
    }

    @Test
    public void signOutClearsTheAccountAndRestarts() {
        // This is AppTestBase's signIn helper, which puts the member in LoginPrefs before the app
        // starts, so the Account tab opens on ProfilePage.
        signIn("vip", "Vip", 2);
        MainActivity main = openAccount();
        assertEquals("vip", ((TextView) main.findViewById(R.id.prousername)).getText().toString());
        main.findViewById(R.id.frameLayout_loginout).performClick();
        // Advances the main looper by 800 ms before checking that the account was removed.
        idleFor(800);
        assertFalse(prefs("LoginPrefs").contains("username"));
        assertRestarted(main);
    }

    @Test
    public void editSavesNamePasswordGenderAndSwitchesEverywhere() {
        signIn("vip", "Vip", 2);
        // A message by the member is seeded so the test can check that the edit rewrites
        // senderName and gender inside it.
        db.getReference("messages/vip/m1").setValue(Map.of("text", "hi", "senderName", "Vip", "gender", "M"));
        MainActivity main = openAccount();
        main.findViewById(R.id.edit_avatar_fab).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_account_view).getVisibility());

        type(main.getWindow().getDecorView(), R.id.edit_full_name, "Vipper");
        type(main.getWindow().getDecorView(), R.id.edit_current_password, "newpass1");
        main.findViewById(R.id.gender_female_btn).performClick();
        ((SwitchMaterial) main.findViewById(R.id.switch_notif_news)).setChecked(false);
        main.findViewById(R.id.btn_save_profile).performClick();
        settle();

        assertEquals("Vipper", value("users/vip/name"));
        assertEquals("newpass1", value("users/vip/password"));
        assertEquals("F", value("users/vip/gender"));
        assertEquals("Vipper", value("messages/vip/m1/senderName"));
        assertEquals("F", value("messages/vip/m1/gender"));
        assertEquals("Vipper", prefs("LoginPrefs").getString("name", null));
        assertFalse(prefs("EsheeqNotifPrefs").getBoolean("notif_news", true));
    }

    @Test
    public void aFreeMembersDeleteButtonsConnectThenDeleteAllOwnMessagesThenTheAccount() {
        signIn("free", "Free", 0);
        // A message by another member is seeded to prove the bulk delete stays within
        // messages/free.
        db.getReference("messages/free/m1").setValue(Map.of("text", "hi"));
        db.getReference("messages/other/m2").setValue(Map.of("text", "yo"));
        MainActivity main = openAccount();

        tapWhileConnecting(main, R.id.btn_delete_all_messages);
        confirmLatestDialog();
        assertNull(value("messages/free"));
        assertNotNull(value("messages/other"));

        // Drops the connection again so the account-delete button also goes through the
        // connect-then-confirm sequence.
        FirebaseManager.getInstance().goOffline();
        settle();
        tapWhileConnecting(main, R.id.btn_delete_account);
        confirmLatestDialog();
        assertNull(value("users/free"));
        assertFalse(prefs("LoginPrefs").contains("username"));
    }

    @Test
    public void anAdminSeesTheTotalsFindsAMemberAndChangesTheMembership() {
        signIn("boss", "Boss", 1);
        seedUser("omar", "Omar", 0);
        db.getReference("messages/boss/m1").setValue(Map.of("text", "a"));
        db.getReference("messages/boss/m2").setValue(Map.of("text", "b"));
        MainActivity main = openAccount();
        // Two members (boss and omar) and two messages (both under boss) give totals of 2 and 2.
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_total_users_count)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.tv_total_messages_count)).getText().toString());

        main.findViewById(R.id.btn_admin_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.et_search_username)).setText("omar");
        search.findViewById(R.id.btn_search).performClick();
        settle();
        assertEquals("الاسم: Omar", ((TextView) search.findViewById(R.id.res_name)).getText().toString());
        assertEquals("العضوية: عادية", ((TextView) search.findViewById(R.id.res_membership)).getText().toString());

        search.findViewById(R.id.btn_open_type_picker).performClick();
        // Picking the VIP type writes admin 2 on the found member, read back as 2L.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTypeVip).performClick();
        settle();
        assertEquals(2L, value("users/omar/admin"));
    }

    @Test
    public void theSubscribeButtonOpensTheSubscribeUrl() {
        // The subscribe button takes both its label and its link from app_settings/subscribe.
        db.getReference("app_settings/subscribe").setValue(Map.of("text", "اشترك الآن", "url", "https://pay.test/plan"));
        signIn("free", "Free", 0);
        MainActivity main = openAccount();
        TextView subscribe = main.findViewById(R.id.btn_subscribe_profile);
        assertEquals("اشترك الآن", subscribe.getText().toString());
        subscribe.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://pay.test/plan", opened.getDataString());
    }

    @Test
    public void editProfileActivitySavesANameBehindTheCurrentPassword() {
        signIn("omar", "Omar", 0);
        // EditProfileActivity is built on its own, outside MainActivity, with the signed-in member
        // already in LoginPrefs.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        type(edit.getWindow().getDecorView(), R.id.edit_full_name, "Omar K");
        // "nope" differs from the seeded "secret1", so the save is refused with a field error and
        // the stored name stays Omar.
        type(edit.getWindow().getDecorView(), R.id.edit_current_password, "nope");
        edit.findViewById(R.id.btn_save_profile).performClick();
        settle();
        assertNotNull(((EditText) edit.findViewById(R.id.edit_current_password)).getError());
        assertEquals("Omar", value("users/omar/name"));

        type(edit.getWindow().getDecorView(), R.id.edit_current_password, "secret1");
        edit.findViewById(R.id.btn_save_profile).performClick();
        settle();
        assertEquals("Omar K", value("users/omar/name"));
        assertEquals("Omar K", prefs("LoginPrefs").getString("name", null));
        // A successful save finishes the activity.
        assertTrue(edit.isFinishing());
    }
}
