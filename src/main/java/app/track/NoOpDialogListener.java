/*
 * A dialog button listener that ignores both the activity and the click, so the button only closes
 * the dialog.
 */
package app.track;

import android.content.DialogInterface;

import com.nortedex.chenyang.sharetrack.MainActivity;

public class NoOpDialogListener implements DialogInterface.OnClickListener {

    public NoOpDialogListener(MainActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
