/*
 * Loads all system item rows from a local SQLite database through xUtils, opening the database
 * lazily and reusing the inherited handle.
 */
package com.dev.letmecheck.dao;

import android.content.Context;
import android.util.Log;

import com.dev.letmecheck.common.BaseDao;
import com.dev.letmecheck.entity.SysItem;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * <p>
 * Title: SysItemDao.java
 * </p>
 * <p>
 * Description: 系统配置相关操作
 * </p>
 */
public class SysItemDao extends BaseDao<SysItem>{
	
	private static final String TAG = SysItemDao.class.getSimpleName();
	@Override
	public List<SysItem> query(Context context, String db_name) {
		// Created once: later calls ignore db_name and reuse this handle.
		if (db == null) {
			db = DbUtils.create(context, db_name);
		}
		List<SysItem> items = null;
		try {
			items = db.findAll(Selector.from(SysItem.class));
		} catch (DbException e) {
			// A failed query is only logged; the caller then gets null.
			Log.e(TAG, db_name + "查询异常!");
			e.printStackTrace();
		}
		return items;
	}
}
