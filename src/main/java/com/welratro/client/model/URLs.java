/*
 * Builds the fixed endpoint addresses the client calls. Each constant joins the host from Config
 * with one path name, and the question-detail page is built from the domain instead. All are
 * static finals, so they are computed once when the class first loads, and a later change in
 * Config is not reflected here.
 */
package com.welratro.client.model;

import com.welratro.client.Config;

public class URLs {
	
	public final static String HTTP = "http://";
	public final static String HTTPS = "https://";
	
	private final static String URL_SPLITTER = "/";
	private final static String URL_UNDERLINE= "_";
	
	/**
	 * Every endpoint below is a plain concatenation with nothing inserted between, so any path
	 * separator must already be part of this value.
	 */
	public final static String HOST = Config.getHost();
	
	public final static String SEARCH_KEYWORD = HOST+"search_keyword";
	public final static String SCAN_BARCODE = HOST+"scan_barcode"; 
	public final static String FETCH_COMMODITY = HOST+"fetch_commodity";
	public final static String FETCH_MORE_COMMENTS= HOST+"fetch_more_comments";
	public final static String SUBMIT_COMMENT =  HOST+"submit_comment"; 
	public final static String FETCH_QUESTIONS = HOST+"fetch_questions_on_boundary";
	public final static String FETCH_ANSWERS = HOST+"fetch_answers_on_boundary";
	public final static String VOTE_QUESTION = HOST+"vote_question"; 
	public final static String SUBMIT_QUESTION = HOST+"submit_question";
	public final static String SUBMIT_ANSWER = HOST+"submit_answer";
	public final static String SIGNUP = HOST+"signup";
	public final static String OAUTH_LOGIN = HOST+"oauth_login";
	public final static String LOGIN_VALIDATE_HTTP = HOST+"login";
	public final static String LOGOUT = HOST+"logout"; 
	
	public final static String SUBMIT_WRONG_PRODUCT = HOST+"submit_wrong_product";
	public final static String UNKNOW_BARCODE = HOST+"unknownbarcode"; 
	
	public final static String CHECK_UPDATE = HOST + "check_update";
	
	public final static String FETCH_SINGLE_QUESTION = HOST + "fetch_single_question";
	/**
	 * Uses the domain rather than HOST, so this page address can differ from the API base.
	 */
	public final static String HTML_QUESTION_DETAIL = Config.getDomain()+"item.html"; 
}
