/*
 * Posts prize-confirmation form pairs to servUrl exactly as given, with no path appended, on a
 * background thread, and reports to the caller's Handler. what 101 carries the reply text in obj;
 * what 102 marks a caught exception.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 进行奖励确认
 */
public class PrizeCfrimThread extends Thread {
    private static final String TAG = PrizeCfrimThread.class.getSimpleName();

    private Handler handler;
    private List<NameValuePair> sourceList;
    private String servUrl;

    public PrizeCfrimThread(Handler _handler, String servUrl, List<NameValuePair> sourceList) {
        this.handler = _handler;
        this.servUrl = servUrl;
        this.sourceList = sourceList;
    }

    @Override
    public void run() {
        Message msg = new Message();
        try {
            String result = HttpUtil.doPost(sourceList, servUrl);
            msg.obj = result;
            msg.what = 101;
        } catch (Exception e) {
            msg.what = 102;
            e.printStackTrace();
            Log.e(TAG, "error : " + e + ":" + e.getMessage());
        }
        // Runs after either branch, so a caught failure still notifies the handler; on a non-200
        // reply obj is null while what is still 101.
        handler.sendMessage(msg);
    }
}
