/*
 * Stand-in for the SIP stack's exception (org.linphone.core), which no registry here serves:
 * thrown when the stand-in core cannot place or answer a call.
 */
package org.linphone.core;

public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
