/*
 * Declares a system configuration entity with no fields beyond those it inherits from DataEntity.
 */
package com.dev.letmecheck.entity;

import com.dev.letmecheck.common.DataEntity;

/**
 * <p>
 * Title: SysItem.java
 * </p>
 * <p>
 * Description: 系统配置项实体类
 * </p>
 */
public class SysItem extends DataEntity<SysItem> {
	private static final long serialVersionUID = 1L;

}
