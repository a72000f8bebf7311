/*
 * Runnable that refreshes TrackDetailFragment's main media grid, media_table, from the selected
 * note's media items. It is the primary-slot twin of DetailMediaDisTableUpdater, with the same
 * guards and the same adapter reuse.
 */
package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

/**
 * Binds the session's note list to the media grid and reuses the fragment's adapter when one
 * exists. Does nothing without a root view or a note list, or while loads are pending.
 */
public class DetailMediaTableUpdater implements Runnable {
    public final TrackDetailFragment fragment;
    public final MainActivity activity;

    public DetailMediaTableUpdater(TrackDetailFragment fragment, MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (fragment.rootView == null)
            return;

        // destroyed above 0 means the tab's views are gone, so the grid is not touched.
        if (AppGlobals.session.destroyed > 0)
            return;

        if (AppGlobals.session.currentNote.mediaItems == null) {
            return;
        }

        if (null == fragment.primaryNoteSlot)
            fragment.primaryNoteSlot = new NoteAdapter(activity, activity);
        // The adapter object is shared through the fragment, so any grid bound to primaryNoteSlot
        // sees this new list.
        fragment.primaryNoteSlot.notes = AppGlobals.session.currentNote.mediaItems;

        // The grid is looked up on every run rather than cached, so a recreated root view is
        // found.
        GridView grid = (GridView) fragment.rootView.findViewById(R.id.media_table);
        try {
            // Errors from setAdapter are logged and ignored.
            grid.setAdapter(fragment.primaryNoteSlot);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
