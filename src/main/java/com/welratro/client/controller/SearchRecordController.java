package com.welratro.client.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welratro.client.model.SearchRecord;
import com.welratro.client.util.TDBHelper;

/**
 * The search history: one row per keyword with how often it was searched.
 */
public class SearchRecordController {
	private TDBHelper dbHelper;

	public SearchRecordController(Context context) {
		dbHelper = TDBHelper.getHelper(context);
	}

	/** Counts one more search of the keyword, adding it the first time. */
	public void dateRecord(String keyword) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The same argument array serves both the lookup and the update.
		String[] args = new String[] { keyword };
		Cursor cursor = db.query(SearchRecord.DATABASE_TABLE, new String[] { SearchRecord.COL_SEARCH_CNT },
				SearchRecord.COL_KEYWORD + " = ?", args, null, null, null);
		ContentValues values = new ContentValues();
		if (cursor.moveToFirst()) {
			// Example: a keyword searched 4 times is stored as 5.
			values.put(SearchRecord.COL_SEARCH_CNT, cursor.getInt(0) + 1);
			db.update(SearchRecord.DATABASE_TABLE, values, SearchRecord.COL_KEYWORD + " = ?", args);
		} else {
			values.put(SearchRecord.COL_KEYWORD, keyword);
			values.put(SearchRecord.COL_SEARCH_CNT, 1);
			db.insert(SearchRecord.DATABASE_TABLE, null, values);
		}
		cursor.close();
	}

	/**
	 * Same as dateRecord.
	 */
	public void record(String keyword) {
		dateRecord(keyword);
	}

	/** The keywords, latest first, with columns _id, keyword and search_cnt. */
	public Cursor fetchDateAll() {
		// Ordered by _id, so a keyword stays where its first search put it; later searches only
		// raise its count.
		return dbHelper.getReadableDatabase().query(SearchRecord.DATABASE_TABLE,
				new String[] { "_id", SearchRecord.COL_KEYWORD, SearchRecord.COL_SEARCH_CNT },
				null, null, null, null, "_id DESC");
	}

	public void delete() {
		// A null where clause deletes every row.
		dbHelper.getWritableDatabase().delete(SearchRecord.DATABASE_TABLE, null, null);
	}
}
