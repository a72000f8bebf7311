/*
 * Binds the current image note's media list to the detail fragment's grid view. It creates the
 * fragment's adapter only the first time and reuses it later.
 */
package app.track;

import android.widget.GridView;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

public class ImageNoteGridUpdater implements Runnable {
  public final TrackDetailFragment fragment;
  public final MainActivity activity;

  public ImageNoteGridUpdater(TrackDetailFragment fragment, MainActivity activity) {
    this.fragment = fragment;
    this.activity = activity;
  }

  @Override
  public void run() {
    // Stops when the fragment has no view, the session was destroyed, or the note has no media
    // list.
    if ((fragment.rootView == null) || (AppGlobals.session.destroyed > 0) ||
            (AppGlobals.session.currentImageNote.media == null)) {
      return;
    }
    if (fragment.imageNoteAdapter == null) {
      fragment.imageNoteAdapter = new MediaListAdapter(activity, activity);
    }

    // The adapter is given the session's list itself.
    fragment.imageNoteAdapter.items = AppGlobals.session.currentImageNote.media;
    GridView gdImageNote = fragment.rootView.findViewById(R.id.media_table_image_note);

    // Errors from setAdapter are printed and swallowed so the runnable still ends normally.
    try {
      gdImageNote.setAdapter(fragment.imageNoteAdapter);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
