/*
 * Maps a call's outcome to and from its integer code, 1 for successful and 0 for failed.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates Call Result type.
 */
public enum CallResultType {

    SUCCESSFUL(1),
    FAILED(0);

    private int callResult;

    private CallResultType(int callResult) {
        this.callResult = callResult;
    }

    public int getType() {
        return callResult;
    }

    /**
     * Any other integer returns null rather than throwing, so callers must handle a null result.
     */
    public static CallResultType fromInt(int i) {
        switch (i) {
            case 1:
                return SUCCESSFUL;
            case 0:
                return FAILED;
        }
        return null;
    }

}
