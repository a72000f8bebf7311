package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Binds the map tab's current note media to the media_table grid. It skips when the view is gone, loads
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
        if(AppGlobals.mapState.destroyed > 0){
            return;
        }
        if(AppGlobals.mapState.currentNote == null || AppGlobals.mapState.currentNote.mediaItems == null){
            return;
        }
        if(fragment.primaryNoteSlot == null){
            // The adapter is created once and reused on later runs.
            fragment.primaryNoteSlot = new NoteAdapter(activity, activity);
        }
        // The adapter holds the note's own list object.
        fragment.primaryNoteSlot.notes = AppGlobals.mapState.currentNote.mediaItems;
        GridView cusLayout = fragment.rootView.findViewById(R.id.media_table);
        try{
            cusLayout.setAdapter(fragment.primaryNoteSlot);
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
