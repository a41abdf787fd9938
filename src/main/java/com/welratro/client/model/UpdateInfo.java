/*
 * Holds the version, download address and description of an app update, filled either through
 * setters or from a server JSON object.
 */
package com.welratro.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *  手机更新信息模块
 */
public class UpdateInfo
{
	private String version;
	private String url;
	private String description;

	public UpdateInfo(){
		
	}
	
	/**
	 * Each key is copied only when it is present and its text is not the literal "null"; otherwise
	 * the field stays null. A JSONException is printed, and the fields already read are kept.
	 */
	public UpdateInfo(JSONObject data) {
		try {
			if(data.has("version")&&!data.getString("version").equals("null"))
				this.version = data.getString("version");
			if(data.has("url")&&!data.getString("url").equals("null"))
				this.url = data.getString("url");
			if(data.has("description")&&!data.getString("description").equals("null"))
				this.description = data.getString("description");
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
}
