package com.welratro.client.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welratro.client.model.Question;
import com.welratro.client.model.User;

/**
 * Opens the welratro database; raising DB_VERSION runs onUpgrade on existing installs.
 */
public class TDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME_STRING = "welratro";
	private static final int DB_VERSION = 3;
	
	private static final String CREATE_SEARCH_RECORDS =
			"CREATE TABLE search_records ("
	        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT, search_cnt INTEGER"
	        +")"; 

	private static final String CREATE_QUESTIONS = Question.TABLE_CREATE;

	/**
	 * Joining the two statements gives a string that execSQL cannot run as one.
	 */
	private static final String STRING_CREATE = CREATE_SEARCH_RECORDS + CREATE_QUESTIONS;
	
	private static TDBHelper shared;
	private Context appContext;

	public TDBHelper(Context context) {
		super(context, DB_NAME_STRING, null, DB_VERSION);
	}

	/**
	 * One helper, so one connection, for the app's controllers: a cursor left open on one
	 * connection would keep another connection from writing.
	 */
	public static synchronized TDBHelper getHelper(Context context) {
		Context app = context.getApplicationContext();
		if (shared == null || shared.appContext != app) {
			if (shared != null) {
				shared.close();
			}
			shared = new TDBHelper(app);
			shared.appContext = app;
		}
		return shared;
	}
	
	@Override 
	public void onCreate(SQLiteDatabase db) { 
	    // execSQL runs a single statement, so each table is created separately
	    db.execSQL(CREATE_SEARCH_RECORDS); 
	    // The tables are created on first open only.
	    db.execSQL(CREATE_QUESTIONS); 
	    db.execSQL(User.TABLE_CREATE);
	}
	
	@Override 
	public void onUpgrade(SQLiteDatabase db, int oldversion, 
	                    int newversion) { 
		db.execSQL("DROP TABLE IF EXISTS search_records");
		db.execSQL("DROP TABLE IF EXISTS questions");
		db.execSQL("DROP TABLE IF EXISTS " + User.DATABASE_TABLE);
	    // Create tables again 
	    onCreate(db); 
	}
}
