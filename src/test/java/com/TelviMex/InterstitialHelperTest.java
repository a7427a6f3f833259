/*
 * Checks that both interstitial helpers stay inert after preload: neither is available or loaded,
 * and neither can or will show an ad.
 */
package com.TelviMex;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
    @Test
    public void helpersNeverShowAnAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialHelperBase[] helpers = { new AppBrainInterstitialHelper(), new NoOpInterstitialHelper() };
        for (InterstitialHelperBase helper : helpers) {
            helper.preload();
            assertFalse(helper.isAvailable());
            assertFalse(helper.isLoaded());
            assertFalse(helper.canShowAd(activity));
            assertFalse(helper.tryShowAd(activity));
        }
        // Only the no-op helper is also given a null activity, and it must still refuse.
        assertFalse(helpers[1].canShowAd(null));
        assertFalse(helpers[1].tryShowAd(null));
    }
}
