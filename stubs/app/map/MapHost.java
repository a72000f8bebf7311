// Stand-in for the AMap 2D engine's map delegate interface (IAMapDelegate), which map2d-6.0.0.jar
// keeps only under an obfuscated name.
package app.map;

public interface MapHost {
    void postInvalidate();
}
