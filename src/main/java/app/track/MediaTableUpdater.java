package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Binds the session's mediaNotes to the media_table grid. It skips when the view is gone, loads
 * are pending, or there are no notes.
 */
public class MediaTableUpdater implements Runnable {
    public final MapFragment fragment;
    public final MainActivity activity;

    @Override
    public void run(){
        if(fragment.rootView == null){
            return;
        }
        if(GlobalState.session.pendingLoads > 0){
            return;
        }
        if(GlobalState.session.trackInfo.mediaNotes == null){
            return;
        }
        if(fragment.primaryTrack == null){
            // The adapter is created once and reused on later runs.
            fragment.primaryTrack = new NoteAdapter(activity, activity);
        }
        // The adapter holds the session's own list object.
        fragment.primaryTrack.notes = GlobalState.session.trackInfo.mediaNotes;
        GridView cusLayout = fragment.rootView.findViewById(R.id.media_table);
        try{
            cusLayout.setAdapter(fragment.primaryTrack);
        }catch (Exception e){
            e.printStackTrace();
        }
        return;
    }


    public MediaTableUpdater(MapFragment fragment,MainActivity activity){
        this.fragment = fragment;
        this.activity = activity;
    }
}
