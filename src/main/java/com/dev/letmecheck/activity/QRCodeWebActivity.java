/*
 * Shows a QR-code web page in a WebView with a load progress bar and a ScriptUtil JavaScript
 * bridge. onCreate wires the views and enables the bridge, and when online it loads the loadUrl
 * extra. Same-site links stay in the WebView and others go to openUrl. The bridge's
 * showPopupWindow toggles a bottom popup, using its own popupWindow field as the shown/hidden
 * state. handler turns WebChromeClient percentages into progress bar updates and hides the bar at
 * 100.
 */
package com.dev.letmecheck.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

public class QRCodeWebActivity extends BaseActivity implements View.OnClickListener {

	private WebView wvContent;
	private ProgressBar progress;
	private String loadUrl;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (SynUtils.isNetworkConnected(this)) {
			if (keyCode == KeyEvent.KEYCODE_BACK && wvContent.canGoBack()) {
				wvContent.goBack();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_web);
		CacheBean.addActivity(this);
		initView();
		initData();
		if (SynUtils.isNetworkConnected(this)) {
			// 获取地址
			Intent intent = getIntent();
			// Callers must start this activity with extras holding loadUrl; listeners are attached
			// only when online.
			loadUrl = intent.getExtras().getString("loadUrl");
			initListener();
			// 初始化webview
			loadUrl(wvContent, loadUrl);
		} else {
			ToastManagerUtil.showMessageForCenterShort(this, this.getString(R.string.net_error));
		}
	}

	@Override
	protected void initView() {
		wvContent = (WebView) findViewById(R.id.qrcode_web_content);
		progress = (ProgressBar) findViewById(R.id.qrcode_web_progress);
	}

	@Override
	protected void initData() {
		// 载入js
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.addJavascriptInterface(new JavaScriptUtil(this), JavaScriptUtil.INTERFACE_NAME);
		// 滚动条叠加在内容区域内
		wvContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	@Override
	protected void initListener() {
		// 服务器的链接在当前webview中打开, 其他的交给浏览器
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (SynUtils.isSameSite(url, AppConstant.REQUEST_MCSS_URL)) {
					loadUrl(view, url);
				} else {
					openUrl(url);
				}
				return true;
			}
		});
		// 添加进度条
		wvContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				handler.sendEmptyMessage(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
	}

	public void loadUrl(final WebView view, final String url) {
		// Shows the bar before posting the load; handler hides it again when a progress of 100
		// arrives.
		progress.setVisibility(View.VISIBLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what is the load percentage sent from onProgressChanged: for example, 40 sets
			// the bar to 40, and 100 hides it.
			if (!Thread.currentThread().isInterrupted()) {
				if (msg.what == 100) {
					progress.setVisibility(View.GONE);
				} else {
					progress.setProgress(msg.what);
				}
				super.handleMessage(msg);
			}
		}
	};

	public class JavaScriptUtil {
		public static final String INTERFACE_NAME = "ScriptUtil";
		private Context mContext;
		/**
		 * Non-null exactly while the bottom popup is open; both the toggle and the touch handler
		 * reset it to null on dismiss.
		 */
		private PopupWindow popupWindow;
		private LayoutInflater layoutInflater;

		public JavaScriptUtil(Context context) {
			mContext = context;
		}

		@JavascriptInterface
		public void showMsg(String message) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void showPopupWindow() {
			// 页面的调用不在UI线程, 弹出窗在UI线程显示或关闭
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A second call while the popup is open dismisses it instead of opening
					// another window.
					if (popupWindow != null) {
						popupWindow.dismiss();
						popupWindow = null;
					} else {
						initPopuptWindow();
					}
				}
			});
		}

		private void initPopuptWindow() {
			layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupWindow_view = layoutInflater.inflate(R.layout.activity_qrcode_web_bottom_popup, null);
			popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Spans the full width at the bottom edge of the window holding wvContent.
			popupWindow.showAtLocation(wvContent, Gravity.BOTTOM, 0, 0);
			// 点击弹窗任意位置即关闭
			popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
						popupWindow = null;
					}
					// Returning false leaves the touch unconsumed, so it still reaches the popup's
					// views after the dismiss.
					return false;
				}
			});
		}
	}
}
