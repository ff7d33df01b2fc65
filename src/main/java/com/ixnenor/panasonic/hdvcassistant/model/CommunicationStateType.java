/*
 * Lists the seven communication states, numbered 0 to 6, with conversion to and from those
 * numbers.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates Communication State type.
 */
public enum CommunicationStateType {

    NON_COMMUNICATION(0),
    CALLING(1),
    INCOMING_CALL(2),
    CONFERENCE(3),
    SENDING_CONTENT(4),
    RECEIVING_CONTENT(5),
    DISCONNECTION(6);

    /**
     * Equals ordinal() for each constant here, but both directions use explicit values, so
     * reordering the constants would not change the mapping.
     */
    private int communicationStateType;

    private CommunicationStateType(int communicationStateType) {
        this.communicationStateType = communicationStateType;
    }

    public int getType() {
        return communicationStateType;
    }

    /**
     * Codes outside 0 to 6 return null rather than throwing.
     */
    public static CommunicationStateType fromInt(int i) {
        switch (i) {
            case 0: return NON_COMMUNICATION;
            case 1: return CALLING;
            case 2: return INCOMING_CALL;
            case 3: return CONFERENCE;
            case 4: return SENDING_CONTENT;
            case 5: return RECEIVING_CONTENT;
            case 6: return DISCONNECTION;
        }
        return null;
    }

}
