/*
 * Shows a prize web page in a WebView and bridges it to native dialogs for confirming who receives
 * a prize. The page calls the ScriptUtil bridge, and popupConfrim parses its JSON into the shared
 * result map and fills the confirm dialog. That dialog's OK button posts result's fields through
 * PrizeCfrimThread, which is given handler. handler both drives the load progress bar from
 * WebChromeClient percentages and, on message 101, fills and shows the follow-up alert dialog.
 * Links on the REQUEST_MCSS_URL site stay in the WebView, and all others go to openUrl.
 */
package com.dev.letmecheck.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.thread.PrizeCfrimThread;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PrizeWebActivity extends BaseActivity implements View.OnClickListener {

	// 点击按钮标识常量
	public static final String BTN_BUY = "buy";
	public static final String BTN_COLLECT = "collect";
	public static final String BTN_SHARE = "share";
	private WebView wvContent;
	private ProgressBar progress;
	private ImageView imgBack;
	private TextView tvTitle;
	private LayoutInflater layoutInflater;
	private String loadUrl;
	// 确认弹窗
	private View viewPopCfrim;
	private TextView tvPopTitle;
	private TextView tvPopMsgName;
	private TextView tvPopMsgAddr;
	private Button btnPopOk;
	private AlertDialog alertDialogCfrim;
	// 提示弹窗
	private View viewPopAlert;
	private TextView tvSelectPopMsg;
	private Button btnSelectPopHome;
	private Button btnSelectPopMy;
	private AlertDialog alertDialogAlert;
	private JavaScriptUtil javaScriptUtil;
	/**
	 * Set only by popupConfrim on the UI thread; onClick reads it when the confirm OK button is
	 * pressed, so it holds the last JSON the page sent.
	 */
	private Map<String, Object> result;
	private List<NameValuePair> sourceList = null;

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
		String servUrl;
		switch (v.getId()) {
		case R.id.prize_view_web_img_back:
			finish();
			break;
		case R.id.prize_view_web_select_pop_home:
			closeAlert();
			finish();
			break;
		case R.id.prize_view_web_select_pop_my:
			closeAlert();
			finish();
			break;
		case R.id.prize_view_web_pop_ok:
			// Each value is built as "" + value, so a key missing from result is sent as the text
			// "null"; rcvAddress is sent under the name addr.
			servUrl = AppConstant.REQUEST_MCSS_URL + "/a/userAddr";
			sourceList = new ArrayList<NameValuePair>();
			sourceList.add(new BasicNameValuePair("winningNo", "" + result.get("winningNo")));
			sourceList.add(new BasicNameValuePair("activityId", "" + result.get("activityId")));
			sourceList.add(new BasicNameValuePair("awardType", "" + result.get("awardType")));
			sourceList.add(new BasicNameValuePair("rcvName", "" + result.get("rcvName")));
			sourceList.add(new BasicNameValuePair("rcvMobile", "" + result.get("rcvMobile")));
			sourceList.add(new BasicNameValuePair("provinceId", "" + result.get("provinceId")));
			sourceList.add(new BasicNameValuePair("cityId", "" + result.get("cityId")));
			sourceList.add(new BasicNameValuePair("countyId", "" + result.get("countyId")));
			sourceList.add(new BasicNameValuePair("addr", "" + result.get("rcvAddress")));
			sourceList.add(new BasicNameValuePair("isDefault", "" + result.get("isDefault")));
			// The request runs on its own thread and receives handler; the confirm dialog closes
			// at once without waiting for any reply.
			new PrizeCfrimThread(handler, servUrl, sourceList).start();
			closeCfrim();
			break;
		default:
			break;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize_view_web);
		CacheBean.addActivity(this);
		// initView must run before initData, because initData configures wvContent and tvTitle,
		// which are found there.
		initView();
		initData();
		if (SynUtils.isNetworkConnected(this)) {
			// 获取地址
			Intent intent = getIntent();
			// Callers must start this activity with extras holding loadUrl.
			loadUrl = intent.getExtras().getString("loadUrl");
			// Listeners, including those of the popup buttons, are attached only when online.
			initListener();
			// 初始化cookie
			appBean.synCookies(this, loadUrl);
			// 初始化webview
			loadUrl(wvContent, loadUrl);
		} else {
			ToastManagerUtil.showMessageForCenterShort(this, this.getString(R.string.net_error));
		}
		// 返回按钮事件
		imgBack.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewPopCfrim = layoutInflater.inflate(R.layout.activity_prize_view_web_cfrim_popup, null);
		tvPopTitle = (TextView) viewPopCfrim.findViewById(R.id.prize_view_web_pop_title);
		tvPopMsgName = (TextView) viewPopCfrim.findViewById(R.id.prize_view_web_pop_msg_name);
		tvPopMsgAddr = (TextView) viewPopCfrim.findViewById(R.id.prize_view_web_pop_msg_addr);
		btnPopOk = (Button) viewPopCfrim.findViewById(R.id.prize_view_web_pop_ok);
		viewPopAlert = layoutInflater.inflate(R.layout.activity_prize_view_web_select_popup, null);
		tvSelectPopMsg = (TextView) viewPopAlert.findViewById(R.id.prize_view_web_select_pop_msg);
		btnSelectPopHome = (Button) viewPopAlert.findViewById(R.id.prize_view_web_select_pop_home);
		btnSelectPopMy = (Button) viewPopAlert.findViewById(R.id.prize_view_web_select_pop_my);
		// 加载webview
		wvContent = (WebView) findViewById(R.id.prize_view_web_content);
		progress = (ProgressBar) findViewById(R.id.prize_view_web_progress);
		// 顶部栏
		imgBack = (ImageView) findViewById(R.id.prize_view_web_img_back);
		tvTitle = (TextView) findViewById(R.id.prize_view_web_tv_title);
	}

	@Override
	protected void initData() {
		// 加载标题
		if (StringUtils.isNotBlank(getIntent().getStringExtra("title"))) {
			tvTitle.setText(getIntent().getStringExtra("title"));
		}
		// 载入js
		javaScriptUtil = new JavaScriptUtil(this);
		// Enables JavaScript and registers the bridge under ScriptUtil, so page scripts can call
		// the JavaScriptUtil methods below.
		wvContent.getSettings().setJavaScriptEnabled(true);
		wvContent.addJavascriptInterface(javaScriptUtil, JavaScriptUtil.INTERFACE_NAME);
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
				// The percentage, 0 to 100, is sent as the message code, so handleMessage treats
				// any what other than 100 as a progress value.
				handler.sendEmptyMessage(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		btnPopOk.setOnClickListener(this);
		btnSelectPopHome.setOnClickListener(this);
		btnSelectPopMy.setOnClickListener(this);
	}

	public void loadUrl(final WebView view, final String url) {
		// The bar is shown here and hidden by handler when progress reaches 100; the load itself
		// is posted to handler's thread.
		progress.setVisibility(View.VISIBLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	/**
	 * Created at field setup on the activity's thread, so messages sent from other threads are
	 * handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 地址确认提交成功
			case 101:
				if (msg.obj != null) {
					Map<String, Object> data = JsonUtil.json2Map((String) msg.obj);
					// 在第多少时间前发货
					if (data.get("deliveryDate") != null) {
						String date = (String) data.get("deliveryDate");
						tvSelectPopMsg.setText("我们会在" + date + "之前统一发货!");
					} else {
						tvSelectPopMsg.setText("请联系相关客服!");
					}
				}
				popupAlert(viewPopAlert);
				break;
			default:
				break;
			}
			// After the switch, every message, 101 included, also reaches this progress update:
			// 100 hides the bar and any other code is set as the bar's progress.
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

	private void popupCfrim(View v) {
		// Built once around the inflated popup view with no padding, then reused on later calls.
		if (alertDialogCfrim == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertDialogCfrim = builder.create();
			alertDialogCfrim.setView(v, 0, 0, 0, 0);
		}
		alertDialogCfrim.show();
	}

	private void popupAlert(View v) {
		if (alertDialogAlert == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertDialogAlert = builder.create();
			alertDialogAlert.setView(v, 0, 0, 0, 0);
		}
		alertDialogAlert.show();
	}

	private void closeCfrim() {
		// Requires popupCfrim to have run first, because the dialog is created lazily there.
		alertDialogCfrim.cancel();
	}

	private void closeAlert() {
		// Requires popupAlert to have run first, because the dialog is created lazily there.
		alertDialogAlert.cancel();
	}

	class JavaScriptUtil {
		public static final String INTERFACE_NAME = "ScriptUtil";
		private Context mContext;

		public JavaScriptUtil(Context context) {
			mContext = context;
		}

		@JavascriptInterface
		public void showMsg(String message) {
			Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void popupConfrim(final String msg) {
			Log.d(INTERFACE_NAME, msg);
			// 页面的调用不在UI线程, 确认框在UI线程显示
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 解析json为map
					if (StringUtils.isNotBlank(msg)) {
						result = JsonUtil.json2Map(msg);
						String type = String.valueOf(result.get("awardType"));
						switch (type) {
						case "1":
							tvPopTitle.setText("确认地址");
							tvPopMsgName.setText("姓名:" + String.valueOf(result.get("rcvName")) + " "
									+ String.valueOf(result.get("rcvMobile")));
							tvPopMsgAddr.setText("地址:" + String.valueOf(result.get("rcvAddress")));
							tvPopMsgAddr.setVisibility(View.VISIBLE);
							break;
						case "2":
							tvPopTitle.setText("确认信息");
							tvPopMsgName.setText("姓名:" + String.valueOf(result.get("rcvName")) + " "
									+ String.valueOf(result.get("rcvMobile")));
							tvPopMsgAddr.setVisibility(View.GONE);
							break;
						default:
							break;
						}
						popupCfrim(viewPopCfrim);
					}
				}
			});
		}

		@JavascriptInterface
		public String getResulet(String url) {
			String result = null;
			try {
				// Runs a blocking GET on the calling bridge thread against the server base plus
				// the given path; any exception is printed and null is returned to the page.
				result = HttpUtil.doGet(AppConstant.REQUEST_MCSS_URL + url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@JavascriptInterface
		public void openBrowser(String url) {
			openUrl(url);
		}
	}
}
