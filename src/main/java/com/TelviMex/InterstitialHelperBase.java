package com.TelviMex;

import android.app.Activity;

/**
 * Base of the interstitial ad helpers. The ad network itself is not part of this project: the
 * helpers that extend this class are its stand-ins and never show an ad.
 */
public abstract class InterstitialHelperBase {
    /** Names the ad provider; the base names none. */
    public String getProviderName() {
        return "";
    }

    protected abstract boolean isAvailable();

    protected abstract int getPriority();

    protected abstract boolean isLoaded();

    protected abstract boolean canShowAd(Activity activity);

    protected abstract void preload();

    protected abstract boolean tryShowAd(Activity activity);
}
