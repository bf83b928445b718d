/*
 * Requests a page of scan history, filtered by tagType, from /a/scanHistory on a worker thread and
 * delivers the result through a Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

/**
 * @Descriptions 获取历史列表线程
 */
public class GetHistoryThread extends Thread{
	private static final String TAG = GetHistoryThread.class.getSimpleName();
	private Handler handler;
	private String tagType;
	private String servUrl;
	private int pageNo,pageSize;
	
	public GetHistoryThread(Handler handler, String servUrl, String tagType, int pageNo, int pageSize) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.tagType = tagType;
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		try {
			// tagType is joined in as given, with no encoding here, so a null becomes the text
			// "null"; success is what 1 with obj set, failure what 2.
			String result = HttpUtil.doGet(servUrl+"/a/scanHistory"+"?tagType="+tagType+"&pageNo="+pageNo+"&pageSize="+pageSize); 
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
