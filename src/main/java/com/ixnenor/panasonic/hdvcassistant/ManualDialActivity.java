package com.ixnenor.panasonic.hdvcassistant;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.CallSessionType;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.util.CallAddressValidator;
import com.ixnenor.panasonic.hdvcassistant.view.ContactTypeDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual entry of up to three site addresses in fill order: each field is enabled only once the
 * one before it has text.
 */
public class ManualDialActivity extends BaseActivity 
	implements TextWatcher, View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_dial);
		initView();
	}
	
	protected void initView() {
		// show the call type label in upper case
		((TextView) findViewById(R.id.call_type_label)).setText(getText(R.string.call_type).toString().toUpperCase());
		EditText secondPartyText = (EditText) findViewById(R.id.second_party_txt);
		EditText thirdPartyText = (EditText) findViewById(R.id.third_party_txt);
		EditText fourthPartyText = (EditText) findViewById(R.id.fourth_party_txt);
		secondPartyText.addTextChangedListener(this);
		thirdPartyText.addTextChangedListener(this);
		fourthPartyText.addTextChangedListener(this);
		
		// attach click listeners to the save contacts and start conference buttons
		findViewById(R.id.button_save_contacts).setOnClickListener(this);
		findViewById(R.id.button_start_conference).setOnClickListener(this);
		
		// disable both 3rd and 4th party referral buttons until some text in each party text entry
		findViewById(R.id.site_2_refer_btn).setEnabled(false);
		findViewById(R.id.site_3_refer_btn).setEnabled(false);
		
		// attach listeners to refer buttons for 2nd, 3rd and 4th addresses
		findViewById(R.id.site_1_refer_btn).setOnClickListener(this);
		findViewById(R.id.site_2_refer_btn).setOnClickListener(this);
		findViewById(R.id.site_3_refer_btn).setOnClickListener(this);
				
		Switch callType = (Switch) findViewById(R.id.call_type);
		callType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton callType, boolean isChecked) {
				// modify max length of address field of 2nd party
				InputFilter[] filter = new InputFilter[1];
				// The limit depends on the switch: 76 characters when checked and 189 when
				// unchecked. validateTextFields reads checked as H323 and unchecked as SIP. Only
				// the second party field gets this filter.
				filter[0] = new InputFilter.LengthFilter(isChecked ? CallAddressValidator.H323_CALL_TYPE_MAX_ADDR_LEN
						: CallAddressValidator.SIP_CALL_TYPE_MAX_ADDR_LEN);
				secondPartyText.setFilters(filter);
			}
		});
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// change the enabled status of 2nd, 3rd and 4th party fields based on certain conditions
		EditText secondPartyText = (EditText) findViewById(R.id.second_party_txt);
		EditText thirdPartyText = (EditText) findViewById(R.id.third_party_txt);
		EditText fourthPartyText = (EditText) findViewById(R.id.fourth_party_txt);
		Switch callTypeSwitch = (Switch) findViewById(R.id.call_type);
		
		// enable the 3rd party entry field only when a 2nd party address is given
		thirdPartyText.setEnabled(secondPartyText.getText().length()>0);
		// enable the 3rd party refer button only when a 2nd party address is given
		findViewById(R.id.site_2_refer_btn).setEnabled(secondPartyText.getText().length()>0);
		
		// for the 3rd party address - it shouldn't have any edited/modified text
		// so clear it directly as well as its text changed listener so that no chain of listeners will kick off.
		if (!thirdPartyText.isEnabled()) {
			thirdPartyText.removeTextChangedListener(this);
			thirdPartyText.setText("");
			thirdPartyText.addTextChangedListener(this);
		} else if (thirdPartyText.getText().length() > 0) {
			// a call to more than one party is SIP: reset the call-type switch to SIP
			callTypeSwitch.setChecked(false);
		}
		
		// disable focus of 3rd party text entry if 2nd party is empty, otherwise enable it
		thirdPartyText.setFocusable(secondPartyText.getText().length()>0);
		thirdPartyText.setFocusableInTouchMode(secondPartyText.getText().length()>0);
		
		// disable call-type switching if we already have a 3rd party available
		callTypeSwitch.setEnabled(thirdPartyText.getText().length() == 0);
		
		// enable the 4th party entry field only when a 3rd party address is given
		fourthPartyText.setEnabled(thirdPartyText.getText().length()>0);
		
		// enable the 4th party refer button only when a 3rd party address is given
		findViewById(R.id.site_3_refer_btn).setEnabled(thirdPartyText.getText().length()>0);

		// for the 4th party address - it shouldn't have any edited/modified text
		// so clear it directly as well as its text changed listener so that no chain of listeners will kick off.
		if (!fourthPartyText.isEnabled()) {
			fourthPartyText.removeTextChangedListener(this);
			fourthPartyText.setText("");
			fourthPartyText.addTextChangedListener(this);
		}
		
		// disable focus of 4th party text entry if 3rd party is empty, otherwise enable it
		fourthPartyText.setFocusable(thirdPartyText.getText().length()>0);
		fourthPartyText.setFocusableInTouchMode(thirdPartyText.getText().length()>0);
		
		boolean atLeastASingleAddress = false;
		// Only the 2nd party decides this, and the cascade guarantees that later fields are empty
		// whenever it is empty.
		atLeastASingleAddress = (secondPartyText.getText().length() > 0);
		// disable Start Call & Save Contacts buttons unless we have at least a single address
		findViewById(R.id.button_save_contacts).setEnabled(atLeastASingleAddress);
		findViewById(R.id.button_start_conference).setEnabled(atLeastASingleAddress);			
	}
	
	@Override
	public void onClick(final View button) {

		// launch address book activity in selection mode
		final Intent selectionIntent = new Intent(this, AddressBookActivity.class).
				putExtra("ADDRESS_BOOK_MODE", "ADDRESS_BOOK_SELECTION_MODE");
		
		// retrieve parties text without their formatting
		String secondParty = ((EditText) findViewById(R.id.second_party_txt)).getText().toString();
		String thirdParty = ((EditText) findViewById(R.id.third_party_txt)).getText().toString();
		String fourthParty = ((EditText) findViewById(R.id.fourth_party_txt)).getText().toString();
		
		// Non-empty addresses are collected in field order; because the fields fill in order, this
		// list has no gaps.
		final List<String> siteAddresses = new ArrayList<String>();
		if (secondParty.length() != 0) {
			siteAddresses.add(secondParty);
		}
		if (thirdParty.length() != 0) {
			siteAddresses.add(thirdParty);
		}
		if (fourthParty.length() != 0) {
			siteAddresses.add(fourthParty);
		}

		switch (button.getId()) {
		case R.id.site_1_refer_btn: 
			// launch address book activity and wait for a result to return			
			startActivityForResult(selectionIntent, 1);
			break;
		case R.id.site_2_refer_btn:
			// launch address book activity and wait for a result to return			
			startActivityForResult(selectionIntent, 2);
			break;
		case R.id.site_3_refer_btn:
			// launch address book activity and wait for a result to return			
			startActivityForResult(selectionIntent, 3);
			break;
		case R.id.button_save_contacts:
			// make sure we've got valid addresses
			if (validateTextFields()) {
				final AddressBookItem newAddressBookItem = AddressBook.createNewEntryFromSiteAddress(siteAddresses, 
						((Switch) findViewById(R.id.call_type)).isChecked());
				
				// launch the edit/add screen with the following information to store:
				//   - new address book item data
				//   - indicate as write
				final Intent intent = new Intent(this, AddressBookEditAddContactActivity.class);
				intent.putExtra("INTENT_ACTIVITY_EDITADD_MODE", "INTENT_ACTIVITY_ADD_MODE");
				ContactTypeDialog contactTypeDlg = new ContactTypeDialog(this) {
					@Override
					public void onUnitContactSelected() {
						// before launching edit/add screen make sure we can add a single contact or a group
						// of items of a specific number. Don't launch edit/add screen for group contacts if the 
						// total number of group contacts would exceed the limit.
						// same for single items of course
						int amountOfUnitContactsAlreadyStored = ((HDVCAssistantApplication) ManualDialActivity.this.getApplication()).getAddressBook().
								getAllByContactType(ContactType.UNIT).size();
						// A multi-site item counts as its site names plus one, for example 3 names
						// gives 4 entries toward the limit; the limit is 300 for unit contacts and
						// 100 for personal contacts.
						int amountOfUnitContactsToAdd = newAddressBookItem.isSingleSiteItem() ? 1 : (newAddressBookItem.getSiteNames().size()+1);
						
						if ((amountOfUnitContactsAlreadyStored+amountOfUnitContactsToAdd) > AddressBook.MAX_UNIT_CONTACTS) {
							Toast.makeText(ManualDialActivity.this, R.string.message_exceeded_contacts_limit,
									Toast.LENGTH_SHORT).show();
						} else {
							newAddressBookItem.setContactType(ContactType.UNIT);
							intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", newAddressBookItem);
							ManualDialActivity.this.startActivity(intent);							
						}
					}

					@Override
					public void onPersonalContactSelected() {
						// before launching edit/add screen make sure we can add a single contact or a group
						// of items of a specific number. Don't launch edit/add screen for group contacts if the 
						// total number of group contacts would exceed the limit.
						// same for single items of course
						int amountOfPersonalContactsAlreadyStored = ((HDVCAssistantApplication) ManualDialActivity.this.getApplication()).getAddressBook().
								getAllByContactType(ContactType.PERSONAL).size();
						int amountOfPersonalContactsToAdd = newAddressBookItem.isSingleSiteItem() ? 1 : (newAddressBookItem.getSiteNames().size()+1);
						
						if ((amountOfPersonalContactsAlreadyStored+amountOfPersonalContactsToAdd) > AddressBook.MAX_PERSONAL_CONTACTS) {
							Toast.makeText(ManualDialActivity.this, R.string.message_exceeded_contacts_limit,
									Toast.LENGTH_SHORT).show();
						} else {
							newAddressBookItem.setContactType(ContactType.PERSONAL);
							intent.putExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA", newAddressBookItem);
							ManualDialActivity.this.startActivity(intent);							
						}
					} 
				};
				contactTypeDlg.show();
			}
			break;
		case R.id.button_start_conference:
			// make sure we've got valid addresses
			if (validateTextFields()) {
				makeCall(siteAddresses, ((Switch) findViewById(R.id.call_type)).isChecked(), null);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The address book returns its selection with RESULT_CANCELED, so that code together with
		// non-null data is treated as a pick, and any other result is ignored.
		if (resultCode == RESULT_CANCELED && data != null) {
			AddressBookItem addressBookItemSelected = data.getParcelableExtra("INTENT_PARAM_ADDRESS_BOOK_EDITADD_ACTIVITY_DATA");
			// if user selected a multi-site contact then return an error as this is
			// manual dialing for single sites only.
			// If a site address was selected from the contacts then replace the appropriate
			// field based on the request code
			if (addressBookItemSelected.isSingleSiteItem()) {
				int textId = 0;
				// A request code other than 1, 2 or 3 leaves textId at 0.
				switch (requestCode) {
				case 1:
					textId = R.id.second_party_txt;
					break;
				case 2:
					textId = R.id.third_party_txt;
					break;
				case 3:
					textId = R.id.fourth_party_txt;
					break;
				}
				((EditText) findViewById(textId)).setText(addressBookItemSelected.getAddress());
				((EditText) findViewById(textId)).setTag(addressBookItemSelected);
			} else {
				// show only single site contacts allowed message
				Toast.makeText(this, R.string.message_only_single_site_contact_allowed,
						Toast.LENGTH_SHORT).show();				
			}
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
	private boolean validateTextFields() {
		boolean valid = false;
		
		CallSessionType callSessionType = ((Switch) findViewById(R.id.call_type)).isChecked() ?
				CallSessionType.H323 : CallSessionType.SIP;
		
		// retrieve parties text without their formatting
		String secondParty = ((EditText) findViewById(R.id.second_party_txt)).getText().toString();
		String thirdParty = ((EditText) findViewById(R.id.third_party_txt)).getText().toString();
		String fourthParty = ((EditText) findViewById(R.id.fourth_party_txt)).getText().toString();
		
		// The 2nd party is always validated, while the 3rd and 4th are checked only when they are
		// non-empty. Only the first invalid field is reported.
		if (!CallAddressValidator.validate(callSessionType, secondParty)) {
			Toast.makeText(this, R.string.message_invalid_second_party_address,
					Toast.LENGTH_SHORT).show();
			valid = false;
		} else if (thirdParty.length() > 0 && !CallAddressValidator.validate(callSessionType, thirdParty)) {
			Toast.makeText(this, R.string.message_invalid_third_party_address,
					Toast.LENGTH_SHORT).show();
			valid = false;
		} else if (fourthParty.length() > 0 && !CallAddressValidator.validate(callSessionType, fourthParty)) {
			Toast.makeText(this, R.string.message_invalid_fourth_party_address,
					Toast.LENGTH_SHORT).show();
			valid = false;
		} else {
			valid = true;
		}		
		
		return valid;
	}
}
