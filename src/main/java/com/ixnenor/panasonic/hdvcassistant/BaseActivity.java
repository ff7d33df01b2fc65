/*
 * Base of the logged-in screens: onCreate installs the top_action_bar custom view and wires its
 * buttons to the options popup, the input source dialog and remote-button CGI calls. onResume
 * registers the screen as the application's current activity, which is how the state poller
 * reaches it to call followCallState and refreshActionBar. Call state lives in static fields
 * shared by every screen, so a dialog or call address set on one screen is still followed after
 * another screen comes to the front. Logout and reset both go through endSession, which logs out
 * in the background and then restarts LoginActivity with CLEAR_TOP.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;
import com.ixnenor.panasonic.hdvcassistant.model.IncomingCallType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;
import com.ixnenor.panasonic.hdvcassistant.view.AboutDialog;
import com.ixnenor.panasonic.hdvcassistant.view.CommunicationStatusPopupWindow;
import com.ixnenor.panasonic.hdvcassistant.view.DialogUtils;
import com.ixnenor.panasonic.hdvcassistant.view.IDialogHandler;
import com.ixnenor.panasonic.hdvcassistant.view.IncomingCallDialog;
import com.ixnenor.panasonic.hdvcassistant.view.InputSourceDialog;
import com.ixnenor.panasonic.hdvcassistant.view.OutgoingCallDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parent of every screen shown after login: it puts the status bar (top_action_bar) in the action
 * bar, offers the options menu, places calls, and logs out or resets the unit.
 */
public class BaseActivity extends Activity implements IDialogHandler {

	/**
	 * Tags passed as userData to the confirmation dialog so onYesClicked can tell the logout
	 * confirmation from the reset one; they are compared with equals, not identity.
	 */
	private static final String TAG_LOGOUT = "LOGOUT";
	private static final String TAG_RESET = "RESET";
	/** The status icon of each communication state, by CommunicationStateType value. */
	private static final int[] COMMUNICATION_STATE_ICONS = { R.drawable.ic_no_communication, R.drawable.ic_calling,
			R.drawable.ic_incoming_call, R.drawable.ic_conference, R.drawable.ic_sending_content,
			R.drawable.ic_receiving_content, R.drawable.ic_disconnect };
	/**
	 * Set when the login was started by another app ("calledFromPAVC" on MainActivity's intent);
	 * logout hands it back to LoginActivity as "returningToPAVC".
	 */
	private static boolean calledFromPAVC = false;
	/** The dialog of the call placed last; the state updater follows it until the call is up. */
	private static OutgoingCallDialog outgoingCallDialog = null;
	/**
	 * The addresses and contact of the call placed last, set in makeCall; followCallState hands
	 * them to ConferenceActivity when the call comes up and clears them once the state is neither
	 * up nor CALLING.
	 */
	private static ArrayList<String> outgoingCallAddresses = null;
	private static AddressBookItem outgoingCallPreferredItem = null;
	/**
	 * The ringing call's dialog; non-null means one is already on screen, which keeps
	 * followCallState from opening a second one on each poll.
	 */
	private static IncomingCallDialog incomingCallDialog = null;
	/** Set once the conference screen has been started for the call that is up. */
	private static boolean conferenceShown = false;

	/**
	 * Per-screen popup anchored on the status icon; attached in onResume, detached and dismissed
	 * in onPause.
	 */
	private CommunicationStatusPopupWindow communicationStatusPopup = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only an intent carrying the extra changes the flag, so screens started later without it
		// keep the value set by the first.
		if (getIntent().hasExtra("calledFromPAVC")) {
			calledFromPAVC = getIntent().getBooleanExtra("calledFromPAVC", false);
		}

		// getActionBar is used without a null check, so the theme of each subclass must provide an
		// action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.top_action_bar);
		View bar = actionBar.getCustomView();
		// The overflow button shows options_menu in a PopupMenu and routes each item through
		// onOptionsItemSelected, so the popup and the system options menu share one switch.
		bar.findViewById(R.id.tb_action_overflow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View anchor) {
				PopupMenu popupMenu = new PopupMenu(BaseActivity.this, anchor);
				popupMenu.getMenuInflater().inflate(R.menu.options_menu, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return onOptionsItemSelected(item);
					}
				});
				popupMenu.show();
			}
		});
		bar.findViewById(R.id.tb_input_source_content_sharing).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InputSourceDialog(BaseActivity.this).show();
			}
		});
		bar.findViewById(R.id.tb_layout_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remote buttons run without a progress dialog (AsyncCgi's false flag) and report
				// only success, as a toast.
				sendRemoteButton("layout", R.string.message_toggle_layout);
			}
		});
		bar.findViewById(R.id.tb_fullscreen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRemoteButton("fullscreen", R.string.message_toggle_fullscreen);
			}
		});
		communicationStatusPopup = new CommunicationStatusPopupWindow(this, bar.findViewById(R.id.tb_communication_status));
		// Runs last, once every listener and the popup exist, so overrides find every button
		// already wired.
		onPostCreateActionBar();
	}

	/**
	 * Called once the status bar is in place; screens override it to show or hide its buttons.
	 * The icons are drawn from the unit's state in onResume.
	 */
	public void onPostCreateActionBar() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		((HDVCAssistantApplication) getApplication()).setCurrentActivity(this);
		communicationStatusPopup.attach();
		// followCallState runs before refreshActionBar so a call state reached while this screen
		// was paused opens or closes dialogs and the conference screen at once, instead of waiting
		// for the next changed poll.
		followCallState();
		refreshActionBar();
	}

	@Override
	protected void onPause() {
		HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
		if (app.getCurrentActivity() == this) {
			app.setCurrentActivity(null);
		}
		communicationStatusPopup.detach();
		communicationStatusPopup.dismiss();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.opt_menu_about:
			new AboutDialog(this).show();
			return true;
		case R.id.opt_menu_device_connections:
			startActivity(new Intent(this, DeviceConnectionActivity.class));
			return true;
		case R.id.opt_menu_camera_control:
			Intent intent = new Intent(this, CameraControlActivity.class);
			// Index 0 with the local site label opens camera control on the local camera; if a
			// conference screen exists and was started with a preferred contact, that contact is
			// passed on too.
			intent.putExtra("INTENT_SITE_INDEX_PARAM", 0);
			intent.putExtra("INTENT_SITE_NAME_PARAM", getString(R.string.local_site_dialog_item));
			ConferenceActivity conference = ((HDVCAssistantApplication) getApplication()).getConferenceActivity();
			if (conference != null && conference.getIntent().hasExtra(ConferenceActivity.INTENT_PARAM_PREFERRED_ADDRESSBOOK_ITEM)) {
				intent.putExtra(ConferenceActivity.INTENT_PARAM_PREFERRED_ADDRESSBOOK_ITEM,
						(AddressBookItem) conference.getIntent().getParcelableExtra(ConferenceActivity.INTENT_PARAM_PREFERRED_ADDRESSBOOK_ITEM));
			}
			startActivity(intent);
			return true;
		case R.id.opt_menu_reset_device:
			// The reset itself runs only from onYesClicked, when the dialog hands back TAG_RESET.
			DialogUtils.showConfirmationDialog(this, this, getText(R.string.title_resetdevice_dialog),
					getText(R.string.message_resetdevice_dialog), TAG_RESET);
			return true;
		case R.id.opt_menu_logout:
			showLogoutDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showLogoutDialog() {
		DialogUtils.showConfirmationDialog(this, this, getText(R.string.title_logout_dialog),
				getText(R.string.message_logout_dialog), TAG_LOGOUT);
	}

	@Override
	public void onYesClicked(Dialog dlg, Object userData) {
		// userData is the tag given to showConfirmationDialog.
		if (TAG_LOGOUT.equals(userData)) {
			endSession(true);
		} else if (TAG_RESET.equals(userData)) {
			new AsyncCgi<Map<String, String>>(this) {
				@Override
				protected Map<String, String> doInBackground(Void... params) {
					return getCgiCall().systemReset();
				}

				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					// A cmdret of "0" is the success reply; any other reply, or null, leaves the
					// session open without a message.
					if (result != null && "0".equals(result.get("cmdret"))) {
						Toast.makeText(BaseActivity.this, R.string.message_resetting_device, Toast.LENGTH_SHORT).show();
						onDeviceReset();
					}
				}
			}.execute();
		}
	}

	@Override
	public void onNoClicked(Dialog dlg, Object userData) {
	}

	/**
	 * Called after the session has ended, before the login screen shows again.
	 */
	public void onLogout() {
	}

	/**
	 * The unit is restarting: the session is over and the login screen shows again.
	 */
	public void onDeviceReset() {
		// Passes false, so no progress dialog is shown while the session ends.
		endSession(false);
	}

	/**
	 * Ends the session with the unit (stopping the updaters) and returns to the login screen,
	 * which finishes at once when the login came from another app.
	 */
	private void endSession(boolean showProgress) {
		// Final so the background task can reach it.
		final HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
		new AsyncCgi<Boolean>(this, showProgress) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return app.logout();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Runs whatever app.logout returned: the login screen is shown even when the
				// logout reported failure.
				onLogout();
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				// CLEAR_TOP finishes the screens above an existing LoginActivity in the task
				// instead of stacking a new one on them.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("returningToPAVC", calledFromPAVC);
				// The flag is handed on once and cleared, so a later login from within the app
				// does not hand it back again.
				calledFromPAVC = false;
				startActivity(intent);
				finish();
			}
		}.execute();
	}

	/**
	 * Redraws the status icons from the unit's polled state.
	 */
	public void refreshActionBar() {
		SystemState sysState = ((HDVCAssistantApplication) getApplication()).getSysState();
		View bar = getActionBar().getCustomView();
		// Before the first poll, or before the bar exists, there is nothing to draw.
		if (sysState == null || bar == null) {
			return;
		}
		ImageButton inputSource = (ImageButton) bar.findViewById(R.id.tb_input_source_content_sharing);
		// Any source other than the two cameras shows the PC icon.
		switch (sysState.getImageInputSource()) {
		case MAIN_CAMERA:
			inputSource.setImageResource(R.drawable.inputsource_maincamera);
			break;
		case SUB_CAMERA:
			inputSource.setImageResource(R.drawable.inputsource_subcamera);
			break;
		default:
			inputSource.setImageResource(R.drawable.inputsource_pc);
			break;
		}
		((ImageButton) bar.findViewById(R.id.tb_incoming_call_setting)).setImageResource(
				sysState.getIncomingCallType() == IncomingCallType.AUTO ? R.drawable.ic_auto_answer : R.drawable.ic_manual_answer);
		communicationStatusPopup.updateIpAddress(sysState.getIpAddress());
		// The state's getType value indexes COMMUNICATION_STATE_ICONS, whose order follows
		// CommunicationStateType; for example a type of 3 draws ic_conference.
		communicationStatusPopup.updateCommunicationStatus(sysState.getConferenceInfo().getCommunicationStateType());
		((ImageButton) bar.findViewById(R.id.tb_communication_status)).setImageResource(
				COMMUNICATION_STATE_ICONS[sysState.getConferenceInfo().getCommunicationStateType().getType()]);
	}

	/**
	 * Shows the unit's call state: the outgoing call dialog until the call is up or gone, the
	 * incoming call dialog while a call rings, and the conference screen while a call is up.
	 */
	public void followCallState() {
		HDVCAssistantApplication app = (HDVCAssistantApplication) getApplication();
		SystemState sysState = app.getSysState();
		if (sysState == null) {
			return;
		}
		CommunicationStateType callState = sysState.getConferenceInfo().getCommunicationStateType();
		// The outgoing dialog stays open while CALLING, switches to its disconnection view on
		// DISCONNECTION, and is closed on any other state, such as CONFERENCE once the far end
		// answers.
		if (outgoingCallDialog != null) {
			if (callState == CommunicationStateType.DISCONNECTION) {
				outgoingCallDialog.showDisconnection();
			} else if (callState != CommunicationStateType.CALLING) {
				outgoingCallDialog.dismiss();
				outgoingCallDialog = null;
			}
		}
		// Closing a stale incoming dialog first lets the next check open a fresh one when another
		// call rings.
		if (incomingCallDialog != null && callState != CommunicationStateType.INCOMING_CALL) {
			incomingCallDialog.dismiss();
			incomingCallDialog = null;
		}
		if (callState == CommunicationStateType.INCOMING_CALL && incomingCallDialog == null) {
			List<String> callers = new ArrayList<String>();
			// Each party's address loses its sip: prefix; if no party is listed yet, no dialog
			// opens and a later call of this method tries again.
			for (Pair<String, String> party : sysState.getConferenceInfo().getPartyInfo()) {
				callers.add(party.first.replace("sip:", ""));
			}
			if (!callers.isEmpty()) {
				incomingCallDialog = new IncomingCallDialog(this);
				incomingCallDialog.updateCallDetails(callers);
				incomingCallDialog.create().show();
			}
		}
		// Content sharing counts as a call in progress, so starting or stopping it does not
		// restart the conference screen.
		boolean callUp = callState == CommunicationStateType.CONFERENCE || callState == CommunicationStateType.SENDING_CONTENT
				|| callState == CommunicationStateType.RECEIVING_CONTENT;
		// Both conferenceShown and the registered ConferenceActivity keep the screen from being
		// started twice between polls.
		if (callUp && !conferenceShown && app.getConferenceActivity() == null) {
			conferenceShown = true;
			Intent intent = new Intent(this, ConferenceActivity.class);
			// Only calls placed by makeCall carry addresses; an answered incoming call starts the
			// conference screen without them.
			if (outgoingCallAddresses != null) {
				intent.putStringArrayListExtra(ConferenceActivity.INTENT_PARAM_SITE_ADDRESSES, outgoingCallAddresses);
				intent.putExtra(ConferenceActivity.INTENT_PARAM_PREFERRED_ADDRESSBOOK_ITEM, outgoingCallPreferredItem);
			}
			startActivity(intent);
		}
		// Any state that is not up resets conferenceShown and finishes the conference screen,
		// while the outgoing call's details survive CALLING so they still reach the conference
		// screen when the call comes up.
		if (!callUp) {
			conferenceShown = false;
			if (callState != CommunicationStateType.CALLING) {
				outgoingCallAddresses = null;
				outgoingCallPreferredItem = null;
			}
			ConferenceActivity conference = app.getConferenceActivity();
			if (conference != null) {
				app.setConferenceActivity(null);
				conference.finish();
			}
		}
	}

	/**
	 * name is the unit's remote button code, such as "layout" or "fullscreen"; messageId is the
	 * toast shown when the unit accepts it.
	 */
	private void sendRemoteButton(final String name, final int messageId) {
		new AsyncCgi<Map<String, String>>(this, false) {
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				return getCgiCall().remoteButton(name);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (result != null && "0".equals(result.get("cmdret"))) {
					Toast.makeText(BaseActivity.this, messageId, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Asks the unit to call one to three addresses; while it calls, the outgoing call dialog
	 * shows. preferred, when given, names the contact that the call came from.
	 */
	public void makeCall(final List<String> addresses, final boolean isH323Call, final AddressBookItem preferred) {
		new AsyncCgi<Map<String, String>>(this) {
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				// isH323Call is passed to the unit as the call type.
				return getCgiCall().startConference(addresses.toArray(new String[0]), isH323Call);
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				super.onPostExecute(result);
				if (result != null && "0".equals(result.get("cmdret"))) {
					// The dialog and saved details are set only after the unit accepts the call,
					// so followCallState never follows a call the unit refused.
					outgoingCallDialog = new OutgoingCallDialog(BaseActivity.this);
					outgoingCallDialog.updateCallDetails(addresses, isH323Call, preferred);
					outgoingCallDialog.create().show();
					// A copy is kept, so later changes to the caller's list do not reach the
					// conference screen.
					outgoingCallAddresses = new ArrayList<String>(addresses);
					outgoingCallPreferredItem = preferred;
				} else {
					Toast.makeText(BaseActivity.this, R.string.message_make_call_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
