/*
 * A Runnable that works directly on MainActivity's save-folder list, adapter and grid, and does
 * nothing when that list is null. When the name is found it moves that entry first and sets
 * currentPosition to 0; otherwise order and currentPosition are left as they were. The grid is
 * rebound in either case, with the share button cleared.
 */
package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Moves the entry named dirName to the front of saveDirItems, selects it, and rebinds the grid to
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
        if (null == activity.saveDirItems) {
            return;
        }
        // Names are compared exactly. Example: [A, B, C] with dirName C becomes [C, A, B]; only
        // the first match is moved.
        for (int mi = 0; mi < activity.saveDirItems.size(); mi++) {
            TrackDirItem item = activity.saveDirItems.get(mi);
            if (item.name.compareTo(dirName) == 0) {
                activity.saveDirItems.remove(item);
                activity.saveDirItems.add(0, item);
                activity.currentPosition = 0;
                // The loop must stop here, since the list was just changed under its index.
                break;
            }
        }

        // The share button is cleared even when no entry matched.
        activity.shareButton = null;
        final GridView gridview = activity.findViewById(R.id.dir_name_table_for_save);
        // The adapter is created once and kept on the activity, then given the current list on
        // every run.
        if (null == activity.saveDirAdapter) {
            activity.saveDirAdapter = new SaveDirAdapter(activity);
        }
        (activity.saveDirAdapter).tracks = activity.saveDirItems;
        try {
            gridview.setAdapter(activity.saveDirAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
