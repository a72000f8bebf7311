/*
 * Produces the URL of one map tile: a non-empty MapSettings.customTileUrl is used as the format
 * with zoom, x and y in that order; otherwise the format from TileUrlConfig gets the same three
 * values plus config.extraParameter.
 */
package app.map;

import java.util.Locale;

public final class UrlBuilder implements TileUrlProvider {
    public final TileSource.Config config;

    public UrlBuilder(TileSource.Config config) {
        this.config = config;
    }

    @Override // app.map.TileUrlProvider
    public final String buildUrl(int x, int y, int zoom) {
        String customUrl = MapSettings.customTileUrl;
        if (customUrl == null || customUrl.equals("")) {
            TileUrlConfig.init();
            // Locale.US keeps the formatted numbers in ASCII digits whatever the device locale.
            return String.format(Locale.US, TileUrlConfig.getTileUrlFormat(), zoom, x, y, config.extraParameter);
        }
        return String.format(Locale.US, customUrl, zoom, x, y);
    }
}
