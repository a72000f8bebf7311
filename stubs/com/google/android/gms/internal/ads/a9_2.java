// Stand-in for play-services-ads' shaded copy of Tink's Poly1305 (not served here). It runs the
// served Tink Poly1305.
package com.google.android.gms.internal.ads;

import com.google.crypto.tink.aead.internal.Poly1305;

public class a9_2 {
    // The 16-byte Poly1305 tag of data under a 32-byte one-time key.
    public static byte[] d(byte[] key, byte[] data) {
        return Poly1305.computeMac(key, data);
    }
}
