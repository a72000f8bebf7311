/*
 * Receives location fixes from the map's location source, keeps the latest one and forwards it to
 * the map view only while its my-location display is enabled.
 */
package app.map;

import android.location.Location;

import com.amap.api.maps2d.LocationSource;

public final class MapLocationListener implements LocationSource.OnLocationChangedListener {
    public MapHost host;
    public Location lastLocation;

    public MapLocationListener(MapHost mapHost) {
        this.host = mapHost;
    }

    @Override // com.amap.api.maps2d.LocationSource.OnLocationChangedListener
    public final void onLocationChanged(Location location) {
        this.lastLocation = location;
        try {
            if (((MapViewImpl) host).myLocationEnabled) {
                ((MapViewImpl) host).updateMyLocation(location);
            }
        } catch (Throwable th) {
            // Any failure, including a host that is not a MapViewImpl, is logged here instead of
            // being thrown back into the location source.
            MapUtils.logException(th, "AMapOnLocationChangedListener", "onLocationChanged");
        }
    }
}
