/*
 * Keeps an in-memory list of address book entries, each either single-site or made of linked
 * sites, plus two bit sets that record which speed dial numbers are taken for unit and for
 * personal contacts. The list is loaded from the application's personal contacts table when the
 * object is built and again on reset, and each loaded speed dial is marked as personal. Instance
 * methods search, filter, remove and update entries in that list and keep the bit sets in step.
 * Static helpers sort entries and insert section headers for display, filter by a search string,
 * and build new entries from raw site addresses.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

@SuppressLint("DefaultLocale")
public class AddressBook {
	/**
	 * Number of slots returned by getAddressBookSpeedDials, covering speed dials 1 through 5.
	 */
	public static final int SPEED_DIAL_COUNT  =5;
	public static final int MAX_UNIT_CONTACTS = 300;
	public static final int MAX_PERSONAL_CONTACTS = 100;

	private Context context = null;
	private List<AddressBookItem> data = null;
	/**
	 * Bit i stands for speed dial i+1, so the sizes follow the per-type contact limits (1..300 for
	 * unit, 1..100 for personal).
	 */
	private BitSet unitContactsSpeedDialList = new BitSet(MAX_UNIT_CONTACTS);
	private BitSet personalContactsSpeedDialList = new BitSet(MAX_PERSONAL_CONTACTS);
	
	/**
	 * The context must be the HDVCAssistantApplication instance, because it is cast to reach the
	 * personal contacts table. Every loaded speed dial is marked in the personal set, whatever the
	 * item's own contact type.
	 */
	public AddressBook(Context _context){
		this.context = _context;
		
		this.data = ((HDVCAssistantApplication)this.context).getPersonalContactsDBTable().readAllContacts();
		
		for(AddressBookItem item : data) {
			this.setSpeedDialUsed(ContactType.PERSONAL, item.getSpeedDial(), true);
		}
	}
	
	/**
	 * Sorts a copy of the items, then inserts header-only items before each group. Example: sorted
	 * "Alpha", "Bravo", "~x" becomes header A, Alpha, header B, Bravo, header Other, ~x. The input
	 * list itself is not changed.
	 */
	public static List<AddressBookItem> prepDataWithHeaders(List<AddressBookItem> addrBookItemList) {
		AddressBookItem addressBookItemListAry[] = addrBookItemList.toArray(new AddressBookItem[0]);
		// Do a sort of all AddressBookItem...if they are headers or not
		Arrays.sort(addressBookItemListAry, AddressBookItem.AddressBookItemComparator);
		
		List<AddressBookItem> resultList = new ArrayList<AddressBookItem>(Arrays.asList(addressBookItemListAry));
		List<Character> headerCharList = new ArrayList<Character>();
		AddressBookItem headerEntry;
		
		// Header order is digits, then A-Z, then & - ! /. Each character gets a header only if
		// some item's trimmed, upper-cased group name starts with it.
		for (Character headerChar = '0' ; headerChar <= '9' ; headerChar++)
			headerCharList.add(headerChar);
		
		for (Character headerChar = 'A' ; headerChar <= 'Z' ; headerChar++)
			headerCharList.add(headerChar);
		
		headerCharList.add('&');
		headerCharList.add('-');
		headerCharList.add('!');
		headerCharList.add('/');
		// Entries not starting with any of these characters fall under 'Other'
		
		Character lastCharacter = null;
		
		for (Character headerChar : headerCharList) {
			boolean itemFound = false;
			// Only the first matching non-header item gets a header. Inserting at its index pushes
			// that item down one place, and existing headers are skipped by the null-header check.
			for (int index = 0 ; index < resultList.size() && !itemFound ; index++){
				if (resultList.get(index).getHeader() == null && resultList.get(index).getGroupName().trim().toUpperCase().startsWith(headerChar.toString())) {
					headerEntry = new AddressBookItem();
					headerEntry.setHeader(headerChar.toString());
					resultList.add(index, headerEntry);
					lastCharacter = headerChar;
					itemFound = true;
				}
			}
		}
		
		// Need to handle outlier...'other' group
		// Two usecases:
		//		All entires have headers
		//		One or more entries do not have headers
		if (lastCharacter != null) {
			// Scans backward for the last item under the last header that was placed. If items
			// follow it, they are taken to be unmatched and get an "Other" header. If that item is
			// at the end, no "Other" header is added.
			for (int index = resultList.size() - 1 ; index >= 0 ; index--) {
				if (resultList.get(index).getHeader() == null && resultList.get(index).getGroupName().trim().toUpperCase().startsWith(lastCharacter.toString())) {
					if (index < resultList.size() - 1) {
						headerEntry = new AddressBookItem();
						headerEntry.setHeader("Other");
						resultList.add(index + 1, headerEntry);
					}
					break;
				}
			}
		}
		else {
			// All entires are 'Other'
			if (resultList.size() > 0) {
				// No item matched any header character, so a single "Other" header goes at the
				// front of a non-empty list.
				headerEntry = new AddressBookItem();
				headerEntry.setHeader("Other");
				resultList.add(0, headerEntry);
			}
		}
				
		return resultList;
	}
	
	/**
	 * Case-insensitive substring match on group name, address, and each linked site's group name
	 * or address. The speed dial is matched as a decimal string, skipping 0. filter must be
	 * non-null, and contains() keeps each item from being added twice.
	 */
	public static List<AddressBookItem> filterOnDisplay(List<AddressBookItem> addressBookItemList, String filter) {
		List<AddressBookItem> resultList = new ArrayList<AddressBookItem>();
		
		for (AddressBookItem item : addressBookItemList) {
			if (item.getGroupName() != null && item.getGroupName().trim().toUpperCase().contains(filter.toUpperCase())) {
				if (!resultList.contains(item))
					resultList.add(item);
				
				continue;
			}
			if (item.getSpeedDial() != 0 && (item.getSpeedDial() + "").contains(filter)) {
				if (!resultList.contains(item))
					resultList.add(item);
				
				continue;
			}
			if (item.getAddress() != null && item.getAddress().trim().toUpperCase().contains(filter.toUpperCase())) {
				if (!resultList.contains(item))
					resultList.add(item);
				
				continue;
			}
			for (AddressBookItem siteLinkItem : item.getSiteNames()) {
				if (siteLinkItem.getGroupName() != null && siteLinkItem.getGroupName().trim().toUpperCase().contains(filter.toUpperCase())) {
					if (!resultList.contains(item))
						resultList.add(item);
					
					// This continue only moves to the next linked site, so later sites are still
					// checked, but contains() stops a second add.
					continue;
				}
				if (siteLinkItem.getAddress() != null && siteLinkItem.getAddress().trim().toUpperCase().contains(filter.toUpperCase())) {
					if (!resultList.contains(item))
						resultList.add(item);
				}
			}
		}
		
		return resultList;
	}
	
	/**
	 * Returns null for a null or empty list. One address gives a single-site entry that keeps
	 * isH323Call. Several addresses give a multi-site entry with one sub-item per address.
	 */
	public static AddressBookItem createNewEntryFromSiteAddress(List<String> siteAddresses, boolean isH323Call) {
		
		AddressBookItem newAddressBookItem = null;
		if (siteAddresses == null || siteAddresses.size() == 0) {
			// Nothing provided, passing out null
			return newAddressBookItem;
		} else {
			newAddressBookItem = new AddressBookItem();
			if (siteAddresses.size() == 1) {
				// Single site
				newAddressBookItem.setAddress(siteAddresses.get(0).replace("sip:", ""));
				newAddressBookItem.setH323Call(isH323Call);
			} else {
				// Multiple site addresses
				List<AddressBookItem> sites = new ArrayList<AddressBookItem>();
				AddressBookItem subAddressLink;
				for (int subAddressBookItemIndex = 0 ; subAddressBookItemIndex < siteAddresses.size() ; subAddressBookItemIndex++) {
					subAddressLink = new AddressBookItem();
					subAddressLink.setAddress(siteAddresses.get(subAddressBookItemIndex).replace("sip:", ""));
					sites.add(subAddressLink);
				}

				newAddressBookItem.setSiteNames(sites);
				// Multi-site entries are always stored with isH323Call false, whatever was passed
				// in.
				newAddressBookItem.setH323Call(false);
			}
		}
		
		return newAddressBookItem;
	}
	
	/**
	 * Returns the internal list itself, so changes a caller makes to it change this address book.
	 */
	public List<AddressBookItem> getAllAddresses() {
		return this.data;
	}
	
	public List<AddressBookItem> getAllSingleSiteAddresses() {
		List<AddressBookItem> resultList = new ArrayList<AddressBookItem>();
		for (AddressBookItem addressItem : this.data) {
			if (addressItem.isSingleSiteItem()) {
				resultList.add(addressItem);
			}
		}
		
		return resultList;
	}
	
	public List<AddressBookItem> getSIPSingleSiteAddresses() {
		List<AddressBookItem> resultList = new ArrayList<AddressBookItem>();
		for (AddressBookItem addressItem : this.data) {
			if (addressItem.isSingleSiteItem() && !addressItem.isH323Call()) {
				resultList.add(addressItem);
			}
		}
		
		return resultList;
	}
	
	public List<AddressBookItem> getAddressesByType(ContactType type) {
		List<AddressBookItem> resultList = new ArrayList<AddressBookItem>();
		for (AddressBookItem addressItem : this.data) {
			if (addressItem.getContactType().equals(type)) {
				resultList.add(addressItem);
			}
		}
		
		return resultList;
	}
	
	/**
	 * Fills slot n-1 for speed dials n = 1..5. A unit contact wins over any other type. Otherwise
	 * the first other match is used, and the slot stays null when nothing matches.
	 */
	public AddressBookItem[] getAddressBookSpeedDials() {
		AddressBookItem addressBookItem[] = new AddressBookItem[SPEED_DIAL_COUNT];
		int speedDial = 1;
		for (; speedDial <= SPEED_DIAL_COUNT ; speedDial++) {
			// filterOnDisplay only narrows the candidates. For speed dial 1 the filter "1" also
			// matches 10 or 21, so the exact comparison below is still needed.
			List<AddressBookItem> addressBookItemsList = filterOnDisplay(this.getAllAddresses(), speedDial + "");
			 AddressBookItem itemFound = null;
			 for (AddressBookItem item : addressBookItemsList) {
				if (item.getSpeedDial() == speedDial) {
					// We found one, set and leave
					if (item.getContactType().equals(ContactType.UNIT)) {
						addressBookItem[speedDial - 1] = item;
						break;
					} else {
						if (itemFound == null) {
							itemFound = item;
						}
					}
				}
			}
			
			// We didn't find a Unit Contact maybe we found a Personal Contact?
			if (addressBookItem[speedDial - 1] == null && itemFound != null) {
				addressBookItem[speedDial - 1] = itemFound;
			}
		}
		
		return addressBookItem;
	}
	
	public int getAddressBookSize() {
		return this.data.size();
	}
	
	/**
	 * Finds an entry for one or more site addresses. A single-site item matches on the exact
	 * address and the same H.323 flag. A non-H.323 multi-site item matches when it has as many
	 * sites as addresses given and every site address is among them. A unit contact is returned at
	 * once; otherwise the first other match is returned, or null.
	 */
	public AddressBookItem searchAddressBook(List<String> siteAddresses, boolean isH323Call) {
		if (siteAddresses == null || siteAddresses.size() < 1 || this.data.size() == 0) {
			// Nothing to search for
			return null;
		}
		
		List<String> foundMatches = new ArrayList<String>();
		AddressBookItem itemFound = null;
		
		for (AddressBookItem item : this.data) {
			if (item.isSingleSiteItem() && siteAddresses.size() == 1 && item.getAddress().equals(siteAddresses.get(0)) && (item.isH323Call() == isH323Call)) {
				// We have a unique condition in which we might have a direct hit
				foundMatches.add(siteAddresses.get(0));
			} else if (item.getSiteNames().size() == siteAddresses.size()) {
				// Now we iterate through the sites of items and sites provides
				for (AddressBookItem siteLinkRef : item.getSiteNames()) {
					for (String siteAddress : siteAddresses) {
						if (siteLinkRef.getAddress().equals(siteAddress) 
								&& !foundMatches.contains(siteAddress)
								&& !item.isH323Call()) {
							foundMatches.add(siteAddress);
						}
					}
				}
			}
			
			// && binds tighter than ||, so this reads as (single-site and one match) or
			// (multi-site and matches equal its site count).
			if (item.isSingleSiteItem() && foundMatches.size() == 1 ||
					!item.isSingleSiteItem() && foundMatches.size() == item.getSiteNames().size()) {
				// We found one, set and leave
				if (item.getContactType().equals(ContactType.UNIT)) {
					itemFound = item;
					break;
				} else {
					if (itemFound == null) {
						itemFound = item;
					}
				}
			}
			
			// Cleared for every item, so matches never carry over from one item to the next.
			foundMatches.clear();
		}
	
		return itemFound;
	}

	/**
	 * Returns the first item with both this contact id and this type, or null. An id of -1 always
	 * returns null.
	 */
	public AddressBookItem findByContactIdAndType(int contactId , ContactType contactType) {
		AddressBookItem itemFound = null;
		
		if (contactId == -1) {
			// Ignore response
			return itemFound;
		}
		
		for (AddressBookItem item : this.getAllAddresses()) {
			if (item.getContactId() == contactId && item.getContactType().equals(contactType)) {
				itemFound = item;
				break;
			}
		}
		
		return itemFound;
	}

	/**
	 * Removes the matching entry, then strips sites that refer to it from every multi-site item.
	 * Returns those changed items, or null for an id of -1.
	 */
	public List<AddressBookItem> removeByContactIdAndType(int contactId, ContactType contactType) {
		if (contactId == -1) {
			// Ignore response
			return null;
		}
		
		for (AddressBookItem item : this.getAllAddresses()) {
			if (item.getContactId() == contactId && item.getContactType().equals(contactType)) {
				this.data.remove(item);
				// Leaving the for-each right after remove avoids the
				// ConcurrentModificationException that further iteration over the changed list
				// would throw.
				break;
			}
		}
		
		// Now let's see what dependencies remain
		List<AddressBookItem> dependencies = new ArrayList<AddressBookItem>();
		for (AddressBookItem item : this.getAllAddresses()) {
			if (!item.isSingleSiteItem()) {
				//  Now we iterate through the sites of items and sites provides
				for (int siteIndex = 0 ; siteIndex < item.getSiteNames().size() ; siteIndex++ ) {
					if (item.getSiteNames().get(siteIndex).getContactId() == contactId
							&& item.getSiteNames().get(siteIndex).getContactType().equals(contactType)) {
						item.getSiteNames().remove(siteIndex);
						if (!dependencies.contains(item)) {
							dependencies.add(item);
						}
						// With one site left, the item becomes single-site: it takes that site's
						// address and its site list is emptied.
						if (item.getSiteNames().size() == 1) {
							// This has become a single site
							item.setAddress(item.getSiteNames().get(0).getAddress());
							item.getSiteNames().remove(0);
							if (!dependencies.contains(item)) {
								dependencies.add(item);
							}
							break;
						}
					}
				}
			}
		}
		
		return dependencies;
	}

	/**
	 * The old speed dials are cleared before the new ones are marked used, so a speed dial that
	 * stays the same stays used.
	 */
	public void updateByContactIdAndType(AddressBookItem addressBookItem) {
		// An item with the same contact id and type must already be in the list, because
		// existingItem is used without a null check.
		if (addressBookItem.getContactId() == -1) {
			// Ignore response
			return;
		}
		
		AddressBookItem existingItem = findByContactIdAndType(addressBookItem.getContactId() ,addressBookItem.getContactType());
		
		this.setSpeedDialUsed(existingItem.getContactType(), existingItem.getSpeedDial(), false);
		this.setSpeedDialUsed(addressBookItem.getContactType(), addressBookItem.getSpeedDial(), true);
		
		// Let's clean up for the original speed dials
		if (!existingItem.isSingleSiteItem()) {
			// Site speed dials are released and reclaimed only when the existing item is
			// multi-site.
			for (int siteIndex = 0 ; siteIndex < existingItem.getSiteNames().size() ; siteIndex++ ) {
				// Make sure that original speed dial is not set any longer
				this.setSpeedDialUsed(existingItem.getContactType(), existingItem.getSiteNames().get(siteIndex).getSpeedDial(), false);
			}
			for (int siteIndex = 0 ; siteIndex < addressBookItem.getSiteNames().size() ; siteIndex++ ) {
				// Now check if we are adding any new speed dials
				this.setSpeedDialUsed(addressBookItem.getContactType(), addressBookItem.getSiteNames().get(siteIndex).getSpeedDial(), true);
			}
		}
		
		// The list keeps the existing object; updateItem is called on it with the new values.
		existingItem.updateItem(addressBookItem);
	}
	
	public List<AddressBookItem> getAllByContactType(ContactType contactType) {
		List<AddressBookItem> addressBookItemList = new ArrayList<AddressBookItem>();
		
		for (AddressBookItem item : this.data) {
			if (item.getContactType().equals(contactType)) {
				addressBookItemList.add(item);
			}
		}
		
		return addressBookItemList;
	}
	
	public void clearAllByContactType(ContactType contactType) {
		// Stepping the index back after remove re-checks the element that shifted into the freed
		// slot, so adjacent matches are not skipped. Each removed item's speed dial is released.
		for (int contactIndex = 0 ; contactIndex < this.data.size() ; contactIndex++) {
			if (this.data.get(contactIndex).getContactType().equals(contactType)) {
				this.setSpeedDialUsed(contactType, this.data.get(contactIndex).getSpeedDial(), false);
				this.data.remove(contactIndex--);
			}
		}
	}
	
	public AddressBookItem findBySingleSiteAddress(ContactType contactType, String siteAddress, boolean isH323Call) {
		List<AddressBookItem> singleSiteEntries = this.getAllSingleSiteAddresses();
		
		for (AddressBookItem item : singleSiteEntries) {
			if (item.getContactType().equals(contactType) && item.getAddress().equals(siteAddress) && item.isH323Call() == isH323Call) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Numbers outside 1..300 (unit) or 1..100 (personal), including 0, are ignored.
	 */
	public void setSpeedDialUsed(ContactType contactType, int speedDialNumber, boolean isUsed) {
		if (contactType.equals(ContactType.UNIT) && (speedDialNumber > 0 && speedDialNumber < (MAX_UNIT_CONTACTS+1) )) {
			this.unitContactsSpeedDialList.set(speedDialNumber - 1, isUsed);
		} else if (contactType.equals(ContactType.PERSONAL) && (speedDialNumber > 0 && speedDialNumber < (MAX_PERSONAL_CONTACTS+1) )) {
			this.personalContactsSpeedDialList.set(speedDialNumber - 1, isUsed);
		}
	}
	
	/**
	 * Returns false for any number outside its type's range.
	 */
	public boolean isSpeedDialUsed(ContactType contactType, int speedDialNumber) {
		if (contactType.equals(ContactType.UNIT) && (speedDialNumber > 0 && speedDialNumber < (MAX_UNIT_CONTACTS+1) )) {
			return this.unitContactsSpeedDialList.get(speedDialNumber - 1);
		} else if (contactType.equals(ContactType.PERSONAL) && (speedDialNumber > 0 && speedDialNumber < (MAX_PERSONAL_CONTACTS+1) )) {
			return this.personalContactsSpeedDialList.get(speedDialNumber - 1);
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the lowest free speed dial, or 0 when none is free. Example: bits 0-2 set gives
	 * nextClearBit 3, which is speed dial 4. With all 100 personal bits set, nextClearBit gives
	 * 100, so 101 exceeds the limit and 0 is returned.
	 */
	public int getNextAvailableSpeedDial(ContactType contactType){
		int speedDialNumber = 0;
		
		if (contactType.equals(ContactType.UNIT) ) {
			speedDialNumber = this.unitContactsSpeedDialList.nextClearBit(0);
			speedDialNumber++;
			speedDialNumber = speedDialNumber > MAX_UNIT_CONTACTS ? 0 : speedDialNumber; 
		} else if (contactType.equals(ContactType.PERSONAL) ) {
			speedDialNumber = this.personalContactsSpeedDialList.nextClearBit(0);
			speedDialNumber++;
			speedDialNumber = speedDialNumber > MAX_PERSONAL_CONTACTS ? 0 : speedDialNumber; 
		}
		
		return speedDialNumber;		
	}
	
	/**
	 * Rebuilds both sets from the current list, marking each item under its own contact type.
	 */
	public void syncSpeedDialAvailability() {
		this.unitContactsSpeedDialList.clear();
		this.personalContactsSpeedDialList.clear();
		
		for(AddressBookItem item : this.data) {
			this.setSpeedDialUsed(item.getContactType(), item.getSpeedDial(), true);
		}
	}
	
	/**
	 * A single-site item cannot be removed while it is equal to a site of any multi-site item.
	 * Multi-site items are always removable, and null is not.
	 */
	public boolean isRemovable(AddressBookItem addressBookItem) {
		boolean isRemovable = true;
		
		if (addressBookItem != null) {
			if (addressBookItem.isSingleSiteItem() ) {
				for (AddressBookItem item : this.data) {
					if (!item.isSingleSiteItem()) {
						for (AddressBookItem site : item.getSiteNames()) {
							if (site.equals(addressBookItem)) {
								isRemovable = false;
								break;
							}
						}
					}
				}
			}
		} else {
			isRemovable = false;
		}
		
		return isRemovable;
	}
	
	public void reset() {
		// Clears the old list object before the reload replaces it, so any caller still holding
		// that list sees it empty. After the reload only personal contacts remain.
		this.data.clear();
		this.unitContactsSpeedDialList.clear();
		this.personalContactsSpeedDialList.clear();
		
		this.data = ((HDVCAssistantApplication)this.context).getPersonalContactsDBTable().readAllContacts();
		
		for(AddressBookItem item : data) {
			this.setSpeedDialUsed(ContactType.PERSONAL, item.getSpeedDial(), true);
		}
	}

}
