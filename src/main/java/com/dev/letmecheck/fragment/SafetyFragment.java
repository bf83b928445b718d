/*
 * Loads the server's security-centre page in a WebView. The session id is put in the URL and
 * synced into the cookies before the load. Progress updates from the chrome client go through
 * `handler` to a progress bar. A ScriptUtil bridge lets the page show toasts, open the rules
 * screen of `IntegralActivity`, and fetch server paths synchronously. Same-site links stay in this
 * WebView and others go to `openUrl`. A single shared instance comes from `getInstance` and
 * `releaseInstance`.
 */
package com.dev.letmecheck.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

public class SafetyFragment extends BaseFragment implements View.OnClickListener{
	
	/**
	 * Created lazily by `getInstance` and reset by `releaseInstance`.
	 */
	private static SafetyFragment instance = null; // 单例

	private WebView wvContent;
	private ProgressBar progress;

	/**
	 * URL
	 */
	private String loadUrl;

	/**
	 * Runs on the thread that constructs the fragment. It gets progress as `msg.what` and receives
	 * the posted load Runnables.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// At 100 the bar hides; any lower value, such as 30, sets the bar to that value.
				if (msg.what == 100) {
					progress.setVisibility(View.GONE);
				} else {
					progress.setProgress(msg.what);
				}
				super.handleMessage(msg);
			}
		};
	};

	public SafetyFragment() {

	}

	public static synchronized SafetyFragment getInstance() {
		if (instance == null) {
			instance = new SafetyFragment();
		}
		return instance;
	}

	public static void releaseInstance() {
		instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_safety, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// `initView` must run before `initData`, because `initData` configures the `WebView` that
		// `initView` finds through the activity.
		initView(); // 初始化view
		initData(); // 初始化数据
		// When offline, no listeners are set and nothing loads; only the toast appears.
		if (SynUtils.isNetworkConnected(getActivity())) {
			// The resulting URL is base + "/securityCenter?sessionId=" + the cached client's
			// session id.
			loadUrl = AppConstant.REQUEST_MCSS_URL + "/securityCenter" + "?sessionId="
					+ CacheBean.getClient().getSessionId();
			
			initListener(); // 初始化监听器
			// Cookies are synced before loading so the first request carries the session.
			appBean.synCookies(getActivity(), loadUrl); // 将sessionid同步到webview容器的cookie中
			loadUrl(wvContent, loadUrl);
		} else {
			ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.public_pop_ok:
			
			break;

		default:
			break;
		}
	}

	@Override
	protected void initView() {
		wvContent = (WebView) getActivity().findViewById(R.id.about_safety_web_content);
		progress = (ProgressBar) getActivity().findViewById(R.id.about_safety_web_progress);
	}

	@Override
	protected void initData() {
		wvContent.getSettings().setJavaScriptEnabled(true);
		// The bridge is registered before any page loads, so scripts can see `window.ScriptUtil`
		// from the start.
		wvContent.addJavascriptInterface(new JavaScriptUtil(getActivity()), JavaScriptUtil.INTERFACE_NAME);
		wvContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	@Override
	protected void initListener() {
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in both branches keeps the WebView from navigating by itself.
				// Same-site URLs go through `loadUrl`, so the bar shows again.
				if (SynUtils.isSameSite(url, AppConstant.REQUEST_MCSS_URL)) {
					loadUrl(view, url);
				} else {
					openUrl(url);
				}
				return true;
			}
		});
		wvContent.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Forwarding progress as a message code keeps bar updates on `handler`'s thread.
				handler.sendEmptyMessage(progress);
				super.onProgressChanged(view, progress);
			}
		});
	}
	

	
	// 访问url
	public void loadUrl(final WebView view, final String url) {
		// The bar is shown at once, and the load is posted to `handler` rather than called
		// directly.
		progress.setVisibility(View.VISIBLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	
	/**
	 * JS接口类
	 */
	class JavaScriptUtil {
		public static final String INTERFACE_NAME = "ScriptUtil";

		private Context mContext;

		public JavaScriptUtil(Context context) {
			this.mContext = context;
		}

		@JavascriptInterface
		public void showMsg(String message) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}

		// select 积分规则
		@JavascriptInterface
		public void selectRuleTab() {
			// Opens `IntegralActivity` with extra "select" set to `RULE_FRAGMENT_CODE`. `mContext`
			// is the host activity passed in `initData`.
			mContext.startActivity(new Intent(mContext, IntegralActivity.class).putExtra("select", AppConstant.RULE_FRAGMENT_CODE));
		}

		@JavascriptInterface
		public String getResulet(String url) {
			String result = null;
			try {
				// The path is appended to the server base. Failures are printed, and the page
				// receives null.
				result = HttpUtil.doGet(AppConstant.REQUEST_MCSS_URL + url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}


	}

}
