/*
 * Checks the interstitial timer. With ad settings seeded, a free member sees one interstitial
 * after each five minutes of idle main-looper time. An admin sees none, although the ad SDK still
 * initialises.
 */
package com.my.esheeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

public class AdsTest extends AppTestBase {

    /**
     * 300,000 ms, advanced on the main looper by idleFor.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    private void seedAdSettings() {
        Map<String, Object> ads = new HashMap<>();
        ads.put("game_id", "5550001");
        ads.put("reward_placement_id", "Rewarded_Android");
        ads.put("interstitial_placement_id", "Interstitial_Test");
        db.getReference("admin_settings/unity_ads").setValue(ads);
    }

    /**
     * Counts the show requests logged under the UnityAds tag for the seeded interstitial
     * placement.
     */
    private long shows() {
        return ShadowLog.getLogsForTag("UnityAds").stream().filter(log -> log.msg.equals("show Interstitial_Test")).count();
    }

    @Test
    public void aFreeMemberIsShownAnInterstitialEveryFiveMinutes() {
        seedAdSettings();
        signIn("free", "Free", 0);
        startApp();

        assertTrue(UnityAds.isInitialized());
        // The seeded settings must be copied into AdPrefs under the app's own keys.
        assertEquals("5550001", prefs("AdPrefs").getString("unity_game_id", null));
        assertEquals("Interstitial_Test", prefs("AdPrefs").getString("unity_interstitial_placement", null));
        assertEquals(0, shows());
        idleFor(FIVE_MINUTES);
        assertEquals(1, shows());
        idleFor(FIVE_MINUTES);
        assertEquals(2, shows());
    }

    @Test
    public void anAdminIsNeverShownOne() {
        seedAdSettings();
        signIn("boss", "Boss", 1);
        startApp();
        idleFor(FIVE_MINUTES);
        assertTrue(UnityAds.isInitialized());
        assertEquals(0, shows());
    }
}
