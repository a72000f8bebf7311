// Stand-in for the AMap search SDK's weather request base (WeatherSearchHandler, obfuscated in
// search-9.7.1.jar); like BaseRequest it sends nothing.
package app.map;

import android.content.Context;

public abstract class BaseSearchTask<T, V> extends BaseRequest<T, V> {
    public BaseSearchTask(Context context, T query) {
        super(context, query);
    }
}
