/*
 * Downloads the unit's call history XML through the application's CgiCall and parses the section
 * for the configured connection mode into CallHistory entries. It then fills in contact details
 * for each entry from the address book. getAllCallHistory drives the flow in a fixed order:
 * download, compare with the copy held in lastXml, parse with parseCallHistoryXml, then match with
 * updateCallHistoryInfoList. clearLastXmlBuffer resets lastXml so the next download is parsed
 * again. The address-book matching methods are public, so single entries or whole lists can be
 * refreshed without a download.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ixnenor.panasonic.hdvcassistant.HDVCAssistantApplication;
import com.ixnenor.panasonic.hdvcassistant.cgi.CgiCall;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Manages Call History of the unit.
 */
public class CallHistoryManager {

    /**
     * Obtained by casting the constructor's Context, so that context must be the
     * HDVCAssistantApplication instance or construction throws ClassCastException.
     */
    private HDVCAssistantApplication app;
    private AddressBook addressBook;
    /**
     * Fixed at construction; it selects which mode section of the XML parseCallHistoryXml reads.
     */
    private ConnectionModeType connectionModeType;
    /**
     * Last XML text accepted for parsing; null means the next successful download is always
     * parsed.
     */
    private String lastXml;

    public CallHistoryManager(Context context, AddressBook addressBook,
                              ConnectionModeType connectionModeType) {
        this.app = (HDVCAssistantApplication) context;
        this.addressBook = addressBook;
        this.connectionModeType = connectionModeType;
    }

    /**
     * Gets all Call History entries from the unit.
     *
     * @param alwaysParse Whether always parse Call History. If it is false,
     *                    XML data equal to the last downloaded data is not parsed again.
     * @return All Call History entries, an empty list if parsing failed, or null if
     *         nothing was downloaded or the data did not change.
     */
    public List<CallHistory> getAllCallHistory(boolean alwaysParse) {

        // Stays null unless parsing runs, so a missing CgiCall, a null or non-200 download result,
        // or unchanged XML all return null; callers must tell null (nothing new) apart from an
        // empty list (error or no entries).
        List<CallHistory> callHistoryList = null;

        CgiCall cgiCall = app.getCgiCall();
        if (cgiCall != null) {
            Pair<Integer, String> result = cgiCall.downloadCallHistory();
            // result.first is unboxed for the comparison with HTTP_OK.
            if (result != null && result.first == HttpURLConnection.HTTP_OK) {
                String xml = null;
                try {
                    xml = result.second;
                    // Parses when forced, on the first download, or when the text differs from the
                    // previous one; e.g. two identical downloads in a row with alwaysParse false
                    // give a list, then null.
                    if (alwaysParse || lastXml == null || !lastXml.equals(xml)) {
                        // Stored before parsing, so XML that then fails to parse also counts as
                        // seen, and an identical download returns null unless alwaysParse is true.
                        lastXml = xml;
                        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                        Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));
                        callHistoryList = parseCallHistoryXml(doc);
                        // Runs inside the try, so an exception from the address-book lookup also
                        // turns the result into an empty list.
                        updateCallHistoryInfoList(callHistoryList);
                    }

                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), e.toString());

                    // return empty list on error
                    callHistoryList = new ArrayList<CallHistory>();
                }
            }
        }

        return callHistoryList;
    }

    /**
     * Parses Call History data.
     *
     * @param doc XML Document.
     * @return Parsed Call History entries.
     */
    private List<CallHistory> parseCallHistoryXml(Document doc) {
        // The result is never null; any missing level of the expected element nesting yields an
        // empty list.
        List<CallHistory> callHistoryList = new ArrayList<CallHistory>();
        if (doc != null) {
            // getElementsByTagName matches descendants at any depth, and only the first match at
            // each level is used.
            NodeList sectionList = doc.getElementsByTagName("CallHist");
            if (sectionList != null && sectionList.getLength() > 0) {
                Element callHistElement = (Element) sectionList.item(0);
                if (callHistElement != null) {
                    // If the mode matches none of these branches, sectionList still holds the
                    // CallHist list, so the steps below reuse the CallHist element itself as the
                    // section.
                    if (connectionModeType == ConnectionModeType.NORMALMODE) {
                        sectionList = callHistElement.getElementsByTagName("NormalMode");
                    } else if (connectionModeType == ConnectionModeType.NGNMODE) {
                        sectionList = callHistElement.getElementsByTagName("NGNMode");
                    } else if (connectionModeType == ConnectionModeType.NATTRAVERSALMODE) {
                        sectionList = callHistElement.getElementsByTagName("NATMode");
                    }

                    if (sectionList != null && sectionList.getLength() > 0) {
                        callHistElement = (Element) sectionList.item(0);
                        if (callHistElement != null) {
                            // Outgoing entries from HistSend are added first, then incoming
                            // entries from HistRecv, so the list is grouped by direction, each
                            // group in document order.
                            NodeList directionList = callHistElement.getElementsByTagName("HistSend");
                            if (directionList != null && directionList.getLength() > 0) {
                                Element histSendElement = (Element) directionList.item(0);
                                if (histSendElement != null) {
                                    NodeList histList = histSendElement.getElementsByTagName("Hist");

                                    for (int i = 0; i < histList.getLength(); i++) {
                                        CallHistory callHistory = new CallHistory();
                                        // Entries whose parseXml returns false are dropped; the
                                        // direction is set only on accepted ones.
                                        if (callHistory.parseXml((Element) histList.item(i))) {
                                            callHistory.setCallDirectionType(CallDirectionType.OUTGOING);
                                            callHistoryList.add(callHistory);
                                        }
                                    }
                                }
                            }

                            directionList = callHistElement.getElementsByTagName("HistRecv");
                            if (directionList != null && directionList.getLength() > 0) {
                                Element histRecvElement = (Element) directionList.item(0);
                                if (histRecvElement != null) {
                                    NodeList histList = histRecvElement.getElementsByTagName("Hist");

                                    for (int i = 0; i < histList.getLength(); i++) {
                                        CallHistory callHistory = new CallHistory();
                                        if (callHistory.parseXml((Element) histList.item(i))) {
                                            callHistory.setCallDirectionType(CallDirectionType.INCOMING);
                                            callHistoryList.add(callHistory);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return callHistoryList;
    }

    /**
     * Searches the address book and updates the Call History info if found in address book.
     *
     * @param callHistory The Call History entry to update party info from the address book.
     */
    public void updateCallHistoryInfo(CallHistory callHistory) {
        // Entries without party data are left untouched and keep whatever contact type and setting
        // name they had.
        if (callHistory == null || callHistory.getParty() == null) {
            return;
        }

        // One simple address per party, in party order; this order is what pairs parties with site
        // names below.
        List<String> callHistorySites = new ArrayList<String>();
        for (CallHistory.PartyInfo party : callHistory.getParty()) {
            callHistorySites.add(party.getSimpleAddress());
        }

        // The second argument is true only for H323 calls.
        AddressBookItem abItem =
                addressBook.searchAddressBook(callHistorySites, callHistory.getCallType() == CallSessionType.H323);
        // A match is accepted only when the counts line up: a single-site item against exactly one
        // party, or an item whose site-name count equals the party count; e.g. a three-site item
        // found for a two-party call falls to the unregistered branch.
        if (abItem != null &&
                ((abItem.isSingleSiteItem() && callHistorySites.size() == 1) // 1 party vs. Single site entry
                        || (abItem.getSiteNames().size() == callHistorySites.size()))) {  // Sites in entry equal to number of parties
            callHistory.setContactType(abItem.getContactType());
            callHistory.setSettingName(abItem.getGroupName());

            CallHistory.PartyInfo[] parties = callHistory.getParty();
            // A single-site item updates only parties[0].
            if (abItem.isSingleSiteItem()) {
                parties[0].setContactType(abItem.getContactType());
                parties[0].setDisplayName(abItem.getGroupName());
            } else {
                List<AddressBookItem> siteNames = abItem.getSiteNames();
                // Parties and site names are paired by index; the size check above keeps
                // siteNames.get(i) in range.
                for (int i = 0; i < parties.length; i++) {
                    parties[i].setContactType(siteNames.get(i).getContactType());
                    parties[i].setDisplayName(siteNames.get(i).getGroupName());
                }
            }
        } else {
            // No match or a count mismatch marks the whole entry unregistered with an empty
            // setting name; party display names are not cleared here.
            callHistory.setContactType(ContactType.UNREGISTERED);
            callHistory.setSettingName("");
        }
    }

    /**
     * Update Call History info for each entry.
     *
     * @param list CallHistory list.
     */
    public void updateCallHistoryInfoList(List<CallHistory> list) {
        // A null list is ignored; entries are updated in place, so the caller's list objects are
        // changed rather than copied.
        if (list == null) {
            return;
        }

        for (CallHistory item : list) {
            updateCallHistoryInfo(item);
        }
    }

    /**
     * Clears the lastXml buffer so that the next downloaded data is always parsed.
     */
    public void clearLastXmlBuffer() {
        lastXml = null;
    }

}
