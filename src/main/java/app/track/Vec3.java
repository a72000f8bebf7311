/*
 * Holds three mutable float values named x, y and z.
 */
package app.track;

public class Vec3 {
    public float x;
    public float y;
    public float z;
}
