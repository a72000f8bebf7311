/*
 * Converts between screen pixels and latitude/longitude for the host map view. Each conversion
 * goes through the view's MapProjector and a GeoPoint held as integer fixed-point values via
 * E6Utils. getVisibleRegion maps the four corners of the map area with fromPoint.
 */
package app.map;

import android.graphics.Point;
import android.graphics.PointF;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.VisibleRegion;

public final class ProjectionDelegate implements MapProjection {
    public MapHost mapHost;

    public ProjectionDelegate(MapHost mapHost) {
        this.mapHost = mapHost;
    }

    /**
     * Maps a screen pixel through the projector's current centre, scale and offset; unlike the
     * forward conversions it does not call updateProjection first.
     */
    public final LatLng fromPoint(Point point) {
        int x = point.x;
        int y = point.y;
        MapViewImpl mapView = (MapViewImpl) mapHost;
        PointF screenPoint = new PointF(x, y);
        MapProjector projector = mapView.projector;
        GeoPoint geoPoint = MapProjector.toGeoPoint(projector.fromScreenPoint(screenPoint, projector.mapCenter, projector.screenCenter, projector.scale, projector.offset));
        double latitude = E6Utils.fromFixedPoint((int) geoPoint.latE6);
        double longitude = E6Utils.fromFixedPoint((int) geoPoint.lonE6);
        return new LatLng(latitude, longitude);
    }

    public final VisibleRegion getVisibleRegion() {
        LatLngBounds bounds = null;
        LatLng topLeft = null;
        LatLng topRight = null;
        LatLng bottomLeft = null;
        LatLng bottomRight = null;
        // Corners computed before a failure are still reported
        try {
            int width = ((MapViewImpl) mapHost).getMapWidth();
            int height = ((MapViewImpl) mapHost).getMapHeight();
            topLeft = fromPoint(new Point(0, 0));
            topRight = fromPoint(new Point(width, 0));
            bottomLeft = fromPoint(new Point(0, height));
            bottomRight = fromPoint(new Point(width, height));
            bounds = LatLngBounds.builder().include(bottomLeft).include(bottomRight).include(topLeft).include(topRight).build();
        } catch (Throwable throwable) {
            MapUtils.logException(throwable, "ProjectionDelegateImp", "getVisibleRegion");
        }
        // VisibleRegion takes the bottom corners first, as the near edge, then the top corners as
        // the far edge.
        return new VisibleRegion(bottomLeft, bottomRight, topLeft, topRight, bounds);
    }

    /**
     * Refreshes the projection before mapping; latitude and longitude become int fixed-point
     * values, so any precision beyond that is cut off.
     */
    public final PointF toScreenPointF(LatLng latLng) {
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        MapViewImpl mapView = (MapViewImpl) mapHost;
        mapView.updateProjection();
        GeoPoint geoPoint = new GeoPoint((int) E6Utils.toFixedPoint(latitude), (int) E6Utils.toFixedPoint(longitude));
        MapProjector projector = mapView.projector;
        PointF pointF = projector.toScreenPoint(geoPoint, projector.mapCenter, projector.screenCenter, projector.scale);
        return new PointF(pointF.x, pointF.y);
    }

    /**
     * Returns null for a null input and (0, 0) while the view has no projector; the int casts
     * truncate toward zero, so 12.9 becomes 12.
     */
    public final Point toPoint(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        double latitude = latLng.latitude;
        double longitude = latLng.longitude;
        MapViewImpl mapView = (MapViewImpl) mapHost;
        int x = 0;
        int y = 0;
        if (mapView.projector != null) {
            mapView.updateProjection();
            GeoPoint geoPoint = new GeoPoint((int) E6Utils.toFixedPoint(latitude), (int) E6Utils.toFixedPoint(longitude));
            MapProjector projector = mapView.projector;
            PointF pointF = projector.toScreenPoint(geoPoint, projector.mapCenter, projector.screenCenter, projector.scale);
            x = (int) pointF.x;
            y = (int) pointF.y;
        }
        return new Point(x, y);
    }
}
