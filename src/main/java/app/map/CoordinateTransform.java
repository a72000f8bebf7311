/*
 * Computes offset terms for longitude and latitude by mixing both inputs through sine and cosine.
 */
package app.map;

// 坐标偏移计算
public final class CoordinateTransform {
    public static double transformLng(double lng, double lat) {
        return lng / 18000 * Math.cos(lat / 100000) + lat / 9000 * Math.sin(lng / 100000);
    }
    public static double transformLat(double lng, double lat) {
        // Example: transformLat(0, 9000) = 0 + 9000/9000 * cos(0) = 1.
        return lng / 18000 * Math.sin(lat / 100000) + lat / 9000 * Math.cos(lng / 100000);
    }
}
