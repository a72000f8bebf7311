/*
 * Holds the detail tab's state in public fields that other classes reach as AppGlobals.session.
 * Each marker and line is kept beside the options it was built from, so drawTrack can redraw from
 * the options alone, and resetMap clears both. resetMap ends by calling reset, so photo notes go
 * with everything else, while reset alone clears only the photos. trackPoints, info, recordName,
 * descId and the times are left untouched by both.
 */
package app.state;

import android.graphics.Color;

import java.util.ArrayList;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.nortedex.chenyang.sharetrack.TRACE_RECORD_INFO;

import app.track.MapPointData;
import app.track.TrackMarkerData;

/**
 * State of the track-detail tab (TrackDetailFragment): the saved track shown, its notes, the photos
 * along it and the route followed.
 */
public class Session {
    public MapView mapView;

    // rd_name and record _id of the track shown; below 0 means none.
    public String recordName;
    public int descId = -1;
    public boolean reloadPending = false;

    public TRACE_RECORD_INFO info = new TRACE_RECORD_INFO();
    public ArrayList<LatLng> trackPoints = new ArrayList<LatLng>();
    public double startTime;
    public double endTime;
    public ArrayList<TrackMarkerData> markers = new ArrayList<TrackMarkerData>();

    public PolylineOptions polylineOptions;
    public Polyline polyline;
    public Marker startMarker;
    public MarkerOptions startOptions;
    public Marker endMarker;
    public MarkerOptions endOptions;
    public Marker locationMarker;
    public MarkerOptions locationMarkerOptions;

    public Polyline naviPolyline;
    public Marker naviStartMarker;
    public MarkerOptions naviStartOptions;
    public Marker naviLocationMarker;
    public MarkerOptions naviLocationOptions;

    public TrackMarkerData currentNote;
    public TrackMarkerData newNote;

    /**
     * Photo points along the track; each may carry a marker that reset removes before the list is
     * cleared.
     */
    public ArrayList<MapPointData> imageNotes = new ArrayList<MapPointData>();
    public boolean imageNotesShown = false;
    public MapPointData currentImageNote;

    // -1 speaks while following the track, 1 stays silent.
    public int voiceReportMode = 1;

    // 0 while the tab's views are live.
    public int destroyed = 0;
    public boolean noteDetailPending = false;
    public String trackUri;

    /**
     * Removes what the detail tab drew on the shared map (the followed route, the track, its start,
     * end, note, photo and location markers) and forgets it, so the next track opened starts clean:
     * TrackLoadTask sets the start/end titles only on fresh options.
     */
    public void resetMap() {
        // Each object is removed from the map before its reference is dropped; nulling the
        // reference alone would leave it drawn.
        if (null != naviPolyline) naviPolyline.remove();
        if (null != naviStartMarker) naviStartMarker.remove();
        if (null != naviLocationMarker) naviLocationMarker.remove();
        if (null != polyline) polyline.remove();
        if (null != startMarker) startMarker.remove();
        if (null != endMarker) endMarker.remove();
        if (null != locationMarker) locationMarker.remove();
        // The options are cleared as well as the objects, which makes drawTrack return early
        // afterwards instead of redrawing the old track.
        naviPolyline = null;
        naviStartMarker = null;
        naviLocationMarker = null;
        naviStartOptions = null;
        naviLocationOptions = null;
        polyline = null;
        polylineOptions = null;
        startMarker = null;
        startOptions = null;
        endMarker = null;
        endOptions = null;
        locationMarker = null;
        locationMarkerOptions = null;
        // Note markers are removed from the map but, unlike in DeleteNoteDialogListener.delete,
        // not destroyed, and the notes' database rows are not touched.
        for (TrackMarkerData note : markers) {
            if (null != note.marker) {
                note.marker.remove();
                note.marker = null;
            }
        }
        markers.clear();
        currentNote = null;
        newNote = null;
        // reset runs last, after the note list is empty, and clears the photo markers with the
        // same remove-then-null steps.
        reset();
    }

    /**
     * Draws the loaded track again (red line, start and end markers) from the options TrackLoadTask
     * built, replacing what is on the map; nothing when no track is loaded.
     */
    public void drawTrack() {
        // mapView is null before the tab's view exists, and polylineOptions is null after
        // resetMap.
        if (null == mapView || null == polylineOptions) {
            return;
        }
        AMap map = mapView.getMap();
        // A line needs two points, so a one-point track draws only its markers, and any line
        // already on the map is left in place.
        if (polylineOptions.getPoints().size() >= 2) {
            // The old line is removed first so repeated calls don't stack lines; the new one is
            // red and 10 wide.
            if (null != polyline) polyline.remove();
            polyline = map.addPolyline(polylineOptions);
            polyline.setColor(Color.RED);
            polyline.setWidth(10);
            polyline.setVisible(true);
        }
        // Start and end markers are each replaced only when their options exist, so a missing
        // option leaves any marker already drawn untouched.
        if (null != startOptions) {
            if (null != startMarker) startMarker.remove();
            startMarker = map.addMarker(startOptions);
        }
        if (null != endOptions) {
            if (null != endMarker) endMarker.remove();
            endMarker = map.addMarker(endOptions);
        }
    }

    /**
     * Clears the photo markers along the track before TrackMarkerLoader collects them again; the
     * track's times and note markers stay.
     */
    public void reset() {
        // Each marker is removed from the map and its reference dropped, so a later collection
        // starts without stale markers.
        for (MapPointData point : imageNotes) {
            if (null != point.marker) {
                point.marker.remove();
                point.marker = null;
            }
        }
        imageNotes.clear();
        // The photos count as hidden again until they are shown anew.
        imageNotesShown = false;
        currentImageNote = null;
    }
}
