/*
 * Encoder that appends "||1" to the input read as a string. For example, "abc" becomes "abc||1".
 */
package app.map;

public final class TaggedEncoder extends ByteEncoder {
    public TaggedEncoder(final ByteEncoder next) {
        super(next);
    }

    @Override
    public final byte[] encode(final byte[] input) {
        return ByteStrings.toBytes(ByteStrings.fromBytes(input) + "||1");
    }
}
