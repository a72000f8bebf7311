/*
 * Turns a caught failure into the map SDK's checked exception after logging where it happened, so
 * callers can throw what it returns.
 */
package support;

import com.amap.api.services.core.AMapException;

import app.map.MapUtils;

public final class ExceptionFactory {
    // Logs the cause, then returns an AMapException carrying message for the caller to throw.
    public static AMapException create(Throwable cause, String className, String methodName, String message) {
        MapUtils.logException(cause, className, methodName);
        return new AMapException(message);
    }
}
