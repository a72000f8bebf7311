/*
 * Mutable record for one map marker. It holds attached RecordNote media, a name and description,
 * map and GPS coordinates, altitude and time, record and note ids, the AMap Marker and its
 * options, and visibility, selection, type, score and flag values.
 */
package app.track;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;

public class TrackMarkerData {
    public ArrayList<RecordNote> mediaItems;
    public String name;
    public String description;
    public double latitude;
    public double longitude;
    public double gpsLatitude;
    public double gpsLongitude;
    public double altitude;
    public double noteTime;
    public int descId;
    public int noteId;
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

        // -500 lies outside every valid latitude and longitude, so it can mark a position that is
        // not set.
        latitude = -500;
        longitude = -500;
        gpsLatitude = -500;

        gpsLongitude = -500;
        altitude = 0.0;
        noteTime = 0.0;

        // -1 means no record and no note.
        descId = -1;
        noteId = -1;

        marker = null;
        markerOptions = null;

        visible = true;
        selected = false;
        markerType = 0;

        score = 0.0;

        flag = false;
    }
}
