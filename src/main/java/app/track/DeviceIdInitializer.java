/*
 * When analytics is on and no device id is stored yet, builds one from the last location fix and
 * the current time, saves it, and caches it in AppGlobals. It then starts the location scan if
 * storage permission is granted, or asks for that permission.
 */
package app.track;

import android.content.Context;
import android.location.Location;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.good4chenyang;

import java.util.Locale;

public class DeviceIdInitializer implements Runnable {
  public final MainActivity activity;

  public DeviceIdInitializer(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // An id shorter than two characters counts as missing.
    if (AppGlobals.analyticsEnabled && AppGlobals.deviceId.length() < 2) {
      good4chenyang tracker = AppGlobals.trackService;
      Location current = tracker.mLastFixedLocation;
      if (current == null) {
        current = tracker.fallbackLocation();
      }
      // A fix at 30.5, 114.25 and time 1000 gives "30.500000l114.250000t1000"; the default locale
      // can change the decimal separator.
      String value = String.format(Locale.getDefault(), "%.6fl%.6ft%d", current.getLatitude(), current.getLongitude(), System.currentTimeMillis());
      AppGlobals.appContext.getSharedPreferences("First.ini", Context.MODE_PRIVATE).edit().putString("IDFV", value).apply();
      AppGlobals.deviceId = value;
    }
    if (AppUtils.hasStoragePermission(activity)) {
      activity.startLocationScan();
    } else {
      AppUtils.requestStoragePermission(activity);
    }
  }
}
