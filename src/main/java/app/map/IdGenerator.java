/*
 * Synchronization gives concurrent callers distinct numbers; all prefixes share one counter, so
 * Polygon1 may be followed by Circle2.
 */
package app.map;

/**
 * Overlay ids: the prefix plus a process-wide counter, so the first polygon is "Polygon1".
 */
public final class IdGenerator {
    public static int counter = 0;

    public static synchronized String next(String prefix) {
        counter++;
        return prefix + counter;
    }
}
