/*
 * Fills the map fragment's POI result list from AppGlobals.mapState.poiResult and then shows the
 * result area. It stops early if the fragment has no root view or the map state reports it was
 * destroyed. The adapter is created on first use and then reused. It gets the result's POIs when
 * there is at least one, and otherwise an empty list.
 */
package app.track;

import android.view.View;

import com.amap.api.services.core.PoiItem;
import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;

import java.util.ArrayList;

public class PoiListUpdater implements Runnable {

    public final MainActivity activity;
    public final MapFragment mapFragment;

    public PoiListUpdater(MapFragment fragment, MainActivity activity) {
        mapFragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (mapFragment.rootView == null) {
            return;
        }

        // destroyed is treated as a count, and any positive value cancels the update.
        if (AppGlobals.mapState.destroyed > 0) {
            return;
        }

        if (mapFragment.poiAdapter == null) {
            mapFragment.poiAdapter = new PoiSearchAdapter(activity);
        }

        // A null result and a result with no POIs both end up as an empty list, so the table is
        // cleared instead of keeping old rows.
        if (AppGlobals.mapState.poiResult != null && AppGlobals.mapState.poiResult.getPois().size() >= 1) {
            mapFragment.poiAdapter.items = AppGlobals.mapState.poiResult.getPois();
        } else {
            ArrayList<PoiItem> list = new ArrayList<PoiItem>();
            mapFragment.poiAdapter.items = list;
        }

        // The current index on the adapter's activity is reset to -1 each time the list is
        // refreshed.
        mapFragment.poiAdapter.activity.currentIndex = -1;

        // If attaching the adapter throws, the trace is printed and the result area is still made
        // visible.
        try {
            mapFragment.searchResultTable.setAdapter(mapFragment.poiAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mapFragment.searchResultArea.setVisibility(View.VISIBLE);
    }
}
