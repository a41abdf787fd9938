/*
 * Holds one answer to a question and fills it from a JSON object whose snake_case keys map onto
 * the fields. Every field starts with a non-null default, so a key that is missing, or whose
 * string form is "null", leaves that default in place. The nested "user" object becomes a User.
 * Two flat oauth_answer keys are then copied into that User, overriding its name and avatar.
 */
package com.welratro.client.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements Serializable{
	Integer id = 0;
	Integer questionId = 0;
	String content = "";
	String sourceType = "";
	/**
	 * Starts as an empty User so the oauth_answer keys in the JSON constructor have an object to
	 * write into, even when the JSON has no "user" key.
	 */
	User user = new User();
	String oauthUserId = "";
	String oauthUsername = "";
	String oauthUserAvatar = "";
	String oauthMessageId = "";
	String createdDate = "";

	public  Answer(){
		
	}
	/**
	 * Reads the keys one by one inside a single try block, so a JSONException on any key (for
	 * example a non-numeric "id") stops parsing. Fields read before the failure keep their values
	 * and later ones keep their defaults. The stack trace is printed and the half-filled object is
	 * still returned.
	 */
	public Answer(JSONObject json){
		try {
			if(json.has("id") && !json.getString("id").equals("null")){
				this.id = json.getInt("id");
			}
			if(json.has("question_id") && !json.getString("question_id").equals("null")){
				this.questionId = json.getInt("question_id");
			}
			if(json.has("content") && !json.getString("content").equals("null")){
				this.content = json.getString("content");
			}
			if(json.has("source_type") && !json.getString("source_type").equals("null")){
				this.sourceType = json.getString("source_type");
			}
			if(json.has("oauth_user_id") && !json.getString("oauth_user_id").equals("null")){
				this.oauthUserId = json.getString("oauth_user_id");
			}
			if(json.has("oauth_user_name") && !json.getString("oauth_user_name").equals("null")){
				this.oauthUsername = json.getString("oauth_user_name");
			}
			if(json.has("oauth_user_avatar") && !json.getString("oauth_user_avatar").equals("null")){
				this.oauthUserAvatar = json.getString("oauth_user_avatar");
			}
			if(json.has("oauth_message_id") && !json.getString("oauth_message_id").equals("null")){
				this.oauthMessageId = json.getString("oauth_message_id");
			}
			if(json.has("created_date") && !json.getString("created_date").equals("null")){
				this.createdDate = json.getString("created_date");
			}
			if(json.has("user") && !json.getString("user").equals("null")){
				this.user = new User(json.getJSONObject("user"));
			}
			// Runs after the "user" key is parsed, so these flat name and avatar values override
			// those from the nested object. With no "user" key they are written into the default
			// empty User instead.
			if(json.has("oauth_answer_user_name") && !json.getString("oauth_answer_user_name").equals("null")){
				this.user.setUsername(json.getString("oauth_answer_user_name"));
				this.user.setSinaName(json.getString("oauth_answer_user_name"));
			}
			if(json.has("oauth_answer_user_avatar") && !json.getString("oauth_answer_user_avatar").equals("null")){
				this.user.setAvatar(json.getString("oauth_answer_user_avatar"));
			}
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
	public Integer getQuestionId() {
		return questionId;
	}
	public void setQuestionId(Integer questionId) {
		this.questionId = questionId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSourceType() {
		return sourceType;
	}
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public String getOauthUserId() {
		return oauthUserId;
	}
	public void setOauthUserId(String oauthUserId) {
		this.oauthUserId = oauthUserId;
	}
	public String getOauthUsername() {
		return oauthUsername;
	}
	public void setOauthUsername(String oauthUsername) {
		this.oauthUsername = oauthUsername;
	}
	public String getOauthUserAvatar() {
		return oauthUserAvatar;
	}
	public void setOauthUserAvatar(String oauthUserAvatar) {
		this.oauthUserAvatar = oauthUserAvatar;
	}
	public String getOauthMessageId() {
		return oauthMessageId;
	}
	public void setOauthMessageId(String oauthMessageId) {
		this.oauthMessageId = oauthMessageId;
	}
	public String getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
}
