package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import app.location.LocationHelper;
import app.state.MapState;
import app.state.Session;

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

    public static MapState mapState;

    public static LocationHelper locationHelper;

    public static MediaLibrary mediaLibrary;

    public static TrackDbHelper trackDb;

    // log database
    public static LogDbHelper logDbHelper;

    public static Session session;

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
    public static int logTrackId = -1;

    public static int noteCount = 0;
    public static String yesNoFlag = "n";

}
