/*
 * Fetches /loginRandom with a GET on a worker thread and reports to a Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

/**
 * @Descriptions 获取登陆随机数线程
 */
public class GetLoginRandomThread extends Thread{
	private static final String TAG = GetLoginRandomThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	
	public GetLoginRandomThread(Handler handler, String servUrl) {
		this.handler = handler;
		this.servUrl = servUrl;
	}
	
	@Override
	public void run() {
		// Success is what 3 with the body in obj, distinct from LoginThread's what 1; failure is
		// the shared what 2 with obj null.
		Message msg = new Message();
		try {
			String result = HttpUtil.doGet(servUrl+"/loginRandom"); 
			msg.obj = result;
			msg.what = 3;
		} catch (Exception e) {
			msg.what = 2;
			e.printStackTrace();
			Log.e(TAG, "error : " + e + ":" + e.getMessage());
		}
		handler.sendMessage(msg);
	}
}
