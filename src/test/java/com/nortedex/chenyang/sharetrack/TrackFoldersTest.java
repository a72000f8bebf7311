/*
 * Drives the real MainActivity through its nav host: the folder grid, a folder's track list, and
 * the detail screen that loads a track onto the map. Folder and track loads run on worker threads
 * and post back to the main looper, so every step drains the looper and often polls with waitFor
 * until an activity field shows that the load has finished. storeTrack writes a complete track
 * straight into the database, so each test starts from known rows, a point table, notes and a
 * media folder. AppGlobals is static and shared by every screen and test, so tearDown puts back
 * the parts the tests change. Grid reloads are detected by setting openDirIndex to -2 before an
 * action and waiting for the bind to put it back to -1.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import app.track.AppGlobals;
import app.track.DirEntry;
import app.track.TrackMarkerData;

/**
 * Folders, the track list and the track detail (issue 8, jobs 25-28), driven through the real screens:
 * MainActivity's nav host, TrackDirFragment, TrackFragment and TrackDetailFragment with TrackLoadTask.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFoldersTest {

    /**
     * Kept next to the activity so the lifecycle stays reachable from the test.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, and idle() then runs
        // whatever those steps posted, such as the first navigation.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // These globals outlive the activity. A service stub, a dirty flag or a drawn map left
        // behind by one test would otherwise change what the next test's screens do.
        AppGlobals.trackService = null;
        AppGlobals.uiState.dirty = false;
        AppGlobals.session.resetMap();
    }

    // --- helpers -------------------------------------------------------------------------------

    static void idle() {
        // Runs every task queued on the main looper, so navigation and adapter updates posted by
        // clicks have taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads (folder load, track load) finish and their UI posts run. */
    static void waitFor(BooleanSupplier condition) {
        // Polls at most 300 times with a 10 ms sleep, about 3 s in all. The looper is drained on
        // each pass because worker threads deliver their results by posting to it. An interrupt
        // stops polling early and leaves the final assert to report the failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // One more drain, so UI posts queued just as the condition turned true have also run
        // before the caller continues.
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    Fragment current() {
        // The nav host's primary navigation fragment is the screen currently shown. Tests cast it
        // to the screen they expect.
        return activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    void click(View root, int id) {
        // Fails with an assertion instead of a NullPointerException when the current screen's
        // layout has no view with this id.
        View v = root.findViewById(id);
        assertNotNull(v);
        v.performClick();
        idle();
    }

    /** Opens the folders tab and waits until its grid is bound (or its empty note shown). */
    TrackDirFragment openFolders() {
        activity.navController.navigate(R.id.track_dir_nav);
        idle();
        final TrackDirFragment f = (TrackDirFragment) current();
        // allTracks stays null until the folder load has delivered its list.
        waitFor(() -> activity.allTracks != null);
        return f;
    }

    /**
     * Runs an action that reloads the folder grid, and waits until the grid shows the result (binding
     * the grid resets the opened-folder index to -1).
     */
    void reloading(Runnable action) {
        // The grid never leaves -2 behind, so seeing -1 afterwards proves that a bind ran after
        // the action and is not an earlier value.
        activity.openDirIndex = -2;
        action.run();
        waitFor(() -> activity.openDirIndex == -1);
    }

    void reloadFolders(TrackDirFragment f) {
        // Tests call this after writing rows straight into the database. monthGroups is cleared
        // first so that refreshList starts from nothing left over from the previous load.
        activity.monthGroups = null;
        reloading(f::refreshList);
    }

    int folderIndex(String name) {
        // Searches the list currently shown, which is the filtered list after a search. Returns -1
        // when the name is absent, and tests use that to prove a rename or delete.
        for (int i = 0; i < activity.allTracks.size(); i++) {
            if (activity.allTracks.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    void createFolder(TrackDirFragment f, String name) {
        // right_button opens the name editor. Only the ok click is wrapped in reloading, because
        // that click saves the folder and rebinds the grid.
        click(f.rootView, R.id.right_button);
        ((EditText) f.rootView.findViewById(R.id.dir_name_value)).setText(name);
        reloading(() -> click(f.rootView, R.id.ok_button_in_edit_dir_name_area));
        // A new folder is itself a record_tb row, type -1 with its name in month_info, as the
        // first test checks.
        assertTrue(folderIndex(name) >= 0);
    }

    /**
     * Stores a track as the recording writes it: its record_tb row, its point table named rd_name, a
     * note marker row with a voice media row, and its media folder.
     */
    static int storeTrack(String rdName, String title, String folder) {
        // Bypasses recording entirely: one record_tb row, a three-point table, one note with one
        // media row, and one file in the track's media folder.
        SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // rd_name is also the unquoted table name concatenated into CREATE TABLE below, so it must
        // be a plain SQL identifier such as the r-plus-digits names the tests use.
        cv.put("rd_name", rdName);
        cv.put("rd_another_name", title);
        cv.put("start_name", "North Gate");
        cv.put("end_name", "Lake Hut");
        cv.put("trace_count", 3);
        cv.put("distance", 1.25);
        cv.put("slat", 39.90);
        cv.put("slong", 116.40);
        cv.put("elat", 39.91);
        cv.put("elong", 116.41);
        cv.put("slat_rel", 39.90);
        cv.put("slong_rel", 116.40);
        cv.put("elat_rel", 39.91);
        cv.put("elong_rel", 116.41);
        // The list row shows 3725 as "1H:2M:5S": 3725 = 3600 + 2 × 60 + 5.
        cv.put("total_time", 3725.0);
        cv.put("avg_speed", 12.0);
        cv.put("max_speed", 20.0);
        cv.put("min_speed", 35.0);
        // The folder name the track is filed under. Folder rows use the same column, so a rename
        // or delete of a folder matches its tracks by it.
        cv.put("month_info", folder);
        cv.put("record_time", 1767268800000.0);
        cv.put("type", 0);
        cv.put("note_type", 1);
        cv.put("max_alt", 120.0);
        cv.put("avg_alt", 100.0);
        cv.put("min_alt", 80.0);
        cv.put("bak_1", 250);
        cv.put("bak_2", 0);
        db.insert("record_tb", null, cv);
        // Creates the columns the track load reads: time, raw and _rel coordinates, and altitude.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + rdName + " (_id INTEGER PRIMARY KEY, time DOUBLE, lat DOUBLE,"
                + " long DOUBLE, lat_rel DOUBLE, long_rel DOUBLE, altitude DOUBLE)");
        // The first and last points become the start and end markers, at latitudes 39.900 and
        // 39.910. The middle point is where the note sits.
        double[][] points = {{39.900, 116.400}, {39.905, 116.405}, {39.910, 116.410}};
        for (int i = 0; i < points.length; i++) {
            ContentValues p = new ContentValues();
            // Point times step by 60000 from record_time: 0, 60000 and 120000 after it.
            p.put("time", 1767268800000.0 + i * 60000);
            p.put("lat", points[i][0]);
            p.put("long", points[i][1]);
            p.put("lat_rel", points[i][0]);
            p.put("long_rel", points[i][1]);
            p.put("altitude", 100.0 + i);
            db.insert(rdName, null, p);
        }
        // Notes point at their track by record id (desc_id), so the id is looked up after the
        // insert.
        int id = AppGlobals.trackDb.getRecordIdByName(rdName);
        // Both rows use note id 0. One becomes the single note marker and the row carrying the
        // voice path becomes that marker's only media item, which matches markers.size() == 1 and
        // mediaItems.size() == 1 checked later.
        AppGlobals.trackDb.insertNote(id, 0, "Bridge", "stone bridge", 39.905, 116.405, 39.905, 116.405,
                1767268860.0, 1, "x", "x", 0, 101.0, "x", -1, "x", -1, -500);
        AppGlobals.trackDb.insertNote(id, 0, "Bridge", "stone bridge", 39.905, 116.405, 39.905, 116.405,
                1767268860.0, 2, "/voice.m4a", "x", 2, 101.0, "x", -1, "x", -1, 0);
        // The media folder is named after rd_name, and the delete tests check that it goes with
        // the track.
        File media = new File(AppGlobals.mediaDirectory, rdName);
        media.mkdirs();
        // Three bytes are enough to make the folder non-empty, so its removal is a real delete of
        // contents.
        try (FileOutputStream out = new FileOutputStream(new File(media, "1.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return id;
    }

    static int count(String sql, String... args) {
        // Reads only the first column of the first row. It is meant for count(*) queries, which
        // always return exactly one row.
        Cursor c = AppGlobals.trackDb.getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static boolean tableExists(String name) {
        // sqlite_master lists the schema, so this proves whether a track's point table was
        // dropped.
        return count("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", name) > 0;
    }

    /** Opens folder 'name' from the folder grid (its row's open button) and waits for the track list. */
    TrackFragment openFolder(TrackDirFragment f, String name) {
        GridView grid = f.rootView.findViewById(R.id.track_dir_table);
        int index = folderIndex(name);
        // Builds the row directly from the adapter at the index. The name check guards that the
        // index and the shown row agree.
        View row = grid.getAdapter().getView(index, null, grid);
        assertEquals(name, ((TextView) row.findViewById(R.id.track_dir_name)).getText().toString());
        row.findViewById(R.id.next_btn).performClick();
        idle();
        assertTrue(current() instanceof TrackFragment);
        TrackFragment list = (TrackFragment) current();
        // The track list loads on a worker thread, and its adapter and tracks are set only when
        // the load is done.
        waitFor(() -> list.adapter != null && list.adapter.tracks != null);
        return list;
    }

    /** Marks row 'index' of the track list through its select button. */
    View selectTrack(TrackFragment list, int index) {
        GridView grid = list.contentView.findViewById(R.id.track_table);
        View row = grid.getAdapter().getView(index, null, grid);
        row.findViewById(R.id.select_btn).performClick();
        idle();
        // The select button records the row in activity.lastEventIndex, and edit, move and delete
        // then act on that index.
        assertEquals(index, activity.lastEventIndex);
        return row;
    }

    static void pressDialogButton(int which) {
        // Takes whichever dialog was shown last, so it must be called right after the click that
        // opens the intended dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        idle();
    }

    static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown yet, and otherwise the message text, for
        // comparison against string resources.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    // --- jobs 25-28: a folder, a track stored into it, opened from the list, shown in the detail --

    @Test
    public void storedTrackOpensFromItsFolderWithLineAndMarkers() {
        TrackDirFragment folders = openFolders();
        createFolder(folders, "Hiking");
        assertEquals(1, count("SELECT count(*) FROM record_tb WHERE type=-1 AND month_info='Hiking'"));

        // a track stored while another tab shows: the folders load anew when the tab comes back
        storeTrack("r20260101120000", "Morning walk", "Hiking");
        // The dirty flag makes the folder tab reload when it is shown again. Leaving for another
        // tab and coming back tests that path instead of refreshList.
        AppGlobals.uiState.dirty = true;
        activity.navController.navigate(R.id.state_nav);
        idle();
        // Set before navigating back, so the wait below sees the new bind and not the one from
        // before the track was stored.
        activity.openDirIndex = -2;
        activity.navController.navigate(R.id.track_dir_nav);
        idle();
        folders = (TrackDirFragment) current();
        waitFor(() -> activity.openDirIndex == -1);
        DirEntry hiking = activity.allTracks.get(folderIndex("Hiking"));
        assertEquals(1, hiking.tracks.size());
        GridView grid = folders.rootView.findViewById(R.id.track_dir_table);
        View folderRow = grid.getAdapter().getView(folderIndex("Hiking"), null, grid);
        assertEquals("(1)", ((TextView) folderRow.findViewById(R.id.trcak_file_total)).getText().toString());

        TrackFragment list = openFolder(folders, "Hiking");
        GridView trackGrid = list.contentView.findViewById(R.id.track_table);
        View row = trackGrid.getAdapter().getView(0, null, trackGrid);
        assertEquals("Morning walk", ((TextView) row.findViewById(R.id.track_title)).getText().toString());
        assertEquals("North Gate--->Lake Hut", ((TextView) row.findViewById(R.id.route_info)).getText().toString());
        String lengthLine = ((TextView) row.findViewById(R.id.track_len_info)).getText().toString();
        // 1.25 is the stored distance, 1H:2M:5S is total_time 3725, and 35.00 matches the stored
        // min_speed.
        assertTrue(lengthLine, lengthLine.contains("1.25") && lengthLine.contains("1H:2M:5S") && lengthLine.contains("35.00"));
        String speedLine = ((TextView) row.findViewById(R.id.speed_info)).getText().toString();
        assertTrue(speedLine, speedLine.contains("12.00") && speedLine.contains("20.00"));
        String paceLine = ((TextView) row.findViewById(R.id.speed_info_1)).getText().toString();
        assertTrue(paceLine, paceLine.contains("5M:0S") && paceLine.contains("4M:10S"));
        String altLine = ((TextView) row.findViewById(R.id.altitude_info)).getText().toString();
        // These are the stored avg_alt, max_alt and min_alt values, 100, 120 and 80.
        assertTrue(altLine, altLine.contains("100.0") && altLine.contains("120.0") && altLine.contains("80.0"));

        // opening the row hands the track to the detail screen, which loads and draws it
        row.performClick();
        idle();
        assertTrue(current() instanceof TrackDetailFragment);
        TrackDetailFragment detail = (TrackDetailFragment) current();
        // The list hands the track to the detail screen through the shared session, by its
        // rd_name.
        assertEquals("r20260101120000", AppGlobals.session.recordName);
        // The load task draws the line and then attaches a map marker to each note, so the wait
        // covers both steps.
        waitFor(() -> AppGlobals.session.polyline != null && AppGlobals.session.markers.size() == 1
                && AppGlobals.session.markers.get(0).marker != null);
        assertEquals(3, AppGlobals.session.polyline.getPoints().size());
        // The start and end markers sit on the first and last stored points, and their snippets
        // carry start_name and end_name.
        assertEquals(39.900, AppGlobals.session.startMarker.getPosition().latitude, 1e-9);
        assertEquals(39.910, AppGlobals.session.endMarker.getPosition().latitude, 1e-9);
        assertEquals("North Gate", AppGlobals.session.startMarker.getSnippet());
        assertEquals("Lake Hut", AppGlobals.session.endMarker.getSnippet());
        TrackMarkerData note = AppGlobals.session.markers.get(0);
        assertEquals("Bridge", note.name);
        assertEquals(1, note.mediaItems.size());

        // fit-to-track reads the stored line and moves the camera onto it
        AppGlobals.session.mapView.getMap().moveCamera(
                com.amap.api.maps2d.CameraUpdateFactory.newLatLngZoom(new com.amap.api.maps2d.model.LatLng(30.0, 100.0), 10));
        click(detail.rootView, R.id.track_view_button_detail);
        // Advances the looper clock 2 s, so delayed or animated camera moves have finished before
        // the target is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        com.amap.api.maps2d.model.LatLng target = AppGlobals.session.mapView.getMap().getCameraPosition().target;
        assertTrue(target.toString(), Math.abs(target.latitude - 39.905) < 0.05 && Math.abs(target.longitude - 116.405) < 0.05);

        // a note marker opens the note
        Marker noteMarker = note.marker;
        // The fragment's marker click handler is called directly with the note's own marker.
        detail.onMarkerClick(noteMarker);
        idle();
        assertEquals(View.VISIBLE, detail.displayNoteArea.getVisibility());
        assertEquals("Bridge", detail.noteTitleDisEdit.getText().toString());
        assertEquals("stone bridge", detail.noteDescDisEdit.getText().toString());

        // the share panel opens and closes
        click(detail.rootView, R.id.share_button_detail);
        assertEquals(View.VISIBLE, detail.rootView.findViewById(R.id.ShareButtonArea).getVisibility());
        click(detail.rootView, R.id.share_by_back_btn);
        assertEquals(View.GONE, detail.rootView.findViewById(R.id.ShareButtonArea).getVisibility());

        // the end marker's address is stored (reverse geocode type 2), and the list shows it after back
        activity.reverseGeocode(AppGlobals.session.endMarker.getPosition(), 2);
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("2 Lake Road");
        activity.onRegeocodeSearched(new RegeocodeResult(new RegeocodeQuery(new LatLonPoint(39.91, 116.41), 200,
                "autonavi"), address), AMapException.CODE_AMAP_SUCCESS);
        // The new address replaces the end marker's snippet and is also saved, which is why the
        // list shows it after going back.
        assertEquals("2 Lake Road", AppGlobals.session.endMarker.getSnippet());

        // back clears what the detail drew and returns to the list
        click(detail.rootView, R.id.left_button);
        assertTrue(current() instanceof TrackFragment);
        TrackFragment back = (TrackFragment) current();
        waitFor(() -> back.contentView != null && back.adapter != null);
        trackGrid = back.contentView.findViewById(R.id.track_table);
        row = trackGrid.getAdapter().getView(0, null, trackGrid);
        assertEquals("North Gate--->2 Lake Road", ((TextView) row.findViewById(R.id.route_info)).getText().toString());
        assertNull(AppGlobals.session.polyline);
        assertNull(AppGlobals.session.startOptions);
        assertTrue(AppGlobals.session.markers.isEmpty());
    }

    // --- job 25: folder rules -------------------------------------------------------------------

    @Test
    public void folderCreateRefusesEmptyAndDuplicateNames() {
        TrackDirFragment folders = openFolders();
        createFolder(folders, "Cycling");
        // The row count before the failed attempts proves that neither of them writes to the
        // database.
        int rows = count("SELECT count(*) FROM record_tb");

        click(folders.rootView, R.id.right_button);
        ((EditText) folders.rootView.findViewById(R.id.dir_name_value)).setText("");
        click(folders.rootView, R.id.ok_button_in_edit_dir_name_area);
        // An empty name is refused with a dialog, and the editor stays open for another try.
        assertEquals(activity.getString(R.string.please_input_text), latestDialogMessage());
        assertEquals(View.VISIBLE, folders.editArea.getVisibility());

        ((EditText) folders.rootView.findViewById(R.id.dir_name_value)).setText("Cycling");
        click(folders.rootView, R.id.ok_button_in_edit_dir_name_area);
        // A name that already exists is refused the same way.
        assertEquals(activity.getString(R.string.dir_name_duplicate), latestDialogMessage());
        assertEquals(rows, count("SELECT count(*) FROM record_tb"));
    }

    @Test
    public void folderRenameMovesItsTracksAndSearchFindsThem() {
        TrackDirFragment folders = openFolders();
        createFolder(folders, "Trips");
        storeTrack("r20260102080000", "Coast road", "Trips");
        reloadFolders(folders);

        GridView grid = folders.rootView.findViewById(R.id.track_dir_table);
        // The row's select button chooses the folder, and edit_btn then opens the editor filled
        // with its current name.
        grid.getAdapter().getView(folderIndex("Trips"), null, grid).findViewById(R.id.select_btn).performClick();
        click(folders.rootView, R.id.edit_btn);
        assertEquals("Trips", folders.dirNameEdit.getText().toString());
        folders.dirNameEdit.setText("Road trips");
        reloading(() -> click(folders.rootView, R.id.ok_button_in_edit_dir_name_area));
        assertTrue(folderIndex("Road trips") >= 0);
        assertEquals(-1, folderIndex("Trips"));
        // Two rows carry the new name: the folder row itself and the track stored in it.
        assertEquals(2, count("SELECT count(*) FROM record_tb WHERE month_info='Road trips'"));
        assertEquals(0, count("SELECT count(*) FROM record_tb WHERE month_info='Trips'"));

        // search by a track title shows only its folder; "all" shows every folder again
        createFolder(folders, "Empty one");
        ((EditText) folders.rootView.findViewById(R.id.search_key_value)).setText("Coast");
        reloading(() -> click(folders.rootView, R.id.search_btn));
        // A search replaces allTracks with the filtered list by reference. "Empty one" drops out
        // because no track title in it matches.
        assertTrue(activity.allTracks == activity.filteredTracks);
        assertEquals(1, activity.allTracks.size());
        assertEquals("Road trips", activity.allTracks.get(0).name);
        reloading(() -> click(folders.rootView, R.id.all_btn));
        // "All" points allTracks back at the full folder list.
        assertTrue(activity.allTracks == activity.allDays);
        assertTrue(folderIndex("Empty one") >= 0 && folderIndex("Road trips") >= 0);
    }

    @Test
    public void folderDeleteRemovesItsTracksButNotTheOneBeingRecordedInto() {
        TrackDirFragment folders = openFolders();
        createFolder(folders, "Keep");
        createFolder(folders, "Old runs");
        int id = storeTrack("r20260103070000", "Run", "Old runs");
        reloadFolders(folders);
        GridView grid = folders.rootView.findViewById(R.id.track_dir_table);

        // refused while a track of this folder is being recorded
        good4chenyang service = Robolectric.buildService(good4chenyang.class).get();
        // With mTrackingType 1 and this track's name and id, the delete is refused. With 2, set
        // below, it goes ahead.
        service.mTrackingType = 1;
        service.mRdName = "r20260103070000";
        service.mDid = id;
        AppGlobals.trackService = service;
        grid.getAdapter().getView(folderIndex("Old runs"), null, grid).findViewById(R.id.select_btn).performClick();
        click(folders.rootView, R.id.del_btn);
        // The confirm dialog comes first, and the refusal appears as a second dialog after it.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.can_not_delete_track_text), latestDialogMessage());
        // Two rows remain: the folder row and its track.
        assertEquals(2, count("SELECT count(*) FROM record_tb WHERE month_info='Old runs'"));

        // allowed once the recording has stopped: tracks, notes, point tables and media go too
        service.mTrackingType = 2;
        click(folders.rootView, R.id.del_btn);
        // Only the confirm press is wrapped, because that press deletes and rebinds the grid.
        reloading(() -> pressDialogButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(-1, folderIndex("Old runs"));
        assertTrue(folderIndex("Keep") >= 0);
        assertEquals(0, count("SELECT count(*) FROM record_tb WHERE month_info='Old runs'"));
        // Notes belong to a track through desc_id, so none may remain for the deleted track's id.
        assertEquals(0, count("SELECT count(*) FROM record_note_tb WHERE desc_id=" + id));
        assertFalse(tableExists("r20260103070000"));
        assertFalse(new File(AppGlobals.mediaDirectory, "r20260103070000").exists());
    }

    // --- job 27: rename, move and delete a track --------------------------------------------------

    @Test
    public void trackRenameAndMove() {
        TrackDirFragment folders = openFolders();
        createFolder(folders, "Inbox");
        createFolder(folders, "Archive");
        int id = storeTrack("r20260104090000", "Untitled", "Inbox");
        reloadFolders(folders);
        TrackFragment list = openFolder(folders, "Inbox");

        // nothing selected: the user is asked to pick a track first
        click(list.contentView, R.id.edit_btn);
        // Edit with no row selected only shows a prompt to pick one.
        assertEquals(activity.getString(R.string.no_take_one_video_note_text), latestDialogMessage());

        selectTrack(list, 0);
        click(list.contentView, R.id.edit_btn);
        assertEquals("Untitled", list.trackNameValue.getText().toString());
        list.trackNameValue.setText("");
        click(list.contentView, R.id.ok_button_in_edit_track_name_area);
        assertEquals(activity.getString(R.string.please_input_text), latestDialogMessage());
        list.trackNameValue.setText("Harbour loop");
        click(list.contentView, R.id.ok_button_in_edit_track_name_area);
        assertEquals(1, count("SELECT count(*) FROM record_tb WHERE _id=" + id + " AND rd_another_name='Harbour loop'"));
        // The list reloads after the rename, and the adapter holds the new title.
        assertEquals("Harbour loop", list.adapter.tracks.get(0).title);

        // move (the list reloaded, so the track is selected again): the picker lists every folder
        selectTrack(list, 0);
        click(list.contentView, R.id.move_btn);
        assertEquals(View.VISIBLE, list.selectDirArea.getVisibility());
        GridView picker = list.contentView.findViewById(R.id.dir_name_table);
        int target = -1;
        // The folder picker lists allDays, every folder, so the target index is found there and
        // not in the shown list.
        for (int i = 0; i < activity.allDays.size(); i++) {
            if (activity.allDays.get(i).name.equals("Archive")) target = i;
        }
        picker.getAdapter().getView(target, null, picker).findViewById(R.id.select_btn).performClick();
        // A pick in the folder picker is stored in lastSearchIndex, separately from the track
        // selection.
        assertEquals(target, activity.lastSearchIndex);
        click(list.contentView, R.id.ok_button_in_select_dir_name_area);
        assertEquals(1, count("SELECT count(*) FROM record_tb WHERE _id=" + id + " AND month_info='Archive'"));
        // folderIndex searches allTracks but indexes allDays here. That works because no search is
        // active, so both lists are ordered alike.
        assertEquals(0, activity.allDays.get(folderIndex("Inbox")).tracks.size());
        assertEquals("Harbour loop", activity.allDays.get(target).tracks.get(0).title);

        // shown from a separate list, a move into the folder it is already in keeps it listed once
        DirEntry shown = new DirEntry();
        shown.name = "Archive";
        shown.tracks.addAll(activity.allDays.get(target).tracks);
        activity.allTracks = java.util.Collections.singletonList(shown);
        activity.openDirIndex = 0;
        activity.lastEventIndex = 0;
        activity.lastSearchIndex = target;
        click(list.contentView, R.id.ok_button_in_select_dir_name_area);
        assertEquals(1, activity.allDays.get(target).tracks.size());
    }

    @Test
    public void trackDeleteRemovesNotesTableAndMediaButNotTheTrackBeingRecorded() {
        TrackDirFragment folders = openFolders();
        createFolder(folders, "Week");
        int id = storeTrack("r20260105100000", "Commute", "Week");
        reloadFolders(folders);
        TrackFragment list = openFolder(folders, "Week");
        selectTrack(list, 0);

        good4chenyang service = Robolectric.buildService(good4chenyang.class).get();
        // Only the record id is set here. With mTrackingType 1, that id alone is enough for the
        // delete to be refused.
        service.mTrackingType = 1;
        service.mDid = id;
        AppGlobals.trackService = service;
        click(list.contentView, R.id.del_btn);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.can_not_delete_track_text), latestDialogMessage());
        assertEquals(1, count("SELECT count(*) FROM record_tb WHERE _id=" + id));

        service.mTrackingType = 2;
        click(list.contentView, R.id.del_btn);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("SELECT count(*) FROM record_tb WHERE _id=" + id));
        assertEquals(0, count("SELECT count(*) FROM record_note_tb WHERE desc_id=" + id));
        assertFalse(tableExists("r20260105100000"));
        assertFalse(new File(AppGlobals.mediaDirectory, "r20260105100000").exists());
        // The adapter drops the deleted track without a folder reload.
        assertEquals(0, list.adapter.tracks.size());
        // the folder itself stays
        assertEquals(1, count("SELECT count(*) FROM record_tb WHERE type=-1 AND month_info='Week'"));
    }

    // --- a track opened after another without the back button, which alone resets the map -------

    @Test
    public void aOnePointTrackOpenedAfterAnotherKeepsNoneOfItsLine() {
        TrackDirFragment folders = openFolders();
        createFolder(folders, "Walks");
        int id = storeTrack("r20260104080000", "Long walk", "Walks");
        // a media row whose note id matches no note marker belongs to none
        AppGlobals.trackDb.insertNote(id, 9, "Lost", "", 39.9, 116.4, 39.9, 116.4, 1767268870.0, 2, "/lost.m4a", "x",
                2, 0.0, "x", -1, "x", -1, 0);
        storeTrack("r20260104090000", "Short stop", "Walks");
        // Keeps only the first point, so this track has a single point.
        AppGlobals.trackDb.getWritableDatabase().execSQL("DELETE FROM r20260104090000 WHERE _id > 1");
        reloadFolders(folders);
        openTrackTitled(openFolder(folders, "Walks"), "Long walk");
        waitFor(() -> AppGlobals.session.polyline != null && AppGlobals.session.markers.size() == 1
                && AppGlobals.session.markers.get(0).marker != null);
        assertEquals(1, AppGlobals.session.markers.get(0).mediaItems.size());

        // Switching tabs with the bottom nav skips the back button and so skips the map reset. The
        // second open must still clear the first track's line.
        activity.bottomNav.setSelectedItemId(R.id.track_dir_nav);
        idle();
        folders = (TrackDirFragment) current();
        reloadFolders(folders);
        openTrackTitled(openFolder(folders, "Walks"), "Short stop");
        // An end marker at 39.900, the only point left, proves the second track has loaded. With a
        // single point no line is drawn, and the first track's line is gone.
        waitFor(() -> AppGlobals.session.endMarker != null
                && Math.abs(AppGlobals.session.endMarker.getPosition().latitude - 39.900) < 1e-9);
        assertNull(AppGlobals.session.polyline);
    }

    /**
     * Finds the row by its title instead of assuming the list order, and fails with the title when
     * no row matches.
     */
    void openTrackTitled(TrackFragment list, String title) {
        GridView grid = list.contentView.findViewById(R.id.track_table);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (title.equals(((TextView) row.findViewById(R.id.track_title)).getText().toString())) {
                row.performClick();
                idle();
                assertTrue(current() instanceof TrackDetailFragment);
                return;
            }
        }
        throw new AssertionError(title);
    }
}
