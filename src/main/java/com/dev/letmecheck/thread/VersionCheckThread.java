/*
 * Checks for an app update by posting the form pairs to servUrl plus "/versionCheck" on a
 * background thread and reporting through the caller's Handler. what 3 carries the reply in obj;
 * what 4 marks a caught exception.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 通过异步请求进行版本更新验证
 */
public class VersionCheckThread  extends Thread {
    private static final String TAG = VersionCheckThread.class.getSimpleName();
    private Handler handler;
    private List<NameValuePair> sourceList;
    private String servUrl;

    public VersionCheckThread(Handler _handler, String servUrl, List<NameValuePair> sourceList) {
        this.handler = _handler;
        this.servUrl = servUrl;
        this.sourceList = sourceList;
    }

    public void run() {
        Message msg =new Message();
        try {
            // Blocks this worker thread until the server answers or the shared client's timeouts
            // expire.
            String result = HttpUtil.doPost(sourceList, servUrl+"/versionCheck");
            msg.obj = result;
            msg.what =3;
        } catch (Exception e) {
            msg.what =4;
            e.printStackTrace();
            Log.e(TAG, "error : " + e + ":" + e.getMessage());
        }
        // Sent after either branch; a non-200 reply arrives as what 3 with a null obj.
        handler.sendMessage(msg);
    }
}
