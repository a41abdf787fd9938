/*
 * Holds a product with its rating counts, its price and overall rating as Dimension objects, and
 * lists of Comment and Dimension entries, all built from one JSON object. The JSON constructor
 * passes nested objects to the Dimension and Comment JSON constructors. It appends array items, in
 * order, to the lists created when the fields are initialised. Missing keys, or keys whose string
 * form is "null", leave the defaults: zero, empty string, an empty Dimension or an empty list.
 */
package com.welratro.client.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Commodity implements Serializable {
	private Integer id = 0;
	private String barcode = "";
	private String fullname = "";
	private String picUrl = "";
	private String category = "";
	private String spot = "";
	private Integer posCnt = 0;
	private Integer negCnt = 0;
	private Integer commentCnt = 0;
	/**
	 * Raw list that the JSON constructor fills only with Comment objects; setComments can replace
	 * it with any list.
	 */
	private ArrayList comments = new ArrayList();
	private Integer realmId = 0;
	private Integer normalCnt = 0;
	/**
	 * Raw list that the JSON constructor fills with Dimension objects. getDimensions returns it
	 * typed as ArrayList<Dimension>, so a list passed to setDimensions must hold Dimension objects
	 * for callers to read it.
	 */
	private ArrayList dimensions = new ArrayList();
	private Dimension price = new Dimension();
	private Dimension generalRating = new Dimension();

	public Commodity() {

	}

	/**
	 * A JSONException stops parsing at the failing key, even partway through an array, so a list
	 * may hold only the items before the bad one. The stack trace is printed and the partly filled
	 * object is still returned.
	 */
	public Commodity(JSONObject json) {// 从JSONObject构建对象
		try {
			Dimension dimension;
			Comment comment;
			if (json.has("id") && !json.getString("id").equals("null")) {
				this.id = json.getInt("id");
			}
			if (json.has("barcode") && !json.getString("barcode").equals("null")) {
				this.barcode = json.getString("barcode");
			}
			if (json.has("fullname") && !json.getString("fullname").equals("null")) {
				this.fullname = json.getString("fullname");
			}
			if (json.has("pic_url") && !json.getString("pic_url").equals("null")) {
				this.picUrl = json.getString("pic_url");
			}
			if (json.has("category") && !json.getString("category").equals("null")) {
				this.category = json.getString("category");
			}
			if (json.has("pos_cnt") && !json.getString("pos_cnt").equals("null")) {
				this.posCnt = json.getInt("pos_cnt");
			}
			if (json.has("neg_cnt") && !json.getString("neg_cnt").equals("null")) {
				this.negCnt = json.getInt("neg_cnt");
			}
			if (json.has("comment_cnt") && !json.getString("comment_cnt").equals("null")) {
				this.commentCnt = json.getInt("comment_cnt");
			}
			if (json.has("realm_id") && !json.getString("realm_id").equals("null")) {
				this.realmId = json.getInt("realm_id");
			}
			if (json.has("normal_cnt") && !json.getString("normal_cnt").equals("null")) {
				this.normalCnt = json.getInt("normal_cnt");
			}
			if (json.has("price") && !json.getString("price").equals("null")) {
				this.price = new Dimension(json.getJSONObject("price"));
			}
			if (json.has("general_rating") && !json.getString("general_rating").equals("null")) {
				this.generalRating = new Dimension(json.getJSONObject("general_rating"));
			}
			if (json.has("comments") && !json.getString("comments").equals("null")) {
				JSONArray json_array = json.getJSONArray("comments");
				// Each array element must be a JSON object. A Comment catches its own parse
				// errors, so only a non-object element ends this loop.
				for (int i = 0; i < json_array.length(); i++) {
					comment = new Comment(json_array.getJSONObject(i));
					comments.add(comment);
				}
			}
			if (json.has("dimensions") && !json.getString("dimensions").equals("null")) {
				JSONArray json_array = json.getJSONArray("dimensions");
				for (int i = 0; i < json_array.length(); i++) {
					dimension = new Dimension(json_array.getJSONObject(i));
					dimensions.add(dimension);
				}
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

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Integer getPosCnt() {
		return posCnt;
	}

	public void setPosCnt(Integer posCnt) {
		this.posCnt = posCnt;
	}

	public Integer getNegCnt() {
		return negCnt;
	}

	public void setNegCnt(Integer negCnt) {
		this.negCnt = negCnt;
	}

	public Integer getCommentCnt() {
		return commentCnt;
	}

	public void setCommentCnt(Integer commentCnt) {
		this.commentCnt = commentCnt;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes items changes this
	 * Commodity.
	 */
	public ArrayList getComments() {
		return comments;
	}

	public void setComments(ArrayList comments) {
		this.comments = comments;
	}

	public ArrayList<Dimension> getDimensions() {
		return dimensions;
	}

	public Integer getRealmId() {
		return realmId;
	}

	public void setRealmId(Integer realmId) {
		this.realmId = realmId;
	}

	/**
	 * Reads the same realmId field as getRealmId; setRealm_id below likewise writes it.
	 */
	public Integer getRealm_id() {
		return realmId;
	}

	public void setRealm_id(Integer realmId) {
		this.realmId = realmId;
	}

	public Integer getNormalCnt() {
		return normalCnt;
	}

	public void setNormalCnt(Integer normalCnt) {
		this.normalCnt = normalCnt;
	}

	public Dimension getPrice() {
		return price;
	}

	public void setPrice(Dimension price) {
		this.price = price;
	}

	public Dimension getGeneralRating() {
		return generalRating;
	}

	public void setGeneralRating(Dimension generalRating) {
		this.generalRating = generalRating;
	}

	public void setDimensions(ArrayList dimensions) {
		this.dimensions = dimensions;
	}
}
