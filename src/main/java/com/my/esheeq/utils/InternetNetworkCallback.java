package com.my.esheeq.utils;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Forwards network events to InternetManager. Availability starts a real probe, and loss reports
 * disconnected at once.
 */
class InternetNetworkCallback extends ConnectivityManager.NetworkCallback {

    private final InternetManager manager;

    InternetNetworkCallback(InternetManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAvailable(Network network) {
        // ✅ لا تعتمد على validated مباشرة
        manager.validateConnection(); // فحص حقيقي
    }

    @Override
    public void onLost(Network network) {
        // أي فقدان = لا إنترنت
        manager.updateState(false);
    }
}
