/*
 * Shows the signed-in user's profile from the "LoginPrefs" SharedPreferences and keeps it current
 * through Firebase listeners on users/<name>, messages/<name>, app_settings/subscribe and, for
 * level 1 accounts, admin_stats. From the same screen the user can edit name, password, gender and
 * notification switches, log out, delete all their messages, or delete the account. Level 1
 * accounts can also look up another user and change that user's level. onCreateView binds every
 * view first, then runs loadUserData, setupActions and listenToSubscribeInfo, and registers for
 * network changes. onDestroyView detaches all of these. Shared fields such as isNetworkAvailable,
 * isSaving, currentAdminStatus and selectedGender tie the click handlers, the network callback and
 * the realtime listeners together.
 */
package com.my.esheeq.profile;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ToastHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers with InternetManager in onCreateView and unregisters in onDestroyView. Its callback
 * keeps isNetworkAvailable current, and the save, logout and delete paths check that flag before
 * touching Firebase.
 */
public class ProfilePage extends Fragment implements InternetManager.NetworkStateListener {

    private TextView nameTv, usernameTv, emailTv, memberTypeTv, messageCountTv;
    private TextView tvTotalUsers, tvTotalMessages;
    private View adminUsersContainer, adminMessagesContainer;
    private ImageView genderImage, membershipIcon;
    private View btnCopyUsername;
    private View usernameContainer;
    private MaterialButton logoutButton;
    private View editProfileBtn, btnDeleteAllMessages, btnDeleteAccount, btnClearWebViewTop, btnAdminSearch;
    private MaterialButton subscribeButton, saveProfileBtn;
    private MaterialCardView maleBtn, femaleBtn;
    private View profileContentView, cancelEditBtn, editAccountView;
    private EditText editFullName, editPassword;
    private SwitchMaterial switchChat, switchNews, switchEpisodes;
    /**
     * Holds "M" or "F" after a card tap; otherwise it holds whatever prefs or the realtime
     * listener supplied. Every reader treats any value other than "M" as the second gender, and
     * saveProfileChanges writes this field as it stands when the update succeeds.
     */
    private String selectedGender = "M";
    /**
     * Level read from the "admin" pref, then overwritten in memory by the users/<name> listener.
     * The value 1 turns on the admin search, the stats counters and the fixed profile image.
     */
    private int currentAdminStatus = 0;
    /**
     * Set by loadUserData. The search dialog uses it to recognise the user's own account, the
     * cleanup event logs it, and onDestroyView uses it to rebuild the path the user listener was
     * attached under.
     */
    private String currentUsername = null;
    
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Path the current messageCountListener was attached to, kept so the listener can be removed
     * from the same path later.
     */
    private String messageCountPath;
    
    /**
     * Bound to the main looper, so posted network updates and the delayed save, logout and
     * account-deletion steps all run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so the buttons are usable before InternetManager reports any state.
     */
    private boolean isNetworkAvailable = true;
    /**
     * isSaving and isLoggingOut stop a reconnect callback from re-enabling a button while its
     * operation is still running. isSaving also blocks gender taps during a save.
     */
    private boolean isSaving = false;
    private boolean isLoggingOut = false;
    /**
     * Each listener field is non-null only while attached. onDestroyView removes it and resets it
     * to null, so a later onCreateView attaches a fresh one.
     */
    private ValueEventListener messageCountListener;
    private ValueEventListener userListener;
    private ValueEventListener subscribeListener;
    private ValueEventListener adminStatsListener;
    
    private ProgressBar logoutSpinner;
    private ProgressBar saveProfileSpinner;
    /**
     * Stays empty until app_settings/subscribe arrives, and becomes null if that node has no url
     * child. The click handler checks for both.
     */
    private String subscribeUrl = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the view to the fragment manager.
        View view = inflater.inflate(R.layout.page_profile, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        profileContentView = view.findViewById(R.id.profile_content_view);
        
        nameTv = view.findViewById(R.id.thename);
        usernameTv = view.findViewById(R.id.prousername);
        
        usernameContainer = view.findViewById(R.id.username_badge_container);
        btnCopyUsername = view.findViewById(R.id.btn_copy_username);
        
        emailTv = view.findViewById(R.id.proemail);
        memberTypeTv = view.findViewById(R.id.Membtype);
        messageCountTv = view.findViewById(R.id.messageCount);
        
        adminUsersContainer = view.findViewById(R.id.admin_users_count_container);
        adminMessagesContainer = view.findViewById(R.id.admin_messages_count_container);
        tvTotalUsers = view.findViewById(R.id.tv_total_users_count);
        tvTotalMessages = view.findViewById(R.id.tv_total_messages_count);
        
        genderImage = view.findViewById(R.id.imageGender);
        membershipIcon = view.findViewById(R.id.membershipIcon);
        maleBtn = view.findViewById(R.id.gender_male_btn);
        femaleBtn = view.findViewById(R.id.gender_female_btn);
        logoutButton = view.findViewById(R.id.frameLayout_loginout);
        subscribeButton = view.findViewById(R.id.btn_subscribe_profile);
        logoutSpinner = view.findViewById(R.id.loginout_button_spinner);
        editProfileBtn = view.findViewById(R.id.edit_avatar_fab);
        btnDeleteAllMessages = view.findViewById(R.id.btn_delete_all_messages);
        btnDeleteAccount = view.findViewById(R.id.btn_delete_account);
        btnAdminSearch = view.findViewById(R.id.btn_admin_search);
        btnClearWebViewTop = view.findViewById(R.id.btn_clear_webview_top);

        editAccountView = view.findViewById(R.id.edit_account_view);
        editFullName = view.findViewById(R.id.edit_full_name);
        editPassword = view.findViewById(R.id.edit_current_password);
        saveProfileBtn = view.findViewById(R.id.btn_save_profile);
        saveProfileSpinner = view.findViewById(R.id.save_profile_spinner);
        cancelEditBtn = view.findViewById(R.id.btn_back);

        switchChat = view.findViewById(R.id.switch_notif_chat);
        switchNews = view.findViewById(R.id.switch_notif_news);
        switchEpisodes = view.findViewById(R.id.switch_notif_episodes);

        // Runs only after every findViewById above, because loadUserData and setupActions update
        // and wire these fields. isAdded() is already true here, so loadUserData's guard passes.
        loadUserData();
        setupActions();
        listenToSubscribeInfo();

        // Paired with removeListener in onDestroyView. Without it the singleton would keep calling
        // back into a destroyed view.
        InternetManager.getInstance(requireContext()).addListener(this);
        return view;
    }

    /**
     * Returns early when already attached, so a second call does not stack listeners. The field is
     * cleared in onDestroyView so the next view can attach again.
     */
    private void listenToSubscribeInfo() {
        if (subscribeListener != null) return;
        subscribeListener = FirebaseManager.getInstance(requireContext()).listenToData("app_settings/subscribe", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                // Skips snapshots that arrive after the fragment detaches. A missing node leaves
                // the previous text and url in place.
                if (snapshot.exists() && isAdded()) {
                    String text = snapshot.child("text").getValue(String.class);
                    // Assigned even when null; the subscribe click handler treats null the same as
                    // empty.
                    subscribeUrl = snapshot.child("url").getValue(String.class);
                    // A missing text child keeps whatever label the layout defined.
                    if (subscribeButton != null && text != null) {
                        subscribeButton.setText(text);
                    }
                }
            }
            @Override
            public void onError(DatabaseError error) {}
        });
    }

    @Override
    public void onNetworkStateChanged(boolean isAvailable) {
        isNetworkAvailable = isAvailable;
        if (isAdded()) {
            mainHandler.post(() -> {
                if (saveProfileBtn != null) {
                    // Going offline disables both buttons. Coming back online restores their
                    // labels only when no save or logout is running, so an in-progress label is
                    // not overwritten.
                    if (!isAvailable) {
                        saveProfileBtn.setText("بانتظار الإنترنت...");
                        saveProfileBtn.setEnabled(false);
                    } else if (!isSaving) {
                        saveProfileBtn.setText("حفظ التغييرات");
                        saveProfileBtn.setEnabled(true);
                    }
                }
                if (logoutButton != null) {
                    if (!isAvailable) {
                        logoutButton.setText("بانتظار الإنترنت...");
                        logoutButton.setEnabled(false);
                    } else if (!isLoggingOut) {
                        logoutButton.setText("تسجيل الخروج");
                        logoutButton.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Every view is null-checked before wiring, because findViewById returns null for an id the
     * inflated layout lacks.
     */
    private void setupActions() {
        if (logoutButton != null) {
            logoutButton.setOnClickListener(v -> startLogout());
        }

        if (editProfileBtn != null) {
            editProfileBtn.setOnClickListener(v -> showEditProfile(true));
        }

        if (cancelEditBtn != null) {
            cancelEditBtn.setOnClickListener(v -> showEditProfile(false));
        }

        if (saveProfileBtn != null) {
            saveProfileBtn.setOnClickListener(v -> saveProfileChanges());
        }

        if (btnDeleteAllMessages != null) {
            btnDeleteAllMessages.setOnClickListener(v -> showDeleteAllMessagesDialog());
        }

        if (btnDeleteAccount != null) {
            btnDeleteAccount.setOnClickListener(v -> showDeleteAccountDialog());
        }

        // Copy the username when the badge (or the copy button if no badge) is clicked
        if (usernameContainer != null) {
            usernameContainer.setOnClickListener(v -> copyUsername());
        } else if (btnCopyUsername != null) {
            btnCopyUsername.setOnClickListener(v -> copyUsername());
        }

        if (btnAdminSearch != null) {
            btnAdminSearch.setOnClickListener(v -> showAdminSearchDialog());
        }

        if (btnClearWebViewTop != null) {
            btnClearWebViewTop.setOnClickListener(v -> performWebViewCleanup());
        }

        if (subscribeButton != null) {
            // Does nothing until a non-empty url has arrived. startActivity throws when no app can
            // handle the url; the catch shows a toast and the analytics event is skipped, so it is
            // logged only after the activity actually starts.
            subscribeButton.setOnClickListener(v -> {
                if (subscribeUrl != null && !subscribeUrl.isEmpty()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscribeUrl));
                        startActivity(intent);
                        
                        Bundle bundle = new Bundle();
                        bundle.putString("url", subscribeUrl);
                        mFirebaseAnalytics.logEvent("subscribe_click", bundle);
                    } catch (Exception e) {
                        ToastHelper.show(getContext(), "تعذر فتح الرابط");
                    }
                }
            });
        }

        if (maleBtn != null) {
            maleBtn.setOnClickListener(v -> {
                // Ignored during a save, because the save's success callback reads selectedGender
                // when it runs, and a tap in between would change what gets stored.
                if (isSaving) return;
                selectedGender = "M";
                updateGenderSelectionUI();
            });
        }

        if (femaleBtn != null) {
            femaleBtn.setOnClickListener(v -> {
                if (isSaving) return;
                selectedGender = "F";
                updateGenderSelectionUI();
            });
        }
    }

    /**
     * Outlines the selected card with a 4-pixel accent stroke and removes the other card's stroke.
     * Any value other than "M" selects the second card.
     */
    private void updateGenderSelectionUI() {
        if (maleBtn == null || femaleBtn == null) return;
        int accentColor = getResources().getColor(R.color.colorAccent);

        if ("M".equals(selectedGender)) {
            maleBtn.setStrokeColor(accentColor);
            maleBtn.setStrokeWidth(4);
            femaleBtn.setStrokeColor(Color.TRANSPARENT);
            femaleBtn.setStrokeWidth(0);
        } else {
            femaleBtn.setStrokeColor(accentColor);
            femaleBtn.setStrokeWidth(4);
            maleBtn.setStrokeColor(Color.TRANSPARENT);
            maleBtn.setStrokeWidth(0);
        }
    }

    /**
     * Clears this app's WebView data in three parts: the HTTP cache (through a throwaway WebView,
     * since clearCache is an instance method), all cookies (flushed so the removal is persisted),
     * and all web storage. Any exception shows the error toast and skips the analytics event.
     * setupMembership makes this button visible at every level.
     */
    private void performWebViewCleanup() {
        try {
            WebView tempView = new WebView(requireContext());
            tempView.clearCache(true);
            tempView.destroy();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            WebStorage.getInstance().deleteAllData();
            ToastHelper.show(getContext(), "تم مسح كاش وكوكيز الرئيسية بنجاح");
            
            Bundle bundle = new Bundle();
            bundle.putString("admin", currentUsername);
            mFirebaseAnalytics.logEvent("admin_webview_cleanup", bundle);
        } catch (Exception e) {
            ToastHelper.show(getContext(), "حدث خطأ أثناء المسح");
        }
    }

    /**
     * Opened from btnAdminSearch, which setupMembership shows only at level 1. Each search reads
     * users/<typed name> once, fills in name, gender and level, and then makes a second read of
     * messages/<name> for the message count.
     */
    private void showAdminSearchDialog() {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_admin_search_user);
        
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        EditText etUsername = dialog.findViewById(R.id.et_search_username);
        Button btnSearch = dialog.findViewById(R.id.btn_search);
        View resultContainer = dialog.findViewById(R.id.search_result_container);
        TextView resStatusAlert = dialog.findViewById(R.id.res_status_alert);
        TextView resName = dialog.findViewById(R.id.res_name);
        TextView resMembership = dialog.findViewById(R.id.res_membership);
        TextView resGender = dialog.findViewById(R.id.res_gender);
        TextView resMessages = dialog.findViewById(R.id.res_messages);
        MaterialButton btnOpenPicker = dialog.findViewById(R.id.btn_open_type_picker);

        btnSearch.setOnClickListener(v -> {
            // The trimmed text becomes the path segment as typed; an empty field makes the tap do
            // nothing.
            String targetUser = etUsername.getText().toString().trim();
            if (targetUser.isEmpty()) return;

            FirebaseManager.getInstance().getSingleData("users/" + targetUser, new FirebaseManager.OnSingleValueListener() {
                @Override
                public void onDataReceived(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists() && isAdded()) {
                        resultContainer.setVisibility(View.VISIBLE);
                        
                        String name = dataSnapshot.child("name").getValue(String.class);
                        String gender = dataSnapshot.child("gender").getValue(String.class);
                        Object adminObj = dataSnapshot.child("admin").getValue();
                        // Firebase returns whole numbers as Long, so a stored 2 arrives as Long 2
                        // and yields 2. A missing value, a string or a double yields 0.
                        int adminLevel = adminObj instanceof Long ? ((Long) adminObj).intValue() : (adminObj instanceof Integer ? (Integer) adminObj : 0);

                        resName.setText("الاسم: " + name);
                        // Any gender other than "M", null included, gets the second label.
                        resGender.setText("الجنس: " + ("M".equals(gender) ? "ذكر" : "أنثى"));
                        
                        // Levels 1, 2 and 3 get their own labels; 0 and any other number keep the
                        // default label.
                        String type = "عادية";
                        if (adminLevel == 1) type = "إدارة";
                        else if (adminLevel == 2) type = "مميزة (VIP)";
                        else if (adminLevel == 3) type = "محظورة";
                        resMembership.setText("العضوية: " + type);

                        // The count is the number of children under messages/<name>, so an absent
                        // node shows 0. Read errors are ignored, leaving the previous text.
                        FirebaseManager.getInstance().getSingleData("messages/" + targetUser, new FirebaseManager.OnSingleValueListener() {
                            @Override
                            public void onDataReceived(DataSnapshot ds) {
                                if (isAdded()) resMessages.setText("الرسائل: " + ds.getChildrenCount());
                            }
                            @Override
                            public void onError(DatabaseError error) {}
                        });
                        
                        // The picker button appears only for other accounts, so the searcher
                        // cannot change their own level here. The alert text is shown only when
                        // the other account is level 1.
                        if (!targetUser.equals(currentUsername)) {
                            if (adminLevel == 1) {
                                resStatusAlert.setVisibility(View.VISIBLE);
                                resStatusAlert.setText("تنبيه: هذا الحساب لرتبة إدارة");
                            } else {
                                resStatusAlert.setVisibility(View.GONE);
                            }
                            btnOpenPicker.setVisibility(View.VISIBLE);
                            // The lambda captures this result's user and name, so the picker
                            // targets the account just found even if the field is edited
                            // afterwards.
                            btnOpenPicker.setOnClickListener(btn -> showTypePickerDialog(targetUser, name, dialog));
                        } else {
                            resStatusAlert.setVisibility(View.VISIBLE);
                            resStatusAlert.setText("هذا حسابك الشخصي");
                            btnOpenPicker.setVisibility(View.GONE);
                        }
                    } else {
                        // Also reached when the node exists but the fragment has already detached.
                        ToastHelper.show(getContext(), "المستخدم غير موجود");
                        resultContainer.setVisibility(View.GONE);
                    }
                }
                @Override
                public void onError(DatabaseError error) {
                    ToastHelper.show(getContext(), "خطأ في البحث");
                }
            });
        });

        dialog.show();
    }

    /**
     * Four buttons share one listener that picks the level from the clicked view's id. If the id
     * matches none of them, the level stays 0.
     */
    private void showTypePickerDialog(String targetUsername, String targetName, Dialog parentSearchDialog) {
        Dialog pickerDialog = new Dialog(requireContext());
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pickerDialog.setContentView(R.layout.dialog_user_type_picker);

        if (pickerDialog.getWindow() != null) {
            pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            pickerDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView pickerTitle = pickerDialog.findViewById(R.id.pickerTitle);
        if (pickerTitle != null) pickerTitle.setText("تعديل عضوية: " + targetName);

        Button btnNormal = pickerDialog.findViewById(R.id.btnTypeNormal);
        Button btnVip = pickerDialog.findViewById(R.id.btnTypeVip);
        Button btnAdmin = pickerDialog.findViewById(R.id.btnTypeAdmin);
        Button btnBanned = pickerDialog.findViewById(R.id.btnTypeBanned);
        Button btnCancel = pickerDialog.findViewById(R.id.btnCancelPicker);

        View.OnClickListener typeListener = v -> {
            int newLevel = 0;
            String typeName = "عادية";

            if (v.getId() == R.id.btnTypeNormal) {
                newLevel = 0;
                typeName = "عادية";
            } else if (v.getId() == R.id.btnTypeVip) {
                newLevel = 2; 
                typeName = "مميزة (VIP)";
            } else if (v.getId() == R.id.btnTypeAdmin) {
                newLevel = 1;
                typeName = "إدارة";
            } else if (v.getId() == R.id.btnTypeBanned) {
                newLevel = 3;
                typeName = "محظورة";
            }

            // The picker closes at once, but the search dialog is passed on and closes only when
            // the write succeeds.
            updateAdminLevel(targetUsername, newLevel, "تم تغيير العضوية إلى: " + typeName, parentSearchDialog);
            pickerDialog.dismiss();
        };

        if (btnNormal != null) btnNormal.setOnClickListener(typeListener);
        if (btnVip != null) btnVip.setOnClickListener(typeListener);
        if (btnAdmin != null) btnAdmin.setOnClickListener(typeListener);
        if (btnBanned != null) btnBanned.setOnClickListener(typeListener);
        if (btnCancel != null) btnCancel.setOnClickListener(v -> pickerDialog.dismiss());

        pickerDialog.show();
    }

    /**
     * Sends updateData a map with only the "admin" key for users/<name>. On failure the search
     * dialog stays open so the lookup can be retried.
     */
    private void updateAdminLevel(String targetUsername, int level, String successMsg, Dialog parentDialog) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("admin", level);
        FirebaseManager.getInstance().updateData("users/" + targetUsername, updates, new FirebaseManager.FirebaseCallback() {
            @Override
            public void onSuccess() {
                ToastHelper.show(getContext(), successMsg);
                if (parentDialog != null) parentDialog.dismiss();
            }
            @Override
            public void onFailure(Exception e) {
                ToastHelper.show(getContext(), "فشل تنفيذ العملية");
            }
        });
    }

    /**
     * Copies the displayed text rather than the stored pref. It skips an empty value and the
     * placeholder that loadUserData shows when no username is stored.
     */
    private void copyUsername() {
        if (usernameTv == null) return;
        String username = usernameTv.getText().toString();
        if (username.isEmpty() || username.equals("غير معروف")) return;
        
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("username", username);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            ToastHelper.show(getContext(), "تم نسخ اليوزر بنجاح");
        }
    }

    /**
     * Opening the editor refills the fields from LoginPrefs and the switches from EsheeqNotifPrefs
     * (each switch defaults to on). It also resets selectedGender from prefs, which drops card
     * taps from an earlier unsaved visit. Closing it calls loadUserData, which re-reads prefs and
     * re-attaches the listeners.
     */
    private void showEditProfile(boolean show) {
        if (show) {
            SharedPreferences prefs = requireActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            if (editFullName != null) editFullName.setText(prefs.getString("name", ""));
            if (editPassword != null) editPassword.setText(prefs.getString("password", ""));
            this.selectedGender = prefs.getString("gender", "M");
            
            SharedPreferences notifPrefs = requireActivity().getSharedPreferences("EsheeqNotifPrefs", Context.MODE_PRIVATE);
            if (switchChat != null) switchChat.setChecked(notifPrefs.getBoolean("notif_chat", true));
            if (switchNews != null) switchNews.setChecked(notifPrefs.getBoolean("notif_news", true));
            if (switchEpisodes != null) switchEpisodes.setChecked(notifPrefs.getBoolean("notif_episodes", true));
            
            updateGenderSelectionUI();
            profileContentView.setVisibility(View.GONE);
            editAccountView.setVisibility(View.VISIBLE);
        } else {
            editAccountView.setVisibility(View.GONE);
            profileContentView.setVisibility(View.VISIBLE);
            loadUserData(); // Reload to ensure sync
        }
    }

    /**
     * Checks run in a fixed order: network, then the FirebaseManager limit flag, then length
     * checks on the trimmed input. For example, "  ab " trims to "ab", length 2, and is rejected
     * by the name check. Only then does the UI enter the loading state.
     */
    private void saveProfileChanges() {
        if (!isNetworkAvailable) {
            ToastHelper.show(getContext(), "لا يوجد اتصال بالإنترنت. تحقق من الاتصال.");
            return;
        }

        if (FirebaseManager.getInstance().isLimitExceeded()) {
            ToastHelper.show(getContext(), FirebaseManager.getInstance().getLastErrorMessage());
            return;
        }

        final String newName = editFullName.getText().toString().trim();
        final String newPass = editPassword.getText().toString().trim();

        if (newName.length() < 3) { editFullName.setError("الاسم قصير جداً"); return; }
        if (newPass.length() < 6) { editPassword.setError("كلمة المرور يجب أن تكون 6 أحرف على الأقل"); return; }

        setSaveLoading(true);
        isSaving = true;
        
        SharedPreferences loginPrefs = requireActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        final String username = loginPrefs.getString("username", null);
        final int currentAdmin = loginPrefs.getInt("admin", 0);

        // Notification choices are saved locally right away, before and independent of the remote
        // update. A failed save still keeps them.
        SharedPreferences notifPrefs = requireActivity().getSharedPreferences("EsheeqNotifPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor notifEditor = notifPrefs.edit();
        if (switchChat != null) notifEditor.putBoolean("notif_chat", switchChat.isChecked());
        if (switchNews != null) notifEditor.putBoolean("notif_news", switchNews.isChecked());
        if (switchEpisodes != null) notifEditor.putBoolean("notif_episodes", switchEpisodes.isChecked());
        notifEditor.apply();

        // Only name, password and gender are sent to users/<username>; the level and other fields
        // are not part of this map.
        Map<String, Object> updates = new HashMap<>();
        updates.put("name", newName);
        updates.put("password", newPass);
        updates.put("gender", selectedGender);

        FirebaseManager.getInstance().updateData("users/" + username, updates, new FirebaseManager.FirebaseCallback() {
            @Override
            public void onSuccess() {
                // Starts the message rewrite without waiting for it, then stores the same three
                // values in LoginPrefs so later loadUserData calls show them.
                syncUserInfoInMessages(username, newName, selectedGender, currentAdmin);
                SharedPreferences.Editor lEditor = loginPrefs.edit();
                lEditor.putString("name", newName); 
                lEditor.putString("password", newPass); 
                lEditor.putString("gender", selectedGender);
                lEditor.apply();
                
                ToastHelper.show(getContext(), "تم حفظ التغييرات بنجاح.");
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).notifyFragmentsOfUserChange();
                }
                
                Bundle bundle = new Bundle();
                bundle.putString("username", username);
                mFirebaseAnalytics.logEvent("update_profile", bundle);
                
                // The 500 ms delay keeps the saving state visible briefly. The reset then clears
                // isSaving and restores the button, and showEditProfile(false) reloads from the
                // prefs written above. On failure the editor stays open with the input kept.
                mainHandler.postDelayed(() -> {
                    isSaving = false; 
                    setSaveLoading(false); 
                    showEditProfile(false);
                }, 500);
            }
            @Override
            public void onFailure(Exception e) {
                isSaving = false; 
                setSaveLoading(false); 
                ToastHelper.show(getContext(), "فشل في تحديث البيانات.");
            }
        });
    }

    /**
     * Reads every message under messages/<username> and builds one multi-path map keyed
     * "<messageKey>/senderName" and "<messageKey>/gender". For example, messages k1 and k2 give
     * four entries sent in a single updateData call. A missing node, a read error and a write
     * failure are all silently ignored.
     */
    private void syncUserInfoInMessages(String username, String newName, String newGender, int adminLevel) {
        try {
            FirebaseManager.getInstance().getSingleData("messages/" + username, new FirebaseManager.OnSingleValueListener() {
                @Override
                public void onDataReceived(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Map<String, Object> messageUpdates = new HashMap<>();
                        for (DataSnapshot msg : dataSnapshot.getChildren()) {
                            messageUpdates.put(msg.getKey() + "/senderName", newName);
                            messageUpdates.put(msg.getKey() + "/gender", newGender);
                        }
                        if (!messageUpdates.isEmpty()) {
                            FirebaseManager.getInstance().updateData("messages/" + username, messageUpdates, new FirebaseManager.FirebaseCallback() {
                                @Override public void onSuccess() {}
                                @Override public void onFailure(Exception e) {}
                            });
                        }
                    }
                }
                @Override
                public void onError(DatabaseError error) {}
            });
        } catch (Exception e) {}
    }

    /**
     * The button is re-enabled only when loading has ended and the network is up, so a save that
     * finishes offline leaves it disabled until onNetworkStateChanged reports a connection. The
     * switches and gender cards are not locked here; the cards are guarded by isSaving instead.
     */
    private void setSaveLoading(boolean isLoading) {
        if (saveProfileBtn != null) {
            saveProfileBtn.setEnabled(!isLoading && isNetworkAvailable);
            saveProfileBtn.setText(isLoading ? "جاري الحفظ..." : "حفظ التغييرات");
        }
        if (editFullName != null) editFullName.setEnabled(!isLoading);
        if (editPassword != null) editPassword.setEnabled(!isLoading);
        if (saveProfileSpinner != null) saveProfileSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs from onCreateView and each time the editor closes. It needs an attached activity, reads
     * LoginPrefs with fallback values, refreshes the shared fields and text views, then rebuilds
     * membership, gender image and all three user-dependent listeners.
     */
    private void loadUserData() {
        if (!isAdded() || getActivity() == null) return;
        SharedPreferences prefs = getActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);

        String name = prefs.getString("name", "مجهول");
        String username = prefs.getString("username", "غير معروف");
        String gender = prefs.getString("gender", "M");
        String email = prefs.getString("email", "لا يوجد بريد");
        currentAdminStatus = prefs.getInt("admin", 0);
        currentUsername = username;
        selectedGender = gender;

        if (nameTv != null) nameTv.setText(name);
        if (usernameTv != null) usernameTv.setText(username);
        if (emailTv != null) emailTv.setText(email);

        // setupMembership and setupGenderUI both read the level, which is why currentAdminStatus
        // is assigned before these calls; setupGenderUI shows a fixed image at level 1.
        setupMembership(currentAdminStatus);
        setupGenderUI(gender);
        setupMessageCountListener(username);
        setupUserRealtimeListener(username);
        setupAdminStatsListener(currentAdminStatus);
    }

    /**
     * Always detaches any existing stats listener and hides both containers first, then
     * re-attaches only for level 1. A level change from the realtime listener therefore both shows
     * and hides the stats correctly.
     */
    private void setupAdminStatsListener(int adminLevel) {
        if (adminStatsListener != null) {
            FirebaseManager.getInstance().removeDataListener("admin_stats", adminStatsListener);
            adminStatsListener = null;
        }

        if (adminUsersContainer != null) adminUsersContainer.setVisibility(View.GONE);
        if (adminMessagesContainer != null) adminMessagesContainer.setVisibility(View.GONE);

        if (adminLevel == 1) {
            if (adminUsersContainer != null) adminUsersContainer.setVisibility(View.VISIBLE);
            if (adminMessagesContainer != null) adminMessagesContainer.setVisibility(View.VISIBLE);

            adminStatsListener = FirebaseManager.getInstance().listenToData("admin_stats", new FirebaseManager.OnDataChangeListener() {
                @Override
                public void onDataChanged(DataSnapshot snapshot) {
                    if (!isAdded()) return;
                    if (snapshot.exists()) {
                        // A missing child gives 0, so a node holding only total_messages: 7 shows
                        // 0 users and 7 messages.
                        long totalU = snapshot.child("total_users").getValue(Long.class) != null ? snapshot.child("total_users").getValue(Long.class) : 0;
                        long totalM = snapshot.child("total_messages").getValue(Long.class) != null ? snapshot.child("total_messages").getValue(Long.class) : 0;
                        if (tvTotalUsers != null) tvTotalUsers.setText(String.valueOf(totalU));
                        if (tvTotalMessages != null) tvTotalMessages.setText(String.valueOf(totalM));
                    } else {
                        // A missing admin_stats node shows zero for both counters.
                        if (tvTotalUsers != null) tvTotalUsers.setText("0");
                        if (tvTotalMessages != null) tvTotalMessages.setText("0");
                    }
                }
                @Override
                public void onError(DatabaseError error) {}
            });
        }
    }

    /**
     * Skipped for a null username, the literal "Null" and the placeholder default, in which case
     * the counter shows 0. Otherwise the old listener is removed at the path it was attached to
     * before a new one is attached at messages/<username>.
     */
    private void setupMessageCountListener(String username) {
        if (username != null && !username.equals("Null") && !username.equals("غير معروف")) {
            if (messageCountListener != null && messageCountPath != null) {
                FirebaseManager.getInstance().removeDataListener(messageCountPath, messageCountListener);
            }
            messageCountPath = "messages/" + username;
            messageCountListener = FirebaseManager.getInstance().listenToData(messageCountPath, new FirebaseManager.OnDataChangeListener() {
                @Override
                public void onDataChanged(DataSnapshot dataSnapshot) {
                    if (isAdded() && messageCountTv != null) {
                        // The count is the number of direct children, so an absent node shows 0.
                        long messageCount = dataSnapshot.getChildrenCount();
                        messageCountTv.setText(String.valueOf(messageCount));
                    }
                }
                @Override
                public void onError(DatabaseError error) {
                    if (isAdded() && messageCountTv != null) messageCountTv.setText("0");
                }
            });
        } else {
            if (messageCountTv != null) messageCountTv.setText("0");
        }
    }

    /**
     * Uses the same username guard as the message counter. The listener watches the user's own
     * node so that level, name and gender changes made elsewhere appear without a reload.
     */
    private void setupUserRealtimeListener(String username) {
        if (username == null || username.equals("Null") || username.equals("غير معروف")) return;
        if (userListener != null) FirebaseManager.getInstance().removeDataListener("users/" + username, userListener);

        userListener = FirebaseManager.getInstance().listenToData("users/" + username, new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                if (!isAdded() || snapshot == null || !snapshot.exists()) return;
                try {
                    // Watch the admin field for rank changes
                    if (snapshot.hasChild("admin")) {
                        Object adminObj = snapshot.child("admin").getValue();
                        int newAdmin = 0;
                        if (adminObj instanceof Long) newAdmin = ((Long) adminObj).intValue();
                        else if (adminObj instanceof Integer) newAdmin = (Integer) adminObj;

                        // Acts only when the level differs, so repeated snapshots do not re-attach
                        // the stats listener. The new level is kept in memory only. Each
                        // loadUserData restores the stored level, and the re-attached listener's
                        // first snapshot then applies the remote one again.
                        if (newAdmin != currentAdminStatus) {
                            currentAdminStatus = newAdmin;
                            setupMembership(currentAdminStatus);
                            // Re-applied because moving into or out of level 1 switches between
                            // the fixed image and the gender image.
                            setupGenderUI(selectedGender);
                            setupAdminStatsListener(currentAdminStatus);
                        }
                    }

                    // Reflect remote name and gender changes in the UI
                    if (snapshot.hasChild("name")) {
                        String updatedName = snapshot.child("name").getValue(String.class);
                        if (nameTv != null) nameTv.setText(updatedName);
                    }
                    if (snapshot.hasChild("gender")) {
                        String updatedGender = snapshot.child("gender").getValue(String.class);
                        // Updates selectedGender only for a non-null value that differs, so the
                        // editor and the next save both use the remote gender.
                        if (updatedGender != null && !updatedGender.equals(selectedGender)) {
                            selectedGender = updatedGender;
                            setupGenderUI(selectedGender);
                        }
                    }

                } catch (Exception e) { Log.e("ProfilePage", "Error updating profile from realtime: " + e.getMessage()); }
            }
            @Override
            public void onError(DatabaseError error) { }
        });
    }

    /**
     * Returns before changing any button visibility when memberTypeTv is missing. Visibility by
     * level: subscribe shows for 0 and 3, admin search only for 1, delete-all-messages for
     * everyone except 3, and WebView cleanup always.
     */
    private void setupMembership(int admin) {
        if (memberTypeTv == null) return;
        if (subscribeButton != null) subscribeButton.setVisibility((admin == 0 || admin == 3) ? View.VISIBLE : View.GONE);
        if (btnAdminSearch != null) btnAdminSearch.setVisibility(admin == 1 ? View.VISIBLE : View.GONE);
        if (btnDeleteAllMessages != null) btnDeleteAllMessages.setVisibility(admin == 3 ? View.GONE : View.VISIBLE);
        if (btnClearWebViewTop != null) btnClearWebViewTop.setVisibility(View.VISIBLE);

        // Levels 1, 2 and 3 get their own label, color and icon; 0 and any unknown number fall
        // through to the last branch. Level 1 clears the tint so the icon keeps its own colors.
        if (admin == 1) {
            memberTypeTv.setText("إدارة");
            memberTypeTv.setTextColor(Color.parseColor("#E33049"));
            if (membershipIcon != null) {
                membershipIcon.setImageResource(R.drawable.esheeq_icon3);
                membershipIcon.setImageTintList(null);
            }
        } else if (admin == 2) {
            memberTypeTv.setText("مميزة");
            memberTypeTv.setTextColor(Color.parseColor("#FE9700"));
            if (membershipIcon != null) {
                membershipIcon.setImageResource(R.drawable.ic_vip_crown);
                membershipIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FE9700")));
            }
        } else if (admin == 3) {
            memberTypeTv.setText("محظورة");
            memberTypeTv.setTextColor(Color.RED);
            if (membershipIcon != null) {
                membershipIcon.setImageResource(R.drawable.baseline_person_outline_24);
                membershipIcon.setImageTintList(ColorStateList.valueOf(Color.RED));
            }
        } else {
            memberTypeTv.setText("مجانية");
            memberTypeTv.setTextColor(Color.WHITE);
            if (membershipIcon != null) {
                membershipIcon.setImageResource(R.drawable.baseline_person_outline_24);
                membershipIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            }
        }
    }

    /**
     * Level 1 always gets the same fixed image whatever the gender. Otherwise "M" picks the first
     * avatar and any other value the second. gender is dereferenced, so it must not be null.
     */
    private void setupGenderUI(String gender) {
        if (genderImage == null) return;
        if (currentAdminStatus == 1) { genderImage.setImageResource(R.drawable.esheeq_icon3); return; }
        if (gender.equals("M")) { genderImage.setImageResource(R.drawable.man_person_face_people_beard_avatar_icon_230021); }
        else { genderImage.setImageResource(R.drawable.girl_female_woman_person_people_avatar_icon_230018); }
    }

    /**
     * Requires a connection. It marks isLoggingOut so reconnect callbacks leave the button alone,
     * then after 800 ms reads the username for analytics before clearing LoginPrefs entirely.
     * EsheeqNotifPrefs is left as it is. If the activity is gone by then, nothing is cleared.
     */
    private void startLogout() {
        if (!isNetworkAvailable) {
            ToastHelper.show(getContext(), "لا يوجد اتصال بالإنترنت. تحقق من الاتصال.");
            return;
        }
        isLoggingOut = true;
        if (logoutButton != null) { 
            logoutButton.setEnabled(false); 
            logoutButton.setText("جاري الخروج..."); 
        }
        if (logoutSpinner != null) logoutSpinner.setVisibility(View.VISIBLE);

        mainHandler.postDelayed(() -> {
            if (getActivity() == null) return;
            SharedPreferences prefs = getActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String username = prefs.getString("username", "unknown");
            prefs.edit().clear().apply();
            
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            mFirebaseAnalytics.logEvent("user_logout", bundle);
            
            // Restarts through MainActivity when hosted there. Otherwise it launches MainActivity
            // with NEW_TASK and CLEAR_TASK, which removes the existing back stack.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).restartApp();
            } else {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        }, 800);
    }

    /**
     * Applies three checks before confirming: network, the FirebaseManager limit flag, and the
     * live Firebase connection. A missing connection only starts reconnecting and ends this tap,
     * so the user must tap again once connected.
     */
    private void showDeleteAllMessagesDialog() {
        if (!isNetworkAvailable) {
            ToastHelper.show(getContext(), "لا يمكن الحذف بدون اتصال بالإنترنت.");
            return;
        }

        if (FirebaseManager.getInstance().isLimitExceeded()) {
            ToastHelper.show(getContext(), FirebaseManager.getInstance().getLastErrorMessage());
            return;
        }

        // التحقق من حالة الاتصال بقاعدة البيانات قبل الحذف
        if (!FirebaseManager.getInstance().isFirebaseConnected()) {
            // goOnline only starts the reconnection; nothing is deleted on this tap.
            FirebaseManager.getInstance().goOnline();
            ToastHelper.show(getContext(), "جاري الاتصال بالخادم... يرجى الانتظار.");
            return;
        }

        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_confirm);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        TextView title = dialog.findViewById(R.id.deleteTitle);
        TextView message = dialog.findViewById(R.id.deleteMessage);
        Button cancel = dialog.findViewById(R.id.btnCancel);
        Button delete = dialog.findViewById(R.id.btnDelete);

        if (title != null) title.setText("حذف كافة الرسائل");
        if (message != null) message.setText("هل أنت متأكد من رغبتك في حذف جميع رسائلك بشكل نهائي؟");

        if (delete != null) {
            delete.setOnClickListener(v -> { 
                // The delete starts before the dialog closes. deleteAllMessages re-checks the
                // network, since it may have dropped while the dialog was open.
                deleteAllMessages(); 
                dialog.dismiss(); 
            });
        }
        if (cancel != null) cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Removes the whole messages/<username> node in one call. Without a stored username nothing
     * happens. Analytics are logged only on success.
     */
    private void deleteAllMessages() {
        if (!isNetworkAvailable) return;
        SharedPreferences prefs = requireActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        String username = prefs.getString("username", null);
        if (username != null) {
            try {
                FirebaseManager.getInstance().deleteData("messages/" + username, new FirebaseManager.FirebaseCallback() {
                    @Override 
                    public void onSuccess() { 
                        ToastHelper.show(getContext(), "تم حذف جميع رسائلك."); 
                        Bundle bundle = new Bundle();
                        bundle.putString("username", username);
                        mFirebaseAnalytics.logEvent("delete_all_messages", bundle);
                    }
                    @Override 
                    public void onFailure(Exception e) { ToastHelper.show(getContext(), "فشل في تحديث البيانات."); }
                });
            } catch (Exception e) { }
        }
    }

    /**
     * Uses the same three checks as the delete-all-messages dialog and reuses its layout, with a
     * red title and a relabelled delete button.
     */
    private void showDeleteAccountDialog() {
        if (!isNetworkAvailable) {
            ToastHelper.show(getContext(), "لا يوجد اتصال بالإنترنت. تحقق من الاتصال.");
            return;
        }

        if (FirebaseManager.getInstance().isLimitExceeded()) {
            ToastHelper.show(getContext(), FirebaseManager.getInstance().getLastErrorMessage());
            return;
        }

        if (!FirebaseManager.getInstance().isFirebaseConnected()) {
            FirebaseManager.getInstance().goOnline();
            ToastHelper.show(getContext(), "جاري الاتصال بالخادم... يرجى الانتظار.");
            return;
        }

        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_confirm);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        TextView title = dialog.findViewById(R.id.deleteTitle);
        TextView message = dialog.findViewById(R.id.deleteMessage);
        Button cancel = dialog.findViewById(R.id.btnCancel);
        Button delete = dialog.findViewById(R.id.btnDelete);

        if (title != null) {
            title.setText("حذف الحساب نهائياً");
            title.setTextColor(Color.RED);
        }
        if (message != null) message.setText("تحذير: هذا الإجراء سيقوم بحذف حسابك وجميع رسائلك بشكل نهائي ولا يمكن التراجع عنه. هل أنت متأكد؟");

        if (delete != null) {
            delete.setText("حذف الحساب");
            delete.setOnClickListener(v -> { deleteAccountPermanently(); dialog.dismiss(); });
        }
        if (cancel != null) cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Deletes in sequence: messages/<username> first, then users/<username> only if that succeeds,
     * so a failed first step leaves the account node in place. The prefs are cleared and the app
     * restarts only after both succeed while the fragment is still attached.
     */
    private void deleteAccountPermanently() {
        if (!isNetworkAvailable) return;
        SharedPreferences prefs = requireActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        String username = prefs.getString("username", null);
        if (username == null || username.isEmpty()) return;

        ToastHelper.showLong(getContext(), "جاري حذف الحساب والبيانات...");
        FirebaseManager.getInstance().deleteData("messages/" + username, new FirebaseManager.FirebaseCallback() {
            @Override
            public void onSuccess() {
                FirebaseManager.getInstance().deleteData("users/" + username, new FirebaseManager.FirebaseCallback() {
                    @Override
                    public void onSuccess() {
                        if (isAdded()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("username", username);
                            mFirebaseAnalytics.logEvent("delete_account", bundle);
                            prefs.edit().clear().apply();
                            ToastHelper.show(getContext(), "تم حذف الحساب بنجاح.");
                            // The one-second delay leaves the success toast on screen before the
                            // restart.
                            mainHandler.postDelayed(() -> {
                                if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).restartApp();
                                else {
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent); getActivity().finish();
                                }
                            }, 1000);
                        }
                    }
                    @Override public void onFailure(Exception e) { ToastHelper.show(getContext(), "حدث خطأ أثناء حذف الحساب."); }
                });
            }
            @Override public void onFailure(Exception e) { ToastHelper.show(getContext(), "فشل في تحديث البيانات."); }
        });
    }

    /**
     * Each listener is removed from the path it was attached under and its field reset to null.
     * listenToSubscribeInfo's early return depends on that reset, so without it a recreated view
     * would never subscribe again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        InternetManager.getInstance(requireContext()).removeListener(this);
        if (messageCountListener != null && messageCountPath != null) {
            FirebaseManager.getInstance().removeDataListener(messageCountPath, messageCountListener);
            messageCountListener = null;
        }
        if (userListener != null) {
            try {
                // The name the listener was added under: a sign-out has cleared the stored one.
                if (currentUsername != null) FirebaseManager.getInstance().removeDataListener("users/" + currentUsername, userListener);
            } catch (Exception e) { }
            userListener = null;
        }
        if (subscribeListener != null) {
            // Uses the same getInstance(requireContext()) form that attached this listener.
            FirebaseManager.getInstance(requireContext()).removeDataListener("app_settings/subscribe", subscribeListener);
            subscribeListener = null;
        }
        if (adminStatsListener != null) {
            FirebaseManager.getInstance().removeDataListener("admin_stats", adminStatsListener);
            adminStatsListener = null;
        }
    }
}
