/*
 * Holds plain static fields that the dial pad and its neighbours read and write directly. Their
 * values last for the process, and LauncherActivity resets cursorPosition to 0 whenever it is
 * created. The service address comes from system properties once, when the class loads; tests
 * overwrite serviceBaseUrl afterwards.
 */
package com.evlerix.buzz.common;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * State shared by the dial pad and the screens around it. The views are those of the dial pad
 * inflated most recently.
 */
public final class DialerState {
    public static boolean dialerVisible;
    public static boolean keyboardOpen;
    /**
     * The view whose soft keyboard is open while keyboardOpen is true.
     */
    public static View focusedView;
    public static LinearLayout backspaceButton;
    public static EditText numberInput;
    /**
     * Insertion point placed by touching the number field; 0 when none is placed.
     */
    public static int cursorPosition;
    /**
     * SipCallManager.onCallFailed sets this back to false.
     */
    public static boolean callFromDialer;
    /**
     * Server that answers the service code request, and the path asked there. System properties
     * buzz.serviceBaseUrl and buzz.servicePath point a run at another server.
     */
    public static String serviceBaseUrl = System.getProperty("buzz.serviceBaseUrl", "http://localhost:8080/");
    /**
     * The path has no leading slash, so Retrofit resolves it under the base URL's own path. The
     * base must end in "/" or Retrofit rejects it.
     */
    public static String servicePath = System.getProperty("buzz.servicePath", "servicecode");

    private DialerState() {
    }
}
