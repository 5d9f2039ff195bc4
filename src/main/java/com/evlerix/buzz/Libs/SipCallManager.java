/*
 * Keeps one manager per process that owns a LinphoneCore and its own CallLogDbHelper. start must
 * run first: until then getInstance returns null and getCoreIfAvailable gives null instead of a
 * core. newOutgoingCall invites first and logs afterwards, so a destination the core refuses
 * throws before anything is written. It then reloads the recent-call list so the new call shows up
 * there.
 */
package com.evlerix.buzz.Libs;

import android.content.Context;

import com.evlerix.buzz.common.DialerState;
import com.evlerix.buzz.data.calllog.CallLogDbHelper;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * The one SIP call manager. It owns the LinphoneCore and writes each call it places to the call
 * log.
 */
public final class SipCallManager {
    private static SipCallManager instance;

    public final LinphoneCore linphoneCore;
    private final CallLogDbHelper callLog;

    private SipCallManager(Context context) {
        linphoneCore = new LinphoneCore();
        // The application context is kept, so the helper does not hold on to the activity passed
        // to start.
        callLog = new CallLogDbHelper(context.getApplicationContext());
    }

    /**
     * Starts the manager once; later calls keep the running one.
     */
    public static void start(Context context) {
        if (instance == null) {
            instance = new SipCallManager(context);
        }
    }

    public static SipCallManager getInstance() {
        return instance;
    }

    public static LinphoneCore getCoreIfAvailable() {
        return instance == null ? null : instance.linphoneCore;
    }

    /**
     * Dials the number and records the call; displayName is kept as the call's name.
     */
    public void newOutgoingCall(String number, String displayName) throws LinphoneCoreException {
        linphoneCore.invite(number);
        // Reached only when invite did not throw. The row gets the current wall-clock time, and
        // the name and number as given.
        callLog.insertCallLog(displayName, number, System.currentTimeMillis(), "0");
        // Reloading puts this call at the head of the shared recent-call list, newest first, where
        // the dial pad test reads it at index 0.
        callLog.loadRecentCalls();
    }

    /**
     * Ends the failed attempt: the dial pad no longer has a call of its own under way.
     */
    public void onCallFailed() {
        DialerState.callFromDialer = false;
    }
}
