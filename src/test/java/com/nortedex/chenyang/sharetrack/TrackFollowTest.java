/*
 * Tests following a stored track and turning gallery photos into map markers, both on the detail
 * screen. setUp stores a track, fills the session the way the track list does, opens the detail
 * screen and waits for the line and the note marker. Following is driven without a real location
 * source: the tests set the service's route fields and run LocationUpdateTask and checkNoteReached
 * by hand, and read spoken text from the TextToSpeech shadow. The static globals that are changed
 * are put back in tearDown.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.amap.api.maps2d.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.track.AppGlobals;
import app.track.LocationUpdateTask;
import app.track.MapPointData;

/**
 * Following a saved track (job 30) and the photos taken along it (job 31), on the detail screen of a
 * stored track.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFollowTest {

    MainActivity activity;
    TrackDetailFragment detail;
    boolean convert;

    @Before
    public void setUp() {
        // Saved so tearDown can restore it for other tests.
        convert = AppGlobals.convertToMapCoordinates;
        // positions in this test are already map coordinates
        AppGlobals.convertToMapCoordinates = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set to true so the speech calls are made and the shadow records what was said.
        activity.speechReady = true;
        TrackFoldersTest.idle();
        int id = TrackFoldersTest.storeTrack("r20260101120000", "Morning walk", "Hiking");
        // what the track list hands to the detail screen
        AppGlobals.session.recordName = "r20260101120000";
        AppGlobals.session.descId = id;
        AppGlobals.session.reloadPending = true;
        activity.navController.navigate(R.id.track_detail_nav);
        TrackFoldersTest.idle();
        detail = (TrackDetailFragment) activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
        TrackFoldersTest.waitFor(() -> AppGlobals.session.polyline != null && AppGlobals.session.markers.size() == 1
                && AppGlobals.session.markers.get(0).marker != null);
    }

    @After
    public void tearDown() {
        AppGlobals.convertToMapCoordinates = convert;
        AppGlobals.trackService = null;
        AppGlobals.session.resetMap();
        // The voice test leaves the mode at -1. Here it goes back to 1, the value that following
        // without voice leaves, as the silent test shows.
        AppGlobals.session.voiceReportMode = 1;
    }

    String spoken() {
        // Robolectric's shadow keeps the last text passed to speak, and returns null when nothing
        // was spoken.
        return shadowOf(activity.textToSpeech).getLastSpokenText();
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy 5 m and the current time, so each fix is a fresh, precise reading.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The navigation button opens a dialog each time. When starting, positive follows with voice
     * and negative without it; when following, positive confirms the stop.
     */
    void pressNavi(int which) {
        detail.rootView.findViewById(R.id.track_navi_button_detail).performClick();
        TrackFoldersTest.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        TrackFoldersTest.idle();
    }

    @Test
    public void followingWithVoiceDrawsTheRouteAndSpeaksTheNoteReached() {
        // Built and created, unlike the bare service stubs in the folder tests.
        good4chenyang service = Robolectric.buildService(good4chenyang.class).create().get();
        AppGlobals.trackService = service;

        pressNavi(DialogInterface.BUTTON_POSITIVE);
        // mServiceState is 2 while following and goes back to 1 after stopping.
        assertEquals(2, service.mServiceState);
        assertEquals(-1, AppGlobals.session.voiceReportMode);
        assertEquals(activity.getString(R.string.speech_start_navi), spoken());
        assertEquals(View.VISIBLE, detail.reportNaviVoiceButton.getVisibility());

        // each fix extends the followed route; the UI task the service posts per fix draws it in blue
        service.mCurrentTrackPoints.add(new LatLng(39.900, 116.400));
        service.mCurrentTrackPoints.add(new LatLng(39.903, 116.403));
        service.mLastFixedLocation = fix(39.903, 116.403);
        new LocationUpdateTask(activity).run();
        assertNotNull(AppGlobals.session.naviPolyline);
        assertEquals(2, AppGlobals.session.naviPolyline.getPoints().size());
        // An opaque ARGB blue.
        assertEquals(0xFF3F51B5, AppGlobals.session.naviPolyline.getColor());
        assertNotNull(AppGlobals.session.naviLocationMarker);

        // near the note (after 80 m more of route) the note is announced, once
        service.mCurrentTrackLength = 100;
        // The fix lies about 0.0001° from the note at 39.905, 116.405, roughly 14 m away.
        assertTrue(service.checkNoteReached(fix(39.9051, 116.4051)));
        assertEquals(activity.getString(R.string.speech_reach_note) + "Bridge", spoken());
        // The flag is set on the note, so it is not announced a second time.
        assertTrue(AppGlobals.session.markers.get(0).flag);

        // stop (confirmed) ends following and says so
        pressNavi(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, service.mServiceState);
        assertEquals(activity.getString(R.string.speech_stop_navi), spoken());
        assertEquals(View.INVISIBLE, detail.reportNaviVoiceButton.getVisibility());
    }

    @Test
    public void followingWithoutVoiceStaysSilent() {
        good4chenyang service = Robolectric.buildService(good4chenyang.class).create().get();
        AppGlobals.trackService = service;

        pressNavi(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, service.mServiceState);
        assertEquals(1, AppGlobals.session.voiceReportMode);
        assertNull(spoken());
        service.mCurrentTrackLength = 100;
        // Without voice, the same kind of check near the note reports false and nothing is spoken.
        assertFalse(service.checkNoteReached(fix(39.905, 116.405)));
        assertNull(spoken());

        // leaving while following asks first, then stops and clears the map
        detail.rootView.findViewById(R.id.left_button).performClick();
        TrackFoldersTest.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TrackFoldersTest.idle();
        assertEquals(1, service.mServiceState);
        assertNull(AppGlobals.session.polyline);
        assertFalse(activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment() instanceof TrackDetailFragment);
    }

    static File photo(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // A real 40×30 JPEG, so the thumbnail and preview code gets a file it can decode.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    static MediaLibrary.MediaItem item(File file, double lat, double lon, long takenSeconds) {
        MediaLibrary.MediaItem item = new MediaLibrary.MediaItem();
        // The id is the file's URI and path its location on disk. dateAddedSeconds is matched
        // against the track's time span.
        item.id = Uri.fromFile(file).toString();
        item.path = file.getPath();
        item.latitude = lat;
        item.longitude = lon;
        item.dateAddedSeconds = takenSeconds;
        item.typeCode = 0;
        item.thumbId = -1;
        item.mediaId = 7;
        return item;
    }

    @Test
    public void photosAlongTheTrackBecomeMarkersThatOpenTheirGrid() throws Exception {
        File dir = activity.getFilesDir();
        // This is the track's record_time, 1767268800000, divided by 1000. Photo times are offsets
        // in seconds from it.
        long start = 1767268800L;
        ArrayList<MediaLibrary.MediaItem> camera = new ArrayList<>();
        camera.add(item(photo(dir, "a.jpg"), 39.9001, 116.4001, start + 30));
        camera.add(item(photo(dir, "b.jpg"), 39.9002, 116.4002, start + 60));
        // Taken at the end point, 120 s after the start, which is still along the track.
        camera.add(item(photo(dir, "c.jpg"), 39.9100, 116.4100, start + 120));
        // taken a day later: not along this track
        camera.add(item(photo(dir, "d.jpg"), 39.9100, 116.4100, start + 86400));
        MediaLibrary library = new MediaLibrary();
        // The library groups photos by bucket, and all four sit in one bucket named "Camera".
        library.photosByBucket.put("Camera", camera);
        AppGlobals.mediaLibrary = library;

        detail.rootView.findViewById(R.id.load_button_detail).performClick();
        // The photo search runs off the main thread, and imageNotesShown turns true once the
        // markers have been drawn.
        TrackFoldersTest.waitFor(() -> AppGlobals.session.imageNotesShown);
        // the two photos 15 m apart share one marker; the third, 1.4 km on, has its own
        assertEquals(2, AppGlobals.session.imageNotes.size());
        MapPointData first = AppGlobals.session.imageNotes.get(0);
        assertEquals(2, first.media.size());
        assertEquals(1, AppGlobals.session.imageNotes.get(1).media.size());
        assertNotNull(first.marker);

        // tapping a photo marker shows its grid; a thumbnail opens the photo preview
        detail.onMarkerClick(first.marker);
        TrackFoldersTest.idle();
        assertEquals(View.VISIBLE, detail.displayImageNoteArea.getVisibility());
        GridView grid = detail.rootView.findViewById(R.id.media_table_image_note);
        assertEquals(2, grid.getAdapter().getCount());
        // Opening the second thumbnail passes its index, 1, as photoPosition to the preview.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.list_note_item_thumnail).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewPhotoSimpleActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("photoPosition", -1));

        // the button hides the markers, and shows them again without searching
        detail.rootView.findViewById(R.id.load_button_detail).performClick();
        assertFalse(AppGlobals.session.imageNotesShown);
        detail.rootView.findViewById(R.id.load_button_detail).performClick();
        assertTrue(AppGlobals.session.imageNotesShown);
        // After hiding and showing again, the stored imageNotes have markers once more.
        assertNotNull(AppGlobals.session.imageNotes.get(1).marker);
    }

    @Test
    public void noPhotosAlongTheTrackSaysSo() {
        AppGlobals.mediaLibrary = new MediaLibrary();
        detail.rootView.findViewById(R.id.load_button_detail).performClick();
        // An empty library ends in a toast, and nothing is stored or shown.
        TrackFoldersTest.waitFor(() -> activity.getString(R.string.no_photo_to_load_text).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppGlobals.session.imageNotes.isEmpty());
        assertFalse(AppGlobals.session.imageNotesShown);
    }
}
