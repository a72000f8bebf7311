// Stand-in for the overlay side of the AMap 2D engine's map delegate (IAMapDelegate), obfuscated
// in map2d-6.0.0.jar.
package app.map;

public interface MapDelegateImpl extends MapHost {
    MapViewCore.Projection getProjection();

    void latLngToPixel(double latitude, double longitude, PixelPoint out);

    boolean removeOverlay(String id);
}
