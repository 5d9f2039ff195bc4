/*
 * Stand-in for the SIP stack's call (org.linphone.core), which no registry here serves: a call
 * held in memory by the stand-in LinphoneCore, incoming or outgoing, answered or not.
 */
package org.linphone.core;

public class LinphoneCall {
    final boolean incoming;
    boolean accepted;

    LinphoneCall(boolean incoming) {
        this.incoming = incoming;
    }
}
