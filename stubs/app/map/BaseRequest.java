// Stand-in for the AMap search SDK's REST request base (BasicLBSRestHandler, obfuscated in
// search-9.7.1.jar). It holds the context and query and sends nothing: AMap's servers can't be
// reached here.
package app.map;

import android.content.Context;

import com.amap.api.services.core.AMapException;

public abstract class BaseRequest<T, V> {
    public Context context;
    public T query;

    public BaseRequest(Context context, T query) {
        this.context = context;
        this.query = query;
    }

    public abstract String buildQuery();

    public abstract V parseResult(String response) throws AMapException;
}
