/*
 * Registers an interstitial provider named appbrain with InterstitialHelperBase, but it answers
 * every check negatively: it is unavailable, never loaded and cannot show an ad, and its preload
 * does nothing.
 */
package com.TelviMex;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getProviderName() {
        return "appbrain";
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return AdConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final void preload() {
    }

    @Override
    protected final boolean tryShowAd(Activity activity) {
        // Always reports failure, so a caller that checks the result sees that no ad was shown.
        return false;
    }
}
