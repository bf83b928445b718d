/*
 * Holds one prize record, all as strings, and fills itself from a key/value map whose keys match
 * the field names; mapping overwrites all seven fields and returns the same object.
 */
package com.dev.letmecheck.entity;

import com.dev.letmecheck.common.DataEntity;

import java.util.Map;

/**
 * @Description  奖品接收实体类
 */
public class Prize extends DataEntity<Prize> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every field is kept as text, even times and status, so no parsing or type check happens
	 * here.
	 */
	private String activityName;
	private String awardTime;
	private String awardName;
	private String awardType;
	private String awardRcvStatus;
	private String awardPicUrl;
	private String winningNo;
	
	public Prize() {
		super();
	}
	
	public String getWinningNo() {
		return winningNo;
	}

	public void setWinningNo(String winningNo) {
		this.winningNo = winningNo;
	}

	public String getActivityName() {
		return activityName;
	}
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	public String getAwardTime() {
		return awardTime;
	}
	public void setAwardTime(String awardTime) {
		this.awardTime = awardTime;
	}
	public String getAwardName() {
		return awardName;
	}
	public void setAwardName(String awardName) {
		this.awardName = awardName;
	}
	public String getAwardType() {
		return awardType;
	}
	public void setAwardType(String awardType) {
		this.awardType = awardType;
	}
	public String getAwardRcvStatus() {
		return awardRcvStatus;
	}
	public void setAwardRcvStatus(String awardRcvStatus) {
		this.awardRcvStatus = awardRcvStatus;
	}
	public String getAwardPicUrl() {
		return awardPicUrl;
	}
	public void setAwardPicUrl(String awardPicUrl) {
		this.awardPicUrl = awardPicUrl;
	}
	

	/**
	 * Values become text through +"": an absent key or null value is stored as the string "null",
	 * never as null, and a numeric status 1 becomes "1".
	 */
	public Prize mapping(Map<String, Object> map) {
		this.setActivityName(map.get("activityName")+"");
		this.setAwardName(map.get("awardName")+"");
		this.setAwardPicUrl(map.get("awardPicUrl")+"");
		this.setAwardTime(map.get("awardTime")+"");
		this.setAwardRcvStatus(map.get("awardRcvStatus")+"");
		this.setWinningNo(map.get("winningNo")+"");
		this.setAwardType(map.get("awardType")+"");
		return this;
	}
}
