/*
 * Lists the sites of the current conference, plus the local site, and opens camera control for the
 * one tapped. The constructor reads party entries from the shared SystemState and strips any
 * "sip:" prefix. It names each party from an address book item, either the one passed in or one
 * found by searching the address book with every party address; unmatched parties keep their
 * address as their name. Remote sites are numbered from 1 in party order, and the local site gets
 * index 0 at the end. SiteAdapter draws the rows and starts CameraControlActivity from a touch
 * listener, passing the index, name and preferred item.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.CameraControlActivity;
import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;

import java.util.ArrayList;
import java.util.List;

public class CameraSiteSelectionDialog extends AlertDialog.Builder {
	private AlertDialog alertDlg = null;
	/**
	 * Passed on unchanged to CameraControlActivity. When it is non-null, it also replaces the
	 * address book search.
	 */
	private AddressBookItem prefferedAddressbookItem = null;
	
	public CameraSiteSelectionDialog(Context context, AddressBookItem prefferedAddressbookItem) {
		super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		
		this.prefferedAddressbookItem = prefferedAddressbookItem;
		
		setCancelable(false);
		
		setTitle(R.string.title_site_selection_dialog);

		setNeutralButton(android.R.string.cancel,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		final HDVCAssistantApplication app = (HDVCAssistantApplication)getContext().getApplicationContext();
		final SystemState sysState = app.getSysState();
		
		List<Pair<String, String>> partyInfoList = sysState.getConferenceInfo().getPartyInfo();
		
		AddressBookItem addressBookItem = null;
		
		if (prefferedAddressbookItem == null) {
			List<String> ipAddressList = new ArrayList<String> ();
			
			// Prepare a list of party IP addresses to find the conference name from the address book
			for (Pair<String, String> pair : partyInfoList) {
				ipAddressList.add(pair.first.replace("sip:", "").trim());
			}
			
			// Search for party IP addresses in the address book
			addressBookItem = app.getAddressBook().searchAddressBook(ipAddressList,
				sysState.getConferenceInfo().getCallSessionType().equals(CallSessionType.H323));
		} else {
			addressBookItem = prefferedAddressbookItem;
		}
		
		int siteNo = 1; // Index of the next remote site
		
		List<Pair<Integer, String>> siteList = new ArrayList<Pair<Integer, String>> ();
		
		for (Pair<String, String> pair : partyInfoList) {
			String ipAddress = pair.first.replace("sip:", "").trim();
			
			boolean found = false;
			
			// A single-site item is matched against its own address. Otherwise only its site
			// entries are checked, and the first site with an equal address names the party.
			if (addressBookItem != null) {
				// Found a match in address book therefore
				// check the item itself first, then its sites
				if (addressBookItem.isSingleSiteItem() && ipAddress.equals(addressBookItem.getAddress())) {
					// Single site item
					siteList.add(new Pair<Integer, String>(siteNo++, addressBookItem.getGroupName()));
					found = true;
				} else {
					// Search the item's sites
					List<AddressBookItem> addressBookItemList = addressBookItem.getSiteNames();
					
					for (AddressBookItem item : addressBookItemList) {
						if (item.getAddress().equals(ipAddress)) {
							siteList.add(new Pair<Integer, String>(siteNo++, item.getGroupName()));
							found = true;
							break;
						}
					}
				}
			}

			// Resort to adding the party IP address
			// if no match could be found in the address book
			if (!found) {
				// Example: parties "sip:A" and "B", where only A matches a site named Room, give
				// (1, Room), (2, B), then (0, local site).
				siteList.add(new Pair<Integer, String>(siteNo++, ipAddress));
			}
		}
		
		// Local site
		siteList.add(new Pair<Integer, String>(0, getContext().getString(R.string.local_site_dialog_item)));
		
		SiteAdapter adapter = new SiteAdapter(getContext(), R.layout.site_selection_dialog_item, siteList);
		// No click listener is given, because selection is handled by the touch listener in
		// SiteAdapter.getView.
		setAdapter(adapter, null);
	}
	
	@Override
	public AlertDialog create() {
		// Cached so the row touch listener can dismiss the dialog that is showing. show() goes
		// through create(), so alertDlg is set before any row can be touched.
		if (alertDlg == null) {
			alertDlg = super.create();
		}
		
		return alertDlg;
	}
	
	class SiteAdapter extends ArrayAdapter<Pair<Integer, String>> {
		/**
		 * getCount and getView read this list rather than ArrayAdapter's own storage, which stays
		 * empty.
		 */
		List<Pair<Integer, String>> siteList;
		
		public SiteAdapter (Context context, int textViewResourceId, List<Pair<Integer, String>> siteList) {
			super(context, textViewResourceId);
			this.siteList = siteList;
		}
		
		@Override
		public int getCount() {
			return siteList.size();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater =
				(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View vw = inflater.inflate(R.layout.site_selection_dialog_item, parent, false);
			
			final Pair<Integer, String> siteItem = siteList.get(position);
			
			TextView txtVw = (TextView)vw.findViewById(R.id.SiteName);
			txtVw.setText(siteItem.second);
			
			SystemState sysState = ((HDVCAssistantApplication)getContext().getApplicationContext()).getSysState();
			// The local site row, index 0 with the local site text, is disabled when the camera is
			// flagged non-compatible. A disabled view does not pass touches to its
			// OnTouchListener, so that row can't be selected.
			vw.setEnabled(!(siteItem.first == 0
				&& siteItem.second.equals(getContext().getString(R.string.local_site_dialog_item))
				&& sysState.getCameraState().isNonCompatibleCamera()));
			
			vw.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View vw, MotionEvent evt) {
					// The row highlights on down and clears on any other action. Only an up opens
					// camera control, and returning true consumes every event so the row never
					// gets a click.
					if (evt.getAction() == MotionEvent.ACTION_UP) {
						vw.setBackgroundResource(android.R.color.transparent);
						
						// Run camera control on selected site
						Intent intent = new Intent(getContext(), CameraControlActivity.class);
						intent
							.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
							.putExtra("INTENT_SITE_INDEX_PARAM", siteItem.first.intValue())
							.putExtra("INTENT_SITE_NAME_PARAM", siteItem.second)
							.putExtra("PREFERRED_ADDRESSBOOK_ITEM", prefferedAddressbookItem);
						getContext().startActivity(intent);
						
						alertDlg.dismiss();
					} else if (evt.getAction() == MotionEvent.ACTION_DOWN) {
						vw.setBackgroundResource(android.R.color.holo_blue_light);
					} else {
						vw.setBackgroundResource(android.R.color.transparent);
					}
					
					return true;
				}
			});
			
			return vw;
		}
	}
}
