/*
 * Posts nickname change fields to the server's /a/changeNickname path on its own thread and
 * reports the outcome to the caller's Handler as one Message.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * @Descriptions 修改昵称线程
 */
public class ChangeNickNameThread extends Thread{
	private static final String TAG = ChangeNickNameThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	private List<NameValuePair> sourceList;
	
	public ChangeNickNameThread(Handler handler, String servUrl, List<NameValuePair> sourceList) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.sourceList = sourceList;
	}
	
	@Override
	public void run() {
		// Exactly one message reaches the handler per run: what 1 with the response text in obj on
		// success, or what 2 with obj left null when the request throws.
		Message msg = new Message();
		try {
			String result = HttpUtil.doPost(sourceList, servUrl+"/a/changeNickname"); 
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
