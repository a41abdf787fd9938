/*
 * Holds one review comment and builds it from a JSON object, keeping the empty-string or zero
 * default for any key that is missing or whose string form is "null". The content is turned into
 * HTML as it is read: {0} and {1} markers become the start and end of a red font span.
 */
package com.welratro.client.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable{
	private Integer id = 0;
	private Integer generalRating = 0;
	private String sourceName = "";
	private String username = "";
	private String content = "";
	private String sentiment = "";
	private String commentedTime = "";
	
	public Comment(){
		
	}
	/**
	 * Any JSONException ends parsing at that key. Earlier fields keep what was read and later ones
	 * keep their defaults. The stack trace is printed instead of rethrown.
	 */
	public Comment(JSONObject json){
		try {
			if(json.has("id") && !json.getString("id").equals("null")){
				this.id = json.getInt("id");
			}
			if(json.has("general_rating") && !json.getString("general_rating").equals("null")){
				this.generalRating = json.getInt("general_rating");
			}
			if(json.has("source_name") && !json.getString("source_name").equals("null")){
				this.sourceName = json.getString("source_name");
			}
			if(json.has("username") && !json.getString("username").equals("null")){
				this.username = json.getString("username");
			}
			if(json.has("content") && !json.getString("content").equals("null")){
				this.content = json.getString("content");
				// replaceAll takes a regex, hence the escaped braces. For example, "good
				// {0}price{1}" becomes "good <font color='red'>price</font>". Each marker is
				// replaced on its own, so an unpaired {0} leaves an unclosed tag.
				this.content = content.replaceAll("\\{0\\}", "<font color='red'>");
				this.content = content.replaceAll("\\{1\\}", "</font>");
			}
			if(json.has("sentiment") && !json.getString("sentiment").equals("null")){
				this.sentiment = json.getString("sentiment");
			}
			if(json.has("commented_time") && !json.getString("commented_time").equals("null")){
				this.commentedTime = json.getString("commented_time");
			}
		} catch (JSONException je) {
			je.printStackTrace();
		} 
	}
	public Integer getId() {
		return id;
	}
	public Integer getGeneralRating() {
		return generalRating;
	}
	public void setGeneralRating(Integer general_rating) {
		this.generalRating = general_rating;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSentiment() {
		return sentiment;
	}
	public void setSentiment(String sentiment) {
		this.sentiment = sentiment;
	}
	public String getCommentedTime() {
		return commentedTime;
	}
	public void setCommentedTime(String commentedTime) {
		this.commentedTime = commentedTime;
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
}
