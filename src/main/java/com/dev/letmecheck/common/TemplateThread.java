/*
 * Worker thread that posts sourceList to servUrl through HttpUtil.doPost off the calling thread
 * and reports back through handler. Each run sends exactly one Message: what 1 with the response
 * string in obj on success, or what 2 with obj null on any exception. The handler's looper decides
 * which thread receives the result, normally the main thread it was created on.
 */
package com.dev.letmecheck.common;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 模板用的请求类
 */
public class TemplateThread extends Thread {

    //***************************************** Attr 属性 ************************************************//
    // TAG
    private static final String TAG = TemplateThread.class.getSimpleName();

    /*
     * 变量
     */
    private Handler handler;
    private String servUrl;
    private List<NameValuePair> sourceList;

    public TemplateThread (Handler handler, String servUrl, List<NameValuePair> sourceList) {
        this.handler = handler;
        this.servUrl = servUrl;
        this.sourceList = sourceList;
    }

    //***************************************************************************************************//

    @Override
    public void run () {

        // 消息对象
        Message msg = new Message();

        /*
         * 访问接口
         */
        try {
            // 发送请求
            String result = HttpUtil.doPost(sourceList, servUrl);

            // 成功
            msg.obj = result;
            msg.what = 1;

            // 异常
        } catch (Exception e) {
            // Any Exception ends here, so the handler always gets a reply even when the request
            // fails.
            msg.what = 2;
            e.printStackTrace();
            Log.e(TAG, "error : " + e + ":" + e.getMessage());
        }

        // 回写到主线程
        handler.sendMessage(msg);
    }
}
