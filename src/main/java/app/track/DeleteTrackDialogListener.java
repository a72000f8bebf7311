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
        Fragment fragment = activity.navHostFragment.getChildFragmentManager().x;
        if(fragment != null) {
            if(fragment instanceof TrackDetailFragment) {
                ((TrackDetailFragment)fragment).hideDisplayNoteArea();
                GlobalState.trackDb.deleteNote(GlobalState.session.selectedMarker.index, GlobalState.session.selectedMarker.selectedIndex);
                GlobalState.session.markers.remove(GlobalState.session.selectedMarker);
                if(GlobalState.session.selectedMarker.marker != null) {
                    GlobalState.session.selectedMarker.marker.remove();
                    GlobalState.session.selectedMarker.marker.destroy();
                    GlobalState.session.selectedMarker.marker = null;
                }
                GlobalState.session.selectedMarker= null;
            } else if(fragment instanceof MapFragment) {
                ((MapFragment)fragment).hideDisplayNoteArea();
                GlobalState.trackDb.deleteNote(GlobalState.mapState.selectedMarker.index, GlobalState.mapState.selectedMarker.selectedIndex);
                GlobalState.mapState.markers.remove(GlobalState.mapState.selectedMarker);
                if(GlobalState.mapState.selectedMarker.marker != null) {
                    GlobalState.mapState.selectedMarker.marker.remove();
                    GlobalState.mapState.selectedMarker.marker.destroy();
                    GlobalState.mapState.selectedMarker.marker = null;
                }
                GlobalState.mapState.selectedMarker = null;
            }
        }
    }
}
