/*
 * Holds one call-log row for display. CallLogDbHelper.loadRecentCalls fills its public fields, and
 * two entries count as equal by phone number alone.
 */
package com.evlerix.buzz.cache;

public final class CallLogEntry {
    public String name, phoneNumber, duration, displayTime, timestamp;
    public int id;
    public String image;
    private String extraText, extraInfo, extraNote, extraData;
    private int extraValue;


    /**
     * All strings start empty rather than null, so equals can run on an entry whose phone number
     * was never set.
     */
    public CallLogEntry() {
        name = "";
        phoneNumber = "";
        duration = "";
        displayTime = "";
        timestamp = "";

        extraText = "";
        extraInfo = "";
        extraNote = "";
        extraData = "";
        extraValue = 0;
    }

    // Two entries are equal when their phone numbers match, ignoring case.
    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof CallLogEntry)) {
            return false;
        }

        CallLogEntry entry = (CallLogEntry) obj;

        return this.phoneNumber.equalsIgnoreCase(entry.phoneNumber);

    }
}
