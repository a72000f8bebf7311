/*
 * Mutable location record whose distanceTo treats a small area as flat and returns an approximate
 * distance in metres, not a great-circle result.
 */
package app.map;

/**
 * 带时间戳、海拔、速度等信息的坐标点，可计算与另一点之间的距离。
 */
public class GeoLocation {
    public float accuracy;
    public float bearing;
    public double latitude;
    public double longitude;
    public long timestamp;
    public double altitude;
    public float speed;

    /**
     * source is ignored and every field starts at zero.
     */
    public GeoLocation(final String source) {
        super();
        this.timestamp = 0L;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.altitude = 0.0;
        this.speed = 0f;
        this.bearing = 0f;
        this.accuracy = 0f;
    }

    public final double distanceTo(final GeoLocation other) {
        if(other != null) {
            double longitude1 = this.longitude;
            double latitude1 = this.latitude;
            double longitude2 = other.longitude;
            double latitude2 = other.latitude;
            // 按纬度估算的地球半径
            double radius = (90.0 - latitude1) * 21412.0 / 90.0 + 6356725.0;
            // 0.01745329… converts degrees to radians. The east-west span is scaled by
            // cos(latitude1).
            double dx = (longitude2 * 0.01745329238474369 - longitude1 * 0.01745329238474369)
                    * (Math.cos(3.1415927410125732 * latitude1 / 180.0) * radius);
            // One degree of latitude at the equator gives dy = 0.0174533 × 6378137 ≈ 111319
            // metres.
            double dy = (latitude2 * 0.01745329238474369 - latitude1 * 0.01745329238474369) * radius;
            // Raising to 0.5 is the square root, giving the straight-line length of (dx, dy).
            // Radius and cosine both come from this point's latitude, so a.distanceTo(b) and
            // b.distanceTo(a) can differ slightly.
            return Math.pow(dy * dy + dx * dx, 0.5);
        }
        // A null other gives a distance of 0.
        return 0.0;
    }

}
