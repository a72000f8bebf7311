/*
 * Appends six default category names, read from the activity's string resources, to the shared
 * AppGlobals.categories list. The order of the adds sets their order in the list, and running it
 * twice adds every name twice.
 */
package app.track;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;

public class CategoryLoader implements Runnable {
  public final MainActivity activity;

  public CategoryLoader(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // Load default categories.
    AppGlobals.categories.add(activity.getString(R.string.outdoor_text));
    AppGlobals.categories.add(activity.getString(R.string.hiking_text));
    AppGlobals.categories.add(activity.getString(R.string.mountaineering_text));
    AppGlobals.categories.add(activity.getString(R.string.driving_text));
    AppGlobals.categories.add(activity.getString(R.string.cycling_text));
    AppGlobals.categories.add(activity.getString(R.string.running_text));
  }
}
