package com.welratro.client.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welratro.client.model.User;
import com.welratro.client.util.TDBHelper;

import java.util.ArrayList;

/**
 * The user's Weibo friends, kept for the "@name" suggestions.
 */
public class UserController {
	private TDBHelper dbHelper;

	public UserController(Context context) {
		dbHelper = TDBHelper.getHelper(context);
	}

	/** Adds a friend, or refreshes the one with the same Weibo uid. */
	public void add(String sinaUid, String screenName, String avatar) {
		ContentValues values = new ContentValues();
		values.put(User.COL_SINA_UID, sinaUid);
		values.put(User.COL_SINA_NAME, screenName);
		values.put(User.COL_AVATAR, avatar);
		// A row is replaced only on a uniqueness conflict that the table declares, so refreshing
		// by uid needs sina_uid to be unique.
		dbHelper.getWritableDatabase().insertWithOnConflict(User.DATABASE_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Friends whose name contains the constraint (all of them for ""), with _id and sina_name. */
	public Cursor fetchAllUsers(String constraint) {
		// constraint must not be null. It is trimmed and wrapped in %, so "" matches every name,
		// and any % or _ it contains acts as a wildcard.
		return dbHelper.getReadableDatabase().query(User.DATABASE_TABLE,
				new String[] { "_id", User.COL_SINA_NAME, User.COL_AVATAR },
				User.COL_SINA_NAME + " LIKE ?", new String[] { "%" + constraint.trim() + "%" },
				null, null, User.COL_SINA_NAME);
	}

	public ArrayList<String> fetchFriendsRandomly(int count) {
		ArrayList<String> names = new ArrayList<String>();
		Cursor cursor = dbHelper.getReadableDatabase().query(User.DATABASE_TABLE,
				new String[] { User.COL_SINA_NAME }, null, null, null, null, "RANDOM()", String.valueOf(count));
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		return names;
	}
}
