/*
 * Joins PolygonOverlay and MapComponent into one type without adding members.
 */
package app.map;

import app.mapsupport.MapComponent;

public interface MapEngine extends PolygonOverlay, MapComponent {
}
