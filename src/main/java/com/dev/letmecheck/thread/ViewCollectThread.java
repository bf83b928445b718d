/*
 * Records a visit by sending a GET to servUrl on a background thread. The Handler argument is not
 * stored, and run() only logs failures, so no reply reaches the caller.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

/**
 * 通过异步请求进行用户访问记录的收集
 */
public class ViewCollectThread extends Thread {
    private static final String TAG = ViewCollectThread.class.getSimpleName();
    private String servUrl;

    public ViewCollectThread(Handler _handler, String servUrl) {
        this.servUrl = servUrl;
    }

    public void run() {
        Message msg =new Message();
        try {
            // The URL is used as given, with no path appended and no body, so the caller builds
            // any query string.
            String result = HttpUtil.doGet(servUrl);
            msg.obj = result;
            msg.what =1;
        } catch (Exception e) {
            msg.what =2;
            e.printStackTrace();
            Log.e(TAG, "error : " + e + ":" + e.getMessage());
        }
    }
}
