/*
 * Runs the map tab and its notes against a live recording. setUp builds MainActivity, registers a
 * service instance by hand, starts a recording into folder "Notes" and switches to the map tab.
 * Tests press the fragment's buttons and touch its views, then read the results from
 * AppGlobals.mapState or session, the map's markers and camera, and the record_tb and
 * record_note_tb rows in AppGlobals.trackDb. Activity results, permission grants and AMap search
 * results are handed straight to MainActivity, so no outside app or server is involved. mapState
 * and session are replaced before every test, so markers and notes never carry over.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.state.MapState;
import app.state.Session;
import app.track.AppGlobals;
import app.track.LocationUpdateTask;
import app.track.RecordNote;
import app.track.TrackMarkerData;

/**
 * The map tab and its notes (issue 7, jobs 14-18, 22, 23), run on MainActivity's map tab during a recording:
 * the live track and map controls, a note with a text and a voice item saved, viewed, edited and deleted, and
 * the POI and reverse-geocode result handlers fed results made here (AMap's servers can't be reached).
 */
@RunWith(RobolectricTestRunner.class)
public class MapNotesTest {

    /**
     * The Robolectric application, used for permission grants and to build the main screen.
     */
    Application app;
    /**
     * The main screen built in setUp; its map tab is the one tested.
     */
    MainActivity main;
    /**
     * The visible map tab fragment, re-read whenever a test switches tabs, since a new fragment
     * instance may be shown.
     */
    MapFragment map;
    /**
     * The service instance registered as AppGlobals.trackService; tests set its points, latest
     * location and tracking type directly.
     */
    good4chenyang tracker;
    /**
     * Row id of the recording in record_tb. Note rows are matched to it through desc_id, and
     * recordColumn reads its _id row.
     */
    int recordId;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Main screen on the map tab, with the location service recording a track (record row recordId). */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fresh map and session state, so markers, notes and search results from another test are
        // gone.
        AppGlobals.mapState = new MapState();
        AppGlobals.session = new Session();
        AppGlobals.trackService = null;
        // Granted before the main screen is built, so start-up shows no location disclosure and
        // the voice recorder may use the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric only records startService calls and does not create the service. An instance
        // is built here, through onCreate only, and registered by hand.
        tracker = Robolectric.buildService(good4chenyang.class).create().get();
        AppGlobals.trackService = tracker;
        idle(10);

        // a recording into folder "Notes" (its record row and point table), and its latest fix
        assertTrue(main.startTrackRecording("Notes"));
        assertEquals(1, tracker.mTrackingType);
        // mDid is the record_tb row the recording writes to; every note of these tests is filed
        // under it.
        recordId = tracker.mDid;
        // The latest location: new map-tab notes take their altitude (52.5) from it, and the
        // locate button centres on it.
        tracker.mLastFixedLocation = fix(30.5, 114.3, 52.5);

        // The tab switch happens after recording starts, so the map tab opens on an active
        // recording.
        main.bottomNav.setSelectedItemId(R.id.map_nav);
        idle(10);
        map = main.visibleMapFragment();
        assertNotNull(map);
    }

    @After
    public void tearDown() {
        AppGlobals.trackService = null;
        AppGlobals.mainActivity = null;
    }

    /**
     * A "gps" Location with the given coordinates, altitude and a set time, so its values are the
     * same on every run.
     */
    static Location fix(double lat, double lng, double alt) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(alt);
        location.setTime(1700000000000L);
        return location;
    }

    /**
     * Looks the id up under the map fragment's root, so it works only for views of fragment_map.
     * The 10 ms idle runs whatever the click posted.
     */
    void click(int id) {
        map.rootView.findViewById(id).performClick();
        idle(10);
    }

    /**
     * Sends one single-pointer event at (1,1) with down time equal to event time. The record
     * button reacts to down and up touches, not to clicks.
     */
    void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    int gridCount(int id) {
        ListAdapter adapter = ((GridView) map.rootView.findViewById(id)).getAdapter();
        // A grid with no adapter set yet counts as 0 items.
        return null == adapter ? 0 : adapter.getCount();
    }

    /** record_note_tb rows of the recording, as "node_class|note_title|media_type". */
    ArrayList<String> noteRows() {
        ArrayList<String> rows = new ArrayList<>();
        // Ordered by node_class and then _id, so the marker row (class 1) comes first, followed by
        // media rows (class 2) in the order they were saved.
        Cursor c = AppGlobals.trackDb.getReadableDatabase().query("record_note_tb",
                new String[]{"node_class", "note_title", "media_type", "media_path", "note_id"}, "desc_id=?",
                new String[]{String.valueOf(recordId)}, null, null, "node_class, _id");
        while (c.moveToNext()) {
            rows.add(c.getInt(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        }
        c.close();
        return rows;
    }

    String recordColumn(String column) {
        Cursor c = AppGlobals.trackDb.getReadableDatabase().query("record_tb", new String[]{column}, "_id=?",
                new String[]{String.valueOf(recordId)}, null, null, null);
        // The recording's row exists from setUp, so the first row is the one wanted.
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void mapTabDrawsTheLiveTrackAndRunsItsControls() {
        // The shared map view is placed as the map area's first child when the tab opens.
        assertEquals(AppGlobals.mapState.mapView, map.mapArea.getChildAt(0));
        assertEquals(View.VISIBLE, map.addNoteButton.getVisibility());

        // a fix: the track line and the start and position markers are redrawn
        tracker.mAllTrackPoints = new ArrayList<>(Arrays.asList(new LatLng(30.5, 114.3), new LatLng(30.501, 114.301),
                new LatLng(30.502, 114.302)));
        // The task redraws from mAllTrackPoints: three points give a three-point line, a start
        // marker on the first point (30.5) and an end marker on the last (30.502).
        new LocationUpdateTask(main).run();
        assertEquals(3, AppGlobals.mapState.trackLine.getPoints().size());
        assertEquals(30.5, AppGlobals.mapState.startMarker.getPosition().latitude, 1e-9);
        assertEquals(30.502, AppGlobals.mapState.endMarker.getPosition().latitude, 1e-9);
        assertNotNull(AppGlobals.mapState.currentMarker);
        tracker.mAllTrackPoints.add(new LatLng(30.503, 114.303));
        new LocationUpdateTask(main).run();
        // With a fourth point added, the next run redraws the line with 4 points.
        assertEquals(4, AppGlobals.mapState.trackLine.getPoints().size());

        AMap aMap = AppGlobals.mapState.aMap;
        // map_button switches between satellite and normal map types, one step per press.
        click(R.id.map_button);
        assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
        click(R.id.map_button);
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());

        float zoom = aMap.getCameraPosition().zoom;
        // big_button raises the zoom by one step and small_button lowers it by one, back to the
        // value read before.
        click(R.id.big_button);
        assertEquals(zoom + 1, aMap.getCameraPosition().zoom, 0.01);
        click(R.id.small_button);
        assertEquals(zoom, aMap.getCameraPosition().zoom, 0.01);

        // Centres the camera on the latest location, 30.5 and 114.3.
        click(R.id.locate_button);
        LatLng target = aMap.getCameraPosition().target;
        assertEquals(30.5, target.latitude, 0.01);
        assertEquals(114.3, target.longitude, 0.01);

        // voice reports: on (-1) and off (1), kept in the config
        int before = AppGlobals.mapState.reportVoice;
        click(R.id.report_voice_button);
        assertEquals(before < 0 ? 1 : -1, AppGlobals.mapState.reportVoice);
        // Each press writes the new value to the config under "report_voice".
        assertEquals(AppGlobals.mapState.reportVoice, AppGlobals.trackDb.getConfigValue("report_voice"));
        click(R.id.report_voice_button);
        assertEquals(before < 0 ? -1 : 1, AppGlobals.mapState.reportVoice);
    }

    @Test
    public void noteWithTextAndVoiceIsSavedShownEditedAndDeleted() throws Exception {
        // add: the editor opens on a new note at the fix
        click(R.id.add_note_button);
        assertEquals(View.VISIBLE, map.editNoteArea.getVisibility());
        TrackMarkerData note = AppGlobals.mapState.currentNote;
        assertNotNull(note);
        // A new note is filed under the recording (descId) and has noteId 0 until it is saved.
        assertEquals(recordId, note.descId);
        assertEquals(0, note.noteId);
        // The altitude comes from the latest location set in setUp.
        assertEquals(52.5, note.altitude, 1e-9);
        map.noteTitleInput.setText("Bridge");
        map.noteDescInput.setText("Old stone bridge");

        // a voice item: hold the record button (the shadow recorder stands in for the microphone), release
        click(R.id.record_voice_btn);
        assertEquals(View.VISIBLE, map.recordVoiceArea.getVisibility());
        // ACTION_DOWN on the record button creates and starts the MediaRecorder, using the
        // voice-communication source.
        touch(map.opeRecordButton, MotionEvent.ACTION_DOWN);
        MediaRecorder recorder = main.audioRecorder.recorder;
        assertNotNull(recorder);
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, shadowRecorder.getAudioSource());
        // The shadow recorder writes no audio, so bytes are put at its output path; the saved
        // item's file then exists.
        Files.write(Paths.get(shadowRecorder.getOutputPath()), new byte[]{1, 2, 3, 4});
        // ACTION_UP stops recording and appends a media item of type 2 whose path ends in
        // "_voice.m4a".
        touch(map.opeRecordButton, MotionEvent.ACTION_UP);
        idle(10);
        assertEquals(1, note.mediaItems.size());
        RecordNote voice = note.mediaItems.get(0);
        assertEquals(2, voice.mediaType);
        assertTrue(voice.mediaPath, voice.mediaPath.endsWith("_voice.m4a"));
        assertTrue(new File(voice.mediaPath).exists());
        assertEquals(1, gridCount(R.id.media_table));
        // a grid cell that showed a turned photo, rebound to the voice item, shows no photo and no turn
        RecordNote photo = new RecordNote();
        photo.imageRotate = 90;
        map.primaryNoteSlot.notes = Arrays.asList(photo, voice);
        GridView grid = map.rootView.findViewById(R.id.media_table);
        // Builds the cell for the photo, then gives its thumbnail a bitmap, as if a thumbnail load
        // had completed.
        View cell = map.primaryNoteSlot.getView(0, null, grid);
        ImageView thumbnail = cell.findViewById(R.id.list_note_item_thumnail);
        thumbnail.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Passing the same cell as convertView rebinds it to the voice item; the stale image must
        // be cleared and the turn reset to 0.
        map.primaryNoteSlot.getView(1, cell, grid);
        assertNull(thumbnail.getDrawable());
        assertEquals(0f, thumbnail.getRotation(), 0f);
        // Puts the note's own media list back, so later grid counts reflect the real items.
        map.primaryNoteSlot.notes = note.mediaItems;
        click(R.id.finished_btn);
        assertEquals(View.GONE, map.recordVoiceArea.getVisibility());

        // save: the marker row, one media row, and a marker on the map
        click(R.id.ok_button_in_edit_note_area);
        assertEquals(View.GONE, map.editNoteArea.getVisibility());
        // Saving writes one class-1 marker row and one class-2 media row per item, both carrying
        // the note's title; the voice row has media_type 2.
        assertEquals(Arrays.asList("1|Bridge|0", "2|Bridge|2"), noteRows());
        assertEquals(1, AppGlobals.mapState.markers.size());
        Marker marker = note.marker;
        assertNotNull(marker);
        assertEquals("Bridge", marker.getTitle());

        // view: tapping the marker opens the display panel with its media grid
        assertTrue(map.onMarkerClick(marker));
        assertEquals(View.VISIBLE, map.displayNoteArea.getVisibility());
        assertEquals("Bridge", map.noteTitleInDis.getText().toString());
        assertEquals("Old stone bridge", map.noteDescInDis.getText().toString());
        assertEquals(1, gridCount(R.id.media_table_dis));

        // edit: the editor reopens on the note; saving rewrites its rows
        click(R.id.edit_note_btn);
        assertEquals(View.VISIBLE, map.editNoteArea.getVisibility());
        assertEquals(View.GONE, map.displayNoteArea.getVisibility());
        assertEquals("Bridge", map.noteTitleInput.getText().toString());
        map.noteTitleInput.setText("Stone bridge");
        click(R.id.ok_button_in_edit_note_area);
        // Saving an edit rewrites both rows with the new title and renames the existing marker
        // rather than adding a second one.
        assertEquals(Arrays.asList("1|Stone bridge|0", "2|Stone bridge|2"), noteRows());
        assertEquals("Stone bridge", marker.getTitle());
        assertEquals(1, AppGlobals.mapState.markers.size());

        // delete: asks first, then the rows and the marker go
        assertTrue(map.onMarkerClick(marker));
        // Delete only asks first; both rows still exist until the positive button is pressed.
        click(R.id.del_note_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(2, noteRows().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // Confirming removes the rows, the marker from the map state list and the note's marker
        // reference, clears currentNote and hides the panel.
        assertTrue(noteRows().isEmpty());
        assertTrue(AppGlobals.mapState.markers.isEmpty());
        assertNull(note.marker);
        assertNull(AppGlobals.mapState.currentNote);
        assertEquals(View.GONE, map.displayNoteArea.getVisibility());
    }

    /** The next activity the main screen started for a result, with the result handed back to it. */
    Intent answer(int resultCode) {
        // Takes the next request the main screen started for a result and returns it with
        // resultCode and no result intent; the 10 ms idle runs the main screen's handling.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(main).receiveResult(request.intent, resultCode, null);
        idle(10);
        return request.intent;
    }

    @Test
    public void cameraAndAlbumMediaJoinTheNoteGrid() {
        click(R.id.add_note_button);
        TrackMarkerData note = AppGlobals.mapState.currentNote;

        // camera: asks for permission 104 first, then the camera app writes a new MediaStore entry
        click(R.id.take_photo_btn);
        // Without CAMERA permission the first tap only requests permission with code 104; no
        // camera intent follows it.
        assertEquals(104, shadowOf(main).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.take_photo_btn);
        // With permission, the capture intent carries an EXTRA_OUTPUT URI for the camera app to
        // write into. RESULT_OK adds a photo item of type 0.
        Intent capture = answer(Activity.RESULT_OK);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        click(R.id.take_video_btn);
        // Video capture follows the same path and adds an item of type 1.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answer(Activity.RESULT_OK).getAction());
        click(R.id.take_photo_btn);
        // A cancelled capture adds nothing, so the note holds 2 items.
        answer(Activity.RESULT_CANCELED);
        assertEquals(2, note.mediaItems.size());
        assertEquals(0, note.mediaItems.get(0).mediaType);
        assertEquals(1, note.mediaItems.get(1).mediaType);
        assertEquals(2, gridCount(R.id.media_table));

        // albums: the ticked items come back in mediaLibrary.selectedItems
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        click(R.id.pick_photo_btn);
        ShadowActivity.IntentForResult albums = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ListAlbumActivity.class.getName(), albums.intent.getComponent().getClassName());
        // MediaType 1 is the extra the photo pick button sends.
        assertEquals(1, albums.intent.getIntExtra("MediaType", 0));
        MediaLibrary.MediaItem photo = new MediaLibrary.MediaItem();
        photo.id = "content://media/external/images/media/7";
        photo.path = "/sdcard/DCIM/7.jpg";
        photo.typeCode = 0;
        photo.mediaId = 7;
        photo.thumbId = -1;
        // The album list returns its choice through the shared selectedItems list, not through the
        // result intent, so it is filled before the result is delivered.
        AppGlobals.mediaLibrary.selectedItems.add(photo);
        shadowOf(main).receiveResult(albums.intent, Activity.RESULT_OK, null);
        idle(10);
        // On RESULT_OK each selected item becomes a media item: typeCode 0 becomes mediaType 0, id
        // becomes mediaUri and mediaId is copied. The shared list is then emptied.
        assertEquals(3, note.mediaItems.size());
        RecordNote item = note.mediaItems.get(2);
        assertEquals(0, item.mediaType);
        assertEquals(photo.id, item.mediaUri);
        assertEquals(7, item.mediaId);
        assertTrue(AppGlobals.mediaLibrary.selectedItems.isEmpty());
        assertEquals(3, gridCount(R.id.media_table));

        map.noteTitleInput.setText("Pond");
        click(R.id.ok_button_in_edit_note_area);
        // One marker row and three media rows in save order: camera photo (0), camera video (1)
        // and album photo (0).
        assertEquals(Arrays.asList("1|Pond|0", "2|Pond|0", "2|Pond|1", "2|Pond|0"), noteRows());
    }

    @Test
    public void cancelDropsANewNoteAndRestoresAnEditedOnesMedia() {
        click(R.id.add_note_button);
        // Cancelling a new note drops it entirely: nothing is written and currentNote is cleared.
        click(R.id.cancel_button_in_edit_note_area);
        assertEquals(View.GONE, map.editNoteArea.getVisibility());
        assertNull(AppGlobals.mapState.currentNote);
        assertTrue(noteRows().isEmpty());

        click(R.id.add_note_button);
        TrackMarkerData note = AppGlobals.mapState.currentNote;
        map.noteTitleInput.setText("Gate");
        click(R.id.ok_button_in_edit_note_area);
        map.onMarkerClick(note.marker);
        click(R.id.edit_note_btn);
        // An item added during an edit is discarded on cancel, restoring the saved media list,
        // which is empty here, and leaving the rows as saved.
        note.mediaItems.add(new RecordNote());
        click(R.id.cancel_button_in_edit_note_area);
        assertTrue(note.mediaItems.isEmpty());
        assertEquals(Arrays.asList("1|Gate|0"), noteRows());

        // no recording: no note
        tracker.mTrackingType = 2;
        AppGlobals.mapState.currentNote = null;
        click(R.id.add_note_button);
        assertNull(AppGlobals.mapState.currentNote);
    }

    @Test
    public void addNoteFromTheStatusTabOpensTheMapTabEditor() {
        main.bottomNav.setSelectedItemId(R.id.state_nav);
        idle(10);
        // From the status tab the listener switches to the map tab and sets a pending request that
        // the map tab acts on.
        main.addNoteClickListener.onClick(null);
        idle(10);
        map = main.visibleMapFragment();
        assertNotNull(map);
        // pendingAddNote goes back to 0 once the map tab has opened the editor, so the request
        // runs only once.
        assertEquals(0, AppGlobals.mapState.pendingAddNote);
        assertEquals(View.VISIBLE, map.editNoteArea.getVisibility());
        assertNotNull(AppGlobals.mapState.currentNote);
    }

    @Test
    public void noteOnTheDetailTabIsAddedAtTheMapCentreAndDeleted() {
        // the track shown on the detail tab, as the track list leaves it
        AppGlobals.session.recordName = tracker.mRdName;
        // The detail tab shows the track named by these session fields, so they are set before
        // navigating.
        AppGlobals.session.descId = recordId;
        main.bottomNav.setSelectedItemId(R.id.track_dir_nav);
        idle(10);
        main.navController.navigate(R.id.track_detail_nav);
        // 100 ms lets the detail tab's track load and map set-up run.
        idle(100);
        TrackDetailFragment detail = main.visibleDetailFragment();
        assertNotNull(detail);
        // Moves the camera away from the recording's location, so the note's latitude of 30.6
        // shows it was placed at the map centre.
        AppGlobals.mapState.aMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(30.6, 114.4)));

        // The add button only shows the placing panel; the note is created when locate_note_button
        // is pressed.
        detail.rootView.findViewById(R.id.add_note_button_detail).performClick();
        assertEquals(View.VISIBLE, detail.locateNoteArea.getVisibility());
        detail.rootView.findViewById(R.id.locate_note_button).performClick();
        idle(10);
        assertEquals(View.VISIBLE, detail.editNoteArea.getVisibility());
        // Detail-tab notes live in the session rather than in mapState.
        TrackMarkerData note = AppGlobals.session.currentNote;
        assertEquals(recordId, note.descId);
        assertEquals(30.6, note.latitude, 1e-4);
        detail.noteTitleEdit.setText("Summit");
        detail.rootView.findViewById(R.id.ok_button_in_edit_note_area).performClick();
        idle(10);
        assertEquals(View.GONE, detail.editNoteArea.getVisibility());
        // Saving writes the same marker row as the map tab does and adds the note to the session's
        // marker list.
        assertEquals(Arrays.asList("1|Summit|0"), noteRows());
        assertTrue(AppGlobals.session.markers.contains(note));
        assertEquals("Summit", note.marker.getTitle());

        detail.rootView.findViewById(R.id.del_note_btn).performClick();
        // Delete asks first; confirming removes the rows and the session marker and clears the
        // session's current note.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(noteRows().isEmpty());
        assertTrue(AppGlobals.session.markers.isEmpty());
        assertNull(AppGlobals.session.currentNote);
    }

    @Test
    public void poiResultsFillTheListAndATapCentresTheMap() {
        // the keyword goes to AMap's PoiSearch around the fix
        map.searchKeyInput.setText("tower");
        // The search builds a PoiSearch query with the typed keyword and records the search
        // centre.
        click(R.id.search_btn);
        assertEquals("tower", AppGlobals.mapState.poiQuery.getQueryString());
        assertTrue(AppGlobals.mapState.searchLatitude > -400);

        PoiItem tower = new PoiItem("p1", new LatLonPoint(30.545, 114.302), "Yellow Crane Tower", "Snake Hill 1");
        tower.setDistance(5200);
        PoiItem bridge = new PoiItem("p2", new LatLonPoint(30.55, 114.29), "River Bridge", "Bridge Road");
        // A one-page result holding the two items built here, tied to the same query object the
        // search stored.
        PoiResult result = PoiResult.createPagedResult(AppGlobals.mapState.poiQuery, null, null, null, 10, 1,
                new ArrayList<>(Arrays.asList(tower, bridge)));
        // Delivering a success code fills the result list and shows it; currentIndex stays -1
        // until a row is picked.
        main.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
        idle(10);
        assertEquals(View.VISIBLE, map.searchResultArea.getVisibility());
        ListAdapter adapter = map.searchResultTable.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals(-1, main.currentIndex);

        View row = adapter.getView(0, null, map.searchResultTable);
        // Picking a row stores its index, hides the list, adds a marker titled with the POI's name
        // and centres the camera on its point.
        row.performClick();
        assertEquals(0, main.currentIndex);
        assertEquals(View.GONE, map.searchResultArea.getVisibility());
        assertEquals("Yellow Crane Tower", AppGlobals.mapState.poiMarker.getTitle());
        LatLng target = AppGlobals.mapState.aMap.getCameraPosition().target;
        assertEquals(30.545, target.latitude, 1e-6);
        assertEquals(114.302, target.longitude, 1e-6);

        // The back button closes the result list.
        click(R.id.search_back_btn);
        assertEquals(View.GONE, map.searchResultArea.getVisibility());
    }

    @Test
    public void failedPoiSearchShowsAMapsErrorText() {
        // With a failure code the handler shows AMapException's message for that code in a dialog,
        // keeps no result and leaves the list hidden.
        main.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION);
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(AMapException.AMAP_CLIENT_NETWORK_EXCEPTION, shadowOf(dialog).getMessage().toString());
        assertNull(AppGlobals.mapState.poiResult);
        assertFalse(View.VISIBLE == map.searchResultArea.getVisibility());
    }

    /**
     * Builds a lookup result around 30.5, 114.3 whose formatted address is text; the handler's
     * effects are checked through that address.
     */
    RegeocodeResult address(String text) {
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress(text);
        return new RegeocodeResult(new RegeocodeQuery(new LatLonPoint(30.5, 114.3), 200, "autonavi"), address);
    }

    @Test
    public void reverseGeocodedAddressNamesTheStartAndEnd() {
        tracker.mAllTrackPoints = new ArrayList<>(Arrays.asList(new LatLng(30.5, 114.3), new LatLng(30.501, 114.301)));
        // Draws start and end markers from the two points; the start marker's snippet is the
        // start_pos string until an address is known.
        map.updateTrackOverlay();
        Marker start = AppGlobals.mapState.startMarker;
        assertEquals(main.getString(R.string.start_pos), start.getSnippet());

        // tapping the map's start marker asks for its address (type 4); the result names the recording's start
        map.onMarkerClick(start);
        assertEquals(4, main.geocodeType);
        // A type 4 result writes start_name on the recording's row and updates the marker's
        // snippet. A redraw then reads the stored name back.
        main.onRegeocodeSearched(address("1 Snake Hill Road, Wuhan"), AMapException.CODE_AMAP_SUCCESS);
        assertEquals("1 Snake Hill Road, Wuhan", recordColumn("start_name"));
        assertEquals("1 Snake Hill Road, Wuhan", start.getSnippet());
        map.updateTrackOverlay();
        assertEquals("1 Snake Hill Road, Wuhan", AppGlobals.mapState.startMarker.getSnippet());

        // the detail tab's end marker (type 2) names the shown track's end
        AppGlobals.session.descId = recordId;
        // Type 2 lookups write end_name on the track named by session.descId.
        main.reverseGeocode(new LatLng(30.501, 114.301), 2);
        main.onRegeocodeSearched(address("2 River Road, Wuhan"), AMapException.CODE_AMAP_SUCCESS);
        assertEquals("2 River Road, Wuhan", recordColumn("end_name"));

        // a failed lookup changes nothing
        main.onRegeocodeSearched(address("elsewhere"), AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION);
        assertEquals("2 River Road, Wuhan", recordColumn("end_name"));
        assertEquals("1 Snake Hill Road, Wuhan", recordColumn("start_name"));
    }
}
