package app.track;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

public class MapPointData {
    public ArrayList<RecordNote> pois = new ArrayList<>();
    /**
     * -500 lies outside any latitude or longitude and marks a bound as not yet set. TrackMarkerLoader
     * keeps the group's first photo position here: minLat/minLng as taken (GPS), maxLat/maxLng on the
     * map.
     */
    public double minLat = -500;
    public double maxLat = -500;
    public double minLng = -500;
    public double maxLng = -500;
    public Marker marker = null;
    public MarkerOptions markerOptions = null;
}
