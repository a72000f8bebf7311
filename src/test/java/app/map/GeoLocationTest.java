/*
 * Checks that distanceTo gives metres: 0.001 degrees of latitude comes to about 111 m, and a null
 * other point gives 0.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoLocationTest {
    @Test
    public void distanceToGivesMetresBetweenPoints() {
        GeoLocation a = new GeoLocation(null);
        a.latitude = 30.0;
        a.longitude = 120.0;
        GeoLocation b = new GeoLocation(null);
        b.latitude = 30.001;
        b.longitude = 120.0;
        assertEquals(111.0, a.distanceTo(b), 0.5);
        assertEquals(0.0, a.distanceTo(null), 0.0);
    }
}
