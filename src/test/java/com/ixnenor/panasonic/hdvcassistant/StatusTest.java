/*
 * Checks that the action bar icons, the status popup, the input source dialog and the device
 * connections screen follow the unit's state. Changes made on the unit through unit.control or a
 * direct CGI call reach the screen only when the app next polls, so those checks wait with
 * showsWithinPolls. A change made through the app's own dialog is checked right after settling.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.view.InputSourceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The unit's status in the action bar, the status popup, the input source and device connections. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest extends UnitTestBase {

    /** The resource that an image view of the screen in front (or its action bar) shows. */
    private int icon(int viewId) {
        // Drawables are compared by the resource they were created from, so assertions use
        // R.drawable constants. find looks in a showing dialog before the front activity.
        return shadowOf(((ImageView) screens.find(viewId)).getDrawable()).getCreatedFromResId();
    }

    private boolean showsWithinPolls(int viewId, int drawable) {
        // Allows up to 8000 ms of real time, settling between tries, for the icon to reach the
        // drawable, and returns false if it never does.
        return screens.waitFor(() -> icon(viewId) == drawable, 8000);
    }

    @Test
    public void actionBarFollowsTheUnit() {
        login();
        assertTrue(showsWithinPolls(R.id.tb_input_source_content_sharing, R.drawable.inputsource_maincamera));
        assertTrue(showsWithinPolls(R.id.tb_incoming_call_setting, R.drawable.ic_manual_answer));

        // Another controller of the unit switches its video source; the app sees it at its next poll.
        assertEquals("0", app().getCgiCall().setImageInput("cam2").get("cmdret"));
        // answer auto switches the unit's answer mode, which the incoming call icon shows.
        unit.control("answer auto");
        assertTrue(showsWithinPolls(R.id.tb_input_source_content_sharing, R.drawable.inputsource_subcamera));
        assertTrue(showsWithinPolls(R.id.tb_incoming_call_setting, R.drawable.ic_auto_answer));
    }

    @Test
    public void statusPopupShowsAddressAndIdleState() {
        login();
        screens.click(R.id.tb_communication_status);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("IP Address: " + UNIT_ADDRESS, ((TextView) content.findViewById(R.id.ip_address)).getText().toString());
        assertEquals("No communication", ((TextView) content.findViewById(R.id.communication_status)).getText().toString());
        // With no call in progress, the status icon is the no-communication drawable.
        assertEquals(R.drawable.ic_no_communication, icon(R.id.tb_communication_status));
    }

    @Test
    public void inputSourceDialogSetsTheUnitsSource() {
        login();
        screens.click(R.id.tb_input_source_content_sharing);
        InputSourceDialog dialog = (InputSourceDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.input_source_type);
        assertEquals(3, list.getAdapter().getCount());
        // The three sources in the order the list shows them.
        String[] titles = {"Main Camera", "Sub Camera", "PC"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        }
        View pc = list.getAdapter().getView(2, null, list);
        // The PC row is chosen by sending it a bare ACTION_UP touch at 0,0 rather than an item
        // click.
        pc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        screens.settle();
        // The unit and the icon both change right after settling, without waiting for a poll.
        assertTrue(unit.show().contains("vsource=pc"));
        assertEquals(R.drawable.inputsource_pc, icon(R.id.tb_input_source_content_sharing));
    }

    @Test
    public void deviceConnectionsFollowTheUnit() {
        login();
        menu(R.id.opt_menu_device_connections);
        Activity devices = screens.top();
        assertTrue(devices instanceof DeviceConnectionActivity);
        // Only the first icon waits for a poll, and the others are then checked at once.
        assertTrue(showsWithinPolls(R.id.image_mic, R.drawable.mic1_connected));
        assertEquals(R.drawable.tv_connected, icon(R.id.image_tv));
        assertEquals(R.drawable.camera_connected, icon(R.id.image_main_camera));
        assertEquals(R.drawable.subcamera__disconnected, icon(R.id.image_sub_camera));
        assertEquals(R.drawable.pc_disconnected, icon(R.id.image_pc));
        // The icons stand around the unit, each at its own place.
        java.util.Set<String> places = new java.util.HashSet<>();
        for (int id : new int[] {R.id.image_mic, R.id.image_tv, R.id.image_main_camera, R.id.image_sub_camera, R.id.image_pc}) {
            // Left and top are joined into one string key, so five distinct keys mean no two icons
            // share a position.
            places.add(screens.find(id).getLeft() + "," + screens.find(id).getTop());
        }
        assertEquals(5, places.size());

        // After the three changes, once the PC icon shows, the mic count and the TV state are
        // checked without further waiting.
        unit.control("plug pc");
        unit.control("unplug tv");
        unit.control("mics 3");
        assertTrue(showsWithinPolls(R.id.image_pc, R.drawable.pc_connected));
        assertEquals(R.drawable.mic3_connected, icon(R.id.image_mic));
        assertEquals(R.drawable.tv_disconnected, icon(R.id.image_tv));
    }
}
