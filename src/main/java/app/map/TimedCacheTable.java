/*
 * Fixes the policy of a CacheTable for CacheEntry items: an expire interval of 120000, at most 100
 * entries, and key, timestamp and priority read straight from each entry.
 */
package app.map;

import android.content.Context;
import android.os.Handler;

public final class TimedCacheTable extends CacheTable {
    public TimedCacheTable(Context context, String name, Handler handler) {
        super(context, name, handler);
    }

    @Override // app.map.CacheTable
    public final long getExpireInterval() {
        return 120000L;
    }

    @Override // app.map.CacheTable
    public final long getMaxEntries() {
        return 100L;
    }

    @Override // app.map.CacheTable
    public final String getEntryKey(Object obj) {
        CacheEntry entry = (CacheEntry) obj;
        // Null entries map to an empty key, timestamp 0 and priority 99, so these getters do not
        // throw on them; setTimestamp has no such guard.
        return entry == null ? "" : entry.getKey();
    }

    @Override // app.map.CacheTable
    public final long getTimestamp(Object obj) {
        CacheEntry entry = (CacheEntry) obj;
        if (entry == null) {
            return 0L;
        }
        return entry.timestamp;
    }

    @Override // app.map.CacheTable
    public final int getPriority(Object obj) {
        CacheEntry entry = (CacheEntry) obj;
        return entry == null ? 99 : entry.priority;
    }

    @Override // app.map.CacheTable
    public final void setTimestamp(Object obj, long timestamp) {
        ((CacheEntry) obj).timestamp = timestamp;
    }
}
