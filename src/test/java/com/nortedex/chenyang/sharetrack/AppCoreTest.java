/*
 * Runs under Robolectric, which creates the manifest's application, so MyApplication's set-up has
 * already filled AppGlobals before any test. Each test drives one part through its public calls
 * and checks the stored rows with raw SQL rather than through the helper's own readers. AppGlobals
 * is static and outlives a test, so a test that changes logLevel relies on tearDown to turn
 * logging back off.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.RectF;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.Locale;

import app.track.AppGlobals;
import app.track.AppUtils;
import app.track.AudioRecorder;
import app.track.RecordNote;
import app.track.TrackMarkerData;

/**
 * The shared core the app starts with (issue 4/5): MyApplication's set-up, the track database's settings and
 * notes, the log database, the launcher's distance / map-offset / fit functions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCoreTest {

    @After
    public void tearDown() {
        // A later test that expects logging off would otherwise see the previous test's level.
        AppGlobals.logLevel = -1;
    }

    @Test
    public void applicationSetsUpTheSharedCore() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull(AppGlobals.appContext);
        assertNotNull(AppGlobals.trackDb);
        assertNotNull(AppGlobals.logDbHelper);
        assertNotNull(AppGlobals.purchaseChecker);
        assertEquals(RuntimeEnvironment.getApplication(), AppGlobals.mediaLibrary.application);
        assertTrue(new File(AppGlobals.mediaDirectory).isDirectory());
        assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
        // no stored log level: logging is off
        assertEquals(-1, AppGlobals.logLevel);

        // Successive indexes are non-negative and strictly increasing.
        long a = MyApplication.newFileIndex();
        long b = MyApplication.newFileIndex();
        assertTrue(a >= 0 && b > a);
    }

    @Test
    public void settingsKeepOneValuePerName() {
        // A name never stored reads as -1.
        assertEquals(-1, AppGlobals.trackDb.getConfigValue("report_voice"));
        AppGlobals.trackDb.setConfigValue("report_voice", 1);
        // A second set updates the same row instead of adding one; the COUNT below proves it.
        AppGlobals.trackDb.setConfigValue("report_voice", 0);
        assertEquals(0, AppGlobals.trackDb.getConfigValue("report_voice"));
        Cursor c = AppGlobals.trackDb.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM config_tb WHERE item_name='report_voice'", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void saveRecordWritesTheNoteAndItsMediaAndReplacesAnEarlierSave() {
        TrackMarkerData note = new TrackMarkerData();
        note.descId = 7;
        // One past the last note id of desc 7, so a repeat run does not collide with an earlier
        // note.
        note.noteId = AppGlobals.trackDb.getLastNoteId(7) + 1;
        note.name = "Summit";
        note.description = "windy";
        note.latitude = 30.1;
        note.longitude = 120.2;
        note.gpsLatitude = 30.0;
        note.gpsLongitude = 120.0;
        note.altitude = 812.5;
        note.noteTime = 3600;
        RecordNote photo = new RecordNote();
        photo.mediaType = 0;
        photo.mediaPath = "/m/t/1.jpg";
        photo.thumbPath = "/m/d/1_thumbnail.jpg";
        note.mediaItems.add(photo);

        // The second save below replaces this one, so only two rows remain for the note id.
        assertTrue(AppGlobals.trackDb.saveRecord(note));
        // ids reach the SQL in Latin digits whatever digits the device language writes
        Locale language = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            assertTrue(AppGlobals.trackDb.saveRecord(note));
        } finally {
            Locale.setDefault(language);
        }

        Cursor c = AppGlobals.trackDb.getReadableDatabase().rawQuery(
                "SELECT node_class, note_title, note_desc, lat_rel, alt, media_path FROM record_note_tb"
                        + " WHERE desc_id=7 AND note_id=? ORDER BY node_class",
                new String[]{String.valueOf(note.noteId)});
        // One row for the note itself (node_class 1) and one for its photo (node_class 2).
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        assertEquals("Summit", c.getString(1));
        assertEquals("windy", c.getString(2));
        // lat_rel holds gpsLatitude (30.0), not the note's latitude of 30.1.
        assertEquals(30.0, c.getDouble(3), 1e-9);
        assertEquals(812.5, c.getDouble(4), 1e-9);
        c.moveToNext();
        assertEquals(2, c.getInt(0));
        assertEquals("/m/t/1.jpg", c.getString(5));
        c.close();
        assertEquals(note.noteId, AppGlobals.trackDb.getLastNoteId(7));
    }

    @Test
    public void aStopBeforeAnyAudioStillFreesTheMicrophone() {
        AudioRecorder voice = new AudioRecorder();
        // A recorder whose stop throws, as it does when no audio has been captured.
        MediaRecorder empty = new MediaRecorder() {
            @Override
            public void stop() {
                throw new IllegalStateException("no audio captured yet");
            }
        };
        voice.recorder = empty;
        voice.state = 1;
        // stop reports false, yet the recorder is still released and the state reset, so the
        // microphone is not held.
        assertFalse(voice.stop());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(empty).getState());
        assertNull(voice.recorder);
        assertEquals(0, voice.state);
        // the next press records anew
        assertTrue(voice.start(new File(AppGlobals.mediaDirectory, "next_voice.m4a").getPath()));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(voice.recorder).getState());
        assertTrue(voice.stop());
    }

    @Test
    public void logIsWrittenOnlyWhileLoggingIsOn() {
        AppGlobals.logLevel = -1;
        assertFalse(AppGlobals.logDbHelper.writeLog(1, "gps", "fix lost"));
        AppGlobals.logLevel = 0;
        // Logging at level 0 is on, but entries below level 1 are still refused.
        assertFalse("level below 1 is not stored", AppGlobals.logDbHelper.writeLog(0, "gps", "x"));
        assertTrue(AppGlobals.logDbHelper.writeLog(100, "gps", "fix regained"));

        Cursor c = AppGlobals.logDbHelper.getReadableDatabase().rawQuery(
                "SELECT log_level, log_src, log_content FROM log_info", null);
        // Only the level-100 entry was stored.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(100, c.getInt(0));
        assertEquals("gps", c.getString(1));
        assertEquals("fix regained", c.getString(2));
        c.close();
    }

    @Test
    public void distanceIsInKilometres() {
        // one degree of latitude is about 111.2 km
        assertEquals(111.2, good8chenyang.calDistnace(30.0, 120.0, 31.0, 120.0), 0.1);
        assertEquals(0.0, good8chenyang.calDistnace(30.0, 120.0, 30.0, 120.0), 1e-12);
        // 200 m (TrackMarkerLoader groups photos closer than this)
        double d = good8chenyang.calDistnace(39.9, 116.4, 39.9 + 0.2 / 111.195, 116.4);
        assertEquals(0.2, d, 0.001);
    }

    @Test
    public void mapOffsetMovesChinesePointsOnly() {
        // Tian'anmen: WGS-84 39.908692,116.397477 lies at about 39.910096,116.403719 in GCJ-02
        assertEquals(39.91010, good8chenyang.getMapLat(39.908692, 116.397477), 2e-4);
        assertEquals(116.40372, good8chenyang.getMapLong(39.908692, 116.397477), 2e-4);
        // outside China nothing changes
        assertEquals(48.8566, good8chenyang.getMapLat(48.8566, 2.3522), 0.0);
        assertEquals(2.3522, good8chenyang.getMapLong(48.8566, 2.3522), 0.0);
        // the offset is a few hundred metres at most
        double shift = good8chenyang.calDistnace(39.908692, 116.397477,
                good8chenyang.getMapLat(39.908692, 116.397477), good8chenyang.getMapLong(39.908692, 116.397477));
        assertTrue(shift > 0.3 && shift < 1.0);
        // AppUtils' conversion gives map coordinates
        assertEquals(39.91010, AppUtils.convertCoordinate(39.908692, 116.397477).latitude, 2e-4);
    }

    @Test
    public void fitRectKeepsTheAspectRatio() {
        // A 200×100 box fitted into 400×400 scales by min(2, 4) = 2 to 400×200, which is 1.0 × 0.5
        // of the frame.
        RectF wide = good8chenyang.fitRect(200, 100, 400, 400);
        assertEquals(1.0f, wide.right, 1e-6);
        assertEquals(0.5f, wide.bottom, 1e-6);
        // A 100×400 box scales by min(4, 1) = 1, which is 0.25 × 1.0 of the frame.
        RectF tall = good8chenyang.fitRect(100, 400, 400, 400);
        assertEquals(0.25f, tall.right, 1e-6);
        assertEquals(1.0f, tall.bottom, 1e-6);
    }

    @Test
    public void consentIsStoredSoTheLauncherReadsItAsAccepted() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        AppUtils.setPrivacyPolicyAccepted(ctx);
        // The default here is "yes", so "no" can only come from a stored acceptance.
        assertEquals("no", ctx.getSharedPreferences("First.ini", 0).getString("NeedShowPrivatePolicy", "yes"));
        AppUtils.setPrivacyPolicyDeclined(ctx);
        assertEquals("yes", ctx.getSharedPreferences("First.ini", 0).getString("NeedShowPrivatePolicy", "yes"));
    }
}
