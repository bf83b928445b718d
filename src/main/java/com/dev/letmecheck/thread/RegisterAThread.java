/*
 * Runs the first registration step off the UI thread: the form pairs are posted to servUrl plus
 * "/register/step1" and the outcome goes to the caller's Handler. what 1 carries the reply in obj;
 * what 2 means an exception was caught.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 第一步注册的异步请求
 */
public class RegisterAThread extends Thread {

    private static final String TAG = RegisterAThread.class.getSimpleName();
    private Handler handler;
    private List<NameValuePair> sourceList;
    private String servUrl;

    public RegisterAThread(Handler _handler, String servUrl, List<NameValuePair> sourceList) {
        this.handler = _handler;
        this.servUrl = servUrl;
        this.sourceList = sourceList;
    }

    public void run() {
        Message msg =new Message();
        try {
            // doPost blocks until the reply arrives, which is why it runs on this thread rather
            // than on the caller's.
            String result = HttpUtil.doPost(sourceList, servUrl+"/register/step1");
            msg.obj = result;
            msg.what =1;
        } catch (Exception e) {
            msg.what =2;
            e.printStackTrace();
            Log.e(TAG, "error : " + e + ":" + e.getMessage());
        }
        // Sent after success or a caught failure alike; a non-200 reply still arrives as what 1
        // with a null obj.
        handler.sendMessage(msg);
    }
}
