/*
 * Fragment for the folder screen: it lists track folders in a grid and lets the user show all,
 * search, create, rename and delete folders. Each button listener changes MainActivity state
 * (recordCount, selectedDirIndex, allDays, allTracks) or the record_tb table, then calls
 * refreshList, which runs a LoadDirsRunnable on the UI thread to reload the grid. The layout is
 * inflated once and reused. onCreateView marks the screen active by setting albumCount to 0, and
 * onDestroy marks it inactive by setting it to 1. Create and rename share one edit area, and
 * okListener picks its action from mode.
 */
package com.nortedex.chenyang.sharetrack;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.track.AppUtils;
import app.track.DirEntry;
import app.track.DirListAdapter;
import app.track.AppGlobals;
import app.track.TrackRecordItem;
import app.track.TrackDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackDirFragment extends Fragment {

    /**
     * Null until the first inflation and reset in onCreate and onDestroy; LoadDirsRunnable does
     * nothing while it is null.
     */
    public View rootView = null;

    /**
     * Show-all button: it leaves search results and reloads the full folder list.
     */
    public View.OnClickListener allDirsListener;

    /**
     * Created lazily by ShowGridRunnable and reused on every reload.
     */
    public DirListAdapter adapter = null;

    public ShareTrackButton shareButton = null;

    // 编辑一个新的目录的名称
    public ViewGroup editArea = null;
    /**
     * Name box inside editArea, read by okListener for both creating and renaming.
     */
    public EditText dirNameEdit = null;
    /**
     * Search key box, read by searchListener and by the keyboard search action set in
     * onCreateView.
     */
    public EditText searchKeyEdit = null;

    /**
     * 1 is the initial value, 2 means creating a folder and 3 means renaming the selected one.
     * okListener acts only on 2 and 3.
     */
    public int mode;

    /**
     * A reload is pending; onResume consumes the flag and calls refreshList.
     */
    public   boolean     needsRefresh;

    /**
     * All click listeners are built here. Each one looks up the activity when clicked and does
     * nothing if the fragment is detached.
     */
    public TrackDirFragment() {

        allDirsListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity == null)
                {
                    return;
                }

                // Any value other than 1 makes the Show runnables use allDays as allTracks.
                activity.recordCount = 0;
                refreshList();
            }
        };

        searchListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity == null)
                {
                    return;
                }

                // An empty key only marks the field with an error; no search runs.
                if(TextUtils.isEmpty(searchKeyEdit.getText()))
                {
                    searchKeyEdit.requestFocus();
                    searchKeyEdit.setError("the search key is empt");
                }
                else
                {
                    searchKeyEdit.clearFocus();

                    // recordCount becomes 1, so the grid shows filteredTracks, only when
                    // searchRecords reports success; otherwise the current list stays.
                    if(activity.searchRecords(searchKeyEdit.getText().toString()))
                    {
                        activity.recordCount = 1;
                        refreshList();
                    }
                }
            }
        };

        newDirListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity == null)
                {
                    return;
                }

                // Mode 2 makes showEditArea clear the name box and makes okListener create a
                // folder.
                mode = 2;
                showEditArea();
            }
        };

        editDirListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity == null)
                {
                    return;
                }

                // selectedDirIndex is used as an index into allTracks. ShowGridRunnable resets it to -1 on
                // every grid load, so a negative value means nothing is picked and the user only
                // gets a notice.
                if(activity.selectedDirIndex < 0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.no_take_one_video_note_dir_text));

                    // The button has no action of its own; it only closes the dialog.
                    builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.show();

                    return;
                }

                // Mode 3 makes showEditArea prefill the selected folder's name and makes
                // okListener rename it.
                mode = 3;
                showEditArea();
            }
        };

        deleteDirListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final MainActivity activity = (MainActivity) getActivity();
                if(activity == null)
                {
                    return;
                }

                AlertDialog.Builder builder;

                // Without a selection the builder gets only a notice; otherwise it gets a confirm
                // dialog whose Yes runs the deletion below.
                if(activity.selectedDirIndex < 0)
                {
                    builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.no_take_one_video_note_dir_text));

                    builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                else
                {
                    DialogInterface.OnClickListener positiveInter = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Stays 1 on success and becomes -1 when the folder is protected or
                            // the index is out of range; -1 skips the summary rebuild and the
                            // reload.
                            int  tackDelRes = 1;

                            // Checked again when Yes is pressed, since a reload can replace
                            // allTracks and reset the index while the dialog is open.
                            if(activity.selectedDirIndex >= 0 && activity.selectedDirIndex < activity.allTracks.size())
                            {
                                DirEntry dir = activity.allTracks.get(activity.selectedDirIndex);

                                good4chenyang tracker = AppGlobals.trackService;
                                // The folder of the track being recorded (mTrackingType 1) is
                                // kept.
                                if(tracker != null && 1 == tracker.mTrackingType && dir.name.equals(folderOfRecord(tracker.mRdName)))
                                {
                                    AppUtils.showMessageDialog(activity, getString(R.string.can_not_delete_track_text));
                                    tackDelRes = -1;
                                }
                                else
                                {
                                    // recordName (rd_name) names the record, its point table and its
                                    // media folder. A track whose notes can't be removed is left
                                    // alone, both in the database and on disk.
                                    for(int i=0; i<dir.tracks.size(); i++)
                                    {
                                        TrackRecordItem mi = dir.tracks.get(i);

                                        // The id looked up from recordName is the key that
                                        // deleteRecordNotes and deleteRecord take.
                                        int pos = AppGlobals.trackDb.getRecordIdByName(mi.recordName);
                                        if (AppGlobals.trackDb.deleteRecordNotes(pos)) {

                                            AppGlobals.trackDb.dropTable(mi.recordName);

                                            AppGlobals.trackDb.deleteRecord(pos);

                                            AppUtils.deleteFolder(mi.recordName);
                                        }
                                    }

                                    {
                                        // After the tracks, the type -1 rows filed under the
                                        // folder's name are removed. An exception here is
                                        // swallowed, and the folder still leaves the in-memory
                                        // lists.
                                        SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();

                                        String delImageCMD = "DELETE FROM record_tb WHERE type=-1 and month_info=?";

                                        try {
                                            db.execSQL(delImageCMD, new Object[]{dir.name});
                                        }catch (Exception e)
                                        {

                                        }
                                    }

                                    // Removing by object drops this exact entry from the shown
                                    // list.
                                    activity.allTracks.remove(dir);

                                    // 非搜索状态下，总的目录表跟用户点的那个表是同一个
                                    if(activity.allTracks != activity.allDays)
                                    {
                                        for(int i=0; i<activity.allDays.size(); i++)
                                        {
                                            DirEntry d = activity.allDays.get(i);
                                            // While a search is shown, allTracks is the filtered
                                            // list, so the matching folder in allDays is found by
                                            // name and removed too; only the first match goes.
                                            if(d.name.compareTo(dir.name) == 0)
                                            {
                                                activity.allDays.remove(d);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                tackDelRes = -1;
                            }

                            if(tackDelRes >= 0)
                            {
                                // Summaries are rebuilt from the changed lists before the grid
                                // reloads.
                                activity.buildTimeSummaries();

                                refreshList();
                            }
                        }
                    };

                    builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.confirm_to_delete_text));
                    builder.setPositiveButton(getString(R.string.yes_btn), positiveInter);
                    builder.setNegativeButton(getString(R.string.no_btn), null);
                }

                // Shows whichever dialog was built above: the notice or the confirmation.
                builder.show();
            }
        };

        okListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity == null)
                {
                    return;
                }

                // -1: edit box is empty
                // -2: name is duplicated
                // -3: no directory selected
                int retVal = 1;

                // 要添加一个新的目录
                // 先检查一下名称是否合规，再检查一下名称是否冲突
                if(2 == mode )
                {
                    do
                    {
                        if(dirNameEdit.getText() == null || dirNameEdit.getText().length() < 1)
                        {
                            retVal = -1;
                            break;
                        }

                        String dirNameStr = dirNameEdit.getText().toString();

                        // The scan covers allDays even during a search, so the name is checked
                        // against every folder.
                        int i = 0;
                        for(; i<activity.allDays.size(); i++)
                        {
                            DirEntry d = activity.allDays.get(i);

                            if(dirNameStr.compareTo(d.name) == 0)
                            {
                                break;
                            }
                        }

                        // The loop stops at the first exactly equal name (case counts), so i below
                        // size means a duplicate.
                        if(i < activity.allDays.size())
                        {
                            retVal = -2;

                            break;
                        }

                        // 创建新目录
                        {
                            // 生成数据库记录
                            String cName = "";

                            // The record name is "r" followed by 14 digits of local year, month,
                            // day, hour, minute and second.
                            long nowTick = System.currentTimeMillis();
                            Date date = new Date(nowTick);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            cName = "r"+simpleDateFormat.format(date);

                            try {
                                SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();

                                db.insert("record_tb", null, TrackDbHelper.newRecordValues(cName, dirNameStr,
                                        getString(R.string.start_pos), getString(R.string.end_pos), dirNameStr, nowTick, -1));

                                // 添加进内存中的表里
                                DirEntry dir = new DirEntry();
                                dir.name = dirNameStr;
                                dir.path = dirNameStr;
                                // The folder goes to the front of allDays. It is not added if
                                // getting the database or building the values throws.
                                activity.allDays.add(0, dir);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }while (false);

                    // Each error shows a notice and returns, leaving the edit area open for
                    // another try.
                    if(-1 == retVal)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.please_input_text));

                        builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();

                        return;
                    }

                    if(-2 == retVal)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.dir_name_duplicate));

                        builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();

                        return;
                    }
                }
                else if(3 == mode)
                {
                    do
                    {
                        if(dirNameEdit.getText() == null || dirNameEdit.getText().length() < 1)
                        {
                            retVal = -1;
                            break;
                        }

                        String dirNameStr = dirNameEdit.getText().toString();

                        // Same exact-match check as for creation. A name equal to the selected
                        // folder's current name is also rejected when that folder is in allDays.
                        int i = 0;
                        for(; i<activity.allDays.size(); i++)
                        {
                            DirEntry d = activity.allDays.get(i);

                            if(dirNameStr.compareTo(d.name) == 0)
                            {
                                break;
                            }
                        }

                        if(i < activity.allDays.size())
                        {
                            retVal = -2;

                            break;
                        }

                        // 先修改内存里的，再修改数据库里的

                        if(activity.selectedDirIndex >= 0 && activity.selectedDirIndex < activity.allTracks.size())
                        {
                            DirEntry dir = activity.allTracks.get(activity.selectedDirIndex);

                            String oldName = dir.name;

                            // The in-memory entry is renamed first, so the grid shows the new name
                            // even before the update below.
                            dir.name = dirNameStr;

                            SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("month_info", dirNameStr);
                            // Every record_tb row filed under the old folder name moves to the new
                            // one.
                            db.update("record_tb", cv, "month_info = ?", new String[]{oldName});
                        }
                        else
                        {
                            // -3 shows no message: control falls through to the rebuild, the
                            // reload and hiding the edit area.
                            retVal = -3;
                            break;
                        }

                    }while (false);

                    if(-1 == retVal)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.please_input_text));

                        builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();

                        return;
                    }

                    if(-2 == retVal)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.dir_name_duplicate));

                        builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();

                        return;
                    }
                }


                // Reached on success, on -3, and when mode is neither 2 nor 3.
                activity.buildTimeSummaries();

                refreshList();

                if(editArea != null)
                {
                    editArea.setVisibility(View.GONE);
                }
            }
        };


        cancelListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                if(activity == null)
                {
                    return;
                }

                // Only hides the area; mode stays set, and showEditArea refills the box next time.
                if(editArea != null)
                {
                    editArea.setVisibility(View.GONE);
                }
            }
        };

        rootView = null;
        adapter = null;
        shareButton = null;
        editArea = null;
        dirNameEdit = null;
        searchKeyEdit = null;

        mode = 1;

        needsRefresh = false;
    }

    public View.OnClickListener newDirListener;
    public View.OnClickListener editDirListener;
    public View.OnClickListener deleteDirListener;
    public View.OnClickListener okListener;
    public View.OnClickListener cancelListener;
    public View.OnClickListener searchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A kept view is returned as is, so the listeners are not bound again and albumCount and
        // needsRefresh keep their current values.
        if(rootView != null)
        {
            return rootView;

        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_track_dir, container, false);

        editArea = rootView.findViewById(R.id.edit_dir_name_area);
        dirNameEdit = rootView.findViewById(R.id.dir_name_value);
        searchKeyEdit = rootView.findViewById(R.id.search_key_value);
        MainActivity mainActivity = (MainActivity) getActivity();

        searchKeyEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's search action or to any event with the Enter key code;
                // true consumes it, false lets other actions pass on.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                {
                    if(TextUtils.isEmpty(searchKeyEdit.getText()))
                    {
                        searchKeyEdit.requestFocus();
                        searchKeyEdit.setError("the search key is empt");
                    }
                    else
                    {
                        searchKeyEdit.clearFocus();

                        InputMethodManager     imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is toggled off unless the window's softInputMode equals 2.
                        if(imm != null && 2 != mainActivity.getWindow().getAttributes().softInputMode)
                        {
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                        if(mainActivity.searchRecords(searchKeyEdit.getText().toString()))
                        {
                            mainActivity.recordCount = 1;
                            refreshList();
                        }
                    }

                    return true;
                }

                return false;
            }
        });

        // 0 lets LoadDirsRunnable proceed and the Show runnables update the views; onDestroy sets
        // it back to 1.
        mainActivity.albumCount = 0;

        if(rootView != null)
        {
            (rootView.findViewById(R.id.right_button)).setOnClickListener(newDirListener);
            (rootView.findViewById(R.id.all_btn)).setOnClickListener(allDirsListener);
            (rootView.findViewById(R.id.search_btn)).setOnClickListener(searchListener);
            (rootView.findViewById(R.id.edit_btn)).setOnClickListener(editDirListener);
            (rootView.findViewById(R.id.del_btn)).setOnClickListener(deleteDirListener);

            (rootView.findViewById(R.id.ok_button_in_edit_dir_name_area)).setOnClickListener(okListener);
            (rootView.findViewById(R.id.cancel_button_in_edit_dir_name_area)).setOnClickListener(cancelListener);
        }

        // The first load is left to onResume through this flag.
        needsRefresh = true;

        return rootView;
    }

    public void showEditArea()
    {
        // Before the view exists editArea is null, and nothing happens.
        if(editArea != null)
        {
            editArea.setVisibility(View.VISIBLE);

            MainActivity activity = (MainActivity) getActivity();

            // In mode 3 an out-of-range index leaves the box with its previous text; every other
            // mode clears it.
            if(3 == mode)
            {
                if(activity.selectedDirIndex >= 0 && activity.selectedDirIndex < activity.allTracks.size())
                {
                    DirEntry dir = activity.allTracks.get(activity.selectedDirIndex);
                    dirNameEdit.setText(dir.name);
                }
            }
            else
            {
                dirNameEdit.setText("");
            }
        }

    }

    /**
     * The folder (month_info) of the record named rdName, or null.
     */
    public static String folderOfRecord(String rdName)
    {
        if(rdName == null || AppGlobals.trackDb == null)
        {
            return null;
        }
        String folder = null;
        // Only the first row whose rd_name matches is read; null comes back when there is none.
        android.database.Cursor c = AppGlobals.trackDb.getReadableDatabase().query("record_tb",
                new String[]{"month_info"}, "rd_name=?", new String[]{rdName}, null, null, null);
        if(c.moveToFirst())
        {
            folder = c.getString(0);
        }
        c.close();
        return folder;
    }

    public void refreshList()
    {
        MainActivity activity = (MainActivity) getActivity();

        // runOnUiThread runs the action at once when already on the UI thread and posts it
        // otherwise; getActivity must be non-null here.
        activity.runOnUiThread(new LoadDirsRunnable(this, activity));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }

        // Clearing rootView makes onCreateView inflate a fresh layout for this instance.
        rootView = null;
    }

    @Override
    public void onDestroy()
    {
        MainActivity activity = (MainActivity) getActivity();
        // 1 makes a pending LoadDirsRunnable return early and the Show runnables skip their view
        // changes.
        activity.albumCount = 1;

        rootView = null;

        super.onDestroy();
    }

   public void onResume()
    {
        super.onResume();

        // A track stored elsewhere (recorded, imported) marks the lists dirty: the folders load anew.
        // The track list clears the flag when it reloads.
        MainActivity activity = (MainActivity) getActivity();
        if(AppGlobals.uiState.dirty && activity != null)
        {
            // Null monthGroups makes the next LoadDirsThread load the folders again instead of
            // reusing the cached list.
            activity.monthGroups = null;
            needsRefresh = true;
        }

        if(needsRefresh)
        {
            // The flag is cleared before refreshList so each pending reload runs once.
            needsRefresh = false;
            refreshList();
        }
    }
}
