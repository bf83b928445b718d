package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

/**
 * @Descriptions 忘记密码获取验证码线程
 */
public class GetForgRandomThread extends Thread{
	private static final String TAG = GetForgRandomThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	
	public GetForgRandomThread(Handler handler, String servUrl) {
		this.handler = handler;
		this.servUrl = servUrl;
	}
	
	@Override
	public void run() {
		// On success what is 4 with the response in obj; on any exception what is 2 and obj stays
		// unset.
		Message msg = new Message();
		try {
			String result = HttpUtil.doGet(servUrl+"/forgetPwd/sendRandomCode"); 
			msg.obj = result;
			msg.what = 4;
		} catch (Exception e) {
			msg.what = 2;
			e.printStackTrace();
			Log.e(TAG, "error : " + e + ":" + e.getMessage());
		}
		// Sent in both outcomes, so the handler hears back once per run.
		handler.sendMessage(msg);
	}
}
