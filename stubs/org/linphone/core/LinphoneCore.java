/*
 * Stand-in for the SIP stack's core (org.linphone.core), which no registry here serves, and for
 * the SIP server behind it, which is not rebuilt here. It keeps its calls in memory: invite adds
 * an outgoing call, receiveInvite lets an incoming one arrive, which stays pending until
 * acceptCall answers it. Nothing goes over the network.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
    private final List<LinphoneCall> calls = new ArrayList<>();

    /**
     * Places an outgoing call; an empty destination has no address to call.
     */
    public LinphoneCall invite(String destination) throws LinphoneCoreException {
        if (destination.isEmpty()) {
            throw new LinphoneCoreException("Cannot interpret destination \"" + destination + "\"");
        }
        LinphoneCall call = new LinphoneCall(false);
        calls.add(call);
        return call;
    }

    /**
     * Lets an incoming call from the given address arrive, as the SIP server would.
     */
    public LinphoneCall receiveInvite(String from) {
        LinphoneCall call = new LinphoneCall(true);
        calls.add(call);
        return call;
    }

    public boolean isInComingInvitePending() {
        for (LinphoneCall call : calls) {
            if (call.incoming && !call.accepted) {
                return true;
            }
        }
        return false;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        call.accepted = true;
    }

    /**
     * The call added last, or null when there is none.
     */
    public LinphoneCall getCurrentCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public int getCallsNb() {
        return calls.size();
    }
}
