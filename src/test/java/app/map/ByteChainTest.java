package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.android.gms.internal.ads.ChaCha20;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

public class ByteChainTest {
    @Test
    public void logBufferJoinsEntriesAndResets() throws Exception {
        LogBuffer buffer = new LogBuffer(null);
        buffer.onInput(ByteStrings.toBytes("a"));
        buffer.onInput(ByteStrings.toBytes("b"));
        assertEquals("{\"log\":\"a\"},{\"log\":\"b\"}", ByteStrings.fromBytes(buffer.process()));
        assertEquals("", ByteStrings.fromBytes(buffer.process()));
        buffer.onInput(ByteStrings.toBytes("say \"hi\"\\\n"));
        assertEquals("{\"log\":\"say \\\"hi\\\"\\\\\\u000a\"}", ByteStrings.fromBytes(buffer.process()));
    }

    @Test
    public void taggedEncoderAppendsTagPerStage() {
        assertEquals("abc||1", ByteStrings.fromBytes(new TaggedEncoder(null).encode(ByteStrings.toBytes("abc"))));
        assertEquals("x||1||1", ByteStrings.fromBytes(new TaggedEncoder(new TaggedEncoder(null)).run(ByteStrings.toBytes("x"))));
    }

    // RFC 8439 section 2.8.2.
    @Test
    public void aeadMatchesRfc8439AndRoundTrips() throws Exception {
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) (0x80 + i);
        }
        byte[] nonce = hex("070000004041424344454647");
        byte[] aad = hex("50515253c0c1c2c3c4c5c6c7");
        byte[] plaintext = ByteStrings.toBytes("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, sunscreen would be it.");
        ChaCha20Poly1305Base aead = new ChaCha20Poly1305Base(key) {
            @Override
            public byte[] transform(byte[] input) {
                return input;
            }

            @Override
            public ChaCha20 createCipher(byte[] k, int counter) throws InvalidKeyException {
                return new ChaCha20(k, counter);
            }
        };
        ByteBuffer sealed = ByteBuffer.allocate(plaintext.length + 16);
        aead.encrypt(sealed, nonce, plaintext, aad);
        byte[] out = sealed.array();
        assertArrayEquals(hex("d31a8d34648e60db7b86afbc53ef7ec2"), Arrays.copyOf(out, 16));
        assertArrayEquals(hex("1ae10b594f09e26a7e902ecbd0600691"), Arrays.copyOfRange(out, plaintext.length, out.length));
        assertArrayEquals(plaintext, aead.decrypt(ByteBuffer.wrap(out.clone()), nonce, aad));
        ByteBuffer noAad = ByteBuffer.allocate(plaintext.length + 16);
        aead.encrypt(noAad, nonce, plaintext, null);
        assertArrayEquals(plaintext, aead.decrypt(ByteBuffer.wrap(noAad.array()), nonce, null));
        out[0] ^= 1;
        try {
            aead.decrypt(ByteBuffer.wrap(out), nonce, aad);
            fail();
        } catch (AEADBadTagException expected) {
        }
    }

    private static byte[] hex(String s) {
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }
}
