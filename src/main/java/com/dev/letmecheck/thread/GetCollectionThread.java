/*
 * Requests one page of the user's collection from /a/myCollect with a GET on a worker thread and
 * sends the result to a Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

/**
 * @Descriptions 获取收藏夹信息线程
 */
public class GetCollectionThread extends Thread{
	private static final String TAG = GetCollectionThread.class.getSimpleName();
	private Handler handler;
	private String servUrl;
	private int pageNo,pageSize;
	
	public GetCollectionThread(Handler handler, String servUrl, int pageNo, int pageSize) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		try {
			// With pageNo 2 and pageSize 10 the request is servUrl +
			// "/a/myCollect?pageNo=2&pageSize=10"; success posts what 1 with the body in obj, an
			// exception posts what 2.
			String result = HttpUtil.doGet(servUrl+"/a/myCollect"+"?pageNo="+pageNo+"&pageSize="+pageSize); 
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
