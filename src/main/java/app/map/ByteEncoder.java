/*
 * Chains encoders through next: for A→B→null, A.run(x) returns A.encode(B.encode(x)), and a null
 * next ends the recursion.
 */
package app.map;

/**
 * An encoding stage. run() lets the next stage encode first and then encodes its output, so the
 * innermost stage runs first.
 */
public abstract class ByteEncoder {
    public final ByteEncoder next;

    public ByteEncoder(ByteEncoder next) {
        this.next = next;
    }

    public abstract byte[] encode(byte[] input);

    public byte[] run(byte[] input) {
        return encode(next == null ? input : next.run(input));
    }
}
