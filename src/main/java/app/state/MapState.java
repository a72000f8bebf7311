/*
 * Holds the map tab's objects in public fields that other classes reach as AppGlobals.mapState,
 * for example DeleteNoteDialogListener and NativeAdLoadedListener. Each Marker or Polyline sits
 * beside the options it was built from. Notes live in markers, and currentNote is the selected
 * one.
 */
package app.state;

import java.util.ArrayList;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import app.track.TrackMarkerData;

/**
 * State of the map tab (MapFragment): the live track, its notes and the POI search.
 */
public class MapState {
    public MapView mapView;
    public AMap aMap;

    public Marker currentMarker;
    public MarkerOptions currentMarkerOptions;
    public Marker startMarker;
    public MarkerOptions startMarkerOptions;
    public Marker endMarker;
    public MarkerOptions endMarkerOptions;
    public Polyline trackLine;

    /**
     * The notes shown on this tab; DeleteNoteDialogListener removes the selected one from this
     * list and takes its marker off the map.
     */
    public ArrayList<TrackMarkerData> markers = new ArrayList<TrackMarkerData>();
    public TrackMarkerData currentNote;
    public TrackMarkerData newNote;

    // 0 while the tab's views are live, 1 once they are destroyed.
    public int destroyed = 0;

    public PoiSearch.Query poiQuery;
    public PoiResult poiResult;
    public Marker poiMarker;
    public MarkerOptions poiMarkerOptions;
    // -500 means the search position is not set.
    public double searchLatitude = -500;
    /**
     * -500 lies outside the ±90 and ±180 coordinate ranges, so no real position can be mistaken
     * for the unset value.
     */
    public double searchLongitude = -500;

    /**
     * Below 0 voice reports are on; 0 or above they are off (config "report_voice").
     */
    public int reportVoice = 1;
    // config "show_voice_dialog"
    public int showVoiceDialog = 1;

    public boolean needCenter = false;
    public int pendingAddNote = 0;
    public boolean selectStateNav = false;
    public boolean noteAreaHidden = false;
}
