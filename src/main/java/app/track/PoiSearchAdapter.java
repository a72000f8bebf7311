/*
 * A list adapter for POI search results that also moves the map to a chosen result. getView fills
 * one row from a PoiItem, creating the row and its click listener only when no recycled view is
 * given, and stores a ViewHolder in the row's tag. A click, when the map fragment is the current
 * screen, hides the result list and looks up the POI in AppGlobals.mapState.poiResult by the row's
 * position, so items and that result list must stay in step. It then places a single POI marker
 * there and centres the map on it while keeping the zoom.
 */
package app.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.MapFragment;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.VideoPadTextViewStart;
import com.nortedex.chenyang.sharetrack.good8chenyang;

import java.util.List;
import java.util.Locale;

public class PoiSearchAdapter extends BaseAdapter {

    public final LayoutInflater inflater;
    public List<PoiItem> items;
    public MainActivity activity;

    /**
     * The context is cast to MainActivity, so the adapter can only be built from that activity.
     */
    public PoiSearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        activity = (MainActivity) context;
    }

    @Override
    public int getCount() {
        // items must be assigned before the list is shown; nothing here sets it.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        final PoiItem poi = items.get(position);
        // Only a new row is inflated and given a listener; a recycled row reuses its holder and
        // listener, and only the bound data changes below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.search_row, null);
            holder.headName = convertView.findViewById(R.id.HeadName);
            holder.poiName = convertView.findViewById(R.id.PoiName);
            holder.distance = convertView.findViewById(R.id.Distance);
            holder.address = convertView.findViewById(R.id.Address);
            holder.addressDetail = convertView.findViewById(R.id.AddressDetail);
            holder.phone = convertView.findViewById(R.id.Phone);
            convertView.setTag(holder);
// 点击一个点击事件
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder from the tag carries the position last bound to this row, so a
                    // recycled row reports its current item.
                    final ViewHolder tHolder = (ViewHolder) view.getTag();
                    Fragment currentFragment = activity.navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    if (null != currentFragment && currentFragment instanceof MapFragment) {
                        // The same index is used in the map state's result list, so it is
                        // range-checked against that list below rather than against items.
                        activity.currentIndex = tHolder.position;
                        MapFragment fragment = (MapFragment) currentFragment;
                        fragment.searchResultArea.setVisibility(View.GONE);
                        MainActivity activity = (MainActivity) fragment.getActivity();
//确保当前index是在范围内的，地图上的一个对象
                        if (activity.currentIndex < 0 || activity.currentIndex >= AppGlobals.mapState.poiResult.getPois().size()) {
                            return;
                        }
// poi取地图结果再取出来当前index
                        PoiItem poi = AppGlobals.mapState.poiResult.getPois().get(activity.currentIndex);
                        /**
                         * 获取经纬度对象
                         */
                        LatLng ll = new LatLng(poi.getLatLonPoint().getLatitude(),
                                poi.getLatLonPoint().getLongitude());
                        // One MarkerOptions object is reused for every pick; later picks only move
                        // its position.
                        if (AppGlobals.mapState.poiMarkerOptions != null) {
                            // 更改marker 位置
                            AppGlobals.mapState.poiMarkerOptions.position(ll);
                        } else {
                            /**
                             * 构造marker的选项
                             * 可以来指定它的样子
                             * 初始化一个新的标记选项。
                             * 包括标记的经纬度坐标  位置 icon
                             */
                            AppGlobals.mapState.poiMarkerOptions = new MarkerOptions();
                            AppGlobals.mapState.poiMarkerOptions.position(ll);
                            AppGlobals.mapState.poiMarkerOptions.draggable(false);
                            AppGlobals.mapState.poiMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.poi_marker_1));

                        }

//地图上存在对象，把他remove掉
                        if (AppGlobals.mapState.poiMarker != null) {
                            AppGlobals.mapState.poiMarker.remove();
                        }
                        //在地图中实例化这个点

                        AppGlobals.mapState.poiMarker = AppGlobals.mapState.aMap.addMarker(AppGlobals.mapState.poiMarkerOptions);
                        AppGlobals.mapState.poiMarker.setTitle(poi.getTitle());
                        AppGlobals.mapState.poiMarker.setSnippet(poi.getSnippet());

                        if (AppGlobals.mapState.mapView != null) {
                            // The zoom is read before the move and reapplied after it, so the
                            // camera keeps its scale.
                            float zoom = AppGlobals.mapState.mapView.getMap().getCameraPosition().zoom;
                            AppGlobals.mapState.mapView.getMap().moveCamera(CameraUpdateFactory.newLatLng(ll));
                            AppGlobals.mapState.mapView.getMap().moveCamera(CameraUpdateFactory.zoomTo(zoom));
                        }
                    }
                }
            };
            convertView.setOnClickListener(clickListener);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Set on every bind, since the listener and holder outlive any one item.
        holder.position = position;
        holder.address.setText(poi.getProvinceName() + poi.getCityName() + poi.getAdName() + poi.getBusinessArea());
        holder.poiName.setText(poi.getTitle());
        // A running count such as "3/20" for the third of twenty results.
        holder.headName.setText((position + 1) + "/" + items.size());
        holder.phone.setText(" " + poi.getTel());
        holder.addressDetail.setText(poi.getSnippet());
        // A distance below 0.01 counts as missing; it is then computed from the search centre, if
        // the centre's coordinates are both above -400, and a blank is shown otherwise.
        if (poi.getDistance() < 0.01) {
            if (AppGlobals.mapState.searchLatitude > -400 && AppGlobals.mapState.searchLongitude > -400) {
                double distance = good8chenyang.calDistnace(AppGlobals.mapState.searchLatitude, AppGlobals.mapState.searchLongitude,
                        poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
                holder.distance.setText(String.format(Locale.getDefault(), "%3.1fKM",
                        distance));
            } else {
                holder.distance.setText(" ");
            }
        } else {
            // The POI distance is in metres and shown in kilometres: 1500 gives "1.5KM", 12345
            // gives "12.3KM".
            holder.distance.setText(String.format(Locale.getDefault(), "%3.1fKM", (float) poi.getDistance() / 1000.0));
        }

        return convertView;
    }

    /**
     * Views of one result row, kept in the row's tag so they are looked up once, plus the position
     * currently bound to it.
     */
    public static class ViewHolder {
        public VideoPadTextViewStart headName;
        public VideoPadTextViewStart poiName;
        public VideoPadTextViewStart distance;
        public VideoPadTextViewStart address;
        public VideoPadTextViewStart addressDetail;
        public VideoPadTextViewStart phone;
        public int position;
    }
}
