/*
 * Shows a running video conference: the calling contact, up to three other sites, a mic toggle and
 * a master volume slider, and a way to end the call. onCreate reads the site addresses and an
 * optional preferred address-book item from the intent extras and fills the party rows once.
 * onResume registers the activity with the application object and checks the live party list in
 * the shared SystemState against those rows. Mic, volume and disconnect each send a CGI request on
 * an AsyncCgi task, and change SystemState and the views only when the reply map has cmdret equal
 * to "0".
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;
import com.ixnenor.panasonic.hdvcassistant.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConferenceActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Extra holding an ArrayList<String> of site addresses; when it is absent, siteAddresses stays
	 * null and updateConferenceStatus builds the rows from live party info instead.
	 */
	public static final String INTENT_PARAM_SITE_ADDRESSES = "SITE_ADDRESSES";
	/**
	 * Extra holding a Parcelable AddressBookItem; when present, it is shown as-is instead of
	 * searching the address book by siteAddresses.
	 */
	public static final String INTENT_PARAM_PREFERRED_ADDRESSBOOK_ITEM = "PREFERRED_ADDRESSBOOK_ITEM";

	/**
	 * Mirrors !SystemState.isMicMuted(): it is flipped after a successful toggle and reloaded from
	 * SystemState in updateMicStatusAndVolume.
	 */
	private boolean micEnable = true;
	/**
	 * Null means the activity was started without addresses; updateConferenceStatus uses this to
	 * choose between building the rows itself and only recolouring rows already filled.
	 */
	private List<String> siteAddresses;
	private AddressBookItem prefferedAddressbookItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conference);

		// Set SeekBar Listener
		SeekBar seekBar = (SeekBar) findViewById(R.id.seek_valume);
		seekBar.setOnSeekBarChangeListener(this);

		// Retrieve Parameters
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			siteAddresses = bundle.getStringArrayList(INTENT_PARAM_SITE_ADDRESSES);
			prefferedAddressbookItem = bundle.getParcelable(INTENT_PARAM_PREFERRED_ADDRESSBOOK_ITEM);
			// updateConferenceParties reads entries of this list directly, so it runs only when
			// the extra was present.
			if(siteAddresses != null) {
				updateConferenceParties();
			}
		}
		// Update Mic & Volume Status
		updateMicStatusAndVolume();
	}
	
	@Override
	public void onPostCreateActionBar() {
		// The visibilities are set before the parent handles the action bar: layout and fullscreen
		// buttons are shown, and the incoming-call setting is hidden.
		findViewById(R.id.tb_layout_setting).setVisibility(View.VISIBLE);
		findViewById(R.id.tb_fullscreen).setVisibility(View.VISIBLE);
		findViewById(R.id.tb_incoming_call_setting).setVisibility(View.GONE);
		super.onPostCreateActionBar();
	}

	@Override
	public void onResume() {
		((HDVCAssistantApplication) getApplicationContext()).setConferenceActivity(this);
		updateConferenceStatus();
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Back never leaves directly; it asks for confirmation instead, and the null tag is what
	 * onYesClicked treats as "end this conference".
	 */
	@Override
	public void onBackPressed() {
		// Show confirmation about the ending conference
		DialogUtils.showConfirmationDialog(this,
				this,
				getResources().getText(
						R.string.title_end_conference_dialog),
				getResources().getText(
						R.string.message_end_conference_dialog),
				null);
	}

	/**
	 * The clicked view must be an ImageButton, because its icon is swapped. When the reply is null
	 * or not a success, micEnable, SystemState and the icon all stay unchanged.
	 */
	public void onMicToggle(final View v) {
		(new AsyncCgi<Map<String, String>>(this, false) {
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				return getCgiCall().setMicrophoneToggle();
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				if (result != null && result.containsKey("cmdret")
						&& result.get("cmdret").equals("0")) {
					// Switch Button Status
					micEnable = !micEnable;
					((HDVCAssistantApplication) getApplication()).getSysState()
							.setMicMuted(!micEnable);
					ImageButton image = (ImageButton) v;
					if (micEnable) {
						image.setImageResource(R.drawable.ic_mic);
					} else {
						image.setImageResource(R.drawable.ic_mic_mute);
					}
				}
				super.onPostExecute(result);
			}
		}).execute();
	}
    
	public void onEndConference(View v) {
		onBackPressed();
	}

	@Override
	public void onYesClicked(Dialog dlg, Object tag) {
		// A null tag marks the end-conference dialog from onBackPressed; any other tag belongs to
		// dialogs handled by the parent class.
		if(tag == null) {
			(new AsyncCgi<Map<String, String>>(this) {
				@Override
				protected Map<String, String> doInBackground(Void... params) {
					SystemState sysState = 
							 ((HDVCAssistantApplication) getApplicationContext()).getSysState();
					// Integer.decode parses the session id string as decimal, or as hex with a
					// "0x" or "#" prefix, or as octal with a leading zero; text that is not a
					// number throws NumberFormatException on the background thread.
					return getCgiCall().disconnectionRequest(
							Integer.decode(
									sysState.getConferenceInfo().getCallSessionType().
									getCallSessionId()));
				}
	
				@Override
				protected void onPostExecute(Map<String, String> result) {
					super.onPostExecute(result);
					if (result != null && result.containsKey("cmdret")
							&& result.get("cmdret").equals("0")) {
						SystemState sysState = 
								((HDVCAssistantApplication) getApplicationContext()).getSysState();
						// Only after the device confirms is the state marked as not communicating
						// and the activity unregistered and closed; if the request fails, the
						// activity stays open.
						sysState.getConferenceInfo().setCommunicationStateType(
								CommunicationStateType.NON_COMMUNICATION);
						((HDVCAssistantApplication)
								getApplicationContext()).setConferenceActivity(null);
	
						finish();
					}
				}
			}).execute();
		} else {
			// Request the parent class to process the event. 
			super.onYesClicked(dlg, tag);
		}
	}

	@Override
	public void onNoClicked(Dialog dlg, Object tag) {
		// Just ignore "No" event
	}
	
	@Override
	public void onDeviceReset() {
		((HDVCAssistantApplication)
				getApplicationContext()).setConferenceActivity(null);
		super.onDeviceReset();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Do nothing
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Do nothing
	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {
		// The seek bar starts at 0 but the volume starts at 1, so the value is shifted by one; bar
		// position 4 means volume 5. updateMicStatusAndVolume subtracts the same 1.
		final int progress = seekBar.getProgress() + 1;

		(new AsyncCgi<Map<String, String>>(this, false) {
			@Override
			protected Map<String, String> doInBackground(Void... params) {
				int currentVolume = ((HDVCAssistantApplication) getApplication())
						.getSysState().getMasterVolume();
				// The device is sent a direction and a step count relative to the stored volume
				// rather than an absolute level: stored 3 and new 7 send "up", 4; stored 7 and new
				// 3 send "down", 4; equal values send "down", 0.
				return getCgiCall().setMasterVolume(
						progress > currentVolume ? "up" : "down",
						Math.abs(progress - currentVolume));
			}

			@Override
			protected void onPostExecute(Map<String, String> result) {
				if (result != null && result.containsKey("cmdret")
						&& result.get("cmdret").equals("0")) {
					// keep volume value.
					((HDVCAssistantApplication) getApplication()).getSysState()
							.setMasterVolume((byte) progress);
					// Show toastview to notify completion.
					Toast.makeText(
							ConferenceActivity.this,
							getString(R.string.volume) + ": "
									+ Integer.toString(progress),
							Toast.LENGTH_SHORT).show();
				} else {
					// CGI failure
					seekBar.setProgress(((HDVCAssistantApplication) getApplication()).
							getSysState().getMasterVolume() - 1);
				}
				super.onPostExecute(result);
			}
		}).execute();
	}
	
	@Override
	public void refreshActionBar() {
		super.refreshActionBar();
		// Refreshing the action bar also reloads mic and volume, so changes made elsewhere in
		// SystemState show up here.
		updateMicStatusAndVolume();
	}

	private void updateMicStatusAndVolume() {
		SystemState sysState = ((HDVCAssistantApplication) getApplicationContext()).getSysState();
		SeekBar volume = (SeekBar) findViewById(R.id.seek_valume);
		// Both views are null-checked before use; if a view is missing, its part is skipped.
		if( volume != null) {
			volume.setProgress(sysState.getMasterVolume() - 1);
		}
		
		micEnable = !sysState.isMicMuted();
		ImageButton mic = (ImageButton)findViewById(R.id.button_mic);
		if( mic != null) {
			if( micEnable ) {
				mic.setImageResource(R.drawable.ic_mic);
			} else {
				mic.setImageResource(R.drawable.ic_mic_mute);
			}
		}
	}

	/**
	 * Fills the header (name, contact-type icon and text) and rows 2 to 4 from the preferred item,
	 * or else from an address-book search over all site addresses. The search is told whether the
	 * session is H323.
	 */
	private void updateConferenceParties() {
		SystemState sysState = ((HDVCAssistantApplication) getApplicationContext()).getSysState();
		
		AddressBookItem searchResult;
		if(prefferedAddressbookItem == null) {
			searchResult = ((HDVCAssistantApplication)getBaseContext().getApplicationContext()).
					getAddressBook().searchAddressBook(siteAddresses, sysState.getConferenceInfo().
							getCallSessionType().equals(CallSessionType.H323));
		} else {
			searchResult = prefferedAddressbookItem;
		}

		ImageView contactTypeImage = (ImageView)findViewById(R.id.image_contact_type);
		TextView contactName = (TextView)findViewById(R.id.text_contact_name);
		TextView contactTypeText = (TextView)findViewById(R.id.text_contact_type);
		
		// With no matching entry, the raw addresses are shown under "unknown". For two addresses,
		// rows 2 and 3 are filled and row 4 is hidden. With an empty list, row 2 keeps its layout
		// defaults.
		if(searchResult == null) {
			contactTypeImage.setImageResource(R.drawable.unregistered_contact);
			contactName.setText(R.string.unknown);
			contactTypeText.setText(R.string.unregistered_contact);

			TextView partyContactName = (TextView)findViewById(R.id.text_2nd_contact_name);
			TextView partyIpAddress = (TextView)findViewById(R.id.text_2nd_ip_address);
			
			if(siteAddresses.size() > 0) {
				partyContactName.setText(R.string.unknown);
				partyIpAddress.setText(siteAddresses.get(0));
			}

			if(siteAddresses.size() > 1) {
				partyContactName = (TextView)findViewById(R.id.text_3rd_contact_name);
				partyIpAddress = (TextView)findViewById(R.id.text_3rd_ip_address);
				partyContactName.setText(R.string.unknown);
				partyIpAddress.setText(siteAddresses.get(1));
			} else {
				findViewById(R.id.layout_3rd_contact).setVisibility(View.GONE);
			}

			if(siteAddresses.size() > 2) {
				partyContactName = (TextView)findViewById(R.id.text_4th_contact_name);
				partyIpAddress = (TextView)findViewById(R.id.text_4th_ip_address);
				partyContactName.setText(R.string.unknown);
				partyIpAddress.setText(siteAddresses.get(2));
			} else {
				findViewById(R.id.layout_4th_contact).setVisibility(View.GONE);
			}

		} else {
			contactName.setText(searchResult.getGroupName());
			// A contact type other than PERSONAL or UNIT leaves the icon and type text as the
			// layout defines them.
			if(searchResult.getContactType() == ContactType.PERSONAL) {
				contactTypeImage.setImageResource(R.drawable.ct_personalcontact);
				contactTypeText.setText(R.string.personal_contact);
			} else if(searchResult.getContactType() == ContactType.UNIT) {
				contactTypeImage.setImageResource(R.drawable.ct_unitcontact);
				contactTypeText.setText(R.string.unit_contact);
			}

			List<AddressBookItem> parties = searchResult.getSiteNames();

			TextView partyContactName = (TextView)findViewById(R.id.text_2nd_contact_name);
			TextView partyIpAddress = (TextView)findViewById(R.id.text_2nd_ip_address);

			// Multi-site items show their first site here, single-site items show themselves
			if(!searchResult.isSingleSiteItem() && parties.size() > 0) {
				partyContactName.setText(parties.get(0).getGroupName());
				partyIpAddress.setText(parties.get(0).getAddress());
			} else {
				partyContactName.setText(searchResult.getGroupName());
				partyIpAddress.setText(searchResult.getAddress());
			}

			// Rows 3 and 4 come from the entry's site list at indexes 1 and 2, and each row is
			// hidden when that index does not exist.
			if(parties.size() > 1) {
				partyContactName = (TextView)findViewById(R.id.text_3rd_contact_name);
				partyIpAddress = (TextView)findViewById(R.id.text_3rd_ip_address);
				partyContactName.setText(parties.get(1).getGroupName());
				partyIpAddress.setText(parties.get(1).getAddress());
			} else {
				findViewById(R.id.layout_3rd_contact).setVisibility(View.GONE);
			}

			if(parties.size() > 2) {
				partyContactName = (TextView)findViewById(R.id.text_4th_contact_name);
				partyIpAddress = (TextView)findViewById(R.id.text_4th_ip_address);
				partyContactName.setText(parties.get(2).getGroupName());
				partyIpAddress.setText(parties.get(2).getAddress());
			} else {
				findViewById(R.id.layout_4th_contact).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * With no intent addresses, the rows and header are rebuilt from the live party list each
	 * time; otherwise only the colours of the rows filled in onCreate are updated.
	 */
	private void updateConferenceStatus() {
		SystemState.ConferenceInfo confInfo = 
				((HDVCAssistantApplication) getApplication()).getSysState().getConferenceInfo();
		List<Pair<String, String>> partyInfo = confInfo.getPartyInfo();
		
		if(siteAddresses == null) {
			if(partyInfo.size()>0) {
				TextView partyContactName = (TextView)findViewById(R.id.text_2nd_contact_name);
				TextView partyIpAddress = (TextView)findViewById(R.id.text_2nd_ip_address);
				String ipAddress = partyInfo.get(0).first;
				updateSinglePartyStatus(partyContactName, partyIpAddress, stripIpAddress(ipAddress));
			}

			if(partyInfo.size()>1) {
				// VISIBLE is set again explicitly, because an earlier resume with fewer parties
				// may have hidden the row.
				findViewById(R.id.layout_3rd_contact).setVisibility(View.VISIBLE);
				TextView partyContactName = (TextView)findViewById(R.id.text_3rd_contact_name);
				TextView partyIpAddress = (TextView)findViewById(R.id.text_3rd_ip_address);
				String ipAddress = partyInfo.get(1).first;
				updateSinglePartyStatus(partyContactName, partyIpAddress, stripIpAddress(ipAddress));
			} else {
				findViewById(R.id.layout_3rd_contact).setVisibility(View.GONE);
			}

			if(partyInfo.size()>2) {
				findViewById(R.id.layout_4th_contact).setVisibility(View.VISIBLE);
				TextView partyContactName = (TextView)findViewById(R.id.text_4th_contact_name);
				TextView partyIpAddress = (TextView)findViewById(R.id.text_4th_ip_address);
				String ipAddress = partyInfo.get(2).first;
				updateSinglePartyStatus(partyContactName, partyIpAddress, stripIpAddress(ipAddress));
			} else {
				findViewById(R.id.layout_4th_contact).setVisibility(View.GONE);
			}
			
			// All live addresses are searched together, so the header can match a group entry
			// covering several sites.
			List<String> searchTarget = new ArrayList<String>();
			for(Pair<String, String> pair : partyInfo) {
				searchTarget.add(stripIpAddress(pair.first));
			}

			ImageView contactTypeImage = (ImageView)findViewById(R.id.image_contact_type);
			TextView contactName = (TextView)findViewById(R.id.text_contact_name);
			TextView contactTypeText = (TextView)findViewById(R.id.text_contact_type);
			
			SystemState sysState = ((HDVCAssistantApplication) getApplicationContext()).getSysState();

			AddressBookItem searchResult = ((HDVCAssistantApplication)
					getBaseContext().getApplicationContext()).getAddressBook().searchAddressBook(searchTarget,
					sysState.getConferenceInfo().getCallSessionType().equals(CallSessionType.H323));

			if(searchResult == null) {
				contactTypeImage.setImageResource(R.drawable.unregistered_contact);
				contactName.setText(R.string.unknown);
				contactTypeText.setText(R.string.unregistered_contact);
			} else {
				contactName.setText(searchResult.getGroupName());
				if(searchResult.getContactType() == ContactType.PERSONAL) {
					contactTypeImage.setImageResource(R.drawable.ct_personalcontact);
					contactTypeText.setText(R.string.personal_contact);
				} else if(searchResult.getContactType() == ContactType.UNIT) {
					contactTypeImage.setImageResource(R.drawable.ct_unitcontact);
					contactTypeText.setText(R.string.unit_contact);
				}
			}
			
		} else {
			// All three rows are checked even if one is hidden; a hidden row with an unmatched
			// address just turns red unseen.
			TextView partyContactName = (TextView)findViewById(R.id.text_2nd_contact_name);
			TextView partyIpAddress = (TextView)findViewById(R.id.text_2nd_ip_address);
			updateSinglePartyStatus(partyContactName, partyIpAddress, partyInfo);

			partyContactName = (TextView)findViewById(R.id.text_3rd_contact_name);
			partyIpAddress = (TextView)findViewById(R.id.text_3rd_ip_address);
			updateSinglePartyStatus(partyContactName, partyIpAddress, partyInfo);

			partyContactName = (TextView)findViewById(R.id.text_4th_contact_name);
			partyIpAddress = (TextView)findViewById(R.id.text_4th_ip_address);
			updateSinglePartyStatus(partyContactName, partyIpAddress, partyInfo);
		}
	}
	
	/**
	 * Looks up one address on its own, shows the group name or "unknown", and resets both texts to
	 * white, undoing any earlier red from the other overload.
	 */
	private void updateSinglePartyStatus(TextView partyContactName, TextView partyIpAddress,
			String ipAddress) {
		List<String> searchTarget = new ArrayList<String>();
		searchTarget.add(ipAddress);

		SystemState sysState = ((HDVCAssistantApplication) getApplicationContext()).getSysState();

		AddressBookItem searchResult = ((HDVCAssistantApplication) getBaseContext().
				getApplicationContext()).getAddressBook().searchAddressBook(searchTarget,
						sysState.getConferenceInfo().getCallSessionType().equals(CallSessionType.H323));
		
		if(searchResult == null) {
			partyContactName.setText(R.string.unknown);
		} else {
			partyContactName.setText(searchResult.getGroupName());
		}
		
		partyIpAddress.setText(ipAddress);

		partyContactName.setTextColor(Color.WHITE);
		partyIpAddress.setTextColor(Color.WHITE);
	}

	/**
	 * Compares the address already shown in the row with each live address after stripping. A row
	 * whose site is no longer in the call turns red, and every row turns red when partyInfo is
	 * empty.
	 */
	private void updateSinglePartyStatus(TextView partyContactName, TextView partyIpAddress,
			List<Pair<String, String>> partyInfo) {
		String ipAddress = partyIpAddress.getText().toString();
		boolean found = false;
		for(Pair<String, String> pair : partyInfo) {
			if(ipAddress.equals(stripIpAddress(pair.first))) {
				partyContactName.setTextColor(Color.WHITE);
				partyIpAddress.setTextColor(Color.WHITE);
				found = true;
				break;
			}
		}
		
		if(!found) {
			partyContactName.setTextColor(Color.RED);
			partyIpAddress.setTextColor(Color.RED);
		}
	}
	
	private String stripIpAddress(String ipAddress) {
		return ipAddress.replace("sip:", "").trim();
	}
}
