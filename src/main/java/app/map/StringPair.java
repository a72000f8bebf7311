/*
 * Mutable holder for one key string and one value string.
 */
package app.map;

public final class StringPair {
    public String key;
    public String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
