/*
 * Converts between strings and bytes with UTF-8 fixed, so results never depend on the platform
 * default charset; decode hands back the same reference it receives.
 */
package app.map;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversions between strings and bytes. decode stands in for the decoder of the app's
 * hidden strings: it decodes nothing and returns its input unchanged.
 */
public final class ByteStrings {
    public static byte[] toBytes(String text) {
        // A null text throws NullPointerException here.
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // Stand-in: no decoding is done.
    public static String decode(String encoded) {
        return encoded;
    }
}
