/*
 * Opens special_config.db at schema version 1 and creates its single config table, which keys rows
 * by a unique package name.
 */
package com.c4x.roundcorner.comp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SpecialConfigDbHelper extends SQLiteOpenHelper {

	public SpecialConfigDbHelper(Context context) {
		super(context, "special_config.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists config (package_name text primary key)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration runs: an upgrade only logs the old and new version numbers and leaves the
		// tables unchanged.
		Log.w("SpecialConfigDBHelper", "db has upgraded from "
				+ oldVersion + " to " + newVersion);
	}
}
