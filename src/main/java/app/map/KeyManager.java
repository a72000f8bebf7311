/*
 * Reads the map key from the app's own manifest meta-data and never throws for a missing package
 * or key; both cases give an empty string.
 */
package app.map;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class KeyManager {
    /**
     * The AMap web-service key from the manifest's meta-data com.amap.api.v2.apikey, or "" when
     * none is declared.
     */
    public static String getKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application element declares no meta-data at all; the
            // getString default covers a bundle that lacks this key.
            return info.metaData == null ? "" : info.metaData.getString("com.amap.api.v2.apikey", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
