package com.ixnenor.panasonic.hdvcassistant.controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.ixnenor.panasonic.hdvcassistant.AddressBookActivity;
import com.ixnenor.panasonic.hdvcassistant.BaseActivity;
import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.MainActivity;
import com.ixnenor.panasonic.hdvcassistant.cgi.CgiCall;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;
import com.ixnenor.panasonic.hdvcassistant.xml.ContactsXml;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps the unit's address book in the app up to date: each pass downloads it, replaces the unit
 * contacts of the address book with it and refreshes the screen in front.
 */
public class ContactsAcquisitionUpdaterTask extends RecurrentUpdaterTask {

	private final HDVCAssistantApplication app;

	public ContactsAcquisitionUpdaterTask(HDVCAssistantApplication app) {
		this.app = app;
	}

	@Override
	public void run() {
		try {
			CgiCall cgi = app.getCgiCall();
			final ContactsXml contacts = app.getContacts();
			// No open session: this pass does nothing.
			if (cgi == null || contacts == null) {
				return;
			}
			Pair<Integer, String> result = cgi.downloadAddressBook();
			// Each pass loads the book afresh, so local changes that the unit refused are undone.
			if (result == null || result.first != HttpURLConnection.HTTP_OK) {
				return;
			}
			// Parsing runs on the timer thread. Only the swap of the lists goes to the UI thread.
			final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(result.second.getBytes("UTF-8")));
			// The address book's lists are used by the screens, so they change on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					contacts.updateDocument(document);
					List<AddressBookItem> unitContacts = contacts.getAddressListItems();
					AddressBook addressBook = app.getAddressBook();
					// The old unit contacts are cleared first so a pass does not add them twice.
					// Contacts of other types are kept.
					addressBook.clearAllByContactType(ContactType.UNIT);
					addressBook.getAllAddresses().addAll(unitContacts);
					// Speed dials are checked again against the new list.
					addressBook.syncSpeedDialAvailability();
					// Only an address book or main screen in front is refreshed. Other screens, or
					// none, get nothing.
					BaseActivity front = app.getCurrentActivity();
					if (front instanceof AddressBookActivity) {
						((AddressBookActivity) front).refresh();
					} else if (front instanceof MainActivity) {
						((MainActivity) front).refreshSpeedDialsMenu();
					}
				}
			});
		} catch (Exception e) {
			// One bad download must not end the updates.
			Log.e(getClass().getSimpleName(), "Address book update failed: " + e);
		}
	}
}
