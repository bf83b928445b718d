/*
 * Shows a web page in a WebView and runs a bottom menu of collect, buy and share actions from a
 * JSON string that the page hands over through a JavaScript bridge. onCreate builds the views,
 * enables JavaScript and registers JavaScriptUtil, then, if the network is up, syncs cookies and
 * loads the "loadUrl" extra. Load progress goes from the chrome client to the handler. At 100 the
 * handler hides the bar, shows the menu if jsonStr is set, and passes the page body back into the
 * bridge to check for an error status. Every click parses jsonStr afresh.
 */
package com.dev.letmecheck.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.thread.ViewCollectThread;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 网页内容显示
 * 
 */
public class ViewWebActivity extends BaseActivity  implements View.OnClickListener {
	
	/**
	 * Top-level keys of jsonStr; each maps to the object that holds one button's data.
	 */
	public static final String BTN_COLLECT = "collect";
	public static final String BTN_BUY = "buy";
	public static final String BTN_SHARE = "share";
	
	private WebView wvContent;
	private ProgressBar progress;
	private ImageView imgBack;
	private TextView tvTitle;
	
	private LinearLayout lytBottomMenu;
	private LinearLayout lytShareMenu;
	private Button btnShare;
	private Button btnShareWeiXin;
	private Button btnShareSina;
	private Button btnShareQq;
	private Button btnShareFriend;
	private Button btnShareTx;
	private Button btnCollect;
	private Button btnBuy;
	
	private String loadUrl;
	
	private AlertDialog alertDialog;
	private LayoutInflater layoutInflater;
	private View viewPop;
	private TextView tvMsg;
	/**
	 * "0" or "1", first read from the page's collect object and then flipped locally after each
	 * toggle; it stays in force only while the item's params equal collectParams.
	 */
	private String isCollect = null;
	private String collectParams = null; // isCollect 所属商品的 params
	
	private AlertDialog alertMsgDialog;
	private View viewMsgPop = null;
	private TextView tvMsgPopTitle;
	private TextView tvMsgPopMsg;
	private Button btnMsgPopOK;
	
	/**
	 * Written by bridge methods off the UI thread and read on it, so volatile keeps the latest
	 * value visible. Stays null until the page calls setWebBtn or showPopupWindow.
	 */
	private volatile String jsonStr;
	
	private JavaScriptUtil javaScriptUtil;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When online, back first walks the WebView history and then finishes; when offline it
		// finishes at once. Other keys fall through to the superclass.
		if(SynUtils.isNetworkConnected(this) ){
			if ((keyCode == KeyEvent.KEYCODE_BACK) && wvContent.canGoBack()) {
				wvContent.goBack();
				return true;
			} else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				finish();
				return true;
			}
		}else{
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				finish();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_web_collect:// 收藏或取消收藏
			if(StringUtils.isNotBlank(jsonStr)){
				Map<String, Object> mapJson = JsonUtil.json2Map(jsonStr);
				Map<String, Object> mapCollect = (Map<String, Object>) mapJson.get(BTN_COLLECT);
				String params = (String) mapCollect.get("params");
				// The local state wins while params still name the same item, because the page's
				// isCollect is not refreshed after a toggle. Example: the page says "0" and a
				// click collects, so isCollect becomes "1"; the next click with the same params
				// keeps "1" and sends collectType=0. New params take the page's value.
				isCollect = StringUtils.isNotBlank(isCollect) && StringUtils.equals(params, collectParams) ? isCollect : (String) mapCollect.get("isCollect");
				collectParams = params;
				if(isCollect.equals("0")){
					tvMsg.setText("收藏成功");
					// The request runs on its own thread, and the dialog opens right away, so the
					// message does not reflect the server's reply.
					new ViewCollectThread(null, 
							AppConstant.REQUEST_MCSS_URL+"/a/collect"+"?"+params+"&"+"collectType"+"=1").start();
					popupMsg(viewPop);
					
					isCollect = "1";
				}else{
					tvMsg.setText("取消收藏");
					new ViewCollectThread(null, 
							AppConstant.REQUEST_MCSS_URL+"/a/collect"+"?"+params+"&"+"collectType"+"=0").start();
					popupMsg(viewPop);
					
					isCollect = "0";
				}
			}
			break;
		case R.id.view_web_buy: //购买
			if(StringUtils.isNotBlank(jsonStr)){
				Map<String, Object> mapJson = JsonUtil.json2Map(jsonStr);
				Map<String, Object> mapBuy = (Map<String, Object>) mapJson.get(BTN_BUY);
				String buyUrl = (String) mapBuy.get("buyUrl");
				// Only a URL that contains "http" somewhere opens through openUrl; a blank or
				// other value shows a toast instead.
				if(StringUtils.isNotBlank(buyUrl) && buyUrl.indexOf("http") != -1){
					openUrl(buyUrl);
				}else{
					ToastManagerUtil.showMessageForButtomShort(ViewWebActivity.this, "该商品暂未开放该功能!");
				}
			}
			break;
		case R.id.view_web_share:// 分享
			lytShareMenu.setVisibility(View.VISIBLE);
			break;
		case R.id.view_web_share_weixin:
			if(StringUtils.isNotBlank(jsonStr)){
				Map<String, Object> mapJson = JsonUtil.json2Map(jsonStr);
				Map<String, Object> mapShare = (Map<String, Object>) mapJson.get(BTN_SHARE);
				// shareUrl is relative and gets REQUEST_MCSS_URL in front; the blank check uses
				// the raw value, so a missing shareUrl sends nothing but the menu still closes.
				String loadUrl = AppConstant.REQUEST_MCSS_URL+mapShare.get("shareUrl");
				String headline = (String) mapShare.get("headline");
				String content = (String) mapShare.get("content");
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.hy_logo);
				if(StringUtils.isNotBlank((String) mapShare.get("shareUrl"))){
					// The last argument 0 picks the chat-session scene; the friend case below
					// passes 1 for the timeline.
					sendReq(ViewWebActivity.this, loadUrl, headline, content, bm, 0);
				}
			}
			lytShareMenu.setVisibility(View.GONE);
			break;
		case R.id.view_web_share_friend:
			if(StringUtils.isNotBlank(jsonStr)){
				Map<String, Object> mapJson = JsonUtil.json2Map(jsonStr);
				Map<String, Object> mapShare = (Map<String, Object>) mapJson.get(BTN_SHARE);
				String loadUrl = AppConstant.REQUEST_MCSS_URL+mapShare.get("shareUrl");
				String headline = (String) mapShare.get("headline");
				String content = (String) mapShare.get("content");
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.hy_logo);
				if(StringUtils.isNotBlank((String) mapShare.get("shareUrl"))){
					sendReq(ViewWebActivity.this, loadUrl, headline, content, bm, 1);
				}
			}
			lytShareMenu.setVisibility(View.GONE);
			break;
		case R.id.view_web_share_sina: // 新浪微博
			// Sina, QQ and Tx all go through the generic system share chooser in onClickShare.
			onClickShare();
			lytShareMenu.setVisibility(View.GONE);
			break;
		case R.id.view_web_share_qq: // 腾讯QQ
			onClickShare();
			lytShareMenu.setVisibility(View.GONE);
			break;
		case R.id.view_web_share_tx: // 腾讯微博
			onClickShare();
			lytShareMenu.setVisibility(View.GONE);
			break;
		case R.id.view_web_img_back: // 返回
			finish();
			break;
		case R.id.public_pop_ok:
			closeInfo();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_web);
		
		CacheBean.addActivity(this);
		
		initView();
		initData();
		
		// The collect, buy, share and popup OK listeners are attached only when the device is
		// online at creation; offline, only the back image responds.
		if(SynUtils.isNetworkConnected(this)){
			Intent intent = getIntent();
			loadUrl = intent.getExtras().getString("loadUrl");
			initListener();
			// Called before the first load so that whatever cookies it sets are in place for that
			// request.
			appBean.synCookies(ViewWebActivity.this, loadUrl);
			loadUrl(wvContent, loadUrl);
		}else{
			ToastManagerUtil.showMessageForCenterShort(ViewWebActivity.this, getString(R.string.net_error));
		}
		
		imgBack.setOnClickListener(this);
	}

	@Override
	protected void initView() {
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both popup views are inflated once with no parent and reused by popupMsg and popupInfo
		// for the life of the activity.
		viewPop = layoutInflater.inflate(R.layout.activity_view_web_popup, null);
		tvMsg = (TextView) viewPop.findViewById(R.id.view_web_pop_msg);
		
		viewMsgPop = layoutInflater.inflate(R.layout.public_popup, null);
		tvMsgPopTitle = (TextView) viewMsgPop.findViewById(R.id.public_pop_title);
		tvMsgPopMsg = (TextView) viewMsgPop.findViewById(R.id.public_pop_msg);
		btnMsgPopOK = (Button) viewMsgPop.findViewById(R.id.public_pop_ok);
		
		wvContent = (WebView) findViewById(R.id.view_web_content);
		progress = (ProgressBar) findViewById(R.id.view_web_progress);
		imgBack = (ImageView) findViewById(R.id.view_web_img_back);
		tvTitle = (TextView) findViewById(R.id.view_web_tv_title);
		lytBottomMenu = (LinearLayout) findViewById(R.id.view_web_lyt_bottom_menu);
		lytShareMenu = (LinearLayout) findViewById(R.id.view_web_lyt_share_menu);
		btnShare = (Button) findViewById(R.id.view_web_share);
		btnShareWeiXin = (Button) findViewById(R.id.view_web_share_weixin);
		btnShareSina = (Button) findViewById(R.id.view_web_share_sina);
		btnShareQq = (Button) findViewById(R.id.view_web_share_qq);
		btnShareFriend = (Button) findViewById(R.id.view_web_share_friend);
		btnShareTx = (Button) findViewById(R.id.view_web_share_tx);
		btnCollect = (Button) findViewById(R.id.view_web_collect);
		btnBuy = (Button) findViewById(R.id.view_web_buy);
		
		// Stays hidden until a load reaches 100 with jsonStr already set.
		lytBottomMenu.setVisibility(View.GONE);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void initData() {
		if(StringUtils.isNotBlank(getIntent().getStringExtra("title"))){
			tvTitle.setText(getIntent().getStringExtra("title"));
		}
		
		 javaScriptUtil = new JavaScriptUtil(this);
		
		wvContent.getSettings().setJavaScriptEnabled(true);
		// Registered as "ScriptUtil", the name the handler's javascript: URL calls back into.
		wvContent.addJavascriptInterface(javaScriptUtil, JavaScriptUtil.INTERFACE_NAME);
		wvContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	@Override
	protected void initListener() {
		wvContent.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links on the app server or on the same site as the first URL stay in this
				// WebView; all others go to openUrl. Returning true means the WebView never loads
				// a link on its own.
				if (SynUtils.isSameSite(url, AppConstant.REQUEST_MCSS_URL) || SynUtils.isSameSite(url, loadUrl)) {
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
				// The 0–100 progress value is sent as the message's what, so the handler updates
				// the views on the main thread.
				handler.sendEmptyMessage(progress);
				super.onProgressChanged(view, progress);
			}
		});
		btnCollect.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		lytShareMenu.setOnClickListener(this);
		btnShareWeiXin.setOnClickListener(this);
		btnShareSina.setOnClickListener(this);
		btnShareQq.setOnClickListener(this);
		btnShareFriend.setOnClickListener(this);
		btnShareTx.setOnClickListener(this);
		btnMsgPopOK.setOnClickListener(this);
	}

	/**
	 * 进度更新
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// 100 means the page has finished loading; any lower value only moves the bar.
				if (msg.what == 100) {
					progress.setVisibility(View.GONE);
					
					if(jsonStr != null){
						lytBottomMenu.setVisibility(View.VISIBLE);
					}
					
					// Runs after every finished load, including each in-site navigation, and hands
					// the body HTML to the bridge's popupMsg.
					wvContent.loadUrl("javascript:window.ScriptUtil.popupMsg(document.body.innerHTML);"); //接收参数

				} else {
					progress.setProgress(msg.what);
				}
				super.handleMessage(msg);
			}
		}
	};
	
	/**
	 * Shows the bar at once, then posts the load to the handler's queue, so it runs on the main
	 * thread after the current message.
	 */
	public void loadUrl(final WebView view, final String url) {
		progress.setVisibility(View.VISIBLE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}
	
	public void onClickShare() {
        // Assumes jsonStr has been set and holds a share object; a blank shareUrl returns without
        // sharing.
        Map<String, Object> mapShare = (Map<String, Object>) JsonUtil.json2Map(jsonStr).get(BTN_SHARE);
        if(StringUtils.isBlank((String) mapShare.get("shareUrl"))){
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, AppConstant.REQUEST_MCSS_URL+mapShare.get("shareUrl"));
        // The chooser carries the full share URL as plain text with a fixed subject.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, getTitle()));
	}
	
	private void popupMsg(View view) {
		// Built lazily on the first call and tied to the view passed then; later calls reuse it
		// and ignore their argument. popupInfo follows the same pattern with its own dialog.
		if(alertDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertDialog = builder.create();
			alertDialog.setView(view, 0, 0, 0, 0);
		}
		alertDialog.show();
	}
	
	private void popupInfo(View view){
		if(alertMsgDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertMsgDialog = builder.create();
			alertMsgDialog.setView(view, 0, 0, 0, 0);
		}
		alertMsgDialog.show();
	}
	
	private void closeInfo(){
		if(alertMsgDialog != null){
			alertMsgDialog.cancel();
		}
	}
	
	/**
	 * flag 0 sends to a chat session and any other value sends to the timeline; the bitmap becomes
	 * the thumbnail.
	 */
	public void sendReq(Context context, String url, String title, String description, Bitmap bm, int flag) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
		// A blank title falls back to the app name, and a blank description becomes an empty
		// string.
		mediaMessage.title = StringUtils.isNotBlank(title) ? title : getString(R.string.app_name);
		mediaMessage.description = StringUtils.isNotBlank(description) ? description : "";
		if(bm != null)
			mediaMessage.thumbData = SynUtils.getBitmapBytes(bm, false);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request a distinct transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = mediaMessage;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline; // (0表示微信聊天,1表示微信朋友圈)

		appBean.wxApi.sendReq(req);
	}
	
	class JavaScriptUtil{
		public static final String INTERFACE_NAME = "ScriptUtil";
		private Context mContext;
		public JavaScriptUtil(Context context) {
			this.mContext = context;
		}
		
		@JavascriptInterface
		public void popupMsg(String json){
			// A body that contains "<div" counts as a normal page and is ignored. Any other body
			// is parsed as JSON, for example a response shown as bare text, and status "9" shows
			// its errorMsg in the info dialog.
			if(json.indexOf("<div") == -1){
				final Map<String, Object> map = JsonUtil.json2Map(json);
				if("9".equals(map.get("status"))){
					// 页面的调用不在UI线程, 弹出框在UI线程显示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvMsgPopTitle.setText(getString(R.string.public_pop_title_error));
							tvMsgPopMsg.setText((String)map.get("errorMsg"));
							
							popupInfo(viewMsgPop);
						}
					});
					Log.d("ViewWeb", "Json:"+json);
				}
			}
		}
		
		@JavascriptInterface
		public void showMsg(String str) {
			Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void showPopupWindow(String str){
			// Like setWebBtn, this only replaces jsonStr; the menu becomes visible at the next
			// load that reaches 100.
			jsonStr = str;
		}
		
		@JavascriptInterface
		public void setWebBtn(String str){
			jsonStr = str;
			Log.d("setWebBtn", str);
		}

		
		@JavascriptInterface
		public void openBrowser(String str){
			// Passes the page's string straight to openUrl, without the same-site check used for
			// clicked links.
			openUrl(str);
		}
		
	}
	
}
