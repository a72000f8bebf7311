/*
 * Pushes the tracking service's latest fix to whichever map screen is showing. The run reads the
 * last fixed location from the shared AppGlobals.trackService and converts its coordinates with
 * AppUtils.convertCoordinate. It then finds the primary fragment of the activity's nav host. A
 * MapFragment or TrackDetailFragment first redraws its track, then gets the location through its
 * listener, or through a direct marker update when no listener is set. Other fragments are left
 * untouched.
 */
package app.track;

import android.location.Location;

import androidx.fragment.app.Fragment;

import com.amap.api.maps2d.model.LatLng;
import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

public class LocationUpdateTask implements Runnable {
    public final MainActivity activity;

    public LocationUpdateTask(MainActivity activity1) {
        this.activity = activity1;
    }

    @Override
    public void run() {
        // No service or no fix yet leaves location null, and the track is still redrawn below.
        Location location = AppGlobals.trackService != null ? AppGlobals.trackService.mLastFixedLocation : null;
        if (location != null) {
            LatLng coord = AppUtils.convertCoordinate(location.getLatitude(), location.getLongitude());
            double lat = coord.latitude;
            double lng = coord.longitude;

            // The copy keeps the time, accuracy and other fields of the fix while the service's
            // own Location object keeps its original coordinates.
            Location mapLocation = new Location(location);
            mapLocation.setLongitude(lng);
            mapLocation.setLatitude(lat);
            location = mapLocation;
        }
        Fragment fragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        if (fragment != null) {
            if (fragment instanceof MapFragment) {
                MapFragment mapFragment = (MapFragment) fragment;
                mapFragment.updateTrackOverlay();
                // The track overlay is refreshed before this check, so the route keeps updating
                // even before any fix exists.
                if (location == null) {
                    return;
                }
                // With a listener registered, the location goes through it instead of setting the
                // marker here.
                if (mapFragment.locationListener == null) {
                    mapFragment.updateCurrentMarker(location);
                } else {
                    mapFragment.locationListener.onLocationChanged(location);
                }
            } else if (fragment instanceof TrackDetailFragment) {
                TrackDetailFragment trackFragment = (TrackDetailFragment) fragment;
                trackFragment.drawTrackRoute();
                if (location == null) {
                    return;
                }
                if (trackFragment.locationChangedListener == null) {
                    trackFragment.updateLocationMarker(location);
                } else {
                    trackFragment.locationChangedListener.onLocationChanged(location);
                }
            }
        }
    }
}
