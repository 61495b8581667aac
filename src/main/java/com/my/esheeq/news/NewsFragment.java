/*
 * Shows the items under the "app_news" database path in a pull-to-refresh list and switches
 * between an offline layout, a loading view and an empty view. When the view is created, it
 * registers with InternetManager for connectivity changes. With no saved login it loads news
 * straight away. Otherwise it first subscribes to the user's record and loads once that record
 * arrives or fails. Each load parses the snapshot on a single background thread and swaps the
 * result into newsList on the UI thread, with isDataLoading dropping callbacks that arrive outside
 * a load. onDestroyView removes the network and user listeners; onDestroy shuts the executor and
 * stops the news listener.
 */
package com.my.esheeq.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.my.esheeq.R;
import com.my.esheeq.adapter.NewsAdapter;
import com.my.esheeq.model.NewsModel;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsFragment extends Fragment implements InternetManager.NetworkStateListener {
    private static final String TAG = "NewsFragment";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private NewsAdapter adapter;
    /**
     * Handed to NewsAdapter at creation and never reassigned; it is only cleared and refilled in
     * place on the UI thread, followed by notifyDataSetChanged.
     */
    private final List<NewsModel> newsList = new ArrayList<>();
    private View offlineLayout, emptyNewsLayout, loadingContainer;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Starts as true but is overwritten from InternetManager in onCreateView before updateUI first
     * reads it.
     */
    private boolean isNetworkAvailable = true;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // متغيرات التحميل ومراقبة المستخدم
    private ExecutorService newsExecutor;
    /**
     * Set true at the start of each load and cleared by the first snapshot, by an error or by
     * onDestroyView, so only one snapshot is processed per load.
     */
    private boolean isDataLoading = false;
    private ValueEventListener userMonitoringListener;
    /**
     * "Null" is the sentinel for no logged-in user, matching the default read from LoginPrefs.
     */
    private String currentUsername = "Null";
    private int currentUserAdmin = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        recyclerView = view.findViewById(R.id.newsRecyclerView);
        swipeRefresh = view.findViewById(R.id.swipeRefreshNews);
        offlineLayout = view.findViewById(R.id.offlineLayoutNews);
        emptyNewsLayout = view.findViewById(R.id.emptyNewsLayout);
        loadingContainer = view.findViewById(R.id.news_loading_container);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The adapter exists only if the RecyclerView was found, which is why later code
            // null-checks it.
            adapter = new NewsAdapter(newsList, getContext());
            recyclerView.setAdapter(adapter);
        }

        // إنشاء خيط الخلفية لمعالجة الأخبار
        if (newsExecutor == null || newsExecutor.isShutdown()) {
            // Reused when the view is recreated; a new executor is made only on first creation or
            // after onDestroy has shut the old one down.
            newsExecutor = Executors.newSingleThreadExecutor();
        }

        setupRefresh();
        InternetManager.getInstance().addListener(this);
        // The listener reacts only to changes, so the current state is read once here to seed the
        // flag before updateUI uses it.
        isNetworkAvailable = InternetManager.getInstance().isConnected();

        updateUI();
        checkLoginAndMonitor(); // تشغيل المراقبة الذكية

        return view;
    }

    private void checkLoginAndMonitor() {
        if (getContext() == null) return;
        SharedPreferences userPref = getContext().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
        currentUsername = userPref.getString("username", "Null");
        currentUserAdmin = userPref.getInt("admin", 0);

        // An empty or "Null" username skips user monitoring and loads news directly.
        if ("Null".equals(currentUsername) || currentUsername.isEmpty()) {
            loadNewsData();
        } else {
            startUserMonitoring();
        }
    }

    private void startUserMonitoring() {
        // Allows one subscription at a time; onDestroyView clears the field so a recreated view
        // can subscribe again.
        if (userMonitoringListener != null) return;
        userMonitoringListener = FirebaseManager.getInstance(requireContext())
                .listenToData("users/" + currentUsername, new FirebaseManager.OnDataChangeListener() {
                    @Override
                    public void onDataChanged(DataSnapshot snapshot) {
                        if (!isAdded()) return;
                        if (snapshot == null) {
                            return;
                        }
                        // Reset before parsing so a missing or non-numeric admin value leaves 0;
                        // Firebase returns whole numbers as Long, and the Integer branch covers
                        // other number boxing.
                        currentUserAdmin = 0;
                        try {
                            Object obj = snapshot.child("admin").getValue();
                            if (obj instanceof Long)
                                currentUserAdmin = ((Long) obj).intValue();
                            else if (obj instanceof Integer)
                                currentUserAdmin = (Integer) obj;
                        } catch (Exception ignored) {}
                        // Posted to the main thread and gated on an empty list, so later changes
                        // to the user record do not reload a list that is already filled.
                        mainHandler.post(() -> {
                            if (newsList.isEmpty() && isNetworkAvailable)
                                loadNewsData();
                        });
                    }

                    // Without the member's record the news still load.
                    @Override
                    public void onError(DatabaseError error) {
                        if (isAdded() && newsList.isEmpty() && isNetworkAvailable) loadNewsData();
                    }
                });
    }

    private void setupRefresh() {
        if (swipeRefresh != null) {
            swipeRefresh.setProgressBackgroundColorSchemeColor(Color.BLACK);
            swipeRefresh.setColorSchemeResources(R.color.red);
            // A pull starts a load and logs a refresh_news analytics event tagged with the current
            // username.
            swipeRefresh.setOnRefreshListener(() -> {
                loadNewsData();
                Bundle params = new Bundle();
                params.putString("username", currentUsername);
                mFirebaseAnalytics.logEvent("refresh_news", params);
            });
        }
    }

    /**
     * Forwards to onNetworkStateChanged so both callback names share one handler.
     */
    public void onNetworkStatusChanged(boolean isAvailable) {
        onNetworkStateChanged(isAvailable);
    }

    @Override
    public void onNetworkStateChanged(boolean isAvailable) {
        // Acts only on a real change, so repeated reports of the same state do nothing.
        if (this.isNetworkAvailable != isAvailable) {
            this.isNetworkAvailable = isAvailable;
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    updateUI();
                    // Coming back online with nothing shown triggers a load automatically.
                    if (isAvailable && newsList.isEmpty()) {
                        loadNewsData();
                    }
                });
            }
        }
    }

    private void updateUI() {
        if (offlineLayout != null) {
            // The offline layout and the list are shown in opposite states, and going offline also
            // stops any refresh spinner.
            offlineLayout.setVisibility(isNetworkAvailable ? View.GONE : View.VISIBLE);
        }
        if (swipeRefresh != null) {
            swipeRefresh.setVisibility(isNetworkAvailable ? View.VISIBLE : View.GONE);
            if (!isNetworkAvailable) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    private void loadNewsData() {
        // Checks InternetManager directly instead of isNetworkAvailable, so a load is skipped
        // whenever the manager reports no connection.
        if (!InternetManager.getInstance().isConnected()) return;

        // The first load with an empty list shows the full loading container; once items are
        // shown, only the refresh spinner runs.
        if (newsList.isEmpty() && loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }

        isDataLoading = true;
        FirebaseManager.getInstance().listenToData("app_news", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                // Snapshots arriving after the first one, for example a later database change, are
                // ignored until the next load sets the flag again.
                if (!isDataLoading)
                    return;
                isDataLoading = false;

                if (newsExecutor != null && !newsExecutor.isShutdown()) {
                    newsExecutor.execute(() -> {
                        final List<NewsModel> tempList = new ArrayList<>();
                        if (snapshot.exists()) {
                            for (DataSnapshot d : snapshot.getChildren()) {
                                try {
                                    // Each child is converted on its own, and a child that fails
                                    // to convert is skipped, so one malformed entry does not drop
                                    // the whole list.
                                    NewsModel item = d.getValue(NewsModel.class);
                                    if (item != null) {
                                        // The database key becomes the item's id, and inserting at
                                        // index 0 reverses snapshot order: children k1, k2, k3 end
                                        // up as k3, k2, k1.
                                        item.setId(d.getKey());
                                        // إضافة الخبر في أعلى القائمة (ترتيب عكسي)
                                        tempList.add(0, item);
                                    }
                                } catch (Exception ignored) {}
                            }
                        }

                        // If the fragment has no activity by now, the parsed list is discarded.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // Checked again on the UI thread because the fragment can be
                                // detached between the background parse and this callback.
                                if (!isAdded())
                                    return;
                                // مسح الأخبار القديمة وإضافة الجديدة
                                newsList.clear();
                                newsList.addAll(tempList);
                                if (emptyNewsLayout != null) {
                                    // The empty view appears only after a completed load that
                                    // produced zero items, not while loading or offline.
                                    emptyNewsLayout.setVisibility(newsList.isEmpty() ? View.VISIBLE : View.GONE);
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                if (swipeRefresh != null)
                                    swipeRefresh.setRefreshing(false);
                                if (loadingContainer != null)
                                    loadingContainer.setVisibility(View.GONE);
                            });
                        }
                    });
                }
            }

            @Override
            public void onError(DatabaseError error) {
                // On error the current list is kept as it is; only the loading indicators are
                // cleared.
                isDataLoading = false;
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
                if (loadingContainer != null)
                    loadingContainer.setVisibility(View.GONE);
            }
        });
    }

    // دالة جاهزة للاستخدام من الخارج عند الحاجة
    public void forceRefresh() {
        // Does nothing when the fragment is not attached; otherwise it follows the same
        // connectivity check as any load.
        if (isAdded())
            loadNewsData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag makes a snapshot still in flight drop itself instead of touching views
        // that no longer exist.
        isDataLoading = false;
        // Drops any pending user-record callback that would otherwise call loadNewsData after the
        // view is gone.
        mainHandler.removeCallbacksAndMessages(null);
        InternetManager.getInstance().removeListener(this);
        if (userMonitoringListener != null) {
            // Uses the same path as the subscription; currentUsername is only reassigned in
            // checkLoginAndMonitor, and no new subscription is made while this listener is still
            // set.
            FirebaseManager.getInstance(requireContext()).removeDataListener("users/" + currentUsername,
                    userMonitoringListener);
            userMonitoringListener = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // إيقاف خيط الخلفية
        if (newsExecutor != null && !newsExecutor.isShutdown()) {
            // The executor is shut here rather than in onDestroyView because recreated views reuse
            // it.
            newsExecutor.shutdown();
        }
        // Stops the listener that loadNewsData registers on "app_news".
        FirebaseManager.getInstance().stopListening("app_news");
    }
}
