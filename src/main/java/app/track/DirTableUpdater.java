/*
 * Runnable that binds the activity's allDays list to the fragment's dir_name_table grid. It
 * creates the fragment's TrackDirAdapter on first use and reuses it later. It does nothing when
 * the fragment has no content view or activity.lastCount is positive.
 */
package app.track;

import android.view.View;
import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.TrackFragment;

import java.util.List;

public class DirTableUpdater implements Runnable {
    public final TrackFragment fragment;
    public final MainActivity activity;

    @Override
    public void run(){
        View contentView = fragment.contentView;
        if(contentView == null){
            return;
        }
        if(activity.lastCount > 0){
            return;
        }
        GridView gridView = contentView.findViewById(R.id.dir_name_table);
        if(fragment.dirAdapter == null){
            fragment.dirAdapter = new TrackDirAdapter(activity);
        }
        TrackDirAdapter adapter = fragment.dirAdapter;
        List<DirEntry> dirList = activity.allDays;
        // lastSearchIndex is reset to -1 each time a new list is bound.
        adapter.activity.lastSearchIndex = -1;
        adapter.dirs = dirList;
        try{
            // A failing setAdapter, including a null gridView when the grid is missing, is printed
            // rather than thrown.
            gridView.setAdapter(adapter);
        }catch (Exception e){
            e.printStackTrace();
        }
        return;
    }


    public DirTableUpdater(TrackFragment fragment, MainActivity activity){
        this.fragment = fragment;
        this.activity = activity;
    }
}
