/*
 * Keeps an in-memory list of Profile objects loaded from ProfileDBTable at construction. Add,
 * update and remove write to the table first and change the list only when that write or delete
 * reports success. Lookups by name and by position read only the in-memory list. Names are kept
 * unique by exact, case-sensitive comparison.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

import com.ixnenor.panasonic.hdvcassistant.db.ProfileDBTable;

import java.util.List;

public class ProfileManager {

    /**
     * Upper bound reported by isProfileListFull; addProfile itself does not check it.
     */
    private static final int MAX_PROFILES = 20;

    private ProfileDBTable profileTable;
    /**
     * Loaded once in the constructor; after that it changes only through this class's add, update
     * and remove methods or through the reference returned by getAllProfiles.
     */
    private List<Profile> profileList;

    public ProfileManager(ProfileDBTable profileTable) {
        this.profileTable = profileTable;
        this.profileList = profileTable.readAllProfiles();
    }

    public List<Profile> getAllProfiles() {
        // Returns the internal list itself, so changes made through it skip the database.
        return profileList;
    }

    public Profile getProfile(String profileName) {
        Profile profileItem = null;

        // A null or empty name returns null without scanning.
        if (profileName != null && profileName.length() > 0) {
            for (Profile item : profileList) {
                if (item.getName().equals(profileName)) {
                    profileItem = item;
                    break;
                }
            }
        }

        return profileItem;
    }

    public Profile getProfileByPosition(int position) {
        Profile item = null;

        // Out-of-range positions, negatives included, return null instead of throwing.
        if (position >= 0 && position < profileList.size()) {
            item = profileList.get(position);
        }

        return item;
    }

    public boolean isProfileNameExist(String profileName) {
        boolean found = false;

        for (Profile item : profileList) {
            if (item.getName().equals(profileName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * The profile with exceptId is skipped, so a profile keeping its own name is not a clash; a
     * negative exceptId returns false without checking.
     */
    public boolean isProfileNameExist(String profileName, int exceptId) {
        boolean found = false;

        if (exceptId >= 0) {
            for (Profile item : profileList) {
                if (item.getId() != exceptId && item.getName().equals(profileName)) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public boolean addProfile(Profile profile) {
        boolean ret = false;

        // A negative id marks a profile not yet stored; an existing id or a duplicate name rejects
        // it before the database is touched.
        if (profile.getId() < 0 && !isProfileNameExist(profile.getName())) {
            if (profileTable.writeProfile(profile)) {
                profileList.add(profile);
                ret = true;
            }
        }

        return ret;
    }

    public boolean updateProfile(Profile profile) {
        boolean ret = false;

        // The name test skips this profile's own id, so saving it under its unchanged name passes.
        if (profile.getId() >= 0 && !isProfileNameExist(profile.getName(), profile.getId())) {
            if (profileTable.writeProfile(profile)) {
                // If no list entry has this id, the list is left as it is, but true is still
                // returned after a successful write.
                for (int i = 0; i < profileList.size(); i++) {
                    if (profileList.get(i).getId() == profile.getId()) {
                        profileList.set(i, profile);
                        break;
                    }
                }

                ret = true;
            }
        }

        return ret;
    }

    public boolean removeProfile(Profile profile) {
        boolean ret = false;

        // Only profiles already in the list, as judged by equals, are deleted from the database.
        if (profileList.contains(profile)) {
            if (profileTable.deleteProfile(profile)) {
                profileList.remove(profile);
                ret = true;
            }
        }

        return ret;
    }

    public boolean isProfileListFull() {
        return profileList.size() >= MAX_PROFILES;
    }

}
