package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * @brief Call direction Types. <br>
 * These get used in the CallHistory Class to know the type of call that each
 * call History object represents.
 */

public enum CallDirectionType {

    /**
     * The numbers are the values fromInt accepts and getType returns.
     */
    INCOMING(0),
    OUTGOING(1);

    private int _type;

    /**
     * Set the type.
     *
     * @param type defines the call direction type.
     */
    private CallDirectionType(int type) {
        _type = type;
    }

    /**
     * Get the type.
     *
     * @return int defines the call direction type.
     */
    public int getType() {
        return _type;
    }

    /**
     * Any value other than 0 or 1 gives null, which callers must handle.
     */
    public static CallDirectionType fromInt(int n) {

        CallDirectionType result;

        switch (n) {
            case 0:
                result = INCOMING;
                break;
            case 1:
                result = OUTGOING;
                break;
            default:
                result = null;
                break;
        }

        return result;
    }
}
