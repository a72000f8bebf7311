// Stand-in for play-services-ads' com.google.android.gms.ads.nativead.NativeAdView (the SDK is not
// served here). A plain, empty FrameLayout that holds the ad it was given; it draws nothing of it.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        // Only stores the ad, unlike the SDK, which registers this view with it.
        this.nativeAd = nativeAd;
    }
}
