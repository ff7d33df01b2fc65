/*
 * Holds one address book entry (id, header, contact type, group name, speed dial, H.323 flag,
 * address and a list of child entries) and carries it between Android components as a Parcelable.
 * The Parcel constructor reads the same sequence that writeToParcel writes, with a presence byte
 * before each nullable string, and the child list travels recursively through writeList and
 * readList. The copy constructor and updateItem copy every field but share the child entry
 * objects. equals and hashCode cover the same eight fields, and the static comparator orders
 * entries by group name, then by contact type code.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AddressBookItem implements Parcelable {

    /**
     * Shared instance of the ordering defined by ItemComparator, for sorting lists of entries.
     */
    public static ItemComparator AddressBookItemComparator = new ItemComparator();
    /**
     * Used by Android to rebuild entries from a Parcel; newArray gives typed arrays of the
     * requested size.
     */
    public static final Parcelable.Creator<AddressBookItem> CREATOR = new Parcelable.Creator<AddressBookItem>() {


        @Override
        public AddressBookItem createFromParcel(Parcel source) {
            return new AddressBookItem(source);
        }

        @Override
        public AddressBookItem[] newArray(int size) {
            return new AddressBookItem[size];
        }
    };
    private int contactId = -1;
    private String header = null;
    private ContactType contactType = ContactType.UNIT;
    private String groupName = null;
    private int speedDial = 0;
    private boolean h323Call = false;
    private String address = null;
    /**
     * Starts empty and is not set to null anywhere in this class, because setSiteNames ignores a
     * null argument.
     */
    private List<AddressBookItem> siteNames = new ArrayList<AddressBookItem>();

    public AddressBookItem() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A presence byte of 1 means a
     * string follows; any other value leaves the field null and reads no string, so the next read
     * stays aligned.
     */
    public AddressBookItem(Parcel in) {
        contactId = in.readInt();

        byte headerPresent = in.readByte();
        if (headerPresent == 1)
            header = in.readString();

        contactType = ContactType.fromInt(in.readInt());

        byte groupNamePresent = in.readByte();
        if (groupNamePresent == 1)
            groupName = in.readString();

        speedDial = in.readInt();

        byte addressPresent = in.readByte();
        if (addressPresent == 1)
            address = in.readString();

        byte h323CallPresent = in.readByte();
        h323Call = h323CallPresent == 1;

        // Appends the parceled children to the list, which is still empty at this point; the class
        // loader lets each child be rebuilt through CREATOR.
        in.readList(siteNames, AddressBookItem.class.getClassLoader());
    }

    /**
     * A null argument gives an entry with the field defaults. The new list holds the same child
     * objects as the source, so a change made to a child shows in both entries.
     */
    public AddressBookItem(AddressBookItem addressBookItem) {
        if (addressBookItem != null) {
            this.contactId = addressBookItem.contactId;
            this.header = addressBookItem.header;
            this.contactType = addressBookItem.contactType;
            this.groupName = addressBookItem.groupName;
            this.speedDial = addressBookItem.speedDial;
            this.h323Call = addressBookItem.h323Call;
            this.address = addressBookItem.address;

            for (AddressBookItem linkAddresses : addressBookItem.siteNames) {
                this.siteNames.add(linkAddresses);
            }

        }
    }

    /**
     * Overwrites this entry in place and keeps the same list object, so references obtained from
     * getSiteNames stay valid. A null argument leaves the entry unchanged.
     */
    public void updateItem(AddressBookItem addressBookItem) {
        if (addressBookItem != null) {
            this.contactId = addressBookItem.contactId;
            this.header = addressBookItem.header;
            this.contactType = addressBookItem.contactType;
            this.groupName = addressBookItem.groupName;
            this.speedDial = addressBookItem.speedDial;
            this.h323Call = addressBookItem.h323Call;
            this.address = addressBookItem.address;


            // Clearing first keeps the old children from remaining next to the copied ones.
            this.siteNames.clear();

            for (AddressBookItem linkAddresses : addressBookItem.siteNames) {
                this.siteNames.add(linkAddresses);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field for field. For example, a null
        // header writes byte 0 and no string.
        dest.writeInt(contactId);

        boolean headerPresent = header != null;
        dest.writeByte((byte) (headerPresent ? 1 : 0));
        if (headerPresent)
            dest.writeString(header);

        dest.writeInt(contactType.getType());

        boolean groupNamePresent = groupName != null;
        dest.writeByte((byte) (groupNamePresent ? 1 : 0));
        if (groupNamePresent)
            dest.writeString(groupName);

        dest.writeInt(speedDial);

        boolean addressPresent = address != null;
        dest.writeByte((byte) (addressPresent ? 1 : 0));
        if (addressPresent)
            dest.writeString(address);

        // The boolean is written as a byte: 0 for false and 1 for true.
        byte h323CallPresent = (byte) (h323Call == false ? 0 : 1);
        dest.writeByte(h323CallPresent);

        // Each child is written through its own writeToParcel, so nested entries are carried in
        // full.
        dest.writeList(siteNames);
    }

    /**
     * Combines the same fields that equals compares, so equal entries get equal hashes. The list's
     * hash includes the hash of every child.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result
                + ((address == null) ? 0 : address.hashCode());
        result = prime * result + contactId;
        result = prime * result
                + ((contactType == null) ? 0 : contactType.hashCode());
        result = prime * result
                + ((groupName == null) ? 0 : groupName.hashCode());
        result = prime * result + (h323Call ? 1231 : 1237);
        result = prime * result + ((header == null) ? 0 : header.hashCode());
        result = prime * result
                + ((siteNames != null) ? siteNames.hashCode() : 0);
        result = prime * result + speedDial;

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AddressBookItem other = (AddressBookItem) obj;
        if (address == null) {
            if (other.address != null)
                return false;
        } else if (!address.equals(other.address))
            return false;
        if (contactId != other.contactId)
            return false;
        // Enum constants are compared by reference.
        if (contactType != other.contactType)
            return false;

        if (groupName == null) {
            if (other.groupName != null)
                return false;
        } else if (!groupName.equals(other.groupName))
            return false;
        if (h323Call != other.h323Call)
            return false;
        if (header == null) {
            if (other.header != null)
                return false;
        } else if (!header.equals(other.header))
            return false;
        if (siteNames == null) {
            if (other.siteNames != null)
                return false;
        } else if (!siteNames.equals(other.siteNames))
            return false;
        if (speedDial != other.speedDial)
            return false;
        return true;
    }

    /**
     * True only when the address is non-null and non-empty and there are no children. An address
     * of "" gives false.
     */
    public boolean isSingleSiteItem() {
        return (address != null && !address.isEmpty() && siteNames.size() == 0);
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getSpeedDial() {
        return speedDial;
    }

    public void setSpeedDial(int speedDial) {
        this.speedDial = speedDial;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<AddressBookItem> getSiteNames() {
        return siteNames;
    }

    /**
     * A null argument is ignored. Otherwise the caller's list is stored by reference, so later
     * changes to that list show up here.
     */
    public void setSiteNames(List<AddressBookItem> siteNames) {
        if (siteNames != null) {
            this.siteNames = siteNames;
        }
    }

    public boolean isH323Call() {
        return h323Call;
    }

    public void setH323Call(boolean h323Call) {
        this.h323Call = h323Call;
    }

    /**
     * Compares group names ignoring case and breaks ties by contact type code, lower code first.
     * For example, "alpha" and "Alpha" tie, and codes 2 and 5 then give -1. The first item's group
     * name is dereferenced directly, so it must not be null.
     */
    private static class ItemComparator implements Comparator<AddressBookItem> {

        @Override
        public int compare(AddressBookItem addrBookItem1, AddressBookItem addrBookItem2) {
            int result;

            result = addrBookItem1.groupName.compareToIgnoreCase(addrBookItem2.groupName);

            if (result == 0) {
                if (addrBookItem1.getContactType().getType() > addrBookItem2.getContactType().getType()) {
                    result = 1;
                } else if (addrBookItem1.getContactType().getType() < addrBookItem2.getContactType().getType()) {
                    result = -1;
                }
            }

            return result;
        }


    }

}
