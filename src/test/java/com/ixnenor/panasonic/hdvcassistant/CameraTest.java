/*
 * Checks the camera control screen against the unit's camera state. hold presses a button with
 * touch events, captures unit.show() while the button is down, then releases it. Tests can
 * therefore check both the motion reported during the press and the position left afterwards. Each
 * camera in the state is read as index:[a, b, c]. The tests show that pan-right presses step the
 * first value, tilt the second and zoom the third, each by one per press.
 */
package com.ixnenor.panasonic.hdvcassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Camera control of the unit's own camera and of the conference's sites, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends UnitTestBase {

    /** Logs in, waits for the camera's abilities to be polled and opens camera control. */
    private CameraControlActivity openCameraControl() {
        login();
        // Camera control is opened only after the camera's abilities have been polled, so the
        // enabled state of the buttons reflects the unit.
        assertTrue(screens.waitFor(() -> app().getSysState().getCameraState().isTiltable(), 8000));
        menu(R.id.opt_menu_camera_control);
        assertTrue(screens.top() instanceof CameraControlActivity);
        return (CameraControlActivity) screens.top();
    }

    /** Holds a button down, checks what the unit's camera does meanwhile, and releases it. */
    private String hold(int buttonId) {
        return hold(buttonId, MotionEvent.ACTION_UP);
    }

    /** As hold, with the gesture ending in the given action (a release, or a cancel). */
    private String hold(int buttonId, int endAction) {
        View button = screens.find(buttonId);
        // Settling after ACTION_DOWN lets the app send its start request before the state is
        // captured.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        screens.settle();
        String whileHeld = unit.show();
        // The gesture may end with either ACTION_UP or ACTION_CANCEL; both are expected to stop
        // the camera.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, endAction, 0, 0, 0));
        screens.settle();
        return whileHeld;
    }

    private void preset(int openButton, int presetButton) {
        screens.click(openButton);
        // The preset number buttons live in the dialog opened by the first click.
        dialog().findViewById(presetButton).performClick();
        screens.settle();
    }

    @Test
    public void panAndTiltMoveTheLocalCameraWhileHeld() {
        // With panning switched off on the unit, both pan buttons are disabled while tilt stays
        // enabled.
        unit.control("camera pan off");
        openCameraControl();
        assertEquals("Local Site", ((TextView) screens.find(R.id.SelectedSite)).getText().toString());
        assertFalse(screens.find(R.id.pan_left_button).isEnabled());
        assertFalse(screens.find(R.id.pan_right_button).isEnabled());
        assertTrue(screens.find(R.id.tilt_up_button).isEnabled());

        // While the button is held, camera 0 is still at [0, 0, 0] and reported moving up; after
        // the release its tilt value is 1.
        assertTrue(hold(R.id.tilt_up_button).contains("cameras=0:[0, 0, 0] moving up"));
        assertEquals(app().getString(R.string.message_tilt_up), toast());
        assertTrue(unit.show().contains("cameras=0:[0, 1, 0],"));
        hold(R.id.tilt_down_button);
        assertEquals(app().getString(R.string.message_tilt_down), toast());
        // One tilt down after one tilt up brings the tilt back to 0.
        assertTrue(unit.show().contains("cameras=0:[0, 0, 0],"));
        // A cancelled gesture stops the camera too.
        assertTrue(hold(R.id.tilt_up_button, MotionEvent.ACTION_CANCEL).contains("moving up"));
        assertTrue(unit.show().contains("cameras=0:[0, 1, 0],"));
    }

    @Test
    public void zoomShowsTheZoomMessages() {
        openCameraControl();
        assertTrue(hold(R.id.zoom_in_button).contains("moving in"));
        assertEquals(app().getString(R.string.message_zoom_in), toast());
        hold(R.id.zoom_in_button);
        hold(R.id.zoom_out_button);
        assertEquals(app().getString(R.string.message_zoom_out), toast());
        assertTrue(unit.show().contains("cameras=0:[0, 0, 1],"));
        hold(R.id.zoom_in_button, MotionEvent.ACTION_CANCEL);
        assertTrue(unit.show().contains("cameras=0:[0, 0, 2],"));
    }

    @Test
    public void localPresetIsSavedAndRecalled() {
        openCameraControl();
        hold(R.id.pan_right_button);
        // One pan right, then saving to preset button 3; the unit then lists presets=[0:3].
        preset(R.id.button_save_local_site_preset, R.id.preset_btn_3);
        assertEquals(app().getString(R.string.message_saving_local_site_in_preset) + " #3", toast());
        assertTrue(unit.show().contains("presets=[0:3]"));

        hold(R.id.pan_right_button);
        // A second pan right moves the pan value on to 2 before the preset is recalled.
        assertTrue(unit.show().contains("cameras=0:[2, 0, 0],"));
        preset(R.id.button_recall_camera_preset, R.id.preset_btn_3);
        assertTrue(toast().startsWith(app().getString(R.string.message_recalling_preset) + " #3"));
        // Recalling preset 3 brings pan back to 1, the value when it was saved. The toast is
        // matched by prefix because the recall message can carry more text after the number.
        assertTrue(unit.show().contains("cameras=0:[1, 0, 0] recalled 3,"));
    }

    @Test
    public void duringAConferenceTheSitesCamerasAreControlled() {
        login();
        screens.click(R.id.manual_dial_btn);
        screens.type(R.id.second_party_txt, "10.0.0.7");
        screens.type(R.id.third_party_txt, "10.0.0.8");
        screens.click(R.id.button_start_conference);
        unit.control("far answer");
        assertTrue(screens.waitFor(() -> screens.top() instanceof ConferenceActivity, 8000));
        menu(R.id.opt_menu_camera_control);
        // Saving a local preset is hidden while a conference is running.
        assertEquals(View.GONE, screens.find(R.id.button_save_local_site_preset).getVisibility());

        screens.click(R.id.button_select_site);
        ListView sites = dialog().getListView();
        // The site list holds the two far parties in dial order, followed by the local site.
        assertEquals(3, sites.getAdapter().getCount());
        String[] names = {"10.0.0.7", "10.0.0.8", "Local Site"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) sites.getAdapter().getView(i, null, sites).findViewById(R.id.SiteName)).getText().toString());
        }
        sites.getAdapter().getView(1, null, sites).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        screens.settle();
        assertEquals("10.0.0.8", ((TextView) screens.find(R.id.SelectedSite)).getText().toString());

        hold(R.id.zoom_in_button);
        hold(R.id.tilt_down_button);
        preset(R.id.button_recall_camera_preset, R.id.preset_btn_2);
        // Zoom in gives 1 and tilt down gives -1 on entry 2, which also records recalling preset
        // 2.
        assertTrue(unit.show().contains(",2:[0, -1, 1] recalled 2,"));
        assertTrue(unit.show().contains("cameras=0:[0, 0, 0],1:[0, 0, 0],"));
    }
}
