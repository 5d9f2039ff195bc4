/*
 * Shows a phone keypad whose keys splice characters into a shared number field at a tracked spot,
 * and whose call button answers, dials or recalls a number. The views and the touched offset live
 * in static DialerState fields. An insert point is also kept as the "pos" string in default shared
 * preferences, which every key handler, backspace, paste and recall read and rewrite. A touch on
 * the field sets DialerState.cursorPosition, key presses split the text around it and advance it,
 * and backspace and clearing bring both values back down. Calls go through SipCallManager.
 */
package com.evlerix.buzz.dialer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evlerix.buzz.Libs.CoreManager;
import com.evlerix.buzz.Libs.SipCallManager;
import com.evlerix.buzz.R;
import com.evlerix.buzz.cache.CallLogEntry;
import com.evlerix.buzz.common.DialerSession;
import com.evlerix.buzz.common.DialerState;
import com.evlerix.buzz.service.ServiceCodeRequester;
import com.evlerix.buzz.ui.launcher.LauncherActivity;
import com.evlerix.buzz.utils.quickaction.MenuItem;
import com.evlerix.buzz.utils.quickaction.QuickActionMenu;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

public final class DialerFragment extends Fragment {

    /**
     * Keypad views bound from the layout in onCreateView, where each one gets its listener.
     */
    LinearLayout digitOneButton;
    LinearLayout digitTwoButton;
    LinearLayout digitThreeButton;
    LinearLayout digitFourButton;
    LinearLayout digitFiveButton;
    LinearLayout digitSixButton;
    LinearLayout digitSevenButton;
    LinearLayout digitEightButton;
    LinearLayout digitNineButton;
    LinearLayout starButton;
    LinearLayout zeroButton;
    LinearLayout hashButton;
    LinearLayout callButton;
    /**
     * Raw text of the last number passed to newOutgoingCall, kept before non-digits are filtered
     * out.
     */
    public static String lastNumber = "";
    private static boolean reloadPending;
    DialerSession session;
    CoreManager coreManager;
    /**
     * Set to this fragment each time its view is created.
     */
    private static DialerFragment instance;
    /**
     * Starts true, and onResume sets it back to true if it was cleared.
     */
    private boolean isActive = true;
    /**
     * Plays the key tones of the current view; released with that view.
     */
    private ToneGenerator toneGenerator;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set first, so the static reference points at the fragment whose view is being built.
        instance = this;
        View view = inflater.inflate(R.layout.fragment_dialer, container, false);

        // A new DialerSession is made for each view and handed to ServiceCodeRequester when *999#
        // is dialled.
        session = new DialerSession(getActivity());
        coreManager = CoreManager.getInstance();
        DialerState.dialerVisible = true;
        // Keeps the system keyboard hidden, since characters come from the keypad views rather
        // than typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A keyboard left open elsewhere is closed using the window token of the view stored in
        // DialerState.focusedView, which must therefore be set whenever keyboardOpen is true.
        if (DialerState.keyboardOpen) {

            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(DialerState.focusedView.getWindowToken(), 0);

        }

        digitOneButton = view.findViewById(R.id.layout_digitOne);
        digitTwoButton = view.findViewById(R.id.layout_digitTwo);
        digitThreeButton = view.findViewById(R.id.layout_digitThree);
        digitFourButton = view.findViewById(R.id.layout_digitFour);
        digitFiveButton = view.findViewById(R.id.layout_digitFive);
        digitSixButton = view.findViewById(R.id.layout_digitSix);
        digitSevenButton = view.findViewById(R.id.layout_digitSeven);
        digitEightButton = view.findViewById(R.id.layout_digitEight);
        digitNineButton = view.findViewById(R.id.layout_digitNine);
        starButton = view.findViewById(R.id.layout_digitStar);
        zeroButton = view.findViewById(R.id.layout_digitZero);
        hashButton = view.findViewById(R.id.layout_digitHash);
        // Backspace and the number field are kept in static DialerState fields, so every handler
        // here and other code share them. Each new view overwrites them.
        DialerState.backspaceButton = view.findViewById(R.id.img_dailerBackSpace);
        callButton = view.findViewById(R.id.img_call_button);

        DialerState.numberInput = view.findViewById(R.id.edt_dailNumber);

        // Key tones play on the music stream, at a volume scaled from the ring volume.
        int streamVolume = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
        // ToneGenerator volumes run from 0 to 100, so a ring volume of 5 gives 70. The generator
        // is released in onDestroyView.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, streamVolume * 14);

        // Each key inserts its character at the remembered cursor position ("pos" preference).
        digitOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // stopTone cuts off a tone still sounding from an earlier press. DTMF 1 plays for
                // 100 ms.
                try {
                    toneGenerator.stopTone();
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100);
                } catch (NullPointerException ignored) {
                }

                try {
                    // insertedAtStart marks an insert at offset 0 with no touched position. In
                    // that case the caret is placed at cursorPosition (1) rather than one past it.
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    // A stored pos of "0" is first reset to the field's selection start. A missing
                    // pos reads as "", which is not "0" and fails to parse before the text
                    // changes, so such a press only shows backspace and logs a stack trace.
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    // ep is the text before this press. ap and bp below are cut from it, and the
                    // new character goes between them.
                    String ep = DialerState.numberInput.getText().toString();

                    // A positive cursorPosition comes from a touch on the field or from earlier
                    // presses, and it selects one of three split rules. Zero or less falls back to
                    // the stored pos.
                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            // Caret at the end: e.g. text 123 with cursorPosition 3 and pos 3
                            // gives ap 123 and an empty bp, so the key appends. bp is cut with the
                            // old pos before pos is reset to the length.
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            // pos already equals the length, so this save changes nothing. E.g.
                            // 12345 with cursorPosition 2 gives ap 12 and bp 345, so the 1 lands
                            // at index 2, making 121345 with the caret at 3.
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            // Neither test matches, so pos is first reset to the length and the
                            // split falls one place left of cursorPosition. E.g. 12345 with
                            // cursorPosition 3 and pos 2 gives ap 12 and bp 345, and pos ends at 6
                            // with the caret at 4.
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        // Caret at the start with no touched position: e.g. the first press on an
                        // empty field (pos 0, selection 0) leaves ap and bp empty and gives text
                        // 1, pos 1 and cursorPosition 1. Later presses then take the caret-at-end
                        // branch.
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            // With a nonzero selection and no touched position, the character goes
                            // in at pos. E.g. 123 with pos 1 gives ap 1 and bp 23, so the text
                            // becomes 1123 and the caret lands at pos 2.
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    // pos moves one past the new character, starting from whatever value the
                    // branch above left saved.
                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    // The whole text is replaced by ap, the character and bp, so the caret is
                    // placed again below.
                    DialerState.numberInput.setText(ap + "1" + bp);

                    // The caret goes to cursorPosition after a start insert, or one past
                    // cursorPosition (which then advances) when a position is tracked. Otherwise
                    // it goes to the new pos.
                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        digitTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 2 for 100 ms. The NullPointerException catch lets the key still
                    // insert its character if there is no tone generator.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            // bp is cut with the pos stored before this press. The save on the
                            // next line only affects the pos+1 step below.
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            // Saving before cutting means bp reads the rewritten pos, which equals
                            // the length here, so bp runs to the end of the text.
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            // pos is rewritten first here too, so bp runs from cursorPosition-1 to
                            // the end. E.g. 9876 with cursorPosition 2 and pos 3 gives ap 9 and bp
                            // 876, so the 2 goes in at index 1, making 92876.
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    // savePreference commits synchronously, so this and every later getPreference
                    // call see the value just written.
                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "2" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        // cursorPosition advances with the caret, so a run of presses keeps
                        // inserting after each new character.
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        digitThreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 3 for 100 ms, cutting off any earlier tone first.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        // The selection start becomes pos only when pos reads exactly "0", as
                        // after a clear. Otherwise the stored pos is kept even if the caret has
                        // moved.
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            // E.g. touching past the end of 4567 gives cursorPosition 4. With pos
                            // 4 the key appends, giving 45673 with pos 5, caret 5 and
                            // cursorPosition 5.
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            // The stored pos alone decides the split here, wherever the selection
                            // sits, as long as the selection start is not 0.
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "3" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        digitFourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 4 for 100 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        // The length is tested against cursorPosition first and against pos
                        // second, so a caret at the end wins even when pos also equals the length.
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            // The minus one moves the split left of the touched offset. With
                            // cursorPosition 1 it splits at 0, so the 4 goes before all existing
                            // text.
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "4" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        // With no tracked position, the caret follows pos, which already counts
                        // the new character.
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        digitFiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 5 for 100 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        // E.g. selection 0 with pos 2 on text 78 gives bp 78, so the field becomes
                        // 578 with caret 1, cursorPosition 1 and pos 3.
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            // Setting cursorPosition to 1 moves later presses onto the tracked
                            // branches above, so the next key lands right after this one.
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "5" + bp);

                    if (insertedAtStart) {
                        // After a start insert the caret sits just after the new character at
                        // offset 1, and cursorPosition is not advanced on this path.
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        digitSixButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 6 for 100 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        // E.g. typing 6 twice from empty: the first press sets cursorPosition to
                        // 1, and the second finds length 1 equal to it and appends, giving 66 with
                        // cursorPosition 2.
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "6" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    // Failures are only printed; nothing is shown to the user.
                    e.printStackTrace();
                }


            }
        });
        digitSevenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 7 for 100 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            // E.g. text 1234 with cursorPosition 1 and pos 4 gives ap 1 and bp
                            // 234, so the field becomes 17234 with the caret at 2.
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "7" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        digitEightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 8 for 100 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        // After a backspace long press pos is "0", so here it is set to the
                        // selection start before any split.
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            // The outer test requires cursorPosition to be positive, so
                            // cursorPosition-1 is at least 0 here.
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "8" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        digitNineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 9 for 100 ms.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 100);
                } catch (NullPointerException e) {
                }

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            // substring(pos) throws when pos exceeds the text length, and the
                            // press is then only logged.
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    // E.g. 1234 with pos 2, selection not at 0 and no tracked position becomes
                    // 12934 with the caret at 3.
                    DialerState.numberInput.setText(ap + "9" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        zeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    toneGenerator.stopTone();
                    // Plays DTMF 0 for 100 ms. A long press on this key inserts + instead, through
                    // the listener below.
                    toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 100);
                } catch (NullPointerException e) {
                }

                try {

                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    DialerState.numberInput.setText(ap + "0" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A long press on the zero key inserts + with no tone, using the same split rules as a
        // short press.
        zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {

                try {
                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    // + passes the dial filter, which keeps digits and +, so a number like +4420
                    // is dialled with its plus sign.
                    DialerState.numberInput.setText(ap + "+" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning true consumes the long press, so the short-press listener does not
                // also insert a 0.
                return true;
            }
        });

        // The star key inserts * with no tone, using the same split rules.
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {

                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    // A * in the field stops the call button from dialling. Only the exact text
                    // *999# is acted on, and other star codes recall a recent number instead.
                    DialerState.numberInput.setText(ap + "*" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The hash key inserts # with no tone, using the same split rules.
        hashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                try {

                    boolean insertedAtStart = false;
                    String ap;
                    String bp;
                    if (getPreference("pos").equalsIgnoreCase("0")) {
                        savePreference("pos", String.valueOf(DialerState.numberInput.getSelectionStart()), getActivity());
                    }
                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                    String ep = DialerState.numberInput.getText().toString();

                    if (DialerState.cursorPosition > 0) {
                        if (DialerState.numberInput.getText().toString().length() == DialerState.cursorPosition) {
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                        } else if (DialerState.numberInput.getText().toString().length() == Integer.parseInt(getPreference("pos"))) {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition);
                            bp = ep.substring(DialerState.cursorPosition, Integer.parseInt(getPreference("pos")));
                        } else {
                            savePreference("pos", "" + DialerState.numberInput.getText().toString().length(), getActivity());
                            ap = ep.substring(0, DialerState.cursorPosition - 1);
                            bp = ep.substring(DialerState.cursorPosition - 1, Integer.parseInt(getPreference("pos")));
                        }
                    } else {
                        if (DialerState.numberInput.getSelectionStart() == 0) {
                            ap = "";
                            bp = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            DialerState.cursorPosition = 1;
                            insertedAtStart = true;
                        } else {
                            ap = ep.substring(0, Integer.parseInt(getPreference("pos")));
                            bp = ep.substring(Integer.parseInt(getPreference("pos")));
                        }
                    }

                    int pos = Integer.parseInt(getPreference("pos")) + 1;
                    savePreference("pos", String.valueOf(pos), getActivity());

                    // Typing exactly *999# with these keys is what makes the call button send a
                    // service code request.
                    DialerState.numberInput.setText(ap + "#" + bp);

                    if (insertedAtStart) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition + 1);
                        DialerState.cursorPosition++;
                    } else {
                        DialerState.numberInput.setSelection(pos);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The caret stays hidden until the field is first touched.
        DialerState.numberInput.setCursorVisible(false);
        DialerState.numberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Set cursor visible
                DialerState.numberInput.setCursorVisible(true);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    EditText edittext = (EditText) v;
                    Layout layout = edittext.getLayout();
                    float newx = event.getX() + DialerState.numberInput.getScrollX();
                    DialerState.cursorPosition = layout.getOffsetForHorizontal(0, newx);

                    // Focus is requested only for a positive offset. A touch at offset 0 leaves
                    // cursorPosition at 0, so the next key falls back to the stored pos.
                    if (DialerState.cursorPosition > 0) {
                        DialerState.numberInput.requestFocus();
                    }

                    // A touch past the end of the text puts the caret at the offset. A touch
                    // inside the text puts it one place to the left, but not before the start.
                    if (newx > layout.getLineMax(0)) {
                        DialerState.numberInput.setSelection(DialerState.cursorPosition);
                    } else {
                        DialerState.numberInput.setSelection(Math.max(DialerState.cursorPosition - 1, 0));
                    }
                }
                // Returning false lets the EditText handle the touch as usual, including the long
                // press that opens the paste menu.
                return false;
            }
        });


        // A one-item menu whose PASTE entry inserts clipboard text. It is shown by a long press on
        // the number field.
        final MenuItem myQuickAction = new MenuItem("PASTE");
        final QuickActionMenu qMenu = new QuickActionMenu(getActivity());
        qMenu.addActionItem(myQuickAction);
        qMenu.actionListener = new QuickActionMenu.QuickActionListener() {
            @Override
            public final void onItemClick(int actionId) {
                // Only action id 1 pastes; any other id does nothing.
                if (actionId == 1) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    try {
                        // With an empty clipboard getPrimaryClip returns null, so getItemAt throws
                        // and the outer catch logs it, leaving the field unchanged.
                        ClipData clip = clipboard.getPrimaryClip();

                        ClipData.Item item = clip.getItemAt(0);
                        // getText is null for clips that carry no text, and then nothing is
                        // inserted.
                        CharSequence text = item.getText();
                        if (text != null) {
                            try {
                                // The paste goes at the selection start; "pos" and
                                // cursorPosition then follow the new text and caret.
                                DialerState.numberInput.getText().insert(DialerState.numberInput.getSelectionStart(), text);
                                DialerState.cursorPosition = DialerState.numberInput.getSelectionStart();
                                // Pasted text goes in as it is, letters and spaces included. E.g.
                                // pasting 34 into 12 at selection 1 gives 1342 and pos "4".
                                savePreference("pos", "" + DialerState.numberInput.getText().length(), getActivity());

                                // Backspace is shown only when there is text and the button is
                                // currently gone; an invisible button is left as it is.
                                if (DialerState.numberInput.getText().length() > 0 && DialerState.backspaceButton.getVisibility() == View.GONE) {
                                    DialerState.backspaceButton.setVisibility(View.VISIBLE);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        DialerState.numberInput.setLongClickable(true);
        DialerState.numberInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                qMenu.show(v);
                return true;
            }
        });

        DialerState.backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View v) {

                // Clears the field and sets pos to "0". cursorPosition itself is left as it was.
                savePreference("pos","0",getActivity());
                DialerState.numberInput.setText("");
                DialerState.backspaceButton.setVisibility(View.GONE);

                // Returning false leaves the long press unconsumed, so the click listener can
                // still run on release. On the now empty field, that click also resets
                // cursorPosition to 0.
                return false;
            }
        });

        DialerState.backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                if (DialerState.numberInput.getText().length() > 0) {

                    // cursorPosition drops by one on each press with text, even if nothing is
                    // deleted below.
                    DialerState.cursorPosition--;

                    // The delete point is the selection start when it is positive, otherwise the
                    // stored pos. E.g. 123 with the caret at 3 deletes the 3, leaving 12 and pos
                    // "2".
                    int cursorPosition = DialerState.numberInput.getSelectionStart() > 0 ? DialerState.numberInput.getSelectionStart() : Integer.parseInt(getPreference("pos"));
                    // Only a stored pos of -1 reaches this, and then the index of the last
                    // character is used.
                    if (cursorPosition == -1) {
                        cursorPosition = DialerState.numberInput.getEditableText().length() - 1;
                    }

                    if (cursorPosition > 0) {
                        DialerState.numberInput.getEditableText().delete(cursorPosition - 1, cursorPosition);
                        // pos becomes the new length wherever the deletion happened, so a later
                        // key that falls back to pos appends.
                        savePreference("pos",String.valueOf(DialerState.numberInput.getText().toString().length()),getActivity());
                    }
                }
                // Once the field is empty, both positions return to 0 as on a fresh start and
                // backspace hides.
                if ((DialerState.numberInput.getText().length() <= 0)) {
                    savePreference("pos","0",getActivity());
                    DialerState.numberInput.setText("");
                    DialerState.backspaceButton.setVisibility(View.GONE);
                    DialerState.cursorPosition = 0;
                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Set on every tap, before any branch runs.
                DialerState.callFromDialer = true;
                try {
                    SipCallManager sipCallManager = SipCallManager.getInstance();
                    // A pending incoming invite is answered instead of dialling, whatever the
                    // field holds.
                    boolean isIncomingCallPending = sipCallManager.linphoneCore.isInComingInvitePending();
                    if (isIncomingCallPending) {
                        sipCallManager.linphoneCore.acceptCall(sipCallManager.linphoneCore.getCurrentCall());
                    }

                    if (!isIncomingCallPending) {


                        // Exactly "*999#" requests a service code instead of dialling.
                        if (DialerState.numberInput.getText().toString().equals("*999#")) {
                            ServiceCodeRequester scRequest = new ServiceCodeRequester(getActivity(), session);
                            // The base URL and path come from DialerState; the typed text itself
                            // is not passed.
                            scRequest.requestServiceCode(DialerState.serviceBaseUrl, DialerState.servicePath);

                        } else if (DialerState.numberInput.getText().length() > 0 && !DialerState.numberInput.getText().toString().contains("*") && !DialerState.numberInput.getText().toString().contains("#")) {
                            // Reached only when the text is non-empty and holds no * or #.
                            // lastNumber keeps the raw text.
                            lastNumber = DialerState.numberInput.getText().toString();
                            // The address keeps only digits and +, e.g. "+44 (20) 71" becomes
                            // +442071. The raw text is passed as the second argument.
                            SipCallManager.getInstance().newOutgoingCall(DialerState.numberInput.getText().toString().trim().replaceAll("[^0-9+]", ""), DialerState.numberInput.getText().toString());
                        } else {
                            // Empty text, or other "*" or "#" codes, recalls the first recent call
                            // into the field, or clears the field and both positions when the list
                            // is empty.
                            if (LauncherActivity.recentCalls.size() == 0) {
                                DialerState.numberInput.setText("");
                                DialerState.cursorPosition = 0;
                                savePreference("pos", "0", getActivity());

                            } else {
                                // Index 0 is the newest call, since loadRecentCalls fills the list
                                // in descending id order.
                                CallLogEntry entry = LauncherActivity.recentCalls.get(0);

                                DialerState.numberInput.setText(entry.phoneNumber);
                                DialerState.backspaceButton.setVisibility(View.VISIBLE);
                                // cursorPosition and "pos" are set to the length so the next
                                // key appends.
                                DialerState.cursorPosition = DialerState.numberInput.getText().length();
                                savePreference("pos", "" + DialerState.cursorPosition, getActivity());
                            }

                        }
                    }
                } catch (LinphoneCoreException e) {
                    // A LinphoneCoreException from accepting or dialling is reported to
                    // SipCallManager, and a toast shows the field text inside the warning string.
                    SipCallManager.getInstance().onCallFailed();
                    Toast.makeText(getActivity(),
                            String.format(getResources().getString(R.string.warning_wrong_destination_address), DialerState.numberInput.getText().toString()), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Releases the generator made in onCreateView; the next onCreateView builds a new one.
        toneGenerator.release();
    }

    @Override
    public final void onResume() {
        super.onResume();


        // The number field is held in DialerState, so backspace visibility is recomputed from its
        // text on every resume.
        if (DialerState.numberInput.getText().length() <= 0) {
            DialerState.backspaceButton.setVisibility(View.GONE);
        } else {
            DialerState.backspaceButton.setVisibility(View.VISIBLE);
        }

        if (!isActive) {
            isActive = true;
        }

        try {

            LinphoneCore core = SipCallManager.getCoreIfAvailable();
            if (core == null) return;
            if (core.getCallsNb() == 0) return;
            else return;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one string to the default shared preferences with commit, which blocks until it is
     * stored, so a getPreference right after sees the new value.
     */
    public static void savePreference(String key, String value, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads a string from the default shared preferences, returning "" when the key is missing. It
     * uses getActivity, so the fragment must be attached.
     */
    public final String getPreference(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sharedPreferences.getString(key, "");
    }

}
