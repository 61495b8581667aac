/*
 * Shows a website inside a WebView, taking its address from a Firebase setting and a second "ads"
 * address from another setting. Links on either site's host stay in the WebView. Video file links
 * go to a download path that needs storage permission, and links to other hosts open externally
 * only when tapped on an ads page. The flags hasError, isWebViewLoading and isNetworkAvailable are
 * written by page callbacks and the InternetManager listener, and they decide when the loading
 * overlay hides, when a reload runs after reconnecting, and what isWebViewActive reports. Login
 * data in LoginPrefs drives a banned overlay and gates sharing and downloads.
 */
package com.my.esheeq.home;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.my.esheeq.MainActivity;
import com.my.esheeq.R;
import com.my.esheeq.chat.ChatFragment;
import com.my.esheeq.utils.DownloadHelper;
import com.my.esheeq.utils.FirebaseManager;
import com.my.esheeq.utils.InternetManager;
import com.my.esheeq.utils.ToastHelper;

/**
 * Implements NetworkStateListener so InternetManager can push connectivity changes; it is
 * registered in onViewCreated and removed in onDestroyView.
 */
public class HomeFragment extends Fragment implements InternetManager.NetworkStateListener {

    // --- UI Elements ---
    private WebView webView;
    private ConstraintLayout loadingLayout;
    private ProgressBar horizontalProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageView backButton;
    private ImageView sharePageButton;
    
    // --- Overlays ---
    private FrameLayout fullscreenContainer;
    private View offlineOverlay;
    private View notLoggedLayout;
    private TextView notLoggedTitle;
    private TextView notLoggedDesc;
    private MaterialButton btnGoToLoginHome;

    // --- WebView Logic ---
    private String originalUrl = "";
    /**
     * Ads site address after the http-to-https rewrite; only its host, kept in adsHost, is read by
     * the navigation rules.
     */
    private String adsWebsiteUrl = ""; 
    /**
     * Host of the main site, matched by handleUrl to keep navigation in the WebView; set both by
     * the Firebase listener and by loadUrl.
     */
    private String mainHost = ""; 
    /**
     * Host of the ads site; pages on it may open foreign links externally, and links to it stay in
     * the WebView.
     */
    private String adsHost = "";  
    private String currentActiveHost = "";

    // --- State ---
    private boolean isNetworkAvailable = true;
    /**
     * True from onPageStarted of a real page until onPageFinished or the 20 second timeout clears
     * it.
     */
    private boolean isWebViewLoading = false;
    /**
     * Marks a failed main-frame load or an offline attempt; a reconnect reloads only while it is
     * set, and it keeps the spinner up while offline.
     */
    private boolean hasError = false;
    
    /**
     * Main-thread handler that runs posted UI updates and holds the pending loading timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // User Info
    private String currentUsername = "Null";
    /**
     * Admin value from LoginPrefs; 3 is the value the code treats as banned.
     */
    private int currentAdminStatus = 0;
    /**
     * Time of the last external launch, used to drop repeated launches within 1500 ms.
     */
    private long lastIntentTime = 0;

    /**
     * Non-null only while a fullscreen video view is shown; back handling checks it before WebView
     * history.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Fallback that hides the loading overlay when onPageFinished never arrives; onPageStarted
     * schedules it 20 seconds out and onPageFinished cancels it.
     */
    private final Runnable loadingTimeoutRunnable = () -> {
        if (isAdded()) {
            showLoading(false);
            isWebViewLoading = false;
        }
    };

    /**
     * URL and title saved while the permission prompt is open, then used and cleared by the
     * launcher callback.
     */
    private String pendingDownloadUrl;
    private String pendingDownloadTitle;

    // --- Download Features ---
    private final ActivityResultLauncher<String[]> storagePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // Only the single permission requested for the running API level is checked,
                // matching the array built in checkDownloadPermissionAndStart, so the initial true
                // is always overwritten.
                boolean allGranted = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    allGranted = Boolean.TRUE.equals(result.get(android.Manifest.permission.READ_MEDIA_VIDEO));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    allGranted = Boolean.TRUE.equals(result.get(android.Manifest.permission.READ_EXTERNAL_STORAGE));
                } else {
                    allGranted = Boolean.TRUE.equals(result.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
                }

                if (allGranted) {
                    // Null when no download is waiting, in which case a granted result starts
                    // nothing.
                    if (pendingDownloadUrl != null) {
                        DownloadHelper.getInstance().startDownload(requireContext(), pendingDownloadUrl, pendingDownloadTitle);
                    }
                } else {
                    ToastHelper.showLong(requireContext(), "\u064a\u0631\u062c\u0649 \u0645\u0646\u062d \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0644\u062a\u062e\u0632\u064a\u0646 \u0644\u0628\u062f\u0621 \u0627\u0644\u062a\u062d\u0645\u064a\u0644.");
                }
                // Cleared on both outcomes so a later permission result cannot restart an old
                // download.
                pendingDownloadUrl = null;
                pendingDownloadTitle = null;
            });
    
    /**
     * Binds the views, configures the WebView, refresh and buttons, and applies the login overlay
     * before deciding whether to load.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        webView = view.findViewById(R.id.webView);
        loadingLayout = view.findViewById(R.id.loading);
        horizontalProgressBar = view.findViewById(R.id.horizontalProgressBar);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        backButton = view.findViewById(R.id.backButton);
        sharePageButton = view.findViewById(R.id.sharePageButton);
        
        offlineOverlay = view.findViewById(R.id.offline_overlay);
        fullscreenContainer = view.findViewById(R.id.fullscreen_container);
        
        notLoggedLayout = view.findViewById(R.id.not_logged_layout_home);
        btnGoToLoginHome = view.findViewById(R.id.btn_go_to_login_home);
        notLoggedTitle = view.findViewById(R.id.home_not_logged_title);
        notLoggedDesc = view.findViewById(R.id.home_not_logged_desc);

        setupWebView();
        setupSwipeRefresh();
        setupButtons();
        
        checkLoginStatus();

        // A WebView already showing a real page only needs the overlay hidden. Otherwise
        // originalUrl is reloaded if known; on first creation it is empty, so the first load comes
        // from the Firebase listener set up in onViewCreated.
        if (webView != null && webView.getUrl() != null && !webView.getUrl().equals("about:blank")) {
            showLoading(false);
        } else if (!originalUrl.isEmpty() && webView != null) {
            hasError = false;
            showLoading(true);
            webView.loadUrl(originalUrl);
        }

        // The offline overlay is set from current connectivity here because the network listener
        // is registered only later, in onViewCreated.
        boolean online = InternetManager.getInstance(requireContext()).isConnected();
        if (offlineOverlay != null) {
            offlineOverlay.setVisibility(online ? View.GONE : View.VISIBLE);
        }

        return view;
    }

    /**
     * Posts the login check to the main thread, so callers need not be on it to update the
     * overlay.
     */
    public void refreshUserStatus() {
        if (isAdded()) {
            mainHandler.post(this::checkLoginStatus);
        }
    }

    /**
     * Reads username and admin status from LoginPrefs, defaulting to "Null" and 0 when absent.
     */
    private void checkLoginStatus() {
        if (getContext() == null) return;
        SharedPreferences prefs = getContext().getSharedPreferences("LoginPrefs", MODE_PRIVATE);
        currentUsername = prefs.getString("username", "Null");
        currentAdminStatus = prefs.getInt("admin", 0);

        // Only a banned status, admin 3, makes the overlay visible, with its own title and text
        // and the login button hidden; every other status hides it.
        boolean isBanned = (currentAdminStatus == 3);
        boolean isLoggedIn = !"Null".equals(currentUsername) && !currentUsername.isEmpty();

        if (notLoggedLayout != null) {
            if (isBanned) {
                notLoggedLayout.setVisibility(View.VISIBLE);
                if (notLoggedTitle != null) notLoggedTitle.setText("\u062a\u0645 \u062d\u0638\u0631\u0643");
                if (notLoggedDesc != null) notLoggedDesc.setText("\u0639\u0630\u0631\u0627\u064b\u060c \u0644\u0642\u062f \u062a\u0645 \u062d\u0638\u0631\u0643 \u0645\u0646 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0645\u064a\u0632\u0627\u062a \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0628\u0633\u0628\u0628 \u0645\u062e\u0627\u0644\u0641\u0629 \u0627\u0644\u0642\u0648\u0627\u0646\u064a\u0646.");
                if (btnGoToLoginHome != null) btnGoToLoginHome.setVisibility(View.GONE);
            } else {
                notLoggedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a real page has finished loading with no main-frame error; during a load, on
     * about:blank or after a failure it is false.
     */
    public boolean isWebViewActive() {
        return !isWebViewLoading && 
               webView != null && 
               webView.getUrl() != null && 
               !webView.getUrl().equals("about:blank") && 
               !hasError;
    }

    /**
     * Login data can change while the fragment is paused, so it is read again on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkLoginStatus();
    }

    /**
     * Fragments switched with hide and show get no onResume, so login state and the offline
     * overlay are refreshed here when it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            checkLoginStatus();
            boolean online = InternetManager.getInstance(requireContext()).isConnected();
            if (offlineOverlay != null) {
                offlineOverlay.setVisibility(online ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Registers for connectivity changes and listens to the two site settings; the listeners are
     * removed in onDestroyView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        InternetManager.getInstance(requireContext()).addListener(this);

        FirebaseManager.getInstance(requireContext()).listenToData("app_settings/website", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                if (!isAdded() || !snapshot.exists()) return;
                String url = snapshot.getValue(String.class);
                if (url != null && !url.isEmpty()) {
                    url = url.replace("http://", "https://");
                    // mainHost is updated even when no load follows, so the in-app check in
                    // handleUrl tracks the latest setting.
                    try { mainHost = Uri.parse(url).getHost(); } catch (Exception ignored) {}
                    if (webView == null || webView.getUrl() == null || !webView.getUrl().contains(url)) {
                        loadUrl(url);
                    }
                }
            }

            @Override
            public void onError(DatabaseError error) {
                Log.e("HomeFragment", "Error fetching website URL: " + error.getMessage());
            }
        });

        FirebaseManager.getInstance(requireContext()).listenToData("app_settings/adswebsite", new FirebaseManager.OnDataChangeListener() {
            @Override
            public void onDataChanged(DataSnapshot snapshot) {
                if (!isAdded() || !snapshot.exists()) return;
                String newUrl = snapshot.getValue(String.class);
                if (newUrl != null && !newUrl.isEmpty()) {
                    // The ads address is stored but never loaded; it only widens which hosts
                    // handleUrl allows.
                    adsWebsiteUrl = newUrl.replace("http://", "https://");
                    try {
                        adsHost = Uri.parse(adsWebsiteUrl).getHost();
                    } catch (Exception ignored) {}
                }
            }

            @Override
            public void onError(DatabaseError error) {
                Log.e("HomeFragment", "Error fetching adswebsite URL: " + error.getMessage());
            }
        });
    }

    /**
     * Public entry for loading a page; ignores null or empty input or a detached fragment and
     * rewrites http to https.
     */
    public void loadUrl(String url) {
        if (url == null || url.isEmpty() || !isAdded()) return;
        url = url.replace("http://", "https://");

        // An exact match with the current URL skips the load and only hides the overlay.
        if (webView != null && webView.getUrl() != null && webView.getUrl().equals(url)) {
            showLoading(false);
            return;
        }

        // originalUrl is what refresh and reconnect fall back to when the WebView has no usable
        // URL.
        originalUrl = url;
        try {
            Uri uri = Uri.parse(url);
            mainHost = uri.getHost();
            currentActiveHost = mainHost;
        } catch (Exception ignored) {}

        // When offline nothing is loaded; hasError is set so onNetworkStateChanged loads
        // originalUrl once the connection returns.
        if (!InternetManager.getInstance(requireContext()).isConnected()) {
            hasError = true;
            showLoading(false);
            if (offlineOverlay != null) offlineOverlay.setVisibility(View.VISIBLE);
        } else if (webView != null) {
            hasError = false;
            showLoading(true);
            webView.loadUrl(url);
        }
    }

    /**
     * Stores the flag before the isAdded check so page callbacks see the latest state even while
     * detached, then posts the UI work to the main thread.
     */
    @Override
    public void onNetworkStateChanged(boolean isAvailable) {
        this.isNetworkAvailable = isAvailable;
        if (!isAdded()) return;

        mainHandler.post(() -> {
            if (offlineOverlay != null) offlineOverlay.setVisibility(isAvailable ? View.GONE : View.VISIBLE);
            // Only a page that failed is reloaded: its current URL if real, else originalUrl; a
            // healthy page is left alone.
            if (isAvailable && hasError && webView != null) {
                String currentUrl = webView.getUrl();
                if (currentUrl != null && !currentUrl.isEmpty() && !currentUrl.equals("about:blank")) {
                    hasError = false;
                    showLoading(true);
                    webView.loadUrl(currentUrl);
                } else if (!originalUrl.isEmpty()) {
                    hasError = false;
                    showLoading(true);
                    webView.loadUrl(originalUrl);
                }
            }
        });
    }

    /**
     * Forwards to onNetworkStateChanged so both method names share one behaviour.
     */
    public void onNetworkStatusChanged(boolean isConnected) { onNetworkStateChanged(isConnected); }

    /**
     * Sets up rendering, storage, JavaScript, zoom, cookies and the two clients that carry the
     * navigation and fullscreen logic.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        if (webView == null) return;
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.BLACK);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        // Blocks http content inside https pages; addresses given to loadUrl are already rewritten
        // to https.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setEnableSmoothTransition(true);
        // A fixed mobile browser user-agent string is sent instead of the WebView default.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; SM-G998B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/112.0.0.0 Mobile Safari/537.36");
        
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        // Lets media start without a tap on the page.
        settings.setMediaPlaybackRequiresUserGesture(false);
        
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this needs the webView instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
    }

    private class AppWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // While offline a starting page is stopped and marked failed, so the reconnect path
            // reloads it.
            if (!isNetworkAvailable) {
                view.stopLoading();
                if (offlineOverlay != null) offlineOverlay.setVisibility(View.VISIBLE);
                hasError = true;
                return;
            }
            // about:blank is skipped so blank loads start no spinner or timeout.
            if (url != null && !url.equals("about:blank")) {
                isWebViewLoading = true;
                hasError = false;
                try {
                    String host = Uri.parse(url).getHost();
                    if (host != null) {
                        currentActiveHost = host;
                    }
                } catch (Exception ignored) {}

                showLoading(true);
                // Removing first keeps only one timeout pending; each start, including redirects,
                // restarts the 20 second window.
                mainHandler.removeCallbacks(loadingTimeoutRunnable);
                mainHandler.postDelayed(loadingTimeoutRunnable, 20000);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clears the loading flag, cancels the timeout and flushes cookies to persistent
            // storage.
            isWebViewLoading = false;
            mainHandler.removeCallbacks(loadingTimeoutRunnable);
            CookieManager.getInstance().flush();
            // A failed page keeps the spinner only while offline, where the offline notice shows.
            mainHandler.postDelayed(() -> {
                if (isAdded() && (!hasError || isNetworkAvailable)) showLoading(false);
            }, 300);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures count; broken images or scripts do not mark the page
            // failed.
            if (request.isForMainFrame()) {
                Log.e("HomeFragment", "Web error: " + error.getDescription());
                hasError = true;
            }
        }

        /**
         * Older callback form without a request; errors for about:blank are ignored.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (failingUrl != null && !failingUrl.equals("about:blank")) {
                Log.e("HomeFragment", "Web error: " + description);
                hasError = true;
            }
        }

        /**
         * Both overloads go through handleUrl; true means the WebView does not load the URL, false
         * lets it load normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        /**
         * Rules run in order: main or ads host loads in place, video file links go to download,
         * and everything else is consumed, opening externally only from an ads page.
         */
        private boolean handleUrl(WebView view, String url) {
            if (url == null) return false;
            String urlHost = null;
            try { urlHost = Uri.parse(url).getHost(); } catch (Exception ignored) {}

            boolean isMainUrl = (mainHost != null && urlHost != null && (urlHost.equals(mainHost) || urlHost.endsWith("." + mainHost)));
            boolean isAdsUrl = (adsHost != null && urlHost != null && (urlHost.equals(adsHost) || urlHost.endsWith("." + adsHost)));

            // The overlay shows at once, before onPageStarted, since the WebView will load this
            // link itself.
            if (isMainUrl || isAdsUrl) {
                showLoading(true);
                return false; 
            }

            String lowerUrl = url.toLowerCase();
            if (lowerUrl.contains(".mp4") || lowerUrl.contains(".mkv") || lowerUrl.contains(".mov") || lowerUrl.contains(".avi")) {
                return checkDownloadPermissionAndStart(url);
            }

            // The host checked here is that of the page being shown, not of the tapped link.
            String currentPageHost = null;
            String currentWebUrl = view.getUrl();
            if (currentWebUrl != null) {
                try { currentPageHost = Uri.parse(currentWebUrl).getHost(); } catch (Exception ignored) {}
            }

            // Foreign links are only opened externally when clicked from the ads page; otherwise they are blocked
            boolean onAdsPage = (currentPageHost != null && adsHost != null && (currentPageHost.equals(adsHost) || currentPageHost.endsWith("." + adsHost)));

            if (onAdsPage) {
                // Launches closer than 1500 ms apart are dropped; clicks at 1000 and 2000 ms give
                // 1000 < 1500, so only the first opens, and lastIntentTime only moves for launches
                // that go ahead.
                long now = System.currentTimeMillis();
                if (now - lastIntentTime < 1500) return true;
                lastIntentTime = now;

                // Failures such as an unparseable URI or no app to handle it are swallowed, and
                // the link is still consumed.
                try {
                    Intent intent;
                    // These schemes are parsed as intent URIs; the browsable category is added and
                    // the component, selector and URI-grant flags are removed so the intent
                    // resolves like a tapped link.
                    if (url.startsWith("intent://") || 
                        url.startsWith("whatsapp://") || 
                        url.startsWith("tg://") || 
                        url.startsWith("mailto:") ||
                        url.startsWith("tel:")) {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    } else {
                        // Other schemes, such as https to a foreign host, open with a plain view
                        // intent.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    
                    if (intent != null) {
                        // Started in a new task because the WebView's context is used to launch
                        // it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        view.getContext().startActivity(intent);
                    }
                } catch (Exception ignored) {}
            }
            // Every link that reaches here is consumed, so foreign links on a non-ads page are
            // simply dropped.
            return true;
        }

        /**
         * Returns true in all cases so the WebView never loads the video itself; the ban status is
         * read fresh from LoginPrefs instead of the cached field.
         */
        private boolean checkDownloadPermissionAndStart(String url) {
            int admin = requireContext().getSharedPreferences("LoginPrefs", MODE_PRIVATE).getInt("admin", 0);
            if (admin == 3) {
                ToastHelper.showLong(requireContext(), "\u0639\u0630\u0631\u0627\u064b\u060c \u0644\u0627 \u064a\u0645\u0643\u0646\u0643 \u0627\u0644\u062a\u062d\u0645\u064a\u0644 \u0644\u0623\u0646 \u062d\u0633\u0627\u0628\u0643 \u0645\u062d\u0638\u0648\u0631.");
                return true;
            }

            String title = webView.getTitle();
            // An empty title or one that contains "http" gets a fixed fallback name.
            if (title == null || title.isEmpty() || title.contains("http")) {
                title = "\u0641\u064a\u062f\u064a\u0648 \u062c\u062f\u064a\u062f";
            }
            // Characters reserved in file names become underscores, e.g. "Ep 1: Part/2" becomes
            // "Ep 1_ Part_2".
            String cleanTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();

            // With permissions already granted the download starts now; otherwise the request is
            // stored and finished by storagePermissionLauncher.
            if (DownloadHelper.getInstance().checkPermissions(requireContext())) {
                DownloadHelper.getInstance().startDownload(requireContext(), url, cleanTitle);
            } else {
                pendingDownloadUrl = url;
                pendingDownloadTitle = cleanTitle;
                String[] permissions;
                // The permission per API level must match the key the launcher callback reads.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{android.Manifest.permission.READ_MEDIA_VIDEO};
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                storagePermissionLauncher.launch(permissions);
            }
            return true;
        }
    }

    /**
     * Drives the progress bar and the fullscreen video container.
     */
    private class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (horizontalProgressBar != null) horizontalProgressBar.setProgress(newProgress);
            // Reaching 100% also hides the overlay, unless the load failed.
            if (newProgress >= 100 && !hasError) showLoading(false);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is shown is declined at once through its own
            // callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            fullscreenContainer.addView(view);
            fullscreenContainer.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                // Enters fullscreen, landscape and immersive mode and hides the bottom navigation;
                // hideCustomView undoes each step.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                View bottom = getActivity().findViewById(R.id.bottomNavView);
                if (bottom != null) bottom.setVisibility(View.GONE);
            }
        }

        @Override
        public void onHideCustomView() { hideCustomView(); }
    }

    /**
     * Pull-to-refresh reloads the current page, or originalUrl when there is none, and shows a
     * toast when offline.
     */
    private void setupSwipeRefresh() {
        if (swipeRefreshLayout == null) return;
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.BLACK);
        swipeRefreshLayout.setColorSchemeResources(R.color.red);
        
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // isNetworkAvailable is read right after, so it holds whatever the listener last
            // reported.
            InternetManager.getInstance(requireContext()).validateConnection();
            if (isNetworkAvailable) {
                showLoading(true);
                hasError = false;
                if (webView != null && webView.getUrl() != null && !webView.getUrl().equals("about:blank")) {
                    webView.reload();
                } else if (!originalUrl.isEmpty()) {
                    webView.loadUrl(originalUrl);
                }
            } else {
                ToastHelper.show(requireContext(), "\u0644\u0627 \u062a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0627\u0646\u062a\u0631\u0646\u062a. \u064a\u0631\u062c\u0649 \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0634\u0628\u0643\u0629.");
            }
            // The swipe spinner stops at once; load progress is shown by the loading overlay
            // instead.
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    /**
     * Shows or hides both the loading layout and the progress bar, resetting progress to 0 when
     * shown.
     */
    private void showLoading(boolean show) {
        if (loadingLayout != null) loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (horizontalProgressBar != null) {
            if (show) {
                horizontalProgressBar.setVisibility(View.VISIBLE);
                horizontalProgressBar.setProgress(0);
            } else {
                horizontalProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: logged in, not banned, a real page open; the first that fails shows a
     * toast and stops the share.
     */
    private void setupButtons() {
        if (backButton != null) backButton.setOnClickListener(v -> goBack());
        
        if (sharePageButton != null) {
            sharePageButton.setOnClickListener(v -> {
                SharedPreferences prefs = requireContext().getSharedPreferences("LoginPrefs", MODE_PRIVATE);
                String username = prefs.getString("username", "Null");
                int admin = prefs.getInt("admin", 0);

                if ("Null".equals(username)) {
                    ToastHelper.show(getContext(), "\u064a\u0631\u062c\u0649 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644 \u0644\u0644\u0645\u0634\u0627\u0631\u0643\u0629.");
                    return;
                }

                if (admin == 3) {
                    ToastHelper.show(getContext(), "\u062a\u0645 \u062d\u0638\u0631\u0643 \u0645\u0646 \u0627\u0644\u0645\u0634\u0627\u0631\u0643\u0629.");
                    return;
                }

                if (webView == null || webView.getUrl() == null || webView.getUrl().equals("about:blank")) {
                    ToastHelper.show(getContext(), "\u0644\u0627 \u062a\u0648\u062c\u062f \u0635\u0641\u062d\u0629 \u0645\u0641\u062a\u0648\u062d\u0629 \u0644\u0644\u0645\u0634\u0627\u0631\u0643\u0629 \u062d\u0627\u0644\u064a\u0627\u064b.");
                    return;
                }

                sharePageToChat();
            });
        }
    }

    /**
     * Passes the page title and URL to the chat screen as a web link, then switches to the chat
     * tab; nothing happens if the host is not MainActivity or the chat fragment is null.
     */
    private void sharePageToChat() {
        String url = webView.getUrl();
        String title = webView.getTitle();
        if (title == null || title.isEmpty()) title = "\u0635\u0641\u062d\u0629 \u0645\u0646 \u0627\u0644\u0645\u0648\u0642\u0639";
        
        if (getActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) getActivity();
            ChatFragment chatFragment = mainActivity.getChatFragment();
            if (chatFragment != null) {
                // Use the explicit call for webpage sharing
                chatFragment.showNewsMention("web_link", title, null, null, url);
                mainActivity.switchFragment(R.id.navChat);
                ToastHelper.show(getContext(), "\u062a\u0645 \u0627\u062e\u062a\u064a\u0627\u0631 \u0627\u0644\u0635\u0641\u062d\u0629 \u0644\u0644\u0645\u0634\u0627\u0631\u0643\u0629 \u0641\u064a \u0627\u0644\u062f\u0631\u062f\u0634\u0629.");
            }
        }
    }

    /**
     * True while fullscreen video is shown, so a back press first leaves fullscreen through
     * goBack.
     */
    public boolean canGoBack() {
        return customView != null || (webView != null && webView.canGoBack());
    }

    /**
     * Leaves fullscreen if shown, else steps back in WebView history; it does nothing when neither
     * applies.
     */
    public void goBack() {
        if (customView != null) {
            hideCustomView();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * customView is cleared before the callback runs, so any re-entry through onHideCustomView
     * returns at the null check.
     */
    private void hideCustomView() {
        if (customView == null) return;
        fullscreenContainer.setVisibility(View.GONE);
        fullscreenContainer.removeView(customView);
        customView = null;
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Orientation is set to portrait, not to what it was before fullscreen.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            View bottom = getActivity().findViewById(R.id.bottomNavView);
            if (bottom != null) bottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Destroys the WebView, cancels the pending timeout and unregisters the network and Firebase
     * listeners; a recreated view builds a new WebView, and onCreateView reloads it from
     * originalUrl, which the fragment still holds.
     */
    @Override
    public void onDestroyView() {
        if (webView != null) { webView.stopLoading(); webView.destroy(); }
        mainHandler.removeCallbacks(loadingTimeoutRunnable);
        InternetManager.getInstance(requireContext()).removeListener(this);
        FirebaseManager.getInstance(requireContext()).stopListening("app_settings/website");
        FirebaseManager.getInstance(requireContext()).stopListening("app_settings/adswebsite");
        super.onDestroyView();
    }
}
