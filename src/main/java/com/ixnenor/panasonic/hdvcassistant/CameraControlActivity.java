/*
 * Drives pan, tilt, zoom and camera presets for one site, chosen by an index and a name carried in
 * the intent. currentIntent holds the current target. onNewIntent replaces it and refreshes the
 * controls, and every handler reads the index from it when fired. Pressing a direction button
 * starts a motion through a background AsyncCgi task, and release or cancel sends the matching
 * stop. A toast confirms a successful start. refreshCameraControls shows the site name, offers
 * site selection only during a conference and, for the local site, enables each control by the
 * camera's reported capabilities; preset buttons open CameraPresetDialog in save or recall mode.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;
import com.ixnenor.panasonic.hdvcassistant.view.CameraPresetDialog;
import com.ixnenor.panasonic.hdvcassistant.view.CameraSiteSelectionDialog;

import java.util.Map;

public class CameraControlActivity extends BaseActivity {
    /**
     * Extras naming the target site; the index defaults to -1 when absent, and index 0 together
     * with the local site label marks the local camera.
     */
    public static final String INTENT_SITE_INDEX_PARAM = "INTENT_SITE_INDEX_PARAM";
    public static final String INTENT_SITE_NAME_PARAM = "INTENT_SITE_NAME_PARAM";

    /**
     * Intent that names the current target site; onNewIntent replaces it, and the touch and click
     * handlers read the index from it on every event, so they follow the latest selection.
     */
    private Intent currentIntent = null;

    /**
     * Read from the PREFERRED_ADDRESSBOOK_ITEM extra at creation and handed to the site selection
     * dialog; may be null.
     */
    private AddressBookItem prefferedAddressbookItem = null;

    /**
     * Dialog shown by the select-site button, kept so onPause can close it.
     */
    private AlertDialog cameraSiteSelectionDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout must be set before initView and refreshCameraControls, which both look up views
        // by id.
        setContentView(getLayoutInflater().inflate(R.layout.activity_camera_control, null));

        currentIntent = getIntent();
        prefferedAddressbookItem = currentIntent.getParcelableExtra("PREFERRED_ADDRESSBOOK_ITEM");

        initView();

        refreshCameraControls(currentIntent);
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Closes an open site selection dialog when the activity pauses and drops the reference; a
        // later click builds a new one.
        if(null != cameraSiteSelectionDialog && cameraSiteSelectionDialog.isShowing()){
            cameraSiteSelectionDialog.dismiss();
            cameraSiteSelectionDialog = null;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent){
        super.onNewIntent(intent);

        // The new intent becomes the target for later touches and clicks, and the labels and
        // enabled states are redrawn for it.
        currentIntent = intent;

        refreshCameraControls(currentIntent);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initView() {

        View selectButton = findViewById(R.id.button_select_site);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new selection dialog and keeps the AlertDialog returned by
                // show().
                cameraSiteSelectionDialog = new CameraSiteSelectionDialog(CameraControlActivity.this, prefferedAddressbookItem).show();
            }
        });

        final View tiltUp = findViewById(R.id.tilt_up_button);
        final View tiltDown = findViewById(R.id.tilt_down_button);
        final View panLeft = findViewById(R.id.pan_left_button);
        final View panRight = findViewById(R.id.pan_right_button);

        // One listener instance serves all four pan and tilt buttons, so pressed and lastView are
        // shared: while one button is held, a press on another is consumed and sends nothing.
        OnTouchListener motionListener = new OnTouchListener() {
            private boolean pressed = false;
            private View lastView = null;

            @Override
            public boolean onTouch(View motionView, MotionEvent event) {
                // Read at touch time rather than captured in initView, so a site chosen later
                // through onNewIntent is used.
                final int siteIndex = currentIntent.getIntExtra(INTENT_SITE_INDEX_PARAM, -1);

                String directionString = "";
                final int messageId;
                if(motionView == tiltUp){
                    directionString = "up";
                    messageId = R.string.message_tilt_up;
                }else if(motionView == tiltDown){
                    directionString = "down";
                    messageId = R.string.message_tilt_down;
                }else if(motionView == panLeft){
                    directionString = "left";
                    messageId = R.string.message_pan_left;
                }else if(motionView == panRight){
                    directionString = "right";
                    messageId = R.string.message_pan_right;
                }else{
                    // messageId is final and captured by the task below, so Java needs it assigned
                    // on every path.
                    messageId = 0;
                }

                final String direction = directionString;

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // A second down while a press is active is consumed without sending a start.
                    if(pressed || (null != lastView)){
                        return true;
                    }

                    pressed = true;
                    lastView = motionView;

                    // The start command runs off the main thread; the task counts as successful
                    // only when the result map has cmdret equal to "0", and only then does a toast
                    // name the direction.
                    new AsyncCgi<Boolean>(CameraControlActivity.this, false){
                        @Override
                        protected Boolean doInBackground(final Void... params) {
                                Map<String, String> result = getCgiCall().setCameraPanTilt(siteIndex, "start", direction);
                                if(result != null
                                        && result.containsKey("cmdret")
                                        && result.get("cmdret").equals("0")){
                                    return true;
                                }
                                return false;
                        }

                        @Override
                        protected void onPostExecute(final Boolean success){
                            if(success){
                                Toast.makeText(CameraControlActivity.this,
                                        CameraControlActivity.this.getString(messageId),
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Calls the AsyncCgi base handler after the toast.
                            super.onPostExecute(success);
                        }
                    }.execute();
                }else if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && pressed && (lastView == motionView)){
                    pressed = false;
                    lastView = null;

                    // The stop task has no result handler, so its success value is not used.
                    new AsyncCgi<Boolean>(CameraControlActivity.this, false){
                        @Override
                        protected Boolean doInBackground(final Void... params) {
                                Map<String, String> result = getCgiCall().setCameraPanTilt(siteIndex, "stop", direction);
                                if(result != null
                                        && result.containsKey("cmdret")
                                        && result.get("cmdret").equals("0")){
                                    return true;
                                }
                                return false;
                        }
                    }.execute();
                }

                // Returns false so the button's own touch handling still runs after the command is
                // sent.
                return false;
            }
        };

        tiltUp.setOnTouchListener(motionListener);
        tiltDown.setOnTouchListener(motionListener);
        panLeft.setOnTouchListener(motionListener);
        panRight.setOnTouchListener(motionListener);

        final View zoomIn = findViewById(R.id.zoom_in_button);
        final View zoomOut = findViewById(R.id.zoom_out_button);

        // Same press-and-release scheme as the pan and tilt listener, for the two zoom buttons,
        // with its own separate shared state.
        OnTouchListener zoomListener = new OnTouchListener() {
            private boolean pressed = false;
            private View lastView = null;

            @Override
            public boolean onTouch(View motionView, MotionEvent event) {
                final int siteIndex = currentIntent.getIntExtra(INTENT_SITE_INDEX_PARAM, -1);

                String directionString = "";
                final int messageId;
                if(motionView == zoomIn){
                    directionString = "in";
                    messageId = R.string.message_zoom_in;
                }else if(motionView == zoomOut){
                    directionString = "out";
                    messageId = R.string.message_zoom_out;
                }else{
                    messageId = 0;
                }

                final String direction = directionString;

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    // As for pan and tilt, a press on the other zoom button while one is held is
                    // ignored.
                    if(pressed || (null != lastView)){
                        return true;
                    }

                    pressed = true;
                    lastView = motionView;

                    new AsyncCgi<Boolean>(CameraControlActivity.this, false){
                        @Override
                        protected Boolean doInBackground(final Void... params) {
                                // Starts the zoom in the pressed direction; success again needs
                                // cmdret "0".
                                Map<String, String> result = getCgiCall().setCameraZoom(siteIndex, "start", direction);
                                if(result != null
                                        && result.containsKey("cmdret")
                                        && result.get("cmdret").equals("0")){
                                    return true;
                                }
                                return false;
                        }

                        @Override
                        protected void onPostExecute(final Boolean success){
                            if(success){
                                Toast.makeText(CameraControlActivity.this,
                                        CameraControlActivity.this.getString(messageId),
                                        Toast.LENGTH_SHORT).show();
                            }

                            super.onPostExecute(success);
                        }
                    }.execute();
                }else if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && pressed && (lastView == motionView)){
                    // Releasing or cancelling the held zoom button clears the state and sends a
                    // stop.
                    pressed = false;
                    lastView = null;

                    new AsyncCgi<Boolean>(CameraControlActivity.this, false){
                        @Override
                        protected Boolean doInBackground(final Void... params) {
                                Map<String, String> result = getCgiCall().setCameraZoom(siteIndex, "stop", "in");
                                if(result != null
                                        && result.containsKey("cmdret")
                                        && result.get("cmdret").equals("0")){
                                    return true;
                                }
                                return false;
                        }
                    }.execute();
                }

                return false;
            }
        };

        zoomIn.setOnTouchListener(zoomListener);
        zoomOut.setOnTouchListener(zoomListener);

        View savePresetButton = findViewById(R.id.button_save_local_site_preset);
        savePresetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Index and name are read from the current intent at click time and passed to the
                // dialog in save mode.
                final int siteIndex = currentIntent.getIntExtra(INTENT_SITE_INDEX_PARAM, -1);
                final String siteName = currentIntent.getStringExtra(INTENT_SITE_NAME_PARAM);

                new CameraPresetDialog(CameraControlActivity.this, CameraPresetDialog.DialogPresetType.SAVE_LOCAL_SITE, siteIndex, siteName).show();
            }
        });

        // The save button's visibility is set only here, once per creation; refreshCameraControls
        // changes only its enabled state.
        final SystemState currentSystemState = ((HDVCAssistantApplication) getApplication()).getSysState();
        final SystemState.ConferenceInfo conferenceInfo = currentSystemState.getConferenceInfo();
        CommunicationStateType currentState = conferenceInfo.getCommunicationStateType();
        // Saving is hidden whenever the communication state is anything but NON_COMMUNICATION.
        if (currentState != CommunicationStateType.NON_COMMUNICATION) {
            savePresetButton.setVisibility(View.GONE);
        }

        View recallPresetButton = findViewById(R.id.button_recall_camera_preset);
        recallPresetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Same lookup as the save button, but the dialog opens in recall mode.
                final int siteIndex = currentIntent.getIntExtra(INTENT_SITE_INDEX_PARAM, -1);
                final String siteName = currentIntent.getStringExtra(INTENT_SITE_NAME_PARAM);

                new CameraPresetDialog(CameraControlActivity.this, CameraPresetDialog.DialogPresetType.RECALL_PRESET, siteIndex, siteName).show();
            }
        });
    }

    /**
     * Shows the target site's name and sets which controls are shown and enabled; called at
     * creation and for each new intent.
     */
    private void refreshCameraControls(final Intent intent){
        final int siteIndex = intent.getIntExtra(INTENT_SITE_INDEX_PARAM, -1);
        final String siteName = intent.getStringExtra(INTENT_SITE_NAME_PARAM);

        final TextView siteNameTextView = (TextView) findViewById(R.id.SelectedSite);
        siteNameTextView.setText(siteName);

        final SystemState currentSystemState = ((HDVCAssistantApplication) getApplicationContext()).getSysState();
        final CommunicationStateType currentState = currentSystemState.getConferenceInfo().getCommunicationStateType();

        // Choosing another site is offered only while the state is CONFERENCE.
        findViewById(R.id.button_select_site).setVisibility((currentState.equals(CommunicationStateType.CONFERENCE))?View.VISIBLE:View.GONE);

        // The local site needs both index 0 and a name equal to the local site label; e.g. index 0
        // with any other name counts as remote.
        boolean localSite = siteIndex == 0 && getString(R.string.local_site_dialog_item).equals(siteName);
        // For the local site each button follows the matching camera capability, e.g. a camera
        // that cannot tilt disables both tilt buttons; for any other site every control is
        // enabled.
        findViewById(R.id.tilt_up_button).setEnabled(localSite?(currentSystemState.getCameraState().isTiltable()):true);
        findViewById(R.id.tilt_down_button).setEnabled(localSite?(currentSystemState.getCameraState().isTiltable()):true);
        findViewById(R.id.pan_left_button).setEnabled(localSite?(currentSystemState.getCameraState().isPannable()):true);
        findViewById(R.id.pan_right_button).setEnabled(localSite?(currentSystemState.getCameraState().isPannable()):true);
        findViewById(R.id.zoom_in_button).setEnabled(localSite?(currentSystemState.getCameraState().isZoomable()):true);
        findViewById(R.id.zoom_out_button).setEnabled(localSite?(currentSystemState.getCameraState().isZoomable()):true);
        findViewById(R.id.button_save_local_site_preset).setEnabled(localSite?(currentSystemState.getCameraState().isPresetStorable()):true);
        findViewById(R.id.button_recall_camera_preset).setEnabled(localSite?(currentSystemState.getCameraState().isPresetCallable()):true);
    }
}
