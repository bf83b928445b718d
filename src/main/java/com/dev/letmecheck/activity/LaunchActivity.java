/*
 * Splash screen that picks the server base address, shows a splash image and decides whether the
 * app may continue. Online, VersionCheckThread is given the handler. Status 1 or 2 stores the
 * version number and an update flag on the CacheBean client and continues, status 3 opens
 * UpdateActivity instead, and status 4 shows the error. To continue, loadAnimation waits 2 seconds
 * on a background thread. It then posts INTENT_ACTIVITY so the main thread opens MainActivity,
 * releases the splash bitmap and finishes. Offline or on a check error, the screen skips the check
 * and continues the same way.
 */
package com.dev.letmecheck.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.thread.VersionCheckThread;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 启动界面
 *
 */
public class LaunchActivity extends BaseActivity {
	/**
	 * The handler's message codes are 1, 3 and 4, so a jump request and a version reply are never
	 * confused.
	 */
	private final int INTENT_ACTIVITY = 1; // 跳转操作

	private ImageView bg; // 背景
	private Intent intent; // 跳转所用
	private Bitmap bgBitmap; // 背景图片

	private final int VERSION_CHECK_SUCCESS = 3; // 版本审查成功标志
	private final int VERSION_CHECK_ERROR = 4; // 版本审查错误标志

	private List<NameValuePair> sourceList = null;

	/**
	 * 设置物理键额外功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 再按一次退出程序
			exitBy2Click(this, null);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Back calls exitBy2Click and returns false, while other keys go to the superclass.
		return false;
	}

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		CacheBean.addActivity(this);

		// Setup runs once per screen, so coming back to it does not repeat the version check and
		// splash decode.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void initView() {
		bg = (ImageView) findViewById(R.id.launch_bg);
	}

	@Override
	protected void initData() {
		// 读取保存的服务器地址
		SharedPreferences getAddrInfo = LaunchActivity.this
				.getSharedPreferences("getAddr", MODE_PRIVATE);
		// Only "yes" replaces the address; a missing key reads as the default and keeps the
		// current REQUEST_MCSS_URL. This must run before versionCeck reads the URL.
		if (getAddrInfo.getString("isMemory", "").equals("yes")) {
			AppConstant.REQUEST_MCSS_URL = getAddrInfo.getString("sevAddr", "");
		}

		// Kept in a field so loadAnimation can release it once the jump is posted.
		bgBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.splash);
		bg.setImageBitmap(bgBitmap);

		// 判断网络是否联通
		if (SynUtils.isNetworkConnected(this)) {
			// 版本审查
			versionCeck();
		} else {
			ToastManagerUtil.showMessageForCenterShort(this, getString(R.string.net_error));
			// Without a network the check is skipped, but MainActivity still opens after the
			// delay.
			loadAnimation();
		}
	}

	@Override
	protected void initListener() {
	}

	/**
	 * 启动动画
	 */
	private void loadAnimation() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Sleeping on a worker thread keeps the UI responsive. View changes go through
					// runOnUiThread, and the jump itself goes through the handler.
					Thread.sleep(2000);
					jump(); // 启动完成，系统跳转
					LaunchActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bg.setImageBitmap(null);
							bgBitmap = null;
						}
					});
					finish();// 销毁程序
				} catch (Exception e) {
					// If the sleep or jump throws, finish is skipped and the splash stays.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 消息通知器
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INTENT_ACTIVITY:
				intent = new Intent();
				intent.setClass(LaunchActivity.this, MainActivity.class);
				startActivity(intent);
				break;
			case VERSION_CHECK_SUCCESS: // 版本审查成功
				Map<String, Object> checkMap = JsonUtil
						.json2Map((String) msg.obj);
				String status = (String) checkMap.get("status");

				// Status is compared as a string; a value other than "1" to "4" matches no case
				// and nothing further happens.
				switch (status) {
				case "1": // 不需要更新
					@SuppressWarnings("unchecked")
					Map<String, Object> data1 = (Map<String, Object>) checkMap
							.get("data");
					// versionNo is parsed with Double.valueOf, so "1.2" becomes 1.2. The update
					// flag takes the same number as the status.
					CacheBean.getClient().setVersionNo(
							Double.valueOf((String) data1.get("versionNo")));
					CacheBean.getClient().setIsUpdate(1);
					loadAnimation(); // 启动动画
					break;
				case "2": // 可以选择更新
					@SuppressWarnings("unchecked")
					Map<String, Object> data2 = (Map<String, Object>) checkMap
							.get("data");
					CacheBean.getClient().setVersionNo(
							Double.valueOf((String) data2.get("versionNo")));
					CacheBean.getClient().setIsUpdate(2);
					ToastManagerUtil.showMessageForCenterLong(
							LaunchActivity.this, "有新版本啦,可以进入个人中心更新哦~!");
					loadAnimation(); // 启动动画
					break;
				case "3": // 强制更新
					@SuppressWarnings("unchecked")
					Map<String, Object> data3 = (Map<String, Object>) checkMap
							.get("data");
					CacheBean.getClient().setIsUpdate(3);
					CacheBean.getClient().setVersionNo(
							Double.valueOf((String) data3.get("versionNo")));
					// The version is appended from the stored double, so a server value of "2"
					// produces versionNo=2.0 in this URL.
					intent = new Intent(LaunchActivity.this,
							UpdateActivity.class);
					intent.putExtra(
							"loadUrl",
							AppConstant.REQUEST_MCSS_URL
									+ "/newVersionInfo?versionNo="
									+ CacheBean.getClient().getVersionNo()
									+ "&clientPlatform=2");
					startActivity(intent);
					// Finishing here means MainActivity is never opened, and going back from
					// UpdateActivity does not return to the splash.
					finish();
					break;
				case "4":
					ToastManagerUtil.showMessageForButtomLong(
							LaunchActivity.this, "错误");
					String msgStr = (String) checkMap.get("errorMsg");
					ToastManagerUtil.showMessageForButtomLong(
							LaunchActivity.this, msgStr);
					break;
				}
				break;
			case VERSION_CHECK_ERROR: // 服务器连不上时同离线处理
				ToastManagerUtil.showMessageForCenterShort(LaunchActivity.this, getString(R.string.net_error));
				loadAnimation();
				break;
			}
		}
	};

	/**
	 * 跳转
	 */
	private void jump() {
		handler.sendEmptyMessage(INTENT_ACTIVITY); // 发送跳转标记
	}

	/**
	 * 版本审查
	 */
	private void versionCeck() {
		// The installed version name and platform "2" are sent; platform "2" is the same value
		// used in the update URL.
		String versionName = appBean.getVersionName();

		sourceList = new ArrayList<NameValuePair>();
		sourceList.add(new BasicNameValuePair("versionNo", versionName));
		sourceList.add(new BasicNameValuePair("clientPlatform", "2"));

		String url = AppConstant.REQUEST_MCSS_URL;
		new VersionCheckThread(handler, url, sourceList).start();
	}
}
