package app.track;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

public class DeleteTrackDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public DeleteTrackDialogListener(MainActivity activity1) {
        activity = activity1;
    }

    // Deletion confirmed: remove the selected note and its marker.
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment fragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        if(fragment != null) {
            if(fragment instanceof TrackDetailFragment) {
                ((TrackDetailFragment)fragment).hideDisplayNoteArea();
                AppGlobals.trackDb.deleteNote(AppGlobals.session.currentNote.index, AppGlobals.session.currentNote.selectedIndex);
                AppGlobals.session.markers.remove(AppGlobals.session.currentNote);
                if(AppGlobals.session.currentNote.marker != null) {
                    AppGlobals.session.currentNote.marker.remove();
                    AppGlobals.session.currentNote.marker.destroy();
                    AppGlobals.session.currentNote.marker = null;
                }
                AppGlobals.session.currentNote= null;
            } else if(fragment instanceof MapFragment) {
                ((MapFragment)fragment).hideDisplayNoteArea();
                AppGlobals.trackDb.deleteNote(AppGlobals.mapState.currentNote.index, AppGlobals.mapState.currentNote.selectedIndex);
                AppGlobals.mapState.markers.remove(AppGlobals.mapState.currentNote);
                if(AppGlobals.mapState.currentNote.marker != null) {
                    AppGlobals.mapState.currentNote.marker.remove();
                    AppGlobals.mapState.currentNote.marker.destroy();
                    AppGlobals.mapState.currentNote.marker = null;
                }
                AppGlobals.mapState.currentNote = null;
            }
        }
    }
}
