/*
 * Robolectric tests that open the media screens through the intents the app itself sends, then
 * check views, shadows, AppGlobals state and the track database. setUp reuses MapNotesTest's
 * fixture and copies its fields, so every test starts with `note` as the editor's current note on
 * a recording map tab. Most tests follow one path: put items in a media list, tap a thumbnail,
 * take the next started intent from the shadow, check its target class in `open` and build that
 * activity. FakeMediaStore's static row lists feed MediaLibrary's scan, so a test must fill them
 * and register the provider before scanning. NATIVE graphics mode makes bitmaps, canvases and JPEG
 * compression real, so the pixel and file checks hold.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.track.AppGlobals;
import app.track.MapPointData;
import app.track.MediaListAdapter;
import app.track.CutAudioTimerTask;
import app.track.RecordNote;
import app.track.TrackMarkerData;
import app.track.VideoProgressTask;

/**
 * The media screens (issue 10, jobs 16, 19-21, 32), opened the way the app opens them: the album list from
 * the note editor's "pick photo" button, the players and the photo preview from a note's thumbnail, hand
 * drawing from the photo preview, the colour editor from hand drawing, the simple previews from the
 * image-note grid. MainActivity runs on the map tab during a recording, as in MapNotesTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaScreensTest {

    Application app;
    MainActivity main;
    MapFragment map;
    good4chenyang tracker;
    /**
     * Id of the record being made; noteRow matches it against the desc_id column.
     */
    int recordId;
    /**
     * The editor's note after setUp; tests add to its mediaItems, and the editor's media grid that
     * tapThumbnail clicks shows those items.
     */
    TrackMarkerData note;
    /**
     * Kept by drawOnTheNotesPhoto so later steps can reopen hand drawing on the same photo and
     * deliver its result to `preview`.
     */
    Intent drawIntent;
    /**
     * Kept so a test can hand the hand-drawing result back to the preview that started it.
     */
    PreviewPhotoActivity preview;

    /** The device's photos and videos, as MediaStore answers MediaLibrary's queries (no thumbnails). */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; the lists outlive each
         * test, which is why setUp clears them. Each row must have exactly as many values as the
         * caller's projection has columns, in the same order, or MatrixCursor.addRow throws.
         */
        static final List<Object[]> photos = new ArrayList<>();
        static final List<Object[]> videos = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The column names are whatever MediaLibrary asks for, so the rows' value order has to
            // match its projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows are chosen by the URI path's suffix: images/media gives the photos, video/media
            // the videos, and any other URI an empty cursor.
            for (Object[] row : uri.getPath().endsWith("images/media") ? photos
                    : uri.getPath().endsWith("video/media") ? videos : new ArrayList<Object[]>()) {
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the other overrides answer null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** MapNotesTest's main screen on the map tab during a recording, with a new note in the editor. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants storage and media-location access before any screen opens, so a permission check
        // in the scan or album screens finds it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        // Both lists are static and would otherwise carry rows from an earlier test into counts
        // such as the scan's 4.
        FakeMediaStore.photos.clear();
        FakeMediaStore.videos.clear();
        // MapNotesTest's setUp is called directly to get its recording main screen; only its
        // fields are used from then on.
        MapNotesTest mapTab = new MapNotesTest();
        mapTab.setUp();
        main = mapTab.main;
        map = mapTab.map;
        tracker = mapTab.tracker;
        recordId = mapTab.recordId;
        // Must come before reading currentNote: the new note exists only after this click.
        click(R.id.add_note_button);
        note = AppGlobals.mapState.currentNote;
        // Gives the note a title before any test saves it with the editor's OK button.
        map.noteTitleInput.setText("Bridge");
    }

    @After
    public void tearDown() {
        // Resets the two globals so the next test doesn't reach this test's activity or service
        // through them.
        AppGlobals.trackService = null;
        AppGlobals.mainActivity = null;
    }

    static void idle(long millis) {
        // Delegates so this class and MapNotesTest let queued work and time advance in the same
        // way.
        MapNotesTest.idle(millis);
    }

    void click(int id) {
        // Clicks inside the map fragment's root view, then idles 10 ms so work posted by the click
        // has run before the test reads any state.
        map.rootView.findViewById(id).performClick();
        idle(10);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant and meta state is 0; x and y are in the
        // view's own coordinates, and the event is dispatched straight to the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A JPEG of the given size under the test's files. */
    File photoFile(String name, int width, int height) throws Exception {
        File file = new File(app.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * A media item whose thumbnail is the file itself, as both path and file URI. Going by what
     * the tests open with them, type 0 items act as photos, 1 as videos and 2 as voice recordings.
     */
    RecordNote media(int type, File file) {
        RecordNote item = new RecordNote();
        item.mediaType = type;
        item.mediaPath = file.getPath();
        item.mediaUri = Uri.fromFile(file).toString();
        item.thumbPath = item.mediaPath;
        item.thumbUri = item.mediaUri;
        return item;
    }

    /** Taps the thumbnail of item `position` in the editor's media grid; returns the screen it opens. */
    Intent tapThumbnail(int position) {
        main.refreshFragmentViews();
        idle(10);
        GridView grid = map.rootView.findViewById(R.id.media_table);
        View cell = grid.getAdapter().getView(position, null, grid);
        cell.findViewById(R.id.list_note_item_thumnail).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Fails unless the intent names exactly this class, then creates, starts and resumes the
     * activity with that intent and idles 10 ms for its posted work.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(10);
        return activity;
    }

    /**
     * Throws ClassCastException if the id isn't a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The end of a drag on the bar at progress. */
    static void seek(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Waits (at most 2 s) for the album list that the scan thread fills. */
    static void awaitAdapter(ListView list) throws InterruptedException {
        for (int i = 0; i < 100 && null == list.getAdapter(); i++) {
            Thread.sleep(20);
            idle(10);
        }
    }

    // --- job 16: albums -------------------------------------------------------------------------------------

    static Object[] photoRow(long id, String bucket, long addedSeconds, String path) {
        return new Object[]{id, 0, addedSeconds, bucket, 30.5, 114.3, path};
    }

    @Test
    public void albumsListLargestFirstAndTheTickedItemsJoinTheNote() throws Exception {
        FakeMediaStore.photos.addAll(Arrays.asList(
                photoRow(11, "Trip", 1700000300, photoFile("a.jpg", 8, 8).getPath()),
                photoRow(12, "Camera", 1700000200, photoFile("b.jpg", 8, 8).getPath()),
                photoRow(13, "Camera", 1700000100, photoFile("c.jpg", 8, 8).getPath())));
        FakeMediaStore.videos.add(new Object[]{21L, 5000, 1700000000L, "Camera", 0.0, 0.0, "/sdcard/v.mp4"});
        // Must follow filling the lists and come before the scan, since the scan's queries reach
        // this provider through MediaStore's authority.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

        // the scan MyApplication and MainActivity.startLocationScan start
        MediaLibrary library = AppGlobals.mediaLibrary;
        library.scan(app);
        assertFalse(library.scanned);
        assertEquals(4, library.getCount());
        assertEquals(2, library.photosByBucket.get("Camera").size());
        assertEquals(1, library.videosByBucket.get("Camera").size());
        MediaLibrary.MediaItem first = library.photosByBucket.get("Camera").get(0);
        assertEquals("content://media/external/images/media/12", first.id);
        assertEquals(12, first.mediaId);
        assertEquals(0, first.typeCode);

        // the editor's "pick photo" button opens the photo albums
        click(R.id.pick_photo_btn);
        // The album list is started for a result, so the note's update happens only when that
        // result is delivered by hand below.
        Intent albumsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ListAlbumActivity albums = open(ListAlbumActivity.class, albumsIntent);
        ListView list = albums.findViewById(R.id.local_album_list);
        awaitAdapter(list);
        // Only photo albums are listed here: 2 of them, Camera with 2 items ahead of Trip with 1,
        // labelled with its count in brackets.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Camera(2)", ((TextView) row.findViewById(R.id.textview)).getText().toString());
        assertEquals("Trip", albums.folderNames.get(1));

        // an album's items: tick two, untick one, tick another, OK
        list.performItemClick(row, 0, 0);
        Intent detailIntent = shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals("Camera", detailIntent.getStringExtra("PhotoFolder"));
        ListAlbumDetailActivity detail = open(ListAlbumDetailActivity.class, detailIntent);
        GridView grid = detail.findViewById(R.id.album_detail_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Tick id 12 at position 0, tick id 13 at 1, then untick 12, leaving only 13. Ticking 12
        // again appends it, so the selection keeps tick order, 13 then 12, which the note's items
        // follow below.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(library.photosByBucket.get("Camera").get(1)), library.selectedItems);
        grid.performItemClick(null, 0, 0);
        assertEquals("Selected: 2", text(detail, R.id.album_detail_count));
        // OK with something ticked finishes with RESULT_OK.
        detail.OnClickedRightButton(null);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // OK closes the album list too, and the note takes the selection
        shadowOf(albums).receiveResult(detailIntent, Activity.RESULT_OK, new Intent());
        assertTrue(albums.isFinishing());
        shadowOf(main).receiveResult(albumsIntent, shadowOf(albums).getResultCode(), new Intent());
        idle(10);
        // Ticked items become type 0 media items with content URIs in tick order, and the
        // library's selection is emptied once the note has them.
        assertEquals(2, note.mediaItems.size());
        assertEquals(0, note.mediaItems.get(0).mediaType);
        assertEquals("content://media/external/images/media/13", note.mediaItems.get(0).mediaUri);
        assertEquals("content://media/external/images/media/12", note.mediaItems.get(1).mediaUri);
        assertTrue(library.selectedItems.isEmpty());
        assertEquals(2, ((GridView) map.rootView.findViewById(R.id.media_table)).getAdapter().getCount());
    }

    @Test
    public void backFromAnAlbumUnticksItTheListWaitsForTheScanAndALongPressPlaysAVideo() throws Exception {
        FakeMediaStore.photos.add(photoRow(11, "Trip", 1700000300, photoFile("a.jpg", 8, 8).getPath()));
        FakeMediaStore.videos.add(new Object[]{21L, 5000, 1700000000L, "Movies", 0.0, 0.0, "/sdcard/v.mp4"});
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        MediaLibrary library = AppGlobals.mediaLibrary;

        // while a scan runs the list stays empty
        library.scanned = true;
        Intent intent = new Intent(app, ListAlbumActivity.class).putExtra("MediaType", 1);
        ListAlbumActivity albums = open(ListAlbumActivity.class, intent);
        ListView list = albums.findViewById(R.id.local_album_list);
        Thread.sleep(100);
        idle(10);
        // After 100 ms and an idle the list still has no adapter; it gets one only once scan()
        // runs.
        assertEquals(null, list.getAdapter());
        library.scan(app);
        awaitAdapter(list);
        // With MediaType 1 only one of the two buckets is listed.
        assertEquals(1, list.getAdapter().getCount());

        Intent detailIntent = new Intent(app, ListAlbumDetailActivity.class)
                .putExtra("PhotoFolder", "Trip").putExtra("MediaType", 1);
        ListAlbumDetailActivity detail = open(ListAlbumDetailActivity.class, detailIntent);
        ((GridView) detail.findViewById(R.id.album_detail_grid)).performItemClick(null, 0, 0);
        assertEquals(1, library.selectedItems.size());
        // Back from the detail screen cancels and clears both the library's selection and the
        // item's own selected flag.
        detail.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        assertTrue(library.selectedItems.isEmpty());
        assertFalse(library.photosByBucket.get("Trip").get(0).selected);

        // OK with nothing ticked is a cancel: the album list stays
        detail = open(ListAlbumDetailActivity.class, detailIntent);
        // OK with nothing ticked also gives RESULT_CANCELED, so the album list that receives it
        // stays open.
        detail.OnClickedRightButton(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        // an unknown album shows nothing
        detail = open(ListAlbumDetailActivity.class, new Intent(app, ListAlbumDetailActivity.class)
                .putExtra("PhotoFolder", "Nope").putExtra("MediaType", 1));
        // A bucket name the library doesn't have gives an empty grid rather than a failure.
        assertEquals(0, ((GridView) detail.findViewById(R.id.album_detail_grid)).getAdapter().getCount());

        // a long press on an album's video plays it full screen
        detail = open(ListAlbumDetailActivity.class, new Intent(app, ListAlbumDetailActivity.class)
                .putExtra("PhotoFolder", "Movies").putExtra("MediaType", 2));
        GridView grid = detail.findViewById(R.id.album_detail_grid);
        // The listener is called directly with a null view; the started intent carries the video's
        // content URI, built from its row id 21, under VideoUri.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals("content://media/external/video/media/21", play.getStringExtra("VideoUri"));
        app.track.PreviewVideoActivity full = open(app.track.PreviewVideoActivity.class, play);
        ShadowVideoView video = shadowOf((VideoView) full.findViewById(R.id.video_area));
        assertEquals("content://media/external/video/media/21", video.getVideoURIString());
        // The full-screen player has set that URI on its VideoView and started it.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    // --- job 19: players ------------------------------------------------------------------------------------

    @Test
    public void aVideoThumbnailOpensTheVideoPlayerThatPlaysPausesAndSeeks() throws Exception {
        // An empty file is enough, since the VideoView shadow never decodes it.
        File file = new File(app.getFilesDir(), "clip.mp4");
        assertTrue(file.createNewFile());
        note.mediaItems.add(media(0, photoFile("p.jpg", 40, 30)));
        note.mediaItems.add(media(1, file));

        Intent intent = tapThumbnail(1);
        // The extra is the position in note.mediaItems (1, after the photo at 0), not a count of
        // videos.
        assertEquals(1, intent.getIntExtra("videoPosition", -1));
        CutVideoActivity player = open(CutVideoActivity.class, intent);
        VideoView videoView = player.videoView;
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(Uri.fromFile(file).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // From the checks that follow, playState 1 means playing, 2 paused and 0 played to the
        // end.
        assertEquals(1, player.playState);

        // prepared: the total time and the bar's range (100 ms steps)
        video.setDuration(61000);
        video.getOnPreparedListener().onPrepared(null);
        idle(10);
        assertEquals("01:01", text(player, R.id.video_time));
        assertEquals(610, player.seekBar.getMax());

        // a seek: the bar's position is applied when the drag ends; the tick shows the time
        seek(player.seekBar, 250);
        assertEquals(25000, videoView.getCurrentPosition());
        // The progress task is run once directly instead of waiting for the screen's timer; it
        // shows 00:25 and leaves the bar at 250.
        new VideoProgressTask(player).run();
        idle(10);
        assertEquals("00:25", text(player, R.id.played_time));
        assertEquals(250, player.seekBar.getProgress());

        // pause and play
        player.findViewById(R.id.play_button).performClick();
        assertEquals(2, player.playState);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        player.findViewById(R.id.play_button).performClick();
        assertEquals(1, player.playState);

        // the end (the shadow is at the last position): play shows again, the time is the total; play
        // restarts from 0
        videoView.seekTo(61000);
        video.getOnCompletionListener().onCompletion(null);
        idle(10);
        assertEquals(0, player.playState);
        assertEquals("01:01", text(player, R.id.played_time));
        player.findViewById(R.id.play_button).performClick();
        assertEquals(0, videoView.getCurrentPosition());
        assertEquals(1, player.playState);

        // Back finishes the screen and sets its exiting flag.
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertTrue(player.exiting);
    }

    @Test
    public void aVoiceThumbnailOpensTheAudioPlayerThatPlaysAndSeeks() throws Exception {
        // The file only needs to exist; the voice name shown is the file name.
        File file = new File(app.getFilesDir(), "1700000000000_voice.m4a");
        assertTrue(file.createNewFile());
        // Registers a 5000 ms duration with no preparation delay for this path, so the shadow
        // MediaPlayer prepares at once when the screen sets it as data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        note.mediaItems.add(media(2, file));

        Intent intent = tapThumbnail(0);
        assertEquals(0, intent.getIntExtra("voicePosition", -1));
        CutAudioActivity player = open(CutAudioActivity.class, intent);
        MediaPlayer mediaPlayer = player.mediaPlayer;
        assertEquals("1700000000000_voice.m4a", text(player, R.id.voice_name));

        // prepared: it starts; the total time shows
        idle(10);
        assertTrue(player.prepared);
        assertTrue(mediaPlayer.isPlaying());
        assertEquals(1, player.playState);
        assertEquals("00:05", text(player, R.id.video_time));
        assertEquals(50, player.seekBar.getMax());

        // playing on: the tick shows the elapsed time
        idle(1500);
        new CutAudioTimerTask(player).run();
        idle(1);
        assertEquals("00:01", text(player, R.id.played_time));

        // a seek to 3 s
        seek(player.seekBar, 30);
        idle(1);
        assertEquals(3000, mediaPlayer.getCurrentPosition(), 50);

        // pause holds the position
        player.findViewById(R.id.play_button).performClick();
        assertEquals(2, player.playState);
        assertFalse(mediaPlayer.isPlaying());
        // A paused shadow player doesn't advance: after 1000 ms it is still at 3000.
        idle(1000);
        assertEquals(3000, mediaPlayer.getCurrentPosition(), 50);

        // play to the end
        player.findViewById(R.id.play_button).performClick();
        // From 3000 ms, 3000 more passes the 5000 ms end, so the state is 0 and the played time
        // shows the total.
        idle(3000);
        assertEquals(0, player.playState);
        assertEquals("00:05", text(player, R.id.played_time));

        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Back releases the player and clears the field.
        assertEquals(null, player.mediaPlayer);
    }

    /**
     * Builds the screen with a position extra and checks that it finished itself while being set
     * up.
     */
    static void assertCloses(Class<? extends Activity> type, String extra, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(extra, position);
        assertTrue(Robolectric.buildActivity(type, intent).setup().get().isFinishing());
    }

    @Test
    public void screensCloseOnAnItemTheyCannotShow() throws Exception {
        // One photo at position 0: the video screen closes because that item is no photo-free
        // video, and positions 5 and 3 lie past the end of the list.
        note.mediaItems.add(media(0, photoFile("p.jpg", 40, 30)));
        assertCloses(CutVideoActivity.class, "videoPosition", 0);
        assertCloses(CutAudioActivity.class, "voicePosition", 5);
        assertCloses(PreviewPhotoActivity.class, "photoPosition", 3);
        // a photo whose file is gone: nothing to draw on
        note.mediaItems.add(media(0, new File(app.getFilesDir(), "gone.jpg")));
        assertCloses(HandDrawActivity.class, "currentPhotoIndex", 1);
        note.mediaItems.get(1).imageRotate = 90;
        assertCloses(HandDrawActivity.class, "currentPhotoIndex", 1);
    }

    // --- jobs 19, 20, 21: photo preview, hand drawing, colour ------------------------------------------------

    /** The note saved with its photo, then its photo's preview, and hand drawing opened from there. */
    HandDrawActivity drawOnTheNotesPhoto() throws Exception {
        note.mediaItems.add(media(2, new File(app.getFilesDir(), "x_voice.m4a")));
        note.mediaItems.add(media(0, photoFile("p.jpg", 200, 150)));
        // The editor's OK button saves the note; the note is then set back as the current note so
        // the screens opened from the grid read the same object.
        click(R.id.ok_button_in_edit_note_area);
        AppGlobals.mapState.currentNote = note;

        Intent intent = tapThumbnail(1);
        // The grid passes note position 1, yet the preview holds only the one photo and shows 1 /
        // 1.
        assertEquals(1, intent.getIntExtra("photoPosition", -1));
        preview = open(PreviewPhotoActivity.class, intent);
        assertEquals(1, preview.photos.size());
        assertEquals("1 / 1", text(preview, R.id.photo_index));

        preview.findViewById(R.id.hand_draw_btn).performClick();
        drawIntent = shadowOf(preview).getNextStartedActivityForResult().intent;
        // The hand-drawing intent carries the note position 1 again, not the preview's index 0.
        assertEquals(1, drawIntent.getIntExtra("currentPhotoIndex", -1));
        HandDrawActivity draw = open(HandDrawActivity.class, drawIntent);
        idle(10);
        // Width above 0 shows the drawing view was laid out, which the touch coordinates below
        // depend on.
        assertTrue(draw.drawView.getWidth() > 0);
        return draw;
    }

    /**
     * Down at the start, six evenly spaced moves ending at the end point, then up. For 40,40 to
     * 120,90 the first move is at about 53.3,48.3.
     */
    static void stroke(DrawView view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 6; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Reads one column from the first record_note_tb row of this record with node_class 2 and the
     * given media type; null when no row matches.
     */
    String noteRow(String column, int mediaType) {
        Cursor c = AppGlobals.trackDb.getReadableDatabase().query("record_note_tb", new String[]{column},
                "desc_id=? AND node_class=2 AND media_type=?", new String[]{String.valueOf(recordId),
                        String.valueOf(mediaType)}, null, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void aDrawingOnANotesPhotoIsSavedAndTheNotesRowPointsAtIt() throws Exception {
        HandDrawActivity draw = drawOnTheNotesPhoto();
        DrawView view = draw.drawView;
        // One item before any drawing.
        assertEquals(1, view.items.size());

        // a line; the magnifier shows the spot under the finger while drawing
        touch(view, MotionEvent.ACTION_DOWN, 40, 40);
        touch(view, MotionEvent.ACTION_MOVE, 60, 50);
        // While the finger moves, the magnifier is visible and holds an image; on release it is
        // hidden and the line is the second item.
        assertEquals(View.VISIBLE, draw.magnifierView.getVisibility());
        assertNotNull(draw.magnifierView.getDrawable());
        touch(view, MotionEvent.ACTION_MOVE, 90, 70);
        touch(view, MotionEvent.ACTION_MOVE, 120, 90);
        touch(view, MotionEvent.ACTION_UP, 120, 90);
        assertEquals(View.INVISIBLE, draw.magnifierView.getVisibility());
        assertEquals(2, view.items.size());
        // undo, redo
        draw.findViewById(R.id.backward_btn).performClick();
        assertEquals(1, view.items.size());
        draw.findViewById(R.id.forward_btn).performClick();
        assertEquals(2, view.items.size());
        // text typed but not yet confirmed goes into the picture too
        draw.findViewById(R.id.text_button).performClick();
        touch(draw.displayTextView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(draw.displayTextView, MotionEvent.ACTION_UP, 5, 5);
        draw.inputTextView.setText("Hi");

        // save: the picture and its thumbnail under the record's folder, the note's row is type 7 and points at them
        String oldPath = noteRow("media_path", 0);
        assertNotNull(oldPath);
        draw.findViewById(R.id.draw_ok_btn).performClick();
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        // Saving committed the pending text as the last item's labels.
        assertEquals(Arrays.asList("Hi"), view.items.get(view.items.size() - 1).labels);
        RecordNote photo = note.mediaItems.get(1);
        // The item becomes type 7, its file and a thumbnail ending in _thumbnail.jpg are written
        // under the media folder's subfolder named by the recorder's mRdName, and the type 0 row
        // gives way to a type 7 row with the new path, thumbnail and file URI.
        assertEquals(7, photo.mediaType);
        File saved = new File(photo.mediaPath);
        assertEquals(new File(AppGlobals.mediaDirectory, tracker.mRdName), saved.getParentFile());
        assertTrue(saved.isFile());
        assertTrue(new File(photo.thumbPath).isFile());
        assertTrue(photo.thumbPath.endsWith("_thumbnail.jpg"));
        assertEquals(null, noteRow("media_path", 0));
        assertEquals(photo.mediaPath, noteRow("media_path", 7));
        assertEquals(photo.thumbPath, noteRow("thumb_path", 7));
        assertEquals(Uri.fromFile(saved).toString(), noteRow("media_uri", 7));

        // the preview comes back to the drawn photo
        shadowOf(preview).receiveResult(drawIntent, Activity.RESULT_OK, new Intent());
        assertTrue(preview.drawn);
        assertEquals(photo, preview.photos.get(0));
    }

    @Test
    public void aSaveThatCannotWriteIsReportedAsFailed() throws Exception {
        // Something must be drawn so the save really writes.
        HandDrawActivity draw = drawOnTheNotesPhoto();
        stroke(draw.drawView, 40, 40, 120, 90);
        // the media folder is a file, so no record folder can be made in it
        File notAFolder = new File(app.getFilesDir(), "not_a_folder");
        assertTrue(notAFolder.createNewFile());
        // A file stands where the media folder should be, so the record's folder can't be made
        // inside it.
        AppGlobals.mediaDirectory = notAFolder.getPath();
        draw.findViewById(R.id.draw_ok_btn).performClick();
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
        // The screen still closes, but cancelled with the export-failed toast, and the photo's
        // type 0 row is left as it was.
        assertEquals(app.getString(R.string.exporting_photo_failed_text), ShadowToast.getTextOfLatestToast());
        assertNotNull(noteRow("media_path", 0));
    }

    @Test
    public void aTurnedPhotoLeavesTheLoadersCachedCopyWhole() throws Exception {
        // After a first open, the photo is marked as turned by 90 and hand drawing reopened on it.
        drawOnTheNotesPhoto();
        RecordNote photo = note.mediaItems.get(1);
        photo.imageRotate = 90;
        HandDrawActivity draw = open(HandDrawActivity.class, drawIntent);
        // The 200×150 photo loads turned, so the drawing's base bitmap is 150 wide.
        assertEquals(150, draw.drawView.originalItem.bitmap.getWidth());
        // Every bitmap the image loader holds in memory for this URI must still be usable, so
        // turning the photo didn't recycle the loader's copy.
        List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(photo.mediaUri,
                ImageLoader.getInstance().getMemoryCache());
        assertFalse(cached.isEmpty());
        for (Bitmap bitmap : cached) {
            assertFalse(bitmap.isRecycled());
        }
    }

    /**
     * Measures with exact specs and lays out at the origin, since these views are built outside
     * any activity and nothing else would size them.
     */
    static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void theDrawingViewsKeepEachStrokeBackgroundAndCharacter() {
        // a stroke before any line style is picked, then a photo under it: the stroke shows over the photo
        DrawView view = new DrawView(app, null);
        // Drawn before any style or colour is set; the pixel checks show it comes out red.
        stroke(view, 10, 50, 90, 50);
        Bitmap photo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Set after the stroke; at 100×100 the blue photo shows at y 30 and the earlier stroke
        // stays on top of it at y 50.
        view.setOriginalBitmap(photo);
        layOut(view, 100, 100);
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(50, 30));
        assertEquals(Color.RED, shown.getPixel(50, 50));
        // another photo replaces it and is shown
        Bitmap other = Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888);
        other.eraseColor(Color.GREEN);
        // Replacing the photo and laying out again shows the green one.
        view.setOriginalBitmap(other);
        layOut(view, 100, 100);
        shown.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(shown));
        assertEquals(Color.GREEN, shown.getPixel(50, 90));

        // text whose last character reaches the wrap width (the view's width less 20) keeps it
        DrawTextView text = new DrawTextView(app, null);
        // The first layoutText runs only so the paint has the real font and size before
        // measureText.
        text.textSize = 20;
        text.text = "ab";
        text.layoutText(); // sets the paint's font and size
        float width = text.paint.measureText("a") + text.paint.measureText("b");
        // The (int) cast truncates, so the view width less 20 is at most the exact width of "ab";
        // the assertion shows the final b moves to its own line instead of being dropped.
        layOut(text, (int) width + 20, 100);
        text.layoutText();
        assertEquals(Arrays.asList("a", "b"), text.lines);
    }

    @Test
    public void backAfterDrawingAsksAndNoDropsTheDrawing() throws Exception {
        HandDrawActivity draw = drawOnTheNotesPhoto();
        // nothing drawn: back just closes
        draw.onBackPressed();
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());

        draw = open(HandDrawActivity.class, drawIntent);
        stroke(draw.drawView, 40, 40, 120, 90);
        // With a stroke, back shows a dialog and leaves the screen open.
        draw.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertFalse(draw.isFinishing());
        // No finishes cancelled, and the note's photo stays type 0 because nothing was saved.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(draw.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(draw).getResultCode());
        assertEquals(0, note.mediaItems.get(1).mediaType);

        // export: a copy in the pictures folder
        draw = open(HandDrawActivity.class, drawIntent);
        // The right button writes one copy, named with a JPEG_ prefix, into a ShareTrack folder
        // under the public Pictures folder and leaves the screen open.
        draw.OnClickedRightButton(null);
        File[] exported = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "ShareTrack").listFiles();
        assertNotNull(exported);
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().startsWith("JPEG_"));
        assertFalse(draw.isFinishing());
    }

    @Test
    public void toolSettingsTextAndColourPersistInTheConfig() throws Exception {
        // Opening hand drawing writes its defaults to the config: 10, 2 and 5 under the three
        // keys.
        HandDrawActivity draw = drawOnTheNotesPhoto();
        // defaults written back
        assertEquals(10, AppGlobals.trackDb.getConfigValue("line_width"));
        assertEquals(2, AppGlobals.trackDb.getConfigValue("line_style"));
        assertEquals(5, AppGlobals.trackDb.getConfigValue("text_style"));

        // line style and width
        draw.findViewById(R.id.line_style_3).performClick();
        assertEquals(3, draw.drawView.drawMode);
        SeekBar width = draw.findViewById(R.id.width_setting_view);
        seek(width, 22);
        assertEquals(22f, draw.drawView.strokeWidth, 0);
        stroke(draw.drawView, 30, 30, 90, 90);
        // The new stroke is item 1 and keeps the mode as its id and the width 22.
        assertEquals(3, draw.drawView.items.get(1).id);
        assertEquals(22f, draw.drawView.items.get(1).strokeWidth, 0);

        // text: the text tab, a tap on the text box opens the input, done lays the text out, bigger, commit
        draw.findViewById(R.id.text_button).performClick();
        assertEquals(View.VISIBLE, draw.textSettingView.getVisibility());
        // A tap on the text box opens the input area and edit mode 1; the finished button lays the
        // text out and returns to edit mode 0.
        touch(draw.displayTextView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(draw.displayTextView, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.VISIBLE, draw.enterTextArea.getVisibility());
        assertEquals(1, draw.editMode);
        draw.inputTextView.setText("Hi there");
        draw.findViewById(R.id.enter_text_finished_button).performClick();
        assertEquals(0, draw.editMode);
        assertEquals(Arrays.asList("Hi there"), draw.displayTextView.lines);
        float size = draw.displayTextView.textSize;
        draw.findViewById(R.id.add_text_size_btn).performClick();
        // Each press of the size button adds 2.
        assertEquals(size + 2, draw.displayTextView.textSize, 0);
        draw.onClickedSelectEffectButton(draw.findViewById(R.id.text_effect_3));
        draw.onClickedSelectStyleButton(draw.findViewById(R.id.text_style_2));
        // The committed text is an item with id 4; its flags and alpha hold the 2 and 1 that the
        // reopened screen later reads back as textEffect and textStyle.
        draw.findViewById(R.id.edit_text_ok_btn).performClick();
        app.track.Overlay text = draw.drawView.items.get(draw.drawView.items.size() - 1);
        assertEquals(4, text.id);
        assertEquals(Arrays.asList("Hi there"), text.labels);
        assertEquals(2, text.flags);
        assertEquals(1, text.alpha);

        // the colour tab opens the colour editor on the current colour
        draw.findViewById(R.id.color_button).performClick();
        // The colour editor gets the current drawing colour under line_color.
        Intent colourIntent = shadowOf(draw).getNextStartedActivityForResult().intent;
        EditTextColorActivity colour = open(EditTextColorActivity.class, colourIntent);
        assertEquals(draw.drawView.color, colourIntent.getIntExtra("line_color", 0));
        // Each bar updates its number field and the result swatch: 16, 128 and 255 give rgb(16,
        // 128, 255).
        seek(colour.redSeekBar, 16);
        seek(colour.greenSeekBar, 128);
        seek(colour.blueSeekBar, 255);
        assertEquals("16", colour.redInput.getText().toString());
        assertEquals("128", colour.greenInput.getText().toString());
        assertEquals(Color.rgb(16, 128, 255), ((ColorDrawable) colour.resultView.getBackground()).getColor());
        // The right button returns the mixed colour under line_color with RESULT_OK.
        colour.OnClickedRightButton(null);
        assertEquals(Activity.RESULT_OK, shadowOf(colour).getResultCode());
        Intent result = shadowOf(colour).getResultIntent();
        assertEquals(Color.rgb(16, 128, 255), result.getIntExtra("line_color", 0));

        // the colour comes back to the drawing and the config
        shadowOf(draw).receiveResult(colourIntent, Activity.RESULT_OK, result);
        assertEquals(Color.rgb(16, 128, 255), draw.drawView.color);
        assertEquals(Color.rgb(16, 128, 255), AppGlobals.trackDb.getConfigValue("line_color"));

        // a new drawing screen starts from the stored settings
        HandDrawActivity again = open(HandDrawActivity.class, drawIntent);
        assertEquals(3, again.drawView.drawMode);
        assertEquals(22f, again.drawView.strokeWidth, 0);
        assertEquals(Color.rgb(16, 128, 255), again.drawView.color);
        assertEquals(size + 2, again.displayTextView.textSize, 0);
        assertEquals(2, again.displayTextView.textEffect);
        assertEquals(1, again.displayTextView.textStyle);
    }

    @Test
    public void colourEditorPresetsAndBackAskingToSave() {
        // Opened directly on pure red, so the fields start at 255 for red and 0 for blue.
        Intent intent = new Intent(app, EditTextColorActivity.class).putExtra("line_color", Color.rgb(255, 0, 0));
        EditTextColorActivity colour = open(EditTextColorActivity.class, intent);
        assertEquals("255", colour.redInput.getText().toString());
        assertEquals("0", colour.blueInput.getText().toString());

        // the preset grid is built after layout; a preset sets bars, values and swatch
        idle(AppGlobals.layoutDelay + 10);
        GridLayout presets = colour.findViewById(R.id.color_selector);
        // Every cell of the grid holds a preset.
        assertEquals(presets.getRowCount() * presets.getColumnCount(), presets.getChildCount());
        View preset = presets.getChildAt(0);
        preset.performClick();
        // Each preset keeps its colour as its tag; a click copies it to the bars, the number
        // fields and the swatch.
        int picked = (Integer) preset.getTag();
        assertEquals(Color.red(picked), colour.redSeekBar.getProgress());
        assertEquals(String.valueOf(Color.blue(picked)), colour.blueInput.getText().toString());
        // the first row's last preset: green tops out at 255
        assertEquals(Color.rgb(255, 255, 25), (int) (Integer) presets.getChildAt(9).getTag());

        // back asks; "yes" returns the colour
        colour.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Activity.RESULT_OK, shadowOf(colour).getResultCode());
        // The returned colour always has full alpha, whatever alpha the preset's tag has.
        assertEquals(picked | 0xFF000000, shadowOf(colour).getResultIntent().getIntExtra("line_color", 0));

        // "no" returns nothing
        colour = open(EditTextColorActivity.class, intent);
        // No closes the editor cancelled, with no colour.
        colour.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(colour.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(colour).getResultCode());
    }

    // --- job 32: the simple previews of the photos and videos along a track -----------------------------------

    @Test
    public void imageNoteGridOpensTheSimplePreviews() throws Exception {
        // Photo, video, photo, video on a map point; the simple previews read the point through
        // session.currentImageNote.
        MapPointData point = new MapPointData();
        File clip1 = new File(app.getFilesDir(), "c1.mp4");
        File clip2 = new File(app.getFilesDir(), "c2.mp4");
        point.media.add(media(0, photoFile("p1.jpg", 40, 30)));
        point.media.add(media(1, clip1));
        point.media.add(media(0, photoFile("p2.jpg", 30, 40)));
        point.media.add(media(1, clip2));
        AppGlobals.session.currentImageNote = point;
        MediaListAdapter adapter = new MediaListAdapter(main, main);
        adapter.items = point.media;

        // a photo: the pager over the photos, opened on the tapped one
        View cell = adapter.getView(2, null, null);
        cell.findViewById(R.id.list_note_item_thumnail).performClick();
        PreviewPhotoSimpleActivity photos = open(PreviewPhotoSimpleActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(2, photos.photos.size());
        assertEquals(1, photos.viewPager.getCurrentItem());
        photos.viewPager.setCurrentItem(0);
        assertEquals(point.media.get(0), photos.currentPhoto);

        // a video: plays it; forward/back 10 s, seek, swipe to the next
        cell = adapter.getView(1, null, null);
        cell.findViewById(R.id.list_note_item_thumnail).performClick();
        PreviewVideoSimpleActivity videos = open(PreviewVideoSimpleActivity.class, shadowOf(main).getNextStartedActivity());
        ShadowVideoView video = shadowOf(videos.videoView);
        assertEquals(Uri.fromFile(clip1).toString(), video.getVideoURIString());
        assertEquals(1, videos.playState);
        // As with the other player, the test sets the duration and fires prepared itself: 90000 ms
        // shows as 01:30.
        video.setDuration(90000);
        video.getOnPreparedListener().onPrepared(null);
        idle(10);
        assertEquals("01:30", text(videos, R.id.video_time));
        // what the real VideoView learns from the prepared media: it can seek
        ReflectionHelpers.setField(videos.videoView, "mCanSeekForward", true);
        ReflectionHelpers.setField(videos.videoView, "mCanSeekBack", true);
        // Forward from 0 goes to 10000; progress 400 seeks to 40000 at 100 ms per step; back from
        // there goes to 30000, so each button moves 10 s.
        videos.OnClickedForwardButton(null);
        assertEquals(10000, videos.videoView.getCurrentPosition());
        seek(videos.progressBar, 400);
        assertEquals(40000, videos.videoView.getCurrentPosition());
        videos.OnClickedBackwardButton(null);
        assertEquals(30000, videos.videoView.getCurrentPosition());
        // The play button while playing pauses, state 2.
        videos.OnClickedPlayButton(null);
        assertEquals(2, videos.playState);
        // The next video after position 1 is 3, skipping the photo at 2; at the last video a
        // further step stays on it.
        videos.playAdjacent(1);
        assertEquals(point.media.get(3), videos.currentVideo);
        assertEquals(Uri.fromFile(clip2).toString(), video.getVideoURIString());
        videos.playAdjacent(1);
        assertEquals(point.media.get(3), videos.currentVideo);
        videos.onBackPressed();
        assertTrue(videos.isFinishing());

        // closed by the system, without back or the left button: its 100 ms timer ends with it
        org.robolectric.android.controller.ActivityController<PreviewVideoSimpleActivity> closed =
                Robolectric.buildActivity(PreviewVideoSimpleActivity.class, new Intent(app, PreviewVideoSimpleActivity.class)).setup();
        assertNotNull(closed.get().timer);
        closed.pause().stop().destroy();
        assertEquals(null, closed.get().timer);
    }
}
