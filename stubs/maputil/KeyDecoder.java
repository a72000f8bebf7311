// Stand-in for the decoder of the app's hidden strings: it decodes nothing and returns its input
// unchanged.
package maputil;

public final class KeyDecoder {
    public static String decode(String encoded) {
        return encoded;
    }
}
