/*
 * A mutable int pair whose fields start at zero; no conversion happens here.
 */
package app.map;

/**
 * An int point filled by the map host: x holds the longitude side, y the latitude side.
 */
public final class PixelPoint {
    public int x;
    public int y;
}
