/*
 * Helpers for JSON service replies that turn absent values into "" so callers can test with
 * isEmpty instead of null.
 */
package app.map;

import org.json.JSONObject;

public final class ServiceUtils {
    /**
     * The trimmed string under key. A null object, a missing key or the value "[]" gives "".
     */
    public static String getString(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.optString(key).equals("[]")) {
            return "";
        }
        return object.optString(key).trim();
    }

    public static boolean isEmpty(String value) {
        // Unlike getString this does not trim, so " " counts as not empty.
        return value == null || value.equals("");
    }
}
