/*
 * Sets up the app's shared objects (one AMap view, speech, the geocoder and the ad loader), then
 * acts as the controller that tabs and helpers call back into through AppGlobals.mainActivity.
 * State is shared through AppGlobals: mapState for the map tab, session for the track detail tab,
 * trackDb and trackService, plus this class's fields for lists, editing and ads. Start-up runs
 * onCreate, continueStartup and startLocationService. A recording runs recordClickListener,
 * showSaveDirPanel, saveDirOkClickListener, startTrackRecording and showVoiceReportDialog, and
 * ends in stopTrackRecording. Note editing goes through editedNote, which picks the detail or map
 * tab's note from currentPage.
 */
package com.nortedex.chenyang.sharetrack;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import app.track.AppGlobals;
import app.track.AudioRecorder;
import app.track.AppUtils;
import app.track.DeleteNoteDialogListener;
import app.track.DetailMediaTableUpdater;
import app.track.MediaTableUpdater;
import app.track.NoOpDialogListener;
import app.track.PoiListUpdater;
import app.track.RecordNote;
import app.track.ReverseGeocodeThread;
import app.track.TrackMarkerData;

/**
 * The main screen: bottom navigation over the status, map and folder tabs, and the hub the fragments,
 * adapters, tasks and the location service call back into.
 */
public class MainActivity extends AppCompatActivity implements good4chenyang.ActivityCallback,
        PoiSearch.OnPoiSearchListener, GeocodeSearch.OnGeocodeSearchListener {

    // navigation: the nav host (its primary navigation fragment is the visible tab), its controller and the tabs
    public NavHostFragment navHostFragment;
    /**
     * Drives every tab change. bottomNav is wired to it in onCreate, and importTrack and
     * addNoteClickListener switch tabs through bottomNav.
     */
    public NavController navController;
    public BottomNavigationView bottomNav;

    /**
     * 1 while the activity is in the foreground (onResume to onPause); the service only posts UI refreshes then.
     */
    public int mState = 0;

    /**
     * The visible destination: 1 status, 2 map, 3 track detail, 4 folders, 5 track list. NoteAdapter (and the
     * media screens) resolve a note's media against the map tab's note on 2 and the detail tab's on 3.
     */
    public int currentPage = 0;

    /**
     * Countdown of the ad/export panel: 6 on start, -1 when not running. Message 7 on handler ticks it.
     */
    public int retryCount = -1;

    /**
     * Message 7 (sent by the panels' countdown methods while retryCount is positive): a second later retryCount
     * goes down by one and the visible fragment's countdown method shows it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Only message 7 is handled. Removing the pending tick first keeps exactly one tick
            // queued, so several 7s within one second still lower retryCount by one, not several.
            if (7 == msg.what) {
                removeCallbacks(countdownTick);
                postDelayed(countdownTick, 1000);
            }
            super.handleMessage(msg);
        }
    };

    public final Runnable countdownTick = new Runnable() {
        @Override
        public void run() {
            // The count stops at 0 and leaves -1 alone. A start of 6 reaches 0 after six ticks,
            // and only if each shown countdown sends 7 again.
            if (retryCount > 0) {
                retryCount--;
            }
            // The count still drops when no tab can show it.
            if (isFinishing() || null == navHostFragment) {
                return;
            }
            // The visible tab decides which panel refreshes; any other tab gets no refresh.
            Fragment fragment = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
            // the panels: after saving a track (status and map tabs) and while exporting (detail tab)
            if (fragment instanceof StateFragment) {
                ((StateFragment) fragment).updateAdCountdown();
            } else if (fragment instanceof MapFragment) {
                ((MapFragment) fragment).updateAdCountdown();
            } else if (fragment instanceof TrackDetailFragment) {
                ((TrackDetailFragment) fragment).refreshExportCountdown();
            }
        }
    };

    /**
     * Launches a share chooser; the result is not used.
     */
    public final ActivityResultLauncher<Intent> emptyResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> { });

    // start-up that waits for the help page (AppUtils.isInitialized / initialize)
    public boolean startupDone = false;

    // speech
    public TextToSpeech textToSpeech;
    /**
     * Set only by a successful engine start. speak stays silent until then, and for good if the
     * start failed.
     */
    public boolean speechReady = false;

    // progress overlay (layout activity_main: progress_area with progress_image and progress_text)
    public View progressArea;
    /**
     * The overlay's icon, which AppUtils.showLoadingIcon and hideLoadingIcon start and stop;
     * progressText holds the overlay's message.
     */
    public ImageView progressImage;
    public TextView progressText;

    /**
     * Stays null when its creation throws; reverseGeocode then does nothing and no address is ever
     * looked up.
     */
    public GeocodeSearch geocodeSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published first, so whatever onCreate starts (the service, tasks, listeners) can already
        // reach this activity through AppGlobals.
        AppGlobals.mainActivity = this;
        // Compares language codes only, so any Chinese locale counts, whatever its country.
        AppGlobals.isChinese = Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
        setContentView(R.layout.activity_main);

        progressArea = findViewById(R.id.progress_area);
        progressImage = findViewById(R.id.progress_image);
        progressText = findViewById(R.id.progress_text);

        // One AMap MapView for the whole app: the map tab and the track detail tab add it to their containers.
        MapView mapView = new MapView(this);
        // AMap's MapView needs the lifecycle forwarded to it: onCreate here, and
        // onSaveInstanceState and onDestroy below.
        mapView.onCreate(savedInstanceState);
        AppGlobals.mapState.mapView = mapView;
        AppGlobals.mapState.aMap = mapView.getMap();
        // mapState and session hold the same view object, so onDestroy clears both.
        AppGlobals.session.mapView = mapView;

        navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        bottomNav = findViewById(R.id.bottom_nav);
        // Tapping a tab now navigates to the destination with the item's id.
        NavigationUI.setupWithNavController(bottomNav, navController);
        // Tapping the tab that is shown keeps its fragment: a second one would take the shared map view and the
        // load gates before the first lets go. Below a tab (track list, detail) the tab opens again.
        bottomNav.setOnNavigationItemReselectedListener((android.view.MenuItem item) -> {
            NavDestination shown = navController.getCurrentDestination();
            // Example: on the track list, below the folders tab, tapping the folders item finds a
            // different destination id and navigates back up; on the folders tab itself nothing
            // happens.
            if (null == shown || item.getItemId() != shown.getId()) {
                NavigationUI.onNavDestinationSelected(item, navController);
            }
        });
        navController.addOnDestinationChangedListener((NavController controller, NavDestination destination, Bundle arguments) -> {
            int id = destination.getId();
            // Any destination not listed gives 0.
            currentPage = id == R.id.state_nav ? 1 : id == R.id.map_nav ? 2 : id == R.id.track_detail_nav ? 3
                    : id == R.id.track_dir_nav ? 4 : id == R.id.track_nav ? 5 : 0;
        });

        // The engine starts asynchronously. This callback runs later, and speak drops text until
        // it has run.
        textToSpeech = new TextToSpeech(getApplicationContext(), (int status) -> {
            if (TextToSpeech.SUCCESS == status) {
                textToSpeech.setLanguage(Locale.getDefault());
                speechReady = true;
            }
        });

        try {
            // AMap's search services (reverse geocoding, POI search) refuse to start until the privacy
            // policy was shown and agreed to, which the launcher's consent screen did before this screen opens.
            ServiceSettings.updatePrivacyShow(this, true, true);
            ServiceSettings.updatePrivacyAgree(this, true);
            // Creating GeocodeSearch can throw AMapException, and the catch then leaves
            // geocodeSearch null.
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // the native-ad loader (the panels and lists load through it); what it loads goes to NativeAdLoadedListener
        adLoader = new com.google.android.gms.ads.AdLoader.Builder(this, AppGlobals.bannerAdUnitId)
                .forNativeAd(new app.track.NativeAdLoadedListener(this)).build();

        // A missing key reads as "yes", so the guide shows unless exactly "no" was stored.
        SharedPreferences preferences = getSharedPreferences("First.ini", Context.MODE_PRIVATE);
        AppGlobals.autoShowUserGuide = !"no".equals(preferences.getString("needAutoShowUserGuide", "yes"));

        // Runs before the file import below, so the location service is requested first.
        continueStartup();

        // A track file opened from another app (forwarded by good8chenyang) is imported.
        Intent intent = getIntent();
        // Only a VIEW intent that carries data is treated as a track file; other launches import
        // nothing.
        if (null != intent && Intent.ACTION_VIEW.equals(intent.getAction()) && null != intent.getData()) {
            // Handed over through AppGlobals; importTrack takes it and clears it.
            AppGlobals.fileUri = intent.getData();
            importTrack();
        }
    }

    // import
    /**
     * Imports the GPX/KML/KMZ track file at AppGlobals.fileUri as a new record (type 2) in the folder
     * "Imported", read and stored on a worker thread; a file it can't read says so and stores nothing.
     */
    public void importTrack() {
        // Taken and cleared before the worker starts, so a second call for the same launch imports
        // nothing.
        final android.net.Uri uri = AppGlobals.fileUri;
        AppGlobals.fileUri = null;
        if (null == uri) {
            return;
        }
        // The folder name comes from a string resource, so it follows the device language.
        final String folder = getString(R.string.import_text);
        new Thread(() -> {
            // Parsing and storing run off the UI thread; a file that cannot be read gives null
            // data.
            app.track.TrackFileData data = app.track.TrackFileReader.read(getApplicationContext(), uri);
            // store returns the new record's id, below 0 on failure; null data also gives -1 here.
            final int recordId = null == data ? -1 : data.store(AppGlobals.trackDb, folder);
            // Dialogs, toasts and views are touched only back on the UI thread.
            runOnUiThread(() -> {
                if (recordId < 0) {
                    AppUtils.showMessageDialog(this, getString(R.string.import_file_error));
                    return;
                }
                // the folder and track lists load again; the folders tab shows the new track's folder
                monthGroups = null;
                AppGlobals.uiState.dirty = true;
                AppUtils.showToast(this, getString(R.string.import_file_done, folder));
                // Already on the folders tab, the list refreshes in place; from any other tab the
                // folders tab opens and loads fresh.
                if (primaryFragment() instanceof TrackDirFragment) {
                    ((TrackDirFragment) primaryFragment()).refreshList();
                } else if (null != bottomNav && !isFinishing()) {
                    bottomNav.setSelectedItemId(R.id.track_dir_nav);
                }
            });
        }).start();
    }

    // export (the detail tab's share panel: Gpx/Kml/KmzExportTask, on a worker thread)
    /** Path of the file the last export wrote; null while none. */
    public String exportedFilePath;
    /** Result of the last export: below 0 failed, above 0 the file is ready, 0 still running. */
    public int endIndex = 0;

    /**
     * Each format wrapper returns what exportTrackFile returns: the point count, or -1.
     */
    public int exportGpx() {
        return exportTrackFile("gpx");
    }

    public int exportTrackToKml() {
        return exportTrackFile("kml");
    }

    public int exportTrackToKmz() {
        return exportTrackFile("kmz");
    }

    // ads (play-services-ads): the loader, the ad it loaded last and that ad's view,
    // which NativeAdLoadedListener and the panels put into the visible tab's ad slot
    public com.google.android.gms.ads.AdLoader adLoader;
    /**
     * The latest loaded native ad; bindNativeAdView puts it into adView.
     */
    public com.google.android.gms.ads.nativead.NativeAd nativeAd;
    public com.google.android.gms.ads.nativead.NativeAdView adView;

    /** Requests a native ad while ads are on. */
    public void loadAd() {
        // With ads off nothing is requested, so NativeAdLoadedListener is never called.
        if (!AppGlobals.adsEnabled) {
            return;
        }
        // Asynchronous: the ad arrives at the NativeAdLoadedListener given to the loader in
        // onCreate.
        adLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * Puts the ad loaded last (nativeAd) into adView, ready to be placed: out of a slot no longer on screen (a
     * tab left), kept in the one shown (NativeAdLoadedListener binds up to three times per load).
     */
    public void bindNativeAdView() {
        // Created once and reused for every ad.
        if (null == adView) {
            adView = new com.google.android.gms.ads.nativead.NativeAdView(this);
        }
        // A View can have only one parent, and adding it to a new slot while it is still attached
        // throws IllegalStateException. So the view leaves a slot that is no longer shown, while a
        // slot still on screen keeps it.
        if (adView.getParent() instanceof android.view.ViewGroup && !((android.view.View) adView.getParent()).isShown()) {
            ((android.view.ViewGroup) adView.getParent()).removeView(adView);
        }
        // nativeAd is null until the first ad has loaded.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Writes the track open in the detail tab (AppGlobals.session.recordName) under the external Documents
     * folder and sets exportedFilePath; returns the number of points written, or -1 when it fails.
     */
    public int exportTrackFile(String format) {
        // Cleared first, so a failed export never leaves the previous file's path behind.
        exportedFilePath = null;
        try {
            app.track.TrackFileData data = app.track.TrackFileData.load(AppGlobals.trackDb.getReadableDatabase(),
                    AppGlobals.session.recordName);
            // A missing track, or one without points, fails with -1 before any file is written.
            if (null == data || data.points.isEmpty()) {
                return -1;
            }
            // Writes the file in the given format; null means the write failed.
            java.io.File file = app.track.TrackFileWriter.export(this, data, format);
            if (null == file) {
                return -1;
            }
            exportedFilePath = file.getAbsolutePath();
            // A positive count means the file is ready; a track of 250 points returns 250.
            return data.points.size();
        } catch (Exception e) {
            // Any exception, from the database or from the writer, also gives -1 and no path.
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The start-up after the screen is up: with location access (fine or coarse) the location service starts;
     * without it the disclosure dialog asks for it (request 101).
     */
    public void continueStartup() {
        // Set before the permission check, whichever way the check goes.
        startupDone = true;
        int status = AppUtils.checkLocationPermission(this);
        AppGlobals.locationPermissionStatus = status;
        // A status of 0 or above means location access is granted (0 without background access, as
        // onRequestPermissionsResult shows), and -100 is handled the same way. Any other value
        // opens the disclosure dialog.
        if (status >= 0 || status == -100) {
            startLocationService();
        } else {
            // Every other negative status is stored as -1.
            AppGlobals.locationPermissionStatus = -1;
            AppUtils.showBackgroundLocationDialog(this);
        }
    }

    /**
     * Starts the foreground location service (good4chenyang); it publishes itself and calls back when it starts.
     * While battery optimisation still applies to the app, the battery guide follows.
     */
    public void startLocationService() {
        // The service sets AppGlobals.trackService once it runs, so a service that has already
        // started is never started again from here.
        if (null != AppGlobals.trackService) {
            return;
        }
        try {
            // After startForegroundService, the platform requires the service to call
            // startForeground soon after it starts.
            getApplicationContext().startForegroundService(new Intent(this, good4chenyang.class));
            // The battery guide follows only if the start call returned without throwing.
            if (!AppUtils.isBatteryOptimizationIgnored(this)) {
                AppUtils.showBatteryOptimizationDialog(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: // fine + coarse location
                AppGlobals.locationPermissionRequested = true;
                // The status is read again after the answer, rather than taken from grantResults.
                AppGlobals.locationPermissionStatus = AppUtils.checkLocationPermission(this);
                // Example: the user grants fine location but not background access, so the status
                // is 0; the service starts and the background dialog asks again.
                if (AppGlobals.locationPermissionStatus >= 0) {
                    startLocationService();
                }
                if (0 == AppGlobals.locationPermissionStatus) { // granted without background access
                    AppUtils.showBackgroundLocationDialog(this);
                }
                break;
            case 102: // background location
                AppGlobals.locationPermissionRequested = true;
                // Background answer: only the stored status changes, and a running service keeps
                // going.
                AppGlobals.locationPermissionStatus = AppUtils.checkLocationPermission(this);
                break;
            case 103: // storage + media location: the media scan can run
                // The scan starts only when storage access really was granted; a refusal starts
                // nothing.
                if (AppUtils.hasStoragePermission(this)) {
                    startLocationScan();
                }
                break;
            case 104: // camera: the capture buttons check it again when pressed
            default:
                break;
        }
    }

    /**
     * Result 200: the user answered the location-settings dialog the service opened (good4chenyang.
     * requestLocationUpdates); once settings are on, the service asks for updates again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other results, or no running service, are ignored.
        if (200 == requestCode && RESULT_OK == resultCode && null != AppGlobals.trackService) {
            AppGlobals.trackService.refreshLocationRequest();
        }
    }

    /**
     * Starts the scan of the device's photos and videos into AppGlobals.mediaLibrary (called once the service
     * runs and storage access is granted).
     */
    public void startLocationScan() {
        // Without a library object no scan runs.
        if (null != AppGlobals.mediaLibrary) {
            AppGlobals.mediaLibrary.startScan(getApplicationContext());
        }
    }

    /**
     * Moves the shared map to the latest fix of the location service (or its fallback location).
     */
    public void centerOnLocation() {
        good4chenyang tracker = AppGlobals.trackService;
        if (null == tracker || null == AppGlobals.mapState.aMap) {
            return;
        }
        // The latest fix is preferred and the fallback is used only while there is none; with
        // neither, the camera does not move.
        Location location = tracker.mLastFixedLocation;
        if (null == location) {
            location = tracker.fallbackLocation();
        }
        if (null == location) {
            return;
        }
        // Device coordinates are converted into the map's coordinate system before the camera
        // moves.
        final LatLng target = AppUtils.convertCoordinate(location.getLatitude(), location.getLongitude());
        // The camera moves on the UI thread, because this method may be called from other threads.
        runOnUiThread(() -> AppGlobals.mapState.aMap.moveCamera(CameraUpdateFactory.changeLatLng(target)));
    }

    /**
     * Speaks the text (queued after what is being said). Callable from any thread; silent until the
     * speech engine is ready.
     */
    public synchronized void speak(String text) {
        // synchronized because service and UI threads may call it at the same time; null text is
        // ignored.
        if (null == textToSpeech || !speechReady || null == text) {
            return;
        }
        // QUEUE_ADD appends after the current speech; the nanoTime utterance id is different for
        // each call.
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(System.nanoTime()));
    }

    /**
     * Shows the busy overlay with the text; callable from any thread.
     */
    public void showProgress(final String text) {
        // Hops to the UI thread, because setProgressText must not run on any other thread.
        runOnUiThread(() -> setProgressText(text));
    }

    /**
     * Shows the busy overlay with the text (UI thread); updateProgress hides it.
     */
    public void setProgressText(String text) {
        // Without the overlay views nothing is shown.
        if (null == progressArea) {
            return;
        }
        progressText.setText(text);
        AppUtils.showLoadingIcon(this, progressImage);
    }

    /**
     * Hides the busy overlay (UI thread).
     */
    public void updateProgress() {
        AppUtils.hideLoadingIcon(this, progressImage);
    }

    /**
     * Hides the busy overlay from any thread.
     */
    public void updateProgressOnUiThread() {
        runOnUiThread(this::updateProgress);
    }

    /**
     * Shows the help page on keeping the recording running in the background once the voice dialog has closed, unless the user chose "don't show again"; its
     * buttons continue this activity's start-up (AppGlobals.startupTarget).
     */
    public static void openHelp(MainActivity activity) {
        // Nothing opens without an activity, or once the guide has been switched off.
        if (null == activity || !AppGlobals.autoShowUserGuide) {
            return;
        }
        // Held globally so the help page, which is a separate activity, can call back into this
        // one.
        AppGlobals.startupTarget = activity;
        Intent intent = new Intent(activity, PreviewWebInfo.class);
        // The asset file name comes from a string resource, so each language can ship its own
        // page.
        intent.putExtra("webAddr", "file:///android_asset/" + activity.getString(R.string.b_setting_file_name));
        intent.putExtra("showType", 1);
        activity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mState = 1;
    }

    @Override
    protected void onPause() {
        mState = 0;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // AMap's MapView keeps its own state in the same bundle.
        if (null != AppGlobals.mapState.mapView) {
            AppGlobals.mapState.mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops queued countdown ticks and message 7, so countdownTick never runs on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        if (null != textToSpeech) {
            // Releases the speech engine; speak returns early afterwards because textToSpeech is
            // null.
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        if (null != AppGlobals.mapState.mapView) {
            // The shared map view is destroyed and cleared in every holder, so no tab reuses it.
            AppGlobals.mapState.mapView.onDestroy();
            AppGlobals.mapState.mapView = null;
            AppGlobals.mapState.aMap = null;
            AppGlobals.session.mapView = null;
        }
        // Cleared only if it still points here: a new instance may already have published itself
        // in its own onCreate before this one is destroyed.
        if (AppGlobals.mainActivity == this) {
            AppGlobals.mainActivity = null;
        }
        if (AppGlobals.startupTarget == this) {
            AppGlobals.startupTarget = null;
        }
        super.onDestroy();
    }

    /**
     * POI search result (MapFragment.searchPoi): the results fill the map tab's list (PoiListUpdater); a failed
     * search shows AMap's error text.
     */
    @Override
    public void onPoiSearched(PoiResult result, int code) {
        // The overlay is hidden whatever the result.
        updateProgress();
        if (AMapException.CODE_AMAP_SUCCESS != code) {
            // On failure the error dialog shows and the result list is not updated.
            new AlertDialog.Builder(this).setMessage(searchErrorText(code))
                    .setPositiveButton(R.string.got_it_btn, new NoOpDialogListener(this)).show();
            return;
        }
        // Stored even when the map tab is not visible; the list is filled only when it is.
        AppGlobals.mapState.poiResult = result;
        MapFragment mapFragment = visibleMapFragment();
        if (null != mapFragment) {
            // The callback's thread is not relied on, so the list is filled on the UI thread.
            runOnUiThread(new PoiListUpdater(mapFragment, this));
        }
    }

    // the app searches by keyword only (no single-POI lookups)
    @Override
    public void onPoiItemSearched(PoiItem item, int code) {
    }

    /**
     * Reverse-geocode result (reverseGeocode): the address becomes the marker's snippet and the record's
     * start name (types 1 and 4) or end name (type 2).
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        // A failed lookup, or one without an address, changes nothing.
        if (AMapException.CODE_AMAP_SUCCESS != code || null == result || null == result.getRegeocodeAddress()) {
            return;
        }
        String address = result.getRegeocodeAddress().getFormatAddress();
        if (null == address || address.isEmpty()) {
            return;
        }
        int recordId = -1;
        // geocodeType holds the value from the latest reverseGeocode call; 4 is the map tab's
        // start marker of the track being recorded.
        if (4 == geocodeType) {
            Marker marker = AppGlobals.mapState.startMarker;
            // the start marker is redrawn from its options on every fix
            if (null != AppGlobals.mapState.startMarkerOptions) {
                AppGlobals.mapState.startMarkerOptions.snippet(address);
            }
            // The live marker, if one is drawn, shows the address at once.
            if (null != marker) {
                marker.setSnippet(address);
                marker.showInfoWindow();
            }
            // The record being recorded, or -1 when there is no service, so the database is left
            // alone.
            recordId = null == AppGlobals.trackService ? -1 : AppGlobals.trackService.mDid;
        } else if (1 == geocodeType || 2 == geocodeType) {
            // Types 1 and 2 come from the detail tab, and its marker is updated only while that
            // tab is visible.
            TrackDetailFragment detailFragment = visibleDetailFragment();
            if (null != detailFragment) {
                detailFragment.setTrackMarkerSnippet(geocodeType, address);
            }
            // The track that is open in the detail tab.
            recordId = AppGlobals.session.descId;
            // the track list shows the folders in memory: the open track's row takes the name as well
            for (app.track.DirEntry dir : null == monthGroups ? new java.util.ArrayList<app.track.DirEntry>() : monthGroups) {
                for (app.track.TrackRecordItem item : dir.tracks) {
                    // Rows are matched by record name, which startTrackRecording makes unique.
                    if (null != item.recordName && item.recordName.equals(AppGlobals.session.recordName)) {
                        if (2 == geocodeType) {
                            item.endName = address;
                        } else {
                            item.startName = address;
                        }
                    }
                }
            }
        }
        // Type 2 writes end_name, and types 1 and 4 write the start name; for example, the address
        // of the map tab's start marker becomes the recording's start name.
        if (recordId >= 0 && null != AppGlobals.trackDb) {
            if (2 == geocodeType) {
                AppGlobals.trackDb.updateEndName(address, recordId);
            } else {
                AppGlobals.trackDb.updateRecordStartName(address, recordId);
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int code) {
    }

    // map tab and notes: map controls, voice reports, notes with their media, POI results, addresses
    /** Selected row of the POI result list (-1 none). */
    public int currentIndex = -1;
    /** What the pending reverse geocode names: 1/2 the detail tab's start/end marker, 4 the map tab's start marker. */
    public int geocodeType = 0;
    /** Press-start time of a push-to-talk voice note. */
    public long startTime = 0;
    /**
     * One recorder serves all voice notes: startVoiceRecording starts it, and addVoiceRecordItem
     * or hideNoteEditor stops it.
     */
    public final AudioRecorder audioRecorder = new AudioRecorder();
    /** The recorder's output file while a voice note is recorded; addVoiceRecordItem copies it to the track. */
    public String voiceRecordPath = null;
    /** The edited note's media as they were when the editor opened; cancel puts them back. */
    public ArrayList<RecordNote> editBackup = null;
    /** Media type (0 photo, 1 video) of the pending camera capture, whose output is AppGlobals.cameraUri. */
    public int captureType = 0;

    /** The visible tab's fragment, or null. */
    public Fragment primaryFragment() {
        // null until onCreate has set up the nav host.
        return null == navHostFragment ? null : navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The map tab when it is the visible tab, else null. */
    public MapFragment visibleMapFragment() {
        Fragment fragment = primaryFragment();
        return fragment instanceof MapFragment ? (MapFragment) fragment : null;
    }

    /** The track detail tab when it is the visible tab, else null. */
    public TrackDetailFragment visibleDetailFragment() {
        Fragment fragment = primaryFragment();
        return fragment instanceof TrackDetailFragment ? (TrackDetailFragment) fragment : null;
    }

    /** The note in the editor: the detail tab's on page 3, else the map tab's. */
    public TrackMarkerData editedNote() {
        // Every page other than 3 (status, map, folders, track list, or 0) resolves to the map
        // tab's note.
        return 3 == currentPage ? AppGlobals.session.currentNote : AppGlobals.mapState.currentNote;
    }

    public View.OnClickListener mapTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AMap aMap = AppGlobals.mapState.aMap;
            if (null != aMap) {
                // Toggles between satellite and normal; any other map type switches to satellite.
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE == aMap.getMapType() ? AMap.MAP_TYPE_NORMAL : AMap.MAP_TYPE_SATELLITE);
            }
        }
    };

    public View.OnClickListener zoomOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != AppGlobals.mapState.aMap) {
                // One zoom level per press, with no animation.
                AppGlobals.mapState.aMap.moveCamera(CameraUpdateFactory.zoomOut());
            }
        }
    };

    public View.OnClickListener zoomInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != AppGlobals.mapState.aMap) {
                AppGlobals.mapState.aMap.moveCamera(CameraUpdateFactory.zoomIn());
            }
        }
    };

    public View.OnClickListener locateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The camera moves to the latest fix before the marker is refreshed.
            centerOnLocation();
            MapFragment mapFragment = visibleMapFragment();
            if (null != mapFragment) {
                mapFragment.updateCurrentMarker(null);
            }
        }
    };

    /**
     * Voice reports while recording: reportVoice below 0 is on, otherwise off (config "report_voice").
     */
    public View.OnClickListener reportVoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: -1 (on) becomes 1 (off), and 1 or 0 becomes -1 (on).
            AppGlobals.mapState.reportVoice = AppGlobals.mapState.reportVoice < 0 ? 1 : -1;
            if (null != AppGlobals.trackDb) {
                // Stored so the next recording can reuse it when the dialog is set not to show
                // again.
                AppGlobals.trackDb.setConfigValue("report_voice", AppGlobals.mapState.reportVoice);
            }
            MapFragment mapFragment = visibleMapFragment();
            if (null != mapFragment) {
                // Only the map tab's buttons follow the change here.
                mapFragment.updateRecordButtons();
            }
        }
    };

    /**
     * A new note (note_id = the last one + 1) opened in the editor: on the map tab at the latest fix of the
     * track being recorded, on the detail tab ("add a note here") at the map's centre on the track shown.
     * From the status tab the map tab opens and replays this click (mapState.pendingAddNote).
     */
    public View.OnClickListener addNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            good4chenyang tracker = AppGlobals.trackService;
            TrackDetailFragment detailFragment = visibleDetailFragment();
            MapFragment mapFragment = visibleMapFragment();
            // Both the database (for the next note id) and the map are needed.
            if (null == AppGlobals.trackDb || null == AppGlobals.mapState.aMap) {
                return;
            }
            // fields as TrackLoadTask reads the rows back: map position, raw position, altitude, time in seconds
            TrackMarkerData note = new TrackMarkerData();
            if (null != detailFragment) {
                // With no track open in the detail tab, no note is made.
                if (AppGlobals.session.descId < 0) {
                    return;
                }
                // The camera target is already in map coordinates, so the same pair serves as both
                // map and raw position; no altitude is set.
                LatLng centre = AppGlobals.mapState.aMap.getCameraPosition().target;
                note.descId = AppGlobals.session.descId;
                note.latitude = note.gpsLatitude = centre.latitude;
                note.longitude = note.gpsLongitude = centre.longitude;
                // Seconds with a fraction, the same unit the location branch below stores.
                note.noteTime = System.currentTimeMillis() / 1000.0;
            } else {
                // On the map side, a note needs a running recording (mTrackingType 1).
                if (null == tracker || 1 != tracker.mTrackingType) {
                    return;
                }
                if (1 == currentPage) {
                    // Returns before any note is built; the fix-based branch below runs when the
                    // click is replayed.
                    AppGlobals.mapState.pendingAddNote = 1;
                    bottomNav.setSelectedItemId(R.id.map_nav);
                    return;
                }
                Location location = tracker.mLastFixedLocation;
                if (null == location) {
                    location = tracker.fallbackLocation();
                }
                // With the map tab not visible (for example, on the folders tab) or no location at
                // all, nothing is added.
                if (null == mapFragment || null == location) {
                    return;
                }
                // Only the map position is converted; the raw latitude and longitude keep the
                // fix's own values.
                LatLng position = AppUtils.convertCoordinate(location.getLatitude(), location.getLongitude());
                note.descId = tracker.mDid;
                note.latitude = position.latitude;
                note.longitude = position.longitude;
                note.gpsLatitude = location.getLatitude();
                note.gpsLongitude = location.getLongitude();
                note.altitude = location.getAltitude();
                // The fix time is in milliseconds: 123456 ms is stored as 123.456 s.
                note.noteTime = location.getTime() / 1000.0;
            }
            // The next id within this record: a last note id of 4 gives 5.
            note.noteId = AppGlobals.trackDb.getLastNoteId(note.descId) + 1;
            // A new note has no earlier media to restore on cancel.
            editBackup = null;
            if (null != detailFragment) {
                detailFragment.locateNoteArea.setVisibility(View.GONE);
                AppGlobals.session.newNote = note;
                detailFragment.hideDisplayNoteArea();
                // Mode 1 opens the editor for a new note; restartClickListener uses 2 for an
                // existing one.
                detailFragment.showNoteEditor(1);
            } else {
                // The map tab keeps the new note in mapState until it is saved.
                AppGlobals.mapState.newNote = note;
                mapFragment.hideDisplayNoteArea();
                mapFragment.showEditNoteArea(1);
            }
        }
    };

    /**
     * Saves the edited note (its marker row and one row per media item, TrackDbHelper.saveRecord), puts or
     * updates its marker on the map and closes the editor.
     */
    public View.OnClickListener saveNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MapFragment mapFragment = visibleMapFragment();
            TrackDetailFragment detailFragment = visibleDetailFragment();
            TrackMarkerData note = editedNote();
            // Needs the map or detail tab to be visible and a note in its editor.
            if ((null == mapFragment && null == detailFragment) || null == note || null == AppGlobals.trackDb) {
                return;
            }
            // The title and description come from whichever tab is visible.
            note.name = (null != mapFragment ? mapFragment.noteTitleInput : detailFragment.noteTitleEdit).getText().toString();
            note.description = (null != mapFragment ? mapFragment.noteDescInput : detailFragment.noteDescEdit).getText().toString();
            // If the save fails, the editor stays open and nothing on the map changes.
            if (!AppGlobals.trackDb.saveRecord(note)) {
                return;
            }
            editBackup = null;
            // A note saved for the first time gets a fixed, non-draggable marker at its map
            // position; an existing note keeps its marker.
            if (null == note.marker && null != AppGlobals.mapState.aMap) {
                note.markerOptions = new MarkerOptions();
                note.markerOptions.position(new LatLng(note.latitude, note.longitude));
                note.markerOptions.draggable(false);
                note.marker = AppGlobals.mapState.aMap.addMarker(note.markerOptions);
            }
            if (null != note.marker) {
                note.marker.setTitle(note.name);
                note.marker.setSnippet(note.description);
            }
            // The contains check keeps an edited note from being listed twice.
            ArrayList<TrackMarkerData> markers = null != mapFragment ? AppGlobals.mapState.markers : AppGlobals.session.markers;
            if (!markers.contains(note)) {
                markers.add(note);
            }
            hideNoteEditor();
        }
    };

    /**
     * Cancel: a new note is dropped, an edited one gets its media back; the editor closes.
     */
    public View.OnClickListener hideEditPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MapFragment mapFragment = visibleMapFragment();
            TrackDetailFragment detailFragment = visibleDetailFragment();
            TrackMarkerData note = editedNote();
            // Only an edit, which made a backup, gets its media list back; a new note has no
            // backup.
            if (null != note && null != editBackup) {
                note.mediaItems = editBackup;
            }
            editBackup = null;
            // A new note in mode 1 is dropped by clearing the tab's current note; an edited note
            // stays.
            if (null != mapFragment && 1 == mapFragment.mode) {
                AppGlobals.mapState.currentNote = null;
            } else if (null != detailFragment && 1 == detailFragment.noteEditMode) {
                AppGlobals.session.currentNote = null;
            }
            hideNoteEditor();
        }
    };

    /** Closes the visible tab's editor and its voice area (a voice note being recorded is stopped). */
    public void hideNoteEditor() {
        // A voice note still being recorded is stopped and its path cleared, so nothing is added
        // from it.
        if (null != voiceRecordPath) {
            audioRecorder.stop();
            voiceRecordPath = null;
        }
        MapFragment mapFragment = visibleMapFragment();
        TrackDetailFragment detailFragment = visibleDetailFragment();
        if (null != mapFragment) {
            // The keyboard is hidden through the title field, then the voice area and the editor
            // close.
            AppUtils.hideKeyboard(mapFragment.noteTitleInput);
            mapFragment.recordVoiceArea.setVisibility(View.GONE);
            mapFragment.editNoteArea.setVisibility(View.GONE);
        } else if (null != detailFragment) {
            AppUtils.hideKeyboard(detailFragment.noteTitleEdit);
            detailFragment.recordVoiceArea.setVisibility(View.GONE);
            detailFragment.editNoteArea.setVisibility(View.GONE);
        }
    }

    // the note display panel's close and OK buttons
    public View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes the display panel on whichever tab is visible.
            MapFragment mapFragment = visibleMapFragment();
            TrackDetailFragment detailFragment = visibleDetailFragment();
            if (null != mapFragment) {
                mapFragment.hideDisplayNoteArea();
            } else if (null != detailFragment) {
                detailFragment.hideDisplayNoteArea();
            }
        }
    };

    /**
     * The same instance, so the close and OK buttons do the same thing.
     */
    public View.OnClickListener stopClickListener = playPauseClickListener;

    /** Edit the displayed note: the editor opens on it (mode 2). */
    public View.OnClickListener restartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MapFragment mapFragment = visibleMapFragment();
            TrackDetailFragment detailFragment = visibleDetailFragment();
            TrackMarkerData note = editedNote();
            if ((null == mapFragment && null == detailFragment) || null == note) {
                return;
            }
            // A separate list holding the same items, so media added or removed while editing
            // leave the backup as it was.
            editBackup = new ArrayList<RecordNote>(note.mediaItems);
            if (null != mapFragment) {
                mapFragment.hideDisplayNoteArea();
                // Mode 2 edits the existing note.
                mapFragment.showEditNoteArea(2);
            } else {
                detailFragment.hideDisplayNoteArea();
                detailFragment.showNoteEditor(2);
            }
        }
    };

    /** Delete the displayed note after a confirmation (DeleteNoteDialogListener). */
    public View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // DeleteNoteDialogListener does the deletion on OK, and Cancel does nothing.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(R.string.confirm_to_delete_text)
                    .setPositiveButton(R.string.ok, new DeleteNoteDialogListener(MainActivity.this))
                    .setNegativeButton(R.string.cancel, new NoOpDialogListener(MainActivity.this))
                    .show();
        }
    };

    // camera photo and video for the edited note (permission 104)
    public final ActivityResultLauncher<Intent> captureLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                // Only an accepted capture is added, and only then is the media grid rebuilt.
                if (RESULT_OK == result.getResultCode() && addCapturedItem()) {
                    refreshFragmentViews();
                }
            });

    public View.OnClickListener photoCaptureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startCapture(0);
        }
    };

    public View.OnClickListener videoCaptureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startCapture(1);
        }
    };

    /** Opens the camera app for a photo (0) or a video (1) into a new MediaStore entry. */
    public void startCapture(int type) {
        // Nothing is captured while no note is being edited.
        if (null == editedNote()) {
            return;
        }
        if (!AppUtils.hasCameraPermission(this)) {
            // The answer to this request (104) starts nothing, so the button has to be pressed
            // again.
            AppUtils.requestCameraPermission(this);
            return;
        }
        // The name is the current time in milliseconds plus an extension, such as 1234567.jpg or
        // 1234567.mp4; null means the entry could not be made.
        Uri uri = AppUtils.insertMediaStoreEntry(System.currentTimeMillis() + (0 == type ? ".jpg" : ".mp4"), type);
        if (null == uri) {
            return;
        }
        // Kept globally because the result arrives later in captureLauncher, which reads it
        // through addCapturedItem.
        AppGlobals.cameraUri = uri;
        captureType = type;
        Intent intent = new Intent(0 == type ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app writes into the entry, so it gets write access to that URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // launch throws when no app handles the capture intent, and the exception is only
            // logged.
            captureLauncher.launch(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds the captured photo or video (AppGlobals.cameraUri) to the edited note. */
    public boolean addCapturedItem() {
        TrackMarkerData note = editedNote();
        // With no note or no pending capture, nothing is added.
        if (null == note || null == AppGlobals.cameraUri) {
            return false;
        }
        RecordNote item = new RecordNote();
        item.mediaType = captureType;
        item.mediaUri = AppGlobals.cameraUri.toString();
        // The media itself serves as its own thumbnail.
        item.thumbUri = item.mediaUri;
        String path = AppUtils.getPathFromUri(getApplicationContext(), AppGlobals.cameraUri, captureType);
        // Without a file path, the path fields keep RecordNote's defaults.
        if (null != path) {
            item.mediaPath = path;
            item.thumbPath = path;
        }
        try {
            // A MediaStore URI ends in the row id, so a URI ending in /media/42 gives 42; a
            // non-numeric segment leaves the ids unset.
            item.mediaId = Integer.parseInt(AppGlobals.cameraUri.getLastPathSegment());
            item.thumbId = item.mediaId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Milliseconds here, unlike a marker note's noteTime, which is in seconds.
        item.noteTime = System.currentTimeMillis();
        note.mediaItems.add(item);
        // Cleared so a later result cannot add the same capture twice.
        AppGlobals.cameraUri = null;
        return true;
    }

    // voice notes: the editor's voice area, held down to record (AudioRecorder), released to add the note
    public View.OnClickListener panelOneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Microphone access is requested (105), but the voice area opens anyway;
            // startVoiceRecording checks again.
            if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.RECORD_AUDIO)) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 105);
            }
            showVoiceArea(View.VISIBLE);
        }
    };

    public View.OnClickListener panelTwoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showVoiceArea(View.GONE);
        }
    };

    public void showVoiceArea(int visibility) {
        MapFragment mapFragment = visibleMapFragment();
        TrackDetailFragment detailFragment = visibleDetailFragment();
        if (null != mapFragment) {
            mapFragment.recordVoiceArea.setVisibility(visibility);
        } else if (null != detailFragment) {
            detailFragment.recordVoiceArea.setVisibility(visibility);
        }
    }

    /** Starts recording a voice note into the cache (needs RECORD_AUDIO). */
    public void startVoiceRecording() {
        if (PackageManager.PERMISSION_GRANTED != checkSelfPermission(Manifest.permission.RECORD_AUDIO)) {
            // Asks and returns; recording starts only on a later press, once access is granted.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 105);
            return;
        }
        // One fixed cache file, overwritten by every recording; addVoiceRecordItem copies it out.
        voiceRecordPath = new File(getCacheDir(), "voice_record.m4a").getPath();
        try {
            // A failed start clears the path, which tells hideNoteEditor and addVoiceRecordItem
            // that nothing is recording.
            if (!audioRecorder.start(voiceRecordPath)) {
                voiceRecordPath = null;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            voiceRecordPath = null;
        }
    }

    /**
     * Stops the recording and adds it to the edited note as a voice item (type 2), copied to
     * mediaDirectory/<track>/<millis>_voice.m4a. False when nothing was recorded or the copy failed.
     */
    public boolean addVoiceRecordItem() {
        String recorded = voiceRecordPath;
        // Cleared before stopping, so a second release finds null and returns false.
        voiceRecordPath = null;
        // A failed stop leaves no usable file, so nothing is added.
        if (null == recorded || !audioRecorder.stop()) {
            return false;
        }
        TrackMarkerData note = editedNote();
        // On the detail tab this is the open track's name, elsewhere the recording's name. On the
        // map tab with no service the name is null and nothing is added.
        String trackName = 3 == currentPage ? AppGlobals.session.recordName
                : null == AppGlobals.trackService ? null : AppGlobals.trackService.mRdName;
        if (null == note || null == trackName) {
            return false;
        }
        // Copies the cache file into the track's media folder; null means the copy failed.
        String path = AppUtils.copyMediaFile(this, getString(R.string.app_name), recorded, 2, trackName);
        if (null == path) {
            return false;
        }
        RecordNote item = new RecordNote();
        item.mediaType = AppUtils.getMediaType(path);
        item.mediaPath = path;
        // Voice items get a file URI only, with no MediaStore id.
        item.mediaUri = Uri.fromFile(new File(path)).toString();
        item.noteTime = System.currentTimeMillis();
        note.mediaItems.add(item);
        return true;
    }

    /** Rebinds the editor's media grid of the visible tab. */
    public void refreshFragmentViews() {
        MapFragment mapFragment = visibleMapFragment();
        TrackDetailFragment detailFragment = visibleDetailFragment();
        if (null != mapFragment) {
            // The media grids are rebuilt on the UI thread, whichever thread calls this.
            runOnUiThread(new MediaTableUpdater(mapFragment, this));
        } else if (null != detailFragment) {
            runOnUiThread(new DetailMediaTableUpdater(detailFragment, this));
        }
    }

    /** The AMap error text of a failed search. */
    public static String searchErrorText(int code) {
        // Three client-side network errors get AMap's own texts. Any other code, such as 42, gets
        // the unknown-error text followed by " (42)".
        switch (code) {
            case AMapException.CODE_AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION:
                return AMapException.AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION;
            case AMapException.CODE_AMAP_CLIENT_UNKNOWHOST_EXCEPTION:
                return AMapException.AMAP_CLIENT_UNKNOWHOST_EXCEPTION;
            case AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION:
                return AMapException.AMAP_CLIENT_NETWORK_EXCEPTION;
            default:
                return AMapException.AMAP_CLIENT_UNKNOWN_ERROR + " (" + code + ")";
        }
    }

    /**
     * Names a start or end marker from its position (ReverseGeocodeThread); onRegeocodeSearched gets the
     * address. type: 1/2 the detail tab's start/end marker, 4 the map tab's start marker.
     */
    public void reverseGeocode(LatLng latLng, int type) {
        // Without a geocoder or a position, nothing is looked up.
        if (null == geocodeSearch || null == latLng) {
            return;
        }
        // Set before the worker starts, so onRegeocodeSearched reads the matching type.
        geocodeType = type;
        new ReverseGeocodeThread(this, latLng).start();
    }

    // gallery photos and videos for the edited note: the album screens (ListAlbumActivity, ListAlbumDetailActivity)
    // leave the ticked items in mediaLibrary.selectedItems on OK (back unticks them)
    public final ActivityResultLauncher<Intent> albumLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                // Runs for every result code; whether anything is added depends on the selection
                // alone.
                if (addSelectedMedia()) {
                    refreshFragmentViews();
                }
            });

    public View.OnClickListener albumPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openAlbums(1);
        }
    };

    public View.OnClickListener albumVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openAlbums(2);
        }
    };

    /** Opens the photo (1) or video (2) albums, after storage access (request 103). */
    public void openAlbums(int mediaType) {
        if (null == editedNote() || null == AppGlobals.mediaLibrary) {
            return;
        }
        // Without storage access, the request (103) starts the media scan once it is granted, and
        // the albums open on a later press.
        if (!AppUtils.hasStoragePermission(this)) {
            AppUtils.requestStoragePermission(this);
            return;
        }
        Intent intent = new Intent(this, ListAlbumActivity.class);
        intent.putExtra("MediaType", mediaType);
        albumLauncher.launch(intent);
    }

    /**
     * Adds the items ticked in the albums to the edited note (photo type 0, video type 1, with their
     * MediaStore thumbnails) and clears the selection. False when nothing was ticked.
     */
    public boolean addSelectedMedia() {
        TrackMarkerData note = editedNote();
        if (null == note || null == AppGlobals.mediaLibrary || AppGlobals.mediaLibrary.selectedItems.isEmpty()) {
            return false;
        }
        for (MediaLibrary.MediaItem media : AppGlobals.mediaLibrary.selectedItems) {
            // Items without a URI are skipped.
            if (null == media.id) {
                continue;
            }
            RecordNote item = new RecordNote();
            // typeCode 0 becomes a photo (0), and every other code becomes a video (1).
            item.mediaType = 0 == media.typeCode ? 0 : 1;
            item.mediaUri = media.id;
            item.mediaPath = null == media.path ? item.mediaPath : media.path;
            item.mediaId = media.mediaId;
            // The thumbnail falls back to the media path, and on the next lines to the media URI
            // and id; a thumbId of -1 uses mediaId.
            item.thumbPath = null == media.thumbPath ? item.mediaPath : media.thumbPath;
            item.thumbUri = null == media.thumbUri ? media.id : media.thumbUri;
            item.thumbId = media.thumbId >= 0 ? media.thumbId : media.mediaId;
            item.imageRotate = media.orientation;
            item.noteTime = System.currentTimeMillis();
            note.mediaItems.add(item);
            // Unticked so the album grid shows it clear next time.
            media.selected = false;
        }
        // Cleared after copying, so the same items are not added again.
        AppGlobals.mediaLibrary.selectedItems.clear();
        return true;
    }

    // folders and track lists (TrackDirFragment, TrackFragment, the save picker)
    /** Every folder with its tracks, loaded once by loadRecordGroups; null until loaded. */
    public java.util.List<app.track.DirEntry> monthGroups = null;
    /**
     * The folders that the save picker summarises and searchRecords scans; both set it from
     * monthGroups.
     */
    public java.util.List<app.track.DirEntry> allDays = null;
    /** The folders shown: allDays, or filteredTracks after a search (recordCount 1). */
    public java.util.List<app.track.DirEntry> allTracks = null;
    /**
     * The result of the last search.
     */
    public java.util.List<app.track.DirEntry> filteredTracks = null;
    public int recordCount = 0;
    /** 0 while TrackDirFragment's view is live (albumCount) and TrackFragment's (lastCount). */
    public int albumCount = 1;
    public int lastCount = 1;
    /** Highlighted folder row in allTracks, and the folder opened in the track list (-1 none). */
    public int selectedDirIndex = -1;
    public int openDirIndex = -1;
    /** Selected track in the opened folder, and the target folder of the move picker (-1 none). */
    public int lastEventIndex = -1;
    public int lastSearchIndex = -1;
    /** The save picker: folder names with track counts, its adapter, selected row and button. */
    public java.util.List<app.track.TrackDirItem> saveDirItems = null;
    public app.track.SaveDirAdapter saveDirAdapter = null;
    /**
     * The selected row of the save picker: showSaveDirPanel resets it to 0 and
     * saveDirOkClickListener reads it.
     */
    public int currentPosition = 0;
    public ShareTrackButton shareButton = null;

    // image-loader options of the thumbnail grids (thumbnailOptions) and of the photo-marker icons (displayOptions)
    public com.nostra13.universalimageloader.core.DisplayImageOptions thumbnailOptions =
            new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    /**
     * The same options object, so both kinds of image share memory and disk caching and EXIF
     * rotation.
     */
    public com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = thumbnailOptions;

    // following a saved track (TrackDetailFragment)
    /** The detail tab's voice button while following: switches spoken reports on (-1) and off (1). */
    public View.OnClickListener reportNaviVoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: -1 (on) becomes 1, and 1 or 0 becomes -1.
            AppGlobals.session.voiceReportMode = AppGlobals.session.voiceReportMode < 0 ? 1 : -1;
            // The button's background shows the new state.
            v.setBackgroundResource(AppGlobals.session.voiceReportMode < 0
                    ? R.drawable.b600_remove_report_background : R.drawable.b600_report_background);
        }
    };

    /**
     * Fills monthGroups with one folder per month_info in record_tb (newest first); the folder's own
     * row (type -1) adds no track. Tracks become TrackRecordItems.
     */
    public boolean loadRecordGroups() {
        // Appends to monthGroups, which must already be a list (searchRecords makes an empty one);
        // a null list or a null database returns false.
        if (null == monthGroups || null == app.track.AppGlobals.trackDb) {
            return false;
        }
        // Maps each folder name to its entry. Rows come newest first, so folders are listed in the
        // order of their newest row.
        java.util.Map<String, app.track.DirEntry> byName = new java.util.HashMap<>();
        try {
            android.database.Cursor c = app.track.AppGlobals.trackDb.getReadableDatabase().query("record_tb",
                    null, null, null, null, null, "record_time desc");
            while (c.moveToNext()) {
                String dirName = c.getString(c.getColumnIndexOrThrow("month_info"));
                if (null == dirName || dirName.isEmpty()) {
                    // Rows without a folder name go into "Old".
                    dirName = "Old";
                }
                app.track.DirEntry dir = byName.get(dirName);
                if (null == dir) {
                    dir = new app.track.DirEntry();
                    dir.name = dirName;
                    dir.path = dirName;
                    byName.put(dirName, dir);
                    monthGroups.add(dir);
                }
                // A type -1 row creates its folder above but adds no track, so a folder without
                // tracks is still listed, empty.
                if (-1 == c.getInt(c.getColumnIndexOrThrow("type"))) {
                    continue;
                }
                app.track.TrackRecordItem item = new app.track.TrackRecordItem();
                item.recordTime = c.getDouble(c.getColumnIndexOrThrow("record_time"));
                item.type = c.getInt(c.getColumnIndexOrThrow("type"));
                item.title = c.getString(c.getColumnIndexOrThrow("rd_another_name"));
                item.startName = c.getString(c.getColumnIndexOrThrow("start_name"));
                item.endName = c.getString(c.getColumnIndexOrThrow("end_name"));
                item.distance = c.getDouble(c.getColumnIndexOrThrow("distance"));
                item.totalTime = c.getDouble(c.getColumnIndexOrThrow("total_time"));
                // ascent is read from min_speed and bestPace from bak_1; index and count keep
                // their defaults.
                item.ascent = c.getDouble(c.getColumnIndexOrThrow("min_speed"));
                item.avgSpeed = c.getDouble(c.getColumnIndexOrThrow("avg_speed"));
                item.maxSpeed = c.getDouble(c.getColumnIndexOrThrow("max_speed"));
                item.bestPace = c.getLong(c.getColumnIndexOrThrow("bak_1"));
                item.avgAltitude = c.getDouble(c.getColumnIndexOrThrow("avg_alt"));
                item.maxAltitude = c.getDouble(c.getColumnIndexOrThrow("max_alt"));
                item.minAltitude = c.getDouble(c.getColumnIndexOrThrow("min_alt"));
                item.recordName = c.getString(c.getColumnIndexOrThrow("rd_name"));
                dir.tracks.add(item);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, monthGroups may hold the folders read so far; searchRecords then resets
            // it to null.
            return false;
        }
        return true;
    }

    /** Rebuilds the save picker's folder list (name and track count) from the folders in memory. */
    public void buildTimeSummaries() {
        // Falls back to the loaded folders when nothing is set yet; with neither, saveDirItems
        // stays as it was.
        if (null == allDays) {
            allDays = monthGroups;
        }
        if (null == allDays) {
            return;
        }
        java.util.List<app.track.TrackDirItem> summaries = new java.util.ArrayList<>();
        for (app.track.DirEntry dir : allDays) {
            app.track.TrackDirItem item = new app.track.TrackDirItem();
            item.name = dir.name;
            // Counts tracks only; the folder's own row is not among them.
            item.fileCount = dir.tracks.size();
            summaries.add(item);
        }
        saveDirItems = summaries;
    }

    /**
     * filteredTracks = the folders whose name, or one of whose tracks' title or route, contains key.
     * False (nothing changes) for an empty key or when the folders can't be loaded.
     */
    public boolean searchRecords(String key) {
        // With nothing to match, the previous filteredTracks stays.
        if (null == key || key.isEmpty()) {
            return false;
        }
        // Loads on first use; a failed load resets the list to null, so the next search tries
        // again.
        if (null == monthGroups) {
            monthGroups = new java.util.ArrayList<app.track.DirEntry>();
            if (!loadRecordGroups()) {
                monthGroups = null;
                return false;
            }
        }
        // A search always runs over all folders, never over a previous result.
        allDays = monthGroups;
        java.util.List<app.track.DirEntry> found = new java.util.ArrayList<>();
        for (app.track.DirEntry dir : allDays) {
            boolean match = null != dir.name && dir.name.contains(key);
            // Tracks are scanned only while the folder has not matched, and the first matching
            // track ends the loop. For example, the key "Park" matches a track whose endName is
            // "Central Park" and adds its folder.
            for (int i = 0; !match && i < dir.tracks.size(); i++) {
                app.track.TrackRecordItem item = dir.tracks.get(i);
                match = (null != item.title && item.title.contains(key))
                        || (null != item.startName && item.startName.contains(key))
                        || (null != item.endName && item.endName.contains(key));
            }
            if (match) {
                found.add(dir);
            }
        }
        // Each folder is added at most once, however many of its tracks match.
        filteredTracks = found;
        return true;
    }

    // recording: the record buttons of the status and map tabs, the save-into-folder panel, the
    // voice-report dialog, and the end of a recording with its saved panel
    /**
     * Start: with no location service yet it is started (or, with no location provider on, the location
     * settings open), then the save-into-folder panel asks for the track's folder. Stop: the recording ends.
     */
    public View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            good4chenyang tracker = AppGlobals.trackService;
            // While recording, the same button stops the recording.
            if (null != tracker && 1 == tracker.mTrackingType) {
                stopTrackRecording();
                return;
            }
            if (null == tracker) {
                // With no location provider on, the settings open and nothing else happens.
                if (AppUtils.countLocationProviders(MainActivity.this) <= 0) {
                    AppUtils.openLocationSettings(MainActivity.this);
                    return;
                }
                // Otherwise start-up runs again, which starts the service or asks for permission;
                // the panel still shows below.
                continueStartup();
            }
            // The folder is chosen before the recording starts, and the OK button waits for the
            // service.
            showSaveDirPanel();
        }
    };

    /** The folder of the last recording; the save panel lists it first. */
    public String recordDirName = null;

    /**
     * Shows the save-into-folder panel over the tabs: the folders of record_tb (SaveDirListLoader), the last one
     * used first and selected. With no folder yet, one named after the month is made.
     */
    public void showSaveDirPanel() {
        if (null == AppGlobals.trackDb) {
            return;
        }
        // Runs synchronously on this thread to fill saveDirItems.
        new app.track.SaveDirListLoader(this).run();
        if (null == saveDirItems || saveDirItems.isEmpty()) {
            // On first use, a folder named after the current month (yyyy-MM) is added, then the
            // list is read again.
            AppGlobals.trackDb.addRecord(new java.text.SimpleDateFormat("yyyy-MM", Locale.getDefault())
                    .format(new java.util.Date()));
            new app.track.SaveDirListLoader(this).run();
        }
        // Row 0 is selected every time the panel shows.
        currentPosition = 0;
        new app.track.UpdateDirListTask(this, null == recordDirName ? "" : recordDirName).run();
        // The listeners are set again each time the panel shows.
        findViewById(R.id.ok_button_in_save_dir_area).setOnClickListener(saveDirOkClickListener);
        findViewById(R.id.cancel_button_in_save_dir_area).setOnClickListener(saveDirCancelClickListener);
        findViewById(R.id.save_dir_area).setVisibility(View.VISIBLE);
    }

    public View.OnClickListener saveDirCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            findViewById(R.id.save_dir_area).setVisibility(View.GONE);
        }
    };

    /** Starts the recording into the selected folder; while the location service is still starting it waits. */
    public View.OnClickListener saveDirOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a valid selected row, nothing happens.
            if (null == saveDirItems || currentPosition < 0 || currentPosition >= saveDirItems.size()) {
                return;
            }
            // The panel stays open, so OK can be pressed again once the service runs.
            if (null == AppGlobals.trackService) {
                AppUtils.showToast(MainActivity.this, getString(R.string.it_is_processing_text));
                return;
            }
            findViewById(R.id.save_dir_area).setVisibility(View.GONE);
            // The voice dialog follows only a successful start.
            if (startTrackRecording(saveDirItems.get(currentPosition).name)) {
                showVoiceReportDialog();
            }
        }
    };

    /**
     * A new record in the folder dirName: its record_tb row (rd_name "r"+yyyyMMddHHmmss, unique; title the
     * start time) and its point table, which the service fills and TrackLoadTask reads; then the service
     * records into it. False without service or database.
     */
    public boolean startTrackRecording(String dirName) {
        good4chenyang tracker = AppGlobals.trackService;
        if (null == tracker || null == AppGlobals.trackDb || null == dirName) {
            return false;
        }
        long now = System.currentTimeMillis();
        android.database.sqlite.SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
        // Derived from the start time and made unique against existing record names.
        String rdName = app.track.TrackDbHelper.uniqueRecordName(db, now);
        // The title is the start time; the start and end names are resource placeholders until
        // reverse geocoding or the stop fills them in.
        android.content.ContentValues values = app.track.TrackDbHelper.newRecordValues(rdName,
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new java.util.Date(now)),
                getString(R.string.start_pos), getString(R.string.end_pos), dirName, now, 0);
        // the altitudes, like the start and end points, are written when the recording stops
        values.put("max_alt", 0.0);
        values.put("avg_alt", 0.0);
        values.put("min_alt", 0.0);
        // loadRecordGroups reads bak_1 back as bestPace.
        values.put("bak_1", 0);
        values.put("bak_2", 0);
        values.put("bak_3", 0);
        long did;
        try {
            // The point table is created before the row is inserted, and an exception from either
            // aborts the start.
            app.track.TrackDbHelper.createPointTable(db, rdName);
            did = db.insert("record_tb", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // insert returns -1 on failure.
        if (did < 0) {
            return false;
        }
        // Remembered so the next save panel lists this folder first.
        recordDirName = dirName;
        // The note markers of the previous recording are forgotten.
        AppGlobals.mapState.markers.clear();
        // The row id is cast to int for the service, which then records into rdName.
        tracker.startTrack(rdName, (int) did, now);
        // The lists reload to show the new record.
        AppGlobals.uiState.dirty = true;
        refreshRecordButtons();
        return true;
    }

    /**
     * Asks whether to speak the progress while recording (VoiceReportYesListener: yes,
     * VoiceReportNoListener: no), unless a remembered answer (config show_voice_dialog 1, report_voice)
     * applies.
     */
    public void showVoiceReportDialog() {
        // show_voice_dialog 1 means a stored answer exists: it is used and no dialog appears.
        if (1 == AppGlobals.trackDb.getConfigValue("show_voice_dialog")) {
            AppGlobals.mapState.showVoiceDialog = 1;
            AppGlobals.mapState.reportVoice = AppGlobals.trackDb.getConfigValue("report_voice");
            // Below 0 means on, so the start is announced, as the Yes button would do.
            if (AppGlobals.mapState.reportVoice < 0) {
                speak(getString(R.string.speech_start_recrod));
            }
            refreshRecordButtons();
            // An ad is requested here, as after the Yes button.
            loadAd();
            return;
        }
        android.widget.CheckBox checkBox = new android.widget.CheckBox(this);
        checkBox.setText(R.string.not_show_again);
        // Not cancelable, so back cannot close it and one of the two answers always runs.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.need_to_voice_report)
                .setView(checkBox)
                .setPositiveButton(R.string.yes_btn, null)
                .setNegativeButton(R.string.no_btn, null)
                .setCancelable(false)
                .create();
        // The buttons exist only after show(). Listeners set on them replace the dialog's own
        // handling, so the dialog stays open until a listener dismisses it.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new app.track.VoiceReportYesListener(this, checkBox, dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
                new app.track.VoiceReportNoListener(this, checkBox, dialog));
    }

    /** The visible tab's record buttons follow the service: the stop look while a track is recorded. */
    public void refreshRecordButtons() {
        Fragment fragment = primaryFragment();
        // Recording means the service runs and its mTrackingType is 1.
        boolean recording = null != AppGlobals.trackService && 1 == AppGlobals.trackService.mTrackingType;
        if (fragment instanceof StateFragment) {
            StateFragment stateFragment = (StateFragment) fragment;
            // With no view yet, there is nothing to update.
            if (null == stateFragment.startRecordBtn) {
                return;
            }
            if (recording) {
                stateFragment.showRecording();
            } else {
                // Idle look: the start button shows, add-note is hidden but keeps its space, and
                // the location values refresh.
                stateFragment.startRecordBtn.setBackgroundResource(R.drawable.b100_start_btn_background);
                stateFragment.stateAddNoteBtn.setVisibility(View.INVISIBLE);
                stateFragment.updateLocationViews();
            }
        } else if (fragment instanceof MapFragment) {
            MapFragment mapFragment = (MapFragment) fragment;
            if (null == mapFragment.recordButton) {
                return;
            }
            if (recording) {
                mapFragment.updateRecordButtons();
            } else {
                // Idle look for the map tab: the record background shows, and the note and voice
                // buttons are hidden.
                mapFragment.recordButton.setBackgroundResource(R.drawable.b600_map_record_background);
                mapFragment.addNoteButton.setVisibility(View.INVISIBLE);
                mapFragment.reportVoiceButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Ends the recording: the service writes the final summary, the highest point becomes a note (saveNote),
     * the buttons return, and where ads are on the visible tab shows the saved panel with its countdown;
     * closing it (or, without ads, right away) runs showStatus / runAdvanceFeature.
     */
    public void stopTrackRecording() {
        good4chenyang tracker = AppGlobals.trackService;
        // If nothing was recording, or the stop failed, nothing else happens.
        if (null == tracker || !tracker.stopTrack()) {
            return;
        }
        if (tracker.mCurTrackAltitudeCount > 0) {
            // Only with altitude data is a note added at the highest point.
            tracker.saveNote(tracker.mMaxAltPoint);
        }
        AppGlobals.uiState.dirty = true;
        // Announced only while reports are on.
        if (AppGlobals.mapState.reportVoice < 0) {
            speak(getString(R.string.it_is_saved_text));
        }
        refreshRecordButtons();
        Fragment fragment = primaryFragment();
        // The saved panel needs ads on and the panel's views present on the status or map tab. On
        // any other tab, or without ads, the end is shown at once.
        if (AppGlobals.adsEnabled && fragment instanceof StateFragment
                && null != ((StateFragment) fragment).advanceFeatureAdArea) {
            StateFragment stateFragment = (StateFragment) fragment;
            stateFragment.exportDesc.setText(getString(R.string.it_is_saved_text));
            stateFragment.advanceFeatureAdArea.setVisibility(View.VISIBLE);
            // The countdown starts at 6; with one tick a second it lasts about six seconds.
            retryCount = 6;
            stateFragment.updateAdCountdown();
            // the panel's ad: NativeAdLoadedListener places it in the panel's slot when it has loaded
            loadAd();
        } else if (AppGlobals.adsEnabled && fragment instanceof MapFragment
                && null != ((MapFragment) fragment).adAreaGroup) {
            MapFragment mapFragment = (MapFragment) fragment;
            mapFragment.exportDescView.setText(getString(R.string.it_is_saved_text));
            mapFragment.adAreaGroup.setVisibility(View.VISIBLE);
            retryCount = 6;
            mapFragment.updateAdCountdown();
            // the panel's ad: NativeAdLoadedListener places it in the panel's slot when it has loaded
            loadAd();
        } else {
            // Tabs without a saved panel end the recording straight away.
            showStatus(tracker.mServiceState);
        }
    }

    /**
     * The status tab's end of a recording, once its saved panel is closed: the buttons and values follow the
     * service again. status is the service's mServiceState.
     */
    public void showStatus(int status) {
        // status is not read; both end paths just return the buttons to the idle look.
        refreshRecordButtons();
    }

    /** The map tab's end of a recording, once its saved panel is closed (the twin of showStatus). */
    public void runAdvanceFeature(good4chenyang track) {
        refreshRecordButtons();
    }
}
