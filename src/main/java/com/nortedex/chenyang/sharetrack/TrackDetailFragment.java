/*
 * Shows one track on the map view shared through AppGlobals.session and drives what the screen
 * offers. It frames the track, starts and finishes navigation recording through
 * AppGlobals.trackService, opens notes and image notes from marker taps, and exports the track for
 * sharing. onCreateView inflates the layout once, attaches the session map view and wires buttons
 * to listeners here and on MainActivity, so the host must be a MainActivity. Export state is
 * shared with the activity: endIndex and exportedFilePath carry the result, and retryCount with
 * handler message 7 drives the countdown in the ad panel. onDestroy detaches the map and stops the
 * countdown, so a later instance starts clean.
 */
package com.nortedex.chenyang.sharetrack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.umeng.analytics.MobclickAgent;

import app.track.AppGlobals;
import app.track.AppUtils;
import app.track.ClearFocusClickListener;
import app.track.DetailMediaTableUpdater;
import app.track.ImageNoteGridUpdater;
import app.track.MapPointData;
import app.track.MediaListAdapter;
import app.track.NoteAdapter;
import app.track.DetailMediaDisTableUpdater;
import app.track.RecordNote;
import app.track.TrackLoadTask;
import app.track.TrackMarkerData;
import app.track.TrackMarkerLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Receives map marker taps through onMarkerClick, which onCreateView registers on the map. As a
 * LocationSource it only stores or clears the listener passed to activate.
 */
public class TrackDetailFragment extends Fragment implements AMap.OnMarkerClickListener, LocationSource {

    /**
     * Leaves the screen. While the service state is 2, which naviClickListener treats as
     * recording, leaving needs confirmation. A yes stops recording, restores the start icon,
     * resets the map and hides the voice button before navigating up. A no keeps the user here
     * with recording running. In any other state, or with no service, the map is reset and the
     * screen left at once.
     */
    public View.OnClickListener backClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            good4chenyang locationbee = AppGlobals.trackService;
            if (null != locationbee && 2 == locationbee.mServiceState) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMainActivity);
                alertDialog.setMessage(TrackDetailFragment.this.getString(R.string.confirm_to_finish_text));
                alertDialog.setPositiveButton(TrackDetailFragment.this.getString(R.string.yes_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppGlobals.trackService.stopRecording();
                                trackNaviButton.setBackgroundResource(R.drawable.b400_start_navi_btn_background);
                                AppGlobals.session.resetMap();
                                reportNaviVoiceButton.setVisibility(View.INVISIBLE);
                                // A negative voiceReportMode means voice reporting is on, as set
                                // by the yes choice in naviClickListener, so the stop is spoken
                                // only then.
                                if (AppGlobals.session.voiceReportMode < 0) {
                                    mMainActivity.speak(TrackDetailFragment.this.getString(R.string.speech_stop_navi));
                                }
                                mMainActivity.navController.navigateUp();
                            }
                        });
                alertDialog.setNegativeButton(TrackDetailFragment.this.getString(R.string.no_btn), null);
                alertDialog.show();
            } else {
                AppGlobals.session.resetMap();
                mMainActivity.navController.navigateUp();
            }
        }
    };

    /**
     * Only opens the format choice area; the export itself starts from the format buttons wired in
     * onCreateView. The analytics event is sent after the area is shown, and any exception from it
     * is swallowed, so it cannot hide the area again.
     */
    public View.OnClickListener shareClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            /*
             拉起底部分享按钮区。
             */
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            if (null != TrackDetailFragment.this.rootView) {
                View button_area = TrackDetailFragment.this.rootView.findViewById(R.id.ShareButtonArea);
                button_area.setVisibility(View.VISIBLE);
            }

            if (AppGlobals.analyticsEnabled) {
                try {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("IDFV", AppGlobals.deviceId);
                    MobclickAgent.onEventObject(mMainActivity, "share_track", map);
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Shows the area for placing a new note. The click does nothing when the layout has not
     * created that area.
     */
    public View.OnClickListener addNoteClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            if (null != TrackDetailFragment.this.locateNoteArea) {
                TrackDetailFragment.this.locateNoteArea.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Moves the camera to show the track. It needs a polyline with at least one point. The bounds
     * come from the start and end markers only, so polyline points lying outside that box are not
     * considered.
     */
    public View.OnClickListener trackViewClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            if (null == AppGlobals.session.polylineOptions) {
                return;
            }

            if (AppGlobals.session.polylineOptions.getPoints().size() < 1) {
                return;
            }

            try {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                CameraUpdate cameraUpdate;

                // With one point, the camera jumps to zoom level 15 at the northeast corner of the
                // start-end bounds and is then animated there over 1000 ms. With two or more
                // points, the bounds are fitted with 50 pixels of padding.
                if (AppGlobals.session.polylineOptions.getPoints().size() < 2) {
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(builder.include(AppGlobals.session.startMarker.getPosition()).include(AppGlobals.session.endMarker.getPosition()).build().northeast, 15);
                    AppGlobals.session.mapView.getMap().moveCamera(cameraUpdate);
                    AppGlobals.session.mapView.getMap().animateCamera(cameraUpdate, 1000, null);
                } else {
                    LatLngBounds bounds = builder.include(AppGlobals.session.startMarker.getPosition()).include(AppGlobals.session.endMarker.getPosition()).build();
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                    AppGlobals.session.mapView.getMap().animateCamera(cameraUpdate, 1000, null);
                }
            } catch (Exception e) {
                // Any exception while building the bounds or moving the camera is only printed.
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts or finishes navigation recording according to AppGlobals.trackService.mServiceState.
     * State 1 offers to start, state 2 offers to finish, and any other value does nothing. With no
     * service the click is ignored.
     */
    public View.OnClickListener naviClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            if (null == AppGlobals.trackService) {
                return;
            }

            if (1 == AppGlobals.trackService.mServiceState) {
                AlertDialog mAlertDialog = new AlertDialog.Builder(mMainActivity)
                        .setMessage(TrackDetailFragment.this.getString(R.string.track_navi_start_text) + TrackDetailFragment.this.getString(R.string.need_to_voice_report))
                        .setPositiveButton(TrackDetailFragment.this.getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The track is drawn before recording is requested, so it stays on
                                // the map even when startRecording fails and the rest of the
                                // handler is skipped.
                                AppGlobals.session.drawTrack();

                                //开启导航录制。
                                if (AppGlobals.trackService.startRecording() < 0) {
                                    return;
                                }

                                // -1 turns voice reporting on: the voice button shows its remove
                                // icon and the start is spoken. The no choice below records the
                                // same way but stores 1 and stays silent.
                                AppGlobals.session.voiceReportMode = -1;

                                reportNaviVoiceButton.setVisibility(View.VISIBLE);
                                reportNaviVoiceButton.setBackgroundResource(R.drawable.b600_remove_report_background);

                                //更新按钮图标样式。
                                trackNaviButton.setBackgroundResource(R.drawable.b400_stop_navi_btn_background);
                                mMainActivity.speak(TrackDetailFragment.this.getString(R.string.speech_start_navi));
                            }
                        })
                        .setNegativeButton(TrackDetailFragment.this.getString(R.string.no_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppGlobals.session.drawTrack();

                                //开启导航录制。
                                if (AppGlobals.trackService.startRecording() < 0) {
                                    return;
                                }

                                AppGlobals.session.voiceReportMode = 1;

                                reportNaviVoiceButton.setVisibility(View.VISIBLE);
                                reportNaviVoiceButton.setBackgroundResource(R.drawable.b600_report_background);

                                //更新按钮图标样式。
                                trackNaviButton.setBackgroundResource(R.drawable.b400_stop_navi_btn_background);
                            }
                        })
                        .create();
                mAlertDialog.show();
            } else if (2 == AppGlobals.trackService.mServiceState) {
                //确认框。
                AlertDialog mAlertDialog = new AlertDialog.Builder(mMainActivity)
                        .setMessage(TrackDetailFragment.this.getString(R.string.confirm_to_finish_text))
                        .setPositiveButton(TrackDetailFragment.this.getString(R.string.yes_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // A negative result from stopRecording leaves every button as it
                                // was, so the screen still shows recording.
                                if (AppGlobals.trackService.stopRecording() < 0) {
                                    return;
                                }

                                trackNaviButton.setBackgroundResource(R.drawable.b400_start_navi_btn_background);
                                reportNaviVoiceButton.setVisibility(View.INVISIBLE);

                                if (AppGlobals.session.voiceReportMode < 0) {
                                    mMainActivity.speak(TrackDetailFragment.this.getString(R.string.speech_stop_navi));
                                }
                            }
                        })
                        .setNegativeButton(TrackDetailFragment.this.getString(R.string.no_btn), null)
                        .create();
                mAlertDialog.show();
            }
        }
    };

    /**
     * Toggles the image note markers. When they are shown, each marker is removed and the flag is
     * cleared. Otherwise an empty list hands the search to TrackMarkerLoader on a new thread
     * behind a progress dialog. A filled list is put back on the map from each item's stored
     * markerOptions, which sets the flag and the remove icon.
     */
    public View.OnClickListener loadClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            if (AppGlobals.session.imageNotesShown) {
                //移除已显示的图片标记。
                for (int i = 0; i < AppGlobals.session.imageNotes.size(); i++) {
                    Marker imageMarker = AppGlobals.session.imageNotes.get(i).marker;
                    if (null != imageMarker) {
                        imageMarker.remove();
                    }
                }
                AppGlobals.session.imageNotesShown = false;
                loadButton.setBackgroundResource(R.drawable.b400_import_btn_background);
            } else {
                if (AppGlobals.session.imageNotes.size() <= 0) {
                    mMainActivity.showProgress(TrackDetailFragment.this.getString(R.string.it_is_searching_text));
                    new Thread(new TrackMarkerLoader(TrackDetailFragment.this, mMainActivity)).start();
                } else {
                    //重新加载标记即可。
                    for (int i = 0; i < AppGlobals.session.imageNotes.size(); i++) {
                        MapPointData item = AppGlobals.session.imageNotes.get(i);
                        // The old marker is removed before a new one is added, so an item never
                        // appears twice, and the returned Marker replaces the stored one.
                        if (null != item.marker) {
                            item.marker.remove();
                        }
                        item.marker = AppGlobals.session.mapView.getMap().addMarker(item.markerOptions);
                    }

                    AppGlobals.session.imageNotesShown = true;
                    loadButton.setBackgroundResource(R.drawable.b400_remove_import_btn_background);
                }

                // Analytics are sent only on the show path, whether markers were searched for or
                // re-added, and any failure is ignored.
                if (AppGlobals.analyticsEnabled) {
                    try {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("IDFV", AppGlobals.deviceId);
                        MobclickAgent.onEventObject(mMainActivity, "load_image", map);
                    } catch (Exception e) {

                    }
                }
            }
        }
    };

    /**
     * Hides the image note panel when the layout has one.
     */
    public View.OnClickListener closeImageNoteClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            if (null != TrackDetailFragment.this.displayImageNoteArea) {
                mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
                TrackDetailFragment.this.displayImageNoteArea.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Closes the format choice area without exporting.
     */
    public View.OnClickListener shareByBackClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            TrackDetailFragment.this.hideShareButtonArea();
        }
    };

    /**
     * These listeners are built during field initialisation, so each holds this fragment and uses
     * it for strings, hideShareButtonArea and startExport.
     */
    public View.OnClickListener shareGpxClickListener = new GpxShareClickListener(this);
    public View.OnClickListener shareKmlClickListener = new KmlShareClickListener(this);
    public View.OnClickListener shareKmzClickListener = new KmzShareClickListener(this);
    /**
     * Bound in onCreateView to ad_duration_text, the same view as adDurationView. startExport
     * disables that view during the countdown, and enterClickListener enables it again as a close
     * button. closeExport hides the panel and stops the count before AppUtils.onExportClosed runs.
     */
    public View.OnClickListener exportStatusClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            TrackDetailFragment.this.closeExport();

            AppUtils.onExportClosed();
        }
    };

    /**
     * Acts on the export result in MainActivity.endIndex. A negative value shows the error text
     * and a dialog whose button closes the panel. A positive value shares the file, and 0, which
     * the share listeners set before starting, only changes the progress text to say work is still
     * running. The close control is enabled first in every case.
     */
    public View.OnClickListener enterClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            adDurationView.setText(TrackDetailFragment.this.getString(R.string.close_btn));
            adDurationView.setEnabled(true);

            if (((MainActivity) TrackDetailFragment.this.getActivity()).endIndex < 0) {
                exportDescView.setText(TrackDetailFragment.this.getString(R.string.generate_file_error));
            }

            if (mMainActivity.endIndex < 0) {
                //错误弹窗。
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMainActivity);
                alertDialog.setMessage(
                        TrackDetailFragment.this.getString(R.string.generate_file_error));
                alertDialog.setPositiveButton(
                        TrackDetailFragment.this.getString(R.string.got_it_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TrackDetailFragment.this.closeExport();
                            }
                        });
                alertDialog.show();
                return;
            }

            if (mMainActivity.endIndex > 0) {
                if (null == mMainActivity.exportedFilePath) {
                    return;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                //分享的具体细节。
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri fileUri = AppUtils.getFileUri(mMainActivity.exportedFilePath);

                //文件不存在。
                if (null == fileUri) {
                    return;
                }

                AppUtils.isUriReadable(fileUri);
                AppUtils.fileExists(mMainActivity.exportedFilePath);

                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // The MIME type comes from the first extension found anywhere in the path, checked
                // in the order gpx, kml, kmz. For example, a path containing .kml gets
                // application/kml. A path with none of these, such as one ending in .zip, is sent
                // as GPX.
                if (mMainActivity.exportedFilePath.contains(".gpx")) {
                    shareIntent.setType("application/gpx");
                } else if (mMainActivity.exportedFilePath.contains(".kml")) {
                    shareIntent.setType("application/kml");
                } else if (mMainActivity.exportedFilePath.contains(".kmz")) {
                    shareIntent.setType("application/kmz");
                } else {
                    shareIntent.setType("application/gpx");
                }
                // A failure to launch the chooser is reported as a failed export.
                try {
                    mMainActivity.emptyResultLauncher.launch(Intent.createChooser(shareIntent, "Share"), null);
                } catch (Exception e) {
                    AppUtils.showMessageDialog(mMainActivity, getString(R.string.export_fialed_txt));
                }
            } else {
                mMainActivity.setProgressText(TrackDetailFragment.this.getString(R.string.it_is_processing_text));
            }
        }
    };

    /**
     * Turns AppGlobals.adsEnabled off when the purchase checker reports exactly 2 for the advance
     * feature. Later exports then take the branch in the export tasks that shows a progress dialog
     * instead of the ad panel. Any other status shows the not-supported dialog, whose button only
     * dismisses it.
     */
    public View.OnClickListener removeAdClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

            if (null == mMainActivity) {
                return;
            }

            if (AppGlobals.purchaseChecker.getPurchaseStatus("sharetrack.advance.feature") == 2) {
                AppGlobals.adsEnabled = false;
            } else {
                //错误弹窗。
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMainActivity);
                alertDialog.setMessage(
                        TrackDetailFragment.this.getString(R.string.not_support_text));
                alertDialog.setPositiveButton(
                        TrackDetailFragment.this.getString(R.string.got_it_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                alertDialog.show();
            }
        }
    };

    public ViewGroup mapContainer = null;
    public Button loadButton = null;
    public Button trackNaviButton = null;
    /**
     * Set by activate, cleared by deactivate and onDestroy.
     */
    public OnLocationChangedListener locationChangedListener = null;
    /**
     * The cached inflated layout. onCreateView returns it when it is non-null, and onCreate and
     * onDestroy reset it, so a new instance inflates again.
     */
    public View rootView = null;
    public FrameLayout adPlaceholder = null;
    public ViewGroup advanceFeatureAdArea = null;
    public TextView enterButton = null;
    public TextView exportDescView = null;
    public TextView adDurationView = null;
    public EditText noteTitleEdit = null;
    public EditText noteDescEdit = null;
    public TextView noteAltInfoView = null;
    public EditText noteTitleDisEdit = null;
    public EditText noteDescDisEdit = null;
    public TextView noteAltInfoDisView = null;
    /**
     * 1 edits a new note taken from session.newNote, and 2 edits session.currentNote.
     * showNoteEditor sets it.
     */
    public int noteEditMode = 1;
    public ViewGroup locateNoteArea = null;
    public ViewGroup editNoteArea = null;
    public ViewGroup displayNoteArea = null;
    public ViewGroup displayImageNoteArea = null;
    public ViewGroup recordVoiceArea = null;
    public ViewGroup opeRecordArea = null;
    public ViewGroup buttonAreaInEditNote = null;
    public Button opeRecordButton = null;
    public Button reportNaviVoiceButton = null;

    public NoteAdapter primaryNoteSlot = null;
    public NoteAdapter secondaryNoteSlot = null;

    public MediaListAdapter imageNoteAdapter = null;

    /**
     * Builds a photo entry (mediaType 0) from a media library item. The item's id serves as the
     * media URI and must be non-empty and parse. When the item has a file path the file must
     * exist; otherwise the URI must be readable. Any failed check returns null, so callers must
     * handle a missing entry.
     */
    public RecordNote createPhotoItem(MediaLibrary.MediaItem mediaItem) {
        String mediaPath = mediaItem.path;
        String mediaUri = mediaItem.id;

        if (null == mediaUri || mediaUri.isEmpty()) {
            return null;
        }

        Uri uri = Uri.parse(mediaUri);

        if (null == uri) {
            return null;
        }

        if (null == mediaPath || mediaPath.isEmpty()) {
            boolean isExists = AppUtils.isUriReadable(uri);
            if (!isExists) {
                return null;
            }
        } else {
            if (!AppUtils.fileExists(mediaPath)) {
                return null;
            }
        }

        RecordNote entry = new RecordNote();

        entry.mediaType = 0;
        entry.mediaUri = mediaUri;
        entry.mediaPath = mediaPath;
        entry.mediaId = mediaItem.mediaId;

        try {
            // Missing thumbnail data falls back to the media itself. A null thumbPath or thumbUri
            // takes the media path or URI, and a negative thumbId takes the mediaId, so thumbId -1
            // with mediaId 42 stores 42.
            String thumbPath = null == mediaItem.thumbPath ? mediaPath : mediaItem.thumbPath;
            String thumbUri = null == mediaItem.thumbUri ? mediaUri : mediaItem.thumbUri;
            int thumbId = mediaItem.thumbId >= 0 ? mediaItem.thumbId : mediaItem.mediaId;

            entry.thumbUri = thumbUri;
            entry.thumbId = thumbId;
            entry.thumbPath = thumbPath;
            entry.imageRotate = mediaItem.orientation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return entry;
    }

    /**
     * Same as createPhotoItem but marks the entry as media type 1. The same existence checks
     * apply, and null is returned on any failure.
     */
    public RecordNote createVideoItem(MediaLibrary.MediaItem mediaItem) {
        String mediaPath = mediaItem.path;
        String mediaUri = mediaItem.id;
        String trackUri = AppGlobals.session.trackUri;

        if (null == mediaUri || mediaUri.isEmpty()) {
            return null;
        }

        Uri uri = Uri.parse(mediaUri);

        if (null == uri) {
            return null;
        }

        if (null == mediaPath || mediaPath.isEmpty()) {
            boolean isExists = AppUtils.isUriReadable(uri);
            if (!isExists) {
                return null;
            }
        } else {
            if (!AppUtils.fileExists(mediaPath)) {
                return null;
            }
        }

        RecordNote entry = new RecordNote();

        entry.mediaType = 1;
        entry.mediaUri = mediaUri;
        entry.mediaPath = mediaPath;
        entry.mediaId = mediaItem.mediaId;

        try {
            String thumbPath = null == mediaItem.thumbPath ? mediaPath : mediaItem.thumbPath;
            String thumbUri = null == mediaItem.thumbUri ? mediaUri : mediaItem.thumbUri;
            int thumbId = mediaItem.thumbId >= 0 ? mediaItem.thumbId : mediaItem.mediaId;

            entry.thumbUri = thumbUri;
            entry.thumbId = thumbId;
            entry.thumbPath = thumbPath;
            entry.imageRotate = mediaItem.orientation;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return entry;
    }

    /**
     * Redraws the position marker and returns whether it did. A null location means the service
     * supplies one. It gives up when locationMode is negative, there is no service, or neither a
     * fix nor a fallback exists. Otherwise it converts that location with
     * AppUtils.convertCoordinate into a copy, leaving the service's own Location unchanged. A
     * non-null argument is drawn as given, so it must already be in the converted form.
     */
    public boolean updateLocationMarker(Location location) {
        if (null == location) {
            if (AppGlobals.locationMode < 0) {
                return false;
            }

            if (null == AppGlobals.trackService) {
                return false;
            }

            if (null == AppGlobals.trackService.mLastFixedLocation) {
                location = AppGlobals.trackService.fallbackLocation();
            } else {
                location = AppGlobals.trackService.mLastFixedLocation;
            }

            if (null == location) {
                return false;
            }

            LatLng samolet = AppUtils.convertCoordinate(location.getLatitude(), location.getLongitude());
            double lat = samolet.latitude;
            double lon = samolet.longitude;
            Location converted = new Location(location);
            converted.setLongitude(lon);
            converted.setLatitude(lat);
            location = converted;
        }

        LatLng mMyLatLng = new LatLng(location.getLatitude(), location.getLongitude());

        // The marker is removed and added again rather than moved. The options object is reused,
        // so its icon is set only on first use.
        if (null != AppGlobals.session.locationMarker) {
            AppGlobals.session.locationMarker.remove();
        }

        if (null != AppGlobals.session.locationMarkerOptions) {
            AppGlobals.session.locationMarkerOptions.position(mMyLatLng);
        } else {
            AppGlobals.session.locationMarkerOptions = new MarkerOptions();
            AppGlobals.session.locationMarkerOptions.position(mMyLatLng);
            AppGlobals.session.locationMarkerOptions.draggable(false);
            AppGlobals.session.locationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_icon_g));
        }

        AppGlobals.session.locationMarker = AppGlobals.session.mapView.getMap().addMarker(AppGlobals.session.locationMarkerOptions);

        // The icon turns by 360 minus the bearing. A bearing of 90 degrees gives 270, and a
        // bearing of 0 gives 360, which draws the same as 0.
        float bearing = 0 - location.getBearing() + 360;
        AppGlobals.session.locationMarker.setRotateAngle(bearing);

        return true;
    }

    /**
     * Fills the read-only note panel from session.currentNote and shows it. Nothing happens when
     * the panel is not inflated or there is no current note. noteDetailPending is cleared only
     * once the panel is shown.
     */
    public void showNoteDetail() {
        if (null != TrackDetailFragment.this.displayNoteArea) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
            if (null == AppGlobals.session.currentNote) {
                return;
            }
            TrackDetailFragment.this.noteTitleDisEdit.setText(AppGlobals.session.currentNote.name);
            TrackDetailFragment.this.noteDescDisEdit.setText(AppGlobals.session.currentNote.description);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // noteTime is in seconds and is scaled to milliseconds for Date.
            Date date = new Date((long) AppGlobals.session.currentNote.noteTime * 1000L);
            // The info line reads altitude label, altitude with two decimals, unit, six spaces,
            // time label and time, so an altitude of 12.3 prints as 12.30. The number uses the
            // default locale, so its decimal separator can be a comma.
            String eleUnlimited = String.format(Locale.getDefault(), "%s:%.2f%s%s%s:%s",
                    TrackDetailFragment.this.getString(R.string.note_ele_text), AppGlobals.session.currentNote.altitude, TrackDetailFragment.this.getString(R.string.main_text_M), "      ", TrackDetailFragment.this.getString(R.string.note_time_text), sdf.format(date));

            TrackDetailFragment.this.noteAltInfoDisView.setText(eleUnlimited);

            mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
            // Media thumbnails are filled in by DetailMediaDisTableUpdater, which is posted to the UI
            // thread.
            mMainActivity.runOnUiThread(new DetailMediaDisTableUpdater(TrackDetailFragment.this, mMainActivity));
            TrackDetailFragment.this.displayNoteArea.setVisibility(View.VISIBLE);
            AppGlobals.session.noteDetailPending = false;
        }
    }

    /**
     * Opens the note editor in the given mode. Mode 1 moves session.newNote into currentNote and
     * clears newNote, so a pending new note is taken once and starts with a blank title and
     * description. Mode 2 loads the current note's text. When the note a mode needs is null, the
     * editor stays hidden. Any other mode skips the text setup but still shows the editor with its
     * media table.
     */
    public void showNoteEditor(int mode) {
        if (null != TrackDetailFragment.this.editNoteArea) {
            TrackDetailFragment.this.noteEditMode = mode;
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
            if (1 == TrackDetailFragment.this.noteEditMode) {
                if (null == AppGlobals.session.newNote) {
                    return;
                }
                AppGlobals.session.currentNote = AppGlobals.session.newNote;
                AppGlobals.session.newNote = null;

                TrackDetailFragment.this.noteTitleEdit.setText("");
                TrackDetailFragment.this.noteDescEdit.setText("");

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The multiplication by 1000.0 happens before the cast here, so any fraction of a
                // second is kept in the milliseconds.
                Date date = new Date((long) (AppGlobals.session.currentNote.noteTime * 1000.0));
                String eleUnlimited = String.format(Locale.getDefault(), "%s:%.2f%s%s%s:%s",
                        TrackDetailFragment.this.getString(R.string.note_ele_text), AppGlobals.session.currentNote.altitude, TrackDetailFragment.this.getString(R.string.main_text_M), "      ", TrackDetailFragment.this.getString(R.string.note_time_text), sdf.format(date));

                TrackDetailFragment.this.noteAltInfoView.setText(eleUnlimited);
            } else if (2 == TrackDetailFragment.this.noteEditMode) {
                if (null == AppGlobals.session.currentNote) {
                    return;
                }
                TrackDetailFragment.this.noteTitleEdit.setText(AppGlobals.session.currentNote.name);
                TrackDetailFragment.this.noteDescEdit.setText(AppGlobals.session.currentNote.description);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date((long) (AppGlobals.session.currentNote.noteTime * 1000.0));
                String eleUnlimited = String.format(Locale.getDefault(), "%s:%.2f%s%s%s:%s",
                        TrackDetailFragment.this.getString(R.string.note_ele_text), AppGlobals.session.currentNote.altitude, TrackDetailFragment.this.getString(R.string.main_text_M), "      ", TrackDetailFragment.this.getString(R.string.note_time_text), sdf.format(date));

                TrackDetailFragment.this.noteAltInfoView.setText(eleUnlimited);
            }

            mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
            mMainActivity.runOnUiThread(new DetailMediaTableUpdater(TrackDetailFragment.this, mMainActivity));
            TrackDetailFragment.this.editNoteArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the layout once per instance. A cached rootView is returned as is, so listeners and
     * the map view are not attached twice. The host is cast to MainActivity, and many buttons take
     * its listeners directly, so that activity must exist when this runs.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (null != TrackDetailFragment.this.rootView) {
            return TrackDetailFragment.this.rootView;
        }

        TrackDetailFragment.this.rootView = inflater.inflate(R.layout.fragment_track_detail, container, false);

        MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
        // 0 marks the tab live again, so refreshExportCountdown and the loaders run for it.
        AppGlobals.session.destroyed = 0;

        Button locateButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.locate_button_detail);
        TrackDetailFragment.this.loadButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.load_button_detail);
        TrackDetailFragment.this.trackNaviButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.track_navi_button_detail);
        TrackDetailFragment.this.reportNaviVoiceButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.report_navi_voice_btn);
        Button kindButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.map_button_detail);
        Button zoomOutButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.samll_button_detail);
        Button zoomInButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.big_button_detail);
        Button locateNoteButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.locate_note_button);
        VideoPadTextView hideEditPanelButton = (VideoPadTextView) TrackDetailFragment.this.rootView.findViewById(R.id.cancel_button_in_edit_note_area);
        VideoPadTextView saveNoteButton = (VideoPadTextView) TrackDetailFragment.this.rootView.findViewById(R.id.ok_button_in_edit_note_area);
        VideoPadTextView pauseButton = (VideoPadTextView) TrackDetailFragment.this.rootView.findViewById(R.id.cancel_button_in_dis_note_area);
        VideoPadTextView stopButton = (VideoPadTextView) TrackDetailFragment.this.rootView.findViewById(R.id.ok_button_in_dis_note_area);
        Button startButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.edit_note_btn);
        Button deleteButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.del_note_btn);
        Button albumPhotoButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.pick_photo_btn);
        Button photoCaptureButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.take_photo_btn);
        Button albumVideoButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.pick_video_btn);
        Button videoCaptureButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.take_video_btn);
        Button voiceRecordButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.record_voice_btn);

        VideoPadTextView voiceRecordFinishedButton = (VideoPadTextView) TrackDetailFragment.this.rootView.findViewById(R.id.finished_btn);

        // Note editing, media capture, voice recording and map controls are handled by listeners
        // on MainActivity, not by this fragment.
        TrackDetailFragment.this.reportNaviVoiceButton.setOnClickListener(mMainActivity.reportNaviVoiceClickListener);
        kindButton.setOnClickListener(mMainActivity.mapTypeListener);
        zoomOutButton.setOnClickListener(mMainActivity.zoomOutListener);
        zoomInButton.setOnClickListener(mMainActivity.zoomInListener);
        locateButton.setOnClickListener(mMainActivity.locateListener);
        locateNoteButton.setOnClickListener(mMainActivity.addNoteClickListener);
        hideEditPanelButton.setOnClickListener(mMainActivity.hideEditPanelClickListener);
        saveNoteButton.setOnClickListener(mMainActivity.saveNoteClickListener);
        pauseButton.setOnClickListener(mMainActivity.playPauseClickListener);
        stopButton.setOnClickListener(mMainActivity.stopClickListener);
        startButton.setOnClickListener(mMainActivity.restartClickListener);
        deleteButton.setOnClickListener(mMainActivity.deleteClickListener);
        albumPhotoButton.setOnClickListener(mMainActivity.albumPhotoClickListener);
        photoCaptureButton.setOnClickListener(mMainActivity.photoCaptureClickListener);
        albumVideoButton.setOnClickListener(mMainActivity.albumVideoClickListener);
        videoCaptureButton.setOnClickListener(mMainActivity.videoCaptureClickListener);
        voiceRecordButton.setOnClickListener(mMainActivity.panelOneListener);
        voiceRecordFinishedButton.setOnClickListener(mMainActivity.panelTwoListener);

        TrackDetailFragment.this.locateNoteArea = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.locate_note_area);
        TrackDetailFragment.this.editNoteArea = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.edit_note_area);
        TrackDetailFragment.this.displayNoteArea = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.display_note_area);
        TrackDetailFragment.this.displayImageNoteArea = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.display_image_note_area);
        TrackDetailFragment.this.recordVoiceArea = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.record_voice_area);
        TrackDetailFragment.this.opeRecordArea = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.ope_record_area);
        // The record area starts green and turns red only while a recording runs.
        TrackDetailFragment.this.opeRecordArea.setBackgroundColor(mMainActivity.getColor(R.color.colorGreen));
        TrackDetailFragment.this.opeRecordButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.ope_record_btn);
        // Alpha 0 hides the record button while it still receives touches over the coloured area.
        TrackDetailFragment.this.opeRecordButton.setAlpha(0);
        //按下开始录音，松开时结束录音。
        TrackDetailFragment.this.opeRecordButton.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null == event) {
                    return false;
                }

                switch (event.getAction()) {
                    // Pressing stores the start time, turns the area red and starts recording.
                    // Lifting or cancelling ends the recording below.
                    case MotionEvent.ACTION_DOWN:
                        mMainActivity.startTime = System.currentTimeMillis();
                        TrackDetailFragment.this.opeRecordArea.setBackgroundColor(mMainActivity.getColor(R.color.colorRed));
                        mMainActivity.startVoiceRecording();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        long recordDuration = System.currentTimeMillis() - mMainActivity.startTime;
                        // Recordings last at least one second because the UI thread sleeps for the
                        // shortfall. A release after 300 ms sleeps 700 ms before the item is
                        // added.
                        if (recordDuration < 1000) {
                            try {
                                Thread.sleep(1000 - recordDuration);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        TrackDetailFragment.this.opeRecordArea.setBackgroundColor(mMainActivity.getColor(R.color.colorGreen));

                        // Views are refreshed only when addVoiceRecordItem reports that the item
                        // was inserted.
                        boolean isInsertOK = mMainActivity.addVoiceRecordItem();
                        if (isInsertOK) {

                            mMainActivity.refreshFragmentViews();
                        }
                        break;
                }
                // Returning false leaves the touch unconsumed for the button.
                return false;
            }
        });
        TrackDetailFragment.this.buttonAreaInEditNote = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.button_area_in_edit_note_area);

        //收费功能区广告业务代码。
        TrackDetailFragment.this.advanceFeatureAdArea = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.AdvanceFeatureAdArea);
        TrackDetailFragment.this.adPlaceholder = (FrameLayout) TrackDetailFragment.this.rootView.findViewById(R.id.fl_adplaceholder_feature);
        TrackDetailFragment.this.enterButton = (TextView) TrackDetailFragment.this.rootView.findViewById(R.id.enter_btn);
        TrackDetailFragment.this.adDurationView = (TextView) TrackDetailFragment.this.rootView.findViewById(R.id.ad_duration_text);
        TrackDetailFragment.this.exportDescView = (TextView) TrackDetailFragment.this.rootView.findViewById(R.id.export_desc);

        TrackDetailFragment.this.noteTitleDisEdit = (EditText) TrackDetailFragment.this.rootView.findViewById(R.id.note_title_value_in_dis);
        TrackDetailFragment.this.noteDescDisEdit = (EditText) TrackDetailFragment.this.rootView.findViewById(R.id.note_desc_value_in_dis);
        TrackDetailFragment.this.noteAltInfoDisView = (TextView) TrackDetailFragment.this.rootView.findViewById(R.id.note_alt_info_value_in_dis);

        TrackDetailFragment.this.noteTitleEdit = (EditText) TrackDetailFragment.this.rootView.findViewById(R.id.note_title_value);
        TrackDetailFragment.this.noteDescEdit = (EditText) TrackDetailFragment.this.rootView.findViewById(R.id.note_desc_value);
        TrackDetailFragment.this.noteAltInfoView = (TextView) TrackDetailFragment.this.rootView.findViewById(R.id.note_alt_info_value);

        TrackDetailFragment.this.mapContainer = (ViewGroup) TrackDetailFragment.this.rootView.findViewById(R.id.map_area_in_track_detail);

        // The map view lives in the session and is shared across instances. onDestroy removes it
        // from this container so a later onCreateView can add it again, because a view can have
        // only one parent.
        TrackDetailFragment.this.mapContainer.addView(AppGlobals.session.mapView);

        if (null != AppGlobals.session.mapView.getMap()) {
            AppGlobals.session.mapView.getMap().setOnMarkerClickListener(TrackDetailFragment.this);

            UiSettings settings = AppGlobals.session.mapView.getMap().getUiSettings();
            settings.setScaleControlsEnabled(true);
            settings.setAllGesturesEnabled(true);
            settings.setZoomPosition(1);
            settings.setCompassEnabled(true);
            //隐藏地图支持的缩放控件
            settings.setZoomControlsEnabled(false);
            // With a positive locationMode, the map's own location layer and button are turned
            // off, and updateLocationMarker draws the position instead.
            if (AppGlobals.locationMode > 0) {
                settings.setMyLocationButtonEnabled(false);
                AppGlobals.session.mapView.getMap().setMyLocationEnabled(false);
            }
        }

        if (null != TrackDetailFragment.this.rootView) {
            ImageView backButton = (ImageView) TrackDetailFragment.this.rootView.findViewById(R.id.left_button);

            backButton.setOnClickListener(TrackDetailFragment.this.backClickListener);

            Button shareButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_button_detail);
            Button locateNoteButton_1 = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.add_note_button_detail);
            Button trackViewButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.track_view_button_detail);
            Button naviButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.track_navi_button_detail);
            Button loadButton_1 = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.load_button_detail);
            VideoPadTextView closeImageNoteButton = (VideoPadTextView) TrackDetailFragment.this.rootView.findViewById(R.id.close_button_in_image_note_area);

            shareButton.setOnClickListener(TrackDetailFragment.this.shareClickListener);
            locateNoteButton_1.setOnClickListener(TrackDetailFragment.this.addNoteClickListener);
            trackViewButton.setOnClickListener(TrackDetailFragment.this.trackViewClickListener);
            naviButton.setOnClickListener(TrackDetailFragment.this.naviClickListener);
            loadButton_1.setOnClickListener(TrackDetailFragment.this.loadClickListener);
            closeImageNoteButton.setOnClickListener(TrackDetailFragment.this.closeImageNoteClickListener);

            Button shareByBackButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_by_back_btn);
            Button shareByNormalButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_by_normal_btn);
            Button shareByGpxButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_by_gpx_btn);
            Button shareByKmlButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_by_kml_btn);
            Button shareByKmzButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_by_kmz_btn);
            Button shareByGoogleButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_by_google_btn);
            Button shareByGoogleExButton = (Button) TrackDetailFragment.this.rootView.findViewById(R.id.share_by_google_ex_btn);

            shareByBackButton.setOnClickListener(TrackDetailFragment.this.shareByBackClickListener);
            // The normal share button uses the GPX listener, and the two Google buttons reuse the
            // KML and KMZ listeners.
            shareByNormalButton.setOnClickListener(TrackDetailFragment.this.shareGpxClickListener);
            shareByGpxButton.setOnClickListener(TrackDetailFragment.this.shareGpxClickListener);
            shareByKmlButton.setOnClickListener(TrackDetailFragment.this.shareKmlClickListener);
            shareByKmzButton.setOnClickListener(TrackDetailFragment.this.shareKmzClickListener);
            shareByGoogleButton.setOnClickListener(TrackDetailFragment.this.shareKmlClickListener);
            shareByGoogleExButton.setOnClickListener(TrackDetailFragment.this.shareKmzClickListener);

            // ad_duration_text is both the countdown label held in adDurationView and the control
            // that closes the export panel.
            ShareTrackTextView exportStatusBtn = (ShareTrackTextView) TrackDetailFragment.this.rootView.findViewById(R.id.ad_duration_text);
            exportStatusBtn.setOnClickListener(TrackDetailFragment.this.exportStatusClickListener);

            ShareTrackTextView enterBtn = (ShareTrackTextView) TrackDetailFragment.this.rootView.findViewById(R.id.enter_btn);
            enterBtn.setOnClickListener(TrackDetailFragment.this.enterClickListener);

            ShareTrackTextView removeAd = (ShareTrackTextView) TrackDetailFragment.this.rootView.findViewById(R.id.remove_ad_f_btn);
            removeAd.setOnClickListener(TrackDetailFragment.this.removeAdClickListener);

            // Taps on the editor background go to ClearFocusClickListener.
            TrackDetailFragment.this.editNoteArea.setOnClickListener(new ClearFocusClickListener(TrackDetailFragment.this));
        }

        return TrackDetailFragment.this.rootView;
    }

    /**
     * Handles every marker tap and always returns true, telling the map the tap is handled. Start
     * and end markers toggle their info window and then open a note lying close to them. The
     * location marker only opens such a nearby note. Any other marker opens the note or image note
     * it belongs to.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
        TrackMarkerData tmp = null;

        if (marker.equals(AppGlobals.session.startMarker)) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                if (null != AppGlobals.session.startMarker.getSnippet()) {
                    // Reverse geocoding is requested only while the snippet still shows the
                    // default start label. Code 1 is for the start and 2 for the end, the same
                    // codes setTrackMarkerSnippet takes.
                    if (AppGlobals.session.startMarker.getSnippet().contentEquals(TrackDetailFragment.this.getString(R.string.start_pos))) {
                        mMainActivity.reverseGeocode(AppGlobals.session.startMarker.getPosition(), 1);
                    }
                }
                marker.showInfoWindow();
            }

            for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                TrackMarkerData note = AppGlobals.session.markers.get(i);
                // The first note whose marker lies closer than 0.02 by calDistnace is taken. With
                // none, the tap ends after the info window change.
                if (good8chenyang.calDistnace(AppGlobals.session.startMarker.getPosition().latitude, AppGlobals.session.startMarker.getPosition().longitude, note.marker.getPosition().latitude, note.marker.getPosition().longitude) < 0.02) {
                    tmp = note;
                    break;
                }
            }

            if (null == tmp) {
                return true;
            }
        } else if (marker.equals(AppGlobals.session.endMarker)) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            } else {
                if (null != AppGlobals.session.endMarker.getSnippet() && AppGlobals.session.endMarker.getSnippet().contentEquals(TrackDetailFragment.this.getString(R.string.end_pos))) {
                    mMainActivity.reverseGeocode(AppGlobals.session.endMarker.getPosition(), 2);
                }
                marker.showInfoWindow();
            }

            for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                TrackMarkerData note = AppGlobals.session.markers.get(i);
                if (good8chenyang.calDistnace(AppGlobals.session.endMarker.getPosition().latitude, AppGlobals.session.endMarker.getPosition().longitude, note.marker.getPosition().latitude, note.marker.getPosition().longitude) < 0.02) {
                    tmp = note;
                    break;
                }
            }

            if (null == tmp) {
                return true;
            }
        } else if (marker.equals(AppGlobals.session.locationMarker)) {
            for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                TrackMarkerData note = AppGlobals.session.markers.get(i);
                if (good8chenyang.calDistnace(AppGlobals.session.locationMarker.getPosition().latitude, AppGlobals.session.locationMarker.getPosition().longitude, note.marker.getPosition().latitude, note.marker.getPosition().longitude) < 0.02) {
                    tmp = note;
                    break;
                }
            }

            if (null == tmp) {
                return true;
            }
        } else {
            // Other markers are matched by identity, first against note markers and then against
            // image note markers; a marker matching neither is ignored.
            for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                TrackMarkerData note = AppGlobals.session.markers.get(i);
                if (marker.equals(note.marker)) {
                    tmp = note;
                    break;
                }
            }

            if (null != tmp) {
                AppGlobals.session.currentNote = tmp;
                TrackDetailFragment.this.showNoteDetail();
                return true;
            }

            MapPointData imageNote = null;

            for (int i = 0; i < AppGlobals.session.imageNotes.size(); i++) {
                MapPointData item = AppGlobals.session.imageNotes.get(i);
                if (marker.equals(item.marker)) {
                    imageNote = item;
                    break;
                }
            }

            if (null == imageNote) {
                return true;
            }

            // The image note becomes current before the panel check. Its grid is then filled by
            // ImageNoteGridUpdater posted to the UI thread.
            AppGlobals.session.currentImageNote = imageNote;
            if (null != TrackDetailFragment.this.displayImageNoteArea) {
                mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
                if (null == AppGlobals.session.currentImageNote) {
                    return true;
                }

                mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
                mMainActivity.runOnUiThread(new ImageNoteGridUpdater(TrackDetailFragment.this, mMainActivity));
                TrackDetailFragment.this.displayImageNoteArea.setVisibility(View.VISIBLE);
            }
            return true;
        }

        AppGlobals.session.currentNote = tmp;
        TrackDetailFragment.this.showNoteDetail();

        return true;
    }

    /**
     * Resumes the shared map view and brings the screen in line with session and service state. A
     * pending reload is cleared before its TrackLoadTask thread starts, so one request starts one
     * load.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (null != AppGlobals.session.mapView) {
            AppGlobals.session.mapView.onResume();
        }

        if (AppGlobals.session.reloadPending) {
            AppGlobals.session.reloadPending = false;
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
            //进度框告知。
            mMainActivity.showProgress(TrackDetailFragment.this.getString(R.string.it_is_loading_text));
            new Thread(new TrackLoadTask(TrackDetailFragment.this, mMainActivity)).start();
        }

        // Recording state 2 redraws the live route and shows the stop and voice buttons, and the
        // sign of voiceReportMode picks the voice icon. Any other state shows the start icon and
        // hides the voice button.
        if (null != AppGlobals.trackService && 2 == AppGlobals.trackService.mServiceState) {
            TrackDetailFragment.this.drawTrackRoute();
            TrackDetailFragment.this.trackNaviButton.setBackgroundResource(R.drawable.b400_stop_navi_btn_background);
            TrackDetailFragment.this.reportNaviVoiceButton.setVisibility(View.VISIBLE);
            if (AppGlobals.session.voiceReportMode < 0) {
                TrackDetailFragment.this.reportNaviVoiceButton.setBackgroundResource(R.drawable.b600_remove_report_background);
            } else {
                TrackDetailFragment.this.reportNaviVoiceButton.setBackgroundResource(R.drawable.b600_report_background);
            }
        } else {
            TrackDetailFragment.this.trackNaviButton.setBackgroundResource(R.drawable.b400_start_navi_btn_background);
            TrackDetailFragment.this.reportNaviVoiceButton.setVisibility(View.INVISIBLE);
        }

        if (AppGlobals.session.imageNotesShown) {
            TrackDetailFragment.this.loadButton.setBackgroundResource(R.drawable.b400_remove_import_btn_background);
        } else {
            TrackDetailFragment.this.loadButton.setBackgroundResource(R.drawable.b400_import_btn_background);
        }
        // A null location makes updateLocationMarker take the position from the service.
        TrackDetailFragment.this.updateLocationMarker(null);
    }

    /**
     * Draws the route being recorded and follows its newest point. It does nothing unless the
     * service exists and is in state 2. With two or more points it draws a polyline and a start
     * marker, and with one point only the position marker and the camera move. With no points it
     * returns before placing any marker.
     */
    public void drawTrackRoute() {
        if (null == AppGlobals.trackService) {
            return;
        }

        if (2 != AppGlobals.trackService.mServiceState) {
            return;
        }

        //检查当前是否处于导航状态，没有导航状态则结束。
        List<LatLng> mTrackPoints = AppGlobals.trackService.mCurrentTrackPoints;

        if (mTrackPoints.size() < 2) {
            ;//虽然轨迹中只有一个点，但地图仍继续下面的操作。
        } else {
            //绘制轨迹。
            PolylineOptions samolet = new PolylineOptions();
            samolet.addAll(mTrackPoints);
            // The previous polyline is removed before the new one is added, so only one route line
            // is on the map. 0xFF3F51B5 is an ARGB colour with full alpha.
            if (null != AppGlobals.session.naviPolyline) {
                AppGlobals.session.naviPolyline.remove();
            }
            AppGlobals.session.naviPolyline = AppGlobals.session.mapView.getMap().addPolyline(samolet);
            AppGlobals.session.naviPolyline.setColor(0xFF3F51B5);
            AppGlobals.session.naviPolyline.setWidth(10);
            AppGlobals.session.naviPolyline.setVisible(true);
        }

        if (mTrackPoints.size() < 1) {
            return;
        } else {
            if (mTrackPoints.size() >= 2) {
                if (null != AppGlobals.session.naviStartOptions) {
                    AppGlobals.session.naviStartOptions.position(mTrackPoints.get(0));
                } else {
                    AppGlobals.session.naviStartOptions = new MarkerOptions();
                    AppGlobals.session.naviStartOptions.position(mTrackPoints.get(0));
                    AppGlobals.session.naviStartOptions.draggable(false);
                    AppGlobals.session.naviStartOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.start));
                }
                //需要先删除已绘制好的起点标记。
                if (null != AppGlobals.session.naviStartMarker) {
                    AppGlobals.session.naviStartMarker.remove();
                }
                AppGlobals.session.naviStartMarker = AppGlobals.session.mapView.getMap().addMarker(AppGlobals.session.naviStartOptions);
            }
        }
        //终点。
        if (null != AppGlobals.session.naviLocationOptions) {
            AppGlobals.session.naviLocationOptions.position(mTrackPoints.get(mTrackPoints.size() - 1));
        } else {
            AppGlobals.session.naviLocationOptions = new MarkerOptions();
            AppGlobals.session.naviLocationOptions.position(mTrackPoints.get(mTrackPoints.size() - 1));
            AppGlobals.session.naviLocationOptions.draggable(false);
            AppGlobals.session.naviLocationOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.navi_locate_icon));
        }
        if (null != AppGlobals.session.naviLocationMarker) {
            AppGlobals.session.naviLocationMarker.remove();
        }
        AppGlobals.session.naviLocationMarker = AppGlobals.session.mapView.getMap().addMarker(AppGlobals.session.naviLocationOptions);
        //标记当前位置图标的朝向。
        good4chenyang locationbee = AppGlobals.trackService;
        // The icon turns by 360 minus the last fix's bearing, and by 0 when there is no fix. A
        // bearing of 45 gives 315.
        float bearing = 0;
        if (null != locationbee.mLastFixedLocation) {
            bearing = 0 - locationbee.mLastFixedLocation.getBearing() + 360;
        }

        AppGlobals.session.naviLocationMarker.setRotateAngle(bearing);

        //指定新的视角，造成动画移动的感觉。
        CameraPosition mCurrLatLng = new CameraPosition.Builder().target(mTrackPoints.get(mTrackPoints.size() -
                1)).zoom(AppGlobals.session.mapView.getMap().getCameraPosition().zoom).bearing(0).tilt(30).build();
        // The camera keeps its current zoom and moves to the newest point with bearing 0 and a 30
        // degree tilt.
        AppGlobals.session.mapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(mCurrLatLng));
    }

    public void hideDisplayNoteArea() {
        if (null != TrackDetailFragment.this.displayNoteArea) {
            MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();
            TrackDetailFragment.this.displayNoteArea.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the export panel. Ad views are cleared, and when the panel exists retryCount is set
     * to -1, so refreshExportCountdown stops showing a count.
     */
    public void closeExport() {
        MainActivity mMainActivity = (MainActivity) getActivity();

        clearAdPlaceholder();

        if (null != TrackDetailFragment.this.advanceFeatureAdArea) {
            mMainActivity.retryCount = -1;
            TrackDetailFragment.this.advanceFeatureAdArea.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before the layout exists.
     */
    public void hideShareButtonArea() {
        if (null == TrackDetailFragment.this.rootView) {
            return;
        }

        View buttonArea = TrackDetailFragment.this.rootView.findViewById(R.id.ShareButtonArea);

        buttonArea.setVisibility(View.GONE);
    }

    /**
     * Updates the export panel for the current retryCount, only while the panel is visible and the
     * screen is not marked destroyed. A positive count keeps the enter button grey and disabled,
     * shows the count and sends handler message 7 again. Zero or less enables the enter button and
     * shows the exported text. startExport sets 6, so the panel first shows 6.
     */
    public void refreshExportCountdown() {
        MainActivity mMainActivity = (MainActivity) this.getActivity();

        if (null == TrackDetailFragment.this.advanceFeatureAdArea) {
            return;
        }

        if (TrackDetailFragment.this.advanceFeatureAdArea.getVisibility() != View.VISIBLE) {
            return;
        }

        if (AppGlobals.session.destroyed > 0) {
            return;
        }

        if (mMainActivity.retryCount > 0) {
            TrackDetailFragment.this.enterButton.setTextColor(mMainActivity.getColor(R.color.bg_lightgray));
            TrackDetailFragment.this.adDurationView.setText(String.valueOf(mMainActivity.retryCount));
            TrackDetailFragment.this.enterButton.setEnabled(false);
            Message msg = new Message();
            msg.what = 7;
            mMainActivity.handler.sendMessage(msg);
        } else {
            TrackDetailFragment.this.enterButton.setTextColor(mMainActivity.getColor(R.color.bg_white));
            TrackDetailFragment.this.enterButton.setEnabled(true);
            TrackDetailFragment.this.adDurationView.setText(" ");
            TrackDetailFragment.this.exportDescView.setText(TrackDetailFragment.this.getString(R.string.it_is_exported_text));
        }
    }

    /**
     * Sets the snippet of the start marker for type 1 or the end marker for type 2. Other types
     * and missing markers are ignored. Hiding and showing the info window makes it redraw with the
     * new text.
     */
    public void setTrackMarkerSnippet(int type, String snippet) {
        if (1 == type) {
            if (null == AppGlobals.session.startMarker) {
                return;
            }
            AppGlobals.session.startMarker.setSnippet(snippet);
            AppGlobals.session.startMarker.hideInfoWindow();
            AppGlobals.session.startMarker.showInfoWindow();
        } else if (2 == type) {
            if (null == AppGlobals.session.endMarker) {
                return;
            }
            AppGlobals.session.endMarker.setSnippet(snippet);
            AppGlobals.session.endMarker.hideInfoWindow();
            AppGlobals.session.endMarker.showInfoWindow();
        }
    }

    /**
     * Opens the ad panel for an export and starts its countdown. It does nothing when
     * AppGlobals.adsEnabled is off. The export tasks post it to the UI thread before they run the
     * export.
     */
    public void startExport() {
        MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

        if (!AppGlobals.adsEnabled) {
            return;
        }

        // Old ad views are cleared first, so the placeholder holds at most one ad view.
        clearAdPlaceholder();

        if (null != TrackDetailFragment.this.advanceFeatureAdArea) {
            TrackDetailFragment.this.advanceFeatureAdArea.setVisibility(View.VISIBLE);
        }

        // A loaded native ad is bound and added now; otherwise only loading is requested.
        if (null != mMainActivity.nativeAd) {
            mMainActivity.bindNativeAdView();
            TrackDetailFragment.this.adPlaceholder.addView(mMainActivity.adView);
        } else {
            mMainActivity.loadAd();
        }

        TrackDetailFragment.this.enterButton.setEnabled(false);
        TrackDetailFragment.this.enterButton.setTextColor(mMainActivity.getColor(R.color.bg_lightgray));
        // The countdown starts at 6 with the close control disabled. Message 7 is the same message
        // refreshExportCountdown sends while the count is positive.
        mMainActivity.retryCount = 6;
        TrackDetailFragment.this.adDurationView.setText(String.valueOf(6));
        TrackDetailFragment.this.adDurationView.setEnabled(false);
        TrackDetailFragment.this.exportDescView.setText(TrackDetailFragment.this.getString(R.string.it_is_exporting_text));

        Message msg = new Message();
        msg.what = 7;
        mMainActivity.handler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }

        // Clearing rootView makes this instance inflate its own layout in onCreateView.
        this.rootView = null;
    }

    @Override
    public void onDestroy() {
        MainActivity mMainActivity = (MainActivity) TrackDetailFragment.this.getActivity();

        // Export state lives on the activity and session, so it is reset here. A later screen must
        // not inherit a running countdown, and tasks still running see the tab gone.
        AppGlobals.session.destroyed = 1;

        clearAdPlaceholder();
        mMainActivity.retryCount = -1;

        if (null != TrackDetailFragment.this.advanceFeatureAdArea) {
            TrackDetailFragment.this.advanceFeatureAdArea.setVisibility(View.GONE);
        }

        // The map view is detached from this container so the next instance can attach it.
        if (null != AppGlobals.session.mapView) {
            TrackDetailFragment.this.locationChangedListener = null;
            TrackDetailFragment.this.mapContainer.removeView(AppGlobals.session.mapView);
        }

        TrackDetailFragment.this.rootView = null;
        super.onDestroy();
    }

    /**
     * The shared map view is paused before the fragment itself.
     */
    @Override
    public void onPause() {
        if (null != AppGlobals.session.mapView) {
            AppGlobals.session.mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the listener the map gives for location updates; deactivate clears it.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        TrackDetailFragment.this.locationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        TrackDetailFragment.this.locationChangedListener = null;
    }

    /**
     * Removes every view in the ad placeholder. It does nothing before the layout exists.
     */
    public void clearAdPlaceholder() {
        if (null != TrackDetailFragment.this.adPlaceholder) {
            TrackDetailFragment.this.adPlaceholder.removeAllViews();
        }
    }
}
