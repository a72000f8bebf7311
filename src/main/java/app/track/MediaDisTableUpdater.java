/*
 * Runnable that points the fragment's secondary NoteAdapter at the current note's mediaItems in
 * AppGlobals.mapState, then sets it on the grid. The adapter is created on first use and kept on
 * the fragment for later runs.
 */
package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.R;

/**
 * Binds the map tab's current note media to the media_table_dis grid. It skips when the view is gone,
 * loads are pending, or there are no notes.
 */
public class MediaDisTableUpdater implements Runnable {
    public final MapFragment fragment;
    public final MainActivity activity;

    @Override
    public void run(){
        if(fragment.rootView == null){
            return;
        }
        // Any positive destroyed count stops the run before the adapter is touched.
        if(AppGlobals.mapState.destroyed > 0){
            return;
        }
        if(AppGlobals.mapState.currentNote == null || AppGlobals.mapState.currentNote.mediaItems == null){
            return;
        }
        if(fragment.secondaryNoteSlot == null){
            fragment.secondaryNoteSlot = new NoteAdapter(activity, activity);
        }
        // The adapter gets the note's list object itself, not a copy, so it sees the same items
        // the note holds.
        fragment.secondaryNoteSlot.notes = AppGlobals.mapState.currentNote.mediaItems;
        GridView cusLayout = fragment.rootView.findViewById(R.id.media_table_dis);
        try{
            // A failing setAdapter, including a null grid when media_table_dis is missing, is
            // printed rather than thrown.
            cusLayout.setAdapter(fragment.secondaryNoteSlot);
        }catch (Exception e){
            e.printStackTrace();
        }
        return;
    }


    public MediaDisTableUpdater(MapFragment fragment, MainActivity activity){
        this.fragment = fragment;
        this.activity = activity;
    }
}
