/*
 * Plain data holder for the signed-in user, the session and the version check result. CacheBean
 * holds one instance and replaces it with an empty one on clear, carrying over versionNo and
 * isUpdate.
 */
package com.dev.letmecheck.entity;

import com.dev.letmecheck.common.DataEntity;

/**
 * <p>
 * Title: Client.java
 * </p>
 * <p>
 * Description: 当前用户(客户端)信息实体类, 由CacheBean缓存
 * </p>
 */
public class Client extends DataEntity<Client> {
	private static final long serialVersionUID = 1L;

	// 登录名(手机号), 未登录时为null
	private String username;

	// 登录密码
	private String password;

	// 登录后服务器返回的会话ID
	private String sessionId;

	// 昵称
	private String name;

	// 服务器返回的最新版本号
	private Double versionNo;

	// 版本审查结果: 1 不需要更新, 2 可以选择更新, 3 强制更新
	private int isUpdate;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * versionNo is a boxed Double and stays null until set, while isUpdate defaults to 0.
	 */
	public Double getVersionNo() {
		return versionNo;
	}

	public void setVersionNo(Double versionNo) {
		this.versionNo = versionNo;
	}

	public int getIsUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(int isUpdate) {
		this.isUpdate = isUpdate;
	}
}
