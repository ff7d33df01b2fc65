/*
 * Represents one call history entry together with one PartyInfo for each remote site. An entry is
 * filled in one of three ways: from a call history XML element through parseXml, through the full
 * constructor, or from a Parcel. parseXml reads the shared fields first and then reads the parties
 * using numbered element names. The parcel format is a flat run of fields followed by the parties
 * with no count, so the reader relies on remoteSiteNumber, written earlier, to know how many
 * parties to read.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixnenor.panasonic.hdvcassistant.xml.XmlUtil;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * @brief class to correspond to a call history element. <br>
 * This class handles parsing out the address and all other data of a
 * call history entry.
 */

public class CallHistory implements IListItem, Parcelable {

    /**
     * Used by Android to rebuild entries from a Parcel through readFromParcel.
     */
    public static final Parcelable.Creator<CallHistory> CREATOR = new Parcelable.Creator<CallHistory>() {
        @Override
        public CallHistory createFromParcel(Parcel source) {
            return new CallHistory(source);
        }

        @Override
        public CallHistory[] newArray(int size) {
            return new CallHistory[size];
        }
    };

    /**
     * Integer codes are copied as they come from the XML or the parcel; this class does not
     * interpret them.
     */
    private int historyNumber, historyType, duration, connectMode, remoteSiteNumber;
    private String sessionId, settingName;
    private Date date;
    private CallSessionType callType;
    /**
     * Holds one entry per remote site. parseXml and readFromParcel size it from remoteSiteNumber.
     */
    private PartyInfo[] parties;

    private CallDirectionType callDirectionType;
    /**
     * Set only here, so getListItemType reports DATA for every history entry.
     */
    private ListItemType itemType = ListItemType.DATA;
    private ContactType contactType = ContactType.UNREGISTERED;

    public CallHistory() {

    }

    public CallHistory(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Assigns every field through its setter. The party array is stored by reference, not copied.
     */
    public CallHistory(ContactType contactType, CallDirectionType callDirectionType, int historyNumber, int historyType,
                       int duration, String sessionId, Date date, String settingName, int connectMode,
                       int remoteSiteNumber, CallSessionType callType, PartyInfo[] party) {
        setContactType(contactType);
        setCallDirectionType(callDirectionType);
        setHistoryNumber(historyNumber);
        setHistoryType(historyType);
        setDuration(duration);
        setSessionId(sessionId);
        setDate(date);
        setSettingName(settingName);
        setConnectMode(connectMode);
        setRemoteSiteNumber(remoteSiteNumber);
        setCallType(callType);
        setParty(party);
    }

    @Override
    public ListItemType getListItemType() {
        return this.itemType;
    }

    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }

    public CallDirectionType getCallDirectionType() {
        return callDirectionType;
    }

    public void setCallDirectionType(CallDirectionType callType) {
        this.callDirectionType = callType;
    }

    public int getHistoryNumber() {
        return historyNumber;
    }

    public void setHistoryNumber(int historyNumber) {
        this.historyNumber = historyNumber;
    }

    public int getHistoryType() {
        return historyType;
    }

    public void setHistoryType(int historyType) {
        this.historyType = historyType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public int getConnectMode() {
        return connectMode;
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    public int getRemoteSiteNumber() {
        return remoteSiteNumber;
    }

    public void setRemoteSiteNumber(int remoteSiteNumber) {
        this.remoteSiteNumber = remoteSiteNumber;
    }

    public CallSessionType getCallType() {
        return callType;
    }

    public void setCallType(CallSessionType callType) {
        this.callType = callType;
    }

    public PartyInfo[] getParty() {
        return parties;
    }

    public void setParty(PartyInfo[] party) {
        this.parties = party;
    }

    /**
     * @param element a call history element. Its child elements are read:
     *                HistNumber, HistType, HistTime, HistSessID, HistDateSec,
     *                HistSettingName, HistConnectMode, HistRemoteSitesNum,
     *                HistCallType (0 = SIP, 1 = H.323) and, for each remote site
     *                n, the numbered party elements (HistAddress n etc.).
     * @return boolean indicates if the element is parsed successfully.
     */
    public boolean parseXml(Element element) {
        // A null element returns false and leaves every field unchanged.
        if (element != null) {
            this.historyNumber = XmlUtil.parseElementInteger(element, "HistNumber");
            this.historyType = XmlUtil.parseElementInteger(element, "HistType");
            this.duration = XmlUtil.parseElementInteger(element, "HistTime");
            this.sessionId = XmlUtil.parseElement(element, "HistSessID");

            // The value counts seconds, and Date expects milliseconds. For example, 1000 seconds
            // becomes 1,000,000 ms. A value of zero or less leaves the date as it was.
            long secondsFrom1970 = XmlUtil.parseElementLong(element, "HistDateSec");
            // the date is only set for a positive value; seconds are converted to milliseconds
            if (secondsFrom1970 > 0)
                this.date = new Date(secondsFrom1970 * 1000);

            this.settingName = XmlUtil.parseElement(element, "HistSettingName");
            this.connectMode = XmlUtil.parseElementInteger(element, "HistConnectMode");
            this.remoteSiteNumber = XmlUtil.parseElementInteger(element, "HistRemoteSitesNum");

            // The call type is 0 for SIP and 1 for H.323. Any other code sets callType to null.
            int calltype = XmlUtil.parseElementInteger(element, "HistCallType");

            switch (calltype) {
                case 0:
                    callType = CallSessionType.SIP;
                    break;
                case 1:
                    callType = CallSessionType.H323;
                    break;
                default:
                    callType = null;
            }
            boolean parseSuccess = true;
            // The array is allocated only for a positive count. With a count of zero, parties
            // keeps its previous value.
            if (remoteSiteNumber > 0)
                parties = new PartyInfo[remoteSiteNumber];
            // Element suffixes start at 1 while array slots start at 0. With remoteSiteNumber 2,
            // HistAddress1 fills parties[0] and HistAddress2 fills parties[1]. The loop stops at
            // the first failed party, which leaves the later slots null, and returns false.
            for (int i = 1; i <= remoteSiteNumber; i++) {
                this.parties[i - 1] = new PartyInfo();
                parseSuccess = this.parties[i - 1].parseXml(element, i);
                if (!parseSuccess)
                    break;
            }
            return parseSuccess;

        } else {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel exactly. The parties are appended without their
     * own count, so remoteSiteNumber must equal the array length or the reader gets out of step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(contactType.getType());
        dest.writeInt(callDirectionType.getType());
        dest.writeInt(historyNumber);
        dest.writeInt(historyType);
        dest.writeInt(duration);
        dest.writeString(sessionId);
        // The date is stored as milliseconds since the epoch and restored with new Date.
        dest.writeLong(date.getTime());
        dest.writeString(settingName);
        dest.writeInt(connectMode);
        dest.writeInt(remoteSiteNumber);
        // The call type is encoded as 0 for SIP, 1 for H.323 and -1 for anything else.
        // readFromParcel maps -1 back to null.
        if (this.callType == CallSessionType.SIP)
            dest.writeInt(0);
        else if (this.callType == CallSessionType.H323)
            dest.writeInt(1);
        else
            dest.writeInt(-1);

        for (PartyInfo partyInfo : parties) {
            partyInfo.writeToParcel(dest, flags);
        }
    }

    /**
     * Mirrors writeToParcel field by field, then reads as many parties as remoteSiteNumber states.
     */
    public void readFromParcel(Parcel in) {
        this.contactType = ContactType.fromInt(in.readInt());
        this.callDirectionType = CallDirectionType.fromInt(in.readInt());
        this.historyNumber = in.readInt();
        this.historyType = in.readInt();
        this.duration = in.readInt();
        this.sessionId = in.readString();
        this.date = new Date(in.readLong());
        this.settingName = in.readString();
        this.connectMode = in.readInt();
        this.remoteSiteNumber = in.readInt();

        int calltype = in.readInt();

        switch (calltype) {
            case 0:
                callType = CallSessionType.SIP;
                break;
            case 1:
                callType = CallSessionType.H323;
                break;
            default:
                callType = null;
        }

        // A count of zero gives an empty array, not null.
        this.parties = new PartyInfo[remoteSiteNumber];
        for (int i = 0; i < this.remoteSiteNumber; i++) {
            this.parties[i] = new PartyInfo(in);
        }

    }

    /**
     * Describes one remote party of a call. It is filled from the numbered XML elements for its
     * site, through the constructor, or from the Parcel that follows the parent entry's fields.
     */
    public static class PartyInfo implements Parcelable {
        private String address, displayName, productName;
        private int entryNumber, ipRate, disconnectReason;
        private CallResultType callResult;
        private ContactType contactType = ContactType.UNREGISTERED;

        public PartyInfo() {

        }

        public PartyInfo(Parcel in) {
            readFromParcel(in);
        }

        /**
         * Goes through the setters, so productName is cleaned here just as setProductName cleans
         * it.
         */
        public PartyInfo(ContactType contactType, String sipURI, String displayName, int entryNumber, int ipRate,
                         CallResultType callResult, int disconnectReason, String productName) {
            setContactType(contactType);
            setAddress(sipURI);
            setDisplayName(displayName);
            setEntryNumber(entryNumber);
            setIpRate(ipRate);
            setCallResult(callResult);
            setDisconnectReason(disconnectReason);
            setProductName(productName);
        }

        public ContactType getContactType() {
            return contactType;
        }

        public void setContactType(ContactType contactType) {
            this.contactType = contactType;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public int getEntryNumber() {
            return entryNumber;
        }

        public void setEntryNumber(int entryNumber) {
            this.entryNumber = entryNumber;
        }

        public int getIpRate() {
            return ipRate;
        }

        public void setIpRate(int ipRate) {
            this.ipRate = ipRate;
        }

        public CallResultType getCallResult() {
            return callResult;
        }

        public void setCallResult(CallResultType callResult) {
            this.callResult = callResult;
        }

        public int getDisconnectReason() {
            return disconnectReason;
        }

        public void setDisconnectReason(int disconnectReason) {
            this.disconnectReason = disconnectReason;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            // Removes each parenthesised part, shortest match first, and then trims the ends. For
            // example, "Room (A)" becomes "Room", and "A (x) B" becomes "A  B" with two spaces
            // inside. A null argument throws NullPointerException.
            this.productName = productName.replaceAll("\\(.*?\\)", "").trim();
        }

        public String getSimpleAddress() {
            // Removes a leading "sip:" prefix: "sip:100@host" becomes "100@host". Other addresses
            // are returned unchanged.
            return (address.startsWith("sip:")) ? address.substring(4) : address;
        }

        @SuppressLint("ParserError")
        public boolean parseXml(Element element, int number) {
            if (element != null) {
                this.address = XmlUtil.parseElement(element, "HistAddress" + number);
                this.displayName = XmlUtil.parseElement(element, "HistDispName" + number);
                this.entryNumber = XmlUtil.parseElementInteger(element, "HistEntryNo" + number);
                this.ipRate = XmlUtil.parseElementInteger(element, "HistIPRate" + number);
                this.callResult = CallResultType.fromInt(XmlUtil.parseElementInteger(element, "HistResult" + number));
                this.disconnectReason = XmlUtil.parseElementInteger(element, "HistDisconReason" + number);
                this.productName = XmlUtil.parseElement(element, "HistProductName" + number);
                // Applies the same cleanup as setProductName, because the value is assigned
                // directly here rather than through the setter.
                this.productName = this.productName.replaceAll("\\(.*?\\)", "").trim();
                return true;
            } else {
                return false;
            }

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order must match readFromParcel, because the parent entry reads each party
            // straight from the shared Parcel.
            dest.writeInt(contactType.getType());
            dest.writeString(address);
            dest.writeString(displayName);
            dest.writeInt(entryNumber);
            dest.writeInt(ipRate);
            dest.writeInt(callResult.getType());
            dest.writeInt(disconnectReason);
            dest.writeString(productName);
        }

        /**
         * Reads productName as stored, with no second cleanup; the value was already cleaned
         * before it was written.
         */
        public void readFromParcel(Parcel in) {
            this.contactType = ContactType.fromInt(in.readInt());
            this.address = in.readString();
            this.displayName = in.readString();
            this.entryNumber = in.readInt();
            this.ipRate = in.readInt();
            this.callResult = CallResultType.fromInt(in.readInt());
            this.disconnectReason = in.readInt();
            this.productName = in.readString();
        }
    }

}
