/*
 * Moves one track between the app's SQLite store and the plain form that the file reader and
 * writer use. load follows a record_tb row to the point table named by its rd_name and to its
 * marker note rows, filling the public lists in row order. store goes the other way inside one
 * transaction: it makes sure a folder row exists, creates a new point table, and inserts each
 * point while adding up distance, climb, speed and altitude totals. It then inserts the record_tb
 * row and the notes. Point times are epoch milliseconds while note times are epoch seconds, and
 * both use 0 for unknown.
 */
package app.track;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;

/**
 * One track as a GPX/KML/KMZ file holds it: its title, start and end names, points and notes.
 * load reads a stored track (record_tb row, its point table, its note rows); store writes a new
 * track the same way, marked imported (type 2), or nothing at all when it fails.
 */
public class TrackFileData {
    /** Record type of an imported track; the track list shows type 2 and above as imported. */
    public static final int TYPE_IMPORTED = 2;

    /**
     * A point the file gave no time keeps time 0, and the writer then leaves its time element out.
     */
    public static class Point {
        /** Fix time, epoch ms; 0 when the file has none. */
        public long time;
        /** Raw WGS-84 position (lat_rel, long_rel) and altitude in metres. */
        public double latitude;
        public double longitude;
        public double altitude;
    }

    public static class Note {
        public String title = "";
        public String description = "";
        /** Note time, epoch seconds (note_time); 0 when the file has none. */
        public double time;
        /** Raw WGS-84 position (lat_rel, lon_rel) and altitude in metres. */
        public double latitude;
        public double longitude;
        public double altitude;
    }

    /**
     * These three stay non-null: load passes them through nonNull, and the reader tests them with
     * isEmpty to fill defaults.
     */
    public String title = "";
    public String startName = "";
    public String endName = "";
    /**
     * store refuses an empty list, since the first and last entries give the record's start and
     * end.
     */
    public ArrayList<Point> points = new ArrayList<Point>();
    public ArrayList<Note> notes = new ArrayList<Note>();

    /**
     * Reads the stored track named rdName (its rd_name), or null when there is no such record.
     */
    public static TrackFileData load(SQLiteDatabase db, String rdName) {
        if (null == db || null == rdName) {
            return null;
        }
        TrackFileData data = new TrackFileData();
        int recordId;
        // type<>-1 leaves out the folder rows that store inserts with type -1 and the folder name
        // as month_info.
        Cursor c = db.query("record_tb", new String[]{"_id", "rd_another_name", "start_name", "end_name"},
                "rd_name=? AND type<>-1", new String[]{rdName}, null, null, null);
        try {
            // A missing record returns null; the finally block still closes the cursor.
            if (!c.moveToFirst()) {
                return null;
            }
            recordId = c.getInt(0);
            data.title = nonNull(c.getString(1));
            data.startName = nonNull(c.getString(2));
            data.endName = nonNull(c.getString(3));
        } finally {
            c.close();
        }

        // The record's rd_name is used as a table name, ordered by _id so points come back in
        // insertion order. A missing table makes the query throw out of load.
        c = db.query(rdName, new String[]{"time", "lat_rel", "long_rel", "altitude"},
                null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                Point p = new Point();
                // store writes time as a double, so it is read as one and truncated to whole
                // milliseconds.
                p.time = (long) c.getDouble(0);
                p.latitude = c.getDouble(1);
                p.longitude = c.getDouble(2);
                p.altitude = c.getDouble(3);
                data.points.add(p);
            }
        } finally {
            c.close();
        }

        // Marker rows (node_class 1) carry the note; media rows (2) point at files on this device.
        c = db.query("record_note_tb", new String[]{"note_title", "note_desc", "note_time", "lat_rel", "lon_rel", "alt"},
                "desc_id=? AND node_class=1", new String[]{String.valueOf(recordId)}, null, null, "note_id");
        try {
            // desc_id links notes to the record's _id, and the note_id order is the numbering
            // store gave them.
            while (c.moveToNext()) {
                Note n = new Note();
                n.title = nonNull(c.getString(0));
                n.description = nonNull(c.getString(1));
                n.time = c.getDouble(2);
                n.latitude = c.getDouble(3);
                n.longitude = c.getDouble(4);
                n.altitude = c.getDouble(5);
                data.notes.add(n);
            }
        } finally {
            c.close();
        }
        return data;
    }

    /**
     * Stores this track as a new record in folder (created when missing): the record_tb row (type 2)
     * with its totals, the point table named by its rd_name, and one marker row per note. All in one
     * transaction: on any failure nothing is stored and -1 is returned; else the record's _id.
     */
    public int store(TrackDbHelper helper, String folder) {
        // Without points there would be no first or last position and the average altitude would
        // divide by zero, so the call stops before any transaction starts.
        if (null == helper || points.isEmpty()) {
            return -1;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // Each return -1 inside the try leaves the transaction unmarked. endTransaction in finally
        // then rolls back the folder row, the new point table and all inserted rows together.
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            // A folder is a record_tb row with type -1 whose month_info is the folder name. One is
            // inserted only when none exists, so repeated imports into the same folder share it.
            Cursor c = db.query("record_tb", new String[]{"_id"}, "type=-1 AND month_info=?",
                    new String[]{folder}, null, null, null);
            boolean hasFolder = c.getCount() > 0;
            c.close();
            if (!hasFolder && db.insert("record_tb", null, TrackDbHelper.newRecordValues(
                    TrackDbHelper.uniqueRecordName(db, now), folder, "Start", "End", folder, now, -1)) < 0) {
                return -1;
            }

            // The point table is created under this name and the same name goes into the record's
            // rd_name, which is how load finds the table again.
            String rdName = TrackDbHelper.uniqueRecordName(db, now);
            TrackDbHelper.createPointTable(db, rdName);

            double distance = 0;   // m
            double ascent = 0;     // m
            double maxSpeed = 0;   // km/h
            // Starting at the extremes lets the first altitude replace both bounds; with at least
            // one point they never keep these values.
            double maxAlt = -Double.MAX_VALUE;
            double minAlt = Double.MAX_VALUE;
            double sumAlt = 0;
            float[] segment = new float[1];
            LatLng first = null;
            LatLng last = null;
            Point prev = null;
            for (Point p : points) {
                // Each row keeps both the converted map position (lat, long) and the raw file
                // position (lat_rel, long_rel). The first and last converted positions become
                // slat/slong and elat/elong.
                LatLng map = AppUtils.convertCoordinate(p.latitude, p.longitude);
                ContentValues row = new ContentValues();
                row.put("time", (double) p.time);
                row.put("lat", map.latitude);
                row.put("long", map.longitude);
                row.put("lat_rel", p.latitude);
                row.put("long_rel", p.longitude);
                row.put("altitude", p.altitude);
                if (db.insert(rdName, null, row) < 0) {
                    return -1;
                }
                if (null == first) {
                    first = map;
                }
                last = map;
                if (null != prev) {
                    // Distance is measured on the raw coordinates in metres, and segment is reused
                    // for every pair.
                    Location.distanceBetween(prev.latitude, prev.longitude, p.latitude, p.longitude, segment);
                    distance += segment[0];
                    if (p.altitude > prev.altitude) {
                        ascent += p.altitude - prev.altitude;
                    }
                    // Speed counts only where both fixes are timed and time moves forward; other
                    // pairs add distance but no speed. Example: 50 m in 10000 ms gives 50 / 10 *
                    // 3.6 = 18 km/h.
                    if (p.time > prev.time && prev.time > 0) {
                        maxSpeed = Math.max(maxSpeed, segment[0] / ((p.time - prev.time) / 1000.0) * 3.6);
                    }
                }
                maxAlt = Math.max(maxAlt, p.altitude);
                minAlt = Math.min(minAlt, p.altitude);
                sumAlt += p.altitude;
                prev = p;
            }
            Point firstPoint = points.get(0);
            // Total time is in seconds and is 0 unless both ends are timed and the last is later;
            // avg_speed then falls back to 0. Example: 3000 m over 1200 s gives 3000 / 1200 * 3.6
            // = 9 km/h.
            double totalTime = (firstPoint.time > 0 && prev.time > firstPoint.time)
                    ? (prev.time - firstPoint.time) / 1000.0 : 0;

            ContentValues record = new ContentValues();
            record.put("rd_name", rdName);
            record.put("rd_another_name", title);
            record.put("start_name", startName);
            record.put("end_name", endName);
            record.put("trace_count", points.size());
            // The loop sums metres; the record stores kilometres.
            record.put("distance", distance / 1000.0);
            record.put("slat", first.latitude);
            record.put("slong", first.longitude);
            record.put("elat", last.latitude);
            record.put("elong", last.longitude);
            record.put("slat_rel", firstPoint.latitude);
            record.put("slong_rel", firstPoint.longitude);
            record.put("elat_rel", prev.latitude);
            record.put("elong_rel", prev.longitude);
            record.put("total_time", totalTime);
            record.put("avg_speed", totalTime > 0 ? distance / totalTime * 3.6 : 0.0);
            record.put("max_speed", maxSpeed);
            record.put("min_speed", ascent);
            record.put("month_info", folder);
            record.put("record_time", now);
            record.put("type", TYPE_IMPORTED);
            record.put("note_type", 1);
            record.put("max_alt", maxAlt);
            record.put("avg_alt", sumAlt / points.size());
            record.put("min_alt", minAlt);
            record.put("bak_1", 0);
            record.put("bak_2", 0);
            long recordId = db.insert("record_tb", null, record);
            if (recordId < 0) {
                return -1;
            }

            // Notes are numbered from 1 in list order, which is the order load reads them back.
            int noteId = 1;
            for (Note n : notes) {
                LatLng map = AppUtils.convertCoordinate(n.latitude, n.longitude);
                if (!helper.insertNote((int) recordId, noteId++, n.title, n.description, map.latitude, map.longitude,
                        n.latitude, n.longitude, n.time, 1, "x", "x", 0, n.altitude, "x", -1, "x", -1, -500)) {
                    return -1;
                }
            }
            db.setTransactionSuccessful();
            return (int) recordId;
        } catch (Exception e) {
            // Any exception, including from coordinate conversion or table creation, ends in -1
            // with the transaction rolled back.
            e.printStackTrace();
            return -1;
        } finally {
            db.endTransaction();
        }
    }

    private static String nonNull(String s) {
        return null == s ? "" : s;
    }
}
