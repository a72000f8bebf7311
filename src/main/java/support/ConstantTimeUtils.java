package support;

import android.util.Log;

/**
 * Despite the name, only logs an exception with the class and method it was caught in.
 */
public final class ConstantTimeUtils {
    public static void logException(Throwable throwable, String className, String methodName) {
        Log.e(className, methodName, throwable);
    }
}
