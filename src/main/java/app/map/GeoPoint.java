/*
 * Holds one map position in two forms, degrees scaled by 1,000,000 (E6) and projected Mercator
 * x/y, and fills the Mercator form on demand. Constructors set either form or both, and getX and
 * getY derive a missing Mercator value from the E6 fields and cache it in the same object.
 * Equality and hashing cover all four fields.
 */
package app.map;

public final class GeoPoint {
    public long latE6 = Long.MIN_VALUE;
    public long lonE6 = Long.MIN_VALUE;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative one; here it only marks a
     * Mercator value as not yet computed.
     */
    public double mercatorY = Double.MIN_VALUE;
    public double mercatorX = Double.MIN_VALUE;

    public GeoPoint() {
        this.latE6 = 0;
        this.lonE6 = 0;
    }

    public GeoPoint(double mercatorY, double mercatorX, long latE6, long lonE6) {
        this.mercatorY = mercatorY;
        this.mercatorX = mercatorX;
        this.latE6 = latE6;
        this.lonE6 = lonE6;
    }

    // With isE6 set the values are degrees stored as E6 integers, otherwise they are Mercator values.
    public GeoPoint(double first, double second, boolean isE6) {
        if (isE6) {
            // The cast truncates toward zero: 12.3456789 becomes 12345678.9 and then 12345678.
            this.latE6 = (long) (first * 1000000.0d);
            this.lonE6 = (long) (1000000.0d * second);
            return;
        }
        // Mercator-only points keep Long.MIN_VALUE in both E6 fields.
        this.mercatorY = first;
        this.mercatorX = second;
    }

    public GeoPoint(int latE6, int lonE6) {
        this.latE6 = latE6;
        this.lonE6 = lonE6;
    }

    // Lazily computes the Mercator x value from the E6 coordinate.
    public final double getX() {
        // The bitwise test matches only the exact sentinel, so any computed value, including 0.0,
        // is returned as cached.
        if (Double.doubleToLongBits(this.mercatorX) == Double.doubleToLongBits(Double.MIN_VALUE)) {
            // Reads lonE6. For 90 degrees this gives 90 * 2.003750834E7 / 180 = 1.001875417E7.
            this.mercatorX = (E6Utils.fromFixedPoint(this.lonE6) * 2.003750834E7d) / 180.0d;
        }
        return this.mercatorX;
    }

    // Lazily computes the Mercator y value from the E6 coordinate.
    public final double getY() {
        if (Double.doubleToLongBits(this.mercatorY) == Double.doubleToLongBits(Double.MIN_VALUE)) {
            // At latitude 0 the tangent argument is 90 * pi / 360 = pi / 4, tan gives 1 and log
            // gives 0, so y is 0.
            this.mercatorY = Math.log(Math.tan(((E6Utils.fromFixedPoint(this.latE6) + 90.0d) * 3.141592653589793d) / 360.0d)) / 0.017453292519943295d * 2.003750834E7d / 180.0d;
        }
        return this.mercatorY;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GeoPoint geoPoint = (GeoPoint) obj;
        // Cached Mercator fields take part, so two points built from the same E6 values compare
        // equal only when getX and getY have run alike on both.
        if (this.latE6 != geoPoint.latE6 || this.lonE6 != geoPoint.lonE6 || Double.doubleToLongBits(this.mercatorY) != Double.doubleToLongBits(geoPoint.mercatorY) || Double.doubleToLongBits(this.mercatorX) != Double.doubleToLongBits(geoPoint.mercatorX)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        long lat = this.latE6;
        long lon = this.lonE6;
        long doubleToLongBits = Double.doubleToLongBits(this.mercatorY);
        long doubleToLongBits2 = Double.doubleToLongBits(this.mercatorX);
        return ((((((((int) (lat ^ (lat >>> 32))) + 31) * 31) + ((int) (lon ^ (lon >>> 32)))) * 31) + ((int) (doubleToLongBits ^ (doubleToLongBits >>> 32)))) * 31) + ((int) (doubleToLongBits2 ^ (doubleToLongBits2 >>> 32)));
    }
}
