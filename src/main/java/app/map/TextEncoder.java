/*
 * Form-encodes text for URL parameters, so spaces become "+" rather than %20; a null text throws
 * NullPointerException.
 */
package app.map;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class TextEncoder {
    // URL-encodes as UTF-8, e.g. "北京" becomes "%E5%8C%97%E4%BA%AC".
    public static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
