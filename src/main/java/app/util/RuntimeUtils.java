/*
 * Static helpers used by the rest of the code: choosing a cache directory, packing two floats into
 * a long, logging under "TransportRuntime."-prefixed tags, and caching the instant-app flag for
 * one application context.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import logging.LogUtils;

import java.io.File;
import java.io.IOException;

public class RuntimeUtils {
  /**
   * These two fields form the instant-app cache. They are read and written only in the
   * synchronized isInstantApp.
   */
  public static Context appContext = null;
  public static Boolean instantAppCache = null;

  /**
   * Tries the external app cache first, then the context's internal cache, then a built path under
   * /data/data.
   */
  public static File getCacheDirectory(Context context, boolean preferExternal) {
            String external;
            File file = null;
            // If reading the storage state fails, the empty string is used and external storage is
            // treated as not mounted.
            try {
                external = Environment.getExternalStorageState();
            } catch (NullPointerException e) {
                external = "";
            } catch (IncompatibleClassChangeError e2) {
                external = "";
            }
            // The external directory is tried only when it is preferred, the storage is mounted,
            // and the write permission is granted.
            if (preferExternal && Environment.MEDIA_MOUNTED.equals(external) && context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                file = getExternalCacheDir(context);
            }
            if (file == null) {
                file = context.getCacheDir();
            }
            if (file == null) {
                // This path is returned without being created.
                String externalStorageAppCacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
                LogUtils.log(Log.WARN, null, "Can't define system cache directory! '%s' will be used.", externalStorageAppCacheDirPath);
                return new File(externalStorageAppCacheDirPath);
            }
            return file;
  }

  private static File getExternalCacheDir(Context context) {
    // Builds <external storage>/Android/data/<package>/cache.
    File cacheDir = new File(new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data"), context.getPackageName());
    File appCacheDir = new File(cacheDir, "cache");
    // A directory that already exists is returned without checking for .nomedia.
    if (appCacheDir.exists()) {
      return appCacheDir;
    }
    if (appCacheDir.mkdirs()) {
      try {
        // The empty .nomedia file keeps media scanners from listing cache files. Failing to create
        // it is only logged.
        new File(appCacheDir, ".nomedia").createNewFile();
      } catch (IOException e) {
        LogUtils.log(Log.INFO, null, "Can't create \".nomedia\" file in application external cache directory");
      }
      return appCacheDir;
    }
    LogUtils.log(Log.WARN, null, "Unable to create external cache directory");
    // A null result makes getCacheDirectory fall back to the internal cache.
    return null;
  }

  // Packs two floats into one long: the first in the high 32 bits, the second in the low 32 bits.
  public static final long packFloats(float first, float second) {
    // The mask stops sign extension. For -1.0f the bits 0xBF800000 would widen to
    // 0xFFFFFFFFBF800000 and wipe out the high half; masked, they stay 0x00000000BF800000.
    long low = 4294967295L & ((long) Float.floatToIntBits(second));
    // For 1.0f the bits 0x3F800000 become 0x3F80000000000000.
    return (((long) Float.floatToIntBits(first)) << 32) | low;
  }

  public static void logDebug(String tag, String fmt, Object s) {
    Log.d(logGetTag(tag), String.format(fmt, s));
  }

  public static void logDebugFormat(String tag, String fmt, Object... items) {
    Log.d(logGetTag(tag), String.format(fmt, items));
  }

  public static String logGetTag(String tag) {
    // The tag "Upload" becomes "TransportRuntime.Upload".
    return "TransportRuntime." + tag;
  }

  public static void logError(String tag, String msg, Throwable th) {
    Log.e(logGetTag(tag), msg, th);
  }

  public static void logInfo(String tag, String msg) {
    Log.i(logGetTag(tag), msg);
  }

  /**
   * The cache is used only for the same application context. A different context recomputes the
   * flag and replaces both fields together under the lock.
   */
  public static synchronized boolean isInstantApp(Context context) {
    Context applicationContext = context.getApplicationContext();
    if (applicationContext == RuntimeUtils.appContext && RuntimeUtils.instantAppCache != null) {
      return RuntimeUtils.instantAppCache.booleanValue();
    }
    RuntimeUtils.instantAppCache = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
    RuntimeUtils.appContext = applicationContext;
    return RuntimeUtils.instantAppCache.booleanValue();
  }
}
