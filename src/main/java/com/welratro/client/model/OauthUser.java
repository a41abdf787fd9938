/*
 * Describes a locally stored login account. It gives the SQLite database, table and column names,
 * the CREATE statement for the users table, and a plain holder whose fields are set only by the
 * five-argument constructor.
 */
package com.welratro.client.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class OauthUser implements Serializable {
	public static final String DATABASE_NAME = "welratro";
	public static final String DATABASE_TABLE = "users";
	public static final int DATABASE_VERSION = 2;
	public static final String COL_USER_ID = "user_id";
	public static final String COL_OAUTH_TYPE = "oauth_type";
	public static final String COL_USERNAME = "username";
	public static final String COL_AVATAR = "avatar";
	/**
	 * The column constants must match the names in this statement.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE users( _id INTEGER PRIMARY KEY AUTOINCREMENT,user_id TEXT NOT NULL, username TEXT, oauth_type TEXT NOT NULL DEFAULT 'sina',avatar TEXT)";

	/**
	 * id corresponds to the auto-increment _id column, and oauth_type falls back to 'sina' when an
	 * insert leaves it out.
	 */
	Integer id;
	String userId;
	String username;
	String oauthType;
	String avatar;

	public OauthUser() {

	}

	public OauthUser(Integer id, String userId, String username, String oauthType, String avatar) {
		this.id = id;
		this.userId = userId;
		this.username = username;
		this.oauthType = oauthType;
		this.avatar = avatar;
	}
}
