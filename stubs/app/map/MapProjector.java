// Stand-in for the AMap 2D engine's map projection (MapProjection.java, obfuscated in
// map2d-6.0.0.jar): a flat spherical-Mercator mapping, scale metres per pixel around mapCenter,
// with no rotation or tilt. offset is unused.
package app.map;

import android.graphics.Point;
import android.graphics.PointF;

public class MapProjector {
    public GeoPoint mapCenter = new GeoPoint();
    public Point screenCenter = new Point();
    public double scale = 1.0d;
    public PointF offset = new PointF();

    public PointF toScreenPoint(GeoPoint geoPoint, GeoPoint center, Point screenCenter, double scale) {
        return new PointF((float) (screenCenter.x + (geoPoint.getX() - center.getX()) / scale), (float) (screenCenter.y - (geoPoint.getY() - center.getY()) / scale));
    }

    // Returns a point holding Mercator values; toGeoPoint turns it into E6 degrees.
    public GeoPoint fromScreenPoint(PointF point, GeoPoint center, Point screenCenter, double scale, PointF offset) {
        return new GeoPoint(center.getY() - (point.y - screenCenter.y) * scale, center.getX() + (point.x - screenCenter.x) * scale, false);
    }

    // Mercator back to E6 degrees, built (latitude, longitude) as GeoPoint's callers do.
    public static GeoPoint toGeoPoint(GeoPoint mercator) {
        double longitude = mercator.getX() * 180.0d / 2.003750834E7d;
        double latitude = Math.atan(Math.exp(mercator.getY() / 2.003750834E7d * Math.PI)) * 360.0d / Math.PI - 90.0d;
        return new GeoPoint((int) E6Utils.toFixedPoint(latitude), (int) E6Utils.toFixedPoint(longitude));
    }
}
