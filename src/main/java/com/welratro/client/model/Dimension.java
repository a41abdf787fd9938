/*
 * Holds one rating dimension of a product, such as a code, name, numeric value and count, and
 * builds it from a JSON object. Commodity uses it both for single values such as price and for
 * each entry of its dimension list. Keys that are missing, or whose string form is "null", keep
 * the zero or empty-string defaults. dimension_maximum is not read from JSON and changes only
 * through its setter.
 */
package com.welratro.client.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Dimension implements Serializable {
	private Integer id = 0;
	private String dimensionCode = "";
	private String dimensionName = "";
	private Float dimensionValue = 0f;// 使用Float
	private Integer dimensionCnt = 0;
	private String dimensionDesc = "";
	private String dimensionOptionList = "";
	private String dimensionAliasList = "";
	private Integer dimension_maximum = 0;

	public Dimension() {

	}

	/**
	 * Stops at the first JSONException, keeping the fields already read and printing the stack
	 * trace, so a bad key never makes this constructor throw.
	 */
	public Dimension(JSONObject json) {// 从JSONObject构建对象
		try {
			if (json.has("id") && !json.getString("id").equals("null")) {
				this.id = json.getInt("id");
			}
			if (json.has("dimension_code") && !json.getString("dimension_code").equals("null")) {
				this.dimensionCode = json.getString("dimension_code");
			}
			if (json.has("dimension_name") && !json.getString("dimension_name").equals("null")) {
				this.dimensionName = json.getString("dimension_name");
			}
			if (json.has("dimension_value") && !json.getString("dimension_value").equals("null")) {
				// JSON numbers come back as double and are narrowed to float, so 4.35 is stored as
				// the nearest float, about 4.3499999.
				this.dimensionValue = (float) json.getDouble("dimension_value");
			}
			if (json.has("dimension_cnt") && !json.getString("dimension_cnt").equals("null")) {
				this.dimensionCnt = json.getInt("dimension_cnt");
			}
			if (json.has("dimension_desc") && !json.getString("dimension_desc").equals("null")) {
				this.dimensionDesc = json.getString("dimension_desc");
			}
			if (json.has("dimension_option_list") && !json.getString("dimension_option_list").equals("null")) {
				this.dimensionOptionList = json.getString("dimension_option_list");
			}
			if (json.has("dimension_alias_list") && !json.getString("dimension_alias_list").equals("null")) {
				this.dimensionAliasList = json.getString("dimension_alias_list");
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

	public String getDimensionCode() {
		return dimensionCode;
	}

	public void setDimensionCode(String dimensionCode) {
		this.dimensionCode = dimensionCode;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	/**
	 * Unboxes the Float field to a primitive, so setDimensionValue must not be given null, or this
	 * call throws NullPointerException.
	 */
	public float getDimensionValue() {
		return dimensionValue;
	}

	public void setDimensionValue(Float dimensionValue) {
		this.dimensionValue = dimensionValue;
	}

	public String getDimensionDesc() {
		return dimensionDesc;
	}

	public void setDimensionDesc(String dimensionDesc) {
		this.dimensionDesc = dimensionDesc;
	}

	public String getDimensionOptionList() {
		return dimensionOptionList;
	}

	public void setDimensionOptionList(String dimensionOptionList) {
		this.dimensionOptionList = dimensionOptionList;
	}

	public Integer getDimensionCnt() {
		return dimensionCnt;
	}

	public void setDimensionCnt(Integer dimensionCnt) {
		this.dimensionCnt = dimensionCnt;
	}

	public Integer getDimension_maximum() {
		return dimension_maximum;
	}

	public void setDimension_maximum(Integer dimension_maximum) {
		this.dimension_maximum = dimension_maximum;
	}

	public String getDimensionAliasList() {
		return dimensionAliasList;
	}

	public void setDimensionAliasList(String dimensionAliasList) {
		this.dimensionAliasList = dimensionAliasList;
	}
}
