/*
 * Shows the tracks of one day folder in a grid and lets the user delete, rename or move the
 * selected track. All selection and list state lives on MainActivity: allTracks and allDays hold
 * day folders, openDirIndex picks the shown day, lastEventIndex the selected track and
 * lastSearchIndex the move target. Each action first changes the store through AppGlobals.trackDb.
 * Only when that call succeeds does it update the in-memory lists and summaries and call
 * refreshList. refreshList posts the grid reload to the UI thread and clears the selection.
 * onResume triggers it after onCreateView sets needsRefresh, or when AppGlobals.uiState.dirty is
 * set.
 */
package com.nortedex.chenyang.sharetrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.track.DirEntry;
import app.track.DirTableUpdater;
import app.track.AppGlobals;
import app.track.AppUtils;
import app.track.TrackRecordItem;
import app.track.TrackDirAdapter;
import app.track.TrackListAdapter;

import java.util.List;

/**
 每日轨迹标签显式日列表的扩展
 */
public class TrackFragment extends Fragment {
    public TrackFragment() {
        // Required empty public constructor
    }

    /**
     * Goes back from the track list to the folders. Like every listener here, it does nothing once
     * getActivity() returns null, which happens after the fragment is detached.
     */
    public View.OnClickListener leftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainact = (MainActivity) getActivity();
            if (null == mainact) return;
            mainact.navController.popBackStack();
        }
    };

    /**
     * Selection state lives on MainActivity. openDirIndex indexes the shown day in allTracks, and
     * lastEventIndex indexes the track within that day. With no track selected, only a notice is
     * shown. Otherwise the deletion runs inside the confirm button.
     */
    public View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlertDialog.Builder alertDialog;
            MainActivity mainact = (MainActivity)getActivity();
            if (null == mainact) return;
            if (mainact.lastEventIndex < 0 ) {
                alertDialog = new AlertDialog.Builder(mainact);
                alertDialog.setMessage(getString(R.string.no_take_one_video_note_text));
                alertDialog.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
            }
            else {
                alertDialog = new AlertDialog.Builder(mainact);
                alertDialog.setMessage(getString(R.string.confirm_to_delete_text));

                alertDialog.setPositiveButton(getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Set only on a successful deletion, so a refused or failed delete leaves
                        // the grid and the selection as they were.
                        boolean listNeedsRefresh = false;
                        // The indices are read when the user presses yes, not when the dialog
                        // opened, so they are checked again here before any get() call.
                        if (mainact.openDirIndex >= 0 && mainact.openDirIndex < mainact.allTracks.size())
                        {
                            DirEntry day = mainact.allTracks.get(mainact.openDirIndex);
                            if (mainact.lastEventIndex >= 0 && mainact.lastEventIndex < day.tracks.size())
                            {
                                TrackRecordItem itemToDel = day.tracks.get(mainact.lastEventIndex);
                                // The item's recordName (rd_name) names the record, its point table
                                // and its media folder, all removed below.
                                int descId = AppGlobals.trackDb.getRecordIdByName(itemToDel.recordName);
                                // A track matching the recording in progress in mTrackingType 1 is
                                // refused with a message.
                                if (null != AppGlobals.trackService && 1 == AppGlobals.trackService.mTrackingType &&
                                        descId == AppGlobals.trackService.mDid) {
                                    // Nothing is removed in this branch, and the selection stays
                                    // as it was.
                                    AppUtils.showMessageDialog(mainact, getString(R.string.can_not_delete_track_text));
                                }
                                else if (!AppGlobals.trackDb.deleteRecordNotes(descId)) {

                                }
                                else {
                                    // remove(Object) drops the first equal element. When allTracks
                                    // is allDays itself, this one removal is enough and the loop
                                    // below is skipped.
                                    day.tracks.remove(itemToDel);
                                    if (mainact.allTracks != mainact.allDays) {
                                        // Only the first folder in allDays with an equal name is
                                        // searched, and only the first matching item in it is
                                        // removed.
                                        for (int j = 0; j < mainact.allDays.size(); j++) {
                                            DirEntry targetDir = mainact.allDays.get(j);
                                            if (targetDir.name.compareTo(day.name) == 0) {
                                                targetDir.tracks.remove(itemToDel);
                                                break;
                                            }
                                        }

                                    }
                                    // The in-memory lists and summaries are updated first. The
                                    // point table, record row and media folder are removed
                                    // afterwards (the notes went with the check above).
                                    mainact.buildTimeSummaries();
                                    // The store removals come after buildTimeSummaries, so the
                                    // summaries are rebuilt from the in-memory lists alone.
                                    AppGlobals.trackDb.dropTable(itemToDel.recordName);
                                    AppGlobals.trackDb.deleteRecord(descId);
                                    AppUtils.deleteFolder(itemToDel.recordName);

                                    listNeedsRefresh = true;
                                }
                            }

                        }
                        // refreshList also sets lastEventIndex to -1. Without that, the old index
                        // would now point at the track that shifted into the removed slot.
                        if (listNeedsRefresh)
                            refreshList();
                    }
                });
                // A null listener means "no" only closes the dialog.
                alertDialog.setNegativeButton(getString(R.string.no_btn), null);
            }
            // The same show call serves both the notice and the confirmation dialog.
            alertDialog.show();

        }
    };

    /**
     * Opens the rename panel with the selected track's current title. Saving happens only in
     * confirmEditListener, and nothing is stored here.
     */
    public View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainact = (MainActivity) getActivity();
            if (null == mainact) return;
            if (mainact.lastEventIndex < 0 )
            {
                /**
                 提醒用户先选择一条轨迹笔记
                 */
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainact);
                alertDialog.setMessage(getString(R.string.no_take_one_video_note_text));
                alertDialog.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alertDialog.show();
                return ;
            }
            // editNameArea stays null until onCreateView has run, so before that a click does
            // nothing after the selection check.
            if (null != editNameArea) {
                /**
                 显示编辑窗口，并填入位置的名称
                 */
                editNameArea.setVisibility(View.VISIBLE);
                MainActivity mainact1 = (MainActivity)getActivity();
                if (mainact1.openDirIndex >= 0 && mainact1.openDirIndex < mainact1.allTracks.size())
                {
                    DirEntry selectDay = mainact1.allTracks.get(mainact1.openDirIndex);
                    int locIndex = ((MainActivity) getActivity()).lastEventIndex;
                    // If the index is out of range, the panel still opens and keeps whatever text
                    // the field already held.
                    if (locIndex < 0 || locIndex >= selectDay.tracks.size())
                    {

                    }
                    else {
                        TrackRecordItem item = selectDay.tracks.get(locIndex);
                        trackNameValue.setText(item.title);
                    }
                }
            }
        }
    };

    /**
     * Saves the typed title and records the outcome in status. The codes are 0 for saved, -1 for
     * empty input, -3 for no valid day or track, and -4 for a store failure. Only -1 keeps the
     * panel open and shows a prompt. Every other code hides the panel, so -3 and -4 close it
     * without any message.
     */
    public View.OnClickListener confirmEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainact = (MainActivity) getActivity();
            if (null == mainact) return;

            /**
             保存编辑后的名称
             */
            int status = 0;

            // The do/while(false) runs once, and each break jumps straight to the status handling
            // below.
            do {
                // Only a zero-length entry is rejected. A single space, for example, has length 1
                // and is saved as the new title.
                if (null == trackNameValue.getText() || trackNameValue.getText().length() < 1) {
                    status = -1;
                    break;
                }
                String newName = trackNameValue.getText().toString();
                MainActivity mainact1 = (MainActivity)getActivity();
                if (mainact1.openDirIndex >= 0 && mainact1.openDirIndex < mainact1.allTracks.size())
                {
                    DirEntry selectDay = mainact1.allTracks.get(mainact1.openDirIndex);
                    int locIndex = ((MainActivity) getActivity()).lastEventIndex;
                    if (locIndex < 0 || locIndex >= selectDay.tracks.size())
                    {
                        status = -3;
                        break;
                    }
                    /**
                     修改轨迹时，修改数据库中中的名称
                     */
                    TrackRecordItem item = selectDay.tracks.get(locIndex);
                    int id = 0;
                    // A false return from renameTrack, or a store that throws (printed), stops the
                    // change with status -4, so the title stays as stored.
                    try {
                        id = AppGlobals.trackDb.getRecordIdByName(item.recordName);
                        if (!AppGlobals.trackDb.updateRecordAnotherName(newName, id))
                        {
                            status = -4;
                            break;
                        }
                    }
                    catch (Exception sqle) {
                        sqle.printStackTrace();
                        status = -4;
                        break;
                    }
                    // The in-memory title changes only after the store accepted the name, so the
                    // two stay the same. refreshList then redraws the grid and clears the
                    // selection.
                    item.title = newName;
                    refreshList();
                }
                else
                    status = -3;

            }while (false);

            if (-1 == status) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainact);
                alertDialog.setMessage(getString(R.string.please_input_text));
                alertDialog.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alertDialog.show();
            }
            else {
                if (null != editNameArea) {
                    editNameArea.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Hides the panel without saving. The typed text stays in the field until the next edit click
     * overwrites it.
     */
    public View.OnClickListener cancelEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainact = (MainActivity) getActivity();
            if (null == mainact) return;

            if (null != editNameArea) {
                editNameArea.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the folder picker for the selected track. It resets lastSearchIndex and hands this
     * fragment and the activity to a DirTableUpdater run on the UI thread.
     */
    public View.OnClickListener moveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainact = (MainActivity) getActivity();
            if (null == mainact) return;

            if (mainact.lastEventIndex < 0 )
            {
                /**
                 提醒用户先选择一条轨迹笔记
                 */
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainact);
                alertDialog.setMessage(getString(R.string.no_take_one_video_note_text));
                alertDialog.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                alertDialog.show();
                return ;
            }

            if (null != selectDirArea) {
                /**
                 显示目录选择窗口
                 */
                selectDirArea.setVisibility(View.VISIBLE);

                /**
                 * 显示轨迹文件目录列表
                 */
                MainActivity mainact1 = (MainActivity) getActivity();
                // With -1, confirmMoveListener fails its range check, so confirming before
                // choosing a folder moves nothing.
                mainact1.lastSearchIndex = -1; //开始时设为无选中项
                mainact1.runOnUiThread(new DirTableUpdater(TrackFragment.this, mainact1));
            }

        }
    };

    /**
     * The target is allDays[lastSearchIndex] and the source is allTracks[openDirIndex]. The
     * in-memory lists change only if moveToDir returns true. The picker is hidden in every case,
     * including when no target was chosen.
     */
    public View.OnClickListener confirmMoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainact = (MainActivity) getActivity();
            if (null == mainact) return;

            /**
             *保存移动轨迹的目标目录。如果移动成功，刷新视图，使被移动的轨迹不显示
             */
            boolean listNeedsRefresh = false;
            // The target comes from allDays, while the source comes from allTracks. When the two
            // lists differ, the same index can name different folders.
            if (mainact.lastSearchIndex >=0 && mainact.lastSearchIndex < mainact.allDays.size() ) {
                DirEntry targetDir = mainact.allDays.get(mainact.lastSearchIndex);
                if (mainact.openDirIndex >= 0 && mainact.openDirIndex < mainact.allTracks.size())
                {
                    DirEntry srcDir = mainact.allTracks.get(mainact.openDirIndex);
                    int locIndex = ((MainActivity) getActivity()).lastEventIndex;
                    if (locIndex < 0 || locIndex >= srcDir.tracks.size())
                    {

                    }
                    else {
                        /**
                         * 将轨迹移动到其它目录中，并修改数据库中地址
                         */
                        TrackRecordItem item = srcDir.tracks.get(locIndex);
                        int id = AppGlobals.trackDb.getRecordIdByName(item.recordName);
                        // The store is updated first, with the target folder's name. If this
                        // returns false, both in-memory lists stay untouched.
                        if (AppGlobals.trackDb.updateMonthInfo(targetDir.name, id)) {
                            srcDir.tracks.remove(item);
                            // Inserting at index 0 puts the moved track at the top of the target
                            // folder.
                            targetDir.tracks.add(0, item);

                            // When allTracks is a separate list, srcDir may not be in allDays, so its
                            // allDays copy must lose the item too. This is skipped when source and
                            // target are the same entry, which would lose the item just added. A
                            // separate source named like the target takes back the copy just added
                            // (remove drops the first), so the target lists the track once.
                            if (mainact.allTracks != mainact.allDays) {
                                /**
                                 从allDays的源目录中删除该轨迹
                                 */
                                if (srcDir != targetDir) {
                                    for (int j = 0; j < mainact.allDays.size(); j++) {
                                        DirEntry targetDir1 = mainact.allDays.get(j);
                                        if (targetDir1.name.compareTo(srcDir.name) == 0) {
                                            targetDir1.tracks.remove(item);
                                            break;
                                        }
                                    }
                                }
                            }
                            // Summaries are rebuilt only after both lists reflect the move.
                            mainact.buildTimeSummaries();
                            listNeedsRefresh = true;
                        }
                    }
                }
            }

            if (listNeedsRefresh)
                refreshList();

            if (null != selectDirArea)
                selectDirArea.setVisibility(View.GONE);

        }
    };

    /**
     * Hides the picker and changes nothing. lastSearchIndex keeps any pick, but moveListener
     * resets it the next time the picker opens.
     */
    public View.OnClickListener cancelMoveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MainActivity mainact = (MainActivity) getActivity();
            if (null == mainact) return;

            if (null != selectDirArea) {
                selectDirArea.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Cached across onCreateView calls. The fragment keeps and returns the same view tree until
     * onCreate or onDestroy clears it.
     */
    public View contentView = null;
    /**
     * Created on the first successful refreshList and then reused. Each refresh only swaps its
     * track list.
     */
    public TrackListAdapter adapter = null;
    public ShareTrackButton shareButtonFirst = null;
    public ShareTrackButton shareButtonSecond = null;
    public ViewGroup selectDirArea = null;
    public TrackDirAdapter dirAdapter = null;
    public ViewGroup editNameArea = null;
    public EditText trackNameValue = null;

    /**
     * Set by onCreateView and consumed by onResume, so a new view is filled once when the fragment
     * resumes.
     */
    public boolean needsRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // Inflate the layout for this fragment
        if (null != contentView)
            return contentView;

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        contentView = inflater.inflate(R.layout.fragment_track, container, false);
        editNameArea = contentView.findViewById(R.id.edit_track_name_area);
        trackNameValue = contentView.findViewById(R.id.track_name_value);

        selectDirArea = contentView.findViewById(R.id.select_track_dir_area);
        ((MainActivity)getActivity()).lastCount = 0;

        // contentView was just assigned from inflate, so this branch always runs. The button IDs
        // must exist in fragment_track, or setOnClickListener throws on null.
        if (null != contentView) {

            ImageView gpsBtn = (ImageView)contentView.findViewById(R.id.left_button);
            gpsBtn.setOnClickListener(leftButtonListener);

            Button deleteBtn = contentView.findViewById(R.id.del_btn);
            deleteBtn.setOnClickListener(deleteListener);

            Button editBtn = contentView.findViewById(R.id.edit_btn);
            editBtn.setOnClickListener(editListener);

            TextView txtOkBtn = contentView.findViewById(R.id.ok_button_in_edit_track_name_area) ;
            txtOkBtn.setOnClickListener(confirmEditListener);

            TextView txtCancelBtn = contentView.findViewById(R.id.cancel_button_in_edit_track_name_area);
            txtCancelBtn.setOnClickListener(cancelEditListener);

            Button moveBtn = contentView.findViewById(R.id.move_btn);
            moveBtn.setOnClickListener(moveListener);

            TextView txtConfirmMoveBtn = contentView.findViewById(R.id.ok_button_in_select_dir_name_area) ;
            txtConfirmMoveBtn.setOnClickListener(confirmMoveListener);

            TextView txtCancelMoveBtn = contentView.findViewById(R.id.cancel_button_in_select_dir_name_area);
            txtCancelMoveBtn.setOnClickListener(cancelMoveListener);
        }

        // The list is not loaded here. onResume does it, and consumes this flag.
        needsRefresh = true;

        return contentView;
    }

    /**
     * Reloads the grid from allTracks[openDirIndex] on the UI thread and resets the selection to
     * -1. It casts getActivity() without a null check, so it is called only while the fragment is
     * attached.
     */
    public void refreshList() {

        MainActivity mainact = (MainActivity)getActivity();
        mainact.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == contentView)
                    return;

                // onDestroy sets lastCount to 1, so a refresh posted before destruction does
                // nothing. onCreateView sets it back to 0.
                if (mainact.lastCount > 0)
                    return;

                mainact.setProgressText(getString(R.string.it_is_searching_text));

                // The list is loaded only if allTracks is non-empty and openDirIndex is in range.
                // Otherwise only the progress display is updated.
                if (null != mainact.allTracks && mainact.allTracks.size() >= 1 && mainact.lastCount <= 0
                        && mainact.openDirIndex >= 0 && mainact.openDirIndex < mainact.allTracks.size()) {
                    if (null == adapter)
                        adapter = new TrackListAdapter(mainact);

                    List<TrackRecordItem> rowItems = mainact.allTracks.get(mainact.openDirIndex).tracks;

                    adapter.activity.lastEventIndex = -1;
                    // The adapter gets the day's own list object, not a copy. Later removals from
                    // day.tracks are what the adapter reads on the next redraw.
                    adapter.tracks = rowItems;

                    GridView listView = contentView.findViewById(R.id.track_table);
                    VideoPadTextViewStart trackDate = contentView.findViewById(R.id.track_dir_name_value);
                    // An exception from setAdapter or setText is printed and ignored, so
                    // updateProgress below still runs.
                    try {
                        listView.setAdapter(adapter);
                        trackDate.setText(mainact.allTracks.get(mainact.openDirIndex).name);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mainact.updateProgress();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // Clearing the cache makes the first onCreateView of this instance inflate a new view.
        contentView = null;
    }

    /**
     * lastCount = 1 stops refresh runnables that are still queued. Clearing contentView also makes
     * them return early.
     */
    public void onDestroy() {
        ((MainActivity)getActivity()).lastCount = 1;
        contentView = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Both flags are cleared before the refresh, so one resume consumes them, whichever was
        // set.
        if (needsRefresh || AppGlobals.uiState.dirty) {
            needsRefresh = false;
            AppGlobals.uiState.dirty = false;
            refreshList();
        }
    }

}
