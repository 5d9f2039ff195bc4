/*
 * Stores calls in a local SQLite table and copies the newest rows into the shared list
 * LauncherActivity.recentCalls. insertCallLog writes a row with the time as epoch-millisecond
 * digits. queryRecentCalls reads up to 50 rows, newest first, and loadRecentCalls turns those rows
 * into CallLogEntry objects with a relative time label. deleteCallLog removes one row and then
 * reloads the list, so the list reflects each delete made through it.
 */
package com.evlerix.buzz.data.calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evlerix.buzz.cache.CallLogEntry;
import com.evlerix.buzz.common.TimeFormatter;
import com.evlerix.buzz.ui.launcher.LauncherActivity;

import java.util.Calendar;

public final class CallLogDbHelper extends SQLiteOpenHelper {
    public CallLogDbHelper(Context context) {
        // The database file name and schema version 1. Raising the version runs onUpgrade, which
        // discards all rows.
        super(context, "MyDialerDatabase", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // insertCallLog never sets image, so that column stays null for the rows it writes.
        // message_center is created here, but this class never reads or writes it.
        database.execSQL("CREATE TABLE call_log (calllog_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, phonenumber TEXT, datetime TEXT,image TEXT, duration TEXT);");
        database.execSQL("CREATE TABLE IF NOT EXISTS message_center (message_id INTEGER PRIMARY KEY AUTOINCREMENT,  type INTEGER, datetime TEXT,tittle TEXT,subtittle TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // An upgrade keeps no data: both tables are dropped and onCreate builds them again.
        database.execSQL("DROP TABLE IF EXISTS call_log");
        database.execSQL("DROP TABLE IF EXISTS message_center");
        onCreate(database);
    }

    public final int getCallCount() {
        Cursor cursor = getReadableDatabase().rawQuery("select count(*) as count from call_log", null);
        // When the query yields no row, count stays empty, its parse fails and 0 is returned.
        String count = (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) ? "" : cursor.getString(cursor.getColumnIndex("count"));
        cursor.close();
        try {
            return Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rows come newest first by id, capped at 50. The caller owns the cursor and must close it, as
     * loadRecentCalls does.
     */
    public final Cursor queryRecentCalls() {
        return getReadableDatabase().rawQuery("SELECT * from call_log  ORDER BY calllog_id DESC limit 50", null);
    }

    /**
     * Records one call; datetime is stored as epoch milliseconds in digits.
     */
    public final void insertCallLog(String name, String phoneNumber, long datetime, String duration) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("phonenumber", phoneNumber);
        values.put("datetime", Long.toString(datetime));
        values.put("duration", duration);
        getWritableDatabase().insert("call_log", null, values);
    }

    public final void deleteCallLog(int callId) {
        // Removes the row by primary key, then reloads recentCalls so the shared list no longer
        // shows it. An unknown id deletes nothing but still triggers the reload.
        getWritableDatabase().delete("call_log", "calllog_id = ?", new String[]{Integer.toString(callId)});
        loadRecentCalls();
    }

    /**
     * Rebuilds LauncherActivity.recentCalls from the newest 50 rows.
     */
    public final void loadRecentCalls() {
        Cursor recentCall = this.queryRecentCalls();
        if (recentCall != null) {
            // The list is cleared before filling so no stale entries remain. A null cursor leaves
            // the list as it was.
            LauncherActivity.recentCalls.clear();
            if (recentCall.moveToFirst()) {
                do {
                    String name = recentCall.getString(recentCall.getColumnIndexOrThrow("name"));
                    String phoneNumber = recentCall.getString(recentCall.getColumnIndexOrThrow("phonenumber"));
                    String callTime = recentCall.getString(recentCall.getColumnIndexOrThrow("datetime"));
                    String duration = recentCall.getString(recentCall.getColumnIndexOrThrow("duration"));
                    int calllog_id = recentCall.getInt(recentCall.getColumnIndexOrThrow("calllog_id"));
                    String image = recentCall.getString(recentCall.getColumnIndexOrThrow("image"));

                    Calendar parsedDate = Calendar.getInstance();
                    // datetime must hold epoch-millisecond digits, as insertCallLog writes them.
                    // Anything else throws NumberFormatException out of this method after the list
                    // was already cleared.
                    parsedDate.setTimeInMillis(Long.parseLong(callTime));
                    callTime = String.valueOf(parsedDate.getTimeInMillis());
                    // abs makes the label depend only on the size of the difference that
                    // TimeFormatter.getDayDifference returns, not its sign.
                    int dayDifference = Math.abs(TimeFormatter.getDayDifference(parsedDate));
                    String displayTime = "";
                    // A difference of 0 shows hour and minute joined by a colon, and 1 shows
                    // Yesterday. Any other value is shown as a count, e.g. 4 becomes "4 Days Ago".
                    if (dayDifference == 0) {
                        displayTime = TimeFormatter.padNumber("00", parsedDate.get(Calendar.HOUR_OF_DAY)) + ":" + TimeFormatter.padNumber("00", parsedDate.get(Calendar.MINUTE));
                    } else if (dayDifference == 1) {
                        displayTime = "Yesterday";
                    } else {
                        displayTime = dayDifference + " Days Ago";
                    }

                    CallLogEntry callLogEntry = new CallLogEntry();
                    callLogEntry.name = name;
                    callLogEntry.phoneNumber = phoneNumber;
                    callLogEntry.displayTime = displayTime;
                    callLogEntry.duration = duration;
                    callLogEntry.id = calllog_id;
                    callLogEntry.image = image;
                    callLogEntry.timestamp = callTime;
                    LauncherActivity.recentCalls.add(callLogEntry);

                } while (recentCall.moveToNext());
            }
            recentCall.close();
        }
    }
}
