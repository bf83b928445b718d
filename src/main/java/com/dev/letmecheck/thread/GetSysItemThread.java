/*
 * Posts the given fields straight to servUrl with no path appended, so the caller passes the full
 * endpoint, and hands the reply to a Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * @Descriptions 获取系统配置信息线程
 */
public class GetSysItemThread extends Thread{
	private static final String TAG = "GetInfoThread";
	private Handler handler;
	private String servUrl;
	private List<NameValuePair> sourceList;
	
	public GetSysItemThread(Handler handler, String servUrl, List<NameValuePair> sourceList) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.sourceList = sourceList;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		try {
			// The raw response is logged before it is handed on; on exception the handler gets
			// what 2 and obj stays null.
			String result = HttpUtil.doPost(sourceList, servUrl);
			Log.i(TAG, "result : " + result);
			// The handler gets what 1 with the response in obj.
			msg.obj = result;
			msg.what = 1;
		} catch (Exception e) {
			msg.what = 2;
			e.printStackTrace();
			Log.e(TAG, "error : " + e + ":" + e.getMessage());
		}
		handler.sendMessage(msg);
	}
}
