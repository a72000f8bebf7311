/*
 * Opens the SQLite database "TrackRecord.db" and keeps all of its tables and queries. The
 * record_tb table holds one row per record, with totals and start and end points. record_note_tb
 * holds markers and their media, config_tb holds named integer settings, and each record's points
 * sit in a table of their own named by rd_name. A marker is stored as one node_class 1 row plus
 * one node_class 2 row per media item, all keyed by desc_id and note_id; saveRecord deletes these
 * rows and writes them again. Any version change, up or down, drops the four fixed tables and
 * recreates them empty. Some methods go through the shared AppGlobals.trackDb helper instead of
 * this instance.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//Data base helper class
public class TrackDbHelper extends SQLiteOpenHelper {
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both drop
     * every fixed table and its rows.
     */
    private static final int TRACK_DB_VERSION = 1;
    private static final String TRACK_DB_NAME = "TrackRecord.db";

    // adds a record unless one with the same month info already exists
    public boolean addRecord(String anotherName) {
        // A null or empty name is refused before any database work.
        if (anotherName == null || anotherName.isEmpty()) {
            return false;
        }

        boolean hasDuplicateAnotherName = false;
        if (!anotherName.isEmpty()) {
            String[] columns = new String[]{
                    "month_info"};

            // Only rows of type -1 are scanned, and only their month_info is compared, which is
            // why the insert below writes the name into month_info with type -1.
            SQLiteDatabase db = AppGlobals.trackDb.getReadableDatabase();

            String selection = "type=?";
            // Formats -1 as the string "-1" to bind as the type argument.
            String[] selectionArgs = new String[]{String.format(
                    Locale.US, "%d", -1)};
            try {
                Cursor cursor = db.query("record_tb", columns, selection,
                        selectionArgs, null, null, null);

                if (cursor.getCount() >= 1) {
                    while (cursor.moveToNext()) {
                        String dt = cursor.getString(cursor
                                .getColumnIndex("month_info"));
                        if (dt == null || dt.isEmpty()) {
                            continue;
                        }
                        // compareTo returns 0 only for an exact, case-sensitive match, so "Trip"
                        // and "trip" count as different names.
                        if (anotherName.compareTo(dt) == 0) {
                            // Duplicate name
                            hasDuplicateAnotherName = true;
                            break;
                        }
                    }
                }
                cursor.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (hasDuplicateAnotherName) {
            return false;
        }

        // insert a new record into database
        long time = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        java.util.Date curDate = new java.util.Date(time);
        // rd_name becomes "r" followed by the 14 digits of the current second.
        String rdName = "r" + formatter.format(curDate);
        try {
            SQLiteDatabase db = AppGlobals.trackDb.getReadableDatabase();
            // month_info holds the same text as rd_another_name because it is the field the
            // duplicate check reads.
            // type -1 puts this row in the set the duplicate check above scans.
            if (db.insert("record_tb", null, newRecordValues(rdName, anotherName, "Start", "End", anotherName, time, -1)) == -1) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The record_tb row of a new, empty record (a folder's own row, or a track about to be recorded):
     * no points yet, its start at -500 (none) and its totals 0.
     */
    public static ContentValues newRecordValues(String rdName, String anotherName, String startName,
                                                String endName, String monthInfo, long time, int type) {
        // Each key matches a column of the record_tb created in onCreate; the columns not set here
        // (altitude and bak_*) stay null.
        ContentValues values = new ContentValues();
        values.put("rd_name", rdName);
        values.put("rd_another_name", anotherName);
        values.put("start_name", startName);
        values.put("end_name", endName);
        values.put("trace_count", 0);
        values.put("distance", 0.0);
        // -500 lies outside any valid latitude or longitude, so a start of -500 cannot be taken
        // for a real point.
        values.put("slat", -500.0);
        values.put("slong", -500.0);
        values.put("elat", 0.0);
        values.put("elong", 0.0);
        values.put("slat_rel", -500.0);
        values.put("slong_rel", -500.0);
        values.put("elat_rel", 0.0);
        values.put("elong_rel", 0.0);
        values.put("total_time", 0.0);
        values.put("avg_speed", 0.0);
        values.put("max_speed", 0.0);
        values.put("min_speed", 0.0);
        values.put("month_info", monthInfo);
        values.put("record_time", time);
        values.put("type", type);
        // Every new record gets note_type 1 whatever the caller passes.
        values.put("note_type", 1);
        return values;
    }

    /**
     * A free name for a new record and its point table: "r" + yyyyMMddHHmmss of time, moved on a second
     * while a record or a table has it. Being "r" and digits only, it is safe as a table name.
     */
    public static String uniqueRecordName(SQLiteDatabase db, long time) {
        // Locale.US keeps the date digits ASCII, whatever the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        while (true) {
            String name = "r" + formatter.format(new Date(time));
            // Adds the number of record rows with this rd_name to the number of schema objects of
            // that name, so a match on either side counts as taken.
            Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM record_tb WHERE rd_name=?)"
                    + " + (SELECT COUNT(*) FROM sqlite_master WHERE name=?)", new String[]{name, name});
            c.moveToFirst();
            boolean taken = c.getInt(0) > 0;
            c.close();
            if (!taken) {
                return name;
            }
            // Tries the next second. For example, if the name for second 05 is taken, the name for
            // 06 is checked next, and the loop ends at the first free name.
            time += 1000;
        }
    }

    /**
     * Creates the point table of the record rdName (a uniqueRecordName), which the service fills and
     * TrackLoadTask and TrackFileData read.
     */
    public static void createPointTable(SQLiteDatabase db, String rdName) {
        // IF NOT EXISTS keeps an existing table and its rows if the call is repeated. The name is
        // pasted into the SQL, so it must come from uniqueRecordName.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + rdName + " (_id INTEGER PRIMARY KEY, time DOUBLE, lat DOUBLE,"
                + " long DOUBLE, lat_rel DOUBLE, long_rel DOUBLE, altitude DOUBLE)");
    }

    public TrackDbHelper(Context context) {
        // Passes no cursor factory; the database file is opened lazily on the first get*Database
        // call.
        super(context, TRACK_DB_NAME, null, TRACK_DB_VERSION);
    }

    // update another name
    public boolean updateRecordAnotherName(String anotherName, int rId) {
        // Returns true only if a row with this _id existed and was updated.
        SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("rd_another_name", anotherName);
        return (db.update("record_tb", contentValues, "_id = ?",
                new String[]{String.format(Locale.US, "%d", rId)})) > 0;
    }

    // update start node name
    public void updateRecordStartName(String startName, int rId) {
        // Reports nothing; an unknown rId simply updates no row.
        SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("start_name", startName);
        db.update("record_tb", contentValues, "_id = ?",
                new String[]{String.format(Locale.US, "%d", rId)});
    }

    // add note table and record columns
    public boolean addRecordColumns() {
        // Creating the note table comes first with IF NOT EXISTS, so it exists even when the
        // ALTERs below fail because record_tb already has the columns, as on a database made by
        // onCreate.
        SQLiteDatabase db = getWritableDatabase();
        try {
            final String createNoteTable = "CREATE TABLE IF NOT EXISTS record_note_tb ("
                    + "_id INTEGER PRIMARY KEY," + "rd_name TEXT,"
                    + "desc_id INT," + "note_id INT," + "note_title TEXT,"
                    + "note_desc TEXT,"
                    + "media_path INT,"
                    + "node_class INT," + "lat DOUBLE,"
                    + "lon DOUBLE,"
                    + "lat_rel DOUBLE,"
                    + "lon_rel DOUBLE,"
                    + "note_time DOUBLE," + "thumb_path TEXT,"
                    + "media_type INT," + "alt DOUBLE," + "thumb_uri TEXT,"
                    + "thumb_id INT," + "media_uri TEXT," + "media_id INT,"
                    + "image_rotate INT )";
            db.execSQL(createNoteTable);
            // Each ALTER runs separately, so a failure stops the rest while earlier columns stay
            // added, and the method returns false.
            db.execSQL("ALTER TABLE 'record_tb' ADD 'month_info'  TEXT");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'record_time'  DOUBLE");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'type'  INT");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'note_type'  INT");
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    // add altitude and backup columns
    public boolean addAltitudeColumns() {
        // Same pattern as addRecordColumns: on a database made by the current onCreate the first
        // ALTER already fails and the method returns false.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("ALTER TABLE 'record_tb' ADD 'max_alt'  DOUBLE");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'min_alt'  DOUBLE");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'avg_alt'  DOUBLE");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'bak_1'  INT");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'bak_2'  INT");
            db.execSQL("ALTER TABLE 'record_tb' ADD 'bak_3'  INT");
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Writes a single record_note_tb row; note_class goes into the node_class column and
     * image_rote into image_rotate. rd_name is not set, so notes are tied to records only through
     * desc_id.
     */
    public boolean insertNote(int descID, int noteID, String noteTitle, String noteDesc, double lat, double lon, double lat_rel,
                              double lon_rel, double time, int note_class,
                              String media_path, String thumb_path, int media_type, double alt, String media_uri, int media_id,
                              String thumb_uri, int thumb_id, int image_rote) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("desc_id", descID);
        values.put("note_id", noteID);
        values.put("note_title", noteTitle);
        values.put("note_desc", noteDesc);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("lat_rel", lat_rel);
        values.put("lon_rel", lon_rel);
        values.put("note_time", time);
        values.put("node_class", note_class);
        values.put("media_path", media_path);
        values.put("thumb_path", thumb_path);
        values.put("media_type", media_type);
        values.put("alt", alt);
        values.put("media_uri", media_uri);
        values.put("media_id", media_id);
        values.put("thumb_uri", thumb_uri);
        values.put("thumb_id", thumb_id);
        values.put("image_rotate", image_rote);

        try {
            // insert reports a failed row with -1 rather than throwing
            if (db.insert("record_note_tb", null, values) == -1) {
                return false;
            }
        } catch (SQLException e) {
            // some failed
            e.printStackTrace();
            return false;
        }
        // success
        return true;
    }

    /**
     * Removes every row of the marker, both its node_class 1 row and its media rows. Matching no
     * row still returns true.
     */
    public boolean deleteNote(int descId, int noteId) {
        SQLiteDatabase db = getWritableDatabase();
        // Both values are ints written with %d, so no quoting is needed in the SQL text.
        String delSql = String
                .format(Locale.US,
                        "DELETE FROM record_note_tb WHERE desc_id=%d AND note_id=%d",
                        descId, noteId);
        try {
            db.execSQL(delSql);
        } catch (Exception e) {
            e.toString();
            return false;
        }
        return true;
    }

    public boolean dropTable(String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        // IF EXISTS makes dropping a missing table succeed. The name is pasted into the SQL text
        // as is.
        String delSql = "DROP TABLE IF EXISTS " + tableName;
        try {
            db.execSQL(delSql);
        } catch (Exception e) {
            e.toString();
            return false;
        }
        return true;
    }

    public boolean deleteRecord(int recordId) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only the record_tb row; its notes and point table are removed by
        // deleteRecordNotes and dropTable.
        String delSql = String.format(Locale.US, "DELETE FROM record_tb WHERE _id=%d", recordId);
        try {
            db.execSQL(delSql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean deleteRecordNotes(int descID) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes all markers and media of one record in a single statement.
        String delSql = String.format(Locale.US, "DELETE FROM record_note_tb WHERE desc_id=%d", descID);
        try {
            db.execSQL(delSql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 when no row has this name. If several rows match, the last one read wins,
     * although setConfigValue normally leaves only one.
     */
    public int getConfigValue(String itemName) {
        int itemValue = -1;
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = new String[]{
                "_id",
                "item_name",
                "item_value"};
        String selection = "item_name=?";
        // "%s" yields the name itself, so a null name looks up the literal text "null".
        String[] selectionArgs = new String[]{String.format(Locale.getDefault(), "%s", itemName)};
        try {
            Cursor cursor = db.query("config_tb", columns, selection,
                    selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                int dispColumn = cursor.getColumnIndex("item_value");
                if (dispColumn < 0) {
                    break;
                }

                itemValue = cursor.getInt(dispColumn);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemValue;
    }

    // database on created callback function
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four tables are created in one try, so a failure on one skips those after it.
        // record_tb already includes the columns that addRecordColumns and addAltitudeColumns add.
        try {
            // record_tb table
            final String createRecordTable = "CREATE TABLE IF NOT EXISTS record_tb ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "rd_name TEXT,"
                    + "rd_another_name TEXT,"
                    + "start_name TEXT,"
                    + "end_name TEXT,"
                    + "trace_count INT,"
                    + "distance DOUBLE,"
                    + "slat DOUBLE,"
                    + "slong DOUBLE,"
                    + "elat DOUBLE,"
                    + "elong DOUBLE,"
                    + "slat_rel DOUBLE,"
                    + "slong_rel DOUBLE,"
                    + "elat_rel DOUBLE,"
                    + "elong_rel DOUBLE,"
                    + "total_time DOUBLE,"
                    + "avg_speed DOUBLE,"
                    + "max_speed DOUBLE,"
                    + "min_speed DOUBLE,"
                    + "month_info TEXT,"
                    + "record_time DOUBLE,"
                    + "type INT,"
                    + "note_type INT,"
                    + "max_alt DOUBLE,"
                    + "avg_alt DOUBLE,"
                    + "min_alt DOUBLE,"
                    + "bak_1 INT,"
                    + "bak_2 INT,"
                    + "bak_3 INT )";
            db.execSQL(createRecordTable);

            // Store info table
            final String createStoreInfoTable = "CREATE TABLE IF NOT EXISTS store_info "
                    + "("
                    + "_id INTEGER PRIMARY KEY,"
                    + "product_id TEXT,"
                    + "order_id TEXT,"
                    + "token_id TEXT,"
                    + "product_name TEXT,"
                    + "product_count INT,"
                    + "buy_time INT,"
                    + "other_info TEXT )";
            db.execSQL(createStoreInfoTable);

            // Note table
            final String createNoteTable = "CREATE TABLE IF NOT EXISTS record_note_tb ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "rd_name TEXT,"
                    + "desc_id INT,"
                    + "note_id INT,"
                    + "note_title TEXT,"
                    + "note_desc TEXT,"
                    + "media_path INT,"
                    + "node_class INT,"
                    + "lat DOUBLE,"
                    + "lon DOUBLE,"
                    + "lat_rel DOUBLE,"
                    + "lon_rel DOUBLE,"
                    + "note_time DOUBLE,"
                    + "thumb_path TEXT,"
                    + "media_type INT,"
                    + "alt DOUBLE,"
                    + "thumb_uri TEXT,"
                    + "thumb_id INT,"
                    + "media_uri TEXT,"
                    + "media_id INT,"
                    + "image_rotate INT )";
            db.execSQL(createNoteTable);

            // config table
            final String createConfigTable = "CREATE TABLE IF NOT EXISTS config_tb ("
                    + "_id INTEGER PRIMARY KEY,"
                    + "item_name TEXT,"
                    + "item_value INT )";
            db.execSQL(createConfigTable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // when database downgrade
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // upgrade database by default
        onUpgrade(db, oldVersion, newVersion);
    }

    // database on upgraded callback function
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the four fixed tables are dropped; the per-record point tables made by
        // createPointTable stay in the file.
        db.execSQL("DROP TABLE IF EXISTS record_tb");
        db.execSQL("DROP TABLE IF EXISTS store_info");
        db.execSQL("DROP TABLE IF EXISTS record_note_tb");
        db.execSQL("DROP TABLE IF EXISTS config_tb");

        // create new database
        onCreate(db);
    }

    /**
     * Sorting by note_id descending makes the first row the largest. For example, note ids 1, 3
     * and 2 give 3. With no notes for rIndex the result is -1.
     */
    public int getLastNoteId(int rIndex) {
        int noteId = -1;
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = new String[]{
                "desc_id",
                "note_id"};
        String selection = "desc_id=?";
        String[] selectionArgs = new String[]{String.format(Locale.US, "%d", rIndex)};
        String sortOrder = "note_id desc";
        Cursor cursor = db.query("record_note_tb", columns, selection,
                selectionArgs, null, null, sortOrder);
        if (cursor.moveToNext()) {
            int column = cursor.getColumnIndex("note_id");
            if (column >= 0) {
                noteId = cursor.getInt(column);
            }
        }
        cursor.close();
        return noteId;
    }

    /**
     * Returns the first matching _id that is 0 or more, or -1 when no record has this name.
     */
    public int getRecordIdByName(String recordName) {
        int id = -1;
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = new String[]{
                "_id",
                "rd_name"};
        String selection = "rd_name=?";
        String[] selectionArgs = new String[]{String.format(Locale.getDefault(), "%s", recordName)};
        Cursor cursor = db.query("record_tb", columns, selection, selectionArgs, null, null, null);
        cursor.getCount();

        while (cursor.moveToNext()) {
            int dispColumn = cursor.getColumnIndex("_id");
            if (dispColumn < 0) {
                break;
            }
            id = cursor.getInt(dispColumn);
            if (id >= 0) {
                break;
            }
        }
        cursor.close();
        return id;
    }

    // save a marker and its notes to the database
    public boolean saveRecord(TrackMarkerData marker) {
        if (marker == null) {
            return false;
        }

        // delete old
        if (!deleteNote(marker.descId, marker.noteId)) {
            return false;
        }

        // insert mark
        if (!insertNote(marker.descId, marker.noteId,
                marker.name, marker.description, marker.latitude, marker.longitude, marker.gpsLatitude,
                marker.gpsLongitude, marker.noteTime, 1, "x",
                "x", 0, marker.altitude, "x", -1, "x",
                -1, -500)) {
            return false;
        }

        // insert note
        int i = 0;
        // mediaItems must be non-null; an empty list stores just the marker row.
        while (i < marker.mediaItems.size()) {
            RecordNote dgNote = marker.mediaItems.get(i);
            if (!insertNote(marker.descId,
                    marker.noteId, marker.name, marker.description, marker.latitude,
                    marker.longitude, marker.gpsLatitude, marker.gpsLongitude, marker.noteTime, 2,
                    dgNote.mediaPath, dgNote.thumbPath, dgNote.mediaType, marker.altitude,
                    dgNote.mediaUri, dgNote.mediaId, dgNote.thumbUri, dgNote.thumbId, dgNote.imageRotate)) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Delete then insert keeps one row per name. If the delete throws, nothing is inserted; an
     * insert error is only printed.
     */
    public void setConfigValue(String itemName, int itemValue) {
        SQLiteDatabase db = getWritableDatabase();
        String delSql = "DELETE FROM config_tb WHERE item_name=?";
        try {
            db.execSQL(delSql, new Object[]{itemName});
        } catch (Exception e) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("item_name", itemName);
        values.put("item_value", itemValue);
        try {
            db.insert("config_tb", null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the marker row (node_class 1) is changed, so the media rows keep their old title and
     * description. Returns true even when no row matched.
     */
    public boolean updateNote(int descId, int noteId, String noteTitle, String noteDesc, double alt) {
        SQLiteDatabase db = getWritableDatabase();
        String updateSql = "UPDATE record_note_tb SET note_title=?,note_desc=?,alt=?" +
                " WHERE desc_id=? AND note_id=? AND node_class=1";

        try {
            // altitude is stored rounded to two decimals
            db.execSQL(updateSql, new Object[]{noteTitle, noteDesc,
                    String.format(Locale.US, "%.2f", alt), descId, noteId});
        } catch (Exception e) {
            e.toString();
            return false;
        }
        return true;
    }

    //update end node name
    public void updateEndName(String endName, int rId) {
        // Goes through the shared AppGlobals.trackDb helper; an unknown rId updates nothing and
        // nothing is reported.
        SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("end_name", endName);
        db.update("record_tb", contentValues, "_id = ?",
                new String[]{String.format(Locale.US, "%d", rId)});
    }

    //update month info
    public boolean updateMonthInfo(String monthInfo, int rId) {
        // month_info is the value addRecord checks for duplicates among type -1 rows. Returns true
        // only if a row was updated.
        SQLiteDatabase db = AppGlobals.trackDb.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("month_info", monthInfo);
        return (db.update("record_tb", contentValues, "_id = ?",
                new String[]{String.format(Locale.US, "%d", rId)})) > 0;
    }
}
