/*
 * Posts login fields to the full URL in servUrl and parses the JSON reply. On status "0" it
 * notifies both MyFragment's static handler and the caller's handler; any other reply, or an
 * exception, sends a single failure message to the caller.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.fragment.MyFragment;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.JsonUtil;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * @Descriptions 登录线程
 */
public class LoginThread extends Thread{
	private static final String TAG = LoginThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	private List<NameValuePair> sourceList;
	
	public LoginThread(Handler handler, String servUrl, List<NameValuePair> sourceList) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.sourceList = sourceList;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		// A second Message is built because a Message already queued on one handler cannot be sent
		// again.
		Message myMsg = new Message();
		try {
			String result = HttpUtil.doPost(sourceList, servUrl);
			Log.i(TAG, "result : " + result);
			msg.obj = result;
			Map<String,Object> data = JsonUtil.json2Map((String)msg.obj);
			// A missing status makes equals throw NullPointerException, which reaches the catch
			// and still sends what 2. MyFragment receives what 0 before the caller receives what
			// 1.
			if(data != null && data.get("status").equals("0")){
				msg.what = 1;
				myMsg.what = 0;
				myMsg.obj = result;
				MyFragment.handler.sendMessage(myMsg);
				handler.sendMessage(msg);
			}else{
				msg.what = 2;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			msg.what = 2;
			e.printStackTrace();
			Log.e(TAG, "error : " + e + ":" + e.getMessage());
			handler.sendMessage(msg);
		}
		
	}
}
