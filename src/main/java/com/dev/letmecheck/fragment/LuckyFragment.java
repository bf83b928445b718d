/*
 * Shows a server page in a WebView and links it to native dialogs. The session id goes into both
 * the URL and the WebView cookies before loading. Page load progress reaches `handler` as message
 * codes. At 100 the handler injects script that hands the page body to the ScriptUtil bridge. The
 * bridge's methods run off the UI thread, so they post view work back through `handler`. A single
 * shared instance comes from `getInstance`, and `clear` drops both dialogs and that instance.
 */
package com.dev.letmecheck.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LuckyFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Created lazily by `getInstance`; `releaseInstance` and `clear` null it so the next
	 * `getInstance` builds a new fragment.
	 */
	private static LuckyFragment instance = null; // 单例

	private ImageView imgBack;
	private WebView wvContent;
	private ProgressBar progress;

	/**
	 * URL
	 */
	private String loadUrl;

	private LayoutInflater layoutInflater;

	private TextView tvPopMsg;

	private Button btnPopOk;

	private View viewPopCfrim;

	private View viewMsgPop = null;

	private TextView tvMsgPopTitle;

	private TextView tvMsgPopMsg;

	private Button btnMsgPopOK;

	private AlertDialog alertDialogCfrim;

	private AlertDialog alertMsgDialog;

	/**
	 * Built with no Looper argument, so it runs on the thread that constructs the fragment. It
	 * receives two kinds of input: progress values (0-100) sent as `msg.what`, and Runnables
	 * posted by `loadUrl` and the bridge.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// At 100 the bar hides and the page body goes to `ScriptUtil.popupMsg`, which
				// checks a JSON reply for an error status; a value such as 45 only moves the bar
				// to 45.
				if (msg.what == 100) {
					progress.setVisibility(View.GONE);
					wvContent.loadUrl("javascript:window.ScriptUtil.popupMsg(document.body.innerHTML);");
				} else {
					progress.setProgress(msg.what);
				}
				super.handleMessage(msg);
			}
		};
	};

	public LuckyFragment() {

	}

	/**
	 * Synchronized so two concurrent first calls cannot each create a fragment.
	 */
	public static synchronized LuckyFragment getInstance() {
		if (instance == null) {
			instance = new LuckyFragment();
		}
		return instance;
	}

	public static void releaseInstance() {
		instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lucky, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// `initView` finds views through the activity, so the fragment's layout must already be
		// attached; `initData` must follow because it configures `wvContent`.
		initView(); // 初始化view
		initData(); // 初始化数据
		// When offline, listeners are never set and the page is not loaded, so only the toast
		// appears; the back arrow is still wired below.
		if (SynUtils.isNetworkConnected(getActivity())) {
			loadUrl = AppConstant.REQUEST_MCSS_URL + "/a/activity" + "?sessionId="
					+ CacheBean.getClient().getSessionId();

			initListener(); // 初始化监听器
			// Cookies are synced before the load so the first request already carries the session.
			appBean.synCookies(getActivity(), loadUrl); // 将sessionid同步到webview容器的cookie中
			loadUrl(wvContent, loadUrl);
		} else {
			ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
		}
		imgBack.setOnClickListener(this);
	}

	// 访问url
	public void loadUrl(final WebView view, final String url) {
		// The bar shows at once, and the load is posted so it runs on `handler`'s thread even when
		// called from a WebView callback.
		progress.setVisibility(View.VISIBLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.public_pop_ok:
			closeInfo();
			break;
		case R.id.lucky_pop_ok:
			closeCfrim();
			break;
		case R.id.lucky_img_back:
			// Sends `FINISH_CODE` to `IntegralActivity`'s static handler before finishing the host
			// activity.
			IntegralActivity.handler.sendEmptyMessage(IntegralActivity.FINISH_CODE);
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化组件
	 */
	@Override
	protected void initView() {
		imgBack = (ImageView) getActivity().findViewById(R.id.lucky_img_back);
		wvContent = (WebView) getActivity().findViewById(R.id.lucky_web_content);
		progress = (ProgressBar) getActivity().findViewById(R.id.lucky_web_progress);

		// The two popup layouts are inflated once, with no parent, and reused every time their
		// dialog is shown.
		layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// confirm msg page
		viewPopCfrim = layoutInflater.inflate(R.layout.fragment_lucky_cfrim_popup, null);
		tvPopMsg = (TextView) viewPopCfrim.findViewById(R.id.lucky_pop_msg);
		btnPopOk = (Button) viewPopCfrim.findViewById(R.id.lucky_pop_ok);

		viewMsgPop = layoutInflater.inflate(R.layout.public_popup, null);
		tvMsgPopTitle = (TextView) viewMsgPop.findViewById(R.id.public_pop_title);
		tvMsgPopMsg = (TextView) viewMsgPop.findViewById(R.id.public_pop_msg);
		btnMsgPopOK = (Button) viewMsgPop.findViewById(R.id.public_pop_ok);
	}

	/**
	 * 设置组件属性
	 */
	@Override
	protected void initData() {
		// JavaScript must be on both for the injected `javascript:` URL and for the bridge, which
		// is registered before any load so pages can see `window.ScriptUtil`.
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.addJavascriptInterface(new JavaScriptUtil(getActivity()), JavaScriptUtil.INTERFACE_NAME);
		wvContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * 设置监听器
	 */
	@Override
	protected void initListener() {
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Same-site links reload here through `loadUrl`, which shows the bar again; other
				// links go to `openUrl`. Returning true stops the WebView from navigating by
				// itself.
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
				handler.sendEmptyMessage(progress);
				super.onProgressChanged(view, progress);
			}
		});
		btnPopOk.setOnClickListener(this);
		btnMsgPopOK.setOnClickListener(this);
	}

	// 弹出确认框弹出框
	private void popupCfrim(View view) {
		// Built on the first call with zero padding, and later calls show the same dialog again,
		// so the view argument only matters the first time.
		if (alertDialogCfrim == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			alertDialogCfrim = builder.create();
			alertDialogCfrim.setView(view, 0, 0, 0, 0);
		}
		alertDialogCfrim.show();
	}

	// 关闭弹出框
	private void closeCfrim() {
		// Reached only from `lucky_pop_ok`, which sits inside this dialog's view, so the dialog
		// exists by then.
		alertDialogCfrim.cancel();
	}

	// 弹出信息弹出框
	private void popupInfo(View view) {
		if (alertMsgDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			alertMsgDialog = builder.create();
			alertMsgDialog.setView(view, 0, 0, 0, 0);
		}
		alertMsgDialog.show();
	}

	// 关闭弹出框
	private void closeInfo() {
		if (alertMsgDialog != null) {
			alertMsgDialog.cancel();
		}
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
			IntegralActivity.handler.sendEmptyMessage(IntegralActivity.RULE_FRAGMENT);
		}

		@JavascriptInterface
		public String getResulet(String url) {
			String result = null;
			try {
				result = HttpUtil.doGet(AppConstant.REQUEST_MCSS_URL + url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		// 页面的调用不在UI线程, 弹出框都经handler在UI线程显示
		@JavascriptInterface
		public void popupMsg(String data) {
			// Only bodies without "<div" are parsed as JSON. Any `status` other than the string
			// "0" shows the error dialog with `errorMsg`, for example
			// {"status":"1","errorMsg":"..."}.
			if (data.indexOf("<div") == -1) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> result = JsonUtil.json2Map(data);
				if (!"0".equals(result.get("status"))) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							tvMsgPopTitle.setText(LuckyFragment.this.getString(R.string.public_pop_title_error));
							tvMsgPopMsg.setText((String) result.get("errorMsg"));
							popupInfo(viewMsgPop);
						}
					});
				}
			}
		}

		// Select信息确认框
		@JavascriptInterface
		public void popupConfrim(final String json) {
			Log.d(INTERFACE_NAME, json);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A blank string keeps the previous message text. A missing `info` key
					// displays as the text "null" because of the string concatenation.
					if (StringUtils.isNotBlank(json)) {
						@SuppressWarnings("unchecked")
						Map<String, Object> data = JsonUtil.json2Map(json);
						tvPopMsg.setText(data.get("info") + "");
					}
					popupCfrim(viewPopCfrim);
				}
			});
		}
	}

	/**
	 * Nulling the dialogs makes the next popup build them again against the current activity.
	 */
	public void clear() {
		alertDialogCfrim = null;
		alertMsgDialog = null;
		releaseInstance();
	}

}
