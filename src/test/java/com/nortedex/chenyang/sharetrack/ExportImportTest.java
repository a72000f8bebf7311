package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.track.AppGlobals;
import app.track.TrackDbHelper;
import app.track.TrackFileData;
import app.track.TrackFileReader;

/**
 * Issue 9: exporting a stored track as GPX, KML and KMZ (jobs 33), importing a track file (job 36) and
 * exporting the debug log (job 35).
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    static final long T0 = 1704164645000L; // 2024-01-02T03:04:05Z

    Application app;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppGlobals.adsEnabled = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
    }

    @After
    public void tearDown() {
        AppGlobals.adsEnabled = true;
        AppGlobals.logLevel = -1;
        AppGlobals.session.recordName = null;
        AppGlobals.session.descId = -1;
        AppGlobals.fileUri = null;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for a worker thread's result to be posted to the main thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(10);
        }
        idle(10);
    }

    /** A recorded track as the service stores it: its record_tb row, point table and one note. */
    static String storeTrack(String title) {
        SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
        String rdName = "r20240102030405";
        TrackDbHelper.createPointTable(db, rdName);
        for (int i = 0; i < 3; i++) {
            ContentValues p = new ContentValues();
            p.put("time", (double) (T0 + i * 10000L));
            p.put("lat", 31.2284 + i * 0.001);
            p.put("long", 121.4781 + i * 0.001);
            p.put("lat_rel", 31.2304 + i * 0.001);
            p.put("long_rel", 121.4737 + i * 0.001);
            p.put("altitude", 10.5 + i);
            db.insert(rdName, null, p);
        }
        ContentValues r = new ContentValues();
        r.put("rd_name", rdName);
        r.put("rd_another_name", title);
        r.put("start_name", "Home & garden");
        r.put("end_name", "Park <east>");
        r.put("month_info", "Walks");
        r.put("record_time", (double) T0);
        r.put("type", 0);
        int id = (int) db.insert("record_tb", null, r);
        AppGlobals.trackDb.insertNote(id, 1, "Bridge", "Old stone bridge", 31.2294, 121.4791, 31.2314, 121.4747,
                T0 / 1000.0 + 10, 1, "x", "x", 0, 11.25, "x", -1, "x", -1, -500);
        AppGlobals.session.recordName = rdName;
        AppGlobals.session.descId = id;
        return rdName;
    }

    static void assertSameTrack(TrackFileData expected, TrackFileData actual) {
        assertNotNull(actual);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.startName, actual.startName);
        assertEquals(expected.endName, actual.endName);
        assertEquals(expected.points.size(), actual.points.size());
        for (int i = 0; i < expected.points.size(); i++) {
            TrackFileData.Point e = expected.points.get(i);
            TrackFileData.Point a = actual.points.get(i);
            assertEquals(e.time, a.time);
            assertEquals(e.latitude, a.latitude, 0);
            assertEquals(e.longitude, a.longitude, 0);
            assertEquals(e.altitude, a.altitude, 0);
        }
        assertEquals(expected.notes.size(), actual.notes.size());
        for (int i = 0; i < expected.notes.size(); i++) {
            TrackFileData.Note e = expected.notes.get(i);
            TrackFileData.Note a = actual.notes.get(i);
            assertEquals(e.title, a.title);
            assertEquals(e.description, a.description);
            assertEquals(e.time, a.time, 0.001);
            assertEquals(e.latitude, a.latitude, 0);
            assertEquals(e.longitude, a.longitude, 0);
            assertEquals(e.altitude, a.altitude, 0);
        }
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    int countRecords(String where) {
        Cursor c = AppGlobals.trackDb.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM record_tb WHERE " + where, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The count the shown folders tab gives the folder, or null while that tab or the folder isn't shown. */
    String shownFolderCount(String name) {
        if (!(activity.primaryFragment() instanceof TrackDirFragment)) {
            return null;
        }
        GridView grid = ((TrackDirFragment) activity.primaryFragment()).rootView.findViewById(R.id.track_dir_table);
        for (int i = 0; null != grid.getAdapter() && i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (name.equals(((TextView) row.findViewById(R.id.track_dir_name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.trcak_file_total)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void gpxShareButtonExportsTheOpenTrackAndSharesIt() throws Exception {
        String rdName = storeTrack("Sunday walk");
        TrackDetailFragment fragment = new TrackDetailFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "detail").commitNow();

        new GpxShareClickListener(fragment).onClick(null);
        waitFor(() -> null != shadowOf(activity).peekNextStartedActivity());

        assertEquals(3, activity.endIndex);
        File documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        assertEquals(new File(documents, "Sunday_walk.gpx").getAbsolutePath(), activity.exportedFilePath);
        String gpx = new String(read(activity.exportedFilePath), StandardCharsets.UTF_8);
        assertTrue(gpx.contains("<trkpt lat=\"31.2304\" lon=\"121.4737\">"));
        assertTrue(gpx.contains("<time>2024-01-02T03:04:05.000Z</time>"));
        assertTrue(gpx.contains("<name>Bridge</name>"));
        assertTrue(gpx.contains("Home &amp; garden"));

        // With ads off the share chooser follows at once: the file through the FileProvider, typed by format.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/gpx", share.getType());
        assertEquals(Uri.parse("content://com.example.sharetrack.fileprovider/Documents/Sunday_walk.gpx"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        TrackFileData stored = TrackFileData.load(AppGlobals.trackDb.getReadableDatabase(), rdName);
        assertSameTrack(stored, TrackFileReader.parse(read(activity.exportedFilePath)));
    }

    @Test
    public void kmlAndKmzExportsReadBackAsTheSameTrack() throws Exception {
        String rdName = storeTrack("Lake loop");
        TrackFileData stored = TrackFileData.load(AppGlobals.trackDb.getReadableDatabase(), rdName);
        assertEquals(3, stored.points.size());
        assertEquals(1, stored.notes.size());

        assertEquals(3, activity.exportTrackToKml());
        assertTrue(activity.exportedFilePath.endsWith("Documents/Lake_loop.kml"));
        String kml = new String(read(activity.exportedFilePath), StandardCharsets.UTF_8);
        assertTrue(kml.contains("<gx:coord>121.4737 31.2304 10.5</gx:coord>"));
        assertTrue(kml.contains("<when>2024-01-02T03:04:05.000Z</when>"));
        assertSameTrack(stored, TrackFileReader.parse(read(activity.exportedFilePath)));

        assertEquals(3, activity.exportTrackToKmz());
        assertTrue(activity.exportedFilePath.endsWith("Documents/Lake_loop.kmz"));
        try (ZipFile zip = new ZipFile(activity.exportedFilePath)) {
            ZipEntry entry = zip.getEntry("doc.kml");
            assertNotNull(entry);
        }
        assertSameTrack(stored, TrackFileReader.parse(read(activity.exportedFilePath)));
    }

    @Test
    public void exportWithoutAnOpenTrackFailsWithTheErrorDialog() throws Exception {
        AppGlobals.session.recordName = null;
        assertEquals(-1, activity.exportTrackToKmz());
        AppGlobals.session.recordName = "r19990101000000";
        TrackDetailFragment fragment = new TrackDetailFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "detail").commitNow();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new KmlShareClickListener(fragment).onClick(null);
        waitFor(() -> before != ShadowAlertDialog.getLatestAlertDialog());

        assertEquals(-1, activity.endIndex);
        assertNull(activity.exportedFilePath);
        assertEquals(app.getString(R.string.generate_file_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachFormatImportsAsTheSameTrackMarkedImported() throws Exception {
        String rdName = storeTrack("Harbour run");
        TrackFileData stored = TrackFileData.load(AppGlobals.trackDb.getReadableDatabase(), rdName);
        for (String format : new String[]{"gpx", "kml", "kmz"}) {
            assertTrue(activity.exportTrackFile(format) > 0);
            File copy = new File(app.getCacheDir(), "incoming." + format);
            Files.copy(new File(activity.exportedFilePath).toPath(), copy.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            int before = countRecords("type>=2");
            AppGlobals.fileUri = Uri.fromFile(copy);
            activity.importTrack();
            waitFor(() -> countRecords("type>=2") > before);
            assertEquals(format, before + 1, countRecords("type>=2"));
            // the folders tab shows the imported folder with its new count, from the status tab or from itself
            String count = "(" + (before + 1) + ")";
            waitFor(() -> count.equals(shownFolderCount("Imported")));
            assertEquals(format, count, shownFolderCount("Imported"));

            Cursor c = AppGlobals.trackDb.getReadableDatabase().query("record_tb", new String[]{"rd_name", "month_info", "trace_count"},
                    "type>=2", null, null, null, "_id DESC");
            assertTrue(c.moveToFirst());
            String importedName = c.getString(0);
            assertEquals("Imported", c.getString(1));
            assertEquals(3, c.getInt(2));
            c.close();
            assertSameTrack(stored, TrackFileData.load(AppGlobals.trackDb.getReadableDatabase(), importedName));
        }
        // One folder row for the imported tracks, which the track list shows with the "import" label.
        assertEquals(1, countRecords("type=-1 AND month_info='Imported'"));
        assertTrue(AppGlobals.uiState.dirty);
    }

    @Test
    public void aFileOpenedFromAnotherAppIsImportedAtLaunch() throws Exception {
        File gpx = new File(app.getCacheDir(), "shared.gpx");
        try (FileOutputStream os = new FileOutputStream(gpx)) {
            os.write(("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                    + "<wpt lat=\"48.1\" lon=\"11.5\"><name>Cafe</name><desc>Good coffee</desc></wpt>"
                    + "<trk><name>Isar</name><trkseg>"
                    + "<trkpt lat=\"48.1\" lon=\"11.5\"><ele>520</ele><time>2024-05-01T10:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"48.11\" lon=\"11.51\"><ele>522</ele><time>2024-05-01T10:10:00+00:00</time></trkpt>"
                    + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx), app, MainActivity.class);
        Robolectric.buildActivity(MainActivity.class, view).setup();
        waitFor(() -> countRecords("rd_another_name='Isar'") > 0);

        Cursor c = AppGlobals.trackDb.getReadableDatabase().query("record_tb",
                new String[]{"rd_name", "type", "total_time", "distance", "_id", "start_name", "end_name"}, "rd_another_name='Isar'", null, null, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getInt(1) >= 2);
        assertEquals(600, c.getDouble(2), 0.001);
        // a file without start and end names gets those a recorded track starts with
        assertEquals(app.getString(R.string.start_pos) + "--->" + app.getString(R.string.end_pos),
                c.getString(5) + "--->" + c.getString(6));
        assertTrue(c.getDouble(3) > 1 && c.getDouble(3) < 2);
        int id = c.getInt(4);
        c.close();
        Cursor notes = AppGlobals.trackDb.getReadableDatabase().query("record_note_tb", new String[]{"note_title", "note_desc"},
                "desc_id=? AND node_class=1", new String[]{String.valueOf(id)}, null, null, null);
        assertTrue(notes.moveToFirst());
        assertEquals("Cafe", notes.getString(0));
        assertEquals("Good coffee", notes.getString(1));
        notes.close();

        // with the main screen running, the launcher hands the file to it and closes
        File kml = new File(app.getCacheDir(), "ridge.kml");
        try (FileOutputStream os = new FileOutputStream(kml)) {
            os.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Ridge</name><Placemark>"
                    + "<LineString><coordinates>8.1,46.5,2000 8.11,46.51,2050</coordinates></LineString>"
                    + "</Placemark></Document></kml>").getBytes(StandardCharsets.UTF_8));
        }
        assertNotNull(AppGlobals.mainActivity);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(kml), app, good8chenyang.class);
        good8chenyang launcher = Robolectric.buildActivity(good8chenyang.class, open).setup().get();
        assertTrue(launcher.isFinishing());
        waitFor(() -> countRecords("rd_another_name='Ridge'") > 0);
        assertEquals(1, countRecords("rd_another_name='Ridge' AND type>=2 AND trace_count=2"));
    }

    @Test
    public void aFileItCannotReadSaysSoAndStoresNothing() throws Exception {
        String[] broken = {"<gpx><trk><trkseg><trkpt lat=\"1\"", "hello, not a track", "<kml><Document/></kml>",
                "PK\u0003\u0004garbage"};
        for (int i = 0; i < broken.length; i++) {
            File file = new File(app.getCacheDir(), "broken" + i + ".gpx");
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(broken[i].getBytes(StandardCharsets.ISO_8859_1));
            }
            int records = countRecords("1");
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            AppGlobals.fileUri = Uri.fromFile(file);
            activity.importTrack();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog != before && dialog.isShowing());
            assertEquals(app.getString(R.string.import_file_error), shadowOf(dialog).getMessage().toString());
            assertEquals(records, countRecords("1"));
            dialog.dismiss();
        }
        // no point table was left behind either
        Cursor c = AppGlobals.trackDb.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name LIKE 'r2%'", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void exportLogWritesTheDatedFileEmptiesTheTableAndSharesIt() throws Exception {
        AppGlobals.logLevel = -1;
        assertFalse(AppGlobals.logDbHelper.writeLog(10, "test", "dropped while logging is off"));
        // logging switched on as the status tab's long press stores it, read at the next start
        AppGlobals.trackDb.setConfigValue("log_level", 0);
        activity.finish();
        new MyApplication() {
            {
                attachBaseContext(app.getBaseContext());
            }
        }.onCreate();
        assertEquals(0, AppGlobals.logLevel);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        assertTrue(AppGlobals.logDbHelper.writeLog(100, "gps", "lost the signal"));
        assertTrue(AppGlobals.logDbHelper.writeLog(1, "gps", "signal back"));

        View exportLog = activity.findViewById(R.id.export_log_btn);
        assertEquals(View.VISIBLE, exportLog.getVisibility());
        exportLog.performClick();
        waitFor(() -> null != shadowOf(activity).peekNextStartedActivity());

        File dir = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "ShareTrackLog");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d{14}\\.log"));
        // the date heads the file on a line of its own; each entry starts a line
        java.util.List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0), lines.get(0).matches("\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} .+ \\d{4}"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Error:(") && l.endsWith("[gps]lost the signal")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Info:(") && l.endsWith("[gps]signal back")));
        Cursor c = AppGlobals.logDbHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM log_info", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(Uri.parse("content://com.example.sharetrack.fileprovider/Documents/ShareTrackLog/" + files[0].getName()),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
