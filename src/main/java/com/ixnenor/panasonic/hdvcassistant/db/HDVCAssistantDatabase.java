/*
 * Builds the app's SQLite schema the first time the database file is created. The constructor
 * fixes the file name and schema version, and SQLiteOpenHelper calls onCreate on a new database,
 * which builds the personal contact table from the column names in PersonalContactDBTable and then
 * a profile table. Each table builder logs and swallows an SQLException, so a failure on one table
 * does not stop the other. onUpgrade is empty, so raising the version changes no existing table.
 */
package com.ixnenor.panasonic.hdvcassistant.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class HDVCAssistantDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "HDVCAssistant.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to choose between
	 * onCreate and onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

    public HDVCAssistantDatabase(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createPersonalContactsTable(db);
		createProfilesTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	private void createPersonalContactsTable(final SQLiteDatabase db) {
		try {
			// @formatter:off
			String rawTableCreationSql = "create table " + PersonalContactDBTable.TABLE_NAME + "("
					+ PersonalContactDBTable.FIELD_NAME_ID   			 +   " integer primary key autoincrement, "
					+ PersonalContactDBTable.FIELD_NAME_CONTACT_TYPE     + " integer not null, "
					+ PersonalContactDBTable.FIELD_NAME_GROUP_NAME       + " text not null, "
					+ PersonalContactDBTable.FIELD_NAME_SPEED_DIAL       + " integer not null, "
					+ PersonalContactDBTable.FIELD_NAME_ADDRESS          + " text, "
					+ PersonalContactDBTable.FIELD_NAME_H323CALL         + " integer not null, "
					+ PersonalContactDBTable.FIELD_NAME_SITE_1_REF 		 + " integer not null, "
					+ PersonalContactDBTable.FIELD_NAME_SITE_2_REF 		 + " integer not null, "
					+ PersonalContactDBTable.FIELD_NAME_SITE_3_REF 		 + " integer not null);";
			// @formatter:on

			
			Log.i(getClass().getSimpleName(), "Creating Personal Contacts table...");
			// The three site reference columns are not null, so writers must store -1 for an
			// unused slot; address is the only column that may hold null.
			db.execSQL(rawTableCreationSql);	
		} 
		catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}
	}

	private void createProfilesTable(final SQLiteDatabase db) {
		try {
			// @formatter:off
			String rawTableCreationSql = "create table profile("
					+ "_id integer primary key autoincrement, "
					+ "profile_name text not null, "
					+ "user_name text not null, "
					+ "password text not null, "
					+ "ip_address text not null);";
			// @formatter:on
			
			Log.i(getClass().getSimpleName(), "Creating Profiles table...");
			// Unlike the contact table, this table's name and columns are literals here with no
			// shared constants.
			db.execSQL(rawTableCreationSql);	
		} 
		catch (SQLException e) {
			Log.e(getClass().getSimpleName(), e.getMessage());
		}
	}

}
