/*
 * Posts sign-in form pairs to servUrl plus "/a/signIn" on a background thread and reports through
 * the caller's Handler. Here what 4 carries the reply in obj and what 3 marks a caught exception,
 * so the receiving handler must use these two codes.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
* Description: 打卡处理的异步请求
*/
public class SignThread extends Thread {
    private static final String TAG = SignThread.class.getSimpleName();
    private Handler handler;
    private List<NameValuePair> sourceList;
    private String servUrl;

    public SignThread(Handler _handler, String servUrl, List<NameValuePair> sourceList) {
        this.handler = _handler;
        this.servUrl = servUrl;
        this.sourceList = sourceList;
    }

    @Override
    public void run() {
        Message msg = new Message();
        try {
            // Blocks this worker thread until the server answers or the shared client's timeouts
            // expire.
            String result = HttpUtil.doPost(sourceList, servUrl+"/a/signIn");
            msg.obj = result;
            msg.what =4;
        } catch (Exception e) {
            msg.what =3;
            e.printStackTrace();
            Log.e(TAG, "error : " + e + ":" + e.getMessage());
        }
        // Sent after either branch; a non-200 reply arrives as what 4 with a null obj.
        handler.sendMessage(msg);
    }
}
