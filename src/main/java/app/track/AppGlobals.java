package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import app.state.MapState;
import app.state.Session;
import app.state.ViewState;

import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MediaLibrary;
import com.nortedex.chenyang.sharetrack.good4chenyang;

/**
 * Process-wide mutable state kept in static fields; nothing here synchronizes access to them.
 */
public class AppGlobals {

    public static String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    public static String interstitialAdUnitId = "ca-app-pub-0000000000000000/1111111111";

    public static MainActivity mainActivity;

    /**
     * A Context held statically; lint's leak warning is suppressed for this field.
     */
    @SuppressLint("StaticFieldLeak") public static Context appContext;

    public static good4chenyang trackService;

    public static MapState mapState = new MapState();

    public static MediaLibrary mediaLibrary;

    public static TrackDbHelper trackDb;

    // log database
    public static LogDbHelper logDbHelper;

    public static Session session = new Session();

    // the status tab and the track list
    public static ViewState viewState = new ViewState();
    public static ViewState uiState = new ViewState();

    public static Uri fileUri;

    public static Uri cameraUri;

    public static Uri galleryUri;

    /**
     * -1 marks that no track is current.
     */
    public static int currentTrackId = -1;

    public static boolean isRecording = false;

    public static boolean isMapReady = false;
    public static boolean isNetworkReady = false;

    public static boolean isSpeaking = false;

    public static String lastError = "";
    public static String trackName = "";
    public static String trackNote = "";

    public static int maxImageSize = 250;
    public static int maxRetries = 3;
    public static boolean isAppReady = false;
    public static boolean isDataLoaded = false;
    public static boolean adsEnabled = true;
    public static boolean isPurchased = false;
    public static ProductPurchaseChecker purchaseChecker;
    public static boolean notificationsEnabled = true;
    /**
     * While this stays negative, LogDbHelper.writeLog returns false and stores nothing.
     */
    public static int logLevel = -1;

    public static int noteCount = 0;
    public static String deviceId = "n";

    // location service: satellites in view (watchdog), fused provider instead of LocationManager, watchdog on,
    // and the location mode (negative: the service registers no location source)
    public static int mSatliteCount = 0;
    public static boolean sEnableGoogle = false;
    public static boolean sEnableServiceWatchdog = true;
    public static int locationMode = 1;
    // status tab: compass texts in Chinese; launches counted before ads load
    public static boolean isChinese = false;
    public static int launchCount = 0;

    // launch and consent (good8chenyang, UserGuideActivity), analytics, the help page (PreviewWebInfo) and the
    // main screen's start-up that waits for it
    public static boolean policyAccepted = false;
    public static boolean analyticsEnabled = true;
    public static boolean autoShowUserGuide = true;
    public static MainActivity startupTarget;
    // base folder of the per-track media folders <mediaDirectory>/<rd_name>/...
    public static String mediaDirectory;
    // media screens: delay (ms) before EditTextColorActivity builds its preset grid after layout
    public static int layoutDelay = 250;
    // GPS (WGS-84) fixes are converted to the map's GCJ-02 coordinates
    public static boolean convertToMapCoordinates = true;
    // the location permission flow (codes of AppUtils.checkLocationPermission)
    public static boolean locationPermissionRequested = false;
    public static int locationPermissionStatus = 1;
    // activity categories of a track (CategoryLoader)
    public static java.util.ArrayList<String> categories = new java.util.ArrayList<>();
    // track list: an ad request is made when a track's detail is opened
    public static boolean reporterEnabled = false;

}
