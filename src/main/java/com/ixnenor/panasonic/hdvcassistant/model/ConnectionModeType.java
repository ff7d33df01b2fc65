/*
 * Identifies the connection mode, coded 0 to 2, whose section CallHistoryManager parses from the
 * call history XML.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates Connection Mode type.
 */
public enum ConnectionModeType {

    NORMALMODE(0),
    NGNMODE(1),
    NATTRAVERSALMODE(2);

    private int connectionModeType;

    private ConnectionModeType(int connectionModeType) {
        this.connectionModeType = connectionModeType;
    }

    public int getType() {
        return connectionModeType;
    }

    /**
     * Codes other than 0, 1 and 2 return null.
     */
    public static ConnectionModeType fromInt(int i) {
        switch (i) {
            case 0: return NORMALMODE;
            case 1: return NGNMODE;
            case 2: return NATTRAVERSALMODE;
        }
        return null;
    }

}
