/*
 * Posts the fields for the first password reset step to /forgetPwd/step1 on a worker thread and
 * reports back through a Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * @Descriptions 忘记密码第一步线程
 */
public class ForgetAThread extends Thread{
	private static final String TAG = ForgetAThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	private List<NameValuePair> sourceList;
	
	public ForgetAThread(Handler handler, String servUrl, List<NameValuePair> sourceList) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.sourceList = sourceList;
	}
	
	@Override
	public void run() {
		// ForgetBThread uses the same codes, what 1 with the response in obj and what 2 with obj
		// null, so a handler shared by both steps cannot tell them apart from what alone.
		Message msg = new Message();
		try {
			String result = HttpUtil.doPost(sourceList, servUrl+"/forgetPwd/step1"); 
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
