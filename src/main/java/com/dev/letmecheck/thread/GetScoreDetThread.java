/*
 * Requests a page of entries from /a/scoreDetail, filtered by inOut, with a GET on a worker thread
 * and sends the result to a Handler.
 */
package com.dev.letmecheck.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dev.letmecheck.utils.HttpUtil;

/**
 * @Descriptions 获取积分明细信息线程
 */
public class GetScoreDetThread extends Thread{
	private static final String TAG = GetScoreDetThread.class.getSimpleName();
	private Handler handler;
	private String inOut;
	private String servUrl;
	private int pageNo,pageSize;
	
	public GetScoreDetThread(Handler handler, String servUrl, String inOut, int pageNo, int pageSize) {
		this.handler = handler;
		this.servUrl = servUrl;
		this.inOut = inOut;
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		try {
			// With pageNo 1 and pageSize 20 this builds servUrl + "/a/scoreDetail?inOut=" + inOut
			// + "&pageNo=1&pageSize=20"; inOut is not encoded, and a null becomes "null".
			String result = HttpUtil.doGet(servUrl+"/a/scoreDetail"+"?inOut="+inOut+"&pageNo="+pageNo+"&pageSize="+pageSize); 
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
