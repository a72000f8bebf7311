// Stand-in for play-services-ads' com.google.android.gms.ads.AdLoader (the SDK is not served here).
// Only what the app calls: new AdLoader.Builder(context, unitId).forNativeAd(listener).build() and
// loadAd(request). A load makes no network call: it answers on the main thread with a plain blank
// native ad (no headline, body or image) through the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final NativeAd.OnNativeAdLoadedListener listener;

    AdLoader(Builder builder) {
        this.listener = builder.listener;
    }

    public void loadAd(AdRequest request) {
        if (request == null || listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdLoaded(new BlankNativeAd());
            }
        });
    }

    /** The blank ad a load answers with. */
    static class BlankNativeAd extends NativeAd {
        @Override
        public void destroy() {
        }
    }

    public static class Builder {
        NativeAd.OnNativeAdLoadedListener listener;

        /**
         * The context and ad unit id are ignored in this stub, unlike the SDK's Builder, which
         * loads ads for that unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
