/*
 * Holds a past search keyword with how many times it was searched. It also gives the database
 * name, table name and CREATE statement for the local table that stores these records.
 */
package com.welratro.client.model;

import java.io.Serializable;

public class SearchRecord implements Serializable {
	public static final String DATABASE_NAME = "welratro";
	public static final String DATABASE_TABLE = "search_records";
	public static final int DATABASE_VERSION = 1;
	public static final String COL_KEYWORD = "keyword";
	public static final String COL_SEARCH_CNT = "search_cnt";
	public static final String COL_DATE_STRING = "searched_at";
	/**
	 * The UNIQUE constraint on keyword allows one row per keyword, so inserting a keyword that is
	 * already stored violates the constraint.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE "
			+ DATABASE_TABLE
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT UNIQUE, search_cnt INTEGER);";

	private Integer id;
	private String keyword;
	private Integer searchCnt;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public Integer getSearchCnt() {
		return searchCnt;
	}

	public void setSearchCnt(Integer searchCnt) {
		this.searchCnt = searchCnt;
	}

}
