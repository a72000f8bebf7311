/*
 * Prepares the shared state every screen and service reads, once per process: onCreate fills the
 * static AppGlobals fields with the context, the database helpers, the purchase checker, the
 * stored log level, the media folder path and the media library, and sets up the shared image
 * loader. Other code reads these statics later, so they hold values only after onCreate has run.
 * newFileIndex hands out file base numbers from a class-wide counter.
 */
package com.nortedex.chenyang.sharetrack;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import app.track.AppGlobals;
import app.track.LogDbHelper;
import app.track.ProductPurchaseChecker;
import app.track.TrackDbHelper;

/**
 * The process: sets up what every screen and the location service share (the context, the track and log
 * databases, the purchase checker, the media library, the image loader) before the launcher runs.
 */
public class MyApplication extends Application {

    /**
     * The last index handed out; it only grows, and only the synchronized newFileIndex touches it.
     */
    private static long lastFileIndex = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        AppGlobals.appContext = getApplicationContext();

        AppGlobals.trackDb = new TrackDbHelper(this);
        AppGlobals.logDbHelper = new LogDbHelper(this);
        AppGlobals.purchaseChecker = new ProductPurchaseChecker();

        // The debug log's level is kept in the track database (RecordTouchListener switches it); -1 = off.
        AppGlobals.logLevel = AppGlobals.trackDb.getConfigValue("log_level");

        // Base of the per-track media folders; helpers make only the last level, so it must exist.
        File base = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, so the folder
        // then goes under internal storage.
        File mediaDir = new File(null != base ? base : getFilesDir(), "media");
        // If the folder neither exists nor can be made, mediaDirectory is left unset.
        if (mediaDir.exists() || mediaDir.mkdirs()) {
            AppGlobals.mediaDirectory = mediaDir.getPath();
        }

        // The guard keeps a second onCreate from re-initialising the process-wide loader.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }

        AppGlobals.mediaLibrary = new MediaLibrary();
        // The library gets the application before its scan starts.
        AppGlobals.mediaLibrary.application = this;
        AppGlobals.mediaLibrary.startScan(this);
        // The scan that fills the media library from MediaStore is started from here or from
        // MainActivity.startLocationScan once storage access is granted.
    }

    /**
     * A unique, increasing, non-negative index for a new file's base name (<index>.jpg, <index>_thumbnail.jpg):
     * the current time in milliseconds, moved on by one when two calls fall in the same millisecond.
     */
    public static synchronized long newFileIndex() {
        long index = System.currentTimeMillis();
        // Two calls in millisecond 1000 give 1000, then 1001; if the clock goes back, indices keep
        // rising from lastFileIndex.
        if (index <= lastFileIndex) {
            index = lastFileIndex + 1;
        }
        lastFileIndex = index;
        return index;
    }
}
