// Stand-in for the AMap 2D engine's default tile server settings (obfuscated in map2d-6.0.0.jar).
// The format keeps the argument order (zoom, x, y, extra parameter) and names no server.
package app.map;

public class TileUrlConfig {
    public static String tileUrlFormat;

    public static void init() {
        if (tileUrlFormat == null) {
            tileUrlFormat = "%d/%d/%d%s";
        }
    }

    public static String getTileUrlFormat() {
        return tileUrlFormat;
    }
}
