/*
 * Implements ChaCha20-Poly1305 authenticated encryption over ByteBuffers, and separately a chain
 * of byte-transforming stages. The key constructor builds two ciphers from one key: the one in
 * data yields the Poly1305 key from block 0 for a nonce, and the one in next does the encryption.
 * encrypt writes ciphertext and then the tag, while decrypt checks the tag before it decrypts
 * anything. process feeds each stage's transform output into the next stage as its data.
 */
package app.map;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.google.android.gms.internal.ads.ChaCha20;
import com.google.crypto.tink.aead.internal.Poly1305;
import com.google.crypto.tink.config.internal.TinkFipsUtil;
import com.google.crypto.tink.subtle.Bytes;

public abstract class ChaCha20Poly1305Base {
    // Either the encrypting cipher or the next stage of the processing chain
    public Object next;
    // Either the key-deriving cipher or the bytes handed to this stage
    public Object data;

    /**
     * Writes the ciphertext at output's position followed by the 16-byte tag, so output needs at
     * least plaintext.length + 16 bytes remaining; a null aad is treated as empty.
     */
    public void encrypt(ByteBuffer output, byte[] nonce, byte[] plaintext, byte[] aad) {
        if (output.remaining() < 16 + plaintext.length)
            throw new IllegalArgumentException("Given ByteBuffer output is too small");
        int position = output.position();
        ChaCha20 cipher = (ChaCha20) next;
        Objects.requireNonNull(cipher);
        if (output.remaining() < plaintext.length)
            throw new IllegalArgumentException("Given ByteBuffer output is too small");
        // process leaves output's position just past the ciphertext, which the next lines rewind.
        cipher.process(nonce, output, ByteBuffer.wrap(plaintext));
        ((Buffer) output).position(position);
        ((Buffer) output).limit(output.limit() - 16);
        if (aad == null)
            aad = new byte[0];
        // buildMacInput drains output from the rewound position up to the limit, which is 16 bytes
        // short, and leaves the position exactly where the tag goes; restoring the limit and
        // putting the tag then appends it right after the ciphertext.
        byte[] tag = Poly1305.computeMac(deriveKey(nonce), buildMacInput(aad, output));
        ((Buffer) output).limit(output.limit() + 16);
        output.put(tag);
    }

    /**
     * Expects ciphertext followed by a 16-byte tag between position and limit; on a tag mismatch
     * it throws AEADBadTagException and decrypts nothing.
     */
    public byte[] decrypt(ByteBuffer input, byte[] nonce, byte[] aad) throws GeneralSecurityException {
        if (input.remaining() < 16)
            throw new GeneralSecurityException("ciphertext too short");
        int position = input.position();
        // Reads the tag from the last 16 bytes, then rewinds and shrinks the limit so only the
        // ciphertext is left for the MAC and the cipher.
        byte[] tag = new byte[16];
        ((Buffer) input).position(input.limit() - 16);
        input.get(tag);
        ((Buffer) input).position(position);
        ((Buffer) input).limit(input.limit() - 16);
        if (aad == null)
            aad = new byte[0];
        // Any failure in the MAC check, including a mismatch, is rethrown as AEADBadTagException.
        try {
            if (!Bytes.equal(Poly1305.computeMac(deriveKey(nonce), buildMacInput(aad, input)), tag))
                throw new GeneralSecurityException("invalid MAC");
        } catch (GeneralSecurityException e) {
            throw new AEADBadTagException(e.toString());
        }
        ((Buffer) input).position(position);
        // The position was reset just above because buildMacInput consumed the ciphertext; without
        // that reset the cipher would see no bytes to decrypt.
        ChaCha20 cipher = (ChaCha20) next;
        Objects.requireNonNull(cipher);
        // Sized to the ciphertext alone, since the limit now excludes the tag.
        ByteBuffer output = ByteBuffer.allocate(input.remaining());
        cipher.process(nonce, output, input);
        return output.array();
    }

    public ChaCha20Poly1305Base() {
        data = null;
    }

    /**
     * Links this stage in front of previous, so that process runs this stage's transform and hands
     * the result to previous.
     */
    public ChaCha20Poly1305Base(ChaCha20Poly1305Base previous) {
        data = null;
        next = previous;
    }

    /**
     * Refuses construction when FIPS-only mode is active, then builds the encrypting cipher with
     * counter 1 and the key-deriving one with counter 0.
     */
    public ChaCha20Poly1305Base(byte[] key) throws GeneralSecurityException {
        if (!TinkFipsUtil.AlgorithmFipsCompatibility.ALGORITHM_NOT_FIPS.isCompatible())
            throw new GeneralSecurityException("Can not use ChaCha20Poly1305 in FIPS-mode.");
        next = createCipher(key, 1);
        data = createCipher(key, 0);
    }

    // MAC input: AAD and ciphertext, each zero-padded to 16 bytes, then both lengths as little-endian longs
    public static byte[] buildMacInput(byte[] aad, ByteBuffer ciphertext) {
        // Example: 5 AAD bytes pad to 16; 20 ciphertext bytes give 36, plus 12 padding to reach
        // 48; the extra 16 bytes hold the two lengths, giving 64 bytes.
        int paddedAadLength = aad.length;
        if ((paddedAadLength & 15) != 0)
            paddedAadLength += 16 - (paddedAadLength & 15);
        int ciphertextLength = ciphertext.remaining();
        int macInputSize = paddedAadLength + ciphertextLength;
        // Padding the sum works because paddedAadLength is already a multiple of 16.
        if (ciphertextLength % 16 != 0)
            macInputSize += 16 - ciphertextLength % 16;
        ByteBuffer macInput = ByteBuffer.allocate(16 + macInputSize).order(ByteOrder.LITTLE_ENDIAN);
        macInput.put(aad);
        ((Buffer) macInput).position(paddedAadLength);
        // This consumes ciphertext, moving its position to its limit; encrypt relies on that
        // position afterwards.
        macInput.put(ciphertext);
        ((Buffer) macInput).position(macInputSize);
        // The unpadded lengths are written, little-endian because of the buffer order.
        macInput.putLong(aad.length);
        macInput.putLong(ciphertextLength);
        return macInput.array();
    }

    /**
     * Recurses through next, so the result is the last stage's transform output; data must hold
     * this stage's input first, and next must be a stage rather than a cipher here.
     */
    public byte[] process() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] transformValue = transform((byte[]) data);
        if (next != null) {
            ((ChaCha20Poly1305Base) next).data = transformValue;
            transformValue = ((ChaCha20Poly1305Base) next).process();
        }
        return transformValue;
    }

    public abstract byte[] transform(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    public void onInput(byte[] input) {
    }

    public abstract ChaCha20 createCipher(byte[] key, int counter) throws InvalidKeyException;

    /**
     * Takes the first 32 bytes of the counter-0 block from the cipher in data as the Poly1305 key,
     * so each nonce gets its own MAC key.
     */
    public byte[] deriveKey(byte[] nonce) {
        ByteBuffer block = ((ChaCha20) data).chacha20Block(nonce, 0);
        byte[] key = new byte[32];
        block.get(key);
        return key;
    }
}
