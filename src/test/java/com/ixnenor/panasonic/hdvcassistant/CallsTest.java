/*
 * Exercises placing, answering and ending calls through the real screens under Robolectric.
 * unit.control scripts the far end, and unit.show returns the unit's state as text. Assertions
 * match substrings of that text such as state=, call=, parties=, mic=, volume= and layout=. dial
 * logs in and starts a conference from the manual dial screen. within wraps screens.waitFor with
 * the POLLS limit, because the app only notices far-end changes when it next polls the unit.
 * Dialog, toast and press helpers come from UnitTestBase.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Placing, answering and ending calls, and the conference screen, against the unit's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends UnitTestBase {

    /**
     * Upper bound in milliseconds for waits that depend on the app's polling of the unit.
     */
    private static final long POLLS = 8000;

    private boolean within(java.util.function.BooleanSupplier condition) {
        return screens.waitFor(condition, POLLS);
    }

    /** Dials from the manual dial screen; the outgoing call dialog is then in front. */
    private void dial(boolean h323, String... addresses) {
        login();
        screens.click(R.id.manual_dial_btn);
        ((Switch) screens.find(R.id.call_type)).setChecked(h323);
        // Addresses fill the second, third and fourth party fields in order; more than three
        // addresses would run past the fields array.
        int[] fields = {R.id.second_party_txt, R.id.third_party_txt, R.id.fourth_party_txt};
        for (int i = 0; i < addresses.length; i++) {
            screens.type(fields[i], addresses[i]);
        }
        screens.click(R.id.button_start_conference);
    }

    private ConferenceActivity conferenceInFront() {
        // The conference screen appears only after the app has polled the far-end answer, so this
        // waits for it rather than checking once.
        assertTrue(within(() -> screens.top() instanceof ConferenceActivity));
        return (ConferenceActivity) screens.top();
    }

    private String text(int id) {
        return ((TextView) screens.find(id)).getText().toString();
    }

    @Test
    public void manualDialCallsAndTheConferenceShowsTheParty() {
        dial(false, "10.0.0.7");
        assertEquals(app().getString(R.string.title_outgoingcall_dialog), shownTitle());
        assertEquals("10.0.0.7", ((TextView) dialog().findViewById(R.id.contact_text)).getText().toString());
        assertTrue(unit.show().contains("state=1 call=0x07000001 parties=[10.0.0.7]"));

        // The dialog reference is kept before the answer, because dialog() may return a different
        // dialog once the conference screen opens.
        AlertDialog outgoing = dialog();
        unit.control("far answer");
        conferenceInFront();
        assertFalse(outgoing.isShowing());
        assertEquals("10.0.0.7", text(R.id.text_2nd_ip_address));
    }

    @Test
    public void h323AndGroupCallsAndBadAddresses() {
        dial(true, "10.0.0.7");
        assertTrue(unit.show().contains("call=0x08000001 parties=[10.0.0.7]"));
        AlertDialog ringing = dialog();
        // The unit refuses a second call while one rings.
        ((BaseActivity) screens.top()).makeCall(java.util.List.of("10.0.0.9"), false, null);
        screens.settle();
        assertEquals(app().getString(R.string.message_make_call_failed), toast());
        // The ringing call is ended before the next dial so the unit is idle again.
        endRingingCall(ringing);

        screens.click(R.id.manual_dial_btn);
        screens.type(R.id.second_party_txt, "10.0.0.7");
        screens.type(R.id.third_party_txt, "10.0.0.8");
        screens.type(R.id.fourth_party_txt, "10.0.0.9");
        screens.click(R.id.button_start_conference);
        // All three addresses become parties of one call, in the order they were typed.
        assertTrue(unit.show().contains("parties=[10.0.0.7, 10.0.0.8, 10.0.0.9]"));
        endRingingCall(dialog());

        screens.click(R.id.manual_dial_btn);
        screens.type(R.id.second_party_txt, "10.0.0.7");
        screens.type(R.id.third_party_txt, "not an address!");
        screens.click(R.id.button_start_conference);
        // The malformed third address is rejected in the app before any request is sent, so the
        // unit stays at state=0.
        assertEquals(app().getString(R.string.message_invalid_third_party_address), toast());
        assertTrue(unit.show().contains("state=0"));
    }

    @Test
    public void rejectedCallShowsDisconnectingThenGoes() {
        dial(false, "10.0.0.7");
        AlertDialog outgoing = dialog();
        unit.control("far reject");
        // After the far end rejects, the outgoing dialog first switches its text to
        // Disconnecting... and stays up; it closes only on a later poll.
        assertTrue(within(() -> "Disconnecting...".equals(((TextView) outgoing.findViewById(R.id.outgoing_call_text)).getText().toString())));
        assertTrue(outgoing.isShowing());
        assertTrue(within(() -> !outgoing.isShowing()));
        assertTrue(unit.show().contains("state=0"));
    }

    /** Waits for the incoming call dialog showing the caller, and returns it. */
    private AlertDialog incomingCall(String caller) {
        // All the conditions are checked together because dialog() can still return an older
        // dialog until the incoming one for this caller is shown.
        assertTrue(within(() -> dialog() != null && dialog().isShowing()
                && app().getString(R.string.title_incomingcall_dialog).equals(shownTitle())
                && caller.equals(((TextView) dialog().findViewById(R.id.contact_text)).getText().toString())));
        return dialog();
    }

    @Test
    public void incomingCallIsAnsweredOrRejected() {
        login();
        unit.control("far call 10.0.0.9");
        AlertDialog missed = incomingCall("10.0.0.9");
        // The caller hangs up while the incoming dialog is still showing, so the later presses act
        // on a call the unit no longer has.
        unit.control("far hangup");
        // The unit refuses to answer or end a call that has gone; the buttons stay usable.
        missed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        screens.settle();
        assertTrue(missed.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        missed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screens.settle();
        assertTrue(missed.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        // Even though the presses failed, the dialog closes by itself once polling shows the call
        // has gone.
        assertTrue(within(() -> !missed.isShowing()));

        unit.control("far call 10.0.0.7");
        AlertDialog incoming = incomingCall("10.0.0.7");
        // The end button rejects the call.
        press(AlertDialog.BUTTON_POSITIVE);
        // The wait covers both the unit going idle and the dialog closing, since these happen at
        // different polls.
        assertTrue(within(() -> unit.show().contains("state=0") && !incoming.isShowing()));

        unit.control("far call 10.0.0.8");
        incomingCall("10.0.0.8");
        // The negative button answers, which brings the unit to state=3 and opens the conference
        // screen.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(unit.show().contains("state=3"));
        conferenceInFront();
        assertEquals("10.0.0.8", text(R.id.text_2nd_ip_address));
    }

    @Test
    public void autoAnsweredCallOpensTheConference() {
        // Set before login so the unit answers the incoming call itself; the app then goes
        // straight to the conference screen without an incoming dialog.
        unit.control("answer auto");
        login();
        unit.control("far call 10.0.0.7");
        conferenceInFront();
        assertTrue(unit.show().contains("state=3"));
    }

    @Test
    public void conferenceControlsDriveTheUnit() {
        dial(false, "10.0.0.7");
        unit.control("far answer");
        conferenceInFront();

        screens.click(R.id.button_mic);
        assertTrue(unit.show().contains("mic=muted"));
        screens.click(R.id.button_mic);
        assertTrue(unit.show().contains("mic=on"));

        // The bar's progress is one below the unit's volume: progress 14 sends volume 15, as both
        // the toast and the unit state show.
        SeekBar volume = (SeekBar) screens.find(R.id.seek_valume);
        assertEquals(9, volume.getProgress());
        volume.setProgress(14);
        ((ConferenceActivity) screens.top()).onStopTrackingTouch(volume);
        screens.settle();
        assertEquals("Volume: 15", toast());
        assertTrue(unit.show().contains("volume=15"));
        // Letting go at the same level is refused; the bar stays where the unit's volume is.
        ((ConferenceActivity) screens.top()).onStopTrackingTouch(volume);
        screens.settle();
        // The refused request leaves the bar at 14 rather than moving it.
        assertEquals(14, volume.getProgress());

        screens.click(R.id.tb_layout_setting);
        assertEquals(app().getString(R.string.message_toggle_layout), toast());
        screens.click(R.id.tb_fullscreen);
        assertEquals(app().getString(R.string.message_toggle_fullscreen), toast());
        // Both toggles reach the unit, which then reports layout=1 and fullscreen=true.
        assertTrue(unit.show().contains("layout=1 fullscreen=true"));

        screens.click(R.id.tb_input_source_content_sharing);
        ListView sources = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.input_source_type);
        // Row 2 of the input source dialog is picked with a touch-up event; the unit then moves to
        // state=4.
        sources.getAdapter().getView(2, null, sources).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        screens.settle();
        assertTrue(unit.show().contains("state=4"));
        screens.click(R.id.tb_communication_status);
        // The status text is read from the popup window the app last showed, found through
        // Robolectric's application shadow, and waited for until polling updates it.
        assertTrue(within(() -> "Sending content".equals(((TextView) shadowOf(app())
                .getLatestPopupWindow().getContentView().findViewById(R.id.communication_status)).getText().toString())));
    }

    @Test
    public void endingTheConferenceAsksAndTheFarEndCanHangUp() {
        dial(false, "10.0.0.7");
        unit.control("far answer");
        // Back on the conference screen asks for confirmation, and the negative button keeps the
        // conference going.
        conferenceInFront().onBackPressed();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screens.top() instanceof ConferenceActivity);
        screens.click(R.id.button_end_conference);
        // Confirming the end leaves the unit idle and removes the conference screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(unit.show().contains("state=0"));
        assertFalse(screens.settle() instanceof ConferenceActivity);

        unit.control("far call 10.0.0.8");
        incomingCall("10.0.0.8");
        press(AlertDialog.BUTTON_NEGATIVE);
        conferenceInFront();
        // A far-end hangup also closes the conference screen, which returns to MainActivity.
        unit.control("far hangup");
        assertTrue(within(() -> !(screens.top() instanceof ConferenceActivity)));
        assertTrue(screens.top() instanceof MainActivity);
    }

    private static String shownTitle() {
        // The dialog's title is read through its Robolectric shadow, because AlertDialog does not
        // expose a title getter.
        return shadowOf(dialog()).getTitle().toString();
    }

    /** Ends the ringing call with the outgoing dialog's end button, once a poll has shown it ringing. */
    private void endRingingCall(AlertDialog outgoing) {
        // Waiting for the app's own state to reach CALLING matters because the neutral end button
        // only takes effect after that poll.
        assertTrue(within(() -> app().getSysState().getConferenceInfo().getCommunicationStateType() == CommunicationStateType.CALLING));
        outgoing.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(within(() -> unit.show().contains("state=0") && !outgoing.isShowing()));
        // Settling lets the dialog's dismissal finish, so the next click lands on the main screen.
        screens.settle();
    }
}
