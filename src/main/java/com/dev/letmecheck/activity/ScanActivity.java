/*
 * Runs a camera barcode scanner and sends each decoded text to a web page or a plain-text screen.
 * onResume opens the camera as soon as the preview surface exists, either at once or later from
 * surfaceCreated, and that creates the CaptureActivityHandler which later calls handleDecode;
 * onPause quits the handler and closes the camera so the cycle can repeat. Meanwhile
 * requestLocation asks appBean for a position, and locationHandler starts background threads that
 * turn it into an address in the shared location field, which handleDecode appends to the outgoing
 * URL. After one decode the activity opens the result screen and finishes.
 */
package com.dev.letmecheck.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.utils.GeoCoderUtil;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.ToastManagerUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.zxing.camera.CameraManager;
import com.zxing.decoding.CaptureActivityHandler;
import com.zxing.decoding.InactivityTimer;
import com.zxing.view.ViewfinderView;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * 扫描页面
 *
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
	private static final String TAG = ScanActivity.class.getSimpleName();
	/**
	 * Created by initCamera, quit and nulled in onPause, so getHandler returns null while the
	 * camera is closed or failed to open.
	 */
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to choose between
	 * opening the camera now and waiting for the surface callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null in onResume before any handler is built, so CaptureActivityHandler always
	 * receives null for both this and characterSet.
	 */
	private Vector<BarcodeFormat> decodeFormats;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * Recomputed on every resume: true only when the ringer mode is normal.
	 */
	private boolean playBeep;
	private static final float BEEP_VOLUME = 0.10f;
	private boolean vibrate;
	private static final long VIBRATE_DURATION = 200L;
	private Intent intent;
	private TelephonyManager tm;
	
	private String resultString;
	
	/**
	 * Null until a lookup thread succeeds; it is read on a different thread from the one that
	 * writes it.
	 */
	private volatile String location; // 由定位线程写入
	private int locationType;
	private String mobile;
	private String tagType;
	private String clientPlatform;
	private String deviceToken;
	
	//个别白名单URL
	private boolean isWhite = false;
	/**
	 * Prefixes checked by isUnderWhiteUrl; text under one of them is opened with device parameters
	 * appended directly to it.
	 */
	private final static String[] WHITE_URL = {
		"http://mobile.scanvendor.example", 
		"http://company.scanvendor.example",
		"http://203.0.113.10",
		"http://203.0.113.11"
		};
	//防伪码正则表达式：可选的s=参数，后跟u=及32个数字或英文字母
	private final static String REGX = "(s=[0-9A-Za-z]{3,}&)?((u={1})[0-9A-Za-z]{32})";
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		CacheBean.addActivity(this);
		// CameraManager must be initialised here before initCamera calls CameraManager.get().
		CameraManager.init(getApplication());
		initView();
		initData();
		initListener();
		// Starts a location request early so an address may already be stored when a code is
		// decoded.
		requestLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// A surface that survived the last pause can be used at once; otherwise the callback
		// registered below opens the camera in surfaceCreated.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;
		characterSet = null;
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Silent and vibrate ringer modes suppress the beep, while vibration stays enabled.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeepSound();
		vibrate = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (handler != null) {
			// The handler is checked first because initCamera may have failed without creating it;
			// nulling it makes the next initCamera build a new one.
			handler.quitSynchronously();
			handler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		// inactivityTimer comes from initData, so it exists whenever onCreate completed.
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is handled here by finishing and returning false, so the superclass never
				// sees it.
				finish();
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	//结果处理
	public void handleDecode(Result result, Bitmap barcode) {
		// Chooses one of three routes for the decoded text: a whitelisted URL gets device
		// parameters appended and opens in ViewWebActivity, text matching REGX becomes the query
		// of REQUEST_MCSS_URL + "/specialScan", and anything else is shown by TextResultActivity.
		tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		resultString = result.getText();
		// The loop keeps going after a hit; any single matching prefix is enough.
		for(int i = 0;i < WHITE_URL.length; i++){
			if(isUnderWhiteUrl(resultString, WHITE_URL[i]))
				isWhite = true;
		}
		if (StringUtils.isNotBlank(resultString) && isWhite) {
			intent = new Intent(ScanActivity.this, ViewWebActivity.class);
			tagType = "1";
			locationType = appBean.locationType;
			mobile = tm.getLine1Number();// 手机号
			clientPlatform = "2";
			deviceToken = appBean.getAndroidId();
			// The loop itself has no delay between attempts, so location is non-blank here only if
			// a lookup thread has already written it.
			for (int i = 0; !StringUtils.isNotBlank(location) && i < 10; i++) {
				requestLocation();
			}
			// Replaced by an empty string so the concatenation below does not insert the text
			// "null".
			if (!StringUtils.isNotBlank(location)) {
				location = "";
			}
			// For example a scanned "<prefix>/p?id=7" becomes
			// "<prefix>/p?id=7&tagType=1&location=...&locationType=...&mobile=...&clientPlatform=2&deviceToken=...&requestType=0".
			resultString += 
					"&tagType=" + tagType + 
					"&location=" + location + 
					"&locationType=" + locationType + 
					"&mobile=" + mobile + 
					"&clientPlatform=" + clientPlatform + 
					"&deviceToken=" + deviceToken+ 
					"&requestType=0";
			intent.putExtra("title", getString(R.string.scan_tv_result));
			intent.putExtra("loadUrl", resultString);
			startActivity(intent);
		} else if(resultString.matches(REGX)){
			intent = new Intent(ScanActivity.this, ViewWebActivity.class);
			tagType = "1";
			locationType = appBean.locationType;
			mobile = tm.getLine1Number();// 手机号
			clientPlatform = "2";
			deviceToken = appBean.getAndroidId();
			// Unlike the whitelist branch there is no retry here; only an address already stored
			// is used.
			if (!StringUtils.isNotBlank(location)) {
				location = "";
			}
			// For example "u=" plus 32 characters becomes REQUEST_MCSS_URL +
			// "/specialScan?u=...&tagType=1&location=...&requestType=0"; REQUEST_MCSS_URL may have
			// been changed at runtime by TestActivity.
			resultString = 
					AppConstant.REQUEST_MCSS_URL + "/specialScan" + "?" +
					resultString + 
					"&tagType=" + tagType +
					"&location=" + location + 
					"&locationType=" + locationType + 
					"&mobile=" + mobile + 
					"&clientPlatform=" + clientPlatform + 
					"&deviceToken=" + deviceToken+ 
					"&requestType=0";
			intent.putExtra("title", getString(R.string.scan_tv_result));
			intent.putExtra("loadUrl", resultString);
			startActivity(intent);
		}else{
			//不支持的内容按文本显示
			ToastManagerUtil.showMessageForCenterShort(ScanActivity.this, "暂时仅支持示例防伪码!");
			// The toast is shown, then the raw text is still displayed.
			intent = new Intent(ScanActivity.this, TextResultActivity.class);
			intent.putExtra("title", getString(R.string.text_tv_title));
			intent.putExtra("content", resultString);
			startActivity(intent);
		}
		// All three routes end here, so the scanner is not left on the back stack.
		finish();
	}

	//URL须以白名单地址开头，其后仅可为端口、路径、参数或锚点
	private static boolean isUnderWhiteUrl(String url, String whiteUrl) {
		if (url == null || !url.startsWith(whiteUrl)) {
			return false;
		}
		// With prefix P, exactly "P", "P:8080/x", "P?a=1" and "P#top" pass, while "Pabc" or
		// "P.other/x" fail because the remainder must start with a port, "/", "?" or "#"; (?s)
		// lets the tail span line breaks.
		return url.substring(whiteUrl.length()).matches("(?s)(:[0-9]+)?([/?#].*)?");
	}

	@Override
	protected void initView() {
		viewfinderView = (ViewfinderView) findViewById(R.id.scan_viewfinder);
	}

	@Override
	protected void initData() {
		// Starting false makes the first onResume register the surface callback instead of opening
		// the camera.
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
	}

	@Override
	protected void initListener() {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard stops a second open when the flag is already set.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume will then wait for surfaceCreated before opening the camera.
		hasSurface = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}
	
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			// On failure a toast is shown and the method returns before creating a handler, so no
			// decoding runs until a later resume succeeds.
			CameraManager.get().openDriver(surfaceHolder);
		} catch (IOException ioe) {
			ToastManagerUtil.showMessageForCenterShort(ScanActivity.this, "无法打开相机!");
			return;
		}catch (RuntimeException e) {
			ToastManagerUtil.showMessageForCenterShort(ScanActivity.this, "无法打开相机!");
			 return;
		}
		// An existing handler is kept, so repeated calls create at most one.
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
		}
	}

	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// On failure the player is dropped and playBeepSoundAndVibrate's null check skips
				// the beep.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Rewinds after each play so the next start plays from the beginning.
			mp.seekTo(0);
		}
	};
	
	private void requestLocation(){
		// Results come back to locationHandler as LOCATION_SUCCESS_CODE or LOCATION_ERROR_CODE;
		// the logs only show whatever CacheBean.location holds at this moment.
		appBean.getLaction(locationHandler);
		Log.d(TAG, "纬度：" + (CacheBean.location != null ? CacheBean.location.getLatitude() : "未知"));
		Log.d(TAG, "经度：" + (CacheBean.location != null ? CacheBean.location.getLongitude() : "未知"));
	}
	
	private Handler locationHandler = new Handler() {
		// Every message starts a new background thread; several may run at once and the last to
		// write location wins, and on any exception location keeps its previous value.
		public synchronized void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case AppConstant.LOCATION_SUCCESS_CODE://根据位置信息请求地址
				if(CacheBean.location != null){
					new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, Object> jsonMap;
							Map<String, Object> resultMap;
							try {
								//位置坐标信息反查地址
								jsonMap = JsonUtil.json2Map(HttpUtil.doGet(GeoCoderUtil.initLocationRequestUrl(CacheBean.location)));
								// String.valueOf makes a numeric 0 and a string "0" both count as
								// success.
								if("0".equals(String.valueOf(jsonMap.get("status")))){
									@SuppressWarnings("unchecked")
									List<Map<String, Object>> geoList = (List<Map<String, Object>>) jsonMap.get("result");
									// x is taken as longitude and y as latitude, and the second
									// request receives them in latitude-first order.
									String lgn = String.valueOf(geoList.get(0).get("x"));
									String lat = String.valueOf(geoList.get(0).get("y"));
									resultMap = (Map<String, Object>) JsonUtil.json2Map(
											HttpUtil.doGet(GeoCoderUtil.getV2RequestUrl(lat, lgn))).get("result");
									location = (String) resultMap.get("formatted_address") + (String) resultMap.get("sematic_description");
								} else{
									resultMap = (Map<String, Object>) JsonUtil.json2Map(
											HttpUtil.doGet(GeoCoderUtil.getRequestUrl(CacheBean.location))).get("result");
									location = (String) resultMap.get("formatted_address");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}else{//空值时通过IP获取地址信息
					new Thread(new Runnable() {
						@Override
						public void run() {
							String ip ;
							// An empty or null local IP falls back to getIpAddress.
							if (appBean.getLocalIpAddress() != null && !"".equals(appBean.getLocalIpAddress())){
								ip = appBean.getLocalIpAddress();
							}else{
								ip = appBean.getIpAddress();
							}
							Map<String, Object> jsonMap;
							Map<String, Object> resultMap;
							try {
								//IP地址反查信息
								jsonMap = JsonUtil.json2Map(HttpUtil.doGet(GeoCoderUtil.getIpRequestUrl(ip)));
								if("0".equals(String.valueOf(jsonMap.get("status")))){
									resultMap = (Map<String, Object>) jsonMap.get("content");
									location = URLDecoder.decode(String.valueOf(resultMap.get("address")),"unicode");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;
			case AppConstant.LOCATION_ERROR_CODE://请求IP定位
				// Same IP lookup as the branch above, used when positioning itself reports an
				// error.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String ip ;
						if (appBean.getLocalIpAddress() != null && !"".equals(appBean.getLocalIpAddress())){
							ip = appBean.getLocalIpAddress();
						}else{
							ip = appBean.getIpAddress();
						}
						Map<String, Object> jsonMap;
						Map<String, Object> resultMap;
						try {
							//IP地址反查信息
							jsonMap = JsonUtil.json2Map(HttpUtil.doGet(GeoCoderUtil.getIpRequestUrl(ip)));
							if("0".equals(String.valueOf(jsonMap.get("status")))){
								resultMap = (Map<String, Object>) jsonMap.get("content");
								location = URLDecoder.decode(String.valueOf(resultMap.get("address")),"unicode");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
				break;
			default:
				break;
			}
		}
	};
	
}
