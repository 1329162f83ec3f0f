/*
 * SQLite store for push bookkeeping. _alarm_tbl holds a row per note id with one counter for each
 * event type (register, deliver, click, dismiss), and _note_tbl pairs note ids with integer keys.
 * columnForType maps event names to counter columns for both getAlarmCount and
 * incrementAlarmCount. addAlarm must create a note's row before increments have anything to
 * update.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PushDatabase extends SQLiteOpenHelper {

    public PushDatabase(Context context) {
        // Schema version 1. Raising this number makes the helper run onUpgrade.
        super(context, "mirelix_push_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The counter columns default to 0, so a freshly added row reads 0 for every event. IF
            // NOT EXISTS lets onUpgrade rerun onCreate without failing on the table it keeps.
            db.execSQL(" CREATE " +
                    "TABLE IF NOT " +
                    "EXISTS _alarm_tbl (" +
                    "_id INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT, " +
                    "_note_id TEXT, " +
                    "_note_register INTEGER DEFAULT 0," +
                    "_note_deliver INTEGER DEFAULT 0," +
                    "_note_click INTEGER DEFAULT 0," +
                    "_note_dismiss INTEGER DEFAULT 0 );");

            db.execSQL(" CREATE " +
                    "TABLE IF NOT " +
                    "EXISTS _note_tbl (" +
                    "_id INTEGER PRIMARY " +
                    "KEY AUTOINCREMENT, " +
                    "_note_id TEXT, " +
                    "_note_key INTEGER  );");
        } catch (Exception e) {
            // A failure creating a table is only printed, so the error surfaces later as failing
            // queries.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only _note_tbl is dropped, so _alarm_tbl and its counters survive an upgrade. onCreate
        // then recreates the dropped table.
        db.execSQL("DROP TABLE IF EXISTS " + "'_note_tbl'");
        onCreate(db);
    }

    /**
     * Add Alarm notification to database
     *
     * @param noteId Alarm notification noteId
     */
    public void addAlarm(String noteId) {
        boolean alarmNotification;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM " + "_alarm_tbl" + " WHERE "
                + "_note_id" + " =?", new String[]{noteId});
        // The lookup keeps the table at one row per note id, and a repeated id only logs an error.
        alarmNotification = c.moveToFirst();
        c.close();

        // Inserting only _note_id leaves all four counters at their default of 0.
        if (!alarmNotification) {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("_note_id", noteId);
            db.insert("_alarm_tbl", null, values);
        } else Log.e("addAlarmNotification", "Alarm Already Exist");
    }

    /**
     * Get Alarm Count
     */
    public int getAlarmCount(String noteId, String event) {
        int count = 0;
        // An unknown event maps to no column, and the method returns 0 without querying.
        String type = columnForType(event);
        if (type != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM " + "_alarm_tbl" + " WHERE "
                    + "_note_id" + " =?", new String[]{noteId});
            // A note without a row counts as 0, so a deliver count for an id never passed to
            // addAlarm reads 0.
            if (c.moveToFirst()) {
                count = c.getInt(c.getColumnIndex(type));
            } else count = 0;
            c.close();
        }
        return count;
    }

    /**
     * Update Alarm Count
     */
    public void incrementAlarmCount(String noteId, String event) {
        String type = columnForType(event);
        if (type != null) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            // The column name comes only from columnForType's fixed list, while the id stays a
            // bound argument. For a click the statement is UPDATE _alarm_tbl SET
            // _note_click=_note_click + 1 WHERE _note_id =?.
            sb.append("UPDATE ")
                    .append("_alarm_tbl")
                    .append(" SET ")
                    .append(type)
                    .append("=")
                    .append(type)
                    .append(" + 1 ")
                    .append(" WHERE ")
                    .append("_note_id")
                    .append(" =?");
            // When no row exists for the id, the update changes nothing and the count stays 0
            // until addAlarm has run.
            db.execSQL(sb.toString(), new String[]{noteId});
        }
    }

    /**
     * Delete notification
     */
    public void deleteNote(String noteId) {
        SQLiteDatabase db = getWritableDatabase();
        // a null id matches no row
        if (noteId != null) {
            db.delete("_note_tbl", "_note_id" + "=?", new String[]{noteId});
        }
    }

    /**
     * Maps an event name to its counter column and returns null for any other name. A null event
     * throws NullPointerException from the string switch.
     */
    public final String columnForType(String event) {
        switch (event) {
            case "type_register":
                return "_note_register";
            case "type_deliver":
                return "_note_deliver";
            case "type_click":
                return "_note_click";
            case "type_dismiss":
                return "_note_dismiss";
        }
        return null;
    }
}
