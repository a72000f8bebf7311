// Stand-in for the AMap 2D engine's message queue that it hands to CompassView (obfuscated in
// map2d-6.0.0.jar); CompassView does not use it.
package app.map;

public class MapOptions {
}
