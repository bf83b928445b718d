/*
 * Uploads the entries of a caller-supplied map to /a/changePhoto on a worker thread and posts the
 * result to the given Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

import java.util.Map;

/**
 * @Descriptions 修改头像线程
 */
public class ChangePhotoThread extends Thread{
	private static final String TAG = ChangePhotoThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	private Map<String, Object> sourceMap;
	
	public ChangePhotoThread(Handler handler, String servUrl, Map<String, Object> sourceMap) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.sourceMap = sourceMap;
	}
	
	@Override
	public void run() {
		// The codes here differ from most other threads: what 30 carries the response in obj, and
		// what 31 with a null obj means the upload threw.
		Message msg = new Message();
		try {
			String result = HttpUtil.doUploadFile(servUrl+"/a/changePhoto", sourceMap); 
			msg.obj = result;
			msg.what = 30;
		} catch (Exception e) {
			msg.what = 31;
			e.printStackTrace();
			Log.e(TAG, "error : " + e + ":" + e.getMessage());
		}
		handler.sendMessage(msg);
	}
}
