/*
 * Drives a full recording cycle through the real main activity and its location service under
 * Robolectric. Each test resets the static AppGlobals state, builds MainActivity, starts the
 * service the activity requested, and feeds GPS fixes through the shadow LocationManager. Work is
 * split across two loopers: the service's collect thread handles fixes, and the main looper
 * handles UI updates, so every fix is followed by idling both in that order. Results are checked
 * against the track database through raw SQL, against service fields and against the texts and
 * visibilities of the status and map tabs.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;

import app.state.MapState;
import app.state.Session;
import app.track.AppGlobals;

/**
 * Recording a track (issue 6, jobs 6, 9-11, 13): the main screen starts the location service, the status
 * tab's record button starts a recording into a folder, fixes fed through the location manager become points
 * and the summary, shown on the status tab, and the same button stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Rebuilt in setUp for every test; service is the instance Robolectric created from the intent
     * MainActivity sent.
     */
    Application app;
    LocationManager locationManager;
    MainActivity main;
    good4chenyang service;

    /**
     * Ten milliseconds of simulated time lets short delayed posts run as well as the ones already
     * due.
     */
    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Lets the service's collect thread handle what is queued there, then the UI what it posted. */
    void idleService() {
        // The collect thread goes first because handling a fix there posts the UI update to the
        // main looper, which would otherwise still be empty when idleMain ran.
        shadowOf(service.mCollectHandlerThread.getLooper()).idle();
        idleMain();
    }

    @Before
    public void setUp() {
        // AppGlobals fields are static and survive between tests in the same JVM, so each one is
        // reset before the activity reads it.
        app = RuntimeEnvironment.getApplication();
        AppGlobals.mapState = new MapState();
        AppGlobals.session = new Session();
        AppGlobals.trackService = null;
        AppGlobals.adsEnabled = true;
        // Both location permissions are granted and GPS is enabled, so the activity takes the path
        // that starts the service rather than the one that opens the location settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setup() takes the activity through create, start and resume, which is when it asks for
        // the service.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the app asked Android to start the location service; the host starts it
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(good4chenyang.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 mirror a first plain start of the service.
        service = Robolectric.buildService(good4chenyang.class, intent).create().startCommand(0, 1).get();
        idleService();
        // If text-to-speech has not finished initialising, the init listener is fired with
        // SUCCESS, so later checks of the last spoken text have a ready engine.
        if (!main.speechReady) {
            shadowOf(main.textToSpeech).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        }
    }

    @After
    public void tearDown() {
        // The service's watchdog timer is cancelled so it does not keep firing after the test; the
        // globals are cleared so the next test's activity does not find these objects.
        if (null != service && null != service.mWatchDogTimer) {
            service.mWatchDogTimer.cancel();
        }
        AppGlobals.trackService = null;
        AppGlobals.mainActivity = null;
    }

    /**
     * Every fix has 5 m horizontal accuracy, 3 m vertical accuracy and 5 m/s speed; only position,
     * altitude and time vary. Elapsed realtime is the millisecond time times 1,000,000, so 3000 ms
     * becomes 3,000,000,000 ns.
     */
    static Location fix(double lat, double lng, double alt, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAltitude(alt);
        location.setAccuracy(5);
        location.setVerticalAccuracyMeters(3);
        location.setSpeed(5);
        location.setSpeedAccuracyMetersPerSecond(0.5f);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows, so counts and single fields can be compared as text.
     */
    String column(String sql, String... args) {
        Cursor c = AppGlobals.trackDb.getReadableDatabase().rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    @Test
    public void recordsFixesFromTheStatusTabAndStops() {
        // The service registered itself globally and took the activity as its UI callback while it
        // was being created.
        assertSame(service, AppGlobals.trackService);
        assertSame(main, service.mUICallback);
        StateFragment state = (StateFragment) main.primaryFragment();

        // start: the save-into-folder panel (a folder named after the month is made), OK, then the voice dialog
        state.startRecordBtn.performClick();
        idleMain();
        View panel = main.findViewById(R.id.save_dir_area);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1, main.saveDirItems.size());
        String folder = main.saveDirItems.get(0).name;
        main.findViewById(R.id.ok_button_in_save_dir_area).performClick();
        idleMain();
        assertEquals(View.GONE, panel.getVisibility());
        // Tracking type 1 is the recording state here; after the stop the test expects 2.
        assertEquals(1, service.mTrackingType);
        assertEquals(View.VISIBLE, state.stateAddNoteBtn.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // A negative reportVoice is what the map test also treats as voice reports switched on.
        assertTrue(AppGlobals.mapState.reportVoice < 0);
        assertEquals(main.getString(R.string.speech_start_recrod), shadowOf(main.textToSpeech).getLastSpokenText());

        String rdName = service.mRdName;
        // The record row's _id matches the service's mDid, and its month_info holds the folder
        // chosen in the panel.
        assertEquals(String.valueOf(service.mDid), column("SELECT _id FROM record_tb WHERE rd_name=?", rdName));
        assertEquals(folder, column("SELECT month_info FROM record_tb WHERE rd_name=?", rdName));

        // four fixes 3 s and 22 m apart, climbing 4 m each
        long now = System.currentTimeMillis();
        // Latitude rises by 0.0002° per fix, about 22.2 m, altitude by 4 m, time by 3000 ms; the
        // last fix is 3 s before now.
        for (int i = 0; i < 4; i++) {
            shadowOf(locationManager).simulateLocation(fix(30.5 + i * 0.0002, 114.3, 100 + i * 4, now - 12000 + i * 3000));
            idleService();
        }

        // Points go into a table named after mRdName, one row per fix.
        assertEquals("4", column("SELECT count(*) FROM " + rdName));
        // 30.5 + 3 × 0.0002 = 30.5006 for the fourth fix.
        assertEquals(30.5006, Double.parseDouble(column("SELECT lat_rel FROM " + rdName + " ORDER BY _id DESC LIMIT 1")), 1e-9);
        assertEquals("4", column("SELECT trace_count FROM record_tb WHERE rd_name=?", rdName));
        double km = Double.parseDouble(column("SELECT distance FROM record_tb WHERE rd_name=?", rdName));
        // Three gaps of about 22.2 m give about 66.7 m, which is 0.0667 km.
        assertEquals(0.0667, km, 0.001);
        // Altitudes were 100, 104, 108 and 112.
        assertEquals(112, Double.parseDouble(column("SELECT max_alt FROM record_tb WHERE rd_name=?", rdName)), 1e-9);
        assertEquals(100, Double.parseDouble(column("SELECT min_alt FROM record_tb WHERE rd_name=?", rdName)), 1e-9);
        // 5 m/s is 18 km/h; the maximum is at least that and above the average
        assertEquals(18.0, service.mCurTrackSpeed, 0.01);
        double maxSpeed = Double.parseDouble(column("SELECT max_speed FROM record_tb WHERE rd_name=?", rdName));
        assertTrue(maxSpeed >= 18.0);
        assertTrue(maxSpeed > Double.parseDouble(column("SELECT avg_speed FROM record_tb WHERE rd_name=?", rdName)));

        // the status tab shows the last fix and the track's figures
        assertEquals(String.format(Locale.getDefault(), "%.6fN/%.6fE", 30.5006, 114.3),
                state.positionValue.getText().toString());
        // mCurrentAllTrackLength is in metres; multiplying by 0.001 gives the kilometres shown
        // with two decimals.
        assertEquals(String.format("%3.2f" + main.getString(R.string.main_text_KM), service.mCurrentAllTrackLength * 0.001F),
                state.trackLengthValue.getText().toString());
        assertEquals(String.format("%3.1f" + main.getString(R.string.main_text_KM_H), 18.0),
                state.speedValue.getText().toString());
        assertEquals(String.format(Locale.getDefault(), "%.2f%s", 112.0, main.getString(R.string.main_text_M)),
                state.maxAltitudeValue.getText().toString());

        // stop: the final summary, the highest point as a note, the start look, and the saved panel counting down
        state.startRecordBtn.performClick();
        idleMain();
        assertEquals(2, service.mTrackingType);
        assertEquals(main.getString(R.string.it_is_saved_text), shadowOf(main.textToSpeech).getLastSpokenText());
        // The start latitude comes from the first fix (30.5), the end latitude from the last
        // (30.5006).
        assertEquals(30.5, Double.parseDouble(column("SELECT slat_rel FROM record_tb WHERE rd_name=?", rdName)), 1e-9);
        assertEquals(30.5006, Double.parseDouble(column("SELECT elat_rel FROM record_tb WHERE rd_name=?", rdName)), 1e-9);
        assertTrue(Double.parseDouble(column("SELECT total_time FROM record_tb WHERE rd_name=?", rdName)) >= 0);
        // The note of class 1 for this record carries the tag text, and the note's altitude is
        // 112, the highest fix.
        String note = column("SELECT note_desc FROM record_note_tb WHERE desc_id=? AND node_class=1",
                String.valueOf(service.mDid));
        assertTrue(note, note.contains("[Added by ShareTrack]"));
        assertEquals(112, Double.parseDouble(column("SELECT alt FROM record_note_tb WHERE desc_id=?",
                String.valueOf(service.mDid))), 1e-9);
        assertEquals(View.INVISIBLE, state.stateAddNoteBtn.getVisibility());
        // The saved panel appears with its countdown starting at 6.
        assertEquals(View.VISIBLE, state.advanceFeatureAdArea.getVisibility());
        assertEquals("6", state.adDurationText.getText().toString());

        // a fix after the stop adds no point
        shadowOf(locationManager).simulateLocation(fix(30.5010, 114.3, 120, System.currentTimeMillis()));
        idleService();
        assertEquals("4", column("SELECT count(*) FROM " + rdName));
    }

    /**
     * Down time and event time are the same, at point (1, 1) with no meta state; the fragment's
     * touch listener sees just the action.
     */
    void touch(View view, int action) {
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, 1, 1, 0));
    }

    @Test
    public void refreshButtonStartsTheServiceOrOpensSettingsAndLongPressTogglesLogging() {
        StateFragment state = (StateFragment) main.primaryFragment();
        View refresh = state.rootView.findViewById(R.id.refresh_btn);

        // no service: a tap starts it; with no location provider on, the location settings open
        AppGlobals.trackService = null;
        touch(refresh, android.view.MotionEvent.ACTION_DOWN);
        touch(refresh, android.view.MotionEvent.ACTION_UP);
        assertEquals(good4chenyang.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With all four providers off, the same tap opens the system location settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        touch(refresh, android.view.MotionEvent.ACTION_DOWN);
        touch(refresh, android.view.MotionEvent.ACTION_UP);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(main).getNextStartedActivity().getAction());

        // a press held over six seconds asks to switch the debug log on, then off
        AppGlobals.logLevel = -1;
        touch(refresh, android.view.MotionEvent.ACTION_DOWN);
        // Moving lastTouchTime back 7000 ms makes the next ACTION_UP look like a press held over
        // six seconds, without waiting.
        state.lastTouchTime -= 7000;
        touch(refresh, android.view.MotionEvent.ACTION_UP);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // Switching on also stores 0 under "log_level" in the config table and shows the
        // export-log button; a second long press restores -1 and hides it.
        assertEquals(0, AppGlobals.logLevel);
        assertEquals(0, AppGlobals.trackDb.getConfigValue("log_level"));
        assertEquals(View.VISIBLE, state.exportLogBtn.getVisibility());
        touch(refresh, android.view.MotionEvent.ACTION_DOWN);
        state.lastTouchTime -= 7000;
        touch(refresh, android.view.MotionEvent.ACTION_UP);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        assertEquals(-1, AppGlobals.logLevel);
        assertEquals(View.INVISIBLE, state.exportLogBtn.getVisibility());
    }

    @Test
    public void recordsFromTheMapTabWithTheRememberedVoiceAnswerAndClosesTheSavedPanel() {
        // "no voice reports" was answered with "don't show again"
        AppGlobals.trackDb.setConfigValue("show_voice_dialog", 1);
        AppGlobals.trackDb.setConfigValue("report_voice", 1);
        main.bottomNav.setSelectedItemId(R.id.map_nav);
        idleMain();
        MapFragment map = main.visibleMapFragment();
        assertNotNull(map);

        map.recordButton.performClick();
        idleMain();
        // No voice dialog follows the OK, because the stored answer is used.
        main.findViewById(R.id.ok_button_in_save_dir_area).performClick();
        idleMain();
        assertEquals(1, service.mTrackingType);
        assertEquals(1, AppGlobals.mapState.reportVoice);
        assertEquals(View.VISIBLE, map.addNoteButton.getVisibility());
        assertEquals(View.VISIBLE, map.reportVoiceButton.getVisibility());
        // the map tab's voice button switches the reports on
        map.reportVoiceButton.performClick();
        assertTrue(AppGlobals.mapState.reportVoice < 0);

        shadowOf(locationManager).simulateLocation(fix(30.5, 114.3, 100, System.currentTimeMillis()));
        idleService();
        // The single fix is held in the service's in-memory list of points.
        assertEquals(1, service.mAllTrackPoints.size());

        // stop: the saved panel counts down from 6, then enter closes it and the buttons return
        map.recordButton.performClick();
        idleMain();
        assertEquals(2, service.mTrackingType);
        assertEquals(View.VISIBLE, map.adAreaGroup.getVisibility());
        assertEquals("6", map.adDurationText.getText().toString());
        // The enter button stays disabled while the six-second countdown runs.
        assertTrue(!map.enterButton.isEnabled());
        // Seven seconds of simulated time is more than the countdown, so the button is enabled and
        // the saved text is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(map.enterButton.isEnabled());
        assertEquals(main.getString(R.string.it_is_saved_text), map.exportDescView.getText().toString());
        map.enterButton.performClick();
        idleMain();
        assertEquals(View.GONE, map.adAreaGroup.getVisibility());
        assertEquals(View.INVISIBLE, map.addNoteButton.getVisibility());
    }
}
