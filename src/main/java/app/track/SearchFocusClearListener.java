/*
 * Click listener that hides the keyboard and clears focus for whichever note input is focused. It
 * checks the description before the title, and a click with neither focused does nothing.
 */
package app.track;

import android.view.View;
import android.widget.EditText;

import com.nortedex.chenyang.sharetrack.MapFragment;

public class SearchFocusClearListener implements View.OnClickListener {
    public final MapFragment fragment;

    @Override
    public void onClick(View v) {
        EditText textView;
        if(fragment.noteDescInput.hasFocus()){
            AppUtils.hideKeyboard(fragment.noteDescInput);
            textView = fragment.noteDescInput;
        }
        else if(fragment.noteTitleInput.hasFocus()){
            AppUtils.hideKeyboard(fragment.noteTitleInput);
            textView = fragment.noteTitleInput;
        }else {
            return;
        }
        // After hiding the keyboard, focus is cleared so the field no longer has it.
        textView.clearFocus();
    }

    public SearchFocusClearListener(MapFragment fragment){
        this.fragment = fragment;
    }
}
