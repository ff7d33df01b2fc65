/*
 * Stores device profiles (name, user name, password, IP address) as rows of the profile table in a
 * SQLite database handed in by the caller. Each operation first checks that the database is
 * non-null and open, and logs and fails if not. Reads build one Profile per row. Writes choose
 * between insert and update from the profile's id, where -1 marks a profile that has no row yet.
 */
package com.ixnenor.panasonic.hdvcassistant.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixnenor.panasonic.hdvcassistant.model.Profile;

import java.util.ArrayList;
import java.util.List;

public class ProfileDBTable {
	/**
	 * These column names are also the keys for ContentValues and for cursor lookups, so they must
	 * match the table's schema exactly.
	 */
	public static final String TABLE_NAME = "profile";
	public static final String FIELD_NAME_ID = "_id";
	public static final String FIELD_NAME_PROFILE_NAME = "profile_name";
	public static final String FIELD_NAME_USER_NAME = "user_name";
	public static final String FIELD_NAME_PASSWORD = "password";
	public static final String FIELD_NAME_IP_ADDRESS = "ip_address";
	
	/**
	 * Owned by the caller and may be null or already closed, which every method checks before
	 * using it.
	 */
	private SQLiteDatabase appDatabase = null;

	public ProfileDBTable(SQLiteDatabase appDatabase) {
		this.appDatabase = appDatabase;
	}
	
	/**
	 * Returns null when the database is null or closed, and an empty list when the table has no
	 * rows. Columns are looked up by name, so their order in the table does not matter.
	 */
	public List<Profile> readAllProfiles(){
		List<Profile> profiles = null;
		
		if( appDatabase == null ){
			Log.e(this.getClass().getSimpleName(), "Database is null!");
		} else if( !appDatabase.isOpen() ){
			Log.e(this.getClass().getSimpleName(), "Database is closed!");
		} else {
			profiles = new ArrayList<Profile>();
			
			Cursor cursor = appDatabase.query(TABLE_NAME, null, 
					null, null, null, null, null );
			if( cursor.moveToFirst() ){
				while(!cursor.isAfterLast() ){
					Profile profile = new Profile();
					profile.setId(cursor.getInt(cursor.getColumnIndex(FIELD_NAME_ID)));
					profile.setName(cursor.getString(cursor.getColumnIndex(FIELD_NAME_PROFILE_NAME)));
					profile.setUserName(cursor.getString(cursor.getColumnIndex(FIELD_NAME_USER_NAME)));
					profile.setPassword(cursor.getString(cursor.getColumnIndex(FIELD_NAME_PASSWORD)));
					profile.setIpAddress(cursor.getString(cursor.getColumnIndex(FIELD_NAME_IP_ADDRESS)));
					profiles.add(profile);
					cursor.moveToNext();
				}
			}
			// Closed on every path through this branch, whether or not any rows were read.
			cursor.close();
		}
		
		return(profiles);
	}
		
	public boolean writeProfile( final Profile profile ){
		boolean result = true;
		
		if( appDatabase == null ){
			Log.e(this.getClass().getSimpleName(), "Database is null!");
			result = false;
		} else if( !appDatabase.isOpen() ){
			Log.e(this.getClass().getSimpleName(), "Database is closed!");
			result = false;
		} else if (profile == null ) {
			Log.e(this.getClass().getSimpleName(), "Null profile!");
			result = false;
		} else {
			ContentValues values = new ContentValues();
			values.put(FIELD_NAME_PROFILE_NAME, profile.getName());
			values.put(FIELD_NAME_USER_NAME, profile.getUserName());
			values.put(FIELD_NAME_PASSWORD, profile.getPassword());
			values.put(FIELD_NAME_IP_ADDRESS, profile.getIpAddress());
			
			// An id of -1 means the profile has no row yet. Insert returns the new row id (or -1
			// on error, per SQLiteDatabase), and it is written back so a later call updates the
			// row instead of inserting again. Otherwise the update matches the row by _id and
			// counts as success only if exactly one row changed.
			if( profile.getId() == -1 ){
				profile.setId((int)appDatabase.insert(TABLE_NAME, null, values));
			} else if( appDatabase.update(TABLE_NAME
					, values
					, FIELD_NAME_ID + "= '" + profile.getId() + "'"
					, null
					) != 1 ){
				Log.e(this.getClass().getSimpleName(), "Could not update profile id = "+profile.getId() );
				result = false;
			}
		}
	
		return(result);
	}
	
	/**
	 * Needs a profile that already has a row. A null database, null profile or id of -1 returns
	 * false before any delete is attempted.
	 */
	public boolean deleteProfile( final Profile profile ){
		boolean result = true;
		
		if( appDatabase == null ){
			Log.e(this.getClass().getSimpleName(), "Database is null!");
			result = false;
		} else if( !appDatabase.isOpen() ){
			Log.e(this.getClass().getSimpleName(), "Database is closed!");
			result = false;
		} else if (profile == null ) {
			Log.e(this.getClass().getSimpleName(), "Profile is null!");
			result = false;
		} else if (profile.getId() == -1 ) {
			Log.e(this.getClass().getSimpleName(), "Profile Id is missing from profile!");
			result = false;
		} else {
						
			// The row is matched by _id, and a deleted-row count other than one is logged.
			if( appDatabase.delete(TABLE_NAME
					, FIELD_NAME_ID + "= '" + profile.getId() + "'"
					, null
					) != 1 ){
				Log.e(this.getClass().getSimpleName(), "Failed to delete profile id = "+profile.getId()+" from db!" );
			}
		}
	
		return(result);

	}

}
