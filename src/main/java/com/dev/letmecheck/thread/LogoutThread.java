/*
 * Sends a logout POST on a background thread: run() posts the form pairs to servUrl with
 * "/a/logout" appended through the shared HttpUtil client. The reply is ignored and failures are
 * only logged, so no Handler message reaches the caller.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 登出的异步请求
 */
public class LogoutThread extends Thread {
    private static final String TAG = LogoutThread.class.getSimpleName();

    private List<NameValuePair> sourceList;
    private String servUrl;

    public LogoutThread(Handler _handler, String servUrl, List<NameValuePair> sourceList) {
        this.servUrl = servUrl;
        this.sourceList = sourceList;
    }

    @Override
    public void run() {
        try {
            // The returned body is discarded; a non-200 reply makes doPost return null without
            // throwing, so that case is not logged here.
            HttpUtil.doPost(sourceList, servUrl + "/a/logout");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error : " + e + ":" + e.getMessage());
        }
    }
}
