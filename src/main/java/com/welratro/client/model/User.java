/*
 * Represents an account, created empty or from a server JSON object. It also carries the table
 * name, column names and CREATE statement for a local SQLite table keyed by sina_uid. The class is
 * Serializable, so an instance can be written through Java serialization.
 */
package com.welratro.client.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User  implements Serializable{
	/**
	 * Fields start at 0 or empty strings, not null, so getters still return a value for keys the
	 * JSON lacked.
	 */
	Integer id = 0;
	String username="";
	String email="";
	String password="";
	String avatar="";
	String sinaUid="";
	String sinaName="";
	private boolean  isRememberMe = true;

    public static final String DATABASE_NAME = "welratro";
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_TABLE = "sina_users";

    public static final String COL_SINA_UID = "sina_uid";
    public static final String COL_SINA_NAME = "sina_name";
    public static final String COL_AVATAR = "avatar";
    public static final String COL_SCORE="score";
    
    /**
     * sina_uid is NOT NULL UNIQUE, so inserting a second row with the same uid fails. avatar is
     * the only nullable column.
     */
    public static final String TABLE_CREATE ="CREATE TABLE "+DATABASE_TABLE+"( _id INTEGER PRIMARY KEY AUTOINCREMENT"
    		+ "," + COL_SINA_UID + " TEXT NOT NULL UNIQUE"
    		+ ", " + COL_SINA_NAME + " TEXT NOT NULL"
    		+ ", " + COL_AVATAR + " TEXT); ";

	public User() {}

	/**
	 * Reads only id, user_name and avatar, and skips any key that is missing or holds the text
	 * "null". The id is checked as a string first and then read as an int. On a JSONException the
	 * remaining keys keep their defaults.
	 */
	public User(JSONObject data) {
		try {
			if(data.has("id")&&!data.getString("id").equals("null"))
				this.id = data.getInt("id");
			if(data.has("user_name")&&!data.getString("user_name").equals("null"))
				this.username = data.getString("user_name");
			if(data.has("avatar")&&!data.getString("avatar").equals("null"))
				this.avatar = data.getString("avatar");
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

    public String getSinaUid() {
        return sinaUid;
    }

    public void setSinaUid(String sinaUid) {
        this.sinaUid = sinaUid;
    }

    public String getSinaName() {
        return sinaName;
    }

    public void setSinaName(String sinaName) {
        this.sinaName = sinaName;
    }

    public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public boolean isRememberMe() {
		return isRememberMe;
	}

	public void setRememberMe(boolean isRememberMe) {
		this.isRememberMe = isRememberMe;
	}
}
