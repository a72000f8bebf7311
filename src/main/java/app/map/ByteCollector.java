/*
 * Base for chain stages that pass their successor to the ChaCha20Poly1305Base constructor and
 * build no cipher: createCipher ignores key and counter and always returns null.
 */
package app.map;

import com.google.android.gms.internal.ads.ChaCha20;

/**
 * A stage of the byte chain: ChaCha20Poly1305Base in its chain role. process() hands this stage's
 * transform output to the next stage as its data.
 */
public abstract class ByteCollector extends ChaCha20Poly1305Base {
    public ByteCollector(ByteCollector next) {
        super(next);
    }

    // Chain stages hold no cipher.
    @Override
    public ChaCha20 createCipher(byte[] key, int counter) {
        return null;
    }
}
