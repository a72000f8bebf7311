package app.track;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

public class MapPointData {
    public ArrayList<RecordNote> media = new ArrayList<>();
    /**
     * -500 lies outside any latitude or longitude and marks a position as not yet set.
     * TrackMarkerLoader keeps the group's first photo position here, as taken (GPS) and on the map.
     */
    public double gpsLatitude = -500;
    public double mapLatitude = -500;
    public double gpsLongitude = -500;
    public double mapLongitude = -500;
    public Marker marker = null;
    public MarkerOptions markerOptions = null;
}
