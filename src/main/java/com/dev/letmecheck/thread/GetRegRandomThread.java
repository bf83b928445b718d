/*
 * Fetches /register/sendRandomCode with a GET on a worker thread and passes the response to a
 * Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

/**
 * @Descriptions 注册获取验证码线程
 */
public class GetRegRandomThread extends Thread{
	private static final String TAG = GetRegRandomThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	
	public GetRegRandomThread(Handler handler, String servUrl) {
		this.handler = handler;
		this.servUrl = servUrl;
	}
	
	@Override
	public void run() {
		// Success logs the response, then posts what 4 with it in obj; any exception posts what 2
		// with obj null.
		Message msg = new Message();
		try {
			String result = HttpUtil.doGet(servUrl+"/register/sendRandomCode"); 
			Log.d(TAG, result);
			msg.obj = result;
			msg.what = 4;
		} catch (Exception e) {
			msg.what = 2;
			e.printStackTrace();
			Log.e(TAG, "error : " + e + ":" + e.getMessage());
		}
		handler.sendMessage(msg);
	}
	
}
