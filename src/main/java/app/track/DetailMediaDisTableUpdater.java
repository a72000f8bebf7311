/*
 * Runnable that fills TrackDetailFragment's secondary media grid, media_table_dis, with the
 * selected note's media items, keeping one NoteAdapter in fragment.secondaryNoteSlot. It mirrors
 * DetailMediaTableUpdater, which uses primaryNoteSlot and media_table instead.
 */
package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

public class DetailMediaDisTableUpdater implements Runnable {
  public final TrackDetailFragment fragment;
  public final MainActivity activity;

  public DetailMediaDisTableUpdater(TrackDetailFragment fragment, MainActivity activity) {
    this.fragment = fragment;
    this.activity = activity;
  }

  @Override
  public void run() {
    // Does nothing while the view is gone, the session is busy or there are no notes.
    if ((fragment.rootView == null) || (AppGlobals.session.destroyed > 0) || (AppGlobals.session.currentNote.mediaItems == null))
      return;
    // The adapter is created once and reused; each run only replaces its note list.
    if (fragment.secondaryNoteSlot == null) {
      fragment.secondaryNoteSlot = new NoteAdapter(activity, activity);
    }
    // Swapping the list does not refresh the grid by itself; calling setAdapter below makes the
    // grid read the new list.
    fragment.secondaryNoteSlot.notes = AppGlobals.session.currentNote.mediaItems;
    GridView gdMedia = fragment.rootView.findViewById(R.id.media_table_dis);
    // An adapter failure is printed and swallowed so the runnable never throws.
    try {
      gdMedia.setAdapter(fragment.secondaryNoteSlot);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
