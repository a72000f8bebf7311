// Stand-in for the AMap 2D engine's screen projection (Projection.java inside map2d-6.0.0.jar,
// obfuscated there).
package app.map;

import android.graphics.Point;

public interface MapViewCore {
    interface Projection {
        Point toScreenLocation(GeoPoint geoPoint, Point reuse);
    }
}
