/*
 * Renders chat messages in a RecyclerView, choosing one of four bubble layouts from who sent the
 * message and that sender's admin level, and wires taps for jumping to replied messages, editing,
 * deleting, copying and changing a user's membership. Sender admin level, display name and gender
 * come from one Firebase listener per user, started through fetchAdminLevelForUser; the results
 * are cached in maps, and that user's rows are rebound on the main thread. Replied-to message text
 * is tracked the same way under a "user/id" key. Edits and deletes go through the
 * RealtimeSyncManager given to setSyncManager. clearUserAdminListeners stops every listener and
 * empties every cache.
 */
package com.my.esheeq.adapter;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.chat.ChatFragment;
import com.my.esheeq.chat.RealtimeSyncManager;
import com.my.esheeq.home.HomeFragment;
import com.my.esheeq.model.MessageModel;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Bind state is shared by all rows: the caches are keyed by username (replies by "user/id"), and
 * the click timers are adapter fields rather than per-row fields.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so every size and position check reads it as it is
     * now.
     */
    private List<MessageModel> messages;
    private String currentUsername;
    private RealtimeSyncManager syncManager;

    /**
     * Username to admin level; a missing entry is read as 0 by both getItemViewType and
     * onBindViewHolder.
     */
    private final HashMap<String, Integer> userAdminMap = new HashMap<>();
    private final HashMap<String, String> userNameMap = new HashMap<>();
    private final HashMap<String, String> userGenderMap = new HashMap<>();
    /**
     * Holds "user/id" mapped to the live text of the replied-to message, or the marker "[deleted]"
     * once that node is gone.
     */
    private final HashMap<String, String> replyTextCache = new HashMap<>();
    /**
     * Each username or reply key gets at most one Firebase listener; clearUserAdminListeners walks
     * these sets to stop them.
     */
    private final Set<String> activeUserListeners = new HashSet<>();
    private final Set<String> activeReplyListeners = new HashSet<>();

    /**
     * Double-tap detection for rows (lastClickTime, clickCount) and for avatars
     * (lastImageClickTime).
     */
    private long lastClickTime = 0;
    private int clickCount = 0;
    private long lastImageClickTime = 0;

    /**
     * -1 means no row is highlighted.
     */
    private int highlightedPosition = -1;
    /**
     * List notifications and the highlight reset are posted here so they run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so that a new highlight can cancel the reset still pending from the last one.
     */
    private Runnable highlightRunnable;

    private ChatFragment chatFragment;
    /**
     * Built once and reused for the clock-time format in getFormattedTime, in the device's default
     * zone.
     */
    private final SimpleDateFormat timeFormat;

    public MessageAdapter(List<MessageModel> messages, ChatFragment chatFragment) {
        this.messages = messages;
        this.chatFragment = chatFragment;
        // With no fragment or context, currentUsername stays null.
        if (chatFragment != null && chatFragment.getContext() != null) {
            SharedPreferences prefs = chatFragment.getContext().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            // Falls back to the literal "Null", the same string that fetchUserDetailsFromFirebase
            // and the name-tap handlers treat as no user.
            this.currentUsername = prefs.getString("username", "Null");
        }
        // 12-hour clock with an AM/PM marker.
        this.timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        this.timeFormat.setTimeZone(TimeZone.getDefault());
    }

    public void setSyncManager(RealtimeSyncManager syncManager) {
        this.syncManager = syncManager;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Integer> getUserAdminMap() { return userAdminMap; }
    /**
     * Registers the user listener once; later calls for the same username return at the guard.
     */
    public void fetchAdminLevelForUser(String username) { fetchUserDetailsFromFirebase(username); }

    // 1 = own message, 2 = other's message, 3 = own VIP/admin message, 4 = other's VIP/admin message
    @Override
    public int getItemViewType(int position) {
        // An out-of-range position falls back to the own-message type.
        if (position < 0 || position >= messages.size()) return 1;
        String user = messages.get(position).getUsername();
        // A null username never counts as the current user.
        boolean isMe = (user != null && user.equals(chatFragment.username));
        // Users not fetched yet read as 0, so a row first binds as a plain bubble. When the
        // listener later stores level 2 for another user, notifyItemChanged rebinds that row and
        // it becomes type 4.
        int status = userAdminMap.getOrDefault(user, 0);
        if (status == 1 || status == 2) return isMe ? 3 : 4;
        return isMe ? 1 : 2;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 2 and any unknown type take the default layout.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case 1: view = inflater.inflate(R.layout.item_message2, parent, false); break;
            case 3: view = inflater.inflate(R.layout.item_messagevip2, parent, false); break;
            case 4: view = inflater.inflate(R.layout.item_messagevip, parent, false); break;
            default: view = inflater.inflate(R.layout.item_message, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Skips binds for positions the current list no longer holds.
        if (position < 0 || position >= messages.size()) return;
        final MessageModel message = messages.get(position);
        final int viewType = getItemViewType(position);

        holder.textViewMessage.setText(message.getText());
        // Linkify runs only when the text contains "http", and after the text is set so the spans
        // apply to it.
        if (message.getText() != null && message.getText().contains("http")) Linkify.addLinks(holder.textViewMessage, Linkify.WEB_URLS);

        String name = userNameMap.get(message.getUsername());
        // Name priority: the fetched profile name, then the sender name stored on the message,
        // then a fixed fallback label.
        holder.textViewName.setText(name != null ? name : (message.getSenderName() != null ? message.getSenderName() : "\u0645\u062c\u0647\u0648\u0644"));
        holder.textViewTime.setText(getFormattedTime(message.getTime()));

        if (message.hasNewsMention()) {
            holder.newsMentionLayout.setVisibility(View.VISIBLE);
            holder.newsMentionTitle.setText(message.getNewsTitle());
            // The label depends on whether the mention is a "web_link" page or a news item.
            holder.newsMentionType.setText("web_link".equals(message.getNewsId())
                    ? "\u0635\u0641\u062d\u0629 \u062a\u0645 \u0630\u0643\u0631\u0647\u0627"
                    : "\u062e\u0628\u0631 \u062a\u0645 \u0630\u0643\u0631\u0647");
            
            // Acts only when the row's context is MainActivity.
            holder.newsMentionLayout.setOnClickListener(v -> {
                if (holder.itemView.getContext() instanceof MainActivity) {
                    MainActivity main = (MainActivity) holder.itemView.getContext();
                    if ("web_link".equals(message.getNewsId())) {
                        // Open the mentioned page in the home browser tab
                        String targetUrl = message.getNewsLink();
                        if (targetUrl != null && !targetUrl.isEmpty()) {
                            // The fragment tagged "1" gets the URL only if it is a HomeFragment,
                            // but the tab switch happens either way.
                            Fragment homeFragment = main.getSupportFragmentManager().findFragmentByTag("1");
                            if (homeFragment instanceof HomeFragment) {
                                ((HomeFragment) homeFragment).loadUrl(targetUrl);
                            }
                            main.switchFragment(R.id.navHome);
                        }
                    } else {
                        // Any other mention just switches to the news tab.
                        main.switchFragment(R.id.navNews);
                    }
                }
            });
        } else {
            holder.newsMentionLayout.setVisibility(View.GONE);
        }

        // Only layouts that contain a sending-status view show it; while a message is sending, its
        // time is hidden.
        if (holder.tvSendingStatus != null) {
            holder.tvSendingStatus.setVisibility(message.isSending() ? View.VISIBLE : View.GONE);
            if (holder.textViewTime != null) {
                holder.textViewTime.setVisibility(message.isSending() ? View.GONE : View.VISIBLE);
            }
        }

        // Every bind sets alpha and background for both cases, so a recycled view never keeps a
        // highlight from an earlier row.
        holder.bubbleContainer.setAlpha((position == highlightedPosition) ? 0.5f : 1.0f);
        holder.textViewName.setAlpha((position == highlightedPosition) ? 0.5f : 1.0f);
        if(holder.cardAvatar != null) holder.cardAvatar.setAlpha((position == highlightedPosition) ? 0.5f : 1.0f);
        if(holder.imageGender != null) holder.imageGender.setAlpha((position == highlightedPosition) ? 0.5f : 1.0f);
        holder.itemView.setBackgroundColor((position == highlightedPosition) ? Color.parseColor("#25FFD700") : Color.TRANSPARENT);

        // Admin levels: 1 = admin, 2 = VIP, 3 = banned
        int status = userAdminMap.getOrDefault(message.getUsername(), 0);
        // This runs after the message text was set, so a banned sender's text is replaced here.
        // The else branch resets the color because a recycled view may still hold the banned
        // color.
        if (status == 3) {
            holder.textViewMessage.setText("\u0647\u0630\u0627 \u0627\u0644\u0645\u0633\u062a\u062e\u062f\u0645 \u0645\u062d\u0638\u0648\u0631");
            holder.textViewMessage.setTextColor(Color.parseColor("#FF6B6B"));
        } else {
            if (viewType == 1) holder.textViewMessage.setTextColor(Color.WHITE);
            else if (viewType == 3 || viewType == 4) holder.textViewMessage.setTextColor(Color.BLACK);
            else holder.textViewMessage.setTextColor(Color.parseColor("#1C1C1E"));
        }

        // The fetched gender wins over the gender stored on the message.
        String gen = userGenderMap.get(message.getUsername());
        if (gen == null) gen = message.getGender();

        // Admins (level 1) get the special icon whatever their gender; otherwise only "F" picks
        // the female icon, and anything else, null included, picks the male one.
        if (status == 1) {
            holder.imageGender.setImageResource(R.drawable.esheeq_icon3);
        } else if ("F".equals(gen)) {
            holder.imageGender.setImageResource(R.drawable.girl_female_woman_person_people_avatar_icon_230018);
        } else {
            holder.imageGender.setImageResource(R.drawable.man_person_face_people_beard_avatar_icon_230021);
        }

        // Double tap on the avatar: own profile, or admin options for other users
        if (holder.imageGender != null) {
            // Taps while sending are ignored without updating the timer.
            holder.imageGender.setOnClickListener(v -> {
                if (message.isSending()) return;
                long now = System.currentTimeMillis();
                // A tap counts as a double tap when it comes under 300 ms after the last recorded
                // one. For example, taps at 0 and 250 ms trigger it. The own-profile path returns
                // before the time is recorded.
                if (now - lastImageClickTime < 300) {
                    String user = message.getUsername();
                    if (user == null) return;
                    if (user.equals(chatFragment.username)) {
                        if (chatFragment.getActivity() instanceof MainActivity) ((MainActivity) chatFragment.getActivity()).switchFragment(R.id.navProfile);
                        return;
                    } else if (chatFragment.admin == 1) {
                        showAdminOptionsDialog(user, userNameMap.get(user) != null ? userNameMap.get(user) : message.getSenderName());
                    }
                }
                lastImageClickTime = now;
            });
        }

        // Reply preview, filled from the live cache once ensureReplyListener has reported.
        if (message.hasReply()) {
            holder.replyLayout.setVisibility(View.VISIBLE);
            String rUser = message.getReplyToUsername();
            String rId = message.getReplyToId();

            // Both the user and the id are needed to build the listener key; without them the
            // preview is hidden.
            if (rUser != null && rId != null) {
                String key = rUser + "/" + rId;
                ensureReplyListener(key, rUser, rId);
                String cached = replyTextCache.get(key);

                // The "[deleted]" marker shows a deleted notice with an empty sender. Before the
                // first callback, the bind falls back to the quoted text saved on the message, or
                // to a loading placeholder.
                if (cached != null) {
                    if ("[deleted]".equals(cached)) {
                        holder.replyTextTv.setText("\u0647\u0630\u0647 \u0627\u0644\u0631\u0633\u0627\u0644\u0629 \u0645\u062d\u0630\u0648\u0641\u0629");
                        holder.replySenderTv.setText("");
                    } else {
                        holder.replyTextTv.setText(cached);
                        holder.replySenderTv.setText(message.getReplyToSender());
                    }
                } else {
                    holder.replySenderTv.setText(message.getReplyToSender());
                    holder.replyTextTv.setText(message.getReplyToMessage() != null ? message.getReplyToMessage() : "\u062c\u0627\u0631\u064a \u0627\u0644\u062a\u062d\u0645\u064a\u0644...");
                }
            } else {
                holder.replyLayout.setVisibility(View.GONE);
            }

            // Jumps to the original only if it is in the loaded list; see scrollToMessage.
            holder.replyLayout.setOnClickListener(v -> {
                String replyId = message.getReplyToId();
                if (replyId != null) scrollToMessage(replyId);
            });
        } else {
            holder.replyLayout.setVisibility(View.GONE);
        }

        // The long press is always consumed, but the delete dialog opens only for admins (level 1)
        // or for the message owner.
        holder.itemView.setOnLongClickListener(v -> {
            if (message.isSending()) return true;
            boolean isMe = (message.getUsername() != null && message.getUsername().equals(chatFragment.username));
            if (chatFragment.admin == 1 || isMe) showCustomDeleteDialog(message);
            return true;
        });

        holder.itemView.setOnClickListener(v -> {
            if (message.isSending()) return;
            long now = System.currentTimeMillis();
            // Taps within 500 ms of the previous one raise the count; a slower tap restarts it at
            // 1. For example, taps at 0 and 400 ms give a count of 2 and open the editor, and taps
            // at 0 and 600 ms leave the count at 1. Because the count is an adapter field, the two
            // taps need not land on the same row.
            if (now - lastClickTime < 500) clickCount++; else clickCount = 1;
            lastClickTime = now;
            if (clickCount == 2) {
                boolean isMe = (message.getUsername() != null && message.getUsername().equals(chatFragment.username));
                if (chatFragment.admin == 1 || isMe) showEditMessageDialog(message);
                clickCount = 0;
            }
        });

        // Admins can copy the sender's username by tapping the name
        holder.textViewName.setOnClickListener(v -> {
            // Skips null usernames and the "Null" placeholder.
            if (chatFragment.admin == 1 && message.getUsername() != null && !message.getUsername().equals("Null")) {
                copyToClipboard(message.getUsername());
                ToastHelper.show(chatFragment.getContext(), "\u062a\u0645 \u0646\u0633\u062e \u0627\u0644\u064a\u0648\u0632\u0631 \u0628\u0646\u062c\u0627\u062d");
            }
        });

        // A long press on the name does the same as a tap.
        holder.textViewName.setOnLongClickListener(v -> {
            if (chatFragment.admin == 1 && message.getUsername() != null && !message.getUsername().equals("Null")) {
                copyToClipboard(message.getUsername());
                ToastHelper.show(chatFragment.getContext(), "\u062a\u0645 \u0646\u0633\u062e \u0627\u0644\u064a\u0648\u0632\u0631 \u0628\u0646\u062c\u0627\u062d");
            }
            return true;
        });

        // Long press on the avatar copies the message text
        holder.imageGender.setOnLongClickListener(v -> {
            // Consumed even while sending, so a long press on the avatar never reaches the row's
            // long-press handler.
            if (message.isSending()) return true;
            copyToClipboard(message.getText());
            ToastHelper.show(chatFragment.getContext(), "\u062a\u0645 \u0646\u0633\u062e \u0646\u0635 \u0627\u0644\u0631\u0633\u0627\u0644\u0629");
            return true;
        });
    }

    private void copyToClipboard(String text) {
        // Does nothing when the fragment is detached or the text is null.
        if (chatFragment.getContext() == null || text == null) return;
        ClipboardManager clipboard = (ClipboardManager) 
                chatFragment.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Esheeq Data", text);
        if (clipboard != null) clipboard.setPrimaryClip(clip);
    }

    // Keeps the quoted text of a replied-to message in sync, marking it when the original is deleted
    private void ensureReplyListener(String key, String username, String id) {
        // The key is added before the listener is registered, so binds that run before the first
        // callback do not register a second one.
        if (key == null || activeReplyListeners.contains(key)) return;
        activeReplyListeners.add(key);
        
        // Watches the single message node under the replied-to user.
        FirebaseManager.getInstance().listenToData("messages/" + username + "/" + id, new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Object val = snapshot.child("text").getValue();
                    // A node with no text child is cached as an empty string rather than as
                    // deleted.
                    replyTextCache.put(key, val != null ? String.valueOf(val) : "");
                } else {
                    // A missing node means the original was removed; the bind checks this marker.
                    replyTextCache.put(key, "[deleted]");
                }
                notifyItemsChangedForReply(key);
            }
            @Override
            public void onError(DatabaseError e) {}
        });
    }

    private void notifyItemsChangedForReply(String key) {
        // Posted to the main thread. It rebinds every row whose reply key matches, so several
        // replies to one message all refresh.
        mainHandler.post(() -> {
            for (int i = 0; i < messages.size(); i++) {
                MessageModel m = messages.get(i);
                if (m != null && m.hasReply() && key.equals(m.getReplyToUsername() + "/" + m.getReplyToId())) {
                    notifyItemChanged(i);
                }
            }
        });
    }

    /**
     * Linear search by message id; only the first match scrolls and highlights, and an id not in
     * the list does nothing.
     */
    private void scrollToMessage(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messageId.equals(messages.get(i).getMessageId())) {
                chatFragment.customSmoothScrollToPosition(i);
                highlightMessage(i);
                break;
            }
        }
    }

    /**
     * Public entry so the fragment can highlight a position it scrolled to itself.
     */
    public void highlightMessageFromFragment(int position) { highlightMessage(position); }

    private void highlightMessage(int position) {
        // Cancels the pending reset and rebinds both the old and the new row. For example,
        // highlighting 5 and then 9 within 2 s rebinds 5 as plain and 9 as highlighted, and 9
        // clears 2000 ms after the second call.
        if (highlightRunnable != null) mainHandler.removeCallbacks(highlightRunnable);
        int old = highlightedPosition;
        highlightedPosition = position;
        if (old != -1) notifyItemChanged(old);
        notifyItemChanged(highlightedPosition);
        highlightRunnable = () -> {
            // Reads the current position when it runs, not the one captured when it was scheduled.
            int prev = highlightedPosition;
            highlightedPosition = -1;
            if (prev != -1) notifyItemChanged(prev);
        };
        mainHandler.postDelayed(highlightRunnable, 2000);
    }

    private void showAdminOptionsDialog(String username, String name) {
        // No options dialog for an empty username or for the current user.
        if (username == null || username.isEmpty() || username.equals(chatFragment.username)) return;
        Dialog dialog = new Dialog(chatFragment.requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_admin_options);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button btnChange = dialog.findViewById(R.id.btnChangeMembership);
        Button btnCancel = dialog.findViewById(R.id.btnCancelOptions);
        // Opens the picker first, then closes this dialog.
        if (btnChange != null) btnChange.setOnClickListener(v -> { showUserTypePickerDialog(username, name); dialog.dismiss(); });
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showUserTypePickerDialog(String username, String name) {
        Dialog dialog = new Dialog(chatFragment.requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_user_type_picker);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView title = dialog.findViewById(R.id.pickerTitle);
        if (title != null) title.setText("\u062a\u0639\u062f\u064a\u0644 \u0639\u0636\u0648\u064a\u0629: " + (name != null ? name : username));
        Button btnNormal = dialog.findViewById(R.id.btnTypeNormal), btnVip = dialog.findViewById(R.id.btnTypeVip), btnAdmin = dialog.findViewById(R.id.btnTypeAdmin), btnBanned = dialog.findViewById(R.id.btnTypeBanned), btnCancel = dialog.findViewById(R.id.btnCancelPicker);
        View.OnClickListener listener = view -> {
            // While offline, the dialog stays open and nothing is written.
            if (!FirebaseManager.getInstance().isFirebaseConnected()) {
                ToastHelper.show(chatFragment.getContext(), "\u062c\u0627\u0631\u064a \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u062e\u0627\u062f\u0645...");
                return;
            }
            // Levels: normal 0, VIP 2, admin 1, banned 3. The normal button matches no branch and
            // keeps the default 0.
            int type = 0; String txt = "\u0639\u0627\u062f\u064a\u0629";
            int id = view.getId();
            if (id == R.id.btnTypeVip) { type = 2; txt = "\u0645\u0645\u064a\u0632\u0629 (VIP)"; }
            else if (id == R.id.btnTypeAdmin) { type = 1; txt = "\u0625\u062f\u0627\u0631\u0629"; }
            else if (id == R.id.btnTypeBanned) { type = 3; txt = "\u0645\u062d\u0638\u0648\u0631\u0629"; }
            // The dialog closes at once; success or failure is reported later by toast.
            updateUserTypeInFirebase(username, type, txt);
            dialog.dismiss();
        };
        if (btnNormal != null) btnNormal.setOnClickListener(listener); if(btnVip != null) btnVip.setOnClickListener(listener); if(btnAdmin != null) btnAdmin.setOnClickListener(listener); if(btnBanned != null) btnBanned.setOnClickListener(listener);
        if (btnCancel != null) btnCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void updateUserTypeInFirebase(String username, int type, String txt) {
        // Writes only the "admin" field under users/<username>.
        Map<String, Object> updates = new HashMap<>(); updates.put("admin", type);
        FirebaseManager.getInstance().updateData("users/" + username, updates, new FirebaseManager.FirebaseCallback() {
            // On success the local map is updated and the rows rebound right away, so the layout
            // changes without waiting for the user listener to report.
            public void onSuccess() { ToastHelper.show(chatFragment.getContext(), "\u062a\u0645 \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0639\u0636\u0648\u064a\u0629 \u0625\u0644\u0649: " + txt); userAdminMap.put(username, type); notifyUserItemsChanged(username); }
            public void onFailure(Exception e) { ToastHelper.show(chatFragment.getContext(), "\u0641\u0634\u0644 \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0639\u0636\u0648\u064a\u0629"); }
        });
    }

    private void fetchUserDetailsFromFirebase(String username) {
        // Skips null, the "Null" placeholder and users already being watched.
        if (username == null || username.equals("Null") || activeUserListeners.contains(username)) return;
        activeUserListeners.add(username);
        FirebaseManager.getInstance().listenToData("users/" + username, new FirebaseManager.OnDataChangeListener() {
            public void onDataChanged(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Object value = snapshot.child("admin").getValue();
                    // Firebase numbers arrive as Long, and Integer is also accepted; a missing
                    // value or any other type gives 0. For example, Long 2 gives 2, which binds as
                    // VIP.
                    int level = value instanceof Long ? ((Long) value).intValue() : (value instanceof Integer ? (int) value : 0);
                    userAdminMap.put(username, level);
                    // Name and gender overwrite the cache only when present, so a field removed
                    // remotely keeps its last cached value.
                    String userName = snapshot.child("name").getValue(String.class);
                    if (userName != null) userNameMap.put(username, userName);
                    String gender = snapshot.child("gender").getValue(String.class);
                    if (gender != null) userGenderMap.put(username, gender);
                    // Runs only when the user node exists; a missing node leaves the caches and
                    // rows as they were.
                    notifyUserItemsChanged(username);
                }
            }
            public void onError(DatabaseError e) {}
        });
    }

    /**
     * Rebinds on the main thread every row sent by this user, since a change can alter the view
     * type, name, icon and text.
     */
    private void notifyUserItemsChanged(String username) { mainHandler.post(() -> { for (int i = 0; i < messages.size(); i++) if (username.equals(messages.get(i).getUsername())) notifyItemChanged(i); }); }
    /**
     * After this, the next bind or fetch registers listeners again from scratch.
     */
    public void clearUserAdminListeners() {
        FirebaseManager firebase = FirebaseManager.getInstance();
        for (String user : activeUserListeners) firebase.stopListening("users/" + user);
        activeUserListeners.clear();
        // Splits "user/id" back into the path; a key that does not split into exactly two parts is
        // not stopped.
        for (String key : activeReplyListeners) { String[] parts = key.split("/"); if (parts.length == 2) firebase.stopListening("messages/" + parts[0] + "/" + parts[1]); }
        activeReplyListeners.clear(); userAdminMap.clear(); userNameMap.clear(); userGenderMap.clear(); replyTextCache.clear();
    }

    private void showEditMessageDialog(MessageModel message) {
        Dialog dialog = new Dialog(chatFragment.requireContext()); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_edit_message);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        EditText editText = dialog.findViewById(R.id.editTextMessageEdit); Button btnSave = dialog.findViewById(R.id.btnSaveEdit), btnCancel = dialog.findViewById(R.id.btnCancelEdit);
        // Prefills the current text with the cursor at the end.
        if (editText != null) { editText.setText(message.getText()); editText.setSelection(editText.getText().length()); }
        if (btnSave != null) btnSave.setOnClickListener(v -> {
            // Input is trimmed; blank input leaves the dialog open and sends nothing.
            String newText = editText.getText().toString().trim();
            if (!newText.isEmpty()) {
                // The edit is addressed by the message owner's username and the message id, so an
                // admin edit goes to the sender's node.
                syncManager.editMessage(message.getUsername(), message.getMessageId(), newText, new RealtimeSyncManager.ModifyCallback() {
                    public void onSuccess() { ToastHelper.show(chatFragment.getContext(), "\u062a\u0645 \u0627\u0644\u062a\u0639\u062f\u064a\u0644"); }
                    public void onError(String err) { ToastHelper.show(chatFragment.getContext(), err); }
                });
                dialog.dismiss();
            }
        });
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showCustomDeleteDialog(MessageModel message) {
        Dialog dialog = new Dialog(chatFragment.requireContext()); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_confirm);
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button btnDelete = dialog.findViewById(R.id.btnDelete), btnCancel = dialog.findViewById(R.id.btnCancel);
        if (btnDelete != null) btnDelete.setOnClickListener(v -> {
            // Same addressing as edit; the dialog closes without waiting, and the outcome is shown
            // by toast.
            syncManager.deleteMessage(message.getUsername(), message.getMessageId(), new RealtimeSyncManager.ModifyCallback() {
                public void onSuccess() { ToastHelper.show(chatFragment.getContext(), "\u062a\u0645 \u0627\u0644\u062d\u0630\u0641"); }
                public void onError(String err) { ToastHelper.show(chatFragment.getContext(), err); }
            });
            dialog.dismiss();
        });
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Shows the clock time for messages under a day old, otherwise a relative "since ..." label
    private String getFormattedTime(Object o) {
        // Accepts epoch milliseconds as a Long, or a "yyyy-MM-dd HH:mm:ss" string read as UTC. A
        // string that fails to parse is returned as is, and any other type ends up as an empty
        // result.
        if (o == null) return ""; long time = 0L;
        if (o instanceof Long) time = (Long) o;
        else if (o instanceof String) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse((String) o);
                if (date != null) time = date.getTime();
            } catch (Exception e) { return (String) o; }
        }
        // Times in the future clamp to zero, so they show as clock time.
        if (time == 0L) return ""; long diff = System.currentTimeMillis() - time; if (diff < 0) diff = 0;
        // Every step divides as integers and truncates: 100,000,000 ms gives 27 hours and so 1
        // day.
        long sec = diff / 1000L, min = sec / 60L, hr = min / 60L, day = hr / 24L;
        if (hr < 24L) return timeFormat.format(new Date(time));
        // Under a week, day 1 gets the singular label and days 2 to 6 get the count label.
        if (day < 7L) return (day == 1L) ? "\u0645\u0646\u0630 \u064a\u0648\u0645" : "\u0645\u0646\u0630 " + day + " \u0627\u064a\u0627\u0645";
        // 7 to 29 days count whole weeks: 20 days gives weeks = 2.
        if (day < 30L) { long weeks = day / 7L; return (weeks == 1L) ? "\u0645\u0646\u0630 \u0627\u0633\u0628\u0648\u0639" : "\u0645\u0646\u0630 " + weeks + " \u0627\u0633\u0627\u0628\u064a\u0639"; }
        // 30 to 364 days count 30-day months: 45 days gives 1 and 200 days gives 6.
        if (day < 365L) { long months = day / 30L; return (months == 1L) ? "\u0645\u0646\u0630 \u0634\u0647\u0631" : "\u0645\u0646\u0630 " + months + " \u0627\u0634\u0647\u0631"; }
        // 365 days or more count 365-day years: 800 days gives 2.
        long years = day / 365L; return (years == 1L) ? "\u0645\u0646\u0630 \u0633\u0646\u0629" : "\u0645\u0646\u0630 " + years + " \u0633\u0646\u0648\u0627\u062a";
    }

    @Override public int getItemCount() { return messages.size(); }
    /**
     * Each layout may lack some of these views, and findViewById leaves those fields null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewMessage, textViewTime, textViewName; 
        TextView replySenderTv, replyTextTv, tvSendingStatus;
        View replyLayout, bubbleContainer, cardAvatar;
        ImageView imageGender; 
        View newsMentionLayout; TextView newsMentionTitle, newsMentionType;

        public ViewHolder(@NonNull View v) {
            super(v);
            // The time and name come from the views with the ids textViewdate and textView8.
            textViewMessage = v.findViewById(R.id.textViewMessage); textViewTime = v.findViewById(R.id.textViewdate); textViewName = v.findViewById(R.id.textView8); imageGender = v.findViewById(R.id.imageGender);
            replyLayout = v.findViewById(R.id.reply_layout_container); bubbleContainer = v.findViewById(R.id.bubble_container); replySenderTv = v.findViewById(R.id.reply_sender_name); replyTextTv = v.findViewById(R.id.reply_text_preview);
            tvSendingStatus = v.findViewById(R.id.tv_sending_status); cardAvatar = v.findViewById(R.id.cardAvatar);
            newsMentionLayout = v.findViewById(R.id.news_mention_layout); 
            newsMentionTitle = v.findViewById(R.id.news_mention_title);
            newsMentionType = v.findViewById(R.id.news_mention_type);
        }
    }
}
