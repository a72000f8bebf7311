// Stand-in for the AMap 2D engine's tile layer settings (Mediator's layer config, obfuscated in
// map2d-6.0.0.jar): only the extra URL parameter that UrlBuilder reads.
package app.map;

public class TileSource {
    public static class Config {
        public String extraParameter = "";
    }
}
