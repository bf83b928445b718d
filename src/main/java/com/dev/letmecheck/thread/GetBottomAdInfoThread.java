/*
 * Fetches advertisement records from /queryAdvertisement and, for each record whose adStatus is
 * "1", appends a download URL to the static BottomShowView.imageUrls list. Nothing is sent back to
 * a caller, so failures show only in the log.
 */
package com.dev.letmecheck.thread;

import android.util.Log;

import com.dev.letmecheck.override.BottomShowView;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.JsonUtil;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * @Descriptions 获取底部广告信息线程
 */
public class GetBottomAdInfoThread extends Thread{
	private static final String TAG = GetBottomAdInfoThread.class.getSimpleName();
	private String servUrl;
	private List<NameValuePair> sourceList;
	
	public GetBottomAdInfoThread( String servUrl, List<NameValuePair> sourceList) {
		this.servUrl = servUrl;
		this.sourceList = sourceList;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		Map<String,Object> dataMap;
		Map<String,Object> mapTmp;
		try {
			String result = HttpUtil.doPost(sourceList, servUrl+"/queryAdvertisement"); 
			Map<String, Object> rMap = JsonUtil.json2Map(result);
			// Switching on a null status throws NullPointerException, which the catch below logs;
			// "1" and "9" log the server's msg, and any other status is ignored.
			switch ((String)rMap.get("status")) {
			case "0":
				dataMap = (Map<String, Object>) rMap.get("data");
				List<Map<String, Object>> list = (List<Map<String, Object>>) dataMap.get("adImgInfo");
				for(int i=0;i<list.size();i++){
					mapTmp = list.get(i);
					if(mapTmp.get("adStatus").equals("1")){
						// An adPosId of 7 gives servUrl + "/adImgDownload?adPosId=7". A record
						// without adStatus makes the loop throw, and URLs already added stay in
						// the list.
						String urlTmp = servUrl+"/adImgDownload"+"?adPosId="+mapTmp.get("adPosId");
						BottomShowView.imageUrls.add(urlTmp);
					}
				}
				break;
			case "1":
				Log.e(TAG, (String) rMap.get("msg"));
				break;
			case "9":
				Log.e(TAG, (String) rMap.get("msg"));
				break;
			default:
				break;
			}
			Log.i(TAG, "result : " + rMap);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error : " + e + ":" + e.getMessage());
		}
	}
}
