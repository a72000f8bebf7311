package app.mapsupport;

/**
 * Marks a component of the map; it declares no members.
 */
public interface MapComponent {
}
