/*
 * Classifies a contact as unit, personal or unregistered, coded 0 to 2; CallHistoryManager assigns
 * UNREGISTERED to entries without an address-book match.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates Contact Type.
 */
public enum ContactType {

    UNIT(0),
    PERSONAL(1),
    UNREGISTERED(2);

    private int contactType;

    private ContactType(int contactType) {
        this.contactType = contactType;
    }

    public int getType() {
        return contactType;
    }

    /**
     * Codes other than 0, 1 and 2 return null.
     */
    public static ContactType fromInt(int i) {
        switch (i) {
            case 0: return UNIT;
            case 1: return PERSONAL;
            case 2: return UNREGISTERED;
        }
        return null;
    }

}
