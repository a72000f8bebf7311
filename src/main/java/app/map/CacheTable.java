/*
 * Keeps entries in a LinkedHashMap and reads their key, age and priority only through the abstract
 * accessors a subclass supplies. put stamps the entry with the current time and stores it,
 * replacing any entry with the same key. When the size then exceeds getMaxEntries(), put scans
 * every entry once and evicts one. get drops an expired entry lazily, on read. Both methods are
 * synchronized on the table; context, name and handler are only stored here.
 */
package app.map;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedHashMap;

/**
 * An in-memory table of entries keyed by getEntryKey. An entry older than getExpireInterval() ms
 * is dropped when read; past getMaxEntries() the entry with the largest priority number, the
 * oldest among equals, is evicted.
 */
public abstract class CacheTable {
    public final Context context;
    public final String name;
    public final Handler handler;
    public final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

    public CacheTable(Context context, String name, Handler handler) {
        this.context = context;
        this.name = name;
        this.handler = handler;
    }

    public abstract long getExpireInterval();

    public abstract long getMaxEntries();

    public abstract String getEntryKey(Object entry);

    public abstract long getTimestamp(Object entry);

    public abstract int getPriority(Object entry);

    public abstract void setTimestamp(Object entry, long timestamp);

    public synchronized void put(Object entry) {
        // Stamping before the store means a re-put of an existing key refreshes its age but keeps
        // its original slot, since LinkedHashMap keeps insertion order for a replaced key.
        setTimestamp(entry, System.currentTimeMillis());
        entries.put(getEntryKey(entry), entry);
        // Only one entry is evicted per put, and the new entry itself can be the victim: with max
        // 2 holding priorities 1 and 3, putting priority 2 evicts the 3, while putting priority 5
        // evicts the new entry.
        if (entries.size() > getMaxEntries()) {
            Object victim = null;
            for (Object candidate : entries.values()) {
                if (victim == null || getPriority(candidate) > getPriority(victim)
                        || (getPriority(candidate) == getPriority(victim) && getTimestamp(candidate) < getTimestamp(victim))) {
                    victim = candidate;
                }
            }
            entries.remove(getEntryKey(victim));
        }
    }

    // Null when the key is absent or its entry has expired.
    public synchronized Object get(String key) {
        Object entry = entries.get(key);
        // The comparison is strict, so an entry exactly getExpireInterval() ms old is still
        // returned.
        if (entry != null && System.currentTimeMillis() - getTimestamp(entry) > getExpireInterval()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }
}
