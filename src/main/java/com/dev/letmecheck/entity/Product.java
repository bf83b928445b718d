/*
 * Holds one scan history entry as four strings, filled from a parsed JSON map by mapping, which
 * returns this so a call can read new Product().mapping(map).
 */
package com.dev.letmecheck.entity;

import com.dev.letmecheck.common.DataEntity;

import java.util.Map;

/**
 * <p>
 * Title: Product.java
 * </p>
 * <p>
 * Description: 扫描(验证)历史记录的产品实体类
 * </p>
 */
public class Product extends DataEntity<Product> {
	private static final long serialVersionUID = 1L;

	private String params;

	private String scanTime;

	private String productName;

	// 验证结果: "0" 正品, 其它为非正品
	private String result;

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public String getScanTime() {
		return scanTime;
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * Same rule as Collect.mapping: every field is set to map.get(key) + "", so a missing key
	 * becomes the text "null". Returns this.
	 */
	public Product mapping(Map<String, Object> map) {
		// A non-string value is stored through its toString, so a number 3 becomes "3".
		this.setParams(map.get("params")+"");
		this.setScanTime(map.get("scanTime")+"");
		this.setProductName(map.get("productName")+"");
		this.setResult(map.get("result")+"");
		return this;
	}
}
