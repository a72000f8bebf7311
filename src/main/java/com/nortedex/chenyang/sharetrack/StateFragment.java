/*
 * Fragment showing live location and track statistics, with start/stop, note, refresh, settings
 * and log-export controls plus an ad area with a countdown. onCreateView inflates the layout once
 * and caches it in rootView, wiring buttons to listeners owned by MainActivity or by this class.
 * onResume and showRecording set the record-button state and call updateLocationViews, which reads
 * the shared AppGlobals.trackService. onCreate counts launches and requests an ad once the count
 * reaches 2; the ad area is cleared on pause and on destroy. updateAdCountdown drives the enter
 * button from the activity's retryCount, and AppGlobals.viewState.destroyed (0 after inflation, 1
 * after destroy) stops it once the fragment is gone.
 */
package com.nortedex.chenyang.sharetrack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;

import app.track.AppGlobals;
import app.track.RecordTouchListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 展示当前定位状态的界面。
 * 在此界面上可以显示经度/纬度/高度/方向等
 */
public class StateFragment extends Fragment {
    // 要显示的值(Value)与对应的LED指示(ShareTrackButton)
    public VideoPadTextView positionValue;
    /**
     * Each LED is a ShareTrackButton whose background updateLocationViews sets to a blue or a
     * yellow LED drawable.
     */
    public ShareTrackButton positionLed;

    public VideoPadTextView currentAltitudeValue;
    public ShareTrackButton altitudeLed;

    public VideoPadTextView speedValue;
    public ShareTrackButton speedLed;

    public VideoPadTextView maxSpeedValue;
    public VideoPadTextView avgSpeedValue;

    public VideoPadTextView sportsValue;
    public VideoPadTextView maxSportsValue;
    public VideoPadTextView avgSportsValue;

    public VideoPadTextView maxAltitudeValue;
    public VideoPadTextView minAltitudeValue;
    public VideoPadTextView avgAltitudeValue;

    public VideoPadTextView directionValue;
    public ShareTrackButton directionLed;

    public VideoPadTextView horizontalAccuracyValue;
    public ShareTrackButton horizontalAccuracyLed;

    public VideoPadTextView verticalAccuracyValue;

    public VideoPadTextView locateTimeValue;
    public ShareTrackButton locateTimeLed;

    public VideoPadTextView trackTotalValue;
    public ShareTrackButton trackTotalLed;

    public VideoPadTextView accentValue;

    public VideoPadTextView trackLengthValue;
    public ShareTrackButton trackLengthLed;
    public ShareTrackButton accentLed;

    /**
     * startRecordBtn and stateAddNoteBtn change together: stop background with a visible note
     * button while recording, start background with a hidden note button otherwise.
     */
    public ShareTrackButton startRecordBtn;
    public ShareTrackButton stateAddNoteBtn;
    public VideoPadTextViewStart exportLogBtn;
    public View rootView;

    /**
     * Reset to 0 each time the layout is inflated.
     */
    public long lastTouchTime = 0L;

    /**
     * Ad-area views are looked up in onCreateView and stay null before that, which is why the
     * ad-clearing methods check advanceFeatureAdArea and adFrameLayout first.
     */
    public FrameLayout adFrameLayout = null;
    public ViewGroup advanceFeatureAdArea = null;
    public TextView enterBtn = null;
    public TextView exportDesc = null;
    public TextView adDurationText = null;

    /**
     * Enter button: blanks and disables the countdown label, then reuses the countdown label's
     * handler to close the ad area and redraw the status.
     */
    public View.OnClickListener enterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adDurationText.setText(" ");
            adDurationText.setEnabled(false);
            adDurationClickListener.onClick(v);
        }
    };

    /**
     * Closes the ad area, which also sets retryCount to -1. It then asks the activity to redraw
     * the status for the service's current state, unless the fragment has no activity.
     */
    public View.OnClickListener adDurationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearAdArea();
            MainActivity context = (MainActivity) getActivity();
            if (context == null) {
                return;
            }
            context.showStatus(AppGlobals.trackService.mServiceState);
        }
    };

    /**
     * Remove-ad button: a purchase status of 2 for the advance feature turns ads off globally. Any
     * other status shows a dialog whose button only dismisses it. Either way the ad area is
     * cleared and the screen returns to the not-recording look before the status is redrawn.
     */
    public View.OnClickListener removeAdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity context = (MainActivity) getActivity();
            if (context == null) {
                return;
            }
            int iapFeature = AppGlobals.purchaseChecker.getPurchaseStatus("sharetrack.advance.feature");
            if (iapFeature == 2) {
                // 关闭广告
                AppGlobals.adsEnabled = false;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.not_support_text));
                builder.setPositiveButton(getString(R.string.got_it_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //没有反应
                    }
                });
                builder.show();
            }
            clearAdArea();
            startRecordBtn.setBackgroundResource(R.drawable.b100_start_btn_background);
            stateAddNoteBtn.setVisibility(View.INVISIBLE);
            context.showStatus(AppGlobals.trackService.mServiceState);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView != null) {
            // A cached view is returned unchanged, so the lookups and listener wiring below run
            // only on the first inflation after onCreate or onDestroy clears rootView.
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_state, container, false);
        // Marks the view as live; updateAdCountdown returns early while destroyed is above 0.
        AppGlobals.viewState.destroyed = 0;

        // 初始化要显示的值
        positionValue =(VideoPadTextView)rootView.findViewById(R.id.position_value);
        currentAltitudeValue =(VideoPadTextView)rootView.findViewById(R.id.current_altitude_value);
        speedValue =(VideoPadTextView)rootView.findViewById(R.id.speed_value);
        maxSpeedValue =(VideoPadTextView)rootView.findViewById(R.id.max_speed_value);
        avgSpeedValue =(VideoPadTextView)rootView.findViewById(R.id.avg_speed_value);

        sportsValue =(VideoPadTextView)rootView.findViewById(R.id.sports_value);
        maxSportsValue =(VideoPadTextView)rootView.findViewById(R.id.max_sports_value);
        avgSportsValue =(VideoPadTextView)rootView.findViewById(R.id.avg_sports_value);

        maxAltitudeValue =(VideoPadTextView)rootView.findViewById(R.id.max_altitude_value);
        minAltitudeValue =(VideoPadTextView)rootView.findViewById(R.id.min_altitude_value);
        avgAltitudeValue =(VideoPadTextView)rootView.findViewById(R.id.avg_altitude_value);

        directionValue =(VideoPadTextView)rootView.findViewById(R.id.direction_value);
        horizontalAccuracyValue =(VideoPadTextView)rootView.findViewById(R.id.horizontal_accuracy_value);
        verticalAccuracyValue =(VideoPadTextView)rootView.findViewById(R.id.vertical_accuracy_value);
        locateTimeValue =(VideoPadTextView)rootView.findViewById(R.id.locate_time_value);
        trackTotalValue =(VideoPadTextView)rootView.findViewById(R.id.track_total_value);
        accentValue =(VideoPadTextView)rootView.findViewById(R.id.accent_value);
        trackLengthValue =(VideoPadTextView)rootView.findViewById(R.id.track_length_value);

        // 值的LED指示
        positionLed =(ShareTrackButton)rootView.findViewById(R.id.position_led);
        altitudeLed =(ShareTrackButton)rootView.findViewById(R.id.altitude_led);
        speedLed =(ShareTrackButton)rootView.findViewById(R.id.speed_led);

        directionLed =(ShareTrackButton)rootView.findViewById(R.id.direction_led);
        horizontalAccuracyLed =(ShareTrackButton)rootView.findViewById(R.id.horizontal_accuracy_led);
        locateTimeLed =(ShareTrackButton)rootView.findViewById(R.id.locate_time_led);

        trackTotalLed =(ShareTrackButton)rootView.findViewById(R.id.track_total_led);
        trackLengthLed =(ShareTrackButton)rootView.findViewById(R.id.track_length_led);
        accentLed =(ShareTrackButton)rootView.findViewById(R.id.accent_led);

        // 开始/停止按钮，和标注按钮
        startRecordBtn =(ShareTrackButton)rootView.findViewById(R.id.start_record_btn);
        stateAddNoteBtn =(ShareTrackButton)rootView.findViewById(R.id.state_add_note_btn);
        exportLogBtn =(VideoPadTextViewStart)rootView.findViewById(R.id.export_log_btn);
        // The export button is visible when AppGlobals.logLevel is 0 or higher, the same test used
        // before writing the direction log entry in updateLocationViews.
        if (AppGlobals.logLevel >= 0) {
            exportLogBtn.setVisibility(View.VISIBLE);
        } else {
            exportLogBtn.setVisibility(View.INVISIBLE);
        }

        advanceFeatureAdArea = this.rootView.findViewById(R.id.AdvanceFeatureAdArea);
        adFrameLayout = this.rootView.findViewById(R.id.fl_adplaceholder_feature);
        enterBtn = this.rootView.findViewById(R.id.enter_btn);
        adDurationText = this.rootView.findViewById(R.id.ad_duration_text);
        exportDesc = this.rootView.findViewById(R.id.export_desc);
        lastTouchTime = 0L;

        MainActivity context;

        if (rootView != null) {
            context = (MainActivity) getActivity();

            // The start and note handlers belong to MainActivity. If the fragment has no activity
            // at this point, these buttons and the ones below are left without handlers.
            if (context != null) {
                // 设置开始的点击事件
                startRecordBtn.setOnClickListener(context.recordClickListener);
                Button refreshButton = this.rootView.findViewById(R.id.refresh_btn);
                // Refresh gets a touch listener built with this fragment rather than a click
                // listener.
                refreshButton.setOnTouchListener(new RecordTouchListener(this));
                stateAddNoteBtn.setOnClickListener(context.addNoteClickListener);
                TextView setting = this.rootView.findViewById(R.id.user_setting_btn);

                setting.setOnClickListener(settingClickListener);
                exportLogBtn.setOnClickListener(exportLogClickListener);

                // The countdown label, enter button and remove-ad button are all looked up as
                // ShareTrackTextView so one variable can attach each handler in turn.
                ShareTrackTextView dbView = this.rootView.findViewById(R.id.ad_duration_text);
                dbView.setOnClickListener(adDurationClickListener);
                dbView = this.rootView.findViewById(R.id.enter_btn);
                dbView.setOnClickListener(enterClickListener);
                dbView = this.rootView.findViewById(R.id.remove_ad_f_btn);
                dbView.setOnClickListener(removeAdClickListener);
            }
        }
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Tracking type 1 shows the stop background and the note button. Any other value, or no
        // service at all, shows start and hides the note button.
        if (AppGlobals.trackService != null && 1 == AppGlobals.trackService.mTrackingType) {
            startRecordBtn.setBackgroundResource(R.drawable.b100_stop_btn_background);
            stateAddNoteBtn.setVisibility(View.VISIBLE);
        } else {
            startRecordBtn.setBackgroundResource(R.drawable.b100_start_btn_background);
            stateAddNoteBtn.setVisibility(View.INVISIBLE);
        }
        updateLocationViews();
    }

    // 用当前定位和轨迹统计数据刷新界面
    public void updateLocationViews() {
        // Without a service or any location the method returns, leaving the previous values on
        // screen.
        final good4chenyang track = AppGlobals.trackService;
        if (track == null) {
            return;
        }

        // 没有最后位置时使用备用位置
        Location loc = track.mLastFixedLocation;
        if (loc == null) {
            // Uses the service's fallbackLocation when no fixed location exists yet.
            loc = track.fallbackLocation();
        }
        if (loc == null) {
            return;
        }

        // Total length in meters; the recording branch shows it times 0.001 as kilometers.
        double totalDistance = AppGlobals.trackService.mCurrentAllTrackLength;
        double avgSpeed;
        long lastPace, paceLimit, avgPace;

        int statusBarBackground;
        String resStr;
        String currentPostion;
        // positionValue
        if (loc.getLatitude() >= 0) {
            resStr = String.format(Locale.getDefault(), "%.6f%s", loc.getLatitude(), "N");
        } else {
            resStr = String.format(Locale.getDefault(), "%.6f%s", loc.getLatitude(), "S");
        }
        // Each coordinate keeps its sign and gets a hemisphere letter, so -33.5, 151.2 reads
        // -33.500000S/151.200000E, with the decimal mark taken from the default locale.
        currentPostion = resStr + "/";
        if (loc.getLongitude() >= 0) {
            resStr = String.format(Locale.getDefault(), "%.6f%s", loc.getLongitude(), "E");
        } else {
            resStr = String.format(Locale.getDefault(), "%.6f%s", loc.getLongitude(), "W");
        }
        currentPostion = currentPostion + resStr;
        positionValue.setText(currentPostion);
        positionLed.setBackgroundResource(R.drawable.p100_led_blue);

        // Direction is shown only when the fix has a bearing, a speed accuracy and a bearing
        // accuracy below 20 degrees. Otherwise the LED turns yellow, the no-signal text appears,
        // and a level-10 log entry is written when logLevel is 0 or higher.
        if ((!loc.hasBearing()) || (!loc.hasSpeedAccuracy()) || (!loc.hasBearingAccuracy()) || !(loc.getBearingAccuracyDegrees() < 20f)) {
            // 没有可信的方向
            statusBarBackground = R.drawable.p100_led_yellow;
            directionLed.setBackgroundResource(statusBarBackground);
            directionValue.setText(this.getString(R.string.dir_no_signal));

            if (AppGlobals.logLevel >= 0) {
                String fiterDirection = "fiter degrees:s" + "currentLocation.getBearingAccuracyDegrees()=" + loc.getBearingAccuracyDegrees();
                AppGlobals.logDbHelper.writeLog(10, "showLocation", fiterDirection);
            }
        } else {
            // 正北方向=0，按角度区间给出方位
            double bearing = loc.getBearing();
            // Chinese text names the nearest axis and the offset from it, and a bearing within 2
            // degrees of 0, 90, 180, 270 or 360 gives a pure direction. For example, 100 falls in
            // [92,135) and shows 东偏南10.0度, while 300 falls in [272,315) and shows 西偏北30.0度.
            if (AppGlobals.isChinese) {
                if (bearing < 0.0) {
                    currentPostion = this.getString(R.string.dir_no_signal);
                } else if (bearing < 2.0) {
                    currentPostion = "正北";
                } else if (bearing < 45.0) {
                    currentPostion = String.format(Locale.getDefault(), "北偏东%.1f度", bearing);
                } else if (bearing < 88.0) {
                    currentPostion = String.format(Locale.getDefault(), "东偏北%.1f度", 90.0 - bearing);
                } else if (bearing < 92.0) {
                    currentPostion = "正东";
                } else if (bearing < 135.0) {
                    currentPostion = String.format(Locale.getDefault(), "东偏南%.1f度", bearing - 90.0);
                } else if (bearing < 178.0) {
                    currentPostion = String.format(Locale.getDefault(), "南偏东%.1f度", 180.0 - bearing);
                } else if (bearing < 182.0) {
                    currentPostion = "正南";
                } else if (bearing < 225.0) {
                    currentPostion = String.format(Locale.getDefault(), "南偏西%.1f度", bearing - 180.0);
                } else if (bearing < 268.0) {
                    currentPostion = String.format(Locale.getDefault(), "西偏南%.1f度", 270.0 - bearing);
                } else if (bearing < 272.0) {
                    currentPostion = "正西";
                } else if (bearing < 315.0) {
                    currentPostion = String.format(Locale.getDefault(), "西偏北%.1f度", bearing - 270.0);
                } else if (bearing < 358.0) {
                    currentPostion = String.format(Locale.getDefault(), "北偏西%.1f度", 360.0 - bearing);
                } else if (bearing <= 360.0) {
                    currentPostion = "正北";
                } else {
                    currentPostion = this.getString(R.string.dir_no_signal);
                }
            } else {
                // 设置北-东，不考虑旋转方向
                if (bearing < 0.0) {
                    currentPostion = this.getString(R.string.dir_no_signal);
                } else if (bearing < 2.0) {
                    currentPostion = "North";
                } else if (bearing < 88.0) {
                    currentPostion = "Northeast";
                } else if (bearing < 92.0) {
                    currentPostion = "East";
                } else if (bearing < 178.0) {
                    currentPostion = "Southeast";
                } else if (bearing < 182.0) {
                    currentPostion = "South";
                } else if (bearing < 268.0) {
                    currentPostion = "Southwest";
                } else if (bearing < 272.0) {
                    currentPostion = "West";
                } else if (bearing < 358.0) {
                    currentPostion = "Northwest";
                } else if (bearing <= 360.0) {
                    currentPostion = "North";
                } else {
                    currentPostion = this.getString(R.string.dir_no_signal);
                }
            }
            // Both languages end here; in English, 91 gives East and 120 gives Southeast. Values
            // below 0 or above 360 show the no-signal text but still turn the LED blue.
            directionValue.setText(currentPostion);
            directionLed.setBackgroundResource(R.drawable.p100_led_blue);
        }

        // horizontalAccuracyValue
        String currentHorizontalAccuracy = String.format(Locale.getDefault(), "%3.2f%s", loc.getAccuracy(), this.getString(R.string.main_text_M));
        // Both accuracies are displayed, but only the horizontal LED is set.
        horizontalAccuracyValue.setText(currentHorizontalAccuracy);
        // verticalAccuracyValue
        String currentVerticalAccuracyValue = String.format(Locale.getDefault(), "%3.2f%s", loc.getVerticalAccuracyMeters(), this.getString(R.string.main_text_M));
        verticalAccuracyValue.setText(currentVerticalAccuracyValue);
        horizontalAccuracyLed.setBackgroundResource(R.drawable.p100_led_blue);

        //获取时间
        long l = System.currentTimeMillis();
        // The locate-time field shows the clock time of this refresh, not the fix time. l is
        // reused below as the end point for elapsed track time.
        Date date = new Date(l);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //设置格式
        //locateTimeValue
        locateTimeValue.setText(format.format(date)); //转换格式
        locateTimeLed.setBackgroundResource(R.drawable.p100_led_blue);

        // 正在记录轨迹时显示轨迹统计
        if (null != AppGlobals.trackService && 1 == AppGlobals.trackService.mTrackingType) {
            // Recording branch: figures come from the service's running statistics rather than
            // from the single fix.
            trackTotalLed.setBackgroundResource(R.drawable.p100_led_blue);
            trackLengthLed.setBackgroundResource(R.drawable.p100_led_blue);
            accentLed.setBackgroundResource(R.drawable.p100_led_blue);

            // Elapsed seconds split into hours, minutes and seconds, so 3725 s gives 1H:2M:5S with
            // no zero padding.
            long diff = (l - AppGlobals.trackService.mStartTime) / 1000L; //秒
            long hours = (diff / 3600L);
            long minute = (diff % 3600L / 60L);
            long sec = diff % 60L;

            //轨迹总时间
            String currentTrackTotal;

            currentTrackTotal = String.format(Locale.getDefault(), "%dH:%dM:%dS", hours, minute, sec);
            trackTotalValue.setText(currentTrackTotal);
            String distanceStr;
            //运动长度
            distanceStr = String.format("%3.2f" + this.getString(R.string.main_text_KM), totalDistance * 0.001F);
            // 12345 m times 0.001 gives 12.35 followed by the km unit.
            trackLengthValue.setText(distanceStr);

            //爬升
            accentValue.setText(String.format("%2.2f" + this.getString(R.string.main_text_M), AppGlobals.trackService.mAscentAlt));

            //avgSpeedValue
            avgSpeed = AppGlobals.trackService.mAvgTrackSpeed;
            avgSpeedValue.setText(String.format("%3.1f" + this.getString(R.string.main_text_KM_H), avgSpeed));

            // Pace values are split by 60 into minutes and zero-padded seconds, so 335 gives
            // 5M:35S/ plus the km unit. Zero or below shows a blank.
            if (AppGlobals.trackService.mMaxTrackPace > 0) {
                paceLimit = AppGlobals.trackService.mMaxTrackPace;
                avgSportsValue.setText(String.format("%dM:%02dS/" + this.getString(R.string.main_text_KM), (paceLimit / 60), (paceLimit % 60)));
            } else {
                avgSportsValue.setText(" ");
            }

            //maxSpeedValue
            double maxSpeed = AppGlobals.trackService.mMaxTrackSpeed;
            maxSpeedValue.setText(String.format("%3.1f" + this.getString(R.string.main_text_KM_H), maxSpeed));
            if (AppGlobals.trackService.mLastTrackPace > 0) {
                lastPace = AppGlobals.trackService.mLastTrackPace;
                maxSportsValue.setText(String.format("%dM:%02dS/" + this.getString(R.string.main_text_KM), (lastPace / 60), (lastPace % 60)));
            } else {
                maxSportsValue.setText(" ");
            }

            //max_altitude_value min_altitude_value avg_altitude_value
            maxAltitudeValue.setText(String.format(Locale.getDefault(), "%.2f%s", AppGlobals.trackService.mMaxAltPoint.altitude, this.getString(R.string.main_text_M)));
            minAltitudeValue.setText(String.format(Locale.getDefault(), "%.2f%s", AppGlobals.trackService.mMinAltPoint.altitude, this.getString(R.string.main_text_M)));
            avgAltitudeValue.setText(String.format(Locale.getDefault(), "%.2f%s", AppGlobals.trackService.mAverageAltPoint.altitude, this.getString(R.string.main_text_M)));

            // The speed LED is blue only for a positive current track speed.
            if (AppGlobals.trackService.mCurTrackSpeed > 0.0F) {
                speedValue.setText(String.format("%3.1f" + this.getString(R.string.main_text_KM_H), AppGlobals.trackService.mCurTrackSpeed));
                statusBarBackground = R.drawable.p100_led_blue;
            } else {
                speedValue.setText(this.getString(R.string.dir_no_signal));
                statusBarBackground = R.drawable.p100_led_yellow;
            }
            speedLed.setBackgroundResource(statusBarBackground);

            //avgPace
            avgPace = (long) AppGlobals.trackService.mCurTrackPace;
            // Current pace is truncated to whole seconds before it is formatted.
            if (avgPace > 0) {
                sportsValue.setText(String.format("%dM:%02dS/" + this.getString(R.string.main_text_KM), (avgPace / 60), (avgPace % 60)));
            } else {
                sportsValue.setText("  ");
            }

            //currentAltitude
            double prevDisplayAltitude = -10000;
            // -10000 marks the case with no altitude sample yet: with a zero sample count the
            // -9999 test fails, and no-signal is shown with a yellow LED.
            if (AppGlobals.trackService.mCurTrackAltitudeCount > 0) {
                prevDisplayAltitude = AppGlobals.trackService.mPreAvgAlt;
            }

            if (prevDisplayAltitude > -9999) {
                currentAltitudeValue.setText(String.format(Locale.getDefault(), "%.2f%s", prevDisplayAltitude, this.getString(R.string.main_text_M)));
                statusBarBackground = R.drawable.p100_led_blue;
            } else {
                currentAltitudeValue.setText(this.getString(R.string.dir_no_signal));
                statusBarBackground = R.drawable.p100_led_yellow;
            }

        } else {
            // Not recording: track fields show zeros or blanks with yellow LEDs, while speed and
            // altitude come from the fix itself.
            trackTotalLed.setBackgroundResource(R.drawable.p100_led_yellow);
            trackLengthLed.setBackgroundResource(R.drawable.p100_led_yellow);
            accentLed.setBackgroundResource(R.drawable.p100_led_yellow);

            //初始化值
            String resTime = String.format(Locale.getDefault(), "%dH:%dM:%dS", 0, 0, 0);
            trackTotalValue.setText(resTime);
            String currentTrackLength = String.format("%.2f" + this.getString(R.string.main_text_KM), 0.0F);
            trackLengthValue.setText(currentTrackLength);
            String curentAccent = String.format(Locale.getDefault(), "%d", 0);
            accentValue.setText(curentAccent);

            //avgSpeedValue
            avgSpeed = 0;
            avgSpeedValue.setText(String.valueOf((int) avgSpeed));
            avgSportsValue.setText(" ");

            //maxSpeedValue
            maxSpeedValue.setText(String.valueOf(0));
            maxSportsValue.setText(" ");

            //max_altitude_value min_altitude_value avg_altitude_value
            maxAltitudeValue.setText("0");
            minAltitudeValue.setText("0");
            avgAltitudeValue.setText("0");

            sportsValue.setText(" ");

            // 米/秒 换算为 公里/小时
            double speed = loc.getSpeed() * 3600.0 / 1000.0;
            // Fix speed is in m/s, and times 3600 / 1000 gives km/h, so 2.5 m/s shows 9.0. A zero
            // speed shows no-signal.
            if (speed > 0) {
                speedValue.setText(String.format("%3.1f" + this.getString(R.string.main_text_KM_H), speed));
                statusBarBackground = R.drawable.p100_led_blue;
            } else {
                speedValue.setText(this.getString(R.string.dir_no_signal));
                statusBarBackground = R.drawable.p100_led_yellow;
            }
            speedLed.setBackgroundResource(statusBarBackground);

            // 只有垂直精度小于20米时才显示海拔
            if (!loc.hasAltitude() || !loc.hasVerticalAccuracy() || !(loc.getVerticalAccuracyMeters() < 20f)) {
                currentAltitudeValue.setText(this.getString(R.string.dir_no_signal));
                statusBarBackground = R.drawable.p100_led_yellow;
            } else {
                currentAltitudeValue.setText(String.format(Locale.getDefault(), "%.2f%s", loc.getAltitude(), this.getString(R.string.main_text_M)));
                statusBarBackground = R.drawable.p100_led_blue;
            }
        }
        // statusBarBackground holds the choice from whichever altitude check ran last in either
        // branch, so the altitude LED matches the altitude text.
        altitudeLed.setBackgroundResource(statusBarBackground);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
        // Clearing rootView makes the next onCreateView inflate a fresh layout and attach
        // listeners again.
        rootView = null;
        final MainActivity context = (MainActivity) getActivity();
        if (context == null) {
            return;
        }
        // 启动次数达到后，且允许广告时才加载广告
        int launchCount = AppGlobals.launchCount;
        // Below 2 the count is only raised, e.g. 0 to 1, then 1 to 2, and from 2 on ads are
        // requested when showAds allows. This counter lives in AppGlobals.
        if (launchCount >= 2) {
            if (AppGlobals.adsEnabled) {
                // The ad load is posted to the UI thread, and any exception it throws is swallowed
                // so a failed load does not reach the fragment.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AdRequest request = new AdRequest.Builder().build();
                            context.adLoader.loadAd(request);
                        } catch (Exception e) {
                            // 广告加载失败时忽略
                        }
                    }
                });
            }
        } else {
            launchCount++;
            AppGlobals.launchCount = launchCount;
        }
    }

    @Override
    public void onDestroy() {
        MainActivity context = (MainActivity) getActivity();

        // Setting destroyed to 1 stops updateAdCountdown. retryCount gets -1, the same value
        // clearAdArea sets.
        AppGlobals.viewState.destroyed = 1;
        this.removeAdViews();
        context.retryCount = -1;
        if (advanceFeatureAdArea != null) {
            advanceFeatureAdArea.setVisibility(View.GONE);
        }

        // Dropping rootView means a recreated fragment inflates afresh instead of reusing views
        // from this one.
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing removes the ad views and hides the ad area.
        clearAdArea();
        super.onPause();
    }

    public void removeAdViews() {
        if (adFrameLayout != null) {
            // 清除所以界面中已经添加的view
            adFrameLayout.removeAllViews();
        }
    }

    /**
     * Removes ad views and, when the area exists, hides it and sets the activity's retryCount to
     * -1. A positive retryCount is what keeps updateAdCountdown posting messages.
     */
    public void clearAdArea() {
        MainActivity context;

        context = (MainActivity) getActivity();
        removeAdViews();
        if (advanceFeatureAdArea != null) {
            context.retryCount = -1;
            advanceFeatureAdArea.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the same state onResume sets for tracking type 1, then refreshes the values.
     */
    public void showRecording() {
        startRecordBtn.setBackgroundResource(R.drawable.b100_stop_btn_background);
        stateAddNoteBtn.setVisibility(View.VISIBLE);
        updateLocationViews();
    }

    /**
     * Returns unless the ad area exists, is visible and the view is not destroyed. A positive
     * retryCount greys and disables the enter button, shows the count and sends a message with
     * what 7 to the activity's handler. A count of zero or below enables the button in white,
     * blanks the count and shows the saved text.
     */
    public void updateAdCountdown() {
        MainActivity context;

        context = (MainActivity) getActivity();
        if (advanceFeatureAdArea == null) {
            return;
        }

        if (advanceFeatureAdArea.getVisibility() != View.VISIBLE) {
            return;
        }

        if (AppGlobals.viewState.destroyed > 0) {
            return;
        }

        // This class only ever sets retryCount to -1, so any positive count shown here comes from
        // the activity.
        if (context.retryCount > 0) {
            // 倒计时进行中
            enterBtn.setTextColor(context.getColor(R.color.bg_lightgray));
            adDurationText.setText(String.valueOf(context.retryCount));
            enterBtn.setEnabled(false);
            Message msg = new Message();
            msg.what = 7;
            context.handler.sendMessage(msg);
        } else {
            // 倒计时结束
            enterBtn.setTextColor(context.getColor(R.color.bg_white));
            enterBtn.setEnabled(true);
            adDurationText.setText(" ");

            exportDesc.setText(getString(R.string.it_is_saved_text));
        }
    }

    /**
     * 导出并分享日志的按钮
     *
     */
    public View.OnClickListener exportLogClickListener = new ExportLogClickListener(this);

    /**
     * 跳转到详细设置按钮
     *
     */
    public View.OnClickListener settingClickListener = new View.OnClickListener() {
        // Opens SettingActivity from this fragment; the click is ignored while the fragment has no
        // activity.
        @Override
        public void onClick(View v) {
            MainActivity context;

            context = (MainActivity) getActivity();
            if (context == null) {
                return;
            }

            // 跳转到设置界面
            Intent intent = new Intent(context, SettingActivity.class);
            StateFragment.this.startActivity(intent);
        }
    };
}
