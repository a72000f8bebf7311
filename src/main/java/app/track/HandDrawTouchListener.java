package app.track;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nortedex.chenyang.sharetrack.HandDrawActivity;

/**
 * Drags the view with the finger. A tap without movement opens text editing of the note instead.
 */
public class HandDrawTouchListener implements View.OnTouchListener {

    public final HandDrawActivity activity;

    public HandDrawTouchListener(HandDrawActivity handDrawActivity)
    {
        this.activity = handDrawActivity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x;
        float y;

        x = event.getX();
        y = event.getY();
        // state 1: the note text is being edited
        if(1 == this.activity.state)
        {
            // Returning false while editing passes the touch on instead of moving the view.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.downX = x;
            activity.downY = y;
            activity.moved = false;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Dragging is off while the edit panel is shown.
            if(activity.editPanel.getVisibility()!=View.VISIBLE){
                int l, r, t, b;
                // getX is relative to the view, so after each layout the finger sits near downX
                // again. The offset then holds only the new motion. For example, 30 px right
                // shifts all four edges 30 px.
                l = (int) (x - activity.downX);
                t = (int) (y - activity.downY);
                if (l != 0 || t != 0) {
                    r = l + v.getRight();
                    b = t + v.getBottom();
                    l = l + v.getLeft();
                    t = t + v.getTop();
                    v.layout(l, t, r, b);
                    activity.moved = true;
                }

            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A drag only records the view's new bounds and does not start editing.
            if(activity.moved) {
                activity.bounds.left = activity.noteView.getLeft();
                activity.bounds.right = activity.noteView.getRight();
                activity.bounds.top = activity.noteView.getTop();
                activity.bounds.bottom = activity.noteView.getBottom();
            }
            else{
                // A tap hides the note and panel and shows the hint. It copies any existing note
                // text into the input and raises the keyboard.
                activity.hintView.setVisibility(View.VISIBLE);
                activity.noteView.setVisibility(View.INVISIBLE);
                activity.editPanel.setVisibility(View.INVISIBLE);
                activity.bounds.left = activity.noteView.getLeft();
                activity.bounds.right = activity.noteView.getRight();
                activity.bounds.top = activity.noteView.getTop();
                activity.bounds.bottom = activity.noteView.getBottom();
                if(null!= activity.noteView.noteText){
                    activity.noteInput.setText(activity.noteView.noteText);
                }
                activity.noteInput.requestFocus();
                View input = activity.noteInput;
                InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    input.requestFocus();
                    manager.showSoftInput(input, 0);
                }
                // switch to text editing
                activity.state = 1;
            }
        }
        // Consuming the events, including ACTION_DOWN, keeps the following MOVE and UP events
        // coming to this listener.
        return true;
    }
}
