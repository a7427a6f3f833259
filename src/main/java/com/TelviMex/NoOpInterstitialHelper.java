/*
 * Gives InterstitialHelperBase a provider that does nothing: every check returns false, preload is
 * empty, and it keeps whatever provider name the base class supplies.
 */
package com.TelviMex;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {

    public NoOpInterstitialHelper() {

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
        // Returning false tells the caller that nothing was shown, matching canShowAd, which
        // rejects every activity.
        return false;
    }

}
