/*
 * Writes a message, with an optional stack trace, to the platform log under one fixed tag.
 */
package logging;

import android.util.Log;

public final class LogUtils {
    /**
     * Logs under tag "ImageLoader" at an android.util.Log priority. The message is fmt formatted
     * with args when there are any, followed by t's stack trace when t is not null.
     */
    public static void log(int priority, Throwable t, String fmt, Object... args) {
        // Without args, fmt is used as it is, so a stray percent sign in it does not make
        // String.format throw.
        String message = args.length > 0 ? String.format(fmt, args) : fmt;
        if (t != null) {
            message = message + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, "ImageLoader", message);
    }
}
