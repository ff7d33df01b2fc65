/*
 * Maps the unit's system management states to their string codes and back.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * Enumeration that indicates System Management State type.
 */
public enum SystemManagementStateType {

    INIT("init"),
    SHUTDOWN("shutdown"),
    ACTIVE("active"),
    OUT_OF_SERVICE("outOfService"),
    MAJOR_ALARM("majorAlarm"),
    FATAL("fatal"),
    VERSION_UP("versionUp"),
    VERSION_UP_FIN("versionUpFin");

    private String systemManagementState;

    private SystemManagementStateType(String systemManagementState) {
        this.systemManagementState = systemManagementState;
    }

    public String getType() {
        return systemManagementState;
    }

    /**
     * Exact, case-sensitive match; e.g. "outOfService" gives OUT_OF_SERVICE, while "outofservice"
     * or null gives null.
     */
    public static SystemManagementStateType fromString(String type) {
        SystemManagementStateType ret = null;

        for (SystemManagementStateType state: SystemManagementStateType.values()) {
            if (state.getType().equals(type)) {
                ret = state;
                break;
            }
        }

        return ret;
    }

}
