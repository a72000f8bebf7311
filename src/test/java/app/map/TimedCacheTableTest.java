/*
 * Checks a timed cache table's expiry and its size limit of one hundred entries.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TimedCacheTableTest {
    @Test
    public void entriesExpireAfterTwoMinutesAndTableHoldsAHundred() {
        TimedCacheTable table = new TimedCacheTable(null, "poi", null);
        CacheEntry entry = new CacheEntry("k", "v", 1);
        table.put(entry);
        assertSame(entry, table.get("k"));
        // Backdating by one millisecond past two minutes is enough for get to return null.
        table.setTimestamp(entry, System.currentTimeMillis() - 120_001L);
        assertNull(table.get("k"));

        for (int i = 0; i < 101; i++) {
            table.put(new CacheEntry("k" + i, i, i == 50 ? 5 : 1));
        }
        assertEquals(100, table.entries.size());
        // After 101 puts, the entry built with 5 instead of 1 as its third argument is the one no
        // longer found.
        assertNull(table.get("k50"));
    }
}
