/*
 * Static fields, so every map in the process reads and writes the same scale and tile URL.
 */
package app.map;

/**
 * Map-wide settings: scale sizes the control bitmaps; customTileUrl, when set, is a tile URL format
 * taking zoom, x and y.
 */
public final class MapSettings {
    public static float scale = 1.0f;
    public static String customTileUrl = null;
}
