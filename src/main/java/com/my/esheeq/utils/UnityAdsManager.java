/*
 * Wraps the Unity Ads SDK for one rewarded and one interstitial placement, held by a process-wide
 * singleton. init stores the placement ids, initializes the SDK if needed and preloads both ads.
 * Loads and shows report to an optional AdCallback. Two flags record whether each placement has an
 * ad ready: a successful load sets it, and starting a show, a show failure or a finished show
 * clears it, after which that placement is reloaded. Only the interstitial path checks its flag
 * before showing.
 */
package com.my.esheeq.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class UnityAdsManager {

    private static final String TAG = "UnityAdsManager";
    private static UnityAdsManager instance;

    private String rewardedPlacementId;
    private String interstitialPlacementId;

    private boolean isRewardedLoaded = false;
    private boolean isInterstitialLoaded = false;

    public interface AdCallback {
        void onAdLoaded();
        void onAdFailed(String error);
        void onAdFinished();
    }

    private UnityAdsManager() {}

    public static synchronized UnityAdsManager getInstance() {
        if (instance == null) {
            instance = new UnityAdsManager();
        }
        return instance;
    }

    /**
     * Placement ids are stored even when gameId is null or empty. In that case nothing is
     * initialized, and later loads fail with "Not initialized" and shows with "Not ready".
     */
    public void init(Context context, String gameId, String rewardedId, String interstitialId) {
        this.rewardedPlacementId = rewardedId;
        this.interstitialPlacementId = interstitialId;

        if (gameId == null || gameId.isEmpty()) return;

        // If the SDK is already initialized, e.g. on a second init call, initialization is skipped
        // and both placements are simply preloaded.
        if (UnityAds.isInitialized()) {
            loadRewardedAd(null);
            loadInterstitialAd(null);
            return;
        }

        // The false argument is the SDK's test-mode flag, so real ads are requested.
        UnityAds.initialize(context.getApplicationContext(), gameId, false, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                Log.d(TAG, "Unity Ads Initialization Complete");
                loadRewardedAd(null);
                loadInterstitialAd(null);
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                Log.e(TAG, "Unity Ads Initialization Failed: " + message);
            }
        });
    }

    public void loadRewardedAd(AdCallback callback) {
        loadAd(rewardedPlacementId, true, callback);
    }

    public void loadInterstitialAd(AdCallback callback) {
        loadAd(interstitialPlacementId, false, callback);
    }

    private void loadAd(final String placementId, final boolean isRewarded, final AdCallback callback) {
        // A null placement id means init has not stored one yet, and the callback hears the same
        // failure as an uninitialized SDK.
        if (!UnityAds.isInitialized() || placementId == null) {
            if (callback != null) callback.onAdFailed("Not initialized");
            return;
        }

        UnityAds.load(placementId, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placement) {
                Log.d(TAG, "Ad Loaded: " + placement);
                if (isRewarded) isRewardedLoaded = true;
                else isInterstitialLoaded = true;
                
                if (callback != null) callback.onAdLoaded();
            }

            @Override
            public void onUnityAdsFailedToLoad(String placement, UnityAds.UnityAdsLoadError error, String message) {
                if (isRewarded) isRewardedLoaded = false;
                else isInterstitialLoaded = false;
                
                if (callback != null) callback.onAdFailed(message);
            }
        });
    }

    public void showRewardedAd(Activity activity, AdCallback callback) {
        showAd(activity, rewardedPlacementId, true, callback);
    }

    public void showInterstitialAd(Activity activity, AdCallback callback) {
        // With no interstitial ready, a load is started for next time and the caller fails at once
        // instead of waiting.
        if (!isInterstitialLoaded) {
            loadInterstitialAd(null);
            if (callback != null) callback.onAdFailed("Ad not loaded yet");
            return;
        }
        showAd(activity, interstitialPlacementId, false, callback);
    }

    private void showAd(Activity activity, final String placementId, final boolean isRewarded, final AdCallback callback) {
        if (!UnityAds.isInitialized() || placementId == null || activity == null) {
            if (callback != null) callback.onAdFailed("Not ready");
            return;
        }

        // وضع علامة أنه تم استخدامه لمنع الإعادة في هذه الجلسة
        if (isRewarded) isRewardedLoaded = false;
        else isInterstitialLoaded = false;

        // The listener reloads using the placement id the SDK passes back, so the next ad is
        // requested as soon as this one ends or fails.
        UnityAds.show(activity, placementId, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowStart(String placement) {}

            @Override
            public void onUnityAdsShowClick(String placement) {}

            @Override
            public void onUnityAdsShowFailure(String placement, UnityAds.UnityAdsShowError error, String message) {
                if (isRewarded) isRewardedLoaded = false;
                else isInterstitialLoaded = false;
                
                if (callback != null) callback.onAdFailed(message);
                loadAd(placement, isRewarded, null); 
            }

            @Override
            public void onUnityAdsShowComplete(String placement, UnityAds.UnityAdsShowCompletionState state) {
                if (isRewarded) isRewardedLoaded = false;
                else isInterstitialLoaded = false;

                if (callback != null) {
                    // An ad not watched to the end gives onAdFailed for a rewarded placement, so
                    // the caller can withhold its reward. For an interstitial it still counts as
                    // finished, so the caller carries on.
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) callback.onAdFinished();
                    else {
                        if (isRewarded) callback.onAdFailed("لم يتم إكمال المشاهدة");
                        else callback.onAdFinished();
                    }
                }
                loadAd(placement, isRewarded, null); 
            }
        });
    }

    /**
     * Reports the SDK's own state, which can be true even if init here was never called.
     */
    public boolean isInitialized() {
        return UnityAds.isInitialized();
    }

    public boolean isRewardedAdLoaded() {
        return isRewardedLoaded;
    }

    public boolean isInterstitialAdLoaded() {
        return isInterstitialLoaded;
    }
}
