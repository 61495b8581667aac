/*
 * Runs a chat screen that shows messages from a RealtimeSyncManager, lets members reply by swiping
 * a message or attach a news item or web page, and sends with an optimistic local copy. Incoming
 * messages are queued from the sync callbacks, gathered on a 100 ms debounce and merged on the
 * main thread into messageList, which is kept in time order and trimmed to an admin-set limit.
 * Admins change that limit, freeze the chat and edit the blocked-word list through dialogs that
 * write to Firebase Realtime Database. Persistent listeners then feed the new values back into
 * this fragment. onCreateView wires the views, reads preferences and starts every listener and the
 * sync, onDestroyView detaches them and onDestroy stops the background executor.
 */
package com.my.esheeq.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.adapter.MessageAdapter;
import com.my.esheeq.model.MessageModel;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Silences deprecation warnings for calls such as the drawing-cache setters, getAdapterPosition
 * and Vibrator.vibrate(long). Both listener interfaces let this fragment receive device network
 * changes and Firebase connection events.
 */
@SuppressWarnings("deprecation")
public class ChatFragment extends Fragment implements
        InternetManager.NetworkStateListener,
        FirebaseManager.ConnectionStatusListener {

    private static final String TAG = "ChatFragment";
    private static final String DATABASE_PATH = "messages";

    // ==================== UI Components ====================
    private RecyclerView recyclerView;
    private EditText messageEt;
    private ImageView sendBtn;
    private View adminSettingsBtnContainer;
    private ImageView adminSettingsBtn;
    private ConstraintLayout notLoggedLayout;
    private View chatInputLayout;
    private View btnGoToLogin;
    private View offlineMessageView;
    private View loadingContainer;
    /**
     * Shown only after initialDataLoaded is set and the list is empty, so an empty chat does not
     * flash the placeholder while loading.
     */
    private TextView emptyChatView;
    /**
     * Used only to log a send_chat_message event after the sync manager reports a successful send.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    // ==================== Reply/News Components ====================
    private View replyLayout;
    private TextView replyNameTv, replyMessageTv;
    private ImageView cancelReplyBtn;
    /**
     * Preview bar for a pending news or web-page attachment. Its visibility follows the
     * selectedNews fields, which the next send attaches to the message.
     */
    private View newsMentionLayout;
    private TextView newsMentionLabelTv, newsMentionTitleTv;
    private ImageView cancelNewsMentionBtn;

    // ==================== FABs Container Components ====================
    private View mentionFabContainer; // حاوية زر الإشارات
    /**
     * Shows the size of unreadMentionIds whenever that list is not empty.
     */
    private TextView mentionBadge;
    private View scrollBottomFabContainer; // الحاوية الرئيسية للميزة الثانية (لإظهار/إخفاء الخلفية مع الصورة)
    private TextView newMessagesBadge; // عداد الرسائل داخل الأيقونة

    // ==================== Core Logic ====================
    private MessageAdapter adapter;
    /**
     * Created in initializeRealtimeSync, replaced on a forced refresh and cleaned up in
     * onDestroyView. While it is null, a send removes its optimistic copy again.
     */
    private RealtimeSyncManager syncManager;

    /**
     * Passed to MessageAdapter, so positions here are adapter positions and each change is
     * followed by a matching notify call. It is changed only inside main-thread runnables. Inserts
     * rely on it staying sorted by getTimeInMillis.
     */
    private final List<MessageModel> messageList = new ArrayList<>();

    // State
    private String selectedReplyId = null;
    private String selectedReplyText = null;
    private String selectedReplySender = null;
    private String selectedReplyUsername = null;

    /**
     * Attachment picked through showNewsMention. A non-null selectedNewsId is what makes the next
     * send carry news fields.
     */
    private String selectedNewsId = null;
    private String selectedNewsTitle = null;
    private String selectedNewsImg = null;
    private String selectedNewsDescription = null;
    private String selectedNewsLink = null;

    /**
     * Holds a news mention requested before the views are found. onCreateView replays it once and
     * clears it. A second early request overwrites the first.
     */
    private boolean hasPendingNewsMention = false;
    private String pendingNewsId = null;
    private String pendingNewsTitle = null;
    private String pendingNewsImg = null;
    private String pendingNewsDescription = null;
    private String pendingNewsLink = null;

    // إشارات الرد
    private final List<String> unreadMentionIds = new ArrayList<>();

    // Scroll & New Message State
    private int newMessageCount = 0; // عداد الرسائل الجديدة
    /**
     * Recomputed on every scroll with a three-row tolerance. It starts true, so the first messages
     * scroll into view.
     */
    private boolean isUserAtBottom = true;

    /**
     * Lower-cased copies of the server list, replaced as a whole on the main thread and checked by
     * containsBlockedWord.
     */
    private final List<String> blockedWords = new ArrayList<>();
    /**
     * Overwritten by the admin settings listener. enforceLimit trims only once the list is more
     * than 20 above this value.
     */
    private int messageLimit = 150;
    /**
     * Read from the ChatPrefs windowSize key, and this value is the fallback when the key is
     * absent.
     */
    private int messageWindowSize = 150;
    /**
     * Stops a second trim from being queued while one is still running.
     */
    private boolean isEnforcingLimit = false;

    private boolean isNetworkAvailable = true;
    private boolean isSending = false;
    private boolean isChatFrozen = false;
    /**
     * Lets a drag open the reply bar only once. onChildDraw resets it when the finger lifts.
     */
    private boolean isSwipeTriggered = false;
    /**
     * Set when the loading indicator is hidden, either by the first batch or by the 3-second
     * timeout. Until then the empty view stays hidden.
     */
    private boolean initialDataLoaded = false;
    /**
     * Cleared in onDestroyView so a rebuilt view starts a fresh sync through loadMessages.
     */
    private boolean isSyncInitialized = false;

    private final AtomicInteger processedMessagesCount = new AtomicInteger(0);

    // Admin Data
    public String username = "Null";
    public String myname = "مجهول";
    public String gender = "M";
    public int admin = 0;

    /**
     * A message to scroll to once it has arrived. It is cleared only after it is found.
     */
    private String pendingScrollMessageId = null;

    // Optimization
    private final ExecutorService processingExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries the batch debounce and the loading timeout. onDestroyView drops both by removing all
     * callbacks and messages.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incoming messages waiting for the next batch. Reads and writes always synchronize on the
     * list itself, because the sync callbacks that add to it may run on another thread.
     */
    private final List<MessageModel> pendingBatchMessages = new ArrayList<>();
    /**
     * One fixed instance, so removeCallbacks can cancel the batch already posted before posting it
     * again.
     */
    private final Runnable processBatchRunnable = this::processMessageBatch;

    // Listeners
    private ValueEventListener blockedWordsListener;
    private ValueEventListener adminSettingsListener;

    /**
     * Order matters: the views must exist before the listeners and setupUserState use them, and
     * user data is read before setupUserState chooses a layout. The pending news mention is
     * replayed last, because showNewsMention only applies it once newsMentionLayout is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        recyclerView = view.findViewById(R.id.RecyclerView);
        messageEt = view.findViewById(R.id.editTextMessage);
        sendBtn = view.findViewById(R.id.buttonSend);
        adminSettingsBtnContainer = view.findViewById(R.id.adminSettingsBtnContainer);
        adminSettingsBtn = view.findViewById(R.id.adminSettingsBtn);
        notLoggedLayout = view.findViewById(R.id.nonono);
        chatInputLayout = view.findViewById(R.id.chat_input_layout);
        btnGoToLogin = view.findViewById(R.id.btn_go_to_login);
        offlineMessageView = view.findViewById(R.id.offline_indicator);
        loadingContainer = view.findViewById(R.id.chat_loading_container);
        emptyChatView = view.findViewById(R.id.empty_chat_view);

        replyLayout = view.findViewById(R.id.reply_preview_layout);
        replyNameTv = view.findViewById(R.id.reply_name_tv);
        replyMessageTv = view.findViewById(R.id.reply_message_tv);
        cancelReplyBtn = view.findViewById(R.id.cancel_reply_btn);

        newsMentionLayout = view.findViewById(R.id.news_mention_preview_layout);
        newsMentionLabelTv = view.findViewById(R.id.news_mention_label_tv);
        newsMentionTitleTv = view.findViewById(R.id.news_mention_title_tv);
        cancelNewsMentionBtn = view.findViewById(R.id.cancel_news_mention_btn);

        // FABs Container Initialization
        mentionFabContainer = view.findViewById(R.id.mention_fab_container);
        mentionBadge = view.findViewById(R.id.mention_badge);
        View fabMentions = view.findViewById(R.id.fab_mentions);

        scrollBottomFabContainer = view.findViewById(R.id.fab_scroll_bottom_container);
        newMessagesBadge = view.findViewById(R.id.new_messages_badge);
        View fabScrollBottom = view.findViewById(R.id.fab_scroll_bottom);

        // The screen starts in its loading state. The sync timeout or the first batch hides the
        // spinner.
        if (emptyChatView != null) emptyChatView.setVisibility(View.GONE);
        if (loadingContainer != null) loadingContainer.setVisibility(View.VISIBLE);

        if (recyclerView != null) {
            // stackFromEnd keeps a short conversation against the bottom edge, as chat lists
            // usually are.
            LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
            layoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemViewCacheSize(50);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setHasFixedSize(true);

            // With change animations off, the notifyItemChanged that confirms a sent message
            // redraws the row without a cross-fade flash.
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }

            adapter = new MessageAdapter(messageList, this);
            recyclerView.setAdapter(adapter);
            setupSmartSwipe();

            // A shrinking bottom edge, for example when the keyboard opens, would hide the newest
            // rows. If the user was reading the latest messages, the list scrolls down again.
            recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (bottom < oldBottom && isUserAtBottom) {
                    scrollToBottom();
                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                    if (lm != null) {
                        int lastVisible = lm.findLastVisibleItemPosition();
                        int totalItems = (adapter != null) ? adapter.getItemCount() : 0;
                        // Tolerance check
                        isUserAtBottom = lastVisible >= totalItems - 3;

                        // Logic to hide FABs when user reaches bottom
                        if (isUserAtBottom) {
                            hideScrollBottomFab();
                        } else {
                            // Show the FAB when scrolling up
                            if (dy < -15) {
                                showScrollBottomFab();
                            }
                        }

                        // Any unread mention that scrolls into view is marked read here.
                        checkVisibleMentions(lm.findFirstVisibleItemPosition(), lastVisible);
                    }
                }
            });
        }

        loadUserData();
        loadWindowSize();
        setupBlockedWords();
        listenForAdminSettings();
        loadMessages();
        cleanupOrphanedMessages();

        FirebaseManager.getInstance().addConnectionStatusListener(this);

        if (sendBtn != null) sendBtn.setOnClickListener(v -> sendMessage());
        if (adminSettingsBtn != null) adminSettingsBtn.setOnClickListener(v -> showAdminSettingsDialog());
        if (cancelReplyBtn != null) cancelReplyBtn.setOnClickListener(v -> cancelReply());
        if (cancelNewsMentionBtn != null) cancelNewsMentionBtn.setOnClickListener(v -> cancelNewsMention());

        if (fabMentions != null) {
            fabMentions.setOnClickListener(v -> scrollToNearestMention());
        }

        // Click Listener for Scroll Bottom FAB
        if (fabScrollBottom != null) {
            fabScrollBottom.setOnClickListener(v -> {
                scrollToBottom();
                hideScrollBottomFab();
            });
        }

        if (btnGoToLogin != null) {
            btnGoToLogin.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).switchFragment(R.id.navProfile);
                }
            });
        }

        try {
            InternetManager.getInstance(requireContext()).addListener(this);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add InternetManager listener", e);
        }

        setupUserState();

        if (hasPendingNewsMention) {
            hasPendingNewsMention = false;
            showNewsMention(pendingNewsId, pendingNewsTitle, pendingNewsImg, pendingNewsDescription, pendingNewsLink);
            pendingNewsId = pendingNewsTitle = pendingNewsImg = pendingNewsDescription = pendingNewsLink = null;
        }

        return view;
    }

    /**
     * Each unread mention ID is searched across the visible positions. Matches are saved as read
     * at once, but they are removed from unreadMentionIds only after the loop, because removing
     * inside the for-each loop would throw ConcurrentModificationException.
     */
    private void checkVisibleMentions(int firstVisible, int lastVisible) {
        if (firstVisible == -1 || lastVisible == -1 || unreadMentionIds.isEmpty()) return;

        List<String> readIds = new ArrayList<>();

        for (String mentionId : unreadMentionIds) {
            for (int i = firstVisible; i <= lastVisible; i++) {
                // Guards against positions that no longer exist in messageList after a trim or a
                // deletion.
                if (i >= 0 && i < messageList.size()) {
                    if (mentionId.equals(messageList.get(i).getMessageId())) {
                        markMentionAsRead(mentionId);
                        readIds.add(mentionId);
                        break;
                    }
                }
            }
        }

        if (!readIds.isEmpty()) {
            unreadMentionIds.removeAll(readIds);
            updateMentionFabUI();
        }
    }

    @Override
    public void onConnectionStatusChanged(boolean connected, long ping) {
        if (!isAdded()) return;
    }

    @Override
    public void onLimitExceeded(String reason) {
        if (!isAdded()) return;
    }

    // --- FAB Logic ---

    private void showScrollBottomFab() {
        // إظهار الحاوية فقط (التي تحتوي الصورة والعداد)
        if (scrollBottomFabContainer != null) {
            // Skips the fade when the container is already visible, so repeated scroll callbacks
            // do not restart it.
            if (scrollBottomFabContainer.getVisibility() != View.VISIBLE) {
                scrollBottomFabContainer.setVisibility(View.VISIBLE);
                // حركة ظهور بسيطة
                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(300);
                scrollBottomFabContainer.startAnimation(anim);
            }
        }
    }

    private void hideScrollBottomFab() {
        if (scrollBottomFabContainer != null) {
            if (scrollBottomFabContainer.getVisibility() == View.VISIBLE) {
                // استخدام visibility=GONE يختفي العداد والصورة معاً والخلفية
                scrollBottomFabContainer.setVisibility(View.GONE);
            }
            // Runs even when the container was already gone, so every hide also clears the counter
            // and its badge.
            newMessageCount = 0;
            if (newMessagesBadge != null) newMessagesBadge.setVisibility(View.GONE);
        }
    }

    /**
     * The badge shows only when messages were counted while scrolled up. At the bottom it hides
     * and takes the whole container with it.
     */
    private void updateNewMessagesBadge() {
        if (newMessagesBadge != null) {
            if (newMessageCount > 0 && !isUserAtBottom) {
                newMessagesBadge.setText(String.valueOf(newMessageCount));
                newMessagesBadge.setVisibility(View.VISIBLE);
                // تأكد من أن الحاوية ظاهرة أيضاً
                showScrollBottomFab();
            } else {
                newMessagesBadge.setVisibility(View.GONE);
                if (isUserAtBottom) {
                    hideScrollBottomFab();
                }
            }
        }
    }

    /**
     * Out-of-range positions are ignored, so callers can pass stale indexes after a trim without
     * crashing.
     */
    public void customSmoothScrollToPosition(int position) {
        if (recyclerView == null || recyclerView.getLayoutManager() == null) return;

        if (position < 0 || adapter == null || position >= adapter.getItemCount()) return;

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(requireContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Returns milliseconds per pixel: at 480 dpi each pixel takes about 0.083 ms, so a
                // 1200-pixel scroll lasts about 100 ms.
                return 40f / displayMetrics.densityDpi;
            }

            @Override
            protected int getVerticalSnapPreference() {
                // Aims to put the target row at the top edge. For the last row the list cannot
                // scroll past its end, so scrollToBottom still lands at the bottom.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        smoothScroller.setTargetPosition(position);
        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
    }

    // --- Mention Logic (Using SharedPreferences) ---

    private void scrollToNearestMention() {
        // Walks unreadMentionIds from newest to oldest and takes the first one whose row lies
        // above the last visible row. For example, mentions at rows 10, 40 and 80 with row 60 last
        // visible: 80 is skipped and 40 is chosen.
        if (unreadMentionIds.isEmpty()) return;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;

        int bottomVisiblePosition = layoutManager.findLastVisibleItemPosition();
        String targetMsgId = null;
        int targetIndex = -1;

        for (int i = unreadMentionIds.size() - 1; i >= 0; i--) {
            String mentionId = unreadMentionIds.get(i);
            int index = -1;
            for(int j=0; j<messageList.size(); j++) {
                if (mentionId.equals(messageList.get(j).getMessageId())) {
                    index = j;
                    break;
                }
            }
            if (index != -1 && index < bottomVisiblePosition) {
                targetMsgId = mentionId;
                targetIndex = index;
                break;
            }
        }

        // When no mention lies above the view, the oldest unread one is used instead. If that ID
        // is no longer in messageList, nothing is scrolled or marked.
        if (targetIndex == -1) {
            targetMsgId = unreadMentionIds.get(0);
            for(int i=0; i<messageList.size(); i++) {
                if (targetMsgId.equals(messageList.get(i).getMessageId())) {
                    targetIndex = i; break;
                }
            }
        }

        if (targetIndex != -1) {
            customSmoothScrollToPosition(targetIndex);
            if (adapter != null) {
                adapter.highlightMessageFromFragment(targetIndex);
            }
            markMentionAsRead(targetMsgId);
            unreadMentionIds.remove(targetMsgId);
            updateMentionFabUI();
        }
    }

    /**
     * Returns a copy, because the set that getStringSet returns must not be changed in place.
     */
    private Set<String> getReadMentionIds() {
        if (getContext() == null) return new HashSet<>();
        SharedPreferences prefs = getContext().getSharedPreferences("ReadMentions", Context.MODE_PRIVATE);
        return new HashSet<>(prefs.getStringSet("read_ids", new HashSet<>()));
    }

    /**
     * Builds a new set before calling putStringSet, so the stored value is a fresh object and the
     * added ID is saved. apply() writes in the background.
     */
    private void markMentionAsRead(String messageId) {
        if (getContext() == null || messageId == null) return;
        SharedPreferences prefs = getContext().getSharedPreferences("ReadMentions", Context.MODE_PRIVATE);
        Set<String> currentSet = new HashSet<>(prefs.getStringSet("read_ids", new HashSet<>()));
        currentSet.add(messageId);
        prefs.edit().putStringSet("read_ids", currentSet).apply();
    }

    /**
     * Hides the mentions button once nothing is unread, and otherwise shows the unread count on
     * it.
     */
    private void updateMentionFabUI() {
        if (mentionFabContainer != null) {
            if (unreadMentionIds.isEmpty()) {
                mentionFabContainer.setVisibility(View.GONE);
            } else {
                mentionFabContainer.setVisibility(View.VISIBLE);
                if (mentionBadge != null) {
                    mentionBadge.setText(String.valueOf(unreadMentionIds.size()));
                }
            }
        }
    }

    public RecyclerView getRecyclerView() { return recyclerView; }

    // --- Swipe Logic ---
    private void setupSmartSwipe() {
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh) {
                return makeMovementFlags(0, ItemTouchHelper.RIGHT);
            }

            @Override public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) { return false; }
            // If a swipe does complete, redrawing the row puts it back in place.
            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) { adapter.notifyItemChanged(viewHolder.getAdapterPosition()); }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Caps the drawn offset: a 250-pixel drag moves the row only 100 pixels and still
                // counts as a full swipe.
                float deltaX = Math.min(dX, 100f);
                if (isCurrentlyActive) {
                    // While offline no reply is offered, which matches onNetworkStateChanged
                    // clearing any reply when the connection drops.
                    if (deltaX >= 100f && !isSwipeTriggered && isNetworkAvailable) {
                        int position = vh.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION && position < messageList.size()) {
                            isSwipeTriggered = true;
                            performHapticFeedback();
                            showReplyLayout(messageList.get(position));
                        }
                    }
                } else { isSwipeTriggered = false; }
                super.onChildDraw(c, rv, vh, deltaX, dY, actionState, isCurrentlyActive);
            }
            @Override public float getSwipeEscapeVelocity(float defaultValue) { return 10000f; }
            @Override public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) { return 2.0f; }
        };
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    /**
     * A 20 ms pulse. Any exception, such as a SecurityException when vibration is not permitted,
     * is ignored, so feedback never blocks a send or reply.
     */
    private void performHapticFeedback() {
        try {
            if (getContext() != null) {
                Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null) v.vibrate(20);
            }
        } catch (Exception e) { }
    }

    // --- Reply/News Logic ---
    private void showReplyLayout(MessageModel model) {
        if (model == null) return;
        selectedReplyId = model.getMessageId();
        selectedReplyText = model.getText();
        selectedReplySender = model.getSenderName();
        selectedReplyUsername = model.getUsername();
        if (replyLayout != null) {
            replyLayout.setVisibility(View.VISIBLE);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(200);
            replyLayout.startAnimation(fadeIn);
            if (replyNameTv != null) replyNameTv.setText(selectedReplySender);
            if (replyMessageTv != null) replyMessageTv.setText(selectedReplyText);
            if (messageEt != null) messageEt.requestFocus();
        }
    }

    /**
     * The fields are cleared at once, while the bar hides only after its 200 ms fade ends.
     */
    private void cancelReply() {
        if (replyLayout != null && replyLayout.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) { replyLayout.setVisibility(View.GONE); }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
            replyLayout.startAnimation(fadeOut);
        }
        selectedReplyId = selectedReplyText = selectedReplySender = selectedReplyUsername = null;
    }

    public void showNewsMention(String newsId, String title, String img, String description, String link) {
        // Until onCreateView has found the preview (getView() is still null there), it is held.
        if (!isAdded() || newsMentionLayout == null) {
            hasPendingNewsMention = true;
            pendingNewsId = newsId; pendingNewsTitle = title; pendingNewsImg = img; pendingNewsDescription = description; pendingNewsLink = link;
            return;
        }

        if (admin != 1 && admin != 2) {
            ToastHelper.show(getContext(), "التوجيه متاح للإداريين والمميزين فقط");
            return;
        }

        selectedNewsId = newsId; selectedNewsTitle = title; selectedNewsImg = img; selectedNewsDescription = description; selectedNewsLink = link;
        if (newsMentionLayout != null) {
            newsMentionLayout.setVisibility(View.VISIBLE);
            if (newsMentionTitleTv != null) newsMentionTitleTv.setText(title);
            if (newsMentionLabelTv != null) {
                // The newsId "web_link" marks a shared page rather than a news item, and only the
                // label text differs.
                if ("web_link".equals(newsId)) newsMentionLabelTv.setText("مشاركة صفحة:");
                else newsMentionLabelTv.setText("مشاركة خبر:");
            }
            if (messageEt != null) messageEt.requestFocus();
        }
    }

    /**
     * Hides the preview with no fade and clears all five attachment fields together.
     */
    private void cancelNewsMention() {
        if (newsMentionLayout != null) newsMentionLayout.setVisibility(View.GONE);
        selectedNewsId = selectedNewsTitle = selectedNewsImg = selectedNewsDescription = selectedNewsLink = null;
    }

    /**
     * The flag changes at once on the calling thread, so sendMessage and swipes see it
     * immediately. The view changes run on the main thread. Losing the connection also drops a
     * drafted reply and attachment.
     */
    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        isNetworkAvailable = isConnected;
        if (!isAdded() || getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            updateNetworkUI();
            if (!isConnected) { cancelReply(); cancelNewsMention(); }
        });
    }

    /**
     * Another entry point with the same effect as onNetworkStateChanged.
     */
    public void onNetworkStatusChanged(boolean isConnected) { onNetworkStateChanged(isConnected); }

    /**
     * Refreshes the layout only while the view exists. Until then, onCreateView and onResume
     * replace these values with what loadUserData reads from LoginPrefs.
     */
    public void updateUserStatus(String username, String name, String gender, int admin) {
        this.username = username; this.myname = name; this.gender = gender; this.admin = admin;
        if (isAdded() && getView() != null) setupUserState();
    }

    /**
     * With no stored login, username becomes "Null" and admin 0, which setupUserState and
     * sendMessage treat as no usable user.
     */
    private void loadUserData() {
        if (getActivity() == null) return;
        SharedPreferences prefs = getActivity().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        username = prefs.getString("username", "Null");
        myname = prefs.getString("name", "مجهول");
        gender = prefs.getString("gender", "M");
        admin = prefs.getInt("admin", 0);
    }

    /**
     * Leaves the current value when the activity is gone or the key is missing.
     */
    private void loadWindowSize() {
        if (getActivity() == null) return;
        messageWindowSize = getActivity().getSharedPreferences("ChatPrefs", Context.MODE_PRIVATE).getInt("windowSize", messageWindowSize);
    }

    /**
     * A persistent listener, removed in onDestroyView. Each snapshot updates only the keys it
     * contains: a new limit triggers a trim, and a new frozen flag redraws the input. Admin
     * changes saved from the dialog come back through here.
     */
    private void listenForAdminSettings() {
        DatabaseReference ref = FirebaseManager.getInstance(requireContext()).getAdminSettingsRef();
        if (ref == null) return;
        adminSettingsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.hasChild("messageLimit")) {
                    Integer limit = snapshot.child("messageLimit").getValue(Integer.class);
                    if (limit != null) { messageLimit = limit; enforceLimit(); }
                }
                if (snapshot.hasChild("chatFrozen")) {
                    Boolean frozen = snapshot.child("chatFrozen").getValue(Boolean.class);
                    if (frozen != null) { isChatFrozen = frozen; updateFrozenUI(); }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        ref.addValueEventListener(adminSettingsListener);
    }

    /**
     * Admin 1 can still type in a frozen chat. Everyone else gets a frozen-chat hint, a disabled
     * field and a half-transparent send button.
     */
    private void updateFrozenUI() {
        if (!isAdded() || getView() == null) return;
        if (messageEt != null) {
            if (isChatFrozen && admin != 1) {
                messageEt.setHint("الدردشة مجمدة حالياً...");
                messageEt.setEnabled(false);
                if (sendBtn != null) { sendBtn.setEnabled(false); sendBtn.setAlpha(0.5f); }
            } else {
                messageEt.setHint("اكتب رسالتك هنا...");
                messageEt.setEnabled(true);
                if (sendBtn != null) { sendBtn.setEnabled(true); sendBtn.setAlpha(1.0f); }
            }
        }
    }

    /**
     * The fields start from the values last received, and the freeze switch updates its
     * description as it toggles. Saving writes both keys in one updateChildren call and does not
     * change local state directly.
     */
    private void showAdminSettingsDialog() {
        if (getContext() == null) return;
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_admin_settings);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        EditText etLimit = dialog.findViewById(R.id.editMessageLimit);
        SwitchMaterial switchFreeze = dialog.findViewById(R.id.switchFreezeChat);
        TextView freezeStatusDesc = dialog.findViewById(R.id.freezeStatusDesc);
        Button btnDeleteAllGlobal = dialog.findViewById(R.id.btnDeleteAllGlobal);
        Button btnFilterSettings = dialog.findViewById(R.id.btnFilterSettings);
        Button btnSave = dialog.findViewById(R.id.btnSaveSettings);
        Button btnCancel = dialog.findViewById(R.id.btnCancelSettings);

        if (etLimit != null) etLimit.setText(String.valueOf(messageLimit));
        if (switchFreeze != null) {
            switchFreeze.setChecked(isChatFrozen);
            if (freezeStatusDesc != null) freezeStatusDesc.setText(isChatFrozen ? "الدردشة مجمدة حالياً" : "الدردشة مفتوحة حالياً");
            switchFreeze.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (freezeStatusDesc != null) freezeStatusDesc.setText(isChecked ? "الدردشة مجمدة حالياً" : "الدردشة مفتوحة حالياً");
            });
        }

        if (btnFilterSettings != null) {
            btnFilterSettings.setOnClickListener(v -> {
                showFilterMainDialog();
                dialog.dismiss();
            });
        }

        if (btnDeleteAllGlobal != null) {
            btnDeleteAllGlobal.setOnClickListener(v -> {
                // The same three checks guard deleting and saving: no network, a limit reported by
                // FirebaseManager, and no server connection. Each stops with a toast and leaves
                // the dialog open.
                if (!isNetworkAvailable) { ToastHelper.show(getContext(), "لا يمكن الحذف بدون اتصال بالإنترنت"); return; }
                if (FirebaseManager.getInstance().isLimitExceeded()) { ToastHelper.show(getContext(), FirebaseManager.getInstance().getLastErrorMessage()); return; }
                if (!FirebaseManager.getInstance().isFirebaseConnected()) { ToastHelper.show(getContext(), "جاري الاتصال بالخادم... يرجى الانتظار"); return; }
                performMassCleanup();
                dialog.dismiss();
            });
        }

        if (btnSave != null) {
            btnSave.setOnClickListener(v -> {
                if (!isNetworkAvailable) { ToastHelper.show(getContext(), "لا يمكن الحفظ بدون اتصال بالإنترنت"); return; }
                if (FirebaseManager.getInstance().isLimitExceeded()) { ToastHelper.show(getContext(), FirebaseManager.getInstance().getLastErrorMessage()); return; }
                if (!FirebaseManager.getInstance().isFirebaseConnected()) { ToastHelper.show(getContext(), "جاري الاتصال بالخادم... يرجى الانتظار"); return; }
                String limitStr = etLimit.getText().toString();
                int newLimit;
                // An empty field saves 150. Text such as "abc" shows an error toast and keeps the
                // dialog open.
                try { newLimit = limitStr.isEmpty() ? 150 : Integer.parseInt(limitStr); }
                catch (NumberFormatException e) { ToastHelper.show(getContext(), "الرقم غير صالح"); return; }
                boolean newFrozen = switchFreeze.isChecked();
                Map<String, Object> settings = new HashMap<>();
                settings.put("messageLimit", newLimit);
                settings.put("chatFrozen", newFrozen);
                DatabaseReference ref = FirebaseManager.getInstance(requireContext()).getAdminSettingsRef();
                if (ref != null) {
                    ref.updateChildren(settings).addOnCompleteListener(task -> {
                        if (task.isSuccessful() && getContext() != null) ToastHelper.show(getContext(), "تم حفظ الإعدادات");
                    });
                }
                // Closes without waiting for the write, and the success toast appears later only
                // if the fragment still has a context.
                dialog.dismiss();
            });
        }
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The dialog stays open after each addition and clears its field, so several words can be
     * entered in a row.
     */
    private void showFilterMainDialog() {
        if (getContext() == null) return;
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chat_filter_main);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        EditText etNewWord = dialog.findViewById(R.id.etNewWordMain);
        Button btnAdd = dialog.findViewById(R.id.btnAddWordMain);
        Button btnView = dialog.findViewById(R.id.btnViewBlockedWords);
        Button btnClose = dialog.findViewById(R.id.btnCloseFilterMain);

        if (btnAdd != null) {
            btnAdd.setOnClickListener(v -> {
                String word = etNewWord.getText().toString().trim();
                if (!word.isEmpty()) {
                    addBlockedWord(word);
                    etNewWord.setText("");
                } else ToastHelper.show(getContext(), "أدخل كلمة أولاً");
            });
        }
        if (btnView != null) btnView.setOnClickListener(v -> { showFilterListDialog(); dialog.dismiss(); });
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Keeps its own listener on the blocked-words reference only while the dialog is open, and
     * removes it when the dialog is dismissed. The list starts from the lower-cased local copy,
     * then shows the stored values as received.
     */
    private void showFilterListDialog() {
        if (getContext() == null) return;
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chat_filter);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        ListView rvBlockedWords = dialog.findViewById(R.id.rvBlockedWords);
        Button btnCloseFilter = dialog.findViewById(R.id.btnCloseFilter);
        List<String> wordsList = new ArrayList<>(blockedWords);

        // This local adapter hides the MessageAdapter field of the same name inside the method.
        // Both the delete icon and a long press remove a word by its exact text.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), R.layout.item_blocked_word, R.id.tvBlockedWord, wordsList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tvWord = view.findViewById(R.id.tvBlockedWord);
                ImageView btnDelete = view.findViewById(R.id.btnDeleteWord);
                String word = wordsList.get(position);
                tvWord.setText(word);
                if (btnDelete != null) {
                    btnDelete.setOnClickListener(v -> deleteBlockedWord(word));
                }
                view.setOnLongClickListener(v -> { deleteBlockedWord(word); return true; });
                return view;
            }
        };
        if (rvBlockedWords != null) rvBlockedWords.setAdapter(adapter);

        // Closing returns to the main filter dialog rather than to the chat.
        if (btnCloseFilter != null) btnCloseFilter.setOnClickListener(v -> {
            showFilterMainDialog();
            dialog.dismiss();
        });

        DatabaseReference ref = FirebaseManager.getInstance(requireContext()).getBlockedWordsRef();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                wordsList.clear();
                for (DataSnapshot ds : snapshot.getChildren()) {
                    String w = ds.getValue(String.class);
                    if (w != null) wordsList.add(w);
                }
                adapter.notifyDataSetChanged();
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        };
        ref.addValueEventListener(listener);
        dialog.setOnDismissListener(d -> ref.removeEventListener(listener));
        dialog.show();
    }

    /**
     * push() stores each word under a new generated key, even when that word is already in the
     * list. The word is kept as typed, and only the local copy is lower-cased.
     */
    private void addBlockedWord(String word) {
        FirebaseManager.getInstance(requireContext()).getBlockedWordsRef().push().setValue(word).addOnCompleteListener(task -> {
            if (task.isSuccessful() && getContext() != null) ToastHelper.show(getContext(), "تمت إضافة الكلمة بنجاح");
        });
    }

    /**
     * Reads the list once and removes the first child whose value equals the word exactly. A word
     * stored twice needs two deletions.
     */
    private void deleteBlockedWord(String word) {
        DatabaseReference ref = FirebaseManager.getInstance(requireContext()).getBlockedWordsRef();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot ds : snapshot.getChildren()) {
                    String w = ds.getValue(String.class);
                    if (word.equals(w)) {
                        ds.getRef().removeValue().addOnCompleteListener(task -> {
                            if (task.isSuccessful() && getContext() != null) ToastHelper.show(getContext(), "تم حذف الكلمة");
                        });
                        break;
                    }
                }
            }
            @Override public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    /**
     * Removes the whole messages node in one call.
     */
    private void performMassCleanup() {
        DatabaseReference ref = FirebaseManager.getInstance(requireContext()).getMessagesRef();
        if (ref != null) {
            ref.removeValue().addOnCompleteListener(task -> {
                if (task.isSuccessful() && getContext() != null) ToastHelper.show(getContext(), "تم حذف كافة الرسائل بنجاح");
            });
        }
    }

    /**
     * Offline, the list stays readable while input, notices, settings button, spinner and empty
     * view are hidden. Online, the layout is rebuilt by setupUserState. The two methods call each
     * other only on opposite values of the flag, so they never loop.
     */
    private void updateNetworkUI() {
        if (!isAdded() || getView() == null) return;
        if (!isNetworkAvailable) {
            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            if (chatInputLayout != null) chatInputLayout.setVisibility(View.GONE);
            if (notLoggedLayout != null) notLoggedLayout.setVisibility(View.GONE);
            if (offlineMessageView != null) offlineMessageView.setVisibility(View.VISIBLE);
            if (adminSettingsBtnContainer != null) adminSettingsBtnContainer.setVisibility(View.GONE);
            if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
            if (emptyChatView != null) emptyChatView.setVisibility(View.GONE);
        } else {
            if (offlineMessageView != null) offlineMessageView.setVisibility(View.GONE);
            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            setupUserState();
        }
    }

    /**
     * Checks run in order: device network, server connection, views, non-empty text and a real
     * user, sender level, blocked words, then a send already in flight. Empty text and a missing
     * user return without a message.
     */
    private void sendMessage() {
        if (!isNetworkAvailable) {
            if (getContext() != null) ToastHelper.show(getContext(), "لا يوجد اتصال بالإنترنت. الرجاء المحاولة لاحقاً.");
            return;
        }
        if (!FirebaseManager.getInstance().isFirebaseConnected()) {
            if (getContext() != null) ToastHelper.show(getContext(), "جاري الاتصال بالخادم... يرجى الانتظار");
            return;
        }
        if (messageEt == null || sendBtn == null) return;

        String textMessage = messageEt.getText().toString().trim();
        if (textMessage.isEmpty() || "Null".equals(username) || username.isEmpty()) return;

        if (admin != 1 && admin != 2) {
            ToastHelper.show(getContext(), "المراسلة متاحة للإداريين والمميزين فقط");
            return;
        }

        if (containsBlockedWord(textMessage)) {
            if (getContext() != null) ToastHelper.show(getContext(), "تعذر إرسال الرسالة: تحتوي على كلمات محظورة.");
            return;
        }

        if (isSending) return;
        performSendMessage(textMessage);
    }

    private void performSendMessage(String text) {
        isSending = true;
        // Copies the selections first, because cancelReply and cancelNewsMention below clear the
        // fields before the send finishes.
        final String replyId = selectedReplyId;
        final String replyText = selectedReplyText;
        final String replySender = selectedReplySender;
        final String replyUsername = selectedReplyUsername;
        final String newsId = selectedNewsId;
        final String newsTitle = selectedNewsTitle;
        final String newsImg = selectedNewsImg;
        final String newsDesc = selectedNewsDescription;
        final String newsLink = selectedNewsLink;

        // Replies and news shares are logged with message_type "bonus", and plain texts with
        // "normal".
        final boolean isBonusAction = (replyId != null || newsId != null);

        messageEt.setText("");
        cancelReply();
        cancelNewsMention();
        performHapticFeedback();

        // The ID is the current time in milliseconds as text. processMessageBatch updates a listed
        // message whose ID matches an incoming one, so an incoming copy that carries this ID
        // confirms this entry instead of adding a second one.
        final String tempId = String.valueOf(System.currentTimeMillis());
        MessageModel optimisticMsg = new MessageModel(tempId, text, System.currentTimeMillis(), username, myname, gender, admin,
                replyId, replyText, replySender, replyUsername);
        optimisticMsg.setSending(true);
        if (newsId != null) {
            optimisticMsg.setNewsId(newsId); optimisticMsg.setNewsTitle(newsTitle);
            optimisticMsg.setNewsImg(newsImg); optimisticMsg.setNewsDescription(newsDesc); optimisticMsg.setNewsLink(newsLink);
        }

        if (isAdded()) {
            getActivity().runOnUiThread(() -> {
                // Appended at the end rather than inserted by time. Its time is the current
                // moment, so it normally belongs last anyway.
                messageList.add(optimisticMsg);
                if (adapter != null) {
                    adapter.notifyItemInserted(messageList.size() - 1);
                    scrollToBottom();
                }
                updateEmptyViewVisibility();
            });
        }

        if (syncManager != null) {
            syncManager.sendMessage(username, text, myname, gender, admin, replyId, replyText, replySender, replyUsername,
                    newsId, newsTitle, newsImg, newsDesc, newsLink, tempId,
                    new RealtimeSyncManager.ModifyCallback() {
                        // Only frees the send guard and logs the event. The pending mark on the
                        // local copy is cleared when the matching message arrives in a batch.
                        @Override public void onSuccess() {
                            isSending = false;
                            if (isAdded()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("username", username);
                                bundle.putString("message_type", isBonusAction ? "bonus" : "normal");
                                mFirebaseAnalytics.logEvent("send_chat_message", bundle);
                            }
                        }
                        // Removes the local copy, puts the text back into the input and shows the
                        // error, all on the main thread.
                        @Override public void onError(String error) {
                            if (isAdded() && getActivity() != null) {
                                getActivity().runOnUiThread(() -> {
                                    for(int i = 0; i < messageList.size(); i++) {
                                        if (tempId != null && tempId.equals(messageList.get(i).getMessageId())) {
                                            messageList.remove(i);
                                            if (adapter != null) adapter.notifyItemRemoved(i);
                                            break;
                                        }
                                    }
                                    updateEmptyViewVisibility();
                                    messageEt.setText(text);
                                    ToastHelper.show(getContext(), error);
                                    isSending = false;
                                });
                            }
                        }
                    }
            );
        } else {
            isSending = false;
            if (isAdded()) {
                getActivity().runOnUiThread(() -> {
                    for(int i = 0; i < messageList.size(); i++) {
                        if (tempId != null && tempId.equals(messageList.get(i).getMessageId())) {
                            messageList.remove(i);
                            if (adapter != null) adapter.notifyItemRemoved(i);
                            break;
                        }
                    }
                    updateEmptyViewVisibility();
                });
            }
        }
    }

    /**
     * Starts the sync only once per view.
     */
    private void loadMessages() {
        if (!isSyncInitialized) initializeRealtimeSync();
    }

    public void forceRefresh() {
        if (isAdded()) restartMessagesListener();
    }

    /**
     * Any earlier manager is cleaned up before a new one is built, and the adapter receives the
     * same instance. If no message arrives within 3 seconds, the timeout hides the spinner and
     * sets initialDataLoaded, so an empty chat can show its placeholder.
     */
    private void initializeRealtimeSync() {
        if (syncManager != null) syncManager.cleanup();
        syncManager = new RealtimeSyncManager(requireContext(), new RealtimeSyncManager.SyncListener() {
            @Override public void onMessageAdded(MessageModel message) { handleMessageAdded(message); }
            @Override public void onMessageModified(MessageModel message) { handleMessageModified(message); }
            @Override public void onMessageDeleted(String messageId, String username) { handleMessageDeleted(messageId); }
            @Override
            public void onSyncError(String error) {
                if (isAdded() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
                        updateEmptyViewVisibility();
                    });
                }
            }
        });
        if (adapter != null) adapter.setSyncManager(syncManager);
        isSyncInitialized = true;

        mainHandler.postDelayed(() -> {
            if (!isAdded()) return;
            if (loadingContainer != null && loadingContainer.getVisibility() == View.VISIBLE) {
                loadingContainer.setVisibility(View.GONE);
                initialDataLoaded = true;
                updateEmptyViewVisibility();
            }
        }, 3000);
    }

    /**
     * Each arrival restarts a 100 ms timer. A burst of 150 messages arriving 5 ms apart is
     * therefore merged in one batch about 100 ms after the last one.
     */
    private void handleMessageAdded(MessageModel message) {
        if (!isAdded()) return;
        synchronized (pendingBatchMessages) { pendingBatchMessages.add(message); }
        mainHandler.removeCallbacks(processBatchRunnable);
        mainHandler.postDelayed(processBatchRunnable, 100);
    }

    /**
     * Takes and clears the queue under its lock, then does all list work on the main thread.
     */
    private void processMessageBatch() {
        List<MessageModel> batch;
        synchronized (pendingBatchMessages) {
            batch = new ArrayList<>(pendingBatchMessages);
            pendingBatchMessages.clear();
        }
        if (batch.isEmpty() || !isAdded()) return;

        getActivity().runOnUiThread(() -> {
            boolean hasNewMessages = false;
            int unreadReceivedCount = 0; // عداد الرسائل الواردة الجديدة

            for (MessageModel m : batch) {
                boolean updatedExisting = false;
                for (int j = 0; j < messageList.size(); j++) {
                    MessageModel existing = messageList.get(j);
                    // A message whose ID is already listed, for example the local copy of a sent
                    // message, is updated in place: its pending mark is cleared and its time and
                    // text are refreshed.
                    if (existing.getMessageId() != null && existing.getMessageId().equals(m.getMessageId())) {
                        existing.setSending(false); existing.setTime(m.getTime()); existing.setText(m.getText());
                        if (adapter != null) adapter.notifyItemChanged(j);
                        updatedExisting = true;
                        break;
                    }
                }

                if (!updatedExisting) {
                    // binarySearch returns minus the insertion point minus one when no equal time
                    // is found. For times 10, 20 and 30, a new time of 25 gives -3, so the message
                    // goes in at position 2. An equal time puts it next to the match.
                    int insertPos = Collections.binarySearch(messageList, m, (m1, m2) -> Long.compare(getTimeInMillis(m1), getTimeInMillis(m2)));
                    if (insertPos < 0) insertPos = -insertPos - 1;
                    messageList.add(insertPos, m);
                    if (adapter != null) adapter.notifyItemInserted(insertPos);

                    // حساب الرسائل الجديدة التي لم تأت منك
                    if (username != null && !username.equals(m.getUsername())) {
                        unreadReceivedCount++;
                    }

                    checkForMentions(m);
                    hasNewMessages = true;
                }
            }

            // The first batch ends the loading state. initialDataLoaded is already true by the
            // counting step below, so even the first batch is counted when the user is not at the
            // bottom.
            if (loadingContainer != null && loadingContainer.getVisibility() == View.VISIBLE) {
                loadingContainer.setVisibility(View.GONE); initialDataLoaded = true;
                if (isUserAtBottom) scrollToBottom();
            }

            if (hasNewMessages) {
                updateEmptyViewVisibility();

                // زيادة عداد الرسائل الجديدة
                if (initialDataLoaded && !isUserAtBottom) {
                    newMessageCount += unreadReceivedCount;
                    updateNewMessagesBadge();
                }

                // At the bottom the list follows the new messages, and the counter and badge are
                // cleared.
                if (isUserAtBottom) {
                    scrollToBottom();
                    newMessageCount = 0; // Reset if at bottom
                    if (newMessagesBadge != null) newMessagesBadge.setVisibility(View.GONE);
                }
                enforceLimit();
            }

            // Requests the admin level of each sender the adapter has not looked up yet, including
            // senders of updated messages.
            for (MessageModel m : batch) {
                String userToFetch = m.getUsername();
                if (adapter != null && userToFetch != null && !adapter.getUserAdminMap().containsKey(userToFetch)) {
                    adapter.fetchAdminLevelForUser(userToFetch);
                }
            }
            // The message a caller asked to scroll to may have arrived in this batch.
            tryToScrollToPendingMessage();
        });
    }

    /**
     * Replaces the whole object at its position. An ID not yet listed is sent through the normal
     * add path, so it joins the next batch.
     */
    private void handleMessageModified(MessageModel message) {
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            boolean found = false;
            for (int i = 0; i < messageList.size(); i++) {
                MessageModel msg = messageList.get(i);
                if (msg.getMessageId() != null && msg.getMessageId().equals(message.getMessageId())) {
                    messageList.set(i, message);
                    if (adapter != null) adapter.notifyItemChanged(i);
                    found = true;
                    break;
                }
            }
            if (!found) handleMessageAdded(message);
        });
    }

    /**
     * Removes only the first entry with that ID, and an unknown ID changes nothing.
     */
    private void handleMessageDeleted(String messageId) {
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).getMessageId() != null && messageList.get(i).getMessageId().equals(messageId)) {
                    messageList.remove(i);
                    if (adapter != null) adapter.notifyItemRemoved(i);
                    updateEmptyViewVisibility();
                    break;
                }
            }
        });
    }

    /**
     * Hidden while loading or while any message is listed.
     */
    private void updateEmptyViewVisibility() {
        if (emptyChatView != null && isAdded()) {
            if (initialDataLoaded && messageList.isEmpty()) emptyChatView.setVisibility(View.VISIBLE);
            else emptyChatView.setVisibility(View.GONE);
        }
    }

    /**
     * Scrolls to and highlights the first message with the ID. An absent ID does nothing.
     */
    private void scrollToMessage(String messageId) {
        if (messageId == null || adapter == null) return;
        int position = -1;
        for (int i = 0; i < messageList.size(); i++) {
            if (messageId.equals(messageList.get(i).getMessageId())) { position = i; break; }
        }
        if (position != -1) {
            customSmoothScrollToPosition(position);
            adapter.highlightMessageFromFragment(position);
        }
    }

    /**
     * A mention is a reply addressed to this user's username from a different user that is not
     * saved as read. The contains check keeps a message delivered twice from being counted twice.
     */
    private void checkForMentions(MessageModel message) {
        if (message.hasReply() && username.equals(message.getReplyToUsername()) && !username.equals(message.getUsername())) {
            Set<String> readIds = getReadMentionIds();
            if (!readIds.contains(message.getMessageId())) {
                if (!unreadMentionIds.contains(message.getMessageId())) {
                    unreadMentionIds.add(message.getMessageId());
                    updateMentionFabUI();
                }
            }
        }
    }

    /**
     * Rebuilding the sync also posts the 3-second loading timeout again.
     */
    private void restartMessagesListener() {
        if (syncManager != null) syncManager.cleanup();
        initializeRealtimeSync();
    }

    /**
     * Uses the time when it is a Long. Otherwise it parses the message ID as milliseconds, which
     * matches the IDs given to local copies. Failing both, it returns 0 and the message sorts
     * before every timed one.
     */
    private long getTimeInMillis(MessageModel m) {
        Object timeObj = m.getTime();
        if (timeObj instanceof Long) return (long) timeObj;
        try { return Long.parseLong(m.getMessageId()); } catch (Exception e) { return 0; }
    }

    /**
     * Trims oldest first, only when the list is more than 20 over the limit, and cuts it down to
     * exactly the limit. With a limit of 150, 171 messages lose 21, while 170 are left alone. The
     * count is taken again on the main thread at removal time.
     */
    private void enforceLimit() {
        if (isEnforcingLimit) return;
        if (messageList.size() > messageLimit + 20) {
            processingExecutor.execute(() -> {
                isEnforcingLimit = true;
                if (!isAdded() || getActivity() == null) { isEnforcingLimit = false; return; }
                getActivity().runOnUiThread(() -> {
                    int toRemove = messageList.size() - messageLimit;
                    if (toRemove > 0) {
                        for(int i = 0; i < toRemove; i++) messageList.remove(0);
                        if (adapter != null) adapter.notifyItemRangeRemoved(0, toRemove);
                    }
                    isEnforcingLimit = false;
                });
            });
        }
    }

    /**
     * Lower-cases each word on the executor and swaps the whole list on the main thread, so
     * containsBlockedWord never sees half a list.
     */
    private void setupBlockedWords() {
        DatabaseReference ref = FirebaseManager.getInstance(requireContext()).getBlockedWordsRef();
        if (ref == null) return;
        blockedWordsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                processingExecutor.execute(() -> {
                    List<String> newWords = new ArrayList<>();
                    for (DataSnapshot s : snapshot.getChildren()) {
                        String w = s.getValue(String.class);
                        if (w != null) newWords.add(w.toLowerCase());
                    }
                    if (!isAdded() || getActivity() == null) return;
                    getActivity().runOnUiThread(() -> { blockedWords.clear(); blockedWords.addAll(newWords); });
                });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        };
        ref.addValueEventListener(blockedWordsListener);
    }

    /**
     * Reads users once, then messages once, and deletes each direct child of messages whose key
     * has no child of the same name under users. The deletions are issued from the executor and
     * finish in the background.
     */
    private void cleanupOrphanedMessages() {
        DatabaseReference usersRef = FirebaseManager.getInstance(requireContext()).getUsersRef();
        usersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot usersSnapshot) {
                // The member may have left the chat before the snapshots arrive.
                if (!isAdded()) return;
                DatabaseReference msgRef = FirebaseManager.getInstance(requireContext()).getMessagesRef();
                if (msgRef == null) return;
                msgRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot msgSnapshot) {
                        if (!isAdded()) return;
                        processingExecutor.execute(() -> {
                            for (DataSnapshot msg : msgSnapshot.getChildren()) {
                                String uid = msg.getKey();
                                if (uid != null && !usersSnapshot.hasChild(uid)) msgRef.child(uid).removeValue();
                            }
                        });
                    }
                    @Override public void onCancelled(@NonNull DatabaseError error) { }
                });
            }
            @Override public void onCancelled(@NonNull DatabaseError error) { }
        });
    }

    /**
     * The settings button depends only on a valid user with admin 1. Offline state takes over the
     * layout. After that the checks run in order: admin 3 shows the ban notice even without a
     * valid user, then a missing user gets the login button, then admin 0 gets the notice alone.
     * Any other level, such as 1 or 2, gets the input.
     */
    private void setupUserState() {
        if (getView() == null) return;
        TextView errMsg = getView().findViewById(R.id.textViewErrorMessage);
        boolean hasValidUser = (username != null && !username.isEmpty() && !"Null".equals(username));

        if (adminSettingsBtnContainer != null) adminSettingsBtnContainer.setVisibility(hasValidUser && admin == 1 ? View.VISIBLE : View.GONE);

        if (!isNetworkAvailable) { updateNetworkUI(); return; }

        if (admin == 3) {
            if (notLoggedLayout != null) notLoggedLayout.setVisibility(View.VISIBLE);
            if (chatInputLayout != null) chatInputLayout.setVisibility(View.GONE);
            if(recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            if (errMsg != null) errMsg.setText("لا يمكنك استخدام الدردشة بسبب حظرك");
            if (btnGoToLogin != null) btnGoToLogin.setVisibility(View.GONE);
            updateEmptyViewVisibility();
        } else if (!hasValidUser) {
            if (notLoggedLayout != null) notLoggedLayout.setVisibility(View.VISIBLE);
            if (chatInputLayout != null) chatInputLayout.setVisibility(View.GONE);
            if(recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            if (errMsg != null) errMsg.setText("الدردشة مسموحة فقط للعضوية المميزة والإدارة");
            if (btnGoToLogin != null) btnGoToLogin.setVisibility(View.VISIBLE);
            updateEmptyViewVisibility();
        } else if (admin == 0) {
            if (notLoggedLayout != null) notLoggedLayout.setVisibility(View.VISIBLE);
            if (chatInputLayout != null) chatInputLayout.setVisibility(View.GONE);
            if(recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            if (errMsg != null) errMsg.setText("الدردشة مسموحة فقط للعضوية المميزة والإدارة");
            if (btnGoToLogin != null) btnGoToLogin.setVisibility(View.GONE);
            updateEmptyViewVisibility();
        } else {
            if (notLoggedLayout != null) notLoggedLayout.setVisibility(View.GONE);
            if (chatInputLayout != null) chatInputLayout.setVisibility(View.VISIBLE);
            if(recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            updateFrozenUI();
            updateEmptyViewVisibility();
        }
    }

    /**
     * Detaches everything onCreateView attached and resets isSyncInitialized so a rebuilt view
     * starts a new sync. Clearing mainHandler drops a waiting batch and the loading timeout.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try { InternetManager.getInstance(requireContext()).removeListener(this); } catch (Exception e) { Log.w(TAG, "Failed to remove InternetManager listener", e); }
        if (syncManager != null) syncManager.cleanup();
        isSyncInitialized = false;
        FirebaseManager.getInstance().removeConnectionStatusListener(this);

        DatabaseReference ref = FirebaseManager.getInstance(requireContext()).getAdminSettingsRef();
        if (ref != null && adminSettingsListener != null) ref.removeEventListener(adminSettingsListener);
        DatabaseReference wordsRef = FirebaseManager.getInstance(requireContext()).getBlockedWordsRef();
        if (wordsRef != null && blockedWordsListener != null) wordsRef.removeEventListener(blockedWordsListener);

        if (adapter != null) adapter.clearUserAdminListeners();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor outlives a rebuilt view, as the fragment does.
        processingExecutor.shutdown();
    }

    /**
     * Matches substrings without regard to case: with "cat" blocked, "Concatenate" is rejected
     * too.
     */
    private boolean containsBlockedWord(String msg) {
        String lowerMsg = msg.toLowerCase();
        for (String b : blockedWords) if (lowerMsg.contains(b)) return true;
        return false;
    }

    /**
     * Scrolls only when there is at least one row, to the adapter's last position.
     */
    private void scrollToBottom() {
        if (adapter != null && adapter.getItemCount() > 0) {
            if (recyclerView != null) customSmoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Tried at once while attached. Otherwise onResume and each incoming batch try again until the
     * message is found.
     */
    public void setPendingScrollMessageId(String messageId) {
        this.pendingScrollMessageId = messageId;
        if (isAdded()) tryToScrollToPendingMessage();
    }

    /**
     * The ID stays set until its message is listed. Once found, the mention is saved as read, and
     * after a 600 ms delay the list scrolls to it and highlights it. unreadMentionIds is then
     * rebuilt in list order from the saved read set.
     */
    private void tryToScrollToPendingMessage() {
        if (pendingScrollMessageId == null || messageList.isEmpty() || adapter == null || recyclerView == null) return;

        int targetPosition = -1;
        for (int i = 0; i < messageList.size(); i++) {
            if (pendingScrollMessageId.equals(messageList.get(i).getMessageId())) { targetPosition = i; break; }
        }

        if (targetPosition != -1) {
            final int pos = targetPosition;
            markMentionAsRead(pendingScrollMessageId);

            recyclerView.postDelayed(() -> {
                if (!isAdded()) return;
                customSmoothScrollToPosition(pos);
                adapter.highlightMessageFromFragment(pos);

                // A copy taken here: the main thread adds and trims the list meanwhile.
                List<MessageModel> messages = new ArrayList<>(messageList);
                processingExecutor.execute(() -> {
                    Set<String> readIds = getReadMentionIds();
                    List<String> stillUnread = new ArrayList<>();
                    for(int i=0; i<messages.size(); i++) {
                        MessageModel m = messages.get(i);
                        if (m.hasReply() && username.equals(m.getReplyToUsername()) && !username.equals(m.getUsername())) {
                            if (!readIds.contains(m.getMessageId())) stillUnread.add(m.getMessageId());
                        }
                    }
                    if (isAdded() && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            unreadMentionIds.clear(); unreadMentionIds.addAll(stillUnread); updateMentionFabUI();
                        });
                    }
                });
            }, 600);
            pendingScrollMessageId = null;
        }
    }

    /**
     * Reads LoginPrefs again, which may have changed while another screen was shown, then
     * reapplies the layout and network state and retries a pending scroll. If the network state
     * cannot be read, the screen is treated as offline.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isAdded() || getView() == null) return;
        loadUserData();
        setupUserState();
        try {
            boolean isConnected = InternetManager.getInstance(requireContext()).isConnected();
            onNetworkStateChanged(isConnected);
        } catch (Exception e) {
            Log.w(TAG, "Unable to get network state from InternetManager", e);
            onNetworkStateChanged(false);
        }
        tryToScrollToPendingMessage();
    }
}
