package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AsyncPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import androidx.activity.ComponentActivity;

import com.amap.api.maps2d.model.LatLng;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.state.Session;
import app.track.AppUtils;
import app.track.DeviceIdInitializer;
import app.track.AppGlobals;
import app.track.LocationUpdateTask;
import app.track.StateRefreshTask;
import app.track.TrackMarkerData;
import app.track.RemoveFusedLocationUpdatesTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


public class good4chenyang extends Service {
    /**
     * Created in onCreate with the id channel_10, which is the channel the notification in
     * onStartCommand names; onDestroy deletes the channel by that id.
     */
    public NotificationChannel notificationChannel = null;                                                          //通知的注册

    /**
     * startTrack sets 1, while onCreate and stopTrack set 2 as the idle value; only with 1 does
     * processLocation keep the point, the statistics and the database rows, and announce progress.
     */
    public int mTrackingType = 2;                                                                   //服务类型，1为track
    /**
     * startRecording and stopRecording switch it; with 2, processLocation also collects
     * mCurrentTrackPoints and mCurrentTrackLength and checks for nearby session markers.
     */
    public int mServiceState = 1;                                                                   //状态，1为休眠，2为记录
    /**
     * Ordered by rising maxSpeed, since findCollectInterval returns the first band whose maxSpeed
     * is large enough.
     */
    public ArrayList<CollectInterval> mCollectInterval;                                             //采集时间间隔
    /**
     * The band whose durationTime the location request uses; changed by processLocation's
     * switching rules and reset to the band for 1 m/s by the start and stop methods.
     */
    public CollectInterval mcurCollectInterval;                                                     //当前采集间隔
    public List<LatLng> mCurrentTrackPoints;                                                        //记录模式下采集的轨迹点
    /**
     * Converted points of the current track in track mode; its size is written to record_tb as
     * trace_count.
     */
    public List<LatLng> mAllTrackPoints;
    /**
     * Highest and lowest accepted altitudes with their raw position and time in seconds, and the
     * running mean altitude; resetTrackStatistics replaces all three objects.
     */
    public TrackPoint mMaxAltPoint, mMinAltPoint, mAverageAltPoint;
    /**
     * Fix processing and location request changes are posted to this one thread, so they run one
     * after another in posting order.
     */
    public HandlerThread mCollectHandlerThread = null;
    public Handler mCollectHandler = null;
    public LocationManager mLocationManager;
    public FusedLocationProviderClient mFusedLocationClient = null;
    public LocationCallback mFusedCallback = null;
    public LocationRequest mLocationRequest = null;
    /**
     * Registered in onCreate only on the LocationManager path; onDestroy unregisters it.
     */
    public GnssStatus.Callback mGnssStatusCallback = null;

    /**
     * Wall-clock ms from which the watchdog expects fixes; 0 means no monitoring unless tracking
     * or recording. Set by startTrack and by startRecording in idle mode, cleared by stopTrack and
     * stopRecording.
     */
    public long mStartMonitorTime = 0;
    /**
     * Fix time in ms of the latest fix handed to processLocation, set before any filtering; the
     * watchdog compares it with the clock.
     */
    public long mGpsTime = 0;
    /**
     * Set to 1 by the watchdog when fixes stop coming; the next fix clears it and may speak the
     * recovery message.
     */
    public long mIdealTrackFlag = 0;
    /**
     * Runs the GPS check every 60 s; canceled in onDestroy, or by the task itself once the
     * watchdog setting is off.
     */
    public Timer mWatchDogTimer = null;
    public TimerTask mWatchDogTask = null;
    /**
     * Count consecutive fixes whose speed band is faster (Add) or slower (Dec) than
     * mcurCollectInterval; a step in one direction zeroes the other count, and a matching band
     * zeroes both.
     */
    public int mcurAddCollectIntervalCount = 0;                                                     //执行增加收集间隔的可能
    public int mcurDecCollectIntervalCount = 0;                                                     //执行降低收集间隔的可能

    /**
     * Set in onStartCommand to MainActivity, and processLocation casts it back to MainActivity for
     * UI updates.
     */
    public ActivityCallback mUICallback;
    public TrackLocationListener locationListener;

    /**
     * Name of the table holding this track's points and of its record_tb row (rd_name); while
     * null, processLocation writes no rows.
     */
    public String mRdName;
    public String mEdName;
    public String mNoteName;
    /**
     * Used as desc_id of the notes saveNote reads and writes; -1 until startTrack.
     */
    public int mDid;
    /**
     * Track start in ms; total time, average speed, the watchdog grace and the first pace stretch
     * are measured from it.
     */
    public long mStartTime;
    /**
     * Seconds from mStartTime to the latest updateAverageSpeed call.
     */
    public double mTotalTrackTime;
    /**
     * mLastFixedLocation is the latest accepted fix, or a fix the jump filter dropped;
     * mPreLastFixedLocation is the one before it, and setting it to null makes the next fix add no
     * distance.
     */
    public Location mLastFixedLocation, mPreLastFixedLocation;

    /**
     * Meters: the whole track length, and the length added since the last altitude segment closed.
     */
    public double mCurrentAllTrackLength;
    public double mCurrentTrackDistance;
    /**
     * Summed climb and drop in meters between consecutive altitude segment means.
     */
    public double mAscentAlt, mDescemtAlt;
    /**
     * Sum and count of every accepted altitude of the track, used for mAverageAltPoint.
     */
    public double mCurTrackAltitide;
    public long mCurTrackAltitudeCount;
    /**
     * Mean altitude of the previous closed segment.
     */
    public double mPreAvgAlt;
    /**
     * Holds the sum of the open segment's altitudes until the segment closes, when it is divided
     * into that segment's mean.
     */
    public double mCurAvgAlt;
    /**
     * Number of altitudes summed in mCurAvgAlt.
     */
    public long mCurTrackAvgAltCount;

    /**
     * Speeds in km/h.
     */
    public double mMaxTrackSpeed, mAvgTrackSpeed, mCurTrackSpeed;
    /**
     * Seconds per km over the latest whole-km stretch.
     */
    public double mCurTrackPace;
    /**
     * Best, that is lowest, pace so far in s/km, held just under mMaxTrackPace.
     */
    public long mLastTrackPace;
    /**
     * Pace at the average speed, 3600 / mAvgTrackSpeed s/km.
     */
    public long mMaxTrackPace;
    /**
     * Wall-clock seconds at the last pace mark.
     */
    public double mLastPaceLocationTimestamp;
    /**
     * Track length in meters at the last pace mark.
     */
    public double mLastPaceMarkTrackTime;
    /**
     * Track length in meters at the last spoken progress report.
     */
    public double mLastSpeedMarkLength;
    /**
     * Recording length at the last note check; checkNoteReached compares markers at most once per
     * 80 m.
     */
    public double mLastMarkCheckLength;
    /**
     * Meters collected while recording (mServiceState 2), reset by startRecording.
     */
    public double mCurrentTrackLength;

    /**
     * Entry point for every fix: the cheap checks run on the caller's thread and all filtering,
     * statistics and storage run later on the collect thread in arrival order. A null fix is
     * ignored; without MainActivity the fix is dropped after mGpsTime is updated, so the watchdog
     * still sees it.
     */
    public void processLocation(final Location location) {
        if (location == null)
            return;
        mGpsTime = location.getTime();
        if (AppGlobals.mainActivity == null)
            return;
        if (1 == mIdealTrackFlag) {                                                                 //恢复GPS轨迹信号
            // The stored flag is reset at once, so the watchdog's own recovery branch will not
            // speak the same message again.
            AppGlobals.trackDb.setConfigValue("gps_ideal_count", 0);
            mIdealTrackFlag = 0;
            if ((1 == mTrackingType || 2 == mServiceState)
                    && (AppGlobals.mapState.reportVoice < 0 || AppGlobals.session.voiceReportMode < 0)) {
                AppGlobals.mainActivity.speak(getString(R.string.speech_get_gps));
            }
        }

        // location is final so the Runnable can read it when the collect thread gets to it, which
        // may be after later fixes have arrived.
        mCollectHandler.post(new Runnable() {
            @Override
            public void run() {
                // First filter: horizontal accuracy in (0.01, 100] m and a fix time no more than
                // 30 s before now; e.g. accuracy 150 m, or a fix 40 s old, falls to the log branch
                // at the end.
                if (location.hasAccuracy() && location.getAccuracy() <= 100
                        && location.getAccuracy() > 0.01 && location.getTime() >= (System.currentTimeMillis() - 30000)) {                  //过滤精度差或过时的点

                    // -100 stands for no speed; collectInterval then stays null, which also turns
                    // off the jump filter below and the band switching.
                    float curSpeed = -100;
                    CollectInterval collectInterval = null;

                    if (location.hasSpeed()) {
                        curSpeed = location.getSpeed();
                        collectInterval = findCollectInterval(curSpeed);
                    }
                    // Band switching only while tracking or recording: a faster band needs four
                    // fixes in a row (count above 3) and is taken on the fourth, while a slower
                    // band is taken on the first fix, since the Dec count is above 0 right after
                    // its increment.
                    if (location.hasSpeed() && (1 == mTrackingType || 2 == mServiceState)) {
                        // Bands are told apart by maxSpeed, which is different for each entry of
                        // the table built in onCreate.
                        if (mcurCollectInterval.maxSpeed != collectInterval.maxSpeed) {             //过滤不稳定速度值
                            if (mcurCollectInterval.maxSpeed < collectInterval.maxSpeed) {
                                mcurAddCollectIntervalCount++;
                                mcurDecCollectIntervalCount = 0;
                            } else {
                                mcurDecCollectIntervalCount++;
                                mcurAddCollectIntervalCount = 0;
                            }
                            if (AppGlobals.logLevel >= 0) {
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------speed mismatch point-------------------");
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "location.getAccuracy()=" + location.getAccuracy() + ",duraiton=" + (System.currentTimeMillis() - location.getTime()) + ",curSpeed=" + curSpeed + ",collectInterval.maxSpeed=" + collectInterval.maxSpeed + ",mcurCollectInterval.maxSpeed=" + mcurCollectInterval.maxSpeed);
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "addCount=" + mcurAddCollectIntervalCount + ",decCount=" + mcurDecCollectIntervalCount);
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------speed mismatch point-------------------");
                            }
                            // refreshLocationRequest posts to this same thread, so the new request
                            // takes effect after this fix is finished.
                            if (mcurAddCollectIntervalCount > 3) {
                                mcurCollectInterval = collectInterval;
                                refreshLocationRequest();                                               //更新状态
                                if (AppGlobals.logLevel >= 0) {
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------add speed  point-------------------");
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "curSpeed=" + curSpeed + ",mcurCollectInterval.maxSpeed=" + mcurCollectInterval.maxSpeed);
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------add speed  point-------------------");
                                }
                            } else if (mcurDecCollectIntervalCount > 0) {
                                mcurCollectInterval = collectInterval;
                                refreshLocationRequest();                                               //更新状态
                                if (AppGlobals.logLevel >= 0) {
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------dec speed  point-------------------");
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "curSpeed=" + curSpeed + ",mcurCollectInterval.maxSpeed=" + mcurCollectInterval.maxSpeed);
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------dec speed  point-------------------");
                                }
                            }
                        } else {
                            // Same band again: any run of faster or slower readings is broken and
                            // has to start over.
                            mcurAddCollectIntervalCount = 0;
                            mcurDecCollectIntervalCount = 0;
                        }
                    }

                    //二次过滤：两点间距离超过当前速度允许的范围则丢弃
                    if (mLastFixedLocation != null && mLastFixedLocation.hasAccuracy() && null != collectInterval
                            && (location.getTime() - mLastFixedLocation.getTime()) <= 10000) {
                        // Second filter, used only with a speed, a previous fix that has accuracy,
                        // and a gap of at most 10 s: the jump may be at most three times what the
                        // speed covers in the gap. E.g. 2 m/s over 3 s allows 18 m, so a 25 m jump
                        // is dropped; at speed 0 any movement is dropped, and a fix older than the
                        // last gives a negative bound, which drops it too.
                        double duration = (location.getTime() - mLastFixedLocation.getTime()) * (double) 0.001f;
                        double towPointDistance = mLastFixedLocation.distanceTo(location);
                        double compareDistance = curSpeed * duration * 3.0;
                        if (towPointDistance > compareDistance) {
                            if (AppGlobals.logLevel >= 0) {
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------second filter point-------------------");
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "duration=" + (location.getTime() - mLastFixedLocation.getTime()) + ",curSpeed=" + curSpeed + ",compareDistance=" + compareDistance + ",towPointDistance=" + towPointDistance);
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "mcurCollectInterval.maxSpeed=" + mcurCollectInterval.maxSpeed + ",collectInterval.maxSpeed=" + collectInterval.maxSpeed);
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------second filter point-------------------");
                            }
                            // The dropped fix becomes the reference: the next fix is checked
                            // against it and, if accepted, measured from it, so the stretch up to
                            // the dropped fix is never added to any length.
                            mLastFixedLocation = location;
                            return;
                        }
                    }

                    // Shifts the pair: with both set, the old last fix becomes the previous one;
                    // otherwise, at start or after startTrack or startRecording cleared it, both
                    // are this fix, so d is 0 and the first fix adds no length.
                    if (null != mPreLastFixedLocation && null != mLastFixedLocation) {
                        mPreLastFixedLocation = new Location(mLastFixedLocation);
                    } else
                        mPreLastFixedLocation = new Location(location);
                    mLastFixedLocation = new Location(location);
                    double d = mPreLastFixedLocation.distanceTo(mLastFixedLocation);

                    // Track mode: keep the point, add the distance to the track and to the open
                    // altitude segment, then update altitude, speed, pace and the database.
                    if (1 == mTrackingType) {
                        final LatLng latLng = AppUtils.convertCoordinate(location.getLatitude(), location.getLongitude());
                        mAllTrackPoints.add(latLng);                                                            //保存轨迹点
                        mCurrentAllTrackLength += d;
                        mCurrentTrackDistance += d;
                        if (AppGlobals.logLevel >= 0) {
                            AppGlobals.logDbHelper.writeLog(10, "changeLocation", "dist=" + d + ",location.getVerticalAccuracy=" + location.getVerticalAccuracyMeters()
                                    + ",location.getAccuracy=" + location.getAccuracy() + ",location.getSpeedAccuracy="
                                    + location.getSpeedAccuracyMetersPerSecond() + ",location.getBearingAccuracy="
                                    + location.getBearingAccuracyDegrees());
                        }
                        // Altitude counts only with vertical accuracy under 20 m; while the
                        // altitude count is still 0, the first such sample seeds both the highest
                        // and the lowest point.
                        if (location.hasAltitude() && location.hasVerticalAccuracy() && location.getVerticalAccuracyMeters() < 20) {
                            double altitude = location.getAltitude();
                            if (mCurTrackAltitudeCount <= 0) {
                                mMaxAltPoint.altitude = altitude;
                                mMaxAltPoint.latitude = location.getLatitude();
                                mMaxAltPoint.longitude = location.getLongitude();
                                mMaxAltPoint.time = location.getTime() / 1000;

                                mMinAltPoint.altitude = altitude;
                                mMinAltPoint.latitude = location.getLatitude();
                                mMinAltPoint.longitude = location.getLongitude();
                                mMinAltPoint.time = location.getTime() / 1000;
                            } else {
                                if (mMaxAltPoint.altitude < altitude) {
                                    mMaxAltPoint.altitude = altitude;
                                    mMaxAltPoint.latitude = location.getLatitude();
                                    mMaxAltPoint.longitude = location.getLongitude();
                                    mMaxAltPoint.time = location.getTime() / 1000;
                                }
                                if (mMinAltPoint.altitude > altitude) {
                                    mMinAltPoint.altitude = altitude;
                                    mMinAltPoint.latitude = location.getLatitude();
                                    mMinAltPoint.longitude = location.getLongitude();
                                    mMinAltPoint.time = location.getTime() / 1000;
                                }
                            }
                            // The first altitude of the track opens the first segment and also
                            // serves as the previous mean; later altitudes add to the segment's
                            // sum and count.
                            if (mCurTrackAvgAltCount <= 0) {
                                mPreAvgAlt = altitude;
                                mCurAvgAlt = altitude;
                                mCurTrackAvgAltCount = 1;
                            } else {
                                addAvgAltitude(good4chenyang.this, altitude);
                                incEleSampleCount(good4chenyang.this);
                            }

                            // After more than 20 m since the last close, the sum becomes the
                            // segment mean and its change from the previous mean goes to ascent or
                            // descent. E.g. previous mean 100, segment samples 102, 104, 106: mean
                            // 104, ascent += 4, and the next segment starts with 106, which is
                            // thus counted in both. The division is skipped when the sum is within
                            // ±0.01.
                            if (mCurrentTrackDistance > 20) {
                                if (mCurAvgAlt > 0.01 || mCurAvgAlt < -0.01) {
                                    if (mCurTrackAvgAltCount > 0)
                                        mCurAvgAlt /= mCurTrackAvgAltCount;
                                }

                                double altitudeDuration = mCurAvgAlt - mPreAvgAlt;
                                // A change of exactly 0 goes to addDescent as 0, which leaves the
                                // descent unchanged.
                                if (altitudeDuration > 0)
                                    addAscent(good4chenyang.this, altitudeDuration);
                                else
                                    addDescent(good4chenyang.this, 0.0 - altitudeDuration);
                                if (AppGlobals.logLevel >= 0) {
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "count mEleLen:mPointDistance=" + mCurrentTrackDistance +
                                            ",altitudeDuration=" + altitudeDuration + ",mEleLen=" + mAscentAlt + ",mEleLen1=" + mDescemtAlt + ",curAvgEle=" + mCurAvgAlt + ",preEle=" + mPreAvgAlt + ",location.getVerticalAccuracyMeters()=" + location.getVerticalAccuracyMeters());
                                }
                                mPreAvgAlt = mCurAvgAlt;
                                mCurAvgAlt = altitude;
                                mCurTrackAvgAltCount = 1;

                                mCurrentTrackDistance = 0;
                            } else {
                                AppGlobals.logDbHelper.writeLog(10, "changeLocation", "not count mEleLen:mPointDistance=" + mCurrentTrackDistance +
                                        ",location.getVerticalAccuracyMeters()=" + location.getVerticalAccuracyMeters());
                            }

                            // Whole-track mean altitude: the count is at least 1 here as it was
                            // just raised; a sum within ±0.1 gives 0.
                            addAltitudeSum(good4chenyang.this, altitude);
                            incAltitudeCount(good4chenyang.this);
                            if (mCurTrackAltitide > 0.1 || mCurTrackAltitide < -0.1)
                                mAverageAltPoint.altitude = (mCurTrackAltitide / mCurTrackAltitudeCount);
                            else
                                mAverageAltPoint.altitude = 0;
                        }
                        // Speed is used only when its accuracy is below the speed itself; m/s *
                        // 3.6 gives km/h, e.g. 5 m/s with accuracy 0.5 gives 18 km/h, while 0.4
                        // m/s with accuracy 0.5 is logged and skipped.
                        if (location.hasSpeed() && location.hasSpeedAccuracy()) {
                            double altitudeSpeedAccuracyMeters = location.getSpeedAccuracyMetersPerSecond();
                            if (altitudeSpeedAccuracyMeters < location.getSpeed()) {
                                mCurTrackSpeed = location.getSpeed() * 3.6f;
                                if (mMaxTrackSpeed < mCurTrackSpeed)
                                    mMaxTrackSpeed = mCurTrackSpeed;
                            } else {
                                if (AppGlobals.logLevel >= 0) {
                                    AppGlobals.logDbHelper.writeLog(10, "changeLocation", "filter speed:location.getSpeedAccuracyMetersPerSecond()=" + altitudeSpeedAccuracyMeters);
                                }
                            }
                        }
                        // Refreshes total time and average speed before the pace cap and the
                        // summary row below use them.
                        double lengthK = updateAverageSpeed();

                        // Pace marks at each whole km: once more than 999 m have been added since
                        // the last mark, pace is the wall-clock seconds since that mark per km
                        // covered, e.g. 1000 m in 300 s gives 300 s/km. The first mark is timed
                        // from mStartTime.
                        double calDistance = mCurrentAllTrackLength - mLastPaceMarkTrackTime;
                        if (calDistance > 999) {
                            if (mLastPaceLocationTimestamp < 1)
                                mLastPaceLocationTimestamp = mStartTime * (double) 0.001f;
                            double currentPtime = System.currentTimeMillis() * (double) 0.001f;
                            double ptime = currentPtime - mLastPaceLocationTimestamp;
                            // Under 1 s of elapsed time the pace is taken as 0.
                            if (ptime > 1)
                                mCurTrackPace = ptime / (calDistance * 0.001f);
                            else
                                mCurTrackPace = 0;
                            // mLastTrackPace keeps the lowest pace seen; the first mark sets it
                            // only when the pace is above 0.01.
                            if (mLastTrackPace > 0) {
                                if (mLastTrackPace > mCurTrackPace)
                                    mLastTrackPace = (long) mCurTrackPace;
                            } else {
                                if (mCurTrackPace > 0.01f)
                                    mLastTrackPace = (long) mCurTrackPace;
                            }
                            // The best pace is held just under the pace at the average speed: e.g.
                            // an average of 12 km/h gives 300 s/km, so a best pace of 310 becomes
                            // 299.
                            mMaxTrackPace = (long) (3600 / mAvgTrackSpeed);
                            if (mLastTrackPace >= mMaxTrackPace)
                                mLastTrackPace = mMaxTrackPace - 1;
                            // Time and length of this mark start the next stretch.
                            mLastPaceLocationTimestamp = currentPtime;
                            mLastPaceMarkTrackTime = mCurrentAllTrackLength;
                        }
                        //写入数据库
                        try {
                            // Without a point table or database the rest of this fix is skipped,
                            // including the UI refresh, voice report and note check further down,
                            // because the return leaves the whole Runnable.
                            if (mRdName == null)
                                return;
                            SQLiteOpenHelper dbh = AppGlobals.trackDb;
                            if (dbh == null)
                                return;
                            SQLiteDatabase db = dbh.getWritableDatabase();
                            if (db == null)
                                return;
                            // Each accepted track fix adds one row: fix time in ms, converted
                            // lat/long, the raw GPS position as lat_rel/long_rel, and altitude.
                            ContentValues content = new ContentValues();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            content.put("time", location.getTime());
                            content.put("lat", latLng.latitude);
                            content.put("long", latLng.longitude);
                            content.put("lat_rel", location.getLatitude());
                            content.put("long_rel", location.getLongitude());
                            content.put("altitude", location.getAltitude());
                            db.insert(mRdName, null, content);

                            // The same ContentValues is emptied and reused for this track's
                            // record_tb row, matched by rd_name.
                            content.clear();
                            putTotals(content, lengthK);
                            db.update("record_tb", content, "rd_name = ?", new String[]{mRdName});
                        } catch (Exception ex) {
                            // A database error is printed and not retried; the in-memory
                            // statistics above are already updated, and the UI refresh and reports
                            // below are skipped for this fix.
                            ex.printStackTrace();
                        }
                    } else {
                        // Outside track mode the accepted fix only moves the pair of fixes above
                        // and is logged.
                        if (AppGlobals.logLevel >= 0) {
                            String strContent = "newLastLocation.getAccuracy()=" + mLastFixedLocation.getAccuracy() + ",duration="
                                    + (System.currentTimeMillis() - mLastFixedLocation.getTime()) + ",mPreLastLocation.distanceTo(newLastLocation)="
                                    + mPreLastFixedLocation.distanceTo(mLastFixedLocation);
                            AppGlobals.logDbHelper.writeLog(10, "changeLocation", strContent);
                        }
                    }
                    // While recording, the converted point and its distance are added in either
                    // tracking mode, with d measured from the previous fix kept in the pair.
                    if (2 == mServiceState) {
                        final LatLng latLng = AppUtils.convertCoordinate(location.getLatitude(), location.getLongitude());
                        if (null != mCurrentTrackPoints)
                            mCurrentTrackPoints.add(latLng);
                        mCurrentTrackLength += d;
                    }
                    if (null != mUICallback) {                                                          //通知MainActivity进行绘制轨迹
                        MainActivity mAction = (MainActivity) mUICallback;
                        // UI tasks are queued only while MainActivity's mState is 1; they run on
                        // the UI thread after this fix's fields are already set.
                        if (1 == mAction.mState) {
                            mAction.runOnUiThread(new LocationUpdateTask(mAction));                 //UI变化放在UI线程
                            mAction.runOnUiThread(new StateRefreshTask(mAction));                   //信息更新
                        }
                    }
                    if (1 == mTrackingType) {
                        announceProgress();                                                         //播报信息，包含速度，距离，时间等信息
                    }
                    if (2 == mServiceState) {
                        checkNoteReached(mLastFixedLocation);                                           //检测用户点
                    }
                } else {
                    // Fixes that fail the first filter are only logged, but they already refreshed
                    // mGpsTime, so the watchdog counts them as received.
                    if (AppGlobals.logLevel >= 0) {
                        AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------frist filtered point-------------------");
                        AppGlobals.logDbHelper.writeLog(10, "changeLocation", "location.hasAccuracy()=" + location.hasAccuracy() + ",location.getAccuracy()=" + location.getAccuracy() + ",duration=" + (System.currentTimeMillis() - location.getTime()));
                        AppGlobals.logDbHelper.writeLog(10, "changeLocation", "----------------------frist filtered point-------------------");
                    }
                }
            }
        });
    }

    /**
     * Checks the device's location settings against request, then starts fused updates into
     * mFusedCallback on the collect thread's looper; if the settings fall short and Google Play
     * services offers a resolution, MainActivity is asked to show it.
     */
    public void requestLocationUpdates(LocationRequest request) {
        ArrayList<LocationRequest> arrayList = new ArrayList<>();
        // A null request is left out of the settings check.
        if (request != null)
            arrayList.add(request);

        SettingsClient settingsClient = new SettingsClient(this);
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(arrayList).setAlwaysShow(false).setNeedBle(false).build();
        Task<LocationSettingsResponse> settingsTask = settingsClient.checkLocationSettings(settingsRequest);

        //检查定位设置成功后请求位置更新
        MainActivity activity = AppGlobals.mainActivity;
        OnSuccessListener<LocationSettingsResponse> successListener = new OnSuccessListener<LocationSettingsResponse>() {
            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse result) {
                try {
                    // Delivering on the collect looper means mFusedCallback, and so the first
                    // steps of processLocation, run on the collect thread.
                    mFusedLocationClient.requestLocationUpdates(
                            request,
                            mFusedCallback,
                            mCollectHandlerThread.getLooper());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        // AppGlobals.mainActivity is read when this method runs; listeners tied to an activity are
        // removed when it stops, so a check that finishes after that runs neither listener.
        settingsTask.addOnSuccessListener(activity, successListener);

        //定位设置不满足时请求用户开启
        MainActivity failureActivity = AppGlobals.mainActivity;
        OnFailureListener failureListener = new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Only a resolvable failure that carries a resolution shows the dialog, with
                // request code 200 for MainActivity's result; any other failure leaves the updates
                // not requested.
                if (exception instanceof ResolvableApiException) {
                    try {
                        ApiException resolvable = (ResolvableApiException) exception;
                        ComponentActivity currentActivity = AppGlobals.mainActivity;
                        Status status = resolvable.getStatus();
                        if (status.hasResolution()) {
                            PendingIntent resolution = status.getResolution();
                            Objects.requireNonNull(resolution, "null reference");
                            currentActivity.startIntentSenderForResult(resolution.getIntentSender(), 200, null, 0, 0, 0);
                        }
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        };
        settingsTask.addOnFailureListener(failureActivity, failureListener);
    }

    /**
     * Replaces the running location request with one for mcurCollectInterval. Both branches post
     * to the collect thread, so a call made from processLocation takes effect after the current
     * fix.
     */
    public final void refreshLocationRequest() {
        if (AppGlobals.sEnableGoogle) {
            mCollectHandler.post(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    try {
                        mFusedLocationClient.removeLocationUpdates(mFusedCallback);
                        // The band is read when the task runs, so several quick calls all use the
                        // latest band.
                        CollectInterval collectInterval = mcurCollectInterval;
                        // Interval from the band, 2000 to 6000 ms in the table from onCreate,
                        // never faster than 2 s, at high accuracy.
                        LocationRequest request = LocationRequest.create();
                        request.setInterval(collectInterval.durationTime);
                        request.setFastestInterval(2000);
                        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        mLocationRequest = request;

                        requestLocationUpdates(mLocationRequest);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } else {
            // Without a LocationManager, which is only set when the Google path is off, or without
            // the collect thread, nothing is changed.
            if (null == mLocationManager || null == mCollectHandler)
                return;
            mCollectHandler.post(new RequestLocationUpdatesTask(this));
        }
    }

    /**
     * Listener for the LocationManager path: each fix goes to processLocation, and provider status
     * changes stand in for a satellite count.
     */
    public class TrackLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            processLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // AVAILABLE writes 3 so the watchdog's >= 3 test treats the provider as receiving;
            // both unavailable states write 0.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    AppGlobals.mSatliteCount = 0;
                    break;
                case LocationProvider.AVAILABLE:
                    AppGlobals.mSatliteCount = 3;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    AppGlobals.mSatliteCount = 0;
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();

        mTrackingType = 2;
        mServiceState = 1;
        mAllTrackPoints = new ArrayList<LatLng>();
        mCurrentTrackPoints = new ArrayList<LatLng>();
        new ArrayList<>();
        mLastMarkCheckLength = 0;
        mCurrentTrackLength = 0;

        mRdName = null;
        mEdName = null;
        mDid = -1;

        mUICallback = null;
        locationListener = new TrackLocationListener();
        mLocationManager = null;
        mFusedLocationClient = null;
        mFusedCallback = null;

        mLastFixedLocation = null;
        mPreLastFixedLocation = null;

        // Also creates the highest, lowest and average TrackPoints that processLocation writes
        // into.
        resetTrackStatistics();
        mNoteName = null;
        new AsyncPlayer("slicerPalyer");
        mLocationRequest = null;
        mStartMonitorTime = 0;
        mGpsTime = 0;

        //添加预先的收集时间间隔
        mCollectInterval = new ArrayList<CollectInterval>();
        // Bands are (minDistance, durationTime in ms, maxSpeed, minSpeed); maxSpeed is in
        // hundredths of m/s, as findCollectInterval compares it with speed * 100, so 138 is 1.38
        // m/s. Faster bands ask for fixes less often, from 2 s up to 6 s.
        mCollectInterval.add(new CollectInterval(2, 2000, 138, 1));
        mCollectInterval.add(new CollectInterval(5, 2000, 347, 139));
        mCollectInterval.add(new CollectInterval(15, 3000, 833, 348));
        mCollectInterval.add(new CollectInterval(50, 3000, 1666, 834));
        mCollectInterval.add(new CollectInterval(100, 6000, 60000, 1667));
        // 1 m/s is 100, inside the first band (maxSpeed 138), so the service starts with a 2000 ms
        // interval.
        mcurCollectInterval = findCollectInterval(1);

        // The channel has to exist before onStartCommand posts the foreground notification on
        // channel_10.
        notificationChannel = new NotificationChannel("channel_10", "Location Service state", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("Display Location Service state");
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);//通知渠道
        try {
            // If this throws, mCollectHandler stays null and runOnCollectThread runs its tasks on
            // the caller's thread.
            mCollectHandlerThread = new HandlerThread("CollectionThread");
            mCollectHandlerThread.start();
            mCollectHandler = new Handler(mCollectHandlerThread.getLooper());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (AppGlobals.locationMode < 0) {
            return;
        }

        if (AppGlobals.sEnableGoogle) {                                                                //是否允许开启google
            try {
                // Each fused result hands only its last location to processLocation. If the client
                // or callback cannot be made, both are left null and onCreate ends without the
                // watchdog.
                mFusedLocationClient = new FusedLocationProviderClient(this);
                mFusedCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        processLocation(locationResult.getLastLocation());
                    }
                };

            } catch (Exception ex) {
                ex.printStackTrace();
                mFusedLocationClient = null;
                mFusedCallback = null;
                return;
            }
            try {
                // Updates are requested before the last location is asked for, so a real fix may
                // arrive while the listeners below are still pending.
                refreshLocationRequest();                                                               //请求更新
                // The three listeners make sure mLastFixedLocation is not null once the task ends:
                // the last fused fix, else fallbackLocation's fix, else a placeholder. The
                // placeholder's 1000 m accuracy and ten-minute-old time put it past the 10 s gap
                // of the jump filter, so it never rejects a real fix.
                Task<Location> task = mFusedLocationClient.getLastLocation();

                task.addOnSuccessListener(AppGlobals.mainActivity,
                        new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                mLastFixedLocation = location;
                                if (location == null) {
                                    mLastFixedLocation = fallbackLocation();
                                }
                                if (mLastFixedLocation == null) {
                                    mLastFixedLocation = new Location(LocationManager.GPS_PROVIDER);
                                    mLastFixedLocation.setAccuracy(1000);
                                    mLastFixedLocation.setTime(System.currentTimeMillis() - 60000 * 10);
                                }
                            }
                        });

                task.addOnFailureListener(AppGlobals.mainActivity,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                                if (mLastFixedLocation == null) {
                                    mLastFixedLocation = fallbackLocation();
                                }
                                if (mLastFixedLocation == null) {
                                    mLastFixedLocation = new Location(LocationManager.GPS_PROVIDER);
                                    mLastFixedLocation.setAccuracy(1000);
                                    mLastFixedLocation.setTime(System.currentTimeMillis() - 60000 * 10);
                                }
                            }
                        });
                task.addOnCompleteListener(AppGlobals.mainActivity,
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(Task<Location> task) {
                                if (mLastFixedLocation == null) {
                                    mLastFixedLocation = fallbackLocation();
                                }
                                if (mLastFixedLocation == null) {
                                    mLastFixedLocation = new Location(LocationManager.GPS_PROVIDER);
                                    mLastFixedLocation.setAccuracy(1000);
                                    mLastFixedLocation.setTime(System.currentTimeMillis() - 60000 * 10);
                                }
                            }
                        });
            } catch (Exception ex) {
                // If the request or task setup throws, the fallback runs here; this placeholder
                // has no accuracy, so the jump filter skips it.
                ex.printStackTrace();
                if (mLastFixedLocation == null) {
                    mLastFixedLocation = fallbackLocation();
                }
                if (mLastFixedLocation == null) {
                    mLastFixedLocation = new Location(LocationManager.GPS_PROVIDER);
                }
            }
        } else {
            try {
                // LocationManager path: the request is refreshed first, then mLastFixedLocation is
                // seeded from the last GPS fix (on S and later, the network fix when GPS has
                // none), else a placeholder without accuracy.
                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (null == mLocationManager)
                    return;

                refreshLocationRequest();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mLastFixedLocation = mLocationManager.getLastKnownLocation(
                            LocationManager.GPS_PROVIDER);
                    if (null == mLastFixedLocation) {
                        mLastFixedLocation = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                } else {
                    mLastFixedLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (null == mLastFixedLocation)
                    mLastFixedLocation = new Location(LocationManager.GPS_PROVIDER);

                // Keeps AppGlobals.mSatliteCount at the satellite count of each GNSS status, which
                // the watchdog compares with 3.
                mLocationManager.registerGnssStatusCallback(
                        mGnssStatusCallback = new GnssStatus.Callback() {
                            @Override
                            public void onFirstFix(int ttffMillis) {
                                super.onFirstFix(ttffMillis);
                            }

                            @Override
                            public void onSatelliteStatusChanged(GnssStatus status) {
                                super.onSatelliteStatusChanged(status);
                                AppGlobals.mSatliteCount = status.getSatelliteCount();
                            }

                            @Override
                            public void onStarted() {
                                super.onStarted();
                            }

                            @Override
                            public void onStopped() {
                                super.onStopped();
                            }
                        }
                );
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //对服务进行监控
        if (AppGlobals.sEnableServiceWatchdog) {                                           //是否开启服务的维护
            // Any earlier timer is canceled first, so only one watchdog runs.
            if (null != mWatchDogTimer) {
                try {
                    mWatchDogTimer.cancel();
                    mWatchDogTimer = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            mWatchDogTimer = new Timer();
            mWatchDogTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick first stops the timer if the watchdog setting was turned off.
                    // While tracking, recording or monitoring, fixes count as lost (-1) when none
                    // has come for 60 s and fewer than 3 satellites are reported; otherwise the
                    // state is 0.
                    int speccialState;
                    long gpsCheckInterval = 60000;
                    if (!AppGlobals.sEnableServiceWatchdog) {
                        mWatchDogTimer.cancel();
                        mWatchDogTimer = null;
                        if (AppGlobals.logLevel >= 0)
                            AppGlobals.logDbHelper.writeLog(10, "watchdog check", "------------------watch dog exit----------------------");
                        return;
                    }

                    if (1 == mTrackingType || 2 == mServiceState
                            || mStartMonitorTime > 0) {                //track和record模式下需要检测GPS的获取情况
                        long curTime = System.currentTimeMillis();
                        // If a fix arrived since monitoring began, its age is measured; otherwise
                        // the time since monitoring began, which gives a 60 s grace at the start.
                        // E.g. monitoring from t with no fix and 2 satellites: a tick at t+50 s
                        // gives 0, one at t+70 s gives -1.
                        if (mGpsTime >= mStartMonitorTime) {
                            if ((curTime - mGpsTime) < gpsCheckInterval) {
                                speccialState = 0;
                            } else {
                                if (AppGlobals.logLevel >= 0)
                                    AppGlobals.logDbHelper.writeLog(10, "getServiceWorkState()", "：curTime-gpsLastTime=" + (curTime - mGpsTime) + ",GlobalObject.satliteCount=" + AppGlobals.mSatliteCount);
                                if (AppGlobals.mSatliteCount >= 3)
                                    speccialState = 0;
                                else
                                    speccialState = -1;
                            }
                        } else {
                            if ((curTime - mStartMonitorTime) < gpsCheckInterval) {
                                speccialState = 0;
                            } else {
                                if (AppGlobals.logLevel >= 0)
                                    AppGlobals.logDbHelper.writeLog(10, "getServiceWorkState()", "：curTime-startMonitorTime=" + (curTime - mStartMonitorTime) + ",GlobalObject.satliteCount=" + AppGlobals.mSatliteCount);
                                if (AppGlobals.mSatliteCount >= 3)
                                    speccialState = 0;
                                else
                                    speccialState = -1;
                            }
                        }
                    } else
                        speccialState = 0;

                    if (speccialState < 0) {
                        // The lost-signal message is spoken only on the change to 1 of the stored
                        // setting (0, or -1 while it was never stored), not on every tick.
                        if (AppGlobals.trackDb.getConfigValue("gps_ideal_count") != 1
                                && AppGlobals.mainActivity != null
                                && (AppGlobals.mapState.reportVoice < 0 || AppGlobals.session.voiceReportMode < 0)) {
                            AppGlobals.mainActivity.speak(getString(R.string.speech_lost_gps));
                        }
                        // The stored flag and mIdealTrackFlag mark lost fixes; the next fix in
                        // processLocation clears both and speaks the recovery message.
                        AppGlobals.trackDb.setConfigValue("gps_ideal_count", 1);
                        mIdealTrackFlag = 1;
                        if (AppGlobals.logLevel >= 0)
                            AppGlobals.logDbHelper.writeLog(10, "watchdog check", "------------------ideal track----------------------");
                    } else {
                        // Back from a lost state while tracking or recording, the recovery message
                        // is spoken here only if processLocation has not reset the stored flag
                        // yet, e.g. when 3 or more satellites are reported though no fix has come.
                        if (1 == AppGlobals.trackDb.getConfigValue("gps_ideal_count") && AppGlobals.mainActivity != null
                                && (1 == mTrackingType || 2 == mServiceState)
                                && (AppGlobals.mapState.reportVoice < 0 || AppGlobals.session.voiceReportMode < 0)) {
                            AppGlobals.mainActivity.speak(getString(R.string.speech_get_gps));
                        }
                        AppGlobals.trackDb.setConfigValue("gps_ideal_count", 0);
                        mIdealTrackFlag = 0;
                        if (AppGlobals.logLevel >= 0)
                            AppGlobals.logDbHelper.writeLog(10, "watchdog check", "------------------no ideal track----------------------");
                    }
                }
            };
            // First tick 60 s after onCreate, then every 60 s.
            mWatchDogTimer.schedule(mWatchDogTask, 60000, 60000);
        }
    }

    @Override
    public void onDestroy() {
        if (null != mWatchDogTimer) {
            try {
                mWatchDogTimer.cancel();
                mWatchDogTimer = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (AppGlobals.locationMode >= 0) {
            if (AppGlobals.sEnableGoogle) {
                mCollectHandler.post(new RemoveFusedLocationUpdatesTask(this));
            } else if (null != mLocationManager) {
                mCollectHandler.post(new RemoveLocationUpdatesTask(this));
                // The GNSS callback is unregistered right away on this thread.
                if (null != mGnssStatusCallback)
                    mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            }
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (null != notificationChannel) {
            notificationManager.deleteNotificationChannel(notificationChannel.getId());
        }

        if (null != mCollectHandlerThread) {
            mCollectHandlerThread.quitSafely();
        }
        // Clears the global link that onStartCommand set.
        AppGlobals.trackService = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        Intent mIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        mIntent,
                        PendingIntent.FLAG_IMMUTABLE);
            }
        } catch (Exception ex) {

        }

        Notification notification =
                new Notification.Builder(this, "channel_10")
                        .setContentTitle("Locate State")
                        .setContentText("Location service is running now !")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(pendingIntent)
                        .setTicker("Ticker")
                        .build();
        // startForeground with id 10001 shows the notification on channel_10 and keeps the service
        // in the foreground.
        startForeground(10001, notification);                                                     //服务前台显示通知

        if (null != AppGlobals.mainActivity) {                                                             //通知MainActivity更新相关变化
            new ServiceBinder();
            MainActivity mainActivity = AppGlobals.mainActivity;
            AppGlobals.trackService = this;
            mUICallback = mainActivity;
            mainActivity.centerOnLocation();
            mainActivity.runOnUiThread(new StateRefreshTask(mainActivity));
            mainActivity.runOnUiThread(new DeviceIdInitializer(mainActivity));
        }
        return result;
    }

    /**
     * Post-increment helpers return the count before the increment; processLocation ignores their
     * results.
     */
    public static long incAltitudeCount(good4chenyang self) {
        return self.mCurTrackAltitudeCount++;
    }

    public static long incEleSampleCount(good4chenyang self) {
        return self.mCurTrackAvgAltCount++;
    }

    /**
     * Sum helpers return the new sum after adding altitude.
     */
    public static double addAvgAltitude(good4chenyang self, double altitude) {
        return self.mCurAvgAlt += altitude;
    }

    public static double addAscent(good4chenyang self, double altitude) {
        return self.mAscentAlt += altitude;
    }

    public static double addDescent(good4chenyang self, double altitude) {
        return self.mDescemtAlt += altitude;
    }

    public static double addAltitudeSum(good4chenyang self, double altitude) {
        return self.mCurTrackAltitide += altitude;
    }

    /**
     * Stores point as a max-altitude note of record mDid, carrying the added-note tag. Returns
     * false for a null point, a failed query, or a tagged note already among the record's class-1
     * notes; it merges into the first such note within 20 of the point by
     * AppUtils.distanceBetween, altitude included, and otherwise saves a new note.
     */
    public boolean saveNote(TrackPoint point) {
        TrackMarkerData data = new TrackMarkerData();
        int did = mDid;
        // The new note id is the record's last note id + 1; it is read before the null check, so a
        // null point still reads the database.
        int count = AppGlobals.trackDb.getLastNoteId(did) + 1;
        data.descId = did;
        data.noteId = count;
        if (null == point)
            return false;
        // Converted coordinates go to latitude/longitude and the raw GPS ones to
        // gpsLatitude/gpsLongitude, matching the lat and lat_rel split of the point tables.
        LatLng point1 = AppUtils.convertCoordinate(point.latitude, point.longitude);

        data.latitude = point1.latitude;
        data.longitude = point1.longitude;
        data.altitude = point.altitude;
        data.gpsLatitude = point.latitude;
        data.gpsLongitude = point.longitude;
        data.noteTime = point.time;
        data.name = new StringBuilder("")
                .append(AppGlobals.appContext.getString(R.string.max_altitude_text)).toString();
        // The description ends up as the bracketed name and tag, a CRLF, then the altitude with
        // two decimals and the unit string.
        data.description = String.format(Locale.getDefault(), "%.2f%s", data.altitude, AppGlobals.appContext.getString(R.string.main_text_M));
        data.description = new StringBuilder()
                .append("[")
                .append(data.name)
                .append("]")
                .append("[Added by ShareTrack]")
                .append("\r\n")
                .append(data.description).toString();
        //把轨迹点插入到Note上
        String[] columns = new String[]{
                "note_id",
                "note_title",
                "note_desc",
                "lat",
                "lon",
                "lat_rel",
                "lon_rel",
                "alt",
                "note_time"
        };
        SQLiteDatabase db = AppGlobals.trackDb.getReadableDatabase();
        // Only notes of this record with node_class 1 are compared.
        String selection = "desc_id=? AND node_class=?";
        String args[] = new String[]{
                String.format(Locale.US, "%d", mDid),
                String.format(Locale.US, "%d", 1)
        };
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "record_note_tb",
                    columns,
                    selection,
                    args,
                    null,
                    null,
                    null);
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
        TrackMarkerData findData = null;
        // A row missing any column is skipped. The loop stops at the first note carrying the tag
        // (result 2, no save) or the first within 20 (result 1, merge), so a tagged note after a
        // nearby one is not seen.
        while (cursor.moveToNext()) {
            findData = new TrackMarkerData();
            findData.descId = mDid;
            int titleIndex = cursor.getColumnIndex("note_id");
            if (titleIndex < 0)
                continue;
            findData.noteId = cursor.getInt(titleIndex);

            titleIndex = cursor.getColumnIndex("note_title");
            if (titleIndex < 0)
                continue;
            findData.name = cursor.getString(titleIndex);
            if (findData.name == null)
                findData.name = " ";

            titleIndex = cursor.getColumnIndex("note_desc");
            if (titleIndex < 0)
                continue;
            findData.description = cursor.getString(titleIndex);
            if (findData.description == null)
                findData.description = " ";
            else if (findData.description.contains("[Added by ShareTrack]")) {
                //已经添加过，不再保存
                result = 2;
                findData = null;
                break;
            }
            titleIndex = cursor.getColumnIndex("lat");
            if (titleIndex < 0)
                continue;
            findData.latitude = cursor.getDouble(titleIndex);

            titleIndex = cursor.getColumnIndex("lon");
            if (titleIndex < 0)
                continue;
            findData.longitude = cursor.getDouble(titleIndex);

            titleIndex = cursor.getColumnIndex("lat_rel");
            if (titleIndex < 0)
                continue;
            findData.gpsLatitude = cursor.getDouble(titleIndex);

            titleIndex = cursor.getColumnIndex("lon_rel");
            if (titleIndex < 0)
                continue;
            findData.gpsLongitude = cursor.getDouble(titleIndex);

            titleIndex = cursor.getColumnIndex("alt");
            if (titleIndex < 0)
                continue;
            findData.altitude = cursor.getDouble(titleIndex);

            titleIndex = cursor.getColumnIndex("note_time");
            if (titleIndex < 0)
                continue;
            findData.noteTime = cursor.getDouble(titleIndex);

            double distance = AppUtils.distanceBetween(data.gpsLatitude, data.gpsLongitude, data.altitude, findData.gpsLatitude, findData.gpsLongitude, findData.altitude);
            if (distance < 20.0) {
                //附近已有用户点，合并到该点
                result = 1;
                break;
            }
            findData = null;
        }
        cursor.close();
        if (2 == result)
            return false;
        // No nearby note gives a new note; otherwise the tag line is appended to the found note,
        // its altitude replaced, and its title and position kept.
        if (null == findData)
            return AppGlobals.trackDb.saveRecord(data);
        else {
            findData.description = new StringBuilder()
                    .append(findData.description)
                    .append("\r\n[")
                    .append(data.name)
                    .append("]")
                    .append("[Added by ShareTrack]").toString();
            findData.altitude = data.altitude;
            return AppGlobals.trackDb.updateNote(findData.descId, findData.noteId,
                    findData.name, findData.description, findData.altitude);
        }
    }

    /**
     * Returns the first band whose maxSpeed is at least speed * 100, truncated; a speed above
     * every band gets the last band, and an empty table gives null. E.g. 3.0 m/s is 300, past 138
     * and within 347, so the second band.
     */
    public CollectInterval findCollectInterval(float currentSpeed) {
        int curSpeedInt = (int) (currentSpeed * 100);
        CollectInterval collectInterval = null;
        for (int i = 0; i < mCollectInterval.size(); i++) {
            collectInterval = mCollectInterval.get(i);
            if (curSpeedInt <= collectInterval.maxSpeed)
                break;
        }
        return collectInterval;
    }

    @SuppressLint("MissingPermission")
    public Location fallbackLocation() {
        Location mFallBackLacation = null;
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (null == lm) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mFallBackLacation = lm.getLastKnownLocation(
                        LocationManager.GPS_PROVIDER);
                if (null == mFallBackLacation) {
                    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    mFallBackLacation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } else {
                mFallBackLacation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (null == mFallBackLacation) {
                    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    mFallBackLacation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            if (null == mFallBackLacation) {
                mFallBackLacation = new Location(LocationManager.GPS_PROVIDER);
                mFallBackLacation.setAccuracy(1000);
                mFallBackLacation.setTime(System.currentTimeMillis() - 60000 * 10);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mFallBackLacation;
    }

    /**
     * Speaks once when the recording comes near the nearest session marker. It runs only with
     * voiceReportMode negative and at most once per 80 m of recording length, and returns true
     * whenever it got as far as comparing markers, whether or not it spoke.
     */
    public boolean checkNoteReached(Location location) {
        Session session = AppGlobals.session;
        if (session.voiceReportMode >= 0)
            return false;
        if ((mCurrentTrackLength - mLastMarkCheckLength) < 80)
            return false;
        // The mark moves even when there are no markers, so the next check waits another 80 m.
        mLastMarkCheckLength = mCurrentTrackLength;
        ArrayList<TrackMarkerData> notes = session.markers;
        if (null == notes || notes.size() <= 0)
            return false;

        if (null == location)
            return false;
        int counter = 0;
        double distance = 0;
        double minDistance = 1000000;
        TrackMarkerData mark = null;
        LatLng currentpoint = AppUtils.convertCoordinate(location.getLatitude(), location.getLongitude());
        // Every marker's score is set to its distance from the converted fix, and the nearest
        // marker is kept.
        for (counter = 0; counter < AppGlobals.session.markers.size(); counter++) {
            TrackMarkerData curNote = AppGlobals.session.markers.get(counter);
            distance = good8chenyang.calDistnace(currentpoint.latitude, currentpoint.longitude, curNote.latitude, curNote.longitude);
            curNote.score = distance;
            if (distance < minDistance) {
                minDistance = distance;
                mark = curNote;
            }
        }

        // A marker counts as reached when its score is under 0.1 in calDistnace's units and it was
        // not announced yet; flag stops repeats until startRecording clears it.
        if (null != mark && mark.score < 0.1f && !mark.flag) {                   //根据距离确定到达的用户点
            String speechContent;
            if (null == mark.name || mark.name.isEmpty())
                speechContent = String.format(Locale.getDefault(), "%s", getString(R.string.speech_reach_note));
            else
                speechContent = String.format(Locale.getDefault(), "%s%s", getString(R.string.speech_reach_note), mark.name);
            if (null != AppGlobals.mainActivity)
                AppGlobals.mainActivity.speak(speechContent);
            mark.flag = true;
        }
        return true;
    }

    /**
     * Speaks length, elapsed time and, for slower tracks, pace each time the track grows by one
     * step. Returns false only when reportVoice is not negative.
     */
    public boolean announceProgress() {

        if (AppGlobals.mapState.reportVoice >= 0)
            return false;
        // The step is 1000 m, or above an average of 30 km/h the distance of ten minutes at that
        // average, avg * 1000 / 6; e.g. 60 km/h gives 10000 m.
        double pointDistance = 1000;
        if (mAvgTrackSpeed > 30)
            pointDistance = mAvgTrackSpeed * 1000 / (double) 6;
        if ((mCurrentAllTrackLength - mLastSpeedMarkLength) > pointDistance) {
            // Length is spoken in whole km, truncated: 2.9 km is spoken as 2.
            String speakTxt = String.format(Locale.getDefault(), "%s%d%s%s", getString(R.string.speech_track_length),
                    (long) (mCurrentAllTrackLength * 0.001f), getString(R.string.speech_length_km), getString(R.string.speech_end_sentence));
            // Elapsed time uses the wall clock since mStartTime; e.g. 3725 s is spoken as 1 h 2
            // min 5 s, and hours are left out under one hour.
            double traveTime = (System.currentTimeMillis() - mStartTime) * (double) 0.001f;//秒
            if (!(traveTime < 0.01)) {
                long hour, minite, second;
                second = (long) traveTime;
                hour = second / 3600;
                if (0 == second % 3600) {
                    minite = 0;
                    second = 0;
                } else {
                    minite = second % 3600 / 60;
                    second = second % 3600 % 60;
                }
                String speakPassedTime;
                if (hour > 0) {
                    speakPassedTime = String.format(Locale.getDefault(), "%s%d%s%d%s%d%s%s", getString(R.string.speech_track_duration),
                            hour, getString(R.string.speech_one_hours),
                            minite, getString(R.string.speech_one_minitues),
                            second, getString(R.string.speech_one_seconds), getString(R.string.speech_end_sentence));
                } else {
                    speakPassedTime = String.format(Locale.getDefault(), "%s%d%s%d%s%s", getString(R.string.speech_track_duration),
                            minite, getString(R.string.speech_one_minitues),
                            second, getString(R.string.speech_one_seconds), getString(R.string.speech_end_sentence));
                }
                speakTxt = speakTxt + speakPassedTime;
            }
            // Pace is added only with the 1000 m step and more than 1.5 km; e.g. 330 s/km is
            // spoken as 5 min 30 s.
            if (pointDistance < 1001 && mCurrentAllTrackLength > 1500) {
                double pace = mCurTrackPace;
                if (pace > 0) {
                    long second = (long) pace % 60;
                    long minite = (long) (pace / 60);
                    String speakCurrentPace = String.format(Locale.getDefault(), "%s%d%s%d%s%s", getString(R.string.speech_one_km_speed),
                            minite, getString(R.string.speech_one_minitues),
                            second, getString(R.string.speech_one_seconds), getString(R.string.speech_end_sentence));
                    speakTxt = speakTxt + speakCurrentPace;
                }
            }
            // The next report comes after another step from here.
            mLastSpeedMarkLength = mCurrentAllTrackLength;
            if (null != AppGlobals.mainActivity)
                AppGlobals.mainActivity.speak(speakTxt);
        }
        return true;
    }

    /**
     * Starts recording mode; returns 0 if it is already running, else 1.
     */
    public int startRecording() {
        if (2 == mServiceState)
            return 0;
        mCurrentTrackPoints.clear();
        // In idle mode the next fix adds no length, the band resets and the watchdog starts
        // timing; in track mode these stay as the track set them.
        if (2 == mTrackingType) {
            mPreLastFixedLocation = null;
            mcurCollectInterval = findCollectInterval(1);
            refreshLocationRequest();
            mStartMonitorTime = System.currentTimeMillis();
        }

        // Every marker may be announced again in this recording.
        if (null != AppGlobals.session.markers && AppGlobals.session.markers.size() > 0) {
            for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                TrackMarkerData data = AppGlobals.session.markers.get(i);
                data.score = 0;
                data.flag = false;
            }
        }
        mLastMarkCheckLength = 0;
        mCurrentTrackLength = 0;
        mServiceState = 2;

        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    /**
     * Leaves recording mode; returns 0 when not recording, else 1. In track mode the band and the
     * monitoring time stay with the track.
     */
    public int stopRecording() {
        if (1 == mServiceState)
            return 0;
        if (2 == mTrackingType) {
            mcurCollectInterval = findCollectInterval(1);
            refreshLocationRequest();
            mStartMonitorTime = 0;
        }
        mCurrentTrackPoints.clear();
        mServiceState = 1;
        return 1;
    }

    /**
     * Starts recording a track (track mode, mTrackingType 1) into the point table rdName of record did
     * (record_tb _id), timed from startTime. The statistics start again, the first fix adds no
     * distance, the slowest interval is requested and the watchdog times from now. Runs on the collect
     * thread after the fixes queued before it, so no fix is split between two tracks.
     */
    public void startTrack(final String rdName, final int did, final long startTime) {
        runOnCollectThread(new Runnable() {
            @Override
            public void run() {
                mAllTrackPoints.clear();
                resetTrackStatistics();
                mTotalTrackTime = 0;
                mPreLastFixedLocation = null;
                mRdName = rdName;
                mDid = did;
                mStartTime = startTime;
                // Monitoring starts at the given start time, so the watchdog's 60 s grace is
                // measured from it.
                mStartMonitorTime = startTime;
                mcurAddCollectIntervalCount = 0;
                mcurDecCollectIntervalCount = 0;
                mcurCollectInterval = findCollectInterval(1);
                mTrackingType = 1;
                refreshLocationRequest();
            }
        });
    }

    /**
     * Zeroes the track's length and altitude statistics (onCreate, startTrack).
     */
    void resetTrackStatistics() {
        mMaxTrackSpeed = 0;
        mCurTrackSpeed = 0;
        mAvgTrackSpeed = 0;
        mCurTrackPace = 0;
        mLastTrackPace = 0;
        mMaxTrackPace = 0;
        mLastPaceLocationTimestamp = 0;
        mLastPaceMarkTrackTime = 0;
        mLastSpeedMarkLength = 0;
        mCurrentAllTrackLength = 0;
        mCurrentTrackDistance = 0;
        mAscentAlt = 0;
        mDescemtAlt = 0;
        mCurTrackAltitide = 0;
        mPreAvgAlt = 0;
        mCurAvgAlt = 0;
        mCurTrackAvgAltCount = 0;
        mCurTrackAltitudeCount = 0;
        // New objects, so references taken before the reset keep the old values.
        mMaxAltPoint = new TrackPoint();
        mMinAltPoint = new TrackPoint();
        mAverageAltPoint = new TrackPoint();
    }

    /**
     * Ends the track recording: back to the idle mode (mTrackingType 2) at the slowest interval, and
     * the summary row of record mRdName is written a last time, timed up to now, with the first and
     * last points as the track's start and end. The statistics, mDid and mMaxAltPoint stay for
     * saveNote. Returns false when no track was being recorded.
     */
    public boolean stopTrack() {
        // A one-element array lets the task report back; it is read after runOnCollectThread
        // returns, so it is true only when the task got past its check within that wait.
        final boolean[] stopped = new boolean[]{false};
        runOnCollectThread(new Runnable() {
            @Override
            public void run() {
                if (1 != mTrackingType)
                    return;
                stopped[0] = true;
                mTrackingType = 2;
                // While recording, the watchdog keeps its start time.
                if (2 != mServiceState)
                    mStartMonitorTime = 0;
                mcurCollectInterval = findCollectInterval(1);
                refreshLocationRequest();
                double lengthK = updateAverageSpeed();
                if (null == mRdName || null == AppGlobals.trackDb)
                    return;
                try {
                    SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
                    ContentValues content = new ContentValues();
                    // Points ordered by _id: the first row gives the start and the last the end;
                    // an empty table gets only the totals.
                    Cursor cursor = db.query(mRdName, new String[]{"lat", "long", "lat_rel", "long_rel"},
                            null, null, null, null, "_id");
                    if (cursor.moveToFirst()) {
                        content.put("slat", cursor.getDouble(0));
                        content.put("slong", cursor.getDouble(1));
                        content.put("slat_rel", cursor.getDouble(2));
                        content.put("slong_rel", cursor.getDouble(3));
                    }
                    if (cursor.moveToLast()) {
                        content.put("elat", cursor.getDouble(0));
                        content.put("elong", cursor.getDouble(1));
                        content.put("elat_rel", cursor.getDouble(2));
                        content.put("elong_rel", cursor.getDouble(3));
                    }
                    cursor.close();
                    putTotals(content, lengthK);
                    db.update("record_tb", content, "rd_name = ?", new String[]{mRdName});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return stopped[0];
    }

    /**
     * Sets the total time since the start and the average speed; returns the track length in km.
     */
    double updateAverageSpeed() {
        // E.g. 3 km in 1800 s gives 6 km/h.
        mTotalTrackTime = (System.currentTimeMillis() - mStartTime) / 1000.0;
        double lengthK = mCurrentAllTrackLength * 0.001f;
        mAvgTrackSpeed = 0;
        if (lengthK > 0 && mTotalTrackTime > 0)
            mAvgTrackSpeed = lengthK / mTotalTrackTime * 3600;
        //平均速度一定不能大于最大速度
        if (mMaxTrackSpeed < mAvgTrackSpeed)
            mMaxTrackSpeed = mAvgTrackSpeed + 0.1;
        return lengthK;
    }

    /**
     * Puts the running totals of the summary row (record_tb) into content; lengthK is the length in km.
     */
    void putTotals(ContentValues content, double lengthK) {
        // end_name gets the end_pos string, and bak_1 the best pace in s/km.
        content.put("end_name", getString(R.string.end_pos));
        content.put("trace_count", mAllTrackPoints.size());
        content.put("distance", lengthK);
        content.put("total_time", mTotalTrackTime);
        content.put("avg_speed", mAvgTrackSpeed);
        content.put("max_speed", mMaxTrackSpeed);
        content.put("min_speed", mAscentAlt);
        content.put("max_alt", mMaxAltPoint.altitude);
        content.put("min_alt", mMinAltPoint.altitude);
        content.put("avg_alt", mAverageAltPoint.altitude);
        content.put("bak_1", mLastTrackPace);
        content.put("bak_2", 0);
    }

    /**
     * Runs the task on the collect thread after what is queued there, and waits for it (at most 2 s);
     * without that thread, or on it, the task runs here.
     */
    public void runOnCollectThread(final Runnable task) {
        // Running inline on the collect thread avoids waiting for a task queued behind the current
        // one, which could not start until this returns.
        if (null == mCollectHandler || Looper.myLooper() == mCollectHandler.getLooper()) {
            task.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // countDown in finally releases the caller even if the task throws.
        boolean posted = mCollectHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        // post fails once the looper is quitting, e.g. after onDestroy; the task then runs on the
        // caller's thread.
        if (!posted) {
            task.run();
            return;
        }
        try {
            // After 2 s the caller goes on while the task may still be queued; an interrupted wait
            // restores the interrupt flag.
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public class ServiceBinder extends Binder {
    }

    public interface ActivityCallback {
    }

    /**
     * Position in degrees as the fix reported it, altitude in meters and time in seconds, as
     * processLocation fills it.
     */
    public static class TrackPoint {
        public double latitude;
        public double longitude;
        public double altitude;
        public double time;

        public TrackPoint() {
            this.latitude = 0;
            this.longitude = 0;
            this.altitude = 0;
            this.time = 0;
        }
    }

    /**
     * One speed band: durationTime is the requested interval in ms and maxSpeed the top speed in
     * hundredths of m/s.
     */
    public static class CollectInterval {
        public int minDistance;
        public int durationTime;
        public int maxSpeed;

        public CollectInterval(int minDistance, int durationTime, int maxSpeed, int minSpeed) {
            this.minDistance = minDistance;
            this.durationTime = durationTime;
            this.maxSpeed = maxSpeed;
        }
    }
}
