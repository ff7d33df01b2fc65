/*
 * Drives the call history list and detail screens end to end under Robolectric. makeCalls uses a
 * second CGI client logged into the unit, together with far-end commands sent through
 * unit.control, to leave two entries in the unit's history. openHistory logs in and opens the
 * list. The row, text and icon helpers read freshly inflated adapter views, so the checks do not
 * depend on the list's layout pass. Every test except the first makes its calls before opening the
 * history, so the list is read only once both entries exist.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.cgi.CgiCall;
import com.ixnenor.panasonic.hdvcassistant.util.HttpNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The call history list and detail screens, over calls made through the unit's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest extends UnitTestBase {

    /** An outgoing call that is answered and lasts a second or more, then an incoming one refused. */
    private void makeCalls() throws InterruptedException {
        // A separate CgiCall session places the outgoing call directly on the unit, so the history
        // is built without going through the app's dial screens.
        CgiCall other = new CgiCall(new HttpNetwork(UNIT_ADDRESS, "admin", "secret", 3, 3000), "admin", "secret");
        other.login();
        other.startConference(new String[] {"10.0.0.7"}, false);
        unit.control("far answer");
        // Sleeping 1100 ms before the hangup makes the answered call last at least one second,
        // which the duration pattern 00:00:0[12] in the first test relies on.
        Thread.sleep(1100);
        unit.control("far hangup");
        // Keeps the two calls' start times apart, so the refused incoming call is the newer entry
        // and lands above the answered one.
        Thread.sleep(1000);
        unit.control("far call 10.0.0.8");
        // The still-ringing incoming call is ended through the second session, so it is logged as
        // failed with no duration, as row 1 expects (ic_failed and --:--:--).
        other.disconnectionRequest(0x07000001);
    }

    /**
     * The instanceof assert makes later lookups fail at once if some other screen came to the
     * front instead of the history.
     */
    private ListView openHistory() {
        login();
        screens.click(R.id.call_history_btn);
        assertTrue(screens.top() instanceof CallHistoryActivity);
        return (ListView) screens.find(R.id.list_call_history);
    }

    /**
     * getView with a null convertView inflates a new row, so rows can be read even though
     * Robolectric has not laid out the ListView's children.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, read through
     * Robolectric's shadow, so it can be compared with R.drawable ids.
     */
    private static int icon(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsCallsNewestFirstUnderTheirDay() throws InterruptedException {
        ListView empty = openHistory();
        assertEquals(0, empty.getAdapter().getCount());
        assertEquals(View.VISIBLE, screens.find(R.id.text_empty_call_history).getVisibility());
        screens.top().finish();
        screens.settle();

        makeCalls();
        screens.click(R.id.call_history_btn);
        ListView list = (ListView) screens.find(R.id.list_call_history);
        // Three rows: position 0 is today's date separator, followed by the two calls, newest
        // first.
        assertEquals(3, list.getAdapter().getCount());
        String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        assertEquals(today, text(row(list, 0), R.id.text_date_separator));

        View refused = row(list, 1);
        assertEquals("10.0.0.8", text(refused, R.id.text_detail_contact_name));
        assertEquals(R.drawable.ic_incomingcall, icon(refused, R.id.image_in_out_call));
        assertEquals(R.drawable.ic_failed, icon(refused, R.id.image_call_result));
        assertEquals("--:--:--", text(refused, R.id.text_call_duration));

        View answered = row(list, 2);
        assertEquals("10.0.0.7", text(answered, R.id.text_detail_contact_name));
        assertEquals(R.drawable.ic_outgoingcall, icon(answered, R.id.image_in_out_call));
        assertEquals(R.drawable.ic_successful, icon(answered, R.id.image_call_result));
        // Either one or two seconds is accepted, because the measured duration depends on when the
        // unit sees the hangup after the 1100 ms sleep.
        assertTrue(text(answered, R.id.text_call_duration).matches("00:00:0[12]"));
        // The row's time is in 12-hour form with an AM or PM suffix.
        assertTrue(text(answered, R.id.text_call_time).matches("\\d\\d:\\d\\d [AP]M"));
    }

    @Test
    public void rowCallButtonDialsAgain() throws InterruptedException {
        makeCalls();
        ListView list = openHistory();
        row(list, 2).findViewById(R.id.button_history_call).performClick();
        screens.settle();
        assertTrue(unit.show().contains("state=1 call=0x07000001 parties=[10.0.0.7]"));
    }

    @Test
    public void detailShowsTheCallAndDialsIt() throws InterruptedException {
        makeCalls();
        ListView list = openHistory();
        // Clicking the answered call (position 2, id 2) opens its detail screen.
        list.performItemClick(row(list, 2), 2, 2);
        assertTrue(screens.settle() instanceof CallHistoryDetailActivity);
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date()),
                ((TextView) screens.find(R.id.text_detail_date)).getText().toString());
        // The contact name is expected to be the unknown string, while the address itself appears
        // in the party row below.
        assertEquals(app().getString(R.string.unknown), ((TextView) screens.find(R.id.text_detail_contact_name)).getText().toString());
        assertEquals("SIP", ((TextView) screens.find(R.id.text_call_type)).getText().toString());
        // Child 0 of layout_detail is the row for the second party, the far end of the call.
        View party = ((android.view.ViewGroup) screens.find(R.id.layout_detail)).getChildAt(0);
        assertEquals("2nd Party", text(party, R.id.text_detail_party_number));
        assertEquals("10.0.0.7", text(party, R.id.text_detail_address));
        assertEquals("10.0.0.7", text(party, R.id.text_detail_site_name));
        assertEquals("1.0 Mbps", text(party, R.id.text_detail_bandwidth));
        assertEquals("SUCCESSFUL", text(party, R.id.text_detail_call_result));

        screens.click(R.id.button_detail_call);
        assertTrue(unit.show().contains("state=1 call=0x07000001 parties=[10.0.0.7]"));
    }

    @Test
    public void detailAddsAnUnregisteredPartyToTheAddressBook() throws InterruptedException {
        makeCalls();
        ListView list = openHistory();
        list.performItemClick(row(list, 1), 1, 1);
        screens.settle();
        screens.click(R.id.button_detail_add);
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contact_type);
        // The contact type dialog's rows respond to a dispatched touch-up event, so row 1 is
        // picked that way rather than with performItemClick.
        types.getAdapter().getView(1, null, types).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(screens.settle() instanceof AddressBookEditAddContactActivity);
        // The edit screen opens with the caller's address already filled in from the history
        // entry.
        assertEquals("10.0.0.8", ((TextView) screens.find(R.id.single_site_address)).getText().toString());

        screens.type(R.id.groupsite_name, "Caller");
        screens.type(R.id.speed_dial, "9");
        screens.click(R.id.button_save_contact);
        List<String> names = new ArrayList<>();
        app().getAddressBook().getAllAddresses().forEach(item -> names.add(item.getGroupName()));
        assertTrue(names.contains("Caller"));
        // Up on the detail screen returns to the list.
        screens.settle();
        // clickMenuItem on android.R.id.home simulates the action bar's Up button.
        shadowOf(screens.top()).clickMenuItem(android.R.id.home);
        assertTrue(screens.settle() instanceof CallHistoryActivity);
    }
}
