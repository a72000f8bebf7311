/*
 * Drives the map screen mostly by redrawing from AppGlobals.mapState, while MainActivity supplies
 * most button handlers, the POI search results and the ad countdown ticks. onResume rebuilds the
 * track polyline, start and end markers and position marker from the tracking service, and replays
 * the one-shot flags needCenter, pendingAddNote and selectStateNav. Marker taps resolve to a note
 * that opens the display panel, and search text goes to searchPoi, which starts an asynchronous
 * query answered in the activity. The shared map view is added to this layout in onCreateView and
 * removed in onDestroy, so the next instance can take it. The ad countdown runs while the
 * activity's retryCount is positive, and pause, destroy and hiding the ad area stop it by setting
 * retryCount to -1.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiSearch;

import app.track.AppUtils;
import app.track.AppGlobals;
import app.track.MediaDisTableUpdater;
import app.track.NoteAdapter;
import app.track.MediaTableUpdater;
import app.track.TrackMarkerData;
import app.track.PoiSearchAdapter;
import app.track.SearchFocusClearListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for the map screen: track overlay, position marker, note panels, POI search and the
 * feature/ad area. Most state lives in the shared AppGlobals.mapState, so it outlives any one
 * instance. It is also AMap's LocationSource, holding the listener the map is fed through.
 */
public class MapFragment extends Fragment
        implements AMap.OnMarkerClickListener, LocationSource {
    /**
     * onCreateView inflates this once and returns it unchanged on later calls while it is set;
     * onCreate and onDestroy reset it to null so the next call inflates and wires a new layout.
     */
    public View rootView = null;
    public Button addNoteButton = null;
    public Button reportVoiceButton = null;
    public Button recordButton = null;
    public EditText searchKeyInput = null;

    /**
     * Holds the shared AppGlobals.mapState.mapView between onCreateView, which adds it, and
     * onDestroy, which removes it.
     */
    public ViewGroup mapArea = null;
    /**
     * Set by activate and cleared by deactivate and onDestroy.
     */
    public OnLocationChangedListener locationListener = null;

    /**
     * Fields of the edit panel, which showEditNoteArea fills either empty for a new note or from
     * the current note.
     */
    public EditText noteTitleInput = null;
    public EditText noteDescInput = null;
    public TextView noteAltInfoText = null;

    /**
     * Fields of the read-only panel, which showDisplayNoteArea fills from
     * AppGlobals.mapState.currentNote.
     */
    public EditText noteTitleInDis = null;
    public EditText noteDescInDis = null;
    public TextView noteAltInfoInDis = null;

    /**
     * 1 means adding a new note and 2 means editing the current one; showEditNoteArea stores its
     * argument here before any check, so the value changes even when the panel is not shown.
     */
    public int mode = 1;
    public ViewGroup editNoteButtonArea;
    public ViewGroup recordVoiceArea;
    public ViewGroup opeRecordArea;
    /**
     * Kept at alpha 0 by onCreateView, so it is invisible but still receives the press-and-hold
     * touches that drive voice recording.
     */
    public Button opeRecordButton;

    public ViewGroup editNoteArea = null;
    public ViewGroup displayNoteArea = null;
    public NoteAdapter primaryNoteSlot = null;
    public NoteAdapter secondaryNoteSlot = null;

    public ViewGroup searchResultArea = null;
    public PoiSearchAdapter poiAdapter = null;
    public GridView searchResultTable = null;

    // 广告相关
    public ViewGroup adAreaGroup;
    /**
     * clearAdPlaceholder removes its child views whenever the ad area is hidden or the fragment is
     * destroyed.
     */
    public FrameLayout adPlaceholderLayout;
    public TextView enterButton;
    public TextView adDurationText;
    public TextView exportDescView;

    public MapFragment() {

    }

    /**
     * Redraws the position marker. A non-null location is used as given. With null, it falls back
     * to the track's current or last saved fix, passed through AppUtils.convertCoordinate first.
     * Returns false when no position can be found or locationMode is negative.
     */
    public boolean updateCurrentMarker(Location location) {
        // Only the null case looks up a fix and converts it; a location passed in is drawn with
        // its coordinates as given.
        if(location == null) {
            if(AppGlobals.locationMode < 0) {
                return false;
            }

            if(AppGlobals.trackService == null) {
                return false;
            }

            good4chenyang track = AppGlobals.trackService;

            // The track's last fixed location is tried first, then whatever fallbackLocation
            // returns, and either one is passed through AppUtils.convertCoordinate before drawing.
            Location loc = track.mLastFixedLocation;
            if(loc == null) {
                loc = track.fallbackLocation();
            }

            if(loc == null) {
                return false;
            }

            LatLng tempLatLng = AppUtils.convertCoordinate(loc.getLatitude(), loc.getLongitude());
            // Copying the fix keeps its bearing and other fields, which the rotation below reads;
            // only latitude and longitude are replaced with the converted values.
            Location tmpAMapLocation = new Location(loc);
            tmpAMapLocation.setLongitude(tempLatLng.longitude);
            tmpAMapLocation.setLatitude(tempLatLng.latitude);
            location = tmpAMapLocation;
        }
        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        // The old marker is removed before a new one is added, so only one position marker stays
        // on the map. The options object in mapState is reused and only moved, so its icon is set
        // once, on first use.
        if(AppGlobals.mapState.currentMarker != null) {
            AppGlobals.mapState.currentMarker.remove();
        }

        if(AppGlobals.mapState.currentMarkerOptions != null) {
            AppGlobals.mapState.currentMarkerOptions.position(loc);
        } else {
            AppGlobals.mapState.currentMarkerOptions = new MarkerOptions();
            AppGlobals.mapState.currentMarkerOptions.position(loc);
            AppGlobals.mapState.currentMarkerOptions.draggable(false);
            AppGlobals.mapState.currentMarkerOptions.icon(BitmapDescriptorFactory
                    .fromResource(R.mipmap.location_icon_g));
        }

        AppGlobals.mapState.currentMarker = AppGlobals.mapState.aMap.addMarker(AppGlobals.mapState.currentMarkerOptions);
        // The marker is turned by 360 minus the bearing: a bearing of 90 gives 270, and a bearing
        // of 0 gives 360, which is a full turn.
        float rotate = 360 - location.getBearing();
        AppGlobals.mapState.currentMarker.setRotateAngle(rotate);
        return true;
    }

    /**
     * Starts an AMap POI search for key and returns at once; results and errors from the search
     * reach MainActivity, which is set as its listener. The reference point is the track's last
     * fix when the tracking service exists and has one, and the map camera's target otherwise.
     * When neither is available, the method returns before showing progress or searching.
     */
    public void searchPoi(String key) {
        LatLng curPos = null;
        if(AppGlobals.trackService == null) {
            if(AppGlobals.mapState.mapView.getMap().getCameraPosition() == null ||
                    AppGlobals.mapState.mapView.getMap().getCameraPosition().target == null) {
                return;
            }

            curPos = new LatLng(AppGlobals.mapState.mapView.getMap().getCameraPosition().target.latitude,
                    AppGlobals.mapState.mapView.getMap().getCameraPosition().target.longitude);
        } else {
            Location loc = AppGlobals.trackService.mLastFixedLocation;
            if(loc != null) {
                curPos = new LatLng(loc.getLatitude(), loc.getLongitude());
            } else {
                if(AppGlobals.mapState.mapView.getMap().getCameraPosition() == null ||
                        AppGlobals.mapState.mapView.getMap().getCameraPosition().target == null) {
                    return;
                }

                curPos = new LatLng(AppGlobals.mapState.mapView.getMap().getCameraPosition().target.latitude,
                        AppGlobals.mapState.mapView.getMap().getCameraPosition().target.longitude);
            }
        }

        // Progress is shown before the query is built, so each AMapException branch below calls
        // act.updateProgress to take it down again.
        MainActivity act = (MainActivity) this.getActivity();
        act.showProgress(getString(R.string.it_is_searching_text));

        // Both point sources go through AppUtils.convertCoordinate, and the query and
        // mapState.searchLatitude and searchLongitude hold the converted values.
        LatLng wgs84 = AppUtils.convertCoordinate(curPos.latitude, curPos.longitude);
        double lat = wgs84.latitude;
        double lng = wgs84.longitude;

        // Unless both converted values are above -400, the search runs with no center and no
        // bound; NaN also lands here, because every comparison with NaN is false.
        if(!(lat > -400 && lng > -400)) {
            // the lat lng is invalid, search without a bound
            AppGlobals.mapState.poiQuery = new PoiSearch.Query(key, "", "");
            AppGlobals.mapState.poiQuery.setPageSize(10);
            AppGlobals.mapState.poiQuery.setCityLimit(true);
            AppGlobals.mapState.poiQuery.setPageNum(0);
            AppGlobals.mapState.searchLatitude = lat;
            AppGlobals.mapState.searchLongitude = lng;
            try {
                // Building PoiSearch can throw AMapException; the catch hides progress and shows
                // the exception's message in an alert whose only button just closes it.
                PoiSearch poiSearch = new PoiSearch(act, AppGlobals.mapState.poiQuery);
                poiSearch.setOnPoiSearchListener(act);
                poiSearch.searchPOIAsyn();// 异步搜索
            } catch (AMapException e) {
                act.updateProgress();
                String err_msg = e.getLocalizedMessage();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                // 设置Content来显示一个信息
                alertDialogBuilder.setMessage(err_msg);
                // 设置一个PositiveButton
                alertDialogBuilder.setPositiveButton(getString(R.string.got_it_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // 显示AlertDialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            // The bound is a box reaching one degree each way from the center, clamped near the
            // poles: lat 89.5 gives a top edge of 90.5, which is replaced by 89.99.
            double left_down_lat = lat - 1.0;
            if(left_down_lat < -90) {
                left_down_lat = -89.99f;
            }

            double right_up_lat = lat + 1.0;
            if(right_up_lat > 90) {
                right_up_lat = 89.99f;
            }

            // Longitude edges wrap around instead of clamping: lng 179.6 gives a left edge of
            // 178.6 and a right edge of 180.6 - 360 = -179.4.
            double left_down_lon = lng - 1.0;
            if(left_down_lon < -180) {
                left_down_lon += 360;
            }

            double right_up_lon = lng + 1.0;
            if(right_up_lon > 180) {
                right_up_lon -= 360;
            }

            AppGlobals.mapState.poiQuery = new PoiSearch.Query(key, "", "");
            // Unlike the unbounded branch, this query has a center point and sets no city limit.
            AppGlobals.mapState.poiQuery.setLocation(new LatLonPoint(lat, lng));// 设置中心点
            AppGlobals.mapState.poiQuery.setPageSize(10);// 设置每页最多返回多少条poiItem
            AppGlobals.mapState.poiQuery.setPageNum(0);// 设置当前页
            AppGlobals.mapState.searchLatitude = lat;
            AppGlobals.mapState.searchLongitude = lng;
            try {
                PoiSearch poiSearch = new PoiSearch(act, AppGlobals.mapState.poiQuery);
                // 设置搜索区域为中心点周围各一度的矩形范围
                poiSearch.setBound(new PoiSearch.SearchBound(
                        new LatLonPoint(left_down_lat, left_down_lon),
                        new LatLonPoint(right_up_lat, right_up_lon)));

                poiSearch.setOnPoiSearchListener(act);// 设置数据返回监听器
                poiSearch.searchPOIAsyn();// 异步搜索
            } catch (AMapException e) {
                act.updateProgress();
                String err_msg = e.getLocalizedMessage();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                // 设置Content来显示一个信息
                alertDialogBuilder.setMessage(err_msg);
                // 设置一个PositiveButton
                alertDialogBuilder.setPositiveButton(getString(R.string.got_it_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // 显示AlertDialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Fills the read-only note panel from AppGlobals.mapState.currentNote and shows it;
     * onMarkerClick calls it after picking the note. When the panel is not inflated or there is no
     * current note, the method only logs, or returns, without showing anything.
     */
    public void showDisplayNoteArea() {
        if(AppGlobals.logLevel >= 0) {
            AppGlobals.logDbHelper.writeLog(10, "showDisNoteArea", "showDisNoteArea start");
        }
        if(displayNoteArea != null) {
            MainActivity act = (MainActivity) this.getActivity();
            if(AppGlobals.mapState.currentNote == null) {
                return;
            }

            noteTitleInDis.setText(AppGlobals.mapState.currentNote.name);
            noteDescInDis.setText(AppGlobals.mapState.currentNote.description);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // noteTime holds seconds and is scaled to milliseconds; the cast truncates, so 12.3456
            // s becomes 12345 ms.
            Date date = new Date((long) (AppGlobals.mapState.currentNote.noteTime * 1000));
            String dateinfo = formatter.format(date);
            // Altitude prints with two decimals, so 123.456 becomes 123.46. The meter label, six
            // spaces, the time label and the formatted time follow it.
            String altinfo = String.format(Locale.getDefault(), "%s:%.2f%s%s%s:%s", getString(R.string.note_ele_text),
                    AppGlobals.mapState.currentNote.altitude, getString(R.string.main_text_M), "      ",
                    getString(R.string.note_time_text),
                    dateinfo);
            noteAltInfoInDis.setText(altinfo);

            MainActivity mainActivity = (MainActivity) this.getActivity();
            // runOnUiThread runs the updater at once when the caller is already on the UI thread,
            // which is the case for marker clicks, so the media table is filled before the panel
            // becomes visible.
            mainActivity.runOnUiThread(new MediaDisTableUpdater(this, mainActivity));

            displayNoteArea.setVisibility(View.VISIBLE);
            // Records in shared state that the note panel is now open.
            AppGlobals.mapState.noteAreaHidden = false;
        } else {
            if(AppGlobals.logLevel >= 0) {
                AppGlobals.logDbHelper.writeLog(100, "showDisNoteArea", "disNoteArea=null");
            }
            return;
        }

        if(AppGlobals.logLevel >= 0) {
            AppGlobals.logDbHelper.writeLog(10, "showDisNoteArea", "showDisNoteArea finished");
        }

        return;
    }

    /**
     * Opens the edit panel in mode 1 for a new note or mode 2 for the current note. Any other mode
     * leaves the fields as they were, but still runs the media table updater and shows the panel.
     */
    public void showEditNoteArea(int mode) {
        if(editNoteArea != null) {
            this.mode = mode;
            MainActivity act = (MainActivity) this.getActivity();
            if (1 == this.mode) {
                // add note
                if(AppGlobals.mapState.newNote == null) {
                    return;
                } else {
                    AppGlobals.mapState.currentNote = AppGlobals.mapState.newNote;
                    AppGlobals.mapState.newNote = null;
                }

                // A new note starts with an empty title and description; only the altitude and
                // time line comes from the note itself.
                noteTitleInput.setText("");
                noteDescInput.setText("");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date((long) (AppGlobals.mapState.currentNote.noteTime * 1000));
                String dateinfo = formatter.format(date);
                String altinfo = String.format(Locale.getDefault(), "%s:%.2f%s%s%s:%s", getString(R.string.note_ele_text),
                        AppGlobals.mapState.currentNote.altitude, getString(R.string.main_text_M), "      ",
                        getString(R.string.note_time_text),
                        dateinfo);
                noteAltInfoText.setText(altinfo);
            } else if (2 == this.mode) {
                // edit note
                if(AppGlobals.mapState.currentNote == null) {
                    return;
                }

                // Editing preloads the stored name and description so the user changes them in
                // place.
                noteTitleInput.setText(AppGlobals.mapState.currentNote.name);
                noteDescInput.setText(AppGlobals.mapState.currentNote.description);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date((long) (AppGlobals.mapState.currentNote.noteTime * 1000));
                String dateinfo = formatter.format(date);
                String altinfo = String.format(Locale.getDefault(), "%s:%.2f%s%s%s:%s", getString(R.string.note_ele_text),
                        AppGlobals.mapState.currentNote.altitude, getString(R.string.main_text_M), "      ",
                        getString(R.string.note_time_text),
                        dateinfo);
                noteAltInfoText.setText(altinfo);
            }

            MainActivity mainActivity = (MainActivity) this.getActivity();
            // MediaTableUpdater gets this fragment and the activity, and runs before the panel is
            // made visible.
            mainActivity.runOnUiThread(new MediaTableUpdater(this, mainActivity));
            editNoteArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the recording controls. The voice button background reflects whether
     * reportVoice is positive.
     */
    public void updateRecordButtons() {
        // The stop background marks recording as in progress. onResume and removeAdClickListener
        // set the plain record background and hide these two buttons for the opposite state.
        recordButton.setBackgroundResource(R.drawable.b600_map_stop_record_background);
        this.addNoteButton.setVisibility(View.VISIBLE);
        this.reportVoiceButton.setVisibility(View.VISIBLE);

        if(AppGlobals.mapState.reportVoice > 0) {
            reportVoiceButton.setBackgroundResource(R.drawable.b600_report_background);
        } else {
            reportVoiceButton.setBackgroundResource(R.drawable.b600_remove_report_background);
        }
    }

    /**
     * Redraws the whole track from the tracking service's point list on every call. With two or
     * more points it draws a red polyline 10 wide and puts the start marker on the first point;
     * with at least one point it puts the end marker on the last. Nothing happens unless the
     * service exists and its tracking type is 1.
     */
    public void updateTrackOverlay() {
        if(AppGlobals.trackService == null) {
            return;
        }

        if(1 != AppGlobals.trackService.mTrackingType) {
            return;
        }

        List<LatLng> latLngList = AppGlobals.trackService.mAllTrackPoints;
        if(latLngList.size() >= 2) {
            // The old polyline is removed and a new one is built from the full list each time, so
            // the work grows with the length of the track.
            if(AppGlobals.mapState.trackLine != null) {
                AppGlobals.mapState.trackLine.remove();
            }

            PolylineOptions ooPolyline = new PolylineOptions();
            ooPolyline.addAll(latLngList);
            AppGlobals.mapState.trackLine = AppGlobals.mapState.aMap.addPolyline(ooPolyline);
            AppGlobals.mapState.trackLine.setColor(Color.RED);
            AppGlobals.mapState.trackLine.setWidth(10);
            AppGlobals.mapState.trackLine.setVisible(true);
        } else {
            if(AppGlobals.mapState.trackLine != null) {
                AppGlobals.mapState.trackLine.remove();
            }
        }

        // With an empty list the old polyline is gone, while the start and end markers stay where
        // they were.
        if(latLngList.size() < 1) {
            return;
        }

        // A track with a single point gets only the end marker, so start and end never sit on the
        // same lone point.
        if(latLngList.size() >= 2) {
            // start marker
            if(AppGlobals.mapState.startMarkerOptions != null) {
                AppGlobals.mapState.startMarkerOptions.position(latLngList.get(0));
            } else {
                AppGlobals.mapState.startMarkerOptions = new MarkerOptions();
                AppGlobals.mapState.startMarkerOptions.position(latLngList.get(0));
                // The start_pos snippet stays until onMarkerClick has it reverse-geocoded.
                AppGlobals.mapState.startMarkerOptions.title(getString(R.string.start_pos)).snippet(getString(R.string.start_pos));
                AppGlobals.mapState.startMarkerOptions.draggable(false);
                AppGlobals.mapState.startMarkerOptions.icon(BitmapDescriptorFactory
                        .fromResource(R.mipmap.start));
            }

            if(AppGlobals.mapState.startMarker != null) {
                AppGlobals.mapState.startMarker.remove();
            }
            AppGlobals.mapState.startMarker = AppGlobals.mapState.aMap.addMarker(AppGlobals.mapState.startMarkerOptions);
        }

        // end marker
        if(AppGlobals.mapState.endMarkerOptions != null) {
            // Title, snippet and icon are set only when the options are first created; later calls
            // just move the position.
            AppGlobals.mapState.endMarkerOptions.position(latLngList.get(latLngList.size() - 1));
        } else {
            AppGlobals.mapState.endMarkerOptions = new MarkerOptions();

            AppGlobals.mapState.endMarkerOptions.position(latLngList.get(latLngList.size() - 1));
            AppGlobals.mapState.endMarkerOptions.title(getString(R.string.end_pos)).snippet(getString(R.string.end_pos));
            AppGlobals.mapState.endMarkerOptions.draggable(false);
            AppGlobals.mapState.endMarkerOptions.icon(BitmapDescriptorFactory
                    .fromResource(R.mipmap.navi_locate_icon));
        }

        if(AppGlobals.mapState.endMarker != null) {
            AppGlobals.mapState.endMarker.remove();
        }

        AppGlobals.mapState.endMarker = AppGlobals.mapState.aMap.addMarker(AppGlobals.mapState.endMarkerOptions);
        // The end marker follows the same 360-minus-bearing rule as the position marker and stays
        // unturned when there is no fix.
        float rotate = 0;
        if(AppGlobals.trackService.mLastFixedLocation != null) {
            rotate = 360 - AppGlobals.trackService.mLastFixedLocation.getBearing();
        }
        AppGlobals.mapState.endMarker.setRotateAngle(rotate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the cached view makes the next onCreateView inflate and wire a new layout.
        rootView = null;
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Inflates the layout once and connects the views. Map type, zoom, note, record and media
     * buttons get listeners owned by MainActivity, while the search and ad buttons get this
     * fragment's listeners, and the AMap reports marker clicks here. While rootView is set, later
     * calls return it unchanged.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        MainActivity act = (MainActivity) this.getActivity();
        // The flag is reset before the early return, so even a cached view clears the destroyed
        // flag that updateAdCountdown checks.
        AppGlobals.mapState.destroyed = 0;

        if(rootView != null) {
            return rootView;
        }

        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        addNoteButton = rootView.findViewById(R.id.add_note_button);
        reportVoiceButton = rootView.findViewById(R.id.report_voice_button);
        Button locateButton = rootView.findViewById(R.id.locate_button);
        recordButton = rootView.findViewById(R.id.map_record_button);
        Button mapButton = rootView.findViewById(R.id.map_button);
        mapButton.setOnClickListener(act.mapTypeListener);

        Button sButton = rootView.findViewById(R.id.small_button);
        sButton.setOnClickListener(act.zoomOutListener);

        Button bButton = rootView.findViewById(R.id.big_button);
        bButton.setOnClickListener(act.zoomInListener);

        addNoteButton.setOnClickListener(act.addNoteClickListener);
        recordButton.setOnClickListener(act.recordClickListener);
        reportVoiceButton.setOnClickListener(act.reportVoiceClickListener);

        VideoPadTextView cancelButtonInEdit = rootView.findViewById(R.id.cancel_button_in_edit_note_area);
        cancelButtonInEdit.setOnClickListener(act.hideEditPanelClickListener);

        VideoPadTextView okButtonInEdit = rootView.findViewById(R.id.ok_button_in_edit_note_area);
        okButtonInEdit.setOnClickListener(act.saveNoteClickListener);

        VideoPadTextView cancelButtonInDis = rootView.findViewById(R.id.cancel_button_in_dis_note_area);
        cancelButtonInDis.setOnClickListener(act.playPauseClickListener);

        VideoPadTextView okButtonInDis = rootView.findViewById(R.id.ok_button_in_dis_note_area);
        okButtonInDis.setOnClickListener(act.stopClickListener);

        Button editNoteBtn = rootView.findViewById(R.id.edit_note_btn);
        editNoteBtn.setOnClickListener(act.restartClickListener);

        Button delNoteBtn = rootView.findViewById(R.id.del_note_btn);
        delNoteBtn.setOnClickListener(act.deleteClickListener);

        Button pickPhotoBtn = rootView.findViewById(R.id.pick_photo_btn);
        pickPhotoBtn.setOnClickListener(act.albumPhotoClickListener);

        Button takePhotoBtn = rootView.findViewById(R.id.take_photo_btn);
        takePhotoBtn.setOnClickListener(act.photoCaptureClickListener);

        Button pickVideoBtn = rootView.findViewById(R.id.pick_video_btn);
        pickVideoBtn.setOnClickListener(act.albumVideoClickListener);

        Button takeVideoBtn = rootView.findViewById(R.id.take_video_btn);
        takeVideoBtn.setOnClickListener(act.videoCaptureClickListener);

        Button recordVoiceBtn = rootView.findViewById(R.id.record_voice_btn);
        recordVoiceBtn.setOnClickListener(act.panelOneListener);

        VideoPadTextView doneBtn = rootView.findViewById(R.id.finished_btn);
        doneBtn.setOnClickListener(act.panelTwoListener);

        locateButton.setOnClickListener(act.locateListener);
        searchResultArea = rootView.findViewById(R.id.search_result_area);
        searchResultTable = rootView.findViewById(R.id.search_result_table);

        editNoteArea = rootView.findViewById(R.id.edit_note_area);
        displayNoteArea = rootView.findViewById(R.id.display_note_area);
        mapArea = rootView.findViewById(R.id.map_area);
        recordVoiceArea = rootView.findViewById(R.id.record_voice_area);

        opeRecordArea = rootView.findViewById(R.id.ope_record_area);
        // Green is the idle color; the touch listener turns the area red while the button is held
        // and back to green on release.
        opeRecordArea.setBackgroundColor(act.getColor(R.color.colorGreen));

        opeRecordButton = rootView.findViewById(R.id.ope_record_btn);
        opeRecordButton.setAlpha(0.0f);
        opeRecordButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                if (null == event) {
                    return false;
                }

                // Only DOWN and UP (or CANCEL, which ends like UP) act; other actions are ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The press time is kept on the activity so the release branch can measure how
                    // long the button was held.
                    act.startTime = System.currentTimeMillis();
                    opeRecordArea.setBackgroundColor(act.getColor(R.color.colorRed));
                    act.startVoiceRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // keep the recording at least one second long
                    long time = System.currentTimeMillis() - act.startTime;
                    // A release after 300 ms sleeps for 700 ms before the voice item is added,
                    // while a hold of 1000 ms or more adds it at once.
                    if(time < 1000) {
                        try {
                            Thread.sleep(1000 - time);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    opeRecordArea.setBackgroundColor(act.getColor(R.color.colorGreen));
                    // The fragment views are refreshed only when the activity reports that a voice
                    // item was added.
                    if(act.addVoiceRecordItem()) {
                        act.refreshFragmentViews();
                    }
                }

                // Returning false leaves each event to the button's own handling; as a clickable
                // view it keeps receiving the gesture through UP or CANCEL.
                return false;
            }
        });

        editNoteButtonArea = rootView.findViewById(R.id.button_area_in_edit_note_area);
        noteTitleInDis = rootView.findViewById(R.id.note_title_value_in_dis);
        noteDescInDis = rootView.findViewById(R.id.note_desc_value_in_dis);
        noteAltInfoInDis = rootView.findViewById(R.id.note_alt_info_value_in_dis);

        noteTitleInput = rootView.findViewById(R.id.note_title_value);
        noteDescInput = rootView.findViewById(R.id.note_desc_value);
        noteAltInfoText = rootView.findViewById(R.id.note_alt_info_value);

        searchKeyInput = rootView.findViewById(R.id.search_key_value);
        searchKeyInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action or an Enter key event goes on; any other
                // action returns false so the field keeps its normal editing behavior.
                if ((actionId != EditorInfo.IME_ACTION_SEARCH)
                        && ((event == null) || (event
                        .getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
                    // still typing
                    return false;
                }

                // An empty key is refused in place with an error on the field, and returning true
                // consumes the action, so no search starts.
                if (TextUtils.isEmpty(searchKeyInput.getText())) {
                    searchKeyInput.requestFocus();
                    searchKeyInput.setError("the search key is empt");
                    return true;
                }

                searchKeyInput.clearFocus();

                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is toggled off only when the window's soft input mode is not
                // exactly SOFT_INPUT_STATE_HIDDEN.
                if (imm != null && act.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);// 强制隐藏键盘
                }

                searchPoi(searchKeyInput.getText().toString());
                return true;
            }
        });

        // The map view lives in AppGlobals.mapState and outlives this fragment. Android allows a
        // view only one parent, so onDestroy must remove it before another instance reaches this
        // line.
        mapArea.addView(AppGlobals.mapState.mapView);

        // Clicks on every AMap marker come to onMarkerClick. AMap's own zoom controls are hidden
        // because the layout's zoom buttons drive zooming, and when locationMode is positive the
        // built-in location button and layer are switched off.
        if (AppGlobals.mapState.aMap != null) {
            AppGlobals.mapState.aMap.setOnMarkerClickListener(this);
            AppGlobals.mapState.aMap.getUiSettings().setScaleControlsEnabled(true);
            AppGlobals.mapState.aMap.getUiSettings().setAllGesturesEnabled(true);
            AppGlobals.mapState.aMap.getUiSettings().setZoomPosition(1);
            AppGlobals.mapState.aMap.getUiSettings().setCompassEnabled(true);
            AppGlobals.mapState.aMap.getUiSettings().setZoomControlsEnabled(false);
            if(AppGlobals.locationMode > 0) {
                AppGlobals.mapState.aMap.getUiSettings().setMyLocationButtonEnabled(false);
                AppGlobals.mapState.aMap.setMyLocationEnabled(false);
            }
        }

        // 广告相关
        adAreaGroup = rootView.findViewById(R.id.AdvanceFeatureAdArea);
        adPlaceholderLayout = rootView.findViewById(R.id.fl_adplaceholder_feature);
        enterButton = rootView.findViewById(R.id.enter_btn);
        adDurationText = rootView.findViewById(R.id.ad_duration_text);
        exportDescView = rootView.findViewById(R.id.export_desc);

        // 广告相关 end

        if(null != rootView){
            // 添加 搜索相关点击事件
            Button searchButton = rootView.findViewById(R.id.search_btn);
            searchButton.setOnClickListener(searchClickListener);

            Button b = rootView.findViewById(R.id.search_back_btn);
            b.setOnClickListener(searchBackClickListener);

            // Taps on the edit panel itself go to SearchFocusClearListener, which is given this
            // fragment.
            editNoteArea.setOnClickListener(new SearchFocusClearListener(this));

            ShareTrackTextView timerText = rootView.findViewById(R.id.ad_duration_text);
            // The countdown text and the enter button both lead to adClickListener; the enter path
            // first blanks and disables the countdown text.
            timerText.setOnClickListener(adClickListener);

            ShareTrackTextView enterTextBtn = rootView.findViewById(R.id.enter_btn);
            enterTextBtn.setOnClickListener(enterClickListener);

            ShareTrackTextView removeAdFBtn = rootView.findViewById(R.id.remove_ad_f_btn);
            removeAdFBtn.setOnClickListener(removeAdClickListener);
        }

        return rootView;
    }

    /**
     * Runs the same search as the keyboard action, but an empty key gets a dialog instead of a
     * field error, and a fragment with no activity returns at once.
     */
    public View.OnClickListener searchClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            final MainActivity act = (MainActivity) MapFragment.this.getActivity();
            if(act == null) {
                return;
            }

            if(searchKeyInput.getText() == null ||
                    searchKeyInput.getText().length() <= 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                // 设置Content来显示一个信息
                alertDialogBuilder.setMessage(getString(R.string.please_input_text));
                // 设置一个PositiveButton
                alertDialogBuilder.setPositiveButton(getString(R.string.got_it_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // 显示AlertDialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                return;
            }

            searchPoi(searchKeyInput.getText().toString());
        }
    };

    public View.OnClickListener searchBackClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            searchResultArea.setVisibility(View.GONE);
        }
    };

    public View.OnClickListener adClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Hiding the ad area also sets the activity's retryCount to -1, which stops the
            // countdown before the tracking service, possibly null, is handed to
            // runAdvanceFeature.
            hideAdFeature();
            MainActivity act = (MainActivity) MapFragment.this.getActivity();
            if(act == null) {
                return;
            }

            act.runAdvanceFeature(AppGlobals.trackService);
        }
    };

    public View.OnClickListener enterClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Blanking and disabling the countdown text keeps it from being tapped again before
            // the shared ad click path runs with the same view.
            adDurationText.setText(" ");
            adDurationText.setEnabled(false);
            adClickListener.onClick(v);
        }
    };

    public View.OnClickListener removeAdClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            MainActivity act = (MainActivity) MapFragment.this.getActivity();
            if(act == null) {
                return;
            }

            // Only purchase status 2 for that product key turns off AppGlobals.adsEnabled; any
            // other status shows the not-supported message, and both cases then continue below.
            if(AppGlobals.purchaseChecker.getPurchaseStatus("sharetrack.advance.feature") != 2) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                alertDialogBuilder.setMessage(getString(R.string.not_support_text));
                alertDialogBuilder.setPositiveButton(getString(R.string.got_it_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialogBuilder.show();
            } else {
                AppGlobals.adsEnabled = false;
            }

            // Either way, the ad area is hidden, the record button and its two companions go back
            // to the not-recording look, and the advanced feature runs.
            hideAdFeature();
            recordButton.setBackgroundResource(R.drawable.b600_map_record_background);
            addNoteButton.setVisibility(View.INVISIBLE);
            reportVoiceButton.setVisibility(View.INVISIBLE);
            act.runAdvanceFeature(AppGlobals.trackService);
        }
    };

    public void clearAdPlaceholder() {
        // Does nothing until onCreateView has found the placeholder.
        if (adPlaceholderLayout != null) {
            adPlaceholderLayout.removeAllViews();
        }
    }

    public void hideAdFeature() {
        MainActivity act = (MainActivity) this.getActivity();
        clearAdPlaceholder();
        // retryCount is set to -1 only when the ad area exists; at -1, updateAdCountdown stops
        // sending its message.
        if(adAreaGroup != null) {
            act.retryCount = -1;
            adAreaGroup.setVisibility(View.GONE);
        }
    }

    // 等待时间计时
    public void updateAdCountdown() {
        // Each call, while the ad area is visible and the fragment is not destroyed, either shows
        // the remaining count or ends the wait. With a positive count it disables the enter button
        // and sends message 7 to the activity's handler. Once retryCount is 0 or below, it enables
        // enter and shows the saved text. This method reads retryCount but never changes it.
        MainActivity act = (MainActivity) this.getActivity();
        if (adAreaGroup == null) {
            return;
        }
        if (adAreaGroup.getVisibility() != View.VISIBLE) {
            return;
        }
        if (AppGlobals.mapState.destroyed > 0) {
            return;
        }
        if (act.retryCount > 0) {
            enterButton.setTextColor(act.getColor(R.color.bg_lightgray));
            // With retryCount 3 the text reads 3, and enter stays gray and disabled until a later
            // call sees 0 or less.
            adDurationText.setText(String.valueOf(act.retryCount));
            enterButton.setEnabled(false);
            Message msg = new Message();
            msg.what = 7;
            act.handler.sendMessage(msg);
        } else {
            enterButton.setTextColor(act.getColor(R.color.bg_white));
            enterButton.setEnabled(true);
            adDurationText.setText(" ");
            exportDescView.setText(getString(R.string.it_is_saved_text));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // AMap's MapView needs the host's lifecycle calls forwarded, so resume is passed on before
        // anything is drawn.
        if(AppGlobals.mapState.mapView != null) {
            AppGlobals.mapState.mapView.onResume();
        }

        // needCenter, pendingAddNote and selectStateNav are each cleared before their action runs,
        // so each fires only once per request.
        if(AppGlobals.mapState.needCenter) {
            AppGlobals.mapState.needCenter = false;
            MainActivity act = (MainActivity) this.getActivity();
            if(act != null) {
                act.centerOnLocation();
            }
        }

        // Without an active type-1 track, the record button shows its idle look and the note and
        // voice buttons are hidden; otherwise the track overlay and recording buttons are redrawn.
        if(AppGlobals.trackService == null || 1 != AppGlobals.trackService.mTrackingType) {
            recordButton.setBackgroundResource(R.drawable.b600_map_record_background);
            addNoteButton.setVisibility(View.INVISIBLE);
            reportVoiceButton.setVisibility(View.INVISIBLE);
        } else {
            updateTrackOverlay();
            updateRecordButtons();
        }

        // Passing null makes updateCurrentMarker draw the tracking service's stored fix.
        updateCurrentMarker(null);

        MainActivity act = (MainActivity) this.getActivity();
        if(act == null) {
            return;
        }

        if(AppGlobals.mapState.pendingAddNote > 0) {
            AppGlobals.mapState.pendingAddNote = 0;

            // A pending add-note request is replayed as a click on the add note button.
            act.addNoteClickListener.onClick(this.addNoteButton);
        }

        if(AppGlobals.mapState.selectStateNav) {
            AppGlobals.mapState.selectStateNav = false;

            // The thread posts back through runOnUiThread. Because onResume itself runs on the UI
            // thread, the bottom navigation selection happens only after this method returns.
            new Thread(new NavSelectPoster(this, act)).start();
        }
    }

    @Override
    public void onDestroy() {
        // Setting the flag stops updateAdCountdown from touching this instance's views.
        AppGlobals.mapState.destroyed = 1;
        MainActivity act = (MainActivity) this.getActivity();
        clearAdPlaceholder();
        // With no activity, only the flag and the placeholder are handled, and the shared map view
        // stays inside this fragment's mapArea.
        if(act == null) {
            super.onDestroy();
            return;
        }
        act.retryCount = -1;
        if(adAreaGroup != null) {
            adAreaGroup.setVisibility(View.GONE);
        }

        // Removing the shared map view from this layout lets the next instance's onCreateView add
        // it.
        if(AppGlobals.mapState.mapView != null) {
            locationListener = null;
            mapArea.removeView(AppGlobals.mapState.mapView);
        }

        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(AppGlobals.mapState.mapView != null) {
            AppGlobals.mapState.mapView.onPause();
        }
        // hideAdFeature also sets retryCount to -1, so the countdown stops sending messages while
        // the fragment is paused.
        hideAdFeature();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps a tapped marker to a note and opens the display panel. The start, end, POI and position
     * markers are matched to the first note in mapState.markers whose good8chenyang.calDistnace
     * from them is under 0.02, while any other marker must be a note's own marker. Every path
     * returns true, marking the click as handled, and a marker with no matching note opens
     * nothing.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        MainActivity act = (MainActivity) this.getActivity();
        if(AppGlobals.logLevel >= 0) {
            AppGlobals.logDbHelper.writeLog(10, "onMarkerClick", "onMarkerClick start");
        }
        // show note info
        TrackMarkerData thisNote = null;
        if (marker.equals(AppGlobals.mapState.startMarker)) {
            // Each tap toggles the start marker's info window; reverseGeocode with 4 is requested
            // only while the snippet still equals the start_pos text.
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                if (AppGlobals.mapState.startMarker.getSnippet() != null &&
                        AppGlobals.mapState.startMarker.getSnippet().contentEquals(getString(R.string.start_pos))) {
                    act.reverseGeocode(AppGlobals.mapState.startMarker.getPosition(), 4);
                }
                marker.showInfoWindow();
            }

            if(AppGlobals.logLevel >= 0) {
                AppGlobals.logDbHelper.writeLog(10, "onMarkerClick", "startMarker");
            }
            for (int ii = 0; ii < AppGlobals.mapState.markers.size(); ii++) {
                TrackMarkerData thisNote0 = AppGlobals.mapState.markers.get(ii);

                double distance =
                        good8chenyang.calDistnace(AppGlobals.mapState.startMarker.getPosition().latitude,
                                AppGlobals.mapState.startMarker.getPosition().longitude,
                                thisNote0.marker.getPosition().latitude,
                                thisNote0.marker.getPosition().longitude);
                // The loop stops at the first note under the threshold in list order, which is not
                // necessarily the nearest one.
                if (distance < 0.02) {
                    thisNote = thisNote0;
                    break;
                }
            }

            if (thisNote == null) { // 没找到指定的note
                return true;
            }
        } else if (marker.equals(AppGlobals.mapState.endMarker)) {
            // The end marker's info window is never toggled here; a tap only looks for a nearby
            // note.
            if(AppGlobals.logLevel >= 0) {
                AppGlobals.logDbHelper.writeLog(10, "onMarkerClick", "endMarker");
            }
            for (int ii = 0; ii < AppGlobals.mapState.markers.size(); ii++) {
                TrackMarkerData thisNote0 = AppGlobals.mapState.markers.get(ii);

                double distance =
                        good8chenyang.calDistnace(AppGlobals.mapState.endMarker.getPosition().latitude,
                                AppGlobals.mapState.endMarker.getPosition().longitude,
                                thisNote0.marker.getPosition().latitude,
                                thisNote0.marker.getPosition().longitude);
                if (distance < 0.02) {
                    thisNote = thisNote0;
                    break;
                }
            }

            if (thisNote == null) { // 没找到指定的note
                return true;
            }
        } else if (marker.equals(AppGlobals.mapState.poiMarker)) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                // The POI info window opens only when the POI marker has a snippet.
                if(AppGlobals.mapState.poiMarker.getSnippet() != null) {
                    marker.showInfoWindow();
                }
            }

            if(AppGlobals.logLevel >= 0) {
                AppGlobals.logDbHelper.writeLog(10, "onMarkerClick", "searchMarker");
            }
            for (int ii = 0; ii < AppGlobals.mapState.markers.size(); ii++) {
                TrackMarkerData thisNote0 = AppGlobals.mapState.markers.get(ii);

                double distance =
                        good8chenyang.calDistnace(AppGlobals.mapState.poiMarker.getPosition().latitude,
                                AppGlobals.mapState.poiMarker.getPosition().longitude,
                                thisNote0.marker.getPosition().latitude,
                                thisNote0.marker.getPosition().longitude);
                if (distance < 0.02) {
                    thisNote = thisNote0;
                    break;
                }
            }

            if (thisNote == null) { // 没找到指定的note
                return true;
            }
        } else if (marker.equals(AppGlobals.mapState.currentMarker)) {
            // Like the end marker, the position marker opens no info window and only looks for a
            // nearby note.
            if(AppGlobals.logLevel >= 0) {
                AppGlobals.logDbHelper.writeLog(10, "onMarkerClick", "curMarker");
            }
            for (int ii = 0; ii < AppGlobals.mapState.markers.size(); ii++) {
                TrackMarkerData thisNote0 = AppGlobals.mapState.markers.get(ii);

                double distance =
                        good8chenyang.calDistnace(AppGlobals.mapState.currentMarker.getPosition().latitude,
                                AppGlobals.mapState.currentMarker.getPosition().longitude,
                                thisNote0.marker.getPosition().latitude,
                                thisNote0.marker.getPosition().longitude);
                if (distance < 0.02) {
                    thisNote = thisNote0;
                    break;
                }
            }

            if (thisNote == null) { // 没找到指定的note
                return true;
            }
        }  else {
            if(AppGlobals.logLevel >= 0) {
                AppGlobals.logDbHelper.writeLog(10, "onMarkerClick", "normal marker");
            }
            for (int ii = 0; ii < AppGlobals.mapState.markers.size(); ii++) {
                TrackMarkerData thisNote0 = AppGlobals.mapState.markers.get(ii);

                // Here the note is picked by marker equality rather than by distance.
                if (marker.equals(thisNote0.marker)) {
                    thisNote = thisNote0;
                    break;
                }
            }

            if (thisNote == null) { // 没找到指定的note
                return true;
            }
        }

        // The chosen note becomes currentNote, which showDisplayNoteArea reads.
        AppGlobals.mapState.currentNote = thisNote;
        showDisplayNoteArea();
        return true;
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        // Keeps AMap's listener until deactivate or onDestroy sets it back to null.
        locationListener = listener;
    }

    /**
     * 停止定位的时候回调函数
     */
    @Override
    public void deactivate() {
        locationListener = null;
    }

    /**
     * Hides the note display panel, and does nothing before the layout has been inflated.
     */
    public void hideDisplayNoteArea() {
        if(displayNoteArea != null) {
            MainActivity act = (MainActivity) this.getActivity();
            displayNoteArea.setVisibility(View.GONE);
        }
    }
}
