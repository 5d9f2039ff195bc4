/*
 * Runs the real dial pad inside LauncherActivity under Robolectric and drives it with clicks, long
 * clicks, touches and pastes. It then reads the shared static state in DialerState, SipCallManager
 * and LauncherActivity.recentCalls. Before each test, reflection clears SipCallManager's instance
 * so the core starts with no calls. After each test, the service base URL that server tests point
 * at a local MockWebServer is put back. Service answers arrive asynchronously, so waitForToast
 * pumps the main looper until a toast appears.
 */
package com.evlerix.buzz.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evlerix.buzz.Libs.SipCallManager;
import com.evlerix.buzz.R;
import com.evlerix.buzz.common.DialerState;
import com.evlerix.buzz.ui.launcher.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The dial pad as a user runs it: LauncherActivity started, keys and buttons pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
    private LauncherActivity activity;
    private EditText field;
    /**
     * Read when the test object is built, before any test changes the static URL, so restoreServer
     * can put the default back.
     */
    private final String defaultServer = DialerState.serviceBaseUrl;

    @Before
    public void startApp() throws Exception {
        // The manager lives for the process; each test is a fresh install.
        Field instance = SipCallManager.class.getDeclaredField("instance");
        // Setting the private static field to null makes start build a new manager and core with
        // zero calls.
        instance.setAccessible(true);
        instance.set(null, null);
        // setup runs create, start, resume and visible, so the fragment's views exist before the
        // lookup below.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        field = activity.findViewById(R.id.edt_dailNumber);
    }

    @After
    public void restoreServer() {
        // Without this, later tests would send service requests to a server that has already shut
        // down.
        DialerState.serviceBaseUrl = defaultServer;
    }

    /**
     * Clicks each view by id in the order given, like separate taps.
     */
    private void press(int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    private View backspace() {
        return activity.findViewById(R.id.img_dailerBackSpace);
    }

    private void clearWithLongPress() {
        backspace().performLongClick();
        // The long press is not consumed, so releasing the button clicks it too.
        backspace().performClick();
    }

    /**
     * A down event and an up event at the same x, with y 5, make one tap at that horizontal
     * offset; x 0 lies left of the first character.
     */
    private void touchField(float x) {
        long now = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /**
     * Pastes through the field's own long-press menu rather than setText. null empties the
     * clipboard first; any other text is put there as plain text.
     */
    private void paste(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (text == null) {
            clipboard.clearPrimaryClip();
        } else {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        }
        field.performLongClick();
        // Takes the popup the long press just opened and clicks its first row, which acts as
        // paste.
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.getChildAt(0).performClick();
    }

    private String waitForToast() throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds. Sleeping lets the network
        // thread reply, and idling the main looper runs the callback that shows the toast.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns null when no toast appeared in time.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsTheDialPad() {
        // All twelve keys, the number field and the call button must be visible at start.
        int[] views = {R.id.layout_digitOne, R.id.layout_digitTwo, R.id.layout_digitThree, R.id.layout_digitFour,
                R.id.layout_digitFive, R.id.layout_digitSix, R.id.layout_digitSeven, R.id.layout_digitEight,
                R.id.layout_digitNine, R.id.layout_digitStar, R.id.layout_digitZero, R.id.layout_digitHash,
                R.id.edt_dailNumber, R.id.img_call_button};
        for (int id : views) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("", field.getText().toString());
        // The backspace stays hidden while the field is empty.
        assertEquals(View.GONE, backspace().getVisibility());
    }

    @Test
    public void keysInsertTheirCharactersWithTone() {
        // Clears tones from earlier tests so the count below starts at zero.
        ShadowToneGenerator.reset();
        press(R.id.layout_digitOne, R.id.layout_digitTwo, R.id.layout_digitThree, R.id.layout_digitFour,
                R.id.layout_digitFive, R.id.layout_digitSix, R.id.layout_digitSeven, R.id.layout_digitEight,
                R.id.layout_digitNine, R.id.layout_digitZero, R.id.layout_digitStar, R.id.layout_digitHash);
        // A long press on zero types "+", which is why the expected text ends in it.
        activity.findViewById(R.id.layout_digitZero).performLongClick();
        assertEquals("1234567890*#+", field.getText().toString());
        // Ten tones are recorded for thirteen characters. The ninth tone has type 9, matching the
        // ninth key pressed.
        assertEquals(10, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(9, ShadowToneGenerator.getPlayedTones().get(8).type());
        assertEquals(View.VISIBLE, backspace().getVisibility());
    }

    @Test
    public void backspaceDeletesAndLongPressClears() {
        press(R.id.layout_digitOne, R.id.layout_digitTwo, R.id.layout_digitThree);
        // One click removes the last character: "123" becomes "12".
        backspace().performClick();
        assertEquals("12", field.getText().toString());
        clearWithLongPress();
        assertEquals("", field.getText().toString());
        // Clearing the field hides the backspace again.
        assertEquals(View.GONE, backspace().getVisibility());
        press(R.id.layout_digitFive);
        assertEquals("5", field.getText().toString());
        // Deleting the only character also hides it.
        backspace().performClick();
        assertEquals(View.GONE, backspace().getVisibility());
    }

    @Test
    public void pasteInsertsTheClipboardTextAndTypingGoesOnAfterIt() {
        // An empty clipboard pastes nothing.
        paste(null);
        assertEquals("", field.getText().toString());
        press(R.id.layout_digitOne, R.id.layout_digitTwo);
        // "34" goes in at the insertion point after "12", giving "1234".
        paste("34");
        assertEquals("1234", field.getText().toString());
        press(R.id.layout_digitFour);
        // Typing continues after the pasted text: "1234" plus 4 gives "12344".
        assertEquals("12344", field.getText().toString());
    }

    @Test
    public void callButtonDialsTheNumberAndRefusesOneWithNothingToDial() {
        // Dialing "123" adds one call to the core and puts "123" at the head of the recent calls.
        press(R.id.layout_digitOne, R.id.layout_digitTwo, R.id.layout_digitThree, R.id.img_call_button);
        assertEquals(1, SipCallManager.getCoreIfAvailable().getCallsNb());
        assertEquals("123", LauncherActivity.recentCalls.get(0).phoneNumber);

        clearWithLongPress();
        // Letters never reach the core: the call count stays 1, the dial-pad flag is cleared, and
        // a warning naming "abc" is shown.
        paste("abc");
        press(R.id.img_call_button);
        assertEquals(1, SipCallManager.getCoreIfAvailable().getCallsNb());
        assertFalse(DialerState.callFromDialer);
        assertEquals(activity.getString(R.string.warning_wrong_destination_address, "abc"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callButtonAnswersAPendingCallAndDialsNothing() {
        // receiveInvite leaves one incoming call pending on the core.
        SipCallManager.getCoreIfAvailable().receiveInvite("sip:100@localhost");
        // With a call pending, the call button answers it and ignores the typed 5, so no second
        // call is placed and nothing is logged.
        press(R.id.layout_digitFive, R.id.img_call_button);
        assertFalse(SipCallManager.getCoreIfAvailable().isInComingInvitePending());
        assertEquals(1, SipCallManager.getCoreIfAvailable().getCallsNb());
        // Nothing was logged, and this test started with an empty call log, so the list stays
        // empty.
        assertTrue(LauncherActivity.recentCalls.isEmpty());
    }

    @Test
    public void serviceCodeIsFetchedKeptAndShown() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server answers with this plain text, which becomes the whole service code.
        server.enqueue(new MockResponse().setBody("Your code is 4711"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Points the requester at the local server; restoreServer puts the default back
        // afterwards.
        DialerState.serviceBaseUrl = server.url("/").toString();
        // "*999#" followed by the call button asks for the service code instead of dialing, which
        // is why the call count below stays 0.
        press(R.id.layout_digitStar, R.id.layout_digitNine, R.id.layout_digitNine, R.id.layout_digitNine,
                R.id.layout_digitHash, R.id.img_call_button);
        assertEquals("Your code is 4711", waitForToast());
        // The request goes to the configured servicePath under the server root.
        assertEquals("/" + DialerState.servicePath, server.takeRequest().getPath());
        // The body is stored in the DialerSession preferences under "service_code".
        assertEquals("Your code is 4711", activity.getSharedPreferences("DialerSession", Context.MODE_PRIVATE).getString("service_code", null));
        assertEquals(0, SipCallManager.getCoreIfAvailable().getCallsNb());
        server.shutdown();
    }

    @Test
    public void serviceCodeFailureIsShown() throws Exception {
        MockWebServer server = new MockWebServer();
        // A 500 answer ends in the failure text with "HTTP 500" as its reason.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        DialerState.serviceBaseUrl = server.url("/").toString();
        // Pasting the whole code in one step works the same as typing it.
        paste("*999#");
        press(R.id.img_call_button);
        assertEquals(activity.getString(R.string.service_code_failed, "HTTP 500"), waitForToast());
        server.shutdown();

        // Nothing listens there any more.
        ShadowToast.reset();
        // The field still holds "*999#", so this press asks the closed server again. The transport
        // error's message varies, so only the text before the reason is compared.
        press(R.id.img_call_button);
        String shown = waitForToast();
        assertNotNull(shown);
        assertTrue(shown, shown.startsWith(activity.getString(R.string.service_code_failed, "")));
    }

    @Test
    public void callButtonRecallsTheLastCallAndTheNextKeyAppends() {
        // Pressing call with "*1" leaves the field empty.
        press(R.id.layout_digitStar, R.id.layout_digitOne, R.id.img_call_button);
        assertEquals("", field.getText().toString());
        press(R.id.layout_digitOne, R.id.layout_digitTwo, R.id.layout_digitThree, R.id.img_call_button);
        clearWithLongPress();
        // With an empty field, the call button brings back the last dialed number instead of
        // placing a call.
        press(R.id.img_call_button);
        assertEquals("123", field.getText().toString());
        // The recalled text edits like typed text: backspace trims it to "12".
        backspace().performClick();
        assertEquals("12", field.getText().toString());
        // The next key appends at the end of the recalled text, giving "124".
        press(R.id.layout_digitFour);
        assertEquals("124", field.getText().toString());
    }

    @Test
    public void touchLeftOfTheFirstCharacterPutsThePointAtTheStart() {
        press(R.id.layout_digitOne, R.id.layout_digitTwo);
        // A touch at x 0 puts the insertion point before "1", so 5 goes in first: "512".
        touchField(0);
        press(R.id.layout_digitFive);
        assertEquals("512", field.getText().toString());
    }

    @Test
    public void freshInstallAndStaleRestartTypeFromAnEmptyField() {
        press(R.id.layout_digitOne, R.id.layout_digitTwo, R.id.layout_digitThree);
        // Restart with "pos" left at 3 and an empty field.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        field = activity.findViewById(R.id.edt_dailNumber);
        press(R.id.layout_digitSeven);
        assertEquals("7", field.getText().toString());
    }
}
