/*
 * Abstract request base that passes a context and parameters to BaseRequest, plus a static
 * emptiness check.
 */
package app.map;

import android.content.Context;

public abstract class ContextLoader<T, V> extends BaseRequest<T, V> {

    public ContextLoader(Context context, T params) {
        super(context, params);
    }

    // 空串与空 JSON 数组也视为空
    public static boolean isNullOrEmpty(String value) {
        // Input is not trimmed, so " []" counts as non-empty.
        return value == null || value.equals("") || value.equals("[]");
    }


}
