/*
 * Stores and loads personal address book entries in the personal_contact table. An entry is either
 * a single site with its own address, or a multi-site entry whose three site reference columns
 * hold the _id of other rows in the same table, with -1 marking an unused slot. writeContact first
 * inserts any sites not yet stored so their new ids can go into the parent row, then inserts or
 * updates the parent. readAllContacts reverses this: it loads every personal row, sorts a copy by
 * id and resolves each row's references by binary search into lists of site items. Every method
 * first checks the shared database handle for null and closed state and logs the problem; the ones
 * with results then return null, false or -1.
 */
package com.ixnenor.panasonic.hdvcassistant.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class PersonalContactDBTable {
	
	// TABLE NAME
	public static final String TABLE_NAME 				= "personal_contact";
	// TABLE FIELDS
	public static final String FIELD_NAME_ID 			= "_id";
	public static final String FIELD_NAME_CONTACT_TYPE  = "contact_type";
	public static final String FIELD_NAME_GROUP_NAME 	= "group_name";
	public static final String FIELD_NAME_H323CALL 		= "h323_call";
	public static final String FIELD_NAME_SPEED_DIAL 	= "speed_dial";
	public static final String FIELD_NAME_ADDRESS 		= "address";
	public static final String FIELD_NAME_SITE_1_REF	= "site_1_ref";
	public static final String FIELD_NAME_SITE_2_REF 	= "site_2_ref";
	public static final String FIELD_NAME_SITE_3_REF 	= "site_3_ref";

	/**
	 * Handle supplied by the caller and used by every method; this class never opens or closes it.
	 */
	private SQLiteDatabase appDatabase = null;
	
	public PersonalContactDBTable(SQLiteDatabase database) { appDatabase = database; }

	/**
	 * Returns null when the database is null or closed, otherwise the personal items in the order
	 * the query returns them, each with its site list filled in. Single-site rows get an empty
	 * site list.
	 */
	public List<AddressBookItem> readAllContacts() {
		
		List<AddressBookItem> addressBookList = new ArrayList<AddressBookItem>();
		if (appDatabase == null) {
			Log.e(getClass().getSimpleName(), "Database is null!");
			addressBookList = null;
		}
		else if (!appDatabase.isOpen()) {
			Log.e(getClass().getSimpleName(), "Database is closed!");
			addressBookList = null;
		}
		else {

			// Read all contacts of type "PERSONAL"
			Cursor cursor = appDatabase.query(TABLE_NAME, null,
			        FIELD_NAME_CONTACT_TYPE + "=" + ContactType.PERSONAL.getType(),
			        null, null, null, null);
	
			// Place address book items in a map of type
			// <AddressBookItem SINGLE SITE to address book item contact id
			// references>
			// to aid in 'linking' the multiple sites to a multi-site if
			// applicable
			Hashtable<AddressBookItem, ArrayList<Integer>> sitesMap = new Hashtable<AddressBookItem, ArrayList<Integer>>();
			AddressBookItem addressBookItem = null;
	
			// moveToFirst is false for an empty result, which skips the loop and yields an empty
			// list.
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					addressBookItem = new AddressBookItem();
					addressBookItem.setContactType(ContactType.PERSONAL);
					addressBookItem.setContactId(cursor.getInt(cursor.getColumnIndex(FIELD_NAME_ID)));
					addressBookItem.setGroupName(cursor.getString(cursor.getColumnIndex(FIELD_NAME_GROUP_NAME)));
					addressBookItem.setSpeedDial(cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SPEED_DIAL)));
					addressBookItem.setAddress(cursor.getString(cursor.getColumnIndex(FIELD_NAME_ADDRESS)));
					// The flag is stored as 1 or 0; only 1 reads back as true.
					addressBookItem.setH323Call(cursor.getInt(cursor.getColumnIndex(FIELD_NAME_H323CALL)) == 1);
	
					ArrayList<Integer> sitesList = new ArrayList<Integer>();
					int site1Ref = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SITE_1_REF));
					sitesList.add(site1Ref);
					int site2Ref = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SITE_2_REF));
					sitesList.add(site2Ref);
					int site3Ref = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SITE_3_REF));
					sitesList.add(site3Ref);
	
					// Keeps each row's three raw reference ids until every row is loaded, since a
					// reference may point at a row read later.
					sitesMap.put(addressBookItem, sitesList);
	
					addressBookList.add(addressBookItem);
	
					cursor.moveToNext();
				}
			}
			// The cursor is closed before linking because all the data needed is now in the items
			// and the map.
			cursor.close();
	
			// Sort the address book item list in ascending order
			AddressBookItem[] addressBookItemListAry = addressBookList.toArray(new AddressBookItem[0]);
			// Setup a comparator based on the contact id
			Comparator<AddressBookItem> contactIdOrder = new Comparator<AddressBookItem>() {
				@Override
				public int compare(AddressBookItem item1, AddressBookItem item2) {
					// Comparing instead of subtracting avoids int overflow when ids are far apart.
					return (item1.getContactId() < item2.getContactId()) ? -1 : (item1
						    .getContactId() > item2.getContactId()) ? 1 : 0;
				}
			};
			// Only the array copy is sorted, so binarySearch works on it while the returned list
			// keeps query order; ids are primary keys, so each id matches at most one slot.
			Arrays.sort(addressBookItemListAry, contactIdOrder);
	
			for (AddressBookItem item : sitesMap.keySet()) {
				List<AddressBookItem> sitesList = new ArrayList<AddressBookItem>();
				// Example: a row whose references are 4, 7 and -1 ends with a site list holding
				// the items with ids 4 and 7 in that order.
				int site1ContactId = sitesMap.get(item).get(0);
				int site2ContactId = sitesMap.get(item).get(1);
				int site3ContactId = sitesMap.get(item).get(2);
				if (site1ContactId != -1) {
					AddressBookItem key = new AddressBookItem();
					key.setContactId(site1ContactId);
					// The probe item needs only its contact id, as the comparator reads nothing
					// else.
					int addressBookPosition = Arrays.binarySearch(addressBookItemListAry, key,
							contactIdOrder);
					sitesList.add(addressBookItemListAry[addressBookPosition]);
				}
				if (site2ContactId != -1) {
					AddressBookItem key = new AddressBookItem();
					key.setContactId(site2ContactId);
					int addressBookPosition = Arrays.binarySearch(addressBookItemListAry, key,
							contactIdOrder);
					sitesList.add(addressBookItemListAry[addressBookPosition]);
				}
				if (site3ContactId != -1) {
					AddressBookItem key = new AddressBookItem();
					key.setContactId(site3ContactId);
					int addressBookPosition = Arrays.binarySearch(addressBookItemListAry, key,
							contactIdOrder);
					sitesList.add(addressBookItemListAry[addressBookPosition]);
				}
				// Rows whose three references are all -1 get an empty list here.
				item.setSiteNames(sitesList);
			}
		}

        return addressBookList;
	}

	/**
	 * Saves an item as one row, or as a parent row plus one row per site. A contact id of -1 means
	 * the item is not yet stored and leads to an insert; any other id updates that row. Returns
	 * false for a null or closed database, a null item, or an update that does not touch exactly
	 * one row.
	 */
	public boolean writeContact(AddressBookItem addressBookItem) {
		
		boolean status = true;
		if (appDatabase == null) {
			Log.e(getClass().getSimpleName(), "Database is null!");
			status = false;
		}
		else if (!appDatabase.isOpen()) {
			Log.e(getClass().getSimpleName(), "Database is closed!");
			status = false;
		}
		else if (addressBookItem == null) {
			Log.e(getClass().getSimpleName(), "Null address book item!");
			status = false;
		}
		else {
			// Convert supplied address book item to content values
			ContentValues values = new ContentValues();
			// The type comes from the item, so rows of other types can be written, though
			// readAllContacts loads only personal ones.
			values.put(FIELD_NAME_CONTACT_TYPE, addressBookItem.getContactType().getType());
			values.put(FIELD_NAME_GROUP_NAME, addressBookItem.getGroupName());
			values.put(FIELD_NAME_H323CALL, addressBookItem.isH323Call() ? 1 : 0);
			values.put(FIELD_NAME_SPEED_DIAL, addressBookItem.getSpeedDial());
			// Defaults so single-site rows and unused slots meet the not null rule and read back
			// as empty slots.
			values.put(FIELD_NAME_SITE_1_REF, -1);
			values.put(FIELD_NAME_SITE_2_REF, -1);
			values.put(FIELD_NAME_SITE_3_REF, -1);

			// Only single-site items write an address; a multi-site parent leaves it null on
			// insert, and on update the column is left as it was.
			if (addressBookItem.isSingleSiteItem()) {
				values.put(FIELD_NAME_ADDRESS, addressBookItem.getAddress());
			}
			else {
				// Check if the address book item already exists
				if (addressBookItem.getSiteNames().size() == 2) {
					// A site id of -1 means the site has no row yet; any other id is used as the
					// reference as is, without rewriting that site's columns.
					int site_1_found = addressBookItem.getSiteNames().get(0).getContactId();
					if (site_1_found != -1) {
						values.put(FIELD_NAME_SITE_1_REF, site_1_found);
					}
					else {
						// Add content values for site_1 and then write to db and get site_1_ref
						ContentValues site_1_values = new ContentValues();
						site_1_values.put(FIELD_NAME_CONTACT_TYPE, addressBookItem.getSiteNames()
								.get(0).getContactType().getType());
						site_1_values.put(FIELD_NAME_GROUP_NAME, addressBookItem.getSiteNames().get(0)
								.getGroupName());
						site_1_values.put(FIELD_NAME_SPEED_DIAL, addressBookItem.getSiteNames().get(0)
								.getSpeedDial());
						site_1_values
								.put(FIELD_NAME_ADDRESS, addressBookItem.getSiteNames().get(0).getAddress());
						// The site row takes the H.323 flag from the parent item, not from the
						// site.
						site_1_values.put(FIELD_NAME_H323CALL, addressBookItem.isH323Call() ? 1 : 0);
						site_1_values.put(FIELD_NAME_SITE_1_REF, -1);
						site_1_values.put(FIELD_NAME_SITE_2_REF, -1);
						site_1_values.put(FIELD_NAME_SITE_3_REF, -1);
						// insert returns the new row id, or -1 on failure, which the parent then
						// stores as an empty slot. Example: if the new row gets id 12, the site
						// item's id becomes 12 and site_1_ref becomes 12.
						long site_1_ref = appDatabase.insert(TABLE_NAME, null, site_1_values);
						// Writing the id back into the caller's site item makes a later save of
						// the same entry reference this row rather than insert another.
						addressBookItem.getSiteNames().get(0)
								.setContactId((int) site_1_ref);
						values.put(FIELD_NAME_SITE_1_REF, addressBookItem.getSiteNames().get(0).getContactId());
					}

					// Same steps as the first site, for the second slot.
					int site_2_found = addressBookItem.getSiteNames().get(1).getContactId();
					if (site_2_found != -1) {
						values.put(FIELD_NAME_SITE_2_REF, site_2_found);
					}
					else {
						// Add content values for site_2 and then write to db and get site_2_ref
						ContentValues site_2_values = new ContentValues();
						site_2_values.put(FIELD_NAME_CONTACT_TYPE, addressBookItem.getSiteNames()
								.get(1).getContactType().getType());
						site_2_values.put(FIELD_NAME_GROUP_NAME, addressBookItem.getSiteNames().get(1)
								.getGroupName());
						site_2_values.put(FIELD_NAME_SPEED_DIAL, addressBookItem.getSiteNames().get(1)
								.getSpeedDial());
						site_2_values
								.put(FIELD_NAME_ADDRESS, addressBookItem.getSiteNames().get(1).getAddress());
						site_2_values.put(FIELD_NAME_H323CALL, addressBookItem.isH323Call() ? 1 : 0);
						site_2_values.put(FIELD_NAME_SITE_1_REF, -1);
						site_2_values.put(FIELD_NAME_SITE_2_REF, -1);
						site_2_values.put(FIELD_NAME_SITE_3_REF, -1);
						long site_2_ref = appDatabase.insert(TABLE_NAME, null, site_2_values);
						addressBookItem.getSiteNames().get(1)
								.setContactId((int) site_2_ref);
						values.put(FIELD_NAME_SITE_2_REF, addressBookItem.getSiteNames().get(1).getContactId());
					}

				}
				else if (addressBookItem.getSiteNames().size() == 3) {

					// Same steps as the two-site branch, with a third slot added below.
					int site_1_found = addressBookItem.getSiteNames().get(0).getContactId();
					if (site_1_found != -1) {
						values.put(FIELD_NAME_SITE_1_REF, site_1_found);
					}
					else {
						// Add content values for site_1 and then write to db and get site_1_ref
						ContentValues site_1_values = new ContentValues();
						site_1_values.put(FIELD_NAME_CONTACT_TYPE, addressBookItem.getSiteNames()
								.get(0).getContactType().getType());
						site_1_values.put(FIELD_NAME_GROUP_NAME, addressBookItem.getSiteNames().get(0)
								.getGroupName());
						site_1_values.put(FIELD_NAME_SPEED_DIAL, addressBookItem.getSiteNames().get(0)
								.getSpeedDial());
						site_1_values
								.put(FIELD_NAME_ADDRESS, addressBookItem.getSiteNames().get(0).getAddress());
						site_1_values.put(FIELD_NAME_H323CALL, addressBookItem.isH323Call() ? 1 : 0);
						site_1_values.put(FIELD_NAME_SITE_1_REF, -1);
						site_1_values.put(FIELD_NAME_SITE_2_REF, -1);
						site_1_values.put(FIELD_NAME_SITE_3_REF, -1);
						long site_1_ref = appDatabase.insert(TABLE_NAME, null, site_1_values);
						addressBookItem.getSiteNames().get(0)
								.setContactId((int) site_1_ref);
						values.put(FIELD_NAME_SITE_1_REF, addressBookItem.getSiteNames().get(0).getContactId());
					}

					int site_2_found = addressBookItem.getSiteNames().get(1).getContactId();
					if (site_2_found != -1) {
						values.put(FIELD_NAME_SITE_2_REF, site_2_found);
					}
					else {
						// Add content values for site_2 and then write to db and get site_2_ref
						ContentValues site_2_values = new ContentValues();
						site_2_values.put(FIELD_NAME_CONTACT_TYPE, addressBookItem.getSiteNames()
								.get(1).getContactType().getType());
						site_2_values.put(FIELD_NAME_GROUP_NAME, addressBookItem.getSiteNames().get(1)
								.getGroupName());
						site_2_values.put(FIELD_NAME_SPEED_DIAL, addressBookItem.getSiteNames().get(1)
								.getSpeedDial());
						site_2_values
								.put(FIELD_NAME_ADDRESS, addressBookItem.getSiteNames().get(1).getAddress());
						site_2_values.put(FIELD_NAME_H323CALL, addressBookItem.isH323Call() ? 1 : 0);
						site_2_values.put(FIELD_NAME_SITE_1_REF, -1);
						site_2_values.put(FIELD_NAME_SITE_2_REF, -1);
						site_2_values.put(FIELD_NAME_SITE_3_REF, -1);
						long site_2_ref = appDatabase.insert(TABLE_NAME, null, site_2_values);
						addressBookItem.getSiteNames().get(1)
								.setContactId((int) site_2_ref);
						values.put(FIELD_NAME_SITE_2_REF, addressBookItem.getSiteNames().get(1).getContactId());
					}

					// Third slot, filled only in the three-site case.
					int site_3_found = addressBookItem.getSiteNames().get(2).getContactId();
					if (site_3_found != -1) {
						values.put(FIELD_NAME_SITE_3_REF, site_3_found);
					}
					else {
						// Add content values for site_3 and then write to db and get site_3_ref
						ContentValues site_3_values = new ContentValues();
						site_3_values.put(FIELD_NAME_CONTACT_TYPE, addressBookItem.getSiteNames()
								.get(2).getContactType().getType());
						site_3_values.put(FIELD_NAME_GROUP_NAME, addressBookItem.getSiteNames().get(2)
								.getGroupName());
						site_3_values.put(FIELD_NAME_SPEED_DIAL, addressBookItem.getSiteNames().get(2)
								.getSpeedDial());
						site_3_values
								.put(FIELD_NAME_ADDRESS, addressBookItem.getSiteNames().get(2).getAddress());
						site_3_values.put(FIELD_NAME_H323CALL, addressBookItem.isH323Call() ? 1 : 0);
						site_3_values.put(FIELD_NAME_SITE_1_REF, -1);
						site_3_values.put(FIELD_NAME_SITE_2_REF, -1);
						site_3_values.put(FIELD_NAME_SITE_3_REF, -1);
						long site_3_ref = appDatabase.insert(TABLE_NAME, null, site_3_values);
						addressBookItem.getSiteNames().get(2)
								.setContactId((int) site_3_ref);
						values.put(FIELD_NAME_SITE_3_REF, addressBookItem.getSiteNames().get(2).getContactId());
					}
				}
			}
			
			// Add/update the address book item 
			if (addressBookItem.getContactId() == -1) {
				// Add to database
				long contactId = appDatabase.insert(TABLE_NAME, null, values);
				// The new id is stored in the item so a second save updates this row rather than
				// inserting a copy; a failed insert sets it to -1.
				addressBookItem.setContactId((int) contactId);
			}	
			else {
				// Update
				if (appDatabase.update(TABLE_NAME, values, FIELD_NAME_ID+ "= '" + addressBookItem.getContactId() + "'", null) != 1) {
					Log.e(getClass().getSimpleName(), "Could not update personal contact id = " + addressBookItem.getContactId());
					status = false;
				}
			}
		
		}

        return status;
	}
	
	/**
	 * Deletes one stored personal row by id. Refuses null items, other contact types and items
	 * with id -1, and returns false unless exactly one row is removed. Deleting a parent leaves
	 * its site rows in place, and references to a deleted row in other rows are not changed.
	 */
	public boolean deleteContact(AddressBookItem addressBookItem) {	
		boolean status = true;
		if (appDatabase == null) {
			Log.e(getClass().getSimpleName(), "Database is null!");
			status = false;
		}
		else if (!appDatabase.isOpen()) {
			Log.e(getClass().getSimpleName(), "Database is closed!");
			status = false;
		}
		else if (addressBookItem == null) {
			Log.e(getClass().getSimpleName(), "Address book item is null!");
			status = false;
		}
		else if (!addressBookItem.getContactType().equals(ContactType.PERSONAL)) {
			// Only supports removing personal contacts from database
			Log.e(getClass().getSimpleName(), "Cannot remove non personal contact type from db!");
			status = false;
		}
		else if (addressBookItem.getContactId() == -1) {
			Log.e(getClass().getSimpleName(), "Contact Id is missing from address book item!");
			status = false;
		}
		else {
			if (appDatabase.delete(TABLE_NAME, FIELD_NAME_ID + "= '" + addressBookItem.getContactId() + "'", null) != 1) {
				Log.e(getClass().getSimpleName(), "Failed to delete personal contact id = " + addressBookItem.getContactId() + " from db!");
				status = false;
			}
		}
 		
		return status;
	}

	/**
	 * Returns -1 when the database is null or closed, else the number of personal rows. Sites
	 * stored as their own rows are counted separately from their multi-site parent.
	 */
	public int getContactCount() {
		int numItems = -1;
        if (appDatabase == null) {
			Log.e(getClass().getSimpleName(), "Database is null!");
		}
		else {
			if (!appDatabase.isOpen()) {
				Log.e(getClass().getSimpleName(), "Database is closed!");
			}	
			else {
	        	// We only want to count personal contact items
				Cursor cursor = appDatabase.query(TABLE_NAME, null, 
                                                  FIELD_NAME_CONTACT_TYPE + "=" + ContactType.PERSONAL.getType(), 
                                                  null, null, null, null);
				numItems = cursor.getCount();
	    		cursor.close();
			}
		}
        
        return numItems;
    }
	
	// Writes every row of the table to the log
	public void dumpTableToLog() {
		if (appDatabase == null) {
			Log.e(getClass().getSimpleName(), "Database is null!");
		}
		else {
			if (!appDatabase.isOpen()) {
				Log.e(getClass().getSimpleName(), "Database is closed!");
			}
			else {
				// With no selection this reads rows of every contact type, unlike the other
				// queries in this class.
				Cursor cursor = appDatabase.query(TABLE_NAME, null, null, null, null, null, null);
				if (cursor != null) {				
					Log.i(getClass().getSimpleName(), "Dumping " + TABLE_NAME + " db table...");
					Log.i(getClass().getSimpleName(),
							"++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					Log.i(getClass().getSimpleName(),
							"+ ID + CONTACT_TYPE + GROUP_NAME + SPEED_DIAL + ADDRESS + H323CALL      + SITE_1_REF + SITE_2_REF + SITE_3_REF +");
					Log.i(getClass().getSimpleName(),
							"++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	
					// On an empty table the cursor is already after the last row, so only the
					// header and closing rule are logged.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						int contactId = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_ID));
						int contactType = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_CONTACT_TYPE));
						String group =	cursor.getString(cursor.getColumnIndex(FIELD_NAME_GROUP_NAME));
						int speedDial =	cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SPEED_DIAL));
						String address = cursor.getString(cursor.getColumnIndex(FIELD_NAME_ADDRESS));
						int h323Call = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_H323CALL));
						int site_1_ref = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SITE_1_REF));
						int site_2_ref = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SITE_2_REF));
						int site_3_ref = cursor.getInt(cursor.getColumnIndex(FIELD_NAME_SITE_3_REF));
						Log.i(getClass().getSimpleName(), "+ " + contactId + " + " + contactType + " + "
								+ group + " + " + speedDial + " + " + address + " + " + h323Call + " + " + site_1_ref
								+ " + " + site_2_ref + " + " + site_3_ref + " +");
						cursor.moveToNext();
					}
					Log.i(getClass().getSimpleName(),
							"++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	
					cursor.close();
				}
			}
		}
		return;
    }
}
