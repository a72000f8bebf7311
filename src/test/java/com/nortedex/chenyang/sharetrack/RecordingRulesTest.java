/*
 * Drives a started recording of the tracking service under Robolectric with hand-built GPS fixes,
 * then checks the service's fields, the shadow LocationManager's requests, the note table and the
 * shadow text-to-speech output. setUp borrows RecordingTest's screen and service and starts a
 * recording. Every fix goes through feed, which calls processLocation and then drains the collect
 * thread's looper and the main looper, so the results are in place before the assertions run. The
 * AppGlobals statics are shared by all tests, so tests that change locationMode or sEnableGoogle
 * restore them in a finally block. setUp resets the satellite count, and tearDown cancels the
 * watchdog timer and clears the global service and activity.
 */
package com.nortedex.chenyang.sharetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import app.track.AppGlobals;

/**
 * The location service's rules (issue 6, jobs 7, 8, 9, 12): which fixes are kept, the speed-driven sampling
 * interval, distance, speed and pace, the progress announcement and the GPS-signal watchdog.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {

    LocationManager locationManager;
    MainActivity main;
    good4chenyang service;
    /**
     * Wall-clock time taken once the recording has started; fix times are offsets from it, so the
     * age rules (a 31 s old fix is dropped, a 2 s old one is kept) are measured from the present.
     */
    long now;

    /** RecordingTest's main screen and started service, recording into folder "Walks". */
    @Before
    public void setUp() {
        RecordingTest recording = new RecordingTest();
        recording.setUp();
        locationManager = recording.locationManager;
        main = recording.main;
        service = recording.service;
        // Starts each test with fewer than 3 satellites in view, whatever an earlier test left in
        // the shared global.
        AppGlobals.mSatliteCount = 0;
        assertTrue(main.startTrackRecording("Walks"));
        // Lets the start's posted work finish before now is taken, so no fix can predate the
        // recording's own setup.
        idle();
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        // Cancelling the timer keeps its task from firing into the next test's shared globals.
        if (null != service.mWatchDogTimer) {
            service.mWatchDogTimer.cancel();
        }
        AppGlobals.trackService = null;
        AppGlobals.mainActivity = null;
    }

    /**
     * Drains the collect thread first and then runs the main looper for 10 ms, so anything the
     * collect thread hands to the UI, such as speech, also runs.
     */
    void idle() {
        shadowOf(service.mCollectHandlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    void feed(Location location) {
        service.processLocation(location);
        idle();
    }

    /** A fix metresNorth north of 30.5/114.3, with accuracy 5 m and the given speed (m/s). */
    static Location fix(double metresNorth, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111195 m per degree of latitude turns metres into degrees, e.g. 1100 m becomes about
        // 0.00989°; the fixed longitude keeps every distance purely north-south.
        location.setLatitude(30.5 + metresNorth / 111195.0);
        location.setLongitude(114.3);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setSpeedAccuracyMetersPerSecond(0.5f);
        location.setTime(time);
        return location;
    }

    List<String> spoken() {
        return shadowOf(main.textToSpeech).getSpokenTextList();
    }

    @Test
    public void keepsOnlyAccurateRecentAndPossibleFixes() {
        // Each of the first four fixes breaks one rule: 150 m accuracy, no accuracy, an accuracy
        // of 0.005 m, and a time 31 s old.
        Location vague = fix(0, 2, now);
        vague.setAccuracy(150);
        feed(vague);
        Location noAccuracy = fix(0, 2, now);
        noAccuracy.removeAccuracy();
        feed(noAccuracy);
        Location zeroAccuracy = fix(0, 2, now);
        zeroAccuracy.setAccuracy(0.005f);
        feed(zeroAccuracy);
        feed(fix(0, 2, now - 31000));
        assertEquals(0, service.mAllTrackPoints.size());

        feed(fix(0, 2, now - 2000));
        assertEquals(1, service.mAllTrackPoints.size());
        // 500 m in one second at 2 m/s is impossible: no point, no distance, but the next fix is compared with it
        Location jump = fix(500, 2, now - 1000);
        feed(jump);
        assertEquals(1, service.mAllTrackPoints.size());
        assertEquals(0, service.mCurrentAllTrackLength, 0.001);
        assertSame(jump, service.mLastFixedLocation);
        // 4 m further, one second on: possible, kept
        feed(fix(504, 2, now));
        assertEquals(2, service.mAllTrackPoints.size());
        // more than 10 s after the last kept fix a jump is not compared
        feed(fix(1500, 2, now + 11000));
        assertEquals(3, service.mAllTrackPoints.size());
    }

    @Test
    public void fourFasterFixesSpeedTheIntervalUpAndOneSlowerSlowsItDown() {
        List<LocationRequest> requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(2000, requests.get(0).getIntervalMillis());

        // 10 m/s falls in the row up to 16.66 m/s: 3000 ms, min distance 50 m
        for (int i = 0; i < 3; i++) {
            // Fixes 5 m and 1 s apart at 10 m/s; three of them leave the 2000 ms interval in
            // place.
            feed(fix(i * 5, 10, now - 5000 + i * 1000));
            assertEquals(2000, service.mcurCollectInterval.durationTime);
        }
        // The fourth faster fix in a row switches the interval to 3000 ms and re-registers a
        // single request.
        feed(fix(15, 10, now - 2000));
        // maxSpeed is in hundredths of m/s: 1666 is 16.66 m/s, and 138 below is 1.38 m/s.
        assertEquals(1666, service.mcurCollectInterval.maxSpeed);
        assertEquals(3000, service.mcurCollectInterval.durationTime);
        requests = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(1, requests.size());
        assertEquals(3000, requests.get(0).getIntervalMillis());
        assertEquals(50, requests.get(0).getMinUpdateDistanceMeters(), 0.01);

        // one slower fix is enough to go back
        feed(fix(16, 1, now - 1000));
        assertEquals(138, service.mcurCollectInterval.maxSpeed);
        assertEquals(2000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0)
                .getIntervalMillis());

        // outside a recording the interval stays
        service.stopTrack();
        idle();
        for (int i = 0; i < 5; i++) {
            feed(fix(20 + i * 5, 10, now + i * 1000));
        }
        assertEquals(138, service.mcurCollectInterval.maxSpeed);

        // the service's end removes its updates (RemoveLocationUpdatesTask) before its thread quits
        service.onDestroy();
        try {
            // The 2 s cap means a thread that never quits lets the assertions fail rather than
            // hang the test.
            service.mCollectHandlerThread.join(2000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(null, AppGlobals.trackService);
    }

    @Test
    public void serviceOfModeZeroEndsItsUpdatesAndSatelliteCountsAtDestroy() throws InterruptedException {
        // The setUp service goes first, so its request does not count in the size-1 check below.
        service.onDestroy();
        AppGlobals.locationMode = 0;
        try {
            // mode 0 registers the location listener and the satellite callback as mode 1 does
            good4chenyang zero = Robolectric.buildService(good4chenyang.class).create().get();
            shadowOf(zero.mCollectHandlerThread.getLooper()).idle();
            assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
            zero.onDestroy();
            zero.mCollectHandlerThread.join(2000);
            assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
            // no satellite status reaches either ended service
            AppGlobals.mSatliteCount = 7;
            // An empty status would change the count if either callback were still registered; the
            // 7 must survive.
            shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder().build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            assertEquals(7, AppGlobals.mSatliteCount);
        } finally {
            // locationMode is global; putting 1 back keeps the other tests on their usual mode.
            AppGlobals.locationMode = 1;
        }
    }

    @Test
    public void highestPointBecomesItsOwnNoteBesideAFarUntaggedOne() {
        // the user's own note, 1 km north and untagged
        AppGlobals.trackDb.insertNote(service.mDid, 1, "Hut", "user note", 30.509, 114.3, 30.509, 114.3,
                now / 1000.0, 1, "x", "x", 0, 90.0, "x", -1, "x", -1, -500);
        // The candidate highest point is at the walk's start, about 1000 m (0.009° × 111195) south
        // of the user's note.
        good4chenyang.TrackPoint top = new good4chenyang.TrackPoint();
        top.latitude = 30.5;
        top.longitude = 114.3;
        top.altitude = 120;
        assertTrue(service.saveNote(top));
        android.database.Cursor c = AppGlobals.trackDb.getReadableDatabase().rawQuery(
                "SELECT note_desc FROM record_note_tb WHERE desc_id=? AND node_class=1 ORDER BY note_id",
                new String[]{String.valueOf(service.mDid)});
        // Two class-1 notes means the far note did not stop a new one; ordering by note_id puts
        // the user's first.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("user note", c.getString(0));
        c.close();
    }

    @Test
    public void distanceSpeedPaceAndTheProgressAnnouncement() {
        AppGlobals.mapState.reportVoice = -1;
        // the recording started ten minutes ago; 1100 m covered between two fixes 25 s apart
        service.startTrack(service.mRdName, service.mDid, now - 600000);
        feed(fix(0, 2, now - 25000));
        feed(fix(1100, 2, now));

        // 1100 m between the fixes gives 1.1 km, hence 1.1 / 600 × 3600 = 6.6 km/h and 3600 / 6.6
        // ≈ 545 s per km.
        double km = service.mCurrentAllTrackLength / 1000;
        assertEquals(1.1, km, 0.01);
        // about 1.1 km in 600 s: 6.6 km/h, 545 s per km
        assertEquals(km / 600 * 3600, service.mAvgTrackSpeed, 0.05);
        assertEquals(600 / km, service.mCurTrackPace, 2);
        assertEquals((long) (3600 / service.mAvgTrackSpeed), service.mMaxTrackPace);
        // the best pace is held one second below the pace at average speed
        assertEquals(service.mMaxTrackPace - 1, service.mLastTrackPace);
        assertTrue(service.mMaxTrackSpeed > service.mAvgTrackSpeed);

        // past 1000 m the length and time are spoken
        String text = spoken().get(spoken().size() - 1);
        assertTrue(text, text.startsWith(main.getString(R.string.speech_track_length) + "1"
                + main.getString(R.string.speech_length_km)));
        assertTrue(text, text.contains(main.getString(R.string.speech_track_duration) + "10"
                + main.getString(R.string.speech_one_minitues)));

        // with voice reports off nothing more is said
        AppGlobals.mapState.reportVoice = 1;
        int said = spoken().size();
        // Reaching 2.2 km crosses another kilometre, which would be spoken if reports were on.
        feed(fix(2200, 2, now + 20000));
        assertEquals(said, spoken().size());
    }

    @Test
    public void watchdogAnnouncesTheLostAndTheRegainedSignalOnce() {
        AppGlobals.mapState.reportVoice = -1;
        assertNotNull(service.mWatchDogTask);
        String lost = main.getString(R.string.speech_lost_gps);
        String found = main.getString(R.string.speech_get_gps);

        // a minute of recording without a fix and with fewer than 3 satellites
        service.mStartMonitorTime = now - 61000;
        service.mGpsTime = 0;
        service.mWatchDogTask.run();
        assertEquals(lost, spoken().get(spoken().size() - 1));
        // gps_ideal_count stores the lost state in the config table: 1 while the signal is lost, 0
        // once it is back.
        assertEquals(1, AppGlobals.trackDb.getConfigValue("gps_ideal_count"));
        int said = spoken().size();
        // A second tick in the same state says nothing, so each change is announced once.
        service.mWatchDogTask.run();
        assertEquals(said, spoken().size());

        // the next fix announces the signal back
        feed(fix(0, 2, now));
        assertEquals(found, spoken().get(spoken().size() - 1));
        assertEquals(0, AppGlobals.trackDb.getConfigValue("gps_ideal_count"));

        // lost again, then 3 satellites in view: the next tick announces it back
        service.mGpsTime = now - 61000;
        service.mWatchDogTask.run();
        assertEquals(lost, spoken().get(spoken().size() - 1));
        // Three satellites in view are enough to count as regained without any fix.
        AppGlobals.mSatliteCount = 3;
        service.mWatchDogTask.run();
        assertEquals(found, spoken().get(spoken().size() - 1));

        // voice reports off: the state still changes, nothing is said
        AppGlobals.mapState.reportVoice = 1;
        AppGlobals.mSatliteCount = 0;
        said = spoken().size();
        // With reports off the tick still sets mIdealTrackFlag and the config value, but nothing
        // is spoken.
        service.mWatchDogTask.run();
        assertEquals(said, spoken().size());
        assertEquals(1, AppGlobals.trackDb.getConfigValue("gps_ideal_count"));
        assertEquals(1, service.mIdealTrackFlag);
    }

    @Test
    public void fusedProviderPathFeedsTheSameRecording() {
        // without Google Play services here the client's calls never answer; its callback is what counts
        AppGlobals.sEnableGoogle = true;
        try {
            good4chenyang fused = Robolectric.buildService(good4chenyang.class).create().get();
            shadowOf(fused.mCollectHandlerThread.getLooper()).idle();
            assertNotNull(fused.mFusedLocationClient);
            assertNotNull(fused.mFusedCallback);
            fused.startTrack(service.mRdName, service.mDid, now);
            // Calling the callback directly with one fix stands in for the fused provider; the
            // collect looper is drained next so the point is stored before the count is checked.
            fused.mFusedCallback.onLocationResult(com.google.android.gms.location.LocationResult.create(
                    java.util.Collections.singletonList(fix(0, 2, now))));
            shadowOf(fused.mCollectHandlerThread.getLooper()).idle();
            assertEquals(1, fused.mAllTrackPoints.size());
            fused.onDestroy();
        } finally {
            AppGlobals.sEnableGoogle = false;
        }
    }
}
