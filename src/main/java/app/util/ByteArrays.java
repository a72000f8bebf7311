package app.util;

import java.security.MessageDigest;

public final class ByteArrays {
    // Constant-time comparison, so a MAC check leaks no matching prefix length.
    public static boolean isEqual(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
