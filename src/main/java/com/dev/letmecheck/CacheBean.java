/*
 * Keeps process-wide static state that screens share: the current Client, the open activities for
 * a global finish, and the last location written by AppBean.getLaction.
 */
package com.dev.letmecheck;

import android.app.Activity;
import android.location.Location;

import com.dev.letmecheck.entity.Client;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局缓存: 当前用户信息、已打开的Activity、最近一次的位置信息
 */
public class CacheBean {

    // 当前用户(未登录时为空用户, 从不为null)
    private static Client client = new Client();

    // 已打开的Activity
    private static List<Activity> activityList = new ArrayList<Activity>();

    // 最近一次获取的位置
    public static Location location;

    /**
     * 取得当前用户
     */
    public static Client getClient() {
        return client;
    }

    /**
     * 清空缓存(换成一个空用户); 版本检查结果属于应用, 保留
     */
    public static void clearCacheBean() {
        Client old = client;
        client = new Client();
        // Only the version fields carry over, so after a clear the name, session and credentials
        // are null while the version check result stays.
        client.setVersionNo(old.getVersionNo());
        client.setIsUpdate(old.getIsUpdate());
    }

    /**
     * 记录一个Activity
     */
    public static synchronized void addActivity(Activity activity) {
        // Adding the same instance twice leaves one entry, so repeated registration has no effect.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /**
     * 结束所有记录的Activity
     */
    public static synchronized void killAllActivity() {
        for (Activity activity : activityList) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clearing after the finish loop drops the references to the finished activities so the
        // list starts empty again.
        activityList.clear();
    }
}
