/*
 * Hides the soft keyboard and clears focus from whichever of the detail fragment's two note fields
 * has it, so a tap outside the fields ends editing.
 */
package app.track;

import android.view.View;

import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

public class ClearFocusClickListener implements View.OnClickListener {
    public final TrackDetailFragment fragment;

    public ClearFocusClickListener(TrackDetailFragment fragment1) {
        this.fragment = fragment1;
    }

    @Override
    public void onClick(View v) {
        // The description field is checked first, and only one field is cleared per click, since
        // at most one view holds focus.
        if(fragment.noteDescEdit.hasFocus()) {
            AppUtils.hideKeyboard(fragment.noteDescEdit);
            fragment.noteDescEdit.clearFocus();
        } else if(fragment.noteTitleEdit.hasFocus()) {
            AppUtils.hideKeyboard(fragment.noteTitleEdit);
            fragment.noteTitleEdit.clearFocus();
        }
    }
}
