// Stand-in for Google Mobile Ads' interstitial: not the real SDK.
// A load succeeds at once; a shown interstitial is closed at once (onAdClosed()).
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Closes even when nothing is loaded; the SDK shows nothing then.
     */
    public void show() {
        listener.onAdClosed();
    }
}
