/*
 * Tracks whether the device has working internet and tells registered listeners when that changes.
 * A process-wide singleton registers a default-network callback when it is built. Callback events
 * either set the state directly or start a background probe, which checks the active network's
 * capabilities and, if needed, tries two HTTP probes and then two TCP connects to port 53. Every
 * result passes through updateState, which moves to the main thread and notifies listeners only
 * when the value flips. getInstance(Context) must run once before the no-argument getInstance can
 * be used.
 */
package com.my.esheeq.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class InternetManager {

    private static final String TAG = "InternetManager";
    private static InternetManager instance;

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean isConnected);
    }

    /**
     * Read and changed only inside Runnables posted to mainHandler, so all access is confined to
     * the main thread without locking.
     */
    private final List<NetworkStateListener> listeners = new ArrayList<>();
    private final ConnectivityManager connectivityManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread runs the blocking network probes off the main thread, one at a time.
     */
    private final ExecutorService networkCheckExecutor = Executors.newSingleThreadExecutor();

    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * True while a probe is queued or running. validateConnection drops requests that arrive
     * during that time instead of queueing them.
     */
    private final AtomicBoolean isCheckRunning = new AtomicBoolean(false);
    /**
     * Last capability flags seen in onCapabilitiesChanged. They stay null until the first event,
     * so that event is never skipped as a repeat.
     */
    private volatile Boolean lastValidated = null;
    private volatile Boolean lastCaptivePortal = null;
    /**
     * Seeded by the constructor, then written only on the main thread in updateState. It is
     * volatile so isConnected() on other threads sees the latest value.
     */
    private volatile boolean isConnected;

    private InternetManager(Context context) {
        connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities alone give a first answer right away, before any probe has finished.
        isConnected = checkFastConnectivity();
        startListening();
    }

    /**
     * Cheap check: true only if there is an active network that claims NET_CAPABILITY_INTERNET. It
     * sends no traffic.
     */
    private boolean checkFastConnectivity() {
        if (connectivityManager == null) return false;

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) return false;

        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static synchronized InternetManager getInstance(Context context) {
        if (instance == null) {
            // The application context is used for the system service. Later calls return the
            // existing instance and ignore their argument.
            instance = new InternetManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Throws until the Context overload has created the instance.
     */
    public static InternetManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "InternetManager not initialized. Call getInstance(Context) first.");
        }
        return instance;
    }

    private void startListening() {
        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network available. Validating...");
                validateConnection();
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network lost.");
                updateState(false);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // A repeated pair of flags is ignored. For example, validated=true and
                // portal=false arriving twice in a row acts only once, while a change in either
                // flag is acted on.
                boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                boolean captivePortal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);

                // ✅ منع التكرار
                if (lastValidated != null && lastValidated == validated &&
                        lastCaptivePortal != null && lastCaptivePortal == captivePortal) {
                    return;
                }

                lastValidated = validated;
                lastCaptivePortal = captivePortal;

                // Validated means the system confirmed internet access, and a captive portal means
                // access is blocked. With neither flag set the answer is unknown, so a probe
                // decides.
                if (validated) {
                    updateState(true);
                } else if (captivePortal) {
                    updateState(false);
                } else {
                    validateConnection();
                }
            }
        };

        // The probe after registering refines the capability-only value set in the constructor.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        validateConnection();
    }

    // فحص واحد فقط في نفس الوقت، على خيط خلفي
    public void validateConnection() {
        // getAndSet claims the slot atomically. If two threads call together, only the one that
        // reads false schedules a probe.
        if (isCheckRunning.getAndSet(true)) return;

        networkCheckExecutor.execute(() -> {
            try {
                boolean connected = isInternetReallyAvailable();
                updateState(connected);
            } finally {
                isCheckRunning.set(false);
            }
        });
    }

    /**
     * A captive portal fails at once even if other checks would pass, and system validation
     * succeeds at once. Only an unvalidated network without a portal pays for the network probes.
     */
    private boolean isInternetReallyAvailable() {
        if (connectivityManager == null) return false;

        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) return false;

        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (caps != null) {
            // رفض الشبكات التي تعترض الإنترنت
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                Log.w(TAG, "Captive Portal detected - blocking");
                return false;
            }

            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true;
            }
        }

        return performAdvancedInternetCheck();
    }

    private boolean performAdvancedInternetCheck() {
        // Each target can be overridden by a system property. Each step runs only when the one
        // before fails, so the worst case is two HTTP requests and then two socket connects.
        if (checkURL(System.getProperty("esheeq.probe.url1", "http://clients3.google.com/generate_204"))) return true;
        if (checkURL(System.getProperty("esheeq.probe.url2", "http://connectivitycheck.gstatic.com/generate_204"))) return true;
        if (checkDNS()) return true;
        return false;
    }

    // ✅ منع تتبع HTTP Redirect👇
    private boolean checkURL(String urlString) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();

            // Redirects are not followed, so a 3xx comes back as the response code instead of
            // being followed to another page.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Android");
            connection.setRequestProperty("Connection", "close");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();

            // getResponseCode sends the request. With 3-second connect and read timeouts, an
            // unresponsive network can cost about six seconds per URL.
            int code = connection.getResponseCode();
            // The probe's 204, or an empty 200, counts: a captive portal answers 200 with its page.
            boolean okCode = (code == 204 || (code == 200 && connection.getContentLength() == 0));

            // ✅ منع إعادة التوجيه (Captive Portal)
            if (code >= 300 && code < 400) {
                Log.w(TAG, "Redirect detected (possible captive portal): " + code);
                return false;
            }

            return okCode;

        } catch (IOException e) {
            Log.d(TAG, "URL check failed: " + urlString + " - " + e.getMessage());
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean checkDNS() {
        try (Socket socket = new Socket()) {
            // Opens a TCP connection to port 53 and sends nothing, so success only shows that the
            // host is reachable. Each attempt waits at most 2 seconds.
            socket.connect(new InetSocketAddress(System.getProperty("esheeq.probe.host1", "1.1.1.1"), 53), 2000);
            return true;
        } catch (IOException e1) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(System.getProperty("esheeq.probe.host2", "8.8.8.8"), 53), 2000);
                return true;
            } catch (IOException e2) {
                Log.d(TAG, "DNS check failed");
                return false;
            }
        }
    }

    /**
     * Callable from any thread. The compare and write run on the main thread in posting order, and
     * only a real change, e.g. true to false, reaches listeners.
     */
    final void updateState(boolean connected) {
        mainHandler.post(() -> {
            if (isConnected != connected) {
                isConnected = connected;
                Log.i(TAG, "Internet state: " + (connected ? "CONNECTED" : "DISCONNECTED"));
                notifyListeners();
            }
        });
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void addListener(NetworkStateListener listener) {
        // Posted to the main thread like every other list access. A new listener is called at once
        // with the current state, and one already present is neither added again nor called.
        mainHandler.post(() -> {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                listener.onNetworkStateChanged(isConnected);
            }
        });
    }

    public void removeListener(NetworkStateListener listener) {
        mainHandler.post(() -> listeners.remove(listener));
    }

    private void notifyListeners() {
        // Iterates a snapshot, so the loop is unaffected if the list changes while callbacks run.
        List<NetworkStateListener> copy = new ArrayList<>(listeners);
        for (NetworkStateListener listener : copy) {
            if (listener != null) listener.onNetworkStateChanged(isConnected);
        }
    }
}
