/*
 * Static helpers for call-log display: one counts calendar days in the Calendar's own time zone,
 * the other pads numbers with a DecimalFormat pattern.
 */
package com.evlerix.buzz.common;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Whole calendar days from the given date to today: 0 today, 1 yesterday, negative for a
     * date after today.
     */
    public static int getDayDifference(Calendar date) {
        // Converting in the Calendar's own zone places midnight where that zone has it. For
        // example, 23:59 yesterday gives 1, not 0.
        LocalDate day = date.toInstant().atZone(date.getTimeZone().toZoneId()).toLocalDate();
        // between counts whole days. A date three days back gives 3, which fits easily in the int
        // cast.
        return (int) ChronoUnit.DAYS.between(day, LocalDate.now(date.getTimeZone().toZoneId()));
    }

    /**
     * Formats the number with a DecimalFormat pattern: padNumber("00", 5) gives "05".
     */
    public static String padNumber(String pattern, int number) {
        // A new formatter is built on each call. Digits are never cut: pattern "00" with 123 gives
        // "123".
        return new DecimalFormat(pattern).format(number);
    }
}
