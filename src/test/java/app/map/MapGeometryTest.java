/*
 * Checks the map overlay and projection math under Robolectric. It covers polygon point cleanup,
 * the inside and edge tests and ids, round trips between screen points and coordinates, Web
 * Mercator metres and the coordinate transform's offset helpers. Each test builds its own map
 * view, so none depends on another.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.amap.api.maps2d.model.LatLng;

import java.util.Arrays;

import mapapi.OverlayDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapGeometryTest {
    @Test
    public void polygonKeepsDistinctPointsAndContainsInsideAndEdge() {
        PolygonDelegate polygon = new PolygonDelegate(new MapViewImpl());
        // Nulls, repeated neighbours and a closing point equal to the first are all dropped,
        // leaving the four corners in order.
        polygon.setPoints(Arrays.asList(new LatLng(0, 0), null, new LatLng(0, 1), new LatLng(0, 1),
                new LatLng(1, 1), new LatLng(1, 0), new LatLng(0, 0)));
        assertEquals(Arrays.asList(new LatLng(0, 0), new LatLng(0, 1), new LatLng(1, 1), new LatLng(1, 0)), polygon.toLatLngList());
        assertTrue(polygon.hasBounds());
        assertTrue(polygon.contains(new LatLng(0.5, 0.5)));
        // A point on the bottom edge counts as inside.
        assertTrue(polygon.contains(new LatLng(0, 0.5)));
        assertFalse(polygon.contains(new LatLng(2, 2)));
        assertTrue(polygon.getId().startsWith("Polygon"));
        // An overlay whose id has another prefix is never the same overlay.
        assertFalse(polygon.isSameAs(new OverlayDelegate() {
            public String getId() { return "Circle1"; }
            public float getZIndex() { return 0; }
            public boolean isVisible() { return true; }
            public void destroy() { }
        }));
    }

    @Test
    public void projectionRoundTripsThroughScreenPoints() {
        MapViewImpl map = new MapViewImpl();
        map.projector = new MapProjector();
        // GeoPoint takes microdegrees: 39_900_000 is 39.9 degrees.
        map.projector.mapCenter = new GeoPoint(39_900_000, 116_400_000);
        map.projector.screenCenter = new Point(200, 300);
        map.mapWidth = 400;
        map.mapHeight = 600;
        ProjectionDelegate projection = new ProjectionDelegate(map);
        // The map centre lands exactly on the screen centre.
        assertEquals(new Point(200, 300), projection.toPoint(new LatLng(39.9, 116.4)));
        LatLng back = projection.fromPoint(projection.toPoint(new LatLng(39.9012, 116.4025)));
        assertEquals(39.9012, back.latitude, 1e-4);
        assertEquals(116.4025, back.longitude, 1e-4);
        assertTrue(projection.getVisibleRegion().latLngBounds.contains(new LatLng(39.9, 116.4)));
        assertNull(projection.toPoint(null));
    }

    @Test
    public void geoPointGivesWebMercatorMetres() {
        // 90 degrees of longitude is the earth radius times pi/2: 6378137 × 1.5708 ≈ 10018754.17
        // m.
        assertEquals(1.001875417E7, new GeoPoint(0, 90_000_000).getX(), 1e-3);
        // ln(tan(45° + 22.5°)) × 6378137 ≈ 0.88137 × 6378137 ≈ 5621521.49 m.
        assertEquals(5621521.4854, new GeoPoint(45_000_000, 0).getY(), 1e-3);
        assertEquals(0.0, new GeoPoint(0, 0).getY(), 1e-6);
    }

    @Test
    public void coordinateTransformOffsets() {
        // Only the results are checked; each case isolates a single input.
        assertEquals(1.0, CoordinateTransform.transformLng(18000, 0), 1e-12);
        assertEquals(1.0, CoordinateTransform.transformLat(0, 9000), 1e-12);
        assertEquals(1.1749823064, CoordinateTransform.transformLng(18000, 9000), 1e-9);
    }
}
