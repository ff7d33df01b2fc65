/*
 * Shows one contact passed in the intent, lets the user edit, call or delete it, and keeps the
 * view in step with the shared address book. onCreate takes the item from the intent and fills the
 * views through initView, which closes the screen if the item is null. onResume looks the item up
 * again by id and type so edits made elsewhere show. Deletion goes through a confirmation dialog
 * whose yes button calls onYesClicked. Personal contacts are removed from the database table and
 * the address book at once. Unit contacts are removed from the contacts model and uploaded over
 * CGI in the background, and are dropped from the address book only after success is reported.
 */
package com.ixnenor.panasonic.hdvcassistant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.cgi.AsyncCgi;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.view.DialogUtils;
import com.ixnenor.panasonic.hdvcassistant.view.IDialogHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddressBookDetailActivity extends BaseActivity implements IDialogHandler{
	
	/**
	 * The application's shared address book, fetched in onCreate and used for lookups, removal and
	 * speed-dial bookkeeping.
	 */
	private AddressBook addressBook = null;
	/**
	 * Starts as the intent's copy and is replaced in onResume by the address book's entry; null
	 * means the contact cannot be shown.
	 */
	private AddressBookItem currentSelectedAddressBookItem = null;
	
	public static final String INTENT_ADDRESS_DETAIL_ACTIVITY_PARAM = "INTENT_ADDRESS_DETAIL_ACTIVITY_PARAM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		addressBook = ((HDVCAssistantApplication) getApplication()).getAddressBook();
		setContentView(R.layout.activity_address_book_detail);
		// A missing extra yields null, which initView handles with a toast and finish.
		currentSelectedAddressBookItem = getIntent().getParcelableExtra(INTENT_ADDRESS_DETAIL_ACTIVITY_PARAM);
		initView();
		
		findViewById(R.id.button_detail_edit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				// Passes the current item; when this screen returns, onResume reloads it from the
				// address book.
				Intent intent = new Intent(AddressBookDetailActivity.this, AddressBookEditAddContactActivity.class);
				intent.putExtra("INTENT_ACTIVITY_EDITADD_MODE", "INTENT_ACTIVITY_EDIT_MODE");
				intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", currentSelectedAddressBookItem);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.button_detail_call).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				// Same address rule as the list screen: the item's own address for a single-site
				// item, otherwise one address per site in order.
				if (currentSelectedAddressBookItem != null) {
					List<String> callItem = new ArrayList<String>();
					if (currentSelectedAddressBookItem.isSingleSiteItem()) {
						callItem.add(currentSelectedAddressBookItem.getAddress());
					} else {
						for(AddressBookItem siteRef: currentSelectedAddressBookItem.getSiteNames()) {
							callItem.add(siteRef.getAddress());
						}
					}
					makeCall(callItem, currentSelectedAddressBookItem.isH323Call(), currentSelectedAddressBookItem);
				}
			}
		});
		
		findViewById(R.id.button_detail_delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View btn) {
				// The null tag marks this dialog as the delete confirmation; onYesClicked acts
				// only on a null tag.
				DialogUtils.showConfirmationDialog(
						AddressBookDetailActivity.this, 
						AddressBookDetailActivity.this,
						getResources().getText(R.string.title_deletecontact_dialog), 
						getResources().getText(R.string.message_deletecontact_dialog), 
						null);
			}
		});
		
		super.onCreate(savedInstanceState);
	}

	protected void initView() {
		// The call type label reads H.323 or SIP from isH323Call only for single-site items;
		// multi-site items always read SIP.
		if (currentSelectedAddressBookItem != null) {
			((ImageView) findViewById(R.id.contact_type_pict)).setImageResource(currentSelectedAddressBookItem.getContactType() == ContactType.UNIT ? R.drawable.ct_unitcontact : R.drawable.ct_personalcontact);
			((TextView) findViewById(R.id.group_name)).setText(currentSelectedAddressBookItem.getGroupName());
			((TextView) findViewById(R.id.speed_dial)).setText(getResources().getString(R.string.speed_dial_with_colon) + currentSelectedAddressBookItem.getSpeedDial());
			((TextView) findViewById(R.id.call_type)).setText(getText(R.string.call_type) + ": " + (currentSelectedAddressBookItem.isSingleSiteItem() ? (currentSelectedAddressBookItem.isH323Call() ? "H.323" : "SIP") : "SIP"));
			
			List<AddressBookItem> siteNames = currentSelectedAddressBookItem.getSiteNames();
			// A single-site item shows its own group name and address in row 1 and hides every
			// view of rows 2 and 3.
			if (currentSelectedAddressBookItem.isSingleSiteItem()) {
				//only no 1 entry
				((TextView) findViewById(R.id.site_1_name)).setText(currentSelectedAddressBookItem.getGroupName());
				((TextView) findViewById(R.id.site_1_address)).setText(currentSelectedAddressBookItem.getAddress());
				findViewById(R.id.site_2_separator).setVisibility(View.GONE);
				findViewById(R.id.site_2_indicator).setVisibility(View.GONE);
				findViewById(R.id.site_2_group_indicator).setVisibility(View.GONE);
				findViewById(R.id.site_2_address_indicator).setVisibility(View.GONE);
				findViewById(R.id.site_2_name).setVisibility(View.GONE);
				findViewById(R.id.site_2_address).setVisibility(View.GONE);
				findViewById(R.id.site_3_separator).setVisibility(View.GONE);
				findViewById(R.id.site_3_indicator).setVisibility(View.GONE);
				findViewById(R.id.site_3_group_indicator).setVisibility(View.GONE);
				findViewById(R.id.site_3_address_indicator).setVisibility(View.GONE);
				findViewById(R.id.site_3_name).setVisibility(View.GONE);
				findViewById(R.id.site_3_address).setVisibility(View.GONE);
			} else {
				// Multi-site items fill one row per site: with 2 sites row 3 is hidden, with 3
				// every row shows, and any other count sets no site text or visibility.
				if (siteNames.size() == 2) {
					//there's a secondary site
					((TextView) findViewById(R.id.site_1_name)).setText(siteNames.get(0).getGroupName());
					((TextView) findViewById(R.id.site_1_address)).setText(siteNames.get(0).getAddress());
					((TextView) findViewById(R.id.site_2_name)).setText(siteNames.get(1).getGroupName());
					((TextView) findViewById(R.id.site_2_address)).setText(siteNames.get(1).getAddress());
					findViewById(R.id.site_2_separator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_group_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_address_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_name).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_address).setVisibility(View.VISIBLE);
					findViewById(R.id.site_3_separator).setVisibility(View.GONE);
					findViewById(R.id.site_3_indicator).setVisibility(View.GONE);
					findViewById(R.id.site_3_group_indicator).setVisibility(View.GONE);
					findViewById(R.id.site_3_address_indicator).setVisibility(View.GONE);
					findViewById(R.id.site_3_name).setVisibility(View.GONE);
					findViewById(R.id.site_3_address).setVisibility(View.GONE);
				} else if (siteNames.size() == 3) {
					((TextView) findViewById(R.id.site_1_name)).setText(siteNames.get(0).getGroupName());
					((TextView) findViewById(R.id.site_1_address)).setText(siteNames.get(0).getAddress());
					((TextView) findViewById(R.id.site_2_name)).setText(siteNames.get(1).getGroupName());
					((TextView) findViewById(R.id.site_2_address)).setText(siteNames.get(1).getAddress());
					((TextView) findViewById(R.id.site_3_name)).setText(siteNames.get(2).getGroupName());
					((TextView) findViewById(R.id.site_3_address)).setText(siteNames.get(2).getAddress());
					findViewById(R.id.site_2_separator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_group_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_address_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_name).setVisibility(View.VISIBLE);
					findViewById(R.id.site_2_address).setVisibility(View.VISIBLE);
					findViewById(R.id.site_3_separator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_3_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_3_group_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_3_address_indicator).setVisibility(View.VISIBLE);
					findViewById(R.id.site_3_name).setVisibility(View.VISIBLE);
					findViewById(R.id.site_3_address).setVisibility(View.VISIBLE);
				}
			}
		} else {
			// With no item there is nothing to show, so the screen reports bad contact info and
			// closes.
			Toast.makeText(this, R.string.message_bad_contact_info, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onYesClicked(Dialog dlg, Object tag) {
		if (tag == null) {
			if (currentSelectedAddressBookItem != null) {
				// Contacts the address book reports as not removable are kept, and only a toast is
				// shown.
				if (!addressBook.isRemovable(currentSelectedAddressBookItem)) {
					Toast.makeText(this, R.string.message_contact_cant_be_deleted, Toast.LENGTH_SHORT).show();
				} else {
					// Personal contacts live in the local database table, so the table row is
					// deleted, the speed dial released and the address book entry removed, all
					// before the screen closes.
					if (currentSelectedAddressBookItem.getContactType().equals(ContactType.PERSONAL)) {
						((HDVCAssistantApplication) getApplication()).getPersonalContactsDBTable().deleteContact(currentSelectedAddressBookItem);
						addressBook.setSpeedDialUsed(currentSelectedAddressBookItem.getContactType(), currentSelectedAddressBookItem.getSpeedDial(), false);
						addressBook.removeByContactIdAndType(currentSelectedAddressBookItem.getContactId(), currentSelectedAddressBookItem.getContactType());
						Toast.makeText(this, R.string.message_contact_deleted, Toast.LENGTH_SHORT).show();
						finish();
					} else {
						((HDVCAssistantApplication) getApplication()).getContacts().removeAddressBookItem(currentSelectedAddressBookItem);
						// The contacts model loses the item before the upload and is serialized
						// with toString into a final local, which the anonymous task needs in
						// order to capture it.
						final String addressBookXmlData = ((HDVCAssistantApplication) getApplication()).getContacts().toString();
						//Any UNIT CONTACT ADD/EDIT will be directly applied to the cgi
						//And for personal contact, it will be applied to it's Database table
						new AsyncCgi<Map<String, String>>(this) {

							@Override
							protected Map<String, String> doInBackground(Void... arg0) {
								// Runs in the background task, uploads the whole serialized
								// address book and returns the response map.
								return getCgiCall().uploadAddressBook(addressBookXmlData);
							}

							@Override
							protected void onPostExecute(
									Map<String, String> result) {
								super.onPostExecute(result);
								// Success needs both httpstatus "200" and cgiret "0"; only then is
								// the speed dial released and the entry removed, so a failed
								// upload leaves the address book unchanged.
								if ((result != null) && result.get("httpstatus").equals("200") && result.get("cgiret").equals("0")) {
									Toast.makeText(AddressBookDetailActivity.this, R.string.message_contact_deleted, Toast.LENGTH_SHORT).show();
									addressBook.setSpeedDialUsed(currentSelectedAddressBookItem.getContactType(), currentSelectedAddressBookItem.getSpeedDial(), false);
									addressBook.removeByContactIdAndType(currentSelectedAddressBookItem.getContactId(), currentSelectedAddressBookItem.getContactType());
									finish();
								} else {
									// On failure the contacts model already lacks the item, so one
									// contacts acquisition run is started and speed-dial
									// availability is resynced.
									Toast.makeText(AddressBookDetailActivity.this, R.string.message_failed_to_update_address_book, Toast.LENGTH_SHORT).show();
									// Refresh Address Book
									((HDVCAssistantApplication) getApplication()).runContactsAcquisitionUpdaterOnce();
									addressBook.syncSpeedDialAvailability();
								}
							}
						}.execute();
					}
				}
			}
		} else {
			// A non-null tag belongs to a dialog this screen does not handle, so the base class
			// deals with it.
			super.onYesClicked(dlg, tag);
		}
	}

	@Override
	public void onNoClicked(Dialog dlg, Object tag) {
		super.onNoClicked(dlg, tag);
	}

	@Override
	protected void onResume() {
		if (currentSelectedAddressBookItem != null) {
			// Reloading by contact id and type picks up edits saved from the edit screen; if the
			// lookup yields null, initView shows the toast and closes.
			currentSelectedAddressBookItem = addressBook.findByContactIdAndType(currentSelectedAddressBookItem.getContactId(), currentSelectedAddressBookItem.getContactType());
			initView();
		}
		super.onResume();
	}

}
