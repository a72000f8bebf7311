/*
 * Wraps the unregister call in a Runnable. It reads the fused client and the callback from the
 * service when it runs, not when it is built, so it uses whatever the service holds at that
 * moment.
 */
package app.track;

import android.annotation.SuppressLint;

import com.nortedex.chenyang.sharetrack.good4chenyang;

/**
 * Stops the location updates of the service's fused client to the service's callback.
 */
public class RemoveFusedLocationUpdatesTask implements Runnable {

    public final good4chenyang service;
    public RemoveFusedLocationUpdatesTask(good4chenyang service) { this.service = service; }

    @Override
    @SuppressLint("MissingPermission")
    public void run() {

        // Any exception is printed and swallowed, so run never throws.
        try {
            service.mFusedLocationClient.removeLocationUpdates(service.mFusedCallback);

        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
