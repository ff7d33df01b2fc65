/*
 * Runs on the RecurrentUpdaterTask timer thread: each pass polls the unit, and only when pollInfo
 * returns a new map with cgiret "0" does update query the unit's settings, one CGI call after
 * another, into the shared SystemState. It then posts to the UI thread, where the screen in front
 * at that moment runs followCallState and refreshActionBar. Each part of update is skipped when
 * its reply is null or lacks its key, so a failed call keeps the old value.
 */
package com.ixnenor.panasonic.hdvcassistant.controller;

import android.util.Log;
import android.util.Pair;

import com.ixnenor.panasonic.hdvcassistant.BaseActivity;
import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.cgi.CgiCall;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;
import com.ixnenor.panasonic.hdvcassistant.model.ImageInputSourceType;
import com.ixnenor.panasonic.hdvcassistant.model.IncomingCallType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemManagementStateType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Polls the unit while a session is open. When the poll reply changes, it reads the unit's state
 * into SystemState and lets the screen in front show it.
 */
public class SystemStateUpdaterTask extends RecurrentUpdaterTask {

	private final HDVCAssistantApplication app;
	/**
	 * The previous accepted poll reply, compared by identity to spot a change.
	 */
	private Map<String, String> lastPoll = null;

	public SystemStateUpdaterTask(HDVCAssistantApplication app) {
		this.app = app;
	}

	@Override
	public void run() {
		try {
			CgiCall cgi = app.getCgiCall();
			SystemState sysState = app.getSysState();
			if (cgi == null || sysState == null) {
				return;
			}
			// pollInfo hands back the same map while the unit's reply stays the same.
			Map<String, String> poll = cgi.pollInfo();
			// A reply whose cgiret is not "0" is neither stored nor acted on, so the next pass
			// compares against the last accepted reply.
			if (poll == null || poll == lastPoll || !"0".equals(poll.get("cgiret"))) {
				return;
			}
			lastPoll = poll;
			update(cgi, sysState);
			// The front screen is read again inside the posted task because it may change between
			// posting and running.
			BaseActivity current = app.getCurrentActivity();
			if (current != null) {
				current.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BaseActivity front = app.getCurrentActivity();
						if (front != null) {
							front.followCallState();
							front.refreshActionBar();
						}
					}
				});
			}
		} catch (RuntimeException e) {
			// One bad reply must not end the polling.
			Log.e(getClass().getSimpleName(), "Poll failed: " + e);
		}
	}

	private void update(CgiCall cgi, SystemState sysState) {
		Map<String, String> res = cgi.getIncomingCallSetting();
		if (res != null && res.containsKey("incoming")) {
			// A non-numeric value throws NumberFormatException, caught in run, which ends the pass
			// with the remaining fields left as they were.
			IncomingCallType incoming = IncomingCallType.fromInt(Integer.parseInt(res.get("incoming")));
			if (incoming != null) {
				sysState.setIncomingCallType(incoming);
			}
		}
		// The requested keys are space separated; micnum is the key whose presence shows the reply
		// holds them.
		res = cgi.getAVConnectionState("vinhdmi1 vinhdmi2 vinvga vouthdmi micnum");
		if (res != null && res.containsKey("micnum")) {
			SystemState.AvConnectionState av = sysState.getAvConnectionState();
			av.setHdmi1InConnected("1".equals(res.get("vinhdmi1")));
			av.setHdmi2InConnected("1".equals(res.get("vinhdmi2")));
			av.setVgaInConnected("1".equals(res.get("vinvga")));
			av.setHdmiOutConnected("1".equals(res.get("vouthdmi")));
			// Byte.parseByte accepts -128 to 127; a value outside that range throws and ends the
			// pass.
			av.setMicNum(Byte.parseByte(res.get("micnum")));
		}
		res = cgi.getMasterSoundVolume();
		if (res != null && res.containsKey("level")) {
			sysState.setMasterVolume(Byte.parseByte(res.get("level")));
		}
		res = cgi.getMicrophoneState();
		if (res != null && res.containsKey("micstate")) {
			sysState.setMicMuted("1".equals(res.get("micstate")));
		}
		res = cgi.getSystemManagementState();
		if (res != null && SystemManagementStateType.fromString(res.get("unit")) != null) {
			sysState.setSysMgmtState(SystemManagementStateType.fromString(res.get("unit")));
		}
		res = cgi.getImageInputSource();
		if (res != null && ImageInputSourceType.fromString(res.get("curvsource")) != null) {
			sysState.setImageInputSource(ImageInputSourceType.fromString(res.get("curvsource")));
		}
		// Missing camera keys read as false, since only "1" turns a capability on.
		res = cgi.getCameraState("pan tilt zoom presetcall presetstore");
		if (res != null) {
			SystemState.CameraState camera = sysState.getCameraState();
			camera.setPannable("1".equals(res.get("pan")));
			camera.setTiltable("1".equals(res.get("tilt")));
			camera.setZoomable("1".equals(res.get("zoom")));
			camera.setPresetCallable("1".equals(res.get("presetcall")));
			camera.setPresetStorable("1".equals(res.get("presetstore")));
		}
		res = cgi.getConferenceInfo();
		if (res != null && "0".equals(res.get("cmdret")) && res.containsKey("state")) {
			SystemState.ConferenceInfo conference = sysState.getConferenceInfo();
			CommunicationStateType state = CommunicationStateType.fromInt(Integer.parseInt(res.get("state")));
			// An unknown state number keeps the previous state.
			if (state != null) {
				conference.setCommunicationStateType(state);
			}
			CallSessionType session = CallSessionType.fromString(res.get("callsession"));
			if (session != null) {
				conference.setCallSessionType(session);
			}
			List<Pair<String, String>> parties = new ArrayList<Pair<String, String>>();
			// Parties are looked up under keys "1" to "3" and kept as (address, key), so a reply
			// with keys 1 and 3 gives two pairs.
			for (String party : new String[] {"1", "2", "3"}) {
				if (res.containsKey(party)) {
					parties.add(new Pair<String, String>(res.get(party), party));
				}
			}
			// The list is replaced whole, so parties that left disappear from it.
			conference.setPartyInfo(parties);
		}
	}
}
