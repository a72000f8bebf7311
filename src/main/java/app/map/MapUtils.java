/*
 * Static helpers for the map code: logging through android.util.Log, loading and scaling bitmaps
 * from class-path assets, and a test for whether a point lies on a line segment.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class MapUtils {
    public static void logException(Throwable throwable, String className, String methodName) {
        // The class name becomes the log tag and the method name the message, with the stack trace
        // appended by Log.e.
        Log.e(className, methodName, throwable);
    }

    // Reported exceptions are only logged here.
    public static void reportException(Throwable throwable, String className, String methodName) {
        logException(throwable, className, methodName);
    }

    /**
     * Loads an image shipped under assets/ on the class path (the map jar carries its control
     * images there). Returns null when there is no such asset.
     */
    public static Bitmap loadBitmap(String assetName) {
        // try-with-resources closes the stream on every path, including when BitmapFactory returns
        // null for data that is not an image.
        try (InputStream in = MapUtils.class.getResourceAsStream("/assets/" + assetName)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    // A null bitmap gives null.
    public static Bitmap scaleBitmap(Bitmap bitmap, float factor) {
        if (bitmap == null) {
            return null;
        }
        // Sizes truncate toward zero, so a 45×45 bitmap at factor 1.5 becomes 67×67; a factor
        // small enough to give a size of 0 makes createScaledBitmap throw.
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * factor), (int) (bitmap.getHeight() * factor), true);
    }

    /**
     * True when (px, py) lies on the segment from (x1, y1) to (x2, y2): the cross product is zero
     * within 1e-9 and the point is inside the segment's box.
     */
    public static boolean isPointOnSegment(double px, double py, double x1, double y1, double x2, double y2) {
        // cross is twice the signed triangle area; the point (1,1) against (0,0)-(2,2) gives 2·1 −
        // 1·2 = 0, so it is collinear.
        double cross = (x2 - x1) * (py - y1) - (px - x1) * (y2 - y1);
        // Each product is ≤ 0 only when the coordinate lies between the endpoints inclusive, so
        // endpoints count, while (3,3) fails because (3−0)(3−2) = 3 > 0. The 1e-9 tolerance is
        // absolute and does not scale with segment length.
        return Math.abs(cross) < 1e-9 && (px - x1) * (px - x2) <= 0 && (py - y1) * (py - y2) <= 0;
    }
}
