package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Moves the entry named dirName to the front of markerList, selects it, and rebinds the grid to
 * that list.
 */
public class UpdateDirListTask implements Runnable {

    public final String dirName;
    public final MainActivity activity;

    public UpdateDirListTask(MainActivity activity, String dirName) {
        this.activity = activity;
        this.dirName = dirName;
    }

    @Override
    public void run() {
        if (null == activity.markerList) {
            return;
        }
        for (int mi = 0; mi < activity.markerList.size(); mi++) {
            TrackDirItem item = activity.markerList.get(mi);
            // Only the first match moves. With no match, the order and currentPosition stay as
            // they were.
            if (item.name.compareTo(dirName) == 0) {
                // The break right after remove/add keeps the loop off the reordered list.
                activity.markerList.remove(item);
                activity.markerList.add(0, item);
                activity.currentPosition = 0;
                break;
            }
        }

        activity.shareButton = null;
        final GridView gridview = activity.findViewById(R.id.dir_name_table_for_save);
        // The adapter is created once and reused; only its tracks list is replaced.
        if (null == activity.locationStore) {
            activity.locationStore = new SaveDirAdapter(activity);
        }
        (activity.locationStore).tracks = activity.markerList;
        try {
            gridview.setAdapter(activity.locationStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
