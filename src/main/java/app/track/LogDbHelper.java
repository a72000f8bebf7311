/*
 * Keeps an app log in a local SQLite table, writing each accepted entry to Android's log as well.
 * The constructor opens the database and ensures the table, and writeLog adds one row per call
 * through the global helper in AppGlobals. An upgrade or downgrade drops every stored entry and
 * recreates the empty table.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDbHelper extends SQLiteOpenHelper {

    public String exportedLogPath;

    public LogDbHelper(Context context) {
        super(context, "LogRecord.db", null, 1);
        // Opening the database creates the file; onCreate is then run directly so the table exists
        // even for an already existing file, which the IF NOT EXISTS clause makes harmless.
        SQLiteDatabase database = getWritableDatabase();
        onCreate(database);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS log_info " +
                    "(_id INTEGER PRIMARY KEY," +
                    "log_time CHAR(20)," +
                    "log_level INT," +
                    "log_src TEXT," +
                    "log_content TEXT )");
        } catch (SQLException ex) {
            // A failed create is ignored; later inserts then fail instead.
            ex.getMessage();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Version changes keep no old rows: the table is dropped and created again.
        db.execSQL("DROP TABLE IF EXISTS " + "log_info");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL("DROP TABLE IF EXISTS " + "log_info");
        onCreate(db);
    }

    // write a log data
    public boolean writeLog(final int level, final String tag, final String info) {

        // Nothing is stored while logLevel is negative, for a level below 1, or for null info.
        if(AppGlobals.logLevel < 0){
            return false;
        }

        if (level < 1) {
            return false;
        }
        if(null == info){
            return false;
        }

        // The pattern gives a fixed 19-character stamp, which fits the CHAR(20) column.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.getDefault(Locale.Category.FORMAT));

        long curTime = System.currentTimeMillis();
        String mDateTime = formatter.format(new Date(curTime));

        Log.i(tag, info);
        // Level 100 is written to Android's log both as info and as error.
        if(100 == level) {
            Log.e(tag, info);
        }
        // push into record
        ContentValues values = new ContentValues();
        values.put("log_level", level);
        values.put("log_time", mDateTime);
        values.put("log_src", tag);
        values.put("log_content", info);

        boolean bRet = true;
        try
        {
            // The row goes through AppGlobals.logDbHelper, not this instance, so that global must
            // be set before any call.
            SQLiteDatabase db = AppGlobals.logDbHelper.getWritableDatabase();
            //然后向表中插入一条记录
            db.insert("log_info", null, values);
        }
        catch (SQLException e)
        {
            // The result is false only when an SQLException escapes; the row id returned by insert
            // is not examined.
            bRet = false;
        }

        return bRet;
    }
}
