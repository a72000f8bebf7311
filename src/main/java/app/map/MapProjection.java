package app.map;

/**
 * Marks the screen/geo projection of a map; it declares no members.
 */
public interface MapProjection {
}
