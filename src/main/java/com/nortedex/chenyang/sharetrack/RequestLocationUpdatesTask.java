/*
 * A Runnable that re-registers the good4chenyang service's locationListener for GPS updates, using
 * the service's current collection interval.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

public class RequestLocationUpdatesTask implements Runnable {
    public final good4chenyang service;
    public RequestLocationUpdatesTask(good4chenyang service) {
        this.service = service;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void run() {
        try {
            // Removing the listener first means each run registers afresh with whatever
            // mcurCollectInterval holds at that moment.
            service.mLocationManager.removeUpdates(service.locationListener);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // durationTime is the minimum time between updates in milliseconds and minDistance
                // the minimum movement in metres. Callbacks arrive on mCollectHandlerThread's
                // looper, not on the calling thread.
                service.mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, service.mcurCollectInterval.durationTime, service.mcurCollectInterval.minDistance, service.locationListener,
                        service.mCollectHandlerThread.getLooper());
            } else {
                service.mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, service.mcurCollectInterval.durationTime, service.mcurCollectInterval.minDistance, service.locationListener,
                        service.mCollectHandlerThread.getLooper());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
