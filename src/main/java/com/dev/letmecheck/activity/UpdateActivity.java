/*
 * Loads the page named by the loadUrl extra in a JavaScript-enabled WebView with a progress bar.
 * Links on the same site as AppConstant.REQUEST_MCSS_URL stay in the WebView and others go to
 * openUrl, and page scripts can call showMsg and openBrowser through the ScriptUtil object.
 * WebChromeClient progress values pass through handler, which moves the bar and hides it at 100.
 * With no network at creation it only shows a toast.
 */
package com.dev.letmecheck.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

/**
 * activity_update.xml
 *
 */
public class UpdateActivity extends BaseActivity implements View.OnClickListener {

	private String loadUrl;
	private WebView wvContent;
	private ProgressBar progress;
	private ImageView imgBack;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When connected, back first steps through WebView history and finishes only when there is
		// none; offline it always finishes.
		if (SynUtils.isNetworkConnected(UpdateActivity.this)) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && wvContent.canGoBack()) {
				wvContent.goBack(); // goBack()表示返回WebView的上一页面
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
		case R.id.update_img_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		CacheBean.addActivity(this);
		initView();
		initData();
		// initListener and loading run only when connected, so offline the WebView gets no clients
		// and loads nothing.
		if (SynUtils.isNetworkConnected(UpdateActivity.this)) {
			Intent newIntent = getIntent();
			loadUrl = newIntent.getExtras().getString("loadUrl");
			initListener();
			loadUrl(wvContent, loadUrl);
		} else {
			ToastManagerUtil.showMessageForCenterShort(UpdateActivity.this, getString(R.string.net_error));
		}
		// The back image is registered whatever the network state.
		imgBack.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		wvContent = (WebView) findViewById(R.id.update_web_content);
		progress = (ProgressBar) findViewById(R.id.update_web_progress);
		imgBack = (ImageView) findViewById(R.id.update_img_back);

	}

	@Override
	protected void initData() {
		wvContent.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach JavaScriptUtil's annotated methods through a global object named by
		// INTERFACE_NAME.
		wvContent.addJavascriptInterface(new JavaScriptUtil(this), JavaScriptUtil.INTERFACE_NAME);
		wvContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	@Override
	protected void initListener() {
		wvContent.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in both cases means the WebView never navigates by itself;
				// same-site links go through loadUrl so the progress bar shows again.
				if (SynUtils.isSameSite(url, AppConstant.REQUEST_MCSS_URL)) {
					loadUrl(view, url);
				} else {
					openUrl(url);
				}
				return true;
			}
		});
		wvContent.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Progress arrives as 0 to 100 and is sent as the message's what value.
				handler.sendEmptyMessage(progress);
				super.onProgressChanged(view, progress);
			}
		});
	}

	class JavaScriptUtil {
		/**
		 * Name under which the object appears to page JavaScript.
		 */
		public static final String INTERFACE_NAME = "ScriptUtil";
		private Context mContext;

		public JavaScriptUtil(Context mContext) {
			this.mContext = mContext;
		}

		@JavascriptInterface
		public void showMsg(String msg) {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void openBrowser(String url) {
			openUrl(url);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// 100 hides the bar; loadUrl makes it visible again for the next page.
				case 100:
					progress.setVisibility(View.GONE);
					break;
				default:
					progress.setProgress(msg.what);
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	public void loadUrl(final WebView view, final String url) {
		// The bar is shown first, and the load is posted to handler's queue so it runs after this
		// call returns.
		progress.setVisibility(View.VISIBLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

}
