package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener: the stand-in InterstitialAd calls none of these.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
