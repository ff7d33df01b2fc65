/*
 * Builds and holds one non-cancelable outgoing-call dialog whose body shows who is being called
 * and whose single neutral button ends the call. The constructor inflates the body and registers a
 * placeholder neutral button. create() builds the AlertDialog once; when it is shown, a listener
 * restyles that button and makes it send an asynchronous disconnection request. updateCallDetails
 * chooses an address book entry for the dialed addresses, preferring a caller-supplied item whose
 * addresses match, and fills the body. isShown turns true on show and false on dismiss, and
 * dismissal also finishes a ManualDialActivity owner.
 */
package com.ixnenor.panasonic.hdvcassistant.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnenor.panasonic.hdvcassistant.BaseActivity;
import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.ManualDialActivity;
import com.ixnenor.panasonic.hdvcassistant.R;
import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CommunicationStateType;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.model.SystemState;

import java.util.List;
import java.util.Map;

public class OutgoingCallDialog extends AlertDialog.Builder {

	/**
	 * Kept so updateCallDetails and showDisconnection can change the body's text and images after
	 * the dialog has been built.
	 */
	private View dialogBody = null;
	/**
	 * Set true by the show listener and false by the dismiss listener, so it follows what is
	 * actually on screen rather than calls to show().
	 */
	private boolean isShown = false;
	
	/**
	 * Built dialog cached by create(), so dismiss() and both listeners act on the same instance.
	 */
	private AlertDialog alertDlg = null;	
	/**
	 * The raw context passed in, kept apart from the themed builder context so the dismiss
	 * listener can test its type and finish it.
	 */
	private Context context = null;
	
	public OutgoingCallDialog(Context context) {
		// The builder gets a Holo dialog themed wrapper, so getContext() in this class is the
		// themed context, not the field below.
		super(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
		
		this.context = context;
		
		// With cancel off, the back key does not close the dialog; it closes only through
		// dismiss().
		setCancelable(false);
		
    	// Set up the basic dialog properties
		setTitle(R.string.title_outgoingcall_dialog);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogBody = inflater.inflate(R.layout.outgoing_call_dialog, null);

        setView(dialogBody);

        // Blank label and empty listener only make the button exist; its look and real click
        // handling are set in the show listener, once the button can be fetched.
        setNeutralButton(" ",

           new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
           }
        );
        
        isShown = false;
	}
	
	@Override
	public AlertDialog create() {

		// Later calls reuse the same dialog, but the show and dismiss listeners below are set
		// again each time, replacing the previous ones.
		if (alertDlg == null) {
			 alertDlg = super.create();
		}		
		
		alertDlg.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {

				alertDlg.getButton(DialogInterface.BUTTON_NEUTRAL).setBackgroundResource(R.drawable.btn_outgoing_end_state);
				alertDlg.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(true);
				
		    	// A View listener set straight on the button replaces AlertDialog's own handling,
		    	// so a tap does not close the dialog; it stays open until dismiss() is called.
		    	alertDlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View outgoingEndBtn) {
						
						// Drop the call
						new AsyncCgi<Map<String,String>>(getContext()) {
							
							@Override
							protected void onPreExecute() {
								
								// Disabling the button stops repeat requests while one is running;
								// the show listener enables it again the next time the dialog is
								// shown.
								outgoingEndBtn.setEnabled(false);
								
								super.onPreExecute();
							}

							@Override
							protected Map<String, String> doInBackground(Void... params) {								
				            	
			            		SystemState sysState = ((HDVCAssistantApplication)OutgoingCallDialog.this.getContext().getApplicationContext()).getSysState();
			            		
			            		// The session id is read from shared system state at tap time;
			            		// Integer.decode reads a "0x" prefix as hex and throws
			            		// NumberFormatException on a non-numeric id.
			            		return getCgiCall().disconnectionRequest(Integer.decode(sysState.getConferenceInfo().getCallSessionType().getCallSessionId()));
							}

							@Override
							protected void onPostExecute(Map<String, String> result) {
								super.onPostExecute(result);
								
								// Only a response whose cmdret is "0" changes anything; a null
								// result, a missing key or any other value leaves the state as it
								// was.
								if (result != null) {
									if (result.containsKey("cmdret")) {
										if (result.get("cmdret").equals("0")) {									
											
											// Marking the conference as NON_COMMUNICATION updates
											// shared state only; this task does not dismiss the
											// dialog itself.
											SystemState sysState = ((HDVCAssistantApplication)OutgoingCallDialog.this.getContext().getApplicationContext()).getSysState();	
											
											// Force the UI to disconnected
											sysState.getConferenceInfo().setCommunicationStateType(CommunicationStateType.NON_COMMUNICATION);
											
										}
									}
								} 
							}
							
						}.execute();
						
					}
				});
				
		    	isShown = true;
			}
		});
		
		alertDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				isShown = false;
				
				// If in manual dial activity, terminate it when the outgoing dialog has been dismissed
				if (context instanceof ManualDialActivity) {		
					((BaseActivity)context).finish();
				}
			}
		});
		
		return alertDlg;
	}
	
	public boolean isShown() {
		return isShown;
	}
	
	/**
	 * Does nothing when create() has not built a dialog yet.
	 */
	public void dismiss() {
		
		if (alertDlg != null) {
			alertDlg.dismiss();
		}
	}
	
	public void showDisconnection() {
		
		// Display "Disconnecting..."
		((TextView)dialogBody.findViewById(R.id.outgoing_call_text)).setText("Disconnecting...");
	}
	
	/**
	 * A null address list changes nothing. The dialed addresses may carry a "sip:" prefix, which
	 * is removed before every comparison and before display.
	 */
	public void updateCallDetails(List<String> siteAddresses, boolean isH323Call, AddressBookItem preferredOutgoingCallItem) {
		
		if (siteAddresses != null) {
			
			AddressBookItem searchResult = null;
			
			if (preferredOutgoingCallItem == null) {
				searchResult = ((HDVCAssistantApplication)getContext().getApplicationContext()).getAddressBook().searchAddressBook(siteAddresses, isH323Call);
			} else {
			    boolean siteAddressMatch = false;
			    
				// Match the site addresses with the preferred outgoing call item
				if (isH323Call == preferredOutgoingCallItem.isH323Call()) {					
					
					if (preferredOutgoingCallItem.isSingleSiteItem()) {				
											
						if (siteAddresses.size() == 1) {
							siteAddressMatch = (preferredOutgoingCallItem.getAddress().equals(siteAddresses.get(0).replace("sip:", "")));
						}
						
					} else {
						// For multi-site items the counts must be equal and each dialed address
						// must appear among the item's sites, in any order.
						if (siteAddresses.size() == preferredOutgoingCallItem.getSiteNames().size()) {
							
							siteAddressMatch = true;
							for (String siteAddress : siteAddresses) {
								boolean isFound = false;
								for (AddressBookItem preferredSites : preferredOutgoingCallItem.getSiteNames()) {
									if (preferredSites.getAddress().equals(siteAddress.replace("sip:", ""))) {
										isFound = true;
										break;
									}
								}
								
								if (!isFound) {
									siteAddressMatch = false;
									break;
								}
							}
						}
					}				
				}
				
				// When the preferred item does not match, the dialog falls back to the address
				// book search, the same as when no preferred item is given.
				if (siteAddressMatch) {
					searchResult = preferredOutgoingCallItem;
				} else {
					
					searchResult = ((HDVCAssistantApplication)getContext().getApplicationContext()).getAddressBook().searchAddressBook(siteAddresses, isH323Call);
				}				
			}
			
			// Display calling...
			((TextView)dialogBody.findViewById(R.id.outgoing_call_text)).setText(R.string.outgoing_call_text_calling);
			
			// With no entry found, the dialed addresses are shown one per line as an unregistered
			// contact.
			if (searchResult == null) {
				// If the call session does not exist in the address book, display the site address(s) as the unregistered name
				String caller = "";
				for (String address : siteAddresses) {
					caller = caller + address.replace("sip:", "") + "\n";
				}
				// Drops the trailing newline; e.g. "sip:a" and "b" give "a\nb".
				caller = caller.substring(0, caller.length() - "\n".length());
				
				((ImageView)dialogBody.findViewById(R.id.contact_type)).setImageResource(R.drawable.incoming_unregistered_contact);
				((TextView)dialogBody.findViewById(R.id.contact_text)).setText(caller);
			} else {
				// Display recipient details in the dialog
				((ImageView)dialogBody.findViewById(R.id.contact_type)).setImageResource(searchResult.getContactType().equals(ContactType.UNIT)?R.drawable.incoming_unit_contact:R.drawable.incoming_personal_contact);
				((TextView)dialogBody.findViewById(R.id.contact_text)).setText(searchResult.getGroupName());
			}
			
		}
	}
}
