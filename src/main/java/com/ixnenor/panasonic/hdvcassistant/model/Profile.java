package com.ixnenor.panasonic.hdvcassistant.model;

/**
 * A saved login: the unit's IP address and the credentials for it. An id of -1 marks a profile
 * that is not stored yet; an empty password means the user is asked for it at login.
 */
public class Profile {

    /**
     * -1 until the profile is stored.
     */
    private int id = -1;
    /**
     * Fields start as "" rather than null, so a new profile's getters return "" until set.
     */
    private String name = "";
    private String userName = "";
    private String password = "";
    private String ipAddress = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

}
