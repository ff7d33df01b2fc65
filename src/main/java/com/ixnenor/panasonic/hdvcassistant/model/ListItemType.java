/*
 * The two kinds an IListItem can report from getListItemType: DATA and DATE.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

public enum ListItemType {
    DATA, DATE
}
