/*
 * A Runnable that detaches the good4chenyang service's locationListener from its mLocationManager.
 * Any exception the call throws is printed and swallowed, so running it never fails.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;

public class RemoveLocationUpdatesTask implements Runnable {
    public final good4chenyang service;

    public RemoveLocationUpdatesTask(good4chenyang service) {
        this.service = service;
    }
    // Removes the service's location listener from the location manager.
    @Override
    @SuppressLint("MissingPermission")
    public void run() {
        try {
            service.mLocationManager.removeUpdates(service.locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
