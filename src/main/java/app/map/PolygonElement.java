package app.map;

/**
 * A polygon overlay as the map host keeps it.
 */
public interface PolygonElement extends PolygonOverlay {
}
