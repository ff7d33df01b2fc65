/*
 * Shows a single speed-dial (one touch key) entry in a non-focusable, undimmed, untitled dialog
 * and places a call to it. updateSpeedDialDetails reads the entry from the application's
 * speed-dial array, fills in the name, call type and up to three site rows, and stores the entry
 * as the call button's tag. The call button's listener dismisses the dialog, builds the address
 * list from that tag and hands it to the owner activity's makeCall. The owner activity must be a
 * MainActivity to load the entries and a BaseActivity to place the call.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.BaseActivity;
import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.MainActivity;
import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;

import java.util.ArrayList;
import java.util.List;

public class SpeedDialDialog extends Dialog {

	/**
	 * One-based number of the entry last shown; stays 0 until the first update.
	 */
	private int currentSpeedDial = 0;
	/**
	 * Re-read from the address book on every update, so later changes to the speed dials show up.
	 */
	private AddressBookItem[] speedDialDetails = null;
	
	public SpeedDialDialog(Context context) {
		super(context, android.R.style.Theme_Holo_Dialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog takes no key focus and, under this flag, touches outside it reach the window
		// behind; clearing the dim flag leaves that window undarkened.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		setContentView(R.layout.speed_dial_dialog);
		((ImageButton)findViewById(R.id.speed_dial_call_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The dialog is closed before the call is made, so it is gone whether or not a
				// call follows.
				dismiss();
				
				// The tag is set by updateSpeedDialDetails; if no update has run it is null, and a
				// tap only dismisses.
				AddressBookItem currentAddressItem = (AddressBookItem)v.getTag();
				
				if (currentAddressItem != null) {
					
					List<String> siteAddresses = new ArrayList<String>();
					// A single-site entry dials its own address; a multi-site entry dials each
					// site's address in list order. The entry itself goes along as the preferred
					// item.
					if (currentAddressItem.isSingleSiteItem()) {
						siteAddresses.add(currentAddressItem.getAddress());
					} else {
						for (AddressBookItem siteRef : currentAddressItem.getSiteNames()) {
							siteAddresses.add(siteRef.getAddress());
						}
					}
					
		        	((BaseActivity)getOwnerActivity()).makeCall(siteAddresses, currentAddressItem.isH323Call(), currentAddressItem);
				}
            	
			}
		});
        // Needs the owner activity set to a MainActivity before the dialog is created.
        speedDialDetails = ((HDVCAssistantApplication)((MainActivity)getOwnerActivity()).getApplication()).getAddressBook().getAddressBookSpeedDials();			

		super.onCreate(savedInstanceState);
	}
	
	public void updateSpeedDialDetails(int speedDialNum) {

		currentSpeedDial = speedDialNum;
		speedDialDetails = ((HDVCAssistantApplication)((MainActivity)getOwnerActivity()).getApplication()).getAddressBook().getAddressBookSpeedDials();
        	        
		// speedDialNum is one-based: key 3 reads index 2, and 0 or a number past the array's end
		// throws.
		AddressBookItem speedDialDetail =  speedDialDetails[speedDialNum-1];
        
        ((ImageView)findViewById(R.id.contact_type)).setImageResource(speedDialDetail.getContactType().equals(ContactType.UNIT)?R.drawable.ct_unitcontact:R.drawable.ct_personalcontact);
        ((TextView)findViewById(R.id.GroupName)).setText(speedDialDetail.getGroupName());
        ((TextView)findViewById(R.id.Title)).setText("One Touch Key " + speedDialNum);

        ((TextView)findViewById(R.id.CallType)).setText(getContext().getText(R.string.call_type) + " : " + ((speedDialDetail.isH323Call())?"H.323":"SIP"));

        ((TextView)findViewById(R.id.Site1Name)).setText("");
        ((TextView)findViewById(R.id.Site1Address)).setText("");        
        ((TextView)findViewById(R.id.Site2Name)).setText("");
        ((TextView)findViewById(R.id.Site2Address)).setText("");
        ((TextView)findViewById(R.id.Site3Name)).setText("");
        ((TextView)findViewById(R.id.Site3Address)).setText("");		

        List<AddressBookItem> siteNames = speedDialDetail.getSiteNames();
        
        // Ties the call button to this exact entry, which is what its click listener dials.
        findViewById(R.id.speed_dial_call_button).setTag(speedDialDetail);
        
        // A single-site entry fills only the first row, with its group name and own address, and
        // hides both extra site layouts.
        if (speedDialDetail.isSingleSiteItem()) {
        	
            ((TextView)findViewById(R.id.Site1Name)).setText(speedDialDetail.getGroupName());
            ((TextView)findViewById(R.id.Site1Address)).setText(speedDialDetail.getAddress());
			
            findViewById(R.id.layout_speed_dial_3rd_party).setVisibility(View.GONE);
            findViewById(R.id.layout_speed_dial_4th_party).setVisibility(View.GONE);
			
        } else {
		
	        ((TextView)findViewById(R.id.Site1Name)).setText(siteNames.get(0).getGroupName());
	        ((TextView)findViewById(R.id.Site1Address)).setText(siteNames.get(0).getAddress());
					
			// Display 2nd Party Site
	        if (siteNames.size() >= 2) {
	            ((TextView)findViewById(R.id.Site2Name)).setText(siteNames.get(1).getGroupName());
	            ((TextView)findViewById(R.id.Site2Address)).setText(siteNames.get(1).getAddress());
	            
	            // The 3rd-party layout is shown only when a second site exists, and the 4th-party
	            // layout only when there are exactly three; e.g. two sites show the first and hide
	            // the second.
	            findViewById(R.id.layout_speed_dial_3rd_party).setVisibility(View.VISIBLE);
	        } else {
	            findViewById(R.id.layout_speed_dial_3rd_party).setVisibility(View.GONE);
	        }
	        
			// Display 3rd Party Site
	        if (siteNames.size() == 3) {
	            ((TextView)findViewById(R.id.Site3Name)).setText(siteNames.get(2).getGroupName());
	            ((TextView)findViewById(R.id.Site3Address)).setText(siteNames.get(2).getAddress());
	            
	            findViewById(R.id.layout_speed_dial_4th_party).setVisibility(View.VISIBLE);
	        } else {
	            findViewById(R.id.layout_speed_dial_4th_party).setVisibility(View.GONE);
	        }
        
        }
	}
	
	/**
	 * Returns the number passed to the last updateSpeedDialDetails call.
	 */
	public int getCurrentSpeedDialNum() {
		return currentSpeedDial;
	}
}
