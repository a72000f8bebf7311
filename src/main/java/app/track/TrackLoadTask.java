/*
 * Runs in two phases that share data only through AppGlobals.session. The first phase sits in a
 * do-while(false) so any step can break out early. It finds the record row by recordName and reads
 * the track points from a table named after that record. It then reads the note rows (node_class
 * 1) for session.descId into markers and attaches the media rows (node_class 2) to them by
 * note_id. The second phase is posted to the UI thread only if the first one runs to its end; it
 * replaces the previous record's drawing and moves the camera. If nothing throws, each run ends in
 * a progress update on the activity.
 */
package app.track;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;

import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.nortedex.chenyang.sharetrack.MainActivity;
import com.nortedex.chenyang.sharetrack.R;
import com.nortedex.chenyang.sharetrack.TrackDetailFragment;

import java.util.Locale;

/**
 * Loads the selected record's track points and point notes from the database into
 * AppGlobals.session, then draws the track, the start and end markers and the note markers. The
 * database work runs on whichever thread calls run. Only the map updates are posted through
 * activity.runOnUiThread.
 */
public class TrackLoadTask implements Runnable {
    public final TrackDetailFragment fragment;
    public final MainActivity activity;

    public TrackLoadTask(TrackDetailFragment fragment, MainActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The list is cleared before any check, so a null recordName or a missing record leaves it
        // empty rather than holding the previous track.
        AppGlobals.session.trackPoints.clear();
        boolean loaded = false;
        // Runs exactly once; a break jumps to the loaded check with loaded still false, which
        // skips drawing.
        do {
            if (AppGlobals.session.recordName != null) {
                String[] trackColumns = {"_id",
                        "rd_name",
                        "start_name",
                        "end_name",
                        "slat",
                        "slong",
                        "elat",
                        "elong"};

                SQLiteDatabase db = AppGlobals.trackDb.getReadableDatabase();

                // Exact match on the record name; if several rows match, only the first is read
                // below.
                Cursor cursor = db.query("record_tb",
                        trackColumns,
                        "rd_name=?",
                        new String[]{AppGlobals.session.recordName},
                        null,
                        null,
                        null);

                // With no matching row, startTime and endTime keep the values of the previous load
                // because they are reset only inside this branch.
                if (cursor.getCount() >= 1) {
                    // parse basic record info
                    if (cursor.moveToNext()) {
                        int col = cursor.getColumnIndex("rd_name");
                        AppGlobals.session.info.name = cursor.getString(col);
                        col = cursor.getColumnIndex("start_name");
                        AppGlobals.session.info.anotherName = cursor.getString(col);
                        col = cursor.getColumnIndex("end_name");
                        AppGlobals.session.info.monthInfo = cursor.getString(col);
                        // start and end coordinates are read but not kept
                        col = cursor.getColumnIndex("slat");
                        cursor.getDouble(col);
                        col = cursor.getColumnIndex("slong");
                        cursor.getDouble(col);
                        col = cursor.getColumnIndex("elat");
                        cursor.getDouble(col);
                        col = cursor.getColumnIndex("elong");
                        cursor.getDouble(col);
                    }

                    cursor.close();


                    AppGlobals.session.startTime = 0;
                    AppGlobals.session.endTime = 0;

                    String[] columns = {"_id",
                            "time",
                            "lat",
                            "long",
                            "lat_rel",
                            "long_rel",
                            "altitude"};
                    // The record's own name is used as the table name. With no orderBy the rows
                    // come in the database's order, and the first and last of them supply
                    // startTime and endTime.
                    cursor = db.query(AppGlobals.session.info.name,
                            columns,
                            null,
                            null,
                            null,
                            null,
                            null);

                    // An empty point table leaves trackPoints empty, which later clears the start
                    // and end markers instead of drawing them.
                    if (cursor.getCount() >= 1) {
                        // parse track points
                        int count = cursor.getCount();
                        int loadCount = 0;

                        while (cursor.moveToNext()) {
                            int col;
                            if (loadCount == 0) {
                                col = cursor.getColumnIndex("time");
                                AppGlobals.session.startTime = cursor.getDouble(col);
                            }
                            // Marks the last row. With 3 rows, loadCount 0 sets startTime and
                            // loadCount 2 sets endTime; with a single row both come from that row.
                            if (count - 1 == loadCount) {
                                col = cursor.getColumnIndex("time");
                                AppGlobals.session.endTime = cursor.getDouble(col);
                            }

                            // Only the lat and long columns are used for the drawn line.
                            double latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
                            double longitude = cursor.getDouble(cursor.getColumnIndex("long"));

                            LatLng point = new LatLng(latitude, longitude);
                            AppGlobals.session.trackPoints.add(point);
                            loadCount++;
                        }
                    }
                }

                // Closes the point-table cursor when the record was found, because the variable
                // was reassigned above; otherwise it closes the record cursor.
                cursor.close();
            }

            // A negative descId stops the load with loaded false, so points that were already read
            // are not drawn.
            if (AppGlobals.session.descId < 0)
                break;

            // Map markers left from the previous load are taken off the map before the list is
            // emptied; otherwise they would stay on the map with nothing referring to them.
            for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                TrackMarkerData item = AppGlobals.session.markers.get(i);
                if (item.marker != null) {
                    item.marker.remove();
                    item.marker.destroy();
                    item.marker = null;
                }
            }
            AppGlobals.session.markers.clear();

            String columns_2[] = new String[]{
                    "note_id",
                    "note_title",
                    "note_desc",
                    "lat",
                    "lon",
                    "lat_rel",
                    "lon_rel",
                    "note_time",
                    "alt"};

            // A fresh handle is taken here because the one above exists only inside the recordName
            // branch.
            SQLiteDatabase db = AppGlobals.trackDb.getReadableDatabase();
            // point notes of the selected record
            Cursor cursor_2 = null;
            try {
                // Only this query is guarded. A SQLException breaks out with loaded false, so the
                // note list stays empty and nothing is drawn.
                cursor_2 = db.query("record_note_tb",
                        columns_2,
                        "desc_id=? AND node_class=?",
                        new String[]{String.format(Locale.US, "%d", AppGlobals.session.descId), String.format(Locale.US, "%d", 1)},
                        null,
                        null,
                        null);
            } catch (SQLException ex) {
                // The error is only printed; the break below is what stops the load.
                ex.printStackTrace();
                break;
            }

            // Each missing column skips the whole row via continue, so a note is added only when
            // all nine values were read. A null title or description becomes a single space.
            while (cursor_2.moveToNext()) {
                TrackMarkerData jiancePoint = new TrackMarkerData();
                jiancePoint.descId = AppGlobals.session.descId;
                int col = cursor_2.getColumnIndex("note_id");
                if (col < 0)
                    continue;
                jiancePoint.noteId = cursor_2.getInt(col);
                col = cursor_2.getColumnIndex("note_title");
                if (col < 0)
                    continue;
                jiancePoint.name = cursor_2.getString(col);
                if (jiancePoint.name == null)
                    jiancePoint.name = " ";
                col = cursor_2.getColumnIndex("note_desc");
                if (col < 0)
                    continue;
                jiancePoint.description = cursor_2.getString(col);
                if (jiancePoint.description == null)
                    jiancePoint.description = " ";
                col = cursor_2.getColumnIndex("lat");
                if (col < 0)
                    continue;
                jiancePoint.latitude = cursor_2.getDouble(col);
                col = cursor_2.getColumnIndex("lon");
                if (col < 0)
                    continue;
                jiancePoint.longitude = cursor_2.getDouble(col);
                col = cursor_2.getColumnIndex("lat_rel");
                if (col < 0)
                    continue;
                jiancePoint.gpsLatitude = cursor_2.getDouble(col);
                col = cursor_2.getColumnIndex("lon_rel");
                if (col < 0)
                    continue;
                jiancePoint.gpsLongitude = cursor_2.getDouble(col);
                col = cursor_2.getColumnIndex("alt");
                if (col < 0)
                    continue;
                jiancePoint.altitude = cursor_2.getDouble(col);
                col = cursor_2.getColumnIndex("note_time");
                if (col < 0)
                    continue;
                jiancePoint.noteTime = cursor_2.getDouble(col);
                // The marker is placed at lat and lon; the lat_rel and lon_rel values are kept on
                // the item but do not place the marker.
                jiancePoint.markerOptions = new MarkerOptions();
                jiancePoint.markerOptions.position(new LatLng(jiancePoint.latitude, jiancePoint.longitude));
                jiancePoint.markerOptions.draggable(false);
                AppGlobals.session.markers.add(jiancePoint);
            }

            cursor_2.close();

            String columns_3[] = new String[]{
                    "_id",
                    "note_id",
                    "media_path",
                    "thumb_path",
                    "media_type",
                    "media_uri",
                    "media_id",
                    "thumb_uri",
                    "thumb_id",
                    "image_rotate"};
            // Same descId as the note query, but node_class 2 selects the media rows that belong
            // to those notes. This query has no try block.
            cursor_2 = db.query("record_note_tb",
                    columns_3,
                    "desc_id=? AND node_class=?",
                    new String[]{String.format(Locale.US, "%d", AppGlobals.session.descId), String.format(Locale.US, "%d", 2)},
                    null,
                    null,
                    null);
            // media attached to the point notes
            while (cursor_2.moveToNext()) {
                // Rows without a note_id column are dropped before any lookup.
                int col = cursor_2.getColumnIndex("note_id");
                if (col < 0)
                    continue;
                int noteId = cursor_2.getInt(col);
                TrackMarkerData jiancePoint = null;
                // Linear search that stops at the first marker with the same noteId.
                for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                    if (noteId == AppGlobals.session.markers.get(i).noteId) {
                        jiancePoint = AppGlobals.session.markers.get(i);
                        break;
                    }
                }
                // Media whose note was skipped or not loaded above is dropped here.
                if (null != jiancePoint) {
                    col = cursor_2.getColumnIndex("_id");
                    if (col < 0)
                        continue;
                    int mediaId = cursor_2.getInt(col);

                    RecordNote note = new RecordNote();
                    note.noteTime = mediaId;
                    note.descId = jiancePoint.descId;
                    note.noteId = jiancePoint.noteId;
                    col = cursor_2.getColumnIndex("media_path");
                    if (col < 0)
                        continue;
                    note.mediaPath = cursor_2.getString(col);
                    col = cursor_2.getColumnIndex("thumb_path");
                    if (col < 0)
                        continue;
                    note.thumbPath = cursor_2.getString(col);
                    col = cursor_2.getColumnIndex("media_type");
                    if (col < 0)
                        continue;
                    note.mediaType = cursor_2.getInt(col);
                    col = cursor_2.getColumnIndex("media_uri");
                    if (col < 0)
                        continue;
                    note.mediaUri = cursor_2.getString(col);
                    col = cursor_2.getColumnIndex("media_id");
                    if (col < 0)
                        continue;
                    note.mediaId = cursor_2.getInt(col);
                    col = cursor_2.getColumnIndex("thumb_uri");
                    if (col < 0)
                        continue;
                    note.thumbUri = cursor_2.getString(col);
                    col = cursor_2.getColumnIndex("thumb_id");
                    if (col < 0)
                        continue;
                    note.thumbId = cursor_2.getInt(col);
                    col = cursor_2.getColumnIndex("image_rotate");
                    if (col < 0)
                        continue;
                    note.imageRotate = cursor_2.getInt(col);
                    // media types 1, 0 and 7 need an existing file or content uri, type 2 is kept as is
                    if (1 == note.mediaType) {
                        if (null == note.mediaUri || note.mediaUri.isEmpty()) {
                            continue;
                        }
                        Uri current = Uri.parse(note.mediaUri);
                        if (null == current)
                            continue;
                        // With no file path, the content uri's readability decides; with a path,
                        // only the file's existence decides, and the uri is checked only for being
                        // non-empty and parseable.
                        if (null == note.mediaPath || note.mediaPath.isEmpty()) {
                            if (!AppUtils.isUriReadable(current))
                                continue;
                        } else {
                            if (!AppUtils.fileExists(note.mediaPath))
                                continue;
                        }
                    } else if (0 == note.mediaType) {
                        if (null == note.mediaUri || note.mediaUri.isEmpty()) {
                            continue;
                        }
                        Uri current = Uri.parse(note.mediaUri);
                        if (null == current)
                            continue;
                        if (null == note.mediaPath || note.mediaPath.isEmpty()) {
                            if (!AppUtils.isUriReadable(current))
                                continue;
                        } else {
                            if (!AppUtils.fileExists(note.mediaPath))
                                continue;
                        }
                    } else if (7 == note.mediaType) {
                        if (null == note.mediaUri || note.mediaUri.isEmpty()) {
                            continue;
                        }
                        Uri current = Uri.parse(note.mediaUri);
                        if (null == current)
                            continue;
                        if (null == note.mediaPath || note.mediaPath.isEmpty()) {
                            if (!AppUtils.isUriReadable(current))
                                continue;
                        } else {
                            if (!AppUtils.fileExists(note.mediaPath))
                                continue;
                        }
                    } else if (2 != note.mediaType)
                        continue;

                    // Only media that passed the type and existence checks reaches the marker's
                    // list.
                    jiancePoint.mediaItems.add(note);
                }
            }
            cursor_2.close();

            loaded = true;
        } while (false);

        // This happens only when descId is negative or the note query threw.
        if (loaded == false) {
            activity.updateProgressOnUiThread();
            return;
        }

        // While the detail tab is destroyed nothing is drawn. The check is repeated inside the posted
        // runnable because the count can change before that runs.
        if (AppGlobals.session.destroyed > 0) {
            activity.updateProgressOnUiThread();
            return;
        }
        // Map objects are created here, on the UI thread, from the session data the first phase
        // filled.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppGlobals.session.destroyed <= 0) {
                    // The previous record's line goes first, also when this one has too few points
                    // for a line of its own.
                    if (AppGlobals.session.polyline != null) {
                        AppGlobals.session.polyline.remove();
                        AppGlobals.session.polyline = null;
                    }
                    // The options are rebuilt on each load from the current points, so no points
                    // from an earlier record remain in them.
                    if (AppGlobals.session.trackPoints.size() > 0) {
                        AppGlobals.session.polylineOptions = new PolylineOptions();
                        AppGlobals.session.polylineOptions.addAll(AppGlobals.session.trackPoints);
                        // A line needs at least two points. With one point the start and end
                        // markers below still go on that single point, because indexes 0 and size
                        // - 1 are both 0.
                        if (AppGlobals.session.polylineOptions.getPoints().size() >= 2) {
                            AppGlobals.session.polyline = AppGlobals.session.mapView.getMap().addPolyline(AppGlobals.session.polylineOptions);
                            AppGlobals.session.polyline.setColor(Color.RED);
                            AppGlobals.session.polyline.setWidth(10);
                            AppGlobals.session.polyline.setVisible(true);
                        }
                        // The previous start marker is removed before a new one is added, so
                        // repeated loads do not stack markers. Title and icon are set only when
                        // the options are first created; later loads change the position and the
                        // snippet, which names this record's start or end.
                        if (AppGlobals.session.startMarker != null) {
                            AppGlobals.session.startMarker.remove();
                            AppGlobals.session.startMarker.destroy();
                        }
                        if (AppGlobals.session.startOptions != null) {
                            AppGlobals.session.startOptions.position(AppGlobals.session.polylineOptions.getPoints().get(0));
                            AppGlobals.session.startOptions.snippet(AppGlobals.session.info.anotherName);
                        } else {
                            AppGlobals.session.startOptions = new MarkerOptions();
                            AppGlobals.session.startOptions.position(AppGlobals.session.polylineOptions.getPoints().get(0));
                            AppGlobals.session.startOptions.title(fragment.getString(R.string.start_pos)).snippet(AppGlobals.session.info.anotherName);
                            AppGlobals.session.startOptions.draggable(false);
                            AppGlobals.session.startOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.start));
                        }
                        AppGlobals.session.startMarker = AppGlobals.session.mapView.getMap().addMarker(AppGlobals.session.startOptions);

                        if (AppGlobals.session.endMarker != null) {
                            AppGlobals.session.endMarker.remove();
                            AppGlobals.session.endMarker.destroy();
                        }
                        if (AppGlobals.session.endOptions != null) {
                            // The end marker takes the last point: with 5 points that is index 4.
                            AppGlobals.session.endOptions.position(AppGlobals.session.polylineOptions.getPoints().get(AppGlobals.session.polylineOptions.getPoints().size() - 1));
                            AppGlobals.session.endOptions.snippet(AppGlobals.session.info.monthInfo);
                        } else {
                            AppGlobals.session.endOptions = new MarkerOptions();
                            AppGlobals.session.endOptions.position(AppGlobals.session.polylineOptions.getPoints().get(AppGlobals.session.polylineOptions.getPoints().size() - 1));
                            AppGlobals.session.endOptions.title(fragment.getString(R.string.end_pos)).snippet(AppGlobals.session.info.monthInfo);
                            AppGlobals.session.endOptions.draggable(false);
                            AppGlobals.session.endOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.end));
                        }
                        AppGlobals.session.endMarker = AppGlobals.session.mapView.getMap().addMarker(AppGlobals.session.endOptions);
                    } else {
                        // A record without points keeps no line, start or end of the previous one.
                        if (AppGlobals.session.startMarker != null)
                            AppGlobals.session.startMarker.remove();
                        if (AppGlobals.session.endMarker != null)
                            AppGlobals.session.endMarker.remove();
                        // Clearing the options as well means the next load with points builds new
                        // ones and sets the title and icon again.
                        AppGlobals.session.startMarker = AppGlobals.session.endMarker = null;
                        AppGlobals.session.startOptions = AppGlobals.session.endOptions = null;
                        AppGlobals.session.polylineOptions = null;
                    }

                    // After the loop this holds the last note item, which the camera uses when the
                    // record has no track points.
                    TrackMarkerData jiancePoint = null;
                    for (int i = 0; i < AppGlobals.session.markers.size(); i++) {
                        jiancePoint = AppGlobals.session.markers.get(i);
                        if (null != jiancePoint.marker) {
                            jiancePoint.marker.remove();
                            jiancePoint.marker.destroy();
                        }
                        // Every note marker is added again from its stored options, so each reload
                        // draws it once.
                        jiancePoint.marker = AppGlobals.session.mapView.getMap().addMarker(jiancePoint.markerOptions);
                    }

                    CameraUpdate cameraUpdate = null;
                    if (AppGlobals.session.trackPoints.size() > 0) {
                        try {
                            // Under two points, start and end share one position, so the northeast
                            // corner of their bounds is that point and the camera centres there at
                            // zoom 15; moveCamera jumps there first and animateCamera then runs
                            // the same update.
                            if (AppGlobals.session.polylineOptions.getPoints().size() < 2) {
                                cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLngBounds.Builder()
                                        .include(AppGlobals.session.startMarker.getPosition())
                                        .include(AppGlobals.session.endMarker.getPosition()).build().northeast, 15);
                                AppGlobals.session.mapView.getMap().moveCamera(cameraUpdate);
                                AppGlobals.session.mapView.getMap().animateCamera(cameraUpdate, 1000L, null);
                            } else {
                                // With a line, the bounds span only the start and end markers, not
                                // every point, and are framed with 50 pixels of padding over a
                                // 1000 ms animation.
                                LatLngBounds bounds = new LatLngBounds.Builder()
                                        .include(AppGlobals.session.startMarker.getPosition())
                                        .include(AppGlobals.session.endMarker.getPosition()).build();
                                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                                AppGlobals.session.mapView.getMap().animateCamera(cameraUpdate, 1000L, null);
                            }
                        } catch (Exception ex) {
                            // Any exception while building or applying the update is only printed,
                            // and the camera stays where it was.
                            ex.printStackTrace();
                        }
                    } else if (null != jiancePoint) {
                        try {
                            cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLngBounds.Builder()
                                    .include(jiancePoint.marker.getPosition())
                                    .include(jiancePoint.marker.getPosition()).build().northeast, 15);
                            AppGlobals.session.mapView.getMap().moveCamera(cameraUpdate);
                            AppGlobals.session.mapView.getMap().animateCamera(cameraUpdate, 1000L, null);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Called only when the drawing above ran, not when the tab was destroyed.
                    AppUtils.afterTrackDrawn();
                }
                // Progress is updated even when a destroyed tab stopped the drawing.
                activity.updateProgress();
            }
        });
    }
}
