/*
 * Parameters come as x, y, zoom, unlike customTileUrl's zoom, x, y order.
 */
package app.map;

/**
 * Formats the URL of one map tile.
 */
public interface TileUrlProvider {
    String buildUrl(int x, int y, int zoom);
}
