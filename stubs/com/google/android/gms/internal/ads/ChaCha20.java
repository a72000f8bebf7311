// Stand-in for play-services-ads' shaded copy of Tink's ChaCha20 (not served here). It runs the
// served Tink InsecureNonceChaCha20 (RFC 8439 ChaCha20, 12-byte nonce), whose process and
// chacha20Block are not public there.
package com.google.android.gms.internal.ads;

import com.google.crypto.tink.aead.internal.InsecureNonceChaCha20;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

public class ChaCha20 {
    public final byte[] key;
    public final InsecureNonceChaCha20 cipher;

    public ChaCha20(byte[] key, int initialCounter) throws InvalidKeyException {
        this.key = key;
        this.cipher = new InsecureNonceChaCha20(key, initialCounter);
    }

    // XORs the remaining bytes of input with the key stream into output.
    public void process(byte[] nonce, ByteBuffer output, ByteBuffer input) {
        byte[] bytes = new byte[input.remaining()];
        input.get(bytes);
        try {
            cipher.encrypt(output, nonce, bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // One 64-byte key stream block for the given block counter.
    public ByteBuffer chacha20Block(byte[] nonce, int counter) {
        try {
            return ByteBuffer.wrap(new InsecureNonceChaCha20(key, counter).encrypt(nonce, new byte[64]));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
