/*
 * Reads and edits an XML address book held as a DOM, limited to the Address entries of one
 * connection mode chosen at construction. updateDocument must be called first: it stores the
 * document and records which contact ids that mode already uses. getAddressListItems turns the
 * Address elements into AddressBookItem objects sorted by contact id, and resolves group entries
 * to the items their Link1 to Link3 numbers point at. The add, update and remove methods change
 * the DOM in place and keep the used-id set in step, and toString serialises the edited document
 * back to indented XML text.
 */
package com.ixnenor.panasonic.hdvcassistant.xml;

import android.content.Context;
import android.util.Log;

import com.ixnenor.panasonic.hdvcassistant.model.AddressBook;
import com.ixnenor.panasonic.hdvcassistant.model.AddressBookItem;
import com.ixnenor.panasonic.hdvcassistant.model.ConnectionModeType;
import com.ixnenor.panasonic.hdvcassistant.model.ContactType;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***
 * This class reads and edits the address book xml document.
 *
 */
public class ContactsXml {

    /**
     * The DOM that every query reads and every edit changes in place; only updateDocument sets it,
     * and while it is null each public method logs or returns without doing anything.
     */
    private Document rootDocument;
    /**
     * Only checked for null: addAddressBookItem and updateAddressBookItem do nothing unless it is
     * set.
     */
    private Context context;
    /**
     * Name of the child element of /Book that holds the current mode's Address entries; every
     * XPath expression in this class is built from it.
     */
    private String currentModeTag;
    /**
     * Bit i set means contact id i + 1 is taken in the current mode, so ids are 1-based and bits
     * 0-based; updateDocument rebuilds it, and add and remove keep it current.
     */
    private BitSet usedContactId;

    /**
     * Fixes the mode for the lifetime of the object; a null context is logged but still stored,
     * which leaves the add and update methods doing nothing.
     */
    public ContactsXml(Context context, ConnectionModeType currentMode) {
        rootDocument = null;
        this.context = null;
        currentModeTag = "";
        // The unit contact limit is only the initial size hint, and BitSet grows as higher ids
        // are set.
        usedContactId = new BitSet(AddressBook.MAX_UNIT_CONTACTS);

        if (context == null) {
            Log.e(this.getClass().getSimpleName(), "Context is null!");
        }
        this.context = context;

        // NORMALMODE and any unlisted mode both map to the NormalMode element.
        switch (currentMode) {
            case NORMALMODE:
                currentModeTag = "NormalMode";
                break;
            case NGNMODE:
                currentModeTag = "NGNMode";
                break;
            case NATTRAVERSALMODE:
                currentModeTag = "NATMode";
                break;
            default:
                currentModeTag = "NormalMode";
                break;
        }
    }

    /**
     * Must run before the other methods. It replaces the stored document and rebuilds the used-id
     * set from the current mode's AddressNumber values. A null argument is only logged, so the
     * previous document and id set stay as they were.
     */
    public void updateDocument(Document rootDocument) {
        if (rootDocument == null) {
            Log.e(this.getClass().getSimpleName(), "rootDocument is null!");
        } else {
            this.rootDocument = rootDocument;

            try {
                // Retrieve the list of Address Items of the current mode
                NodeList addressNodeList = (NodeList) XPathFactory
                        .newInstance()
                        .newXPath()
                        .evaluate("/Book/" + currentModeTag + "/Address",
                                rootDocument, XPathConstants.NODESET);

                // reset currently stored addressBook Items
                usedContactId.clear();

                // Example: an entry whose AddressNumber is 5 sets bit 4. A value that is not an
                // integer throws NumberFormatException, which the XPath catch below does not
                // handle.
                for (int addressNodeListIndex = 0;
                     addressNodeListIndex < addressNodeList.getLength();
                     addressNodeListIndex++) {
                    Element addressElem = (Element) addressNodeList.item(
                            addressNodeListIndex);
                    Element addressNumberElem = (Element) addressElem
                            .getElementsByTagName("AddressNumber").item(0);
                    int contactIdIndex = Integer
                            .parseInt(addressNumberElem.getTextContent()) - 1;
                    usedContactId.set(contactIdIndex, true);
                }

            } catch (XPathExpressionException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Returns the text of /Book/AddressVersion, or an empty string when no document is loaded or
     * the expression fails.
     */
    public String getAddressBookVersion() {
        String addressBookVersion = "";
        if (rootDocument != null) {
            try {
                Element addressVersionElem = (Element) XPathFactory
                        .newInstance()
                        .newXPath()
                        .evaluate("/Book/AddressVersion", rootDocument,
                                XPathConstants.NODE);
                // The version is read from the top of the book, not from the mode element, so it
                // is shared by all modes.
                addressBookVersion = addressVersionElem.getTextContent();

            } catch (XPathExpressionException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }
        return addressBookVersion;
    }

    /**
     * Builds a new list on each call, kept sorted by contact id so that binarySearch can find
     * entries. A unit entry becomes an item with an address. A group entry becomes an item whose
     * site list holds the same objects as the list entries for its linked contacts. Each of these
     * members is built early when it has not been reached yet.
     */
    public List<AddressBookItem> getAddressListItems() {
        List<AddressBookItem> addressBookItemList = new ArrayList<>();

        try {
            if (rootDocument != null) {
                // Retrieve the list of Address Items of the current mode
                NodeList addressNodeList = (NodeList) XPathFactory
                        .newInstance()
                        .newXPath()
                        .evaluate("/Book/" + currentModeTag + "/Address",
                                rootDocument, XPathConstants.NODESET);

                // Clear cached address books.
                if (addressNodeList != null && addressNodeList.getLength() > 0) {
                    addressBookItemList.clear();
                } else {
                    // With no Address entries in the current mode, the empty list is returned at
                    // once.
                    return addressBookItemList;
                }

                // Entries are visited in document order, which does not have to match contact id
                // order; sorted insertion and the early building of members make up for that.
                for (int addressIndex = 0; addressIndex < addressNodeList
                        .getLength(); addressIndex++) {
                    AddressBookItem addressBookItem = new AddressBookItem();
                    Element addressElem = (Element) addressNodeList
                            .item(addressIndex);

                    Element addressNumberElem = (Element) addressElem
                            .getElementsByTagName("AddressNumber")
                            .item(0);
                    int addressNumber = Integer.parseInt(
                            addressNumberElem.getTextContent());
                    addressBookItem.setContactId(addressNumber);

                    // Retrieving item's name (Group name)
                    Element addressNameElem = (Element) addressElem
                            .getElementsByTagName("AddressName").item(0);
                    String addressName = addressNameElem.getTextContent();
                    addressBookItem.setGroupName(addressName);

                    // Is item a H.323 call
                    Element callTypeElem = (Element) addressElem
                            .getElementsByTagName("CallType").item(0);
                    // Only the exact text "1" counts as H.323; any other value, including "0",
                    // gives false.
                    boolean h323Call = callTypeElem.getTextContent()
                            .equals("1");
                    addressBookItem.setH323Call(h323Call);

                    // Retrieve item's speedDial index
                    Element speedDialElem = (Element) addressElem
                            .getElementsByTagName("SpeedDial").item(0);
                    int speedDial = Integer.parseInt(speedDialElem
                            .getTextContent());
                    addressBookItem.setSpeedDial(speedDial);

                    // Retrieve item's URI element
                    Element addressUriElem = (Element) addressElem
                            .getElementsByTagName("AddressURI").item(0);
                    String addressUri = addressUriElem.getTextContent();

                    // Retrieve links to "sub-sites"
                    Element link1Elem = (Element) addressElem
                            .getElementsByTagName("Link1").item(0);
                    Element link2Elem = (Element) addressElem
                            .getElementsByTagName("Link2").item(0);
                    Element link3Elem = (Element) addressElem
                            .getElementsByTagName("Link3").item(0);
                    int link1Ref = Integer.parseInt(link1Elem.getTextContent());
                    int link2Ref = Integer.parseInt(link2Elem.getTextContent());
                    int link3Ref = Integer.parseInt(link3Elem.getTextContent());

                    // All three links at -1 marks a unit entry with its own URI; any other
                    // combination is read as a group, whose own AddressURI is ignored.
                    if (link1Ref == -1 && link2Ref == -1 && link3Ref == -1) {
                        // this is a unit address book item (contains single
                        // address uri).
                        addressBookItem.setAddress(addressUri);
                    } else {
                        // this item is a group
                        Comparator<AddressBookItem> contactIdOrder
                                = new Comparator<AddressBookItem>() {
                            // Orders by contact id ascending, the same ordering
                            // insertAddressBookItemSorted uses, so binarySearch over the list is
                            // valid.
                            public int compare(AddressBookItem item1,
                                    AddressBookItem item2) {
                                return item1.getContactId() < item2
                                        .getContactId() ? -1 :
                                        item1.getContactId() > item2
                                                .getContactId() ?
                                                1 : 0;
                            }
                        };

                        // create an address book item only for the search key
                        AddressBookItem searchKey = new AddressBookItem();

                        // we keep reference to each AddressBookItem that is
                        // considered as a member of this group
                        List<AddressBookItem> sitePairs
                                = new ArrayList<>();

                        // Finds the linked entry by matching its AddressNumber text; for example,
                        // link1Ref 7 gives /Book/NormalMode/Address[AddressNumber='7'] in normal
                        // mode.
                        Element site1AddressElem =
                                (Element) XPathFactory.newInstance().newXPath()
                                        .evaluate("/Book/" + currentModeTag +
                                                        "/" +
                                                        "Address" + "[" + "AddressNumber" + "='" +
                                                        link1Ref + "']",
                                                rootDocument,
                                                XPathConstants.NODE);
                        Element site1AddressNumElem =
                                (Element) site1AddressElem.getElementsByTagName(
                                        "AddressNumber").item(0);
                        int site1ContactId = Integer
                                .parseInt(site1AddressNumElem.getTextContent());
                        searchKey.setContactId(site1ContactId);
                        // A negative result means no item with this id has been built yet, because
                        // its Address element comes later in the document.
                        int site1AryIndex = Collections
                                .binarySearch(addressBookItemList, searchKey,
                                        contactIdOrder);
                        AddressBookItem site1Ref = null;
                        // The member is built from its own element and added to the list now. When
                        // the outer loop later reaches that element, insertAddressBookItemSorted
                        // finds the id already present and drops the new copy, so the group and
                        // the list share one object.
                        if (site1AryIndex < 0) {
                            // item not found in cache. i.e sub-item was listed
                            // after
                            // current item
                            site1Ref = new AddressBookItem();
                            site1Ref.setContactId(site1ContactId);

                            Element site1GroupElem =
                                    (Element) site1AddressElem
                                            .getElementsByTagName(
                                                    "AddressName").item(0);
                            site1Ref.setGroupName(
                                    site1GroupElem.getTextContent());

                            Element site1CallTypeElem =
                                    (Element) site1AddressElem
                                            .getElementsByTagName(
                                                    "CallType").item(0);
                            site1Ref.setH323Call(site1CallTypeElem
                                    .getTextContent().equals("1"));

                            Element site1AddressUriElem =
                                    (Element) site1AddressElem
                                            .getElementsByTagName(
                                                    "AddressURI").item(0);
                            site1Ref.setAddress(
                                    site1AddressUriElem.getTextContent());

                            Element site1SpeedDialElem =
                                    (Element) site1AddressElem
                                            .getElementsByTagName(
                                                    "SpeedDial").item(0);
                            int site1SpeedDial = Integer
                                    .parseInt(site1SpeedDialElem
                                            .getTextContent());
                            site1Ref.setSpeedDial(site1SpeedDial);

                            // Add item to an index
                            insertAddressBookItemSorted(
                                    addressBookItemList, site1Ref);
                        } else {
                            // The member was already built, either as its own entry or as a member
                            // of an earlier group, so that object is reused.
                            site1Ref =
                                    addressBookItemList.get(site1AryIndex);
                        }
                        // Members are stored in link order, Link1 first; the add and update
                        // methods write them back in this same order.
                        sitePairs.add(site1Ref);

                        // The second member is resolved the same way as the first: XPath lookup,
                        // binary search, then reuse or early build.
                        Element site2AddressElem
                                = (Element) XPathFactory.newInstance()
                                .newXPath().evaluate(
                                        "/Book/" + currentModeTag + "/" +
                                                "Address" + "[" +
                                                "AddressNumber" + "='" + link2Ref +
                                                "']", rootDocument,
                                        XPathConstants.NODE);
                        Element site2AddressNumElem =
                                (Element) site2AddressElem.getElementsByTagName(
                                        "AddressNumber").item(0);
                        int site2ContactId = Integer
                                .parseInt(site2AddressNumElem.getTextContent());
                        searchKey.setContactId(site2ContactId);
                        int site2AryIndex = Collections
                                .binarySearch(addressBookItemList, searchKey,
                                        contactIdOrder);
                        AddressBookItem site2Ref = null;
                        if (site2AryIndex < 0) {
                            // Sub-item 2 is not loaded yet, so we create an
                            // AddressBookItem and insert it into this index
                            site2Ref = new AddressBookItem();
                            site2Ref.setContactId(site2ContactId);

                            Element site2GroupElem =
                                    (Element) site2AddressElem
                                            .getElementsByTagName(
                                                    "AddressName").item(0);
                            site2Ref.setGroupName(
                                    site2GroupElem.getTextContent());

                            Element site2CallTypeElem =
                                    (Element) site2AddressElem
                                            .getElementsByTagName(
                                                    "CallType").item(0);
                            site2Ref.setH323Call(site2CallTypeElem
                                    .getTextContent().equals("1"));

                            Element site2AddressUriElem =
                                    (Element) site2AddressElem
                                            .getElementsByTagName(
                                                    "AddressURI").item(0);
                            site2Ref.setAddress(
                                    site2AddressUriElem.getTextContent());

                            Element site2SpeedDialElem =
                                    (Element) site2AddressElem
                                            .getElementsByTagName(
                                                    "SpeedDial").item(0);
                            int site2SpeedDial = Integer
                                    .parseInt(site2SpeedDialElem
                                            .getTextContent());
                            site2Ref.setSpeedDial(site2SpeedDial);

                            // Add new item to an index
                            insertAddressBookItemSorted(
                                    addressBookItemList, site2Ref);
                        } else {
                            site2Ref =
                                    addressBookItemList.get(site2AryIndex);
                        }
                        sitePairs.add(site2Ref);

                        // A third member is read only when Link3 is set, so a parsed group has two
                        // or three members.
                        if (link3Ref != -1) {
                            Element site3AddressElem
                                    = (Element) XPathFactory.newInstance()
                                    .newXPath().evaluate(
                                            "/Book/" + currentModeTag + "/" +
                                                    "Address" + "[" +
                                                    "AddressNumber" + "='" + link3Ref +
                                                    "']", rootDocument,
                                            XPathConstants.NODE);

                            Element site3AddressNumElem =
                                    (Element) site3AddressElem
                                            .getElementsByTagName(
                                                    "AddressNumber").item(
                                            0);
                            int site3ContactId =
                                    Integer.parseInt(
                                            site3AddressNumElem
                                                    .getTextContent
                                                            ());
                            searchKey.setContactId(site3ContactId);
                            int site3AryIndex =
                                    Collections.binarySearch(
                                            addressBookItemList, searchKey,
                                            contactIdOrder);
                            AddressBookItem site3Ref = null;
                            // Same handling as the first two members: build and insert when
                            // missing, otherwise reuse.
                            if (site3AryIndex < 0) {
                                // Sub-item 3 is not loaded yet, so we create
                                // an AddressBookItem and insert it into this
                                // index
                                site3Ref = new AddressBookItem();
                                site3Ref.setContactId(site3ContactId);

                                Element site3GroupElem =
                                        (Element) site3AddressElem
                                                .getElementsByTagName(
                                                        "AddressName").item(
                                                0);
                                site3Ref.setGroupName(
                                        site3GroupElem.getTextContent());
                                Element site3CallTypeElem =
                                        (Element) site3AddressElem
                                                .getElementsByTagName(
                                                        "CallType").item(0);
                                site3Ref.setH323Call(site3CallTypeElem
                                        .getTextContent().equals("1"));

                                Element site3AddressUriElem =
                                        (Element) site3AddressElem
                                                .getElementsByTagName(
                                                        "AddressURI").item(
                                                0);
                                site3Ref.setAddress(
                                        site3AddressUriElem.getTextContent());

                                Element site3SpeedDialElem =
                                        (Element) site3AddressElem
                                                .getElementsByTagName(
                                                        "SpeedDial").item(0);
                                int site3SpeedDial = Integer
                                        .parseInt(site3SpeedDialElem
                                                .getTextContent());
                                site3Ref.setSpeedDial(site3SpeedDial);

                                // Add new item to an index
                                insertAddressBookItemSorted(
                                        addressBookItemList, site3Ref);
                            } else {
                                site3Ref =
                                        addressBookItemList.get(
                                                site3AryIndex);
                            }
                            sitePairs.add(site3Ref);
                        }
                        // The group keeps references to the shared list objects, not copies, so a
                        // change made through one is seen through the other.
                        addressBookItem.setSiteNames(sitePairs);
                    }
                    // If a member lookup already added an item with this contact id, this call
                    // adds nothing and the earlier object stays in the list.
                    insertAddressBookItemSorted(addressBookItemList,
                            addressBookItem);
                }
            }
        } catch (XPathExpressionException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
        return addressBookItemList;
    }

    /**
     * Writes an existing item's fields back to its Address element, found by contact id. Nothing
     * happens without a document and context, and only items of type UNIT are written. A null item
     * or an id of -1 is logged. When no element has the id, nothing changes and nothing is logged.
     * AddressType and AddressNumber are left as they are.
     */
    public void updateAddressBookItem(
            AddressBookItem addressBookItem) {
        try {
            if (rootDocument != null && context != null) {
                if (addressBookItem == null) {
                    Log.e(this.getClass().getSimpleName(),
                            "Address book item to update is null!");
                } else if (addressBookItem.getContactId() == -1) {
                    Log.e(this.getClass().getSimpleName(),
                            "Address book item has invalid contact id?");
                } else if (addressBookItem.getContactType().equals(
                        ContactType.UNIT)) {

                    // we first need to get the element containing info on
                    // this item
                    Element addressElem = (Element) XPathFactory
                            .newInstance()
                            .newXPath()
                            .evaluate(
                                    "/Book/"
                                            + currentModeTag
                                            + "/Address[AddressNumber='"
                                            + addressBookItem.getContactId()
                                            + "']", rootDocument,
                                    XPathConstants.NODE);

                    if (addressElem != null) {
                        Element addressNameElem = (Element) addressElem
                                .getElementsByTagName("AddressName").item(0);
                        addressNameElem.setTextContent(addressBookItem
                                .getGroupName());

                        // The kana field is given the same text as the name.
                        Element addressKanaElem = (Element) addressElem
                                .getElementsByTagName("AddressKana").item(0);
                        addressKanaElem
                                .setTextContent(addressBookItem.getGroupName());

                        Element addressUriElem = (Element) addressElem
                                .getElementsByTagName("AddressURI").item(0);
                        // Only a single-site item keeps a URI; a group's URI is written as empty.
                        addressUriElem.setTextContent(
                                addressBookItem.isSingleSiteItem() ?
                                        addressBookItem.getAddress() : "");

                        Element speedDialElem = (Element) addressElem
                                .getElementsByTagName("SpeedDial").item(0);
                        speedDialElem.setTextContent(""
                                + addressBookItem.getSpeedDial());

                        // Each link is reset to -1 and then set from the site list only when it
                        // has exactly two or three members. Example: members with ids 4 and 9 give
                        // Link1=4, Link2=9, Link3=-1; a single-site item keeps all three at -1.
                        for (int linkRef = 1; linkRef < 4; linkRef++) {
                            String linkRefElemName = "";
                            switch (linkRef) {
                                case 1:
                                    linkRefElemName = "Link1";
                                    break;
                                case 2:
                                    linkRefElemName = "Link2";
                                    break;
                                case 3:
                                    linkRefElemName = "Link3";
                                    break;
                            }
                            Element linkRefElem = (Element) addressElem
                                    .getElementsByTagName(linkRefElemName)
                                    .item(0);
                            linkRefElem.setTextContent("-1");
                            if (!addressBookItem.isSingleSiteItem()) {
                                if (addressBookItem.getSiteNames().size() ==
                                        2) {
                                    if (linkRef == 1) {
                                        linkRefElem.setTextContent(""
                                                + addressBookItem
                                                .getSiteNames().get(0)
                                                .getContactId());
                                    } else if (linkRef == 2) {
                                        linkRefElem.setTextContent(""
                                                + addressBookItem
                                                .getSiteNames().get(1)
                                                .getContactId());
                                    }
                                } else if (addressBookItem.getSiteNames()
                                        .size() == 3) {
                                    if (linkRef == 1) {
                                        linkRefElem.setTextContent(""
                                                + addressBookItem
                                                .getSiteNames().get(0)
                                                .getContactId());
                                    } else if (linkRef == 2) {
                                        linkRefElem.setTextContent(""
                                                + addressBookItem
                                                .getSiteNames().get(1)
                                                .getContactId());
                                    } else if (linkRef == 3) {
                                        linkRefElem.setTextContent(""
                                                + addressBookItem
                                                .getSiteNames().get(2)
                                                .getContactId());
                                    }
                                }
                            }
                        }

                        // Stored as "1" for H.323 and "0" otherwise, matching how
                        // getAddressListItems reads it.
                        Element callTypeElem = (Element) addressElem
                                .getElementsByTagName("CallType").item(0);
                        callTypeElem
                                .setTextContent(addressBookItem.isH323Call() ?
                                        "1" : "0");
                    }
                }
            }
        } catch (XPathExpressionException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Adds an item that has no id yet (contact id -1). It gives the item the lowest free id and
     * appends a new Address element to the current mode. Child elements are written in a fixed
     * order: AddressNumber, AddressType, AddressName, AddressKana, AddressURI, SpeedDial, Link1 to
     * Link3, CallType. An item that already has an id is logged and not added.
     */
    public void addAddressBookItem(
            AddressBookItem newAddressBookItem) {
        try {
            if (rootDocument != null && context != null) {
                if (newAddressBookItem == null) {
                    Log.e(this.getClass().getSimpleName(),
                            "New address book item to add is null!");
                } else if (newAddressBookItem.getContactId() == -1) {

                    // Sub-sites without an id are added first so that they
                    // get their own contact ids

                    if (!newAddressBookItem.isSingleSiteItem()) {
                        // Members that have no id are added first, through recursion, so that
                        // their ids are known when the group's links are written.
                        for (AddressBookItem item : newAddressBookItem
                                .getSiteNames()) {
                            if (item.getContactId() == -1) {
                                addAddressBookItem(item);
                            }
                        }
                    }

                    // Find the first available contactId
                    int nextAvailableId = usedContactId.nextClearBit(0) + 1;

                    // The lowest clear bit gives the smallest free id. Example: bits 0, 1 and 3
                    // set gives nextClearBit 2 and id 3. The bit is then set so that a later add
                    // cannot use the same id.
                    newAddressBookItem.setContactId(nextAvailableId);

                    // Set this contact id so that the next addressBookItem
                    // will not use the same id.
                    usedContactId.set(nextAvailableId - 1);

                    // Despite its name, this is the element of the current mode, which may not be
                    // NormalMode; the new entry goes at the end of its list.
                    Element normalModeElem = (Element) XPathFactory
                            .newInstance()
                            .newXPath()
                            .evaluate("/Book/" + currentModeTag, rootDocument,
                                    XPathConstants.NODE);

                    Element addressElem = rootDocument.createElement("Address");
                    normalModeElem.appendChild(addressElem);

                    Element addressNumberElem = rootDocument
                            .createElement("AddressNumber");
                    addressNumberElem.setTextContent(""
                            + newAddressBookItem.getContactId());
                    addressElem.appendChild(addressNumberElem);

                    // 0 marks a single-site entry and 1 marks a group.
                    Element addressTypeElem = rootDocument
                            .createElement("AddressType");
                    addressTypeElem.setTextContent((newAddressBookItem
                            .isSingleSiteItem() ? 0 : 1) + "");
                    addressElem.appendChild(addressTypeElem);

                    Element addressNameElem = rootDocument
                            .createElement("AddressName");
                    addressNameElem.setTextContent(newAddressBookItem
                            .getGroupName());
                    addressElem.appendChild(addressNameElem);

                    Element addressKanaElem = rootDocument
                            .createElement("AddressKana");
                    addressKanaElem.setTextContent(newAddressBookItem
                            .getGroupName());
                    addressElem.appendChild(addressKanaElem);

                    // A group's own URI is stored empty, as in updateAddressBookItem.
                    Element addressUriElem = rootDocument
                            .createElement("AddressURI");
                    addressUriElem.setTextContent(newAddressBookItem
                            .isSingleSiteItem() ? newAddressBookItem
                            .getAddress() : "");
                    addressElem.appendChild(addressUriElem);

                    Element speedDialElem = rootDocument
                            .createElement("SpeedDial");
                    speedDialElem.setTextContent(""
                            + newAddressBookItem.getSpeedDial());
                    addressElem.appendChild(speedDialElem);

                    // Link n gets the id of member n - 1 when that member exists, and -1
                    // otherwise. Example: members with ids 2, 6 and 8 fill all three links, while
                    // two members leave Link3 at -1. Members past the third are not written.
                    for (int linkRef = 1; linkRef < 4; linkRef++) {
                        String linkRefElemName = "";
                        switch (linkRef) {
                            case 1:
                                linkRefElemName = "Link1";
                                break;
                            case 2:
                                linkRefElemName = "Link2";
                                break;
                            case 3:
                                linkRefElemName = "Link3";
                                break;
                        }
                        Element linkRefElem = rootDocument
                                .createElement(linkRefElemName);
                        addressElem.appendChild(linkRefElem);
                        linkRefElem.setTextContent("-1");

                        if (!newAddressBookItem.isSingleSiteItem()) {
                            if (linkRef <= newAddressBookItem.getSiteNames()
                                    .size()) {
                                linkRefElem.setTextContent(""
                                        + newAddressBookItem.getSiteNames()
                                        .get(linkRef - 1)
                                        .getContactId());
                            }
                        }
                    }

                    // CallType is written last, after the links.
                    Element callTypeElem = rootDocument
                            .createElement("CallType");
                    callTypeElem
                            .setTextContent(newAddressBookItem.isH323Call() ?
                                    "1" : "0");
                    addressElem.appendChild(callTypeElem);
                } else {
                    Log.e(this.getClass().getSimpleName(),
                            "New address book item has invalid contact id?");
                }
            }
        } catch (DOMException e) {
            // A DOMException is logged with its numeric code, not its message; any other exception
            // is logged by message. Either way the id may already be marked as used and the
            // element partly built.
            Log.e(this.getClass().getSimpleName(), "DOM Exception Code = " +
                    e.code);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Deletes the current mode's Address element with the item's contact id and frees that id for
     * reuse. A null item or an id of -1 is logged. An id with no matching element is logged at
     * info level and leaves the id set unchanged.
     */
    public void removeAddressBookItem(AddressBookItem addressBookItemToRemove) {
        try {
            if (rootDocument != null) {

                if (addressBookItemToRemove == null) {
                    Log.e(this.getClass().getSimpleName(),
                            "Existing item to remove is null!");
                } else if (addressBookItemToRemove.getContactId() == -1) {
                    Log.e(this.getClass().getSimpleName(),
                            "Item has invalid contact id?");
                } else {
                    Element addressElementToRemove = (Element) XPathFactory.newInstance().newXPath()
                            .evaluate("/Book/" + currentModeTag + "/Address[AddressNumber='" +
                                            addressBookItemToRemove.getContactId()
                                            + "']",
                                    rootDocument,
                                    XPathConstants.NODE);

                    if (addressElementToRemove == null) {
                        Log.i(this.getClass().getSimpleName(), "Address element " +
                                "to remove is not found!");
                    } else {
                        // The element is detached from its parent, and then bit id - 1 is cleared
                        // so the next addAddressBookItem can reuse the id. Groups whose links
                        // point at this id are not changed.
                        addressElementToRemove.getParentNode()
                                .removeChild(addressElementToRemove);

                        // Release this contact id so that a new
                        // addressBookItem can use it again.
                        usedContactId.clear(addressBookItemToRemove.getContactId() -
                                1);
                    }
                }
            }
        } catch (XPathExpressionException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        } catch (DOMException e) {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Serialises the whole document, not just the current mode, through an identity Transformer;
     * it returns null when no document is loaded or the transform fails.
     */
    public String toString() {
        String xmlString = null;
        if (rootDocument == null) {
            Log.e(this.getClass().getSimpleName(), "rootDocument is null!");
        } else {
            try {
                TransformerFactory transfac = TransformerFactory.newInstance();
                Transformer trans = transfac.newTransformer();
                // This Apache-specific property sets the indent width to two spaces; it takes
                // effect together with INDENT set to yes.
                trans.setOutputProperty
                        ("{http://xml.apache.org/xslt}indent-amount", "2");
                trans.setOutputProperty(OutputKeys.INDENT, "yes");

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(rootDocument);
                trans.transform(source, result);
                xmlString = sw.toString();
            } catch (TransformerConfigurationException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            } catch (TransformerException e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }
        return xmlString;
    }

    /**
     * Inserts an item into a list already sorted by contact id, keeping it sorted and free of
     * duplicate ids. A null list or item does nothing, and an item whose id is already present is
     * not added. The position comes from a linear scan for the first larger id. Example: ids [2,
     * 5, 9] and new id 7 puts it at index 2; id 12 goes at the end.
     */
    private void insertAddressBookItemSorted(
            List<AddressBookItem> addressBookItemList,
            AddressBookItem newAddressBookItem) {
        if (!(addressBookItemList == null || newAddressBookItem == null)) {
            Comparator<AddressBookItem> contactIdOrder = new Comparator<AddressBookItem>() {
                public int compare(AddressBookItem item1,
                                   AddressBookItem item2) {
                    return item1.getContactId() < item2.getContactId() ? -1 :
                            item1.getContactId() > item2.getContactId() ?
                                    1 : 0;
                }
            };
            if (Collections.binarySearch(addressBookItemList,
                    newAddressBookItem, contactIdOrder) < 0) {
                boolean inserted = false;
                for (int i = 0; i < addressBookItemList.size(); i++) {
                    if (contactIdOrder
                            .compare(addressBookItemList.get(i),
                                    newAddressBookItem) > 0) {
                        // Inserting before the first larger id keeps the order that later
                        // binarySearch calls rely on.
                        addressBookItemList.add(i, newAddressBookItem);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    // No larger id was found, so the item goes at the end; this is also the case
                    // for an empty list.
                    addressBookItemList.add(newAddressBookItem);
                }
            }
        }
    }
}
