package app.track;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Data for one track map marker.
 */
public class TrackMarkerData {
    public ArrayList<RecordNote> mediaItems;
    public String name;
    public String description;
    public double latitude;
    public double longitude;
    public double altitude;
    public double accuracy;
    public double speed;
    public double distance;
    public int index;
    public int selectedIndex;
    public Marker marker;
    public MarkerOptions markerOptions;
    public boolean visible;
    public boolean selected;
    public int markerType;
    public double score;

    public boolean flag;

    public TrackMarkerData() {
        mediaItems = new ArrayList<RecordNote>();

        name = "";
        description = "";

        // -500 means "not set". It lies outside every valid latitude and longitude.
        latitude = -500;
        longitude = -500;
        altitude = -500;

        accuracy = -500;
        speed = 0.0;
        distance = 0.0;

        // -1 means no index and nothing selected.
        index = -1;
        selectedIndex = -1;

        marker = null;
        markerOptions = null;

        visible = true;
        selected = false;
        markerType = 0;

        score = 0.0;

        flag = false;
    }
}
