/*
 * Thread that builds a reverse-geocode query around one LatLng and passes it to the activity's
 * shared geocodeSearch. The call is asynchronous, so run returns before any address is known and
 * the result reaches whatever listener that search object has.
 */
package app.track;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.nortedex.chenyang.sharetrack.MainActivity;

public class ReverseGeocodeThread extends Thread {
    public final MainActivity activity;
    public final LatLng latLng;

    @Override
    public void run() {
        try {
            LatLonPoint latLonPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");
            activity.geocodeSearch.getFromLocationAsyn(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ReverseGeocodeThread(MainActivity activity, LatLng latLng) {
        this.activity = activity;
        this.latLng = latLng;
    }

}
