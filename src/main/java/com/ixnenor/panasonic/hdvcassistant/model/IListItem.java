/*
 * Implemented by list items that report their kind, DATA or DATE, through ListItemType.
 */
package com.ixnenor.panasonic.hdvcassistant.model;

public interface IListItem {
    public ListItemType getListItemType();
}
