/*
 * Holds a question posted by a user, with vote and answer counts, optional pictures in three sizes
 * and an optional linked product, and builds it from a JSON object. It also carries the name,
 * table and CREATE statement of a local SQLite table that stores each question's vote type and
 * counts. getPicUrl chooses which picture to show, preferring the product picture whenever a
 * product is linked. The JSON constructor keeps each field's default for keys that are missing or
 * whose string form is "null".
 */
package com.welratro.client.model;

import com.welratro.client.util.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable {
	public static final String DATABASE_NAME = "welratro";
	public static final String DATABASE_TABLE = "questions";
	public static final String COL_QUESTION_ID = "question_id";
	public static final String COL_VOTE_TYPE = "vote_type";
	public static final String COL_YES_CNT = "yes_cnt";
	public static final String COL_NO_CNT = "no_cnt";
	public static final String COL_ANSWER_CNT = "answer_cnt";
	/**
	 * vote_type defaults to 'none' in the table, matching the default of the voteType field.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE questions( _id INTEGER PRIMARY KEY AUTOINCREMENT,question_id TEXT NOT NULL, vote_type TEXT NOT NULL DEFAULT 'none', yes_cnt INTEGER DEFAULT 0, no_cnt INTEGER DEFAULT 0,answer_cnt INTEGER DEFAULT 0);";

	Integer id = 0;
	Integer userId = 0;
	String content = "";
	Integer answerCnt = 0;
	Integer yesCnt = 0;
	Integer noCnt = 0;
	String originalPic = "";
	String bmiddlePic = "";
	String thumbnailPic = "";
	Integer commodityId = 0;
	String commodityName = "";
	private Float commodityPrice = 0f;
	String commodityPic = "";
	String commoditySpot = "";
	User user = new User();
	/**
	 * The JSON constructor does not read a vote type, so questions built from JSON start at
	 * "none".
	 */
	String voteType = "none";

	/**
	 * Unlike the other fields it has no default, so it stays null when the JSON has no
	 * created_date.
	 */
	String createdDate;

	public Question() {

	}

	/**
	 * With a nonzero commodityId only commodityPic is considered, and an empty one gives "" rather
	 * than a question picture. Otherwise the size named by type ("middle", "small" or "large")
	 * wins if it is set, then the first non-empty of middle, original and thumbnail. Example: type
	 * "small", thumbnailPic empty and bmiddlePic "m.jpg" gives "m.jpg". With nothing set the
	 * result is "".
	 */
	public String getPicUrl(String type) {// 返回question或其commodity的各种高清或普通图片
		if (commodityId != 0) {// 如果有commodity，则一定用commodity的图片
			if (!StringUtils.isEmpty(commodityPic)) {
				return commodityPic;
			}
		} else {
			if ("middle".equals(type) && !StringUtils.isEmpty(bmiddlePic)) {
				return bmiddlePic;
			}
			if ("small".equals(type) && !StringUtils.isEmpty(thumbnailPic)) {
				return thumbnailPic;
			}
			if ("large".equals(type) && !StringUtils.isEmpty(originalPic)) {
				return originalPic;
			}

			// Fallback when the requested size is empty or type matches none of the three names,
			// including when type is null.
			if (!StringUtils.isEmpty(bmiddlePic)) {
				return bmiddlePic;
			}
			if (!StringUtils.isEmpty(originalPic)) {
				return originalPic;
			}
			if (!StringUtils.isEmpty(thumbnailPic)) {
				return thumbnailPic;
			}
		}
		return "";
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public Integer getAnswerCnt() {
		return answerCnt;
	}

	public void setAnswerCnt(Integer answerCnt) {
		this.answerCnt = answerCnt;
	}

	public Integer getYesCnt() {
		return yesCnt;
	}

	public void setYesCnt(Integer yesCnt) {
		this.yesCnt = yesCnt;
	}

	public Integer getNoCnt() {
		return noCnt;
	}

	public void setNoCnt(Integer noCnt) {
		this.noCnt = noCnt;
	}

	public String getOriginalPic() {
		return originalPic;
	}

	public void setOriginalPic(String originalPic) {
		this.originalPic = originalPic;
	}

	/**
	 * Uses the same field as getBmiddlePic and setBmiddlePic.
	 */
	public String getBmiddle_pic() {
		return bmiddlePic;
	}

	public void setBmiddle_pic(String bmiddlePic) {
		this.bmiddlePic = bmiddlePic;
	}

	public String getThumbnailPic() {
		return thumbnailPic;
	}

	public void setThumbnailPic(String thumbnailPic) {
		this.thumbnailPic = thumbnailPic;
	}

	public Integer getCommodityId() {
		return commodityId;
	}

	public void setCommodityId(Integer commodityId) {
		this.commodityId = commodityId;
	}

	public String getCommodityName() {
		return commodityName;
	}

	public void setCommodityName(String commodityName) {
		this.commodityName = commodityName;
	}

	public Float getCommodityPrice() {
		return commodityPrice;
	}

	public void setCommodityPrice(Float commodityPrice) {
		this.commodityPrice = commodityPrice;
	}

	public String getCommodityPic() {
		return commodityPic;
	}

	public void setCommodityPic(String commodityPic) {
		this.commodityPic = commodityPic;
	}

	public String getCommoditySpot() {
		return commoditySpot;
	}

	public void setCommoditySpot(String commoditySpot) {
		this.commoditySpot = commoditySpot;
	}

	public String getVoteType() {
		return voteType;
	}

	public void setVoteType(String voteType) {
		this.voteType = voteType;
	}

	public String getBmiddlePic() {
		return bmiddlePic;
	}

	public void setBmiddlePic(String bmiddlePic) {
		this.bmiddlePic = bmiddlePic;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * A JSONException at any key stops parsing. Fields read before it are kept and the rest keep
	 * their defaults. The stack trace is printed instead of thrown.
	 */
	public Question(JSONObject json) {
		try {
			if (json.has("id") && !json.getString("id").equals("null")) {
				this.id = json.getInt("id");
			}
			if (json.has("yes_cnt") && !json.getString("yes_cnt").equals("null")) {
				this.yesCnt = json.getInt("yes_cnt");
			}
			if (json.has("no_cnt") && !json.getString("no_cnt").equals("null")) {
				this.noCnt = json.getInt("no_cnt");
			}
			if (json.has("answer_cnt") && !json.getString("answer_cnt").equals("null")) {
				this.answerCnt = json.getInt("answer_cnt");
			}
			if (json.has("user_id") && !json.getString("user_id").equals("null")) {
				this.userId = json.getInt("user_id");
			}
			if (json.has("content") && !json.getString("content").equals("null")) {
				this.content = json.getString("content");
			}
			if (json.has("user") && !json.getString("user").equals("null")) {
				this.user = new User(json.getJSONObject("user"));
			}
			if (json.has("commodity_name") && !json.getString("commodity_name").equals("null")) {
				this.commodityName = json.getString("commodity_name");
			}
			if (json.has("commodity_spot") && !json.getString("commodity_spot").equals("null")) {
				this.commoditySpot = json.getString("commodity_spot");
			}
			// When this key is absent commodityId stays 0, which getPicUrl treats as no linked
			// product.
			if (json.has("commodity_id") && !json.getString("commodity_id").equals("null")) {
				this.commodityId = json.getInt("commodity_id");
			}
			if (json.has("commodity_pic") && !json.getString("commodity_pic").equals("null")) {
				this.commodityPic = json.getString("commodity_pic");
			}
			if (json.has("commodity_price") && !json.getString("commodity_price").equals("null")) {
				// Read as a double and narrowed to float, as Dimension does with its value.
				this.commodityPrice = (float) json.getDouble("commodity_price");
			}
			if (json.has("created_date") && !json.getString("created_date").equals("null")) {
				this.createdDate = json.getString("created_date");
			}
			if (json.has("original_pic") && !json.getString("original_pic").equals("null")) {
				this.originalPic = json.getString("original_pic");
			}
			if (json.has("bmiddle_pic") && !json.getString("bmiddle_pic").equals("null")) {
				this.bmiddlePic = json.getString("bmiddle_pic");
			}
			if (json.has("thumbnail_pic") && !json.getString("thumbnail_pic").equals("null")) {
				this.thumbnailPic = json.getString("thumbnail_pic");
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
}
