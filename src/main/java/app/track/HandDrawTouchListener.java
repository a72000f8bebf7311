/*
 * Touch handling for the note text over the hand-drawn picture, working on fields owned by
 * HandDrawActivity. A press records the start point, a move drags the touched view by the finger's
 * offset, and the release either saves the new text bounds after a drag or switches to text entry
 * after a plain tap. The moved flag, set on down and on move, decides which release branch runs.
 * While editMode is 1 every event is passed on untouched.
 */
package app.track;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.nortedex.chenyang.sharetrack.HandDrawActivity;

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
        if(1 == this.activity.editMode)
        {
            // Returning false leaves the event unconsumed, so the text being edited keeps its own
            // touch handling.
            return false;
        }
        // The down point is kept in view coordinates and moved is reset, so a press without
        // movement counts as a tap on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.downX = x;
            activity.downY = y;
            activity.moved = false;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // No dragging while the input strip is shown.
            if(activity.enterTextArea.getVisibility()!=View.VISIBLE){
                int l, r, t, b;
                // event coordinates are relative to the view, and the view is shifted under the
                // finger, so the finger stays near the down point in view coordinates; the offset
                // from it is the step to move. Example: down at (10,10), move to (15,12) shifts
                // the view by (5,2).
                l = (int) (x - activity.downX);
                t = (int) (y - activity.downY);
                // A zero offset would relayout for nothing and would wrongly mark a tap as a drag.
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
            if(activity.moved) {
                // The dragged position is stored so the activity knows where the text now sits.
                activity.textBounds.left = activity.displayTextView.getLeft();
                activity.textBounds.right = activity.displayTextView.getRight();
                activity.textBounds.top = activity.displayTextView.getTop();
                activity.textBounds.bottom = activity.displayTextView.getBottom();
            }
            else{
                // A tap hides the text and the hint and shows the input strip. It copies any
                // existing text into the input and raises the keyboard.
                activity.hintView.setVisibility(View.INVISIBLE);
                activity.displayTextView.setVisibility(View.INVISIBLE);
                activity.enterTextArea.setVisibility(View.VISIBLE);
                activity.textBounds.left = activity.displayTextView.getLeft();
                activity.textBounds.right = activity.displayTextView.getRight();
                activity.textBounds.top = activity.displayTextView.getTop();
                activity.textBounds.bottom = activity.displayTextView.getBottom();
                if(null!= activity.displayTextView.text){
                    activity.inputTextView.setText(activity.displayTextView.text);
                }
                activity.inputTextView.requestFocus();
                View input = activity.inputTextView;
                InputMethodManager manager = (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null; focus is then still requested but no keyboard
                // is shown.
                if (manager != null) {
                    input.requestFocus();
                    manager.showSoftInput(input, 0);
                }
                // switch to text editing
                activity.editMode = 1;
            }
        }
        // Consuming the down event is what makes the later move and up events arrive here.
        return true;
    }
}
