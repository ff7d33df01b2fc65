/*
 * Holds the incoming-call setting, manual (0) or auto (1), with conversion from the integer code.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates Incoming Call type.
 */
public enum IncomingCallType {

    MANUAL(0),
    AUTO(1);

    private int incomingCallType;

    private IncomingCallType(int incomingCallType) {
        this.incomingCallType = incomingCallType;
    }

    public int getType() {
        return incomingCallType;
    }

    /**
     * Codes other than 0 and 1 return null.
     */
    public static IncomingCallType fromInt(int i) {
        switch (i) {
            case 0: return MANUAL;
            case 1: return AUTO;
        }
        return null;
    }

}
