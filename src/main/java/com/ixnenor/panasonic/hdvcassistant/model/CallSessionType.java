/*
 * Names the call session kinds by a fixed string id and looks each kind up from that id.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates Call Session type.
 */
public enum CallSessionType {

    NOT_IN_SESSION("0x00000000"),
    SIP("0x07000001"),
    H323("0x08000001");

    private String callSessionType;

    private CallSessionType(String callSessionType) {
        this.callSessionType = callSessionType;
    }

    public String getCallSessionId() {
        return callSessionType;
    }

    /**
     * Linear search using exact, case-sensitive string equality over the three ids; an unknown,
     * differently formatted or null id returns null, e.g. "0X07000001" matches nothing.
     */
    public static CallSessionType fromString(String sessionType) {
        CallSessionType ret = null;

        for (CallSessionType callSessType: CallSessionType.values()) {
            if (callSessType.getCallSessionId().equals(sessionType)) {
                ret = callSessType;
                break;
            }
        }

        return ret;
    }

}
