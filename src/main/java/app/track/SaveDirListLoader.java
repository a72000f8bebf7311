/*
 * Builds the month folder list the activity shows. run replaces activity.saveDirItems with a new
 * list, queries record_tb grouped by month_info, and appends one TrackDirItem per group with its
 * label and count. The list is assigned to the activity before it is filled, so the activity field
 * and the local out are the same object throughout. On failure the second block empties that
 * object and then nulls the field, so a caller finds either a filled list or null.
 */
package app.track;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nortedex.chenyang.sharetrack.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills activity.saveDirItems with one TrackDirItem per distinct month_info in record_tb. If
 * anything fails, the list is cleared and set to null rather than left half filled.
 */
public class SaveDirListLoader implements Runnable {
    public final MainActivity activity;

    @Override
    public void run(){
        activity.saveDirItems = new ArrayList<TrackDirItem>();
        boolean success = false;
        List<TrackDirItem> out = activity.saveDirItems;
        do {
            if(out == null){
                break;
            }
            out.clear();
            Cursor c = null;
            try
            {
                // An error while opening the database lands in the catch below like a query error,
                // leaving the field null.
                SQLiteDatabase db = AppGlobals.trackDb.getReadableDatabase();
                String[] tb_columns = new String[] {"Count(month_info) track_count", "month_info"};
                // Grouping by month_info gives one row per month, and the first column counts that
                // month's rows.
                c = db.query("record_tb", tb_columns, null, null, "month_info", null, "record_time desc");
                c.getCount();
                while(c.moveToNext()){
                    String fieldValue;
                    int pos;
                    TrackDirItem curItem = new TrackDirItem();
                    // Columns are looked up by name. If the cursor had no month_info column at
                    // all, every row would be skipped and the empty list would still count as
                    // success.
                    pos = c.getColumnIndex("month_info");
                    if(pos < 0){
                        continue;
                    }
                    fieldValue = c.getString(pos);
                    curItem.name = fieldValue;
                    // A null or empty month gets the label "Old".
                    if(fieldValue == null || fieldValue.isEmpty()){
                        curItem.name = "Old";
                    }
                    pos = c.getColumnIndex("track_count");
                    // Without a track_count column the item keeps TrackDirItem's default
                    // fileCount.
                    if(pos >= 0){
                        curItem.fileCount = c.getInt(pos);
                        // The stored count is the group count minus one, floored at zero. For
                        // example, 5 becomes 4, and a group counting 0 stays 0.
                        curItem.fileCount -= 1;
                        if(curItem.fileCount < 0){
                            curItem.fileCount = 0;
                        }
                    }

                    out.add(curItem);
                }
                c.close();
            }
            catch (Exception ignored) {
                // Any query or cursor error leaves success false, so the next block discards the
                // list; the cursor is closed all the same.
                if (c != null) {
                    c.close();
                }
                break;
            }
            success = true;
        } while(false);

        // This block runs only when the first block broke out before success was set.
        do {
            if(success){
                break;
            }
            activity.saveDirItems.clear();
            activity.saveDirItems = null;
        } while(false);
    }

    /**
     * The activity is held for the loader's lifetime, and run writes its saveDirItems field
     * directly.
     */
    public SaveDirListLoader(MainActivity activity){this.activity = activity;}
}
