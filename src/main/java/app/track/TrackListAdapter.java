/*
 * Each row shows the record time or an import label, the title, a start--->end route, then lines
 * for distance, duration and ascent, speed, pace and altitude. Cells are inflated once and reused
 * through TrackViewHolder. Each bind refreshes holder.position and nextButton.rowIndex, so the
 * listeners created at inflate time act on the current row. Opening a track writes recordName,
 * descId and reloadPending into AppGlobals.session and navigates to the detail destination. It
 * then posts an optional ad request and analytics event to the UI thread. Selection state lives in
 * activity.lastEventIndex and in the fragment's shareButtonFirst.
 */
package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.ShareTrackButton;
import com.nortedex.chenyang.sharetrack.ShareTrackTextViewMulLine;
import com.nortedex.chenyang.sharetrack.TrackFragment;
import com.nortedex.chenyang.sharetrack.VideoPadTextViewStart;
import com.umeng.analytics.MobclickAgent;

import com.google.android.gms.ads.AdRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows for a list of TrackRecordItem tracks. Tapping a row or its next button opens the detail screen
 * for that track. The select buttons mark one row, whose index is kept in activity.lastEventIndex.
 */
public class TrackListAdapter extends BaseAdapter {

    public final android.view.LayoutInflater inflater;

    public MainActivity activity;

    /**
     * Must be assigned before the list asks for rows. getCount reads it without a null check.
     */
    public List<TrackRecordItem> tracks;

    public TrackListAdapter(Context context) {
        inflater = LayoutInflater.from(context);

        // The context must be a MainActivity, or the cast throws. The click handlers reach
        // navHostFragment, navController and adLoader through it.
        activity = (MainActivity) context;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TrackViewHolder holder;
        TrackRecordItem item = tracks.get(position);

        if (view == null) {
            holder = new TrackViewHolder();

            // The row is inflated with no parent, and each view it needs is looked up once and
            // kept in the holder.
            view = inflater.inflate(R.layout.track_row, null);

            holder.timeView = view.findViewById(R.id.track_time);
            holder.titleView = view.findViewById(R.id.track_title);
            holder.selectButton = view.findViewById(R.id.select_btn);
            holder.nextButton = view.findViewById(R.id.next_btn);

            holder.routeInfoView = view.findViewById(R.id.route_info);


            holder.trackLenView = view.findViewById(R.id.track_len_info);
            holder.speedView = view.findViewById(R.id.speed_info);
            holder.speedInfo1View = view.findViewById(R.id.speed_info_1);
            holder.altitudeView = view.findViewById(R.id.altitude_info);

            // The select listener below climbs three parents from the tapped button to reach this
            // root and read the holder back.
            view.setTag(holder);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 获取实际的item索引
                    TrackViewHolder ho = (TrackViewHolder) view.getTag();

                    Fragment navHostFragment = activity.navHostFragment;
                    // Only a TrackFragment as the primary navigation fragment leads anywhere. Any
                    // other fragment, or none, makes the tap do nothing.
                    Fragment fg = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (fg != null && fg instanceof TrackFragment) {
                        // The item is looked up through the fragment's adapter at the holder's
                        // current position.
                        AppGlobals.session.recordName = ((TrackRecordItem) ((TrackFragment) fg).adapter.getItem(ho.position)).recordName;

                        // The record id is looked up by name, so descId follows whatever record
                        // currently has that name.
                        AppGlobals.session.descId = AppGlobals.trackDb.getRecordIdByName(AppGlobals.session.recordName);

                        // reloadPending is set together with recordName and descId, and only then
                        // is navigate called.
                        AppGlobals.session.reloadPending = true;

                        activity.navController.navigate(R.id.action_track_to_track_detail, null, null);

                        // The ad request and analytics event run after navigation has been
                        // requested. Each is guarded by its own flag, and each swallows its own
                        // exceptions.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (AppGlobals.reporterEnabled) {
                                    try {
                                        AdRequest reporter = new AdRequest.Builder().build();
                                        activity.adLoader.loadAd(reporter);
                                    } catch (Exception ex) {
                                    }
                                }

                                // 统计
                                if (AppGlobals.analyticsEnabled) {
                                    try {
                                        Map<String, Object> c = new HashMap<String, Object>();

                                        // The analytics payload carries only the device id, under
                                        // the IDFV key.
                                        c.put("IDFV", AppGlobals.deviceId);

                                        MobclickAgent.onEventObject(activity, "show_track", c);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        });
                    }

                }
            });

            // The next button carries its rowIndex, set on every bind below. The path is the same as
            // a row tap.
            holder.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment navHostFragment = activity.navHostFragment;
                    Fragment fg = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (fg != null && fg instanceof TrackFragment) {
                        // The tapped view is cast to ShareTrackButton, so this listener must only
                        // be attached to that type. rowIndex is the value written during the last
                        // bind.
                        AppGlobals.session.recordName = ((TrackRecordItem) ((TrackFragment) fg).adapter.getItem(((ShareTrackButton) view).rowIndex)).recordName;

                        AppGlobals.session.descId = AppGlobals.trackDb.getRecordIdByName(AppGlobals.session.recordName);

                        AppGlobals.session.reloadPending = true;

                        activity.navController.navigate(R.id.action_track_to_track_detail, null, null);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (AppGlobals.reporterEnabled) {
                                    try {
                                        AdRequest reporter = new AdRequest.Builder().build();
                                        activity.adLoader.loadAd(reporter);
                                    } catch (Exception ex) {
                                    }
                                }

                                // 统计
                                if (AppGlobals.analyticsEnabled) {
                                    try {
                                        Map<String, Object> c = new HashMap<String, Object>();

                                        c.put("IDFV", AppGlobals.deviceId);

                                        MobclickAgent.onEventObject(activity, "show_track", c);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        });
                    }
                }
            });

            // The left and right select areas share one listener with the select button, so all
            // three mark the same row.
            View selectLeftBtn = view.findViewById(R.id.select_btn_left);
            View selectRightBtn = view.findViewById(R.id.select_btn_right);

            View.OnClickListener selectOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This assumes each of the three buttons sits exactly three levels below the
                    // row root. A change in the row layout's nesting would break both the holder
                    // lookup and the findViewById below.
                    TrackViewHolder ho = (TrackViewHolder) ((View) view.getParent().getParent().getParent()).getTag();
                    Fragment navHostFragment = activity.navHostFragment;
                    Fragment fg = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (fg != null && fg instanceof TrackFragment) {
                        // The previously marked button goes back to the normal drawable first. It
                        // may belong to a cell that has since been reused for another row.
                        if (((TrackFragment) fg).shareButtonFirst != null) {
                            ((TrackFragment) fg).shareButtonFirst.setBackgroundResource(R.drawable.p300_select_btn);
                        }

                        // The index is stored so getView can restore the highlight when rows are
                        // rebound.
                        activity.lastEventIndex = ho.position;
                        ((TrackFragment) fg).shareButtonFirst = (ShareTrackButton) ((View) view.getParent().getParent().getParent()).findViewById(R.id.select_btn);
                        ((TrackFragment) fg).shareButtonFirst.setBackgroundResource(R.drawable.p300_select_btn_d);
                    }
                }
            };

            holder.selectButton.setOnClickListener(selectOnClickListener);
            selectLeftBtn.setOnClickListener(selectOnClickListener);
            selectRightBtn.setOnClickListener(selectOnClickListener);
        } else {
            holder = (TrackViewHolder) view.getTag();
        }

        // These are refreshed on every bind, because reused cells keep listeners created for an
        // earlier row.
        holder.position = position;
        holder.nextButton.rowIndex = position;

        // The highlight is worked out again on each bind, so a reused cell does not keep the
        // previous row's look.
        if (position == activity.lastEventIndex) {
            holder.selectButton.setBackgroundResource(R.drawable.p300_select_btn_d);
        } else {
            holder.selectButton.setBackgroundResource(R.drawable.p300_select_btn);
        }

        // The pattern has no explicit locale or time zone, so the device defaults are used.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // recordTime is epoch milliseconds; an imported track shows the import label instead.
        Date apiDate = new Date((long) item.recordTime);
        // Types below TYPE_IMPORTED show the formatted time. All others show the import label
        // string.
        if (item.type < TrackFileData.TYPE_IMPORTED) {
            holder.timeView.setText(sdf.format(apiDate));
        } else {
            holder.timeView.setText(R.string.import_text);
        }

        holder.titleView.setText(item.title);

        String route = String.format(Locale.getDefault(),"%s--->%s", item.startName, item.endName);
        holder.routeInfoView.setText(route);

        // totalTime is taken as whole seconds. For example, 3725 gives 1H:2M:5S.
        long duration = (long)item.totalTime;
        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = duration % 60;

        // Shows the distance in kilometres and the ascent in metres, with the duration between them.
        String trackLen = String.format(Locale.getDefault(),"%s:%.2f%s    %s:%dH:%dM:%dS    %s:%.2f%s",
                view.getResources().getString(R.string.track_distance_text),
                item.distance, view.getResources().getString(R.string.main_text_KM),
                view.getResources().getString(R.string.track_duration_text),
                hours, minutes, seconds,
                view.getResources().getString(R.string.ascent_text),
                item.ascent, view.getResources().getString(R.string.main_text_M));
        holder.trackLenView.setText(trackLen);

        // This empty value is replaced before use. The variable is reused for both speed lines.
        String speed = "";

        // The average and maximum speeds, both in km/h.
        speed = String.format(Locale.getDefault(),"%s    [%s:%.2f%s    %s:%.2f%s]",
                view.getResources().getString(R.string.speed_text),
                view.getResources().getString(R.string.avg_text),
                item.avgSpeed, view.getResources().getString(R.string.main_text_KM_H),
                view.getResources().getString(R.string.max_text),
                item.maxSpeed, view.getResources().getString(R.string.main_text_KM_H));
        holder.speedView.setText(speed);

        long speedSportAvgM = 0;
        long speedSportAvgS = 0;
        String speedSportAvg = "";
        String speedSportMax = "";

        // 3600 divided by km/h gives seconds per km, which is then split into minutes and seconds.
        // For example, 12 km/h gives 300s, shown as 5M:0S. A speed of zero or below skips the
        // division and shows 0M:0S.
        if (item.avgSpeed > 0.0) {
            speedSportAvgM = (long) (3600.0 / item.avgSpeed);
            speedSportAvgS = speedSportAvgM % 60;
            speedSportAvgM = speedSportAvgM / 60;
        }

        // This format call takes no Locale argument, unlike the others, so the default formatting
        // locale applies.
        speedSportAvg = String.format("%dM:%dS/" + view.getResources().getString(R.string.main_text_KM),
                speedSportAvgM, speedSportAvgS);

        long speedSportMaxM = 0;
        long speedSportMaxS = 0;
        // bestPace is already a pace in seconds per km and is only split into minutes and
        // seconds. For example, 250 gives 4M:10S.
        if (item.bestPace > 0.0) {
            speedSportMaxM = (long) (item.bestPace / 60);
            // The remainder is taken on the double and then truncated. For example, 250.7 gives 10
            // seconds.
            speedSportMaxS = (long) (item.bestPace % 60);
        }

        speedSportMax = String.format("%dM:%dS/" + view.getResources().getString(R.string.main_text_KM),
                speedSportMaxM, speedSportMaxS);

        // The combined pace line holds the average pace worked out from speed and the stored best
        // pace.
        speed = String.format(Locale.getDefault(),"%s(%s)    [%s: %s    %s: %s]",
                view.getResources().getString(R.string.speed_text),
                view.getResources().getString(R.string.sport_text),
                view.getResources().getString(R.string.avg_text),
                speedSportAvg,
                view.getResources().getString(R.string.max_text),
                speedSportMax);
        holder.speedInfo1View.setText(speed);

        // Elevation line: the average, maximum and minimum altitudes, in metres.
        String line = String.format(Locale.getDefault(),"%s    [%s:%.1f%s    %s:%.1f%s    %s:%.1f%s]",
                view.getResources().getString(R.string.note_ele_text),
                view.getResources().getString(R.string.avg_text), item.avgAltitude, view.getResources().getString(R.string.main_text_M),
                view.getResources().getString(R.string.max_text), item.maxAltitude, view.getResources().getString(R.string.main_text_M),
                view.getResources().getString(R.string.min_text), item.minAltitude, view.getResources().getString(R.string.main_text_M));
        holder.altitudeView.setText(line);

        return view;
    }

    /**
     * Caches the views of one row. The two ShareTrackButton fields are the ones the click
     * listeners rely on.
     */
    public static class TrackViewHolder {
        public TextView timeView;
        public TextView titleView;
        public ShareTrackButton selectButton;
        public ShareTrackButton nextButton;
        public ShareTrackTextViewMulLine routeInfoView;
        public VideoPadTextViewStart trackLenView;
        public VideoPadTextViewStart speedView;
        public VideoPadTextViewStart speedInfo1View;
        public VideoPadTextViewStart altitudeView;

        /**
         * The row index from the latest bind, read by the row and select listeners.
         */
        public int position;
    }
}
