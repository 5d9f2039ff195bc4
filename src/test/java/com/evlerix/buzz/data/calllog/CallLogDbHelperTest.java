/*
 * Drives CallLogDbHelper on Robolectric's SQLite. 49 old calls and three recent ones make 52 rows,
 * and queryRecentCalls returns only the newest 50. Deleting the last shown row must also rebuild
 * LauncherActivity.recentCalls, whose display texts depend on calendar days from now.
 */
package com.evlerix.buzz.data.calllog;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.evlerix.buzz.ui.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallLogDbHelperTest {

    /**
     * Builds a local timestamp a whole number of calendar days back at the given hour and minute.
     * Seconds and milliseconds keep their current values.
     */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        return day.getTimeInMillis();
    }

    @Test
    public void countsListsNewestFiftyAndDeletesRebuildingRecentCalls() {
        CallLogDbHelper helper = new CallLogDbHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, helper.getCallCount());
        // All 49 rows share one time ten days back, so their order among themselves rests on the
        // helper, not on the time.
        for (int i = 0; i < 49; i++) {
            helper.insertCallLog("", "old" + i, at(10, 12, 0), "0");
        }
        helper.insertCallLog("Ann", "301", at(3, 12, 0), "0");
        helper.insertCallLog("Bob", "302", at(1, 23, 59), "0");
        helper.insertCallLog("Cy", "303", at(0, 9, 5), "0");
        // 49 + 3 = 52.
        assertEquals(52, helper.getCallCount());

        Cursor recent = helper.queryRecentCalls();
        // Capped at 50 although 52 rows exist. The two left out are ten-day-old rows.
        assertEquals(50, recent.getCount());
        recent.moveToFirst();
        assertEquals("303", recent.getString(recent.getColumnIndexOrThrow("phonenumber")));
        recent.moveToLast();
        // The last row shown is the oldest in the list. Deleting it lets one hidden row move into
        // the 50.
        int oldestShown = recent.getInt(recent.getColumnIndexOrThrow("calllog_id"));
        recent.close();

        helper.deleteCallLog(oldestShown);
        assertEquals(51, helper.getCallCount());
        // deleteCallLog rebuilt the list itself; the test never reloads it.
        assertEquals(50, LauncherActivity.recentCalls.size());
        assertEquals("Cy", LauncherActivity.recentCalls.get(0).name);
        // A call made today shows its time with two-digit padding: 9:05 becomes "09:05".
        assertEquals("09:05", LauncherActivity.recentCalls.get(0).displayTime);
        // 23:59 one calendar day back reads "Yesterday" even when fewer than 24 hours have passed.
        assertEquals("Yesterday", LauncherActivity.recentCalls.get(1).displayTime);
        // Older days are counted out, as in "3 Days Ago".
        assertEquals("3 Days Ago", LauncherActivity.recentCalls.get(2).displayTime);
        // Rows with the same time come later-inserted first. The list now ends at "old1", and
        // "old0" is still left out.
        assertEquals("old1", LauncherActivity.recentCalls.get(49).phoneNumber);
    }
}
