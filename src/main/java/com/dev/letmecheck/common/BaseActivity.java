/*
 * Base for the app's activities: subclasses supply initView, initData and initListener and call
 * them themselves, while onCreate here fetches the Application as AppBean. The back key is taken
 * over: a first press shows a toast and arms a static flag for two seconds, and a second press
 * inside that window runs an optional callback, clears CacheBean, finishes tracked activities,
 * clears cookies and ends the process. Because the flag is static, one window is shared by all
 * activities.
 */
package com.dev.letmecheck.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.dev.letmecheck.AppBean;
import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * BaseActivity 抽象类
 */
public abstract class BaseActivity extends FragmentActivity {

    //******************************************* NewPro *******************************************//
    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();


    //******************************************* Attr *******************************************//
    private static final String TAG = BaseActivity.class.getSimpleName();

    // 是否退出标记
    private static Boolean isExitAPP = false;

    /*
     *  全局变量
     *   */
    public AppBean appBean;


    //******************************************* ExitActivityLogic *******************************************//

    /**
     * 退出处理
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean result = true;

        // 按下退出键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 退出逻辑处理
            exitBy2Click(BaseActivity.this, null);
            // super is skipped for back, so the default back handling that would finish the
            // activity does not run.
            result = false;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 点击两次退出程序
     */
    public void exitBy2Click (Activity activity, AppCallBack callback) {
        // 判断退出
        if (!isExitAPP) {
            // The flag is armed first and reset after 2000 ms; for example, presses at 0 s and 1.5
            // s exit, while presses at 0 s and 2.5 s each only show the toast.
            isExitAPP = true;
            ToastManagerUtil.showMessageForButtomShort(activity, "再按一次退出程序");
            // A new Timer, with its own thread, is made for each first press, and its task cancels
            // it after resetting the flag so that thread ends.
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExitAPP = false; //取消退出
                    tExit.cancel(); //结束计时线程
                }
            }, 2000);
        } else {
            Log.d(TAG, "Base销毁");
            // 回调执行
            if (callback != null) {
                callback.exec();
            }
            // 清空缓存
            CacheBean.clearCacheBean();
            // appBean belongs to this instance, not to the activity argument, and is non-null only
            // after onCreate has run; System.exit(0) ends the process, so nothing after it runs.
            CacheBean.killAllActivity();
            // Cookies信息清除
            appBean.clearCookies();
            // 正常退出程序
            System.exit(0);
        }
    }

    /**
     * 打开一个网址
     */
    public void openUrl (String url) {
        // Url
        Uri uri = Uri.parse(url);
        // Intent
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Start
        startActivity(intent);
    }

    //**************************************************************************************************

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appBean is assigned only here; the cast throws unless the application class is AppBean.
        appBean = ((AppBean) getApplication());
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }
}
