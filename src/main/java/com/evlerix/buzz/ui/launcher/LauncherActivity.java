/*
 * Start screen. It starts SipCallManager, fills the static recentCalls list through a short-lived
 * CallLogDbHelper, resets both the stored and the in-memory insertion point to 0, and adds a
 * DialerFragment as the whole content view. recentCalls is static, so every screen and test in the
 * process sees the list as the last load left it.
 */
package com.evlerix.buzz.ui.launcher;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evlerix.buzz.Libs.SipCallManager;
import com.evlerix.buzz.cache.CallLogEntry;
import com.evlerix.buzz.common.DialerState;
import com.evlerix.buzz.data.calllog.CallLogDbHelper;
import com.evlerix.buzz.dialer.DialerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen: starts the SIP manager, loads the recent calls and shows the dial pad.
 */
public final class LauncherActivity extends FragmentActivity {
    /**
     * Newest calls first, as CallLogDbHelper.loadRecentCalls builds them.
     */
    public static List<CallLogEntry> recentCalls = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create. start keeps an existing manager, so a recreated activity reuses
        // the same core.
        SipCallManager.start(this);
        CallLogDbHelper callLog = new CallLogDbHelper(this);
        callLog.loadRecentCalls();
        // Closed right after loading. SipCallManager keeps its own helper for later writes.
        callLog.close();
        // The dial pad starts with an empty field: no stored or touched insertion point.
        DialerFragment.savePreference("pos", "0", this);
        // The in-memory point also goes to 0, so a value left by an earlier activity in this
        // process is not reused.
        DialerState.cursorPosition = 0;
        // Only on a first creation. After a restore the fragment manager brings back the existing
        // DialerFragment, and adding another would stack a second dial pad.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DialerFragment()).commit();
        }
    }
}
