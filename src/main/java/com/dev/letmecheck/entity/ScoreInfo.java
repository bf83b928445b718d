/*
 * Holds one score record as five strings and fills them from a key/value map through mapping,
 * which returns the same object so it can be chained after construction.
 */
package com.dev.letmecheck.entity;

import com.dev.letmecheck.common.DataEntity;

import java.util.Map;

/**
 * @Description  积分实体类
 */


public class ScoreInfo extends DataEntity<ScoreInfo>{
	private static final long serialVersionUID = 1L;

	private String activityName;
	
	private String scoreType;
	
	private String inOut;
	
	/**
	 * Kept as text; a numeric 20 in the map is stored as "20".
	 */
	private String score;
	
	private String scoreTime;


	public String getScoreType() {
		return scoreType;
	}

	public void setScoreType(String scoreType) {
		this.scoreType = scoreType;
	}

	public String getInOut() {
		return inOut;
	}

	public void setInOut(String inOut) {
		this.inOut = inOut;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	
	public String getScore() {
		return score;
	}
	
	public void setScore(String score) {
		this.score = score;
	}

	public String getScoreTime() {
		return scoreTime;
	}
	
	public void setScoreTime(String scoreTime) {
		this.scoreTime = scoreTime;
	}
	
	/**
	 * A key that is absent or null yields the string "null" rather than null.
	 */
	public ScoreInfo mapping(Map<String, Object> map) {
		this.setActivityName(map.get("activityName") + "");
		this.setScoreType(map.get("scoreType") + "");
		this.setInOut(map.get("inOut") + "");
		this.setScore(map.get("score") + "");
		this.setScoreTime(map.get("scoreTime") + "");
		return this;
	}
}
