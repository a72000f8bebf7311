// Stand-in for play-services-ads' com.google.android.gms.ads.nativead.NativeAd (the SDK is not served
// here). Only what the app calls: destroy() and the loaded-callback interface.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
