/*
 * Converts degrees to and from integer millionths: toFixedPoint(1.5) gives 1500000 and
 * fromFixedPoint(1500000) gives 1.5 again.
 */
package app.map;

/**
 * E6 fixed-point conversions: degrees are stored as integers of millionths of a degree.
 */
public final class E6Utils {
    // The cast truncates toward zero, so 116.3974567 becomes 116397456.
    public static long toFixedPoint(double degrees) {
        return (long) (degrees * 1000000.0d);
    }

    public static double fromFixedPoint(long fixedPoint) {
        return fixedPoint / 1000000.0d;
    }
}
