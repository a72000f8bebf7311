/*
 * Plain holder for one cache row: key and value are fixed at construction, while timestamp starts
 * at 0 and, like priority, stays writable.
 */
package app.map;

/**
 * One cached value with its key, the time it was stored and its priority (a larger number is
 * evicted first).
 */
public class CacheEntry {
    public final String key;
    public final Object value;
    public long timestamp;
    public int priority;

    public CacheEntry(String key, Object value, int priority) {
        this.key = key;
        this.value = value;
        this.priority = priority;
    }

    public String getKey() {
        return key;
    }
}
