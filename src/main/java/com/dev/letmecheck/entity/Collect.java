/*
 * Holds one saved-collection record as plain strings and fills itself from a key/value map such as
 * a parsed JSON entry; the collection list builds one per row to show product and factory names
 * and to build a view URL from params.
 */
package com.dev.letmecheck.entity;

import com.dev.letmecheck.common.DataEntity;

import java.util.Map;

/**
 * <p>
 * Title: Collect.java
 * </p>
 * <p>
 * Description: 我的收藏记录实体类
 * </p>
 */
public class Collect extends DataEntity<Collect>{
	private static final long serialVersionUID = 1L;

	private String userId;
	
	private String unitTag;
	
	private String factoryName;
	
	private String productName;
	
	private String collectTime;
	
	/**
	 * The collection list appends this text verbatim after '?' when it builds the view URL.
	 */
	private String params;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public String getUnitTag() {
		return unitTag;
	}

	public void setUnitTag(String unitTag) {
		this.unitTag = unitTag;
	}

	public String getFactoryName() {
		return factoryName;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCollectTime() {
		return collectTime;
	}

	public void setCollectTime(String collectTime) {
		this.collectTime = collectTime;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
	

	/**
	 * Each field gets map.get(key)+"", so a missing key or null value becomes the string "null",
	 * and a number such as 3 becomes "3"; returns this for chaining.
	 */
	public Collect mapping(Map<String, Object> map) {
		this.setUserId(map.get("userId")+"");
		this.setFactoryName(map.get("factoryName")+"");
		this.setProductName(map.get("productName")+"");
		this.setCollectTime(map.get("collectTime")+"");
		this.setUnitTag(map.get("unitTag")+"");
		this.setParams(map.get("params")+"");
		return this;
	}
	
	
}
