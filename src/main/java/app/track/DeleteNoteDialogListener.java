/*
 * Handles the confirm button of the delete-note dialog for whichever tab is on screen. It asks the
 * nav host for its primary fragment, hides that fragment's note area, then deletes the selected
 * note from the database, the tab's list and the map, and clears the tab's selection. Any other
 * fragment, or none, makes the click do nothing.
 */
package app.track;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

import java.util.List;

public class DeleteNoteDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public DeleteNoteDialogListener(MainActivity activity1) {
        activity = activity1;
    }

    // Deletion confirmed: remove the selected note and its marker.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The primary navigation fragment is the destination on screen, and it decides whether the
        // session or the map state owns the note.
        Fragment fragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        if(fragment != null) {
            if(fragment instanceof TrackDetailFragment) {
                ((TrackDetailFragment)fragment).hideDisplayNoteArea();
                delete(AppGlobals.session.currentNote, AppGlobals.session.markers);
                AppGlobals.session.currentNote= null;
            } else if(fragment instanceof MapFragment) {
                ((MapFragment)fragment).hideDisplayNoteArea();
                delete(AppGlobals.mapState.currentNote, AppGlobals.mapState.markers);
                AppGlobals.mapState.currentNote = null;
            }
        }
    }

    /** Deletes the note's rows, and takes it off the tab's notes and its marker off the map. */
    static void delete(TrackMarkerData note, List<TrackMarkerData> markers) {
        // The rows are deleted by the note's descId and noteId before the in-memory list and the
        // marker are touched.
        AppGlobals.trackDb.deleteNote(note.descId, note.noteId);
        markers.remove(note);
        if(note.marker != null) {
            note.marker.remove();
            // The marker is both taken off the map and destroyed, and the reference is then nulled
            // so nothing uses it again.
            note.marker.destroy();
            note.marker = null;
        }
    }
}
