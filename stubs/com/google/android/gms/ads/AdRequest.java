// Stand-in for play-services-ads' com.google.android.gms.ads.AdRequest (the SDK is not served here).
// Only what the app calls: new AdRequest.Builder().build(). It carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    AdRequest(Builder builder) {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
