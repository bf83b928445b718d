/*
 * Runs the login screen. initData fills the name and password fields from the "getUserInfo"
 * preferences when "isMemory" is "yes". The confirm button saves the entries, posts LOGIN_WAIT and
 * starts a LoginThread with the form fields and this activity's handler. The handler then stores
 * the credentials in CacheBean and closes the screen on LOGIN_SUCCESS, or shows the server's
 * errorMsg in a dialog on LOGIN_ERROR. The "more" link opens a reusable menu dialog for register,
 * forgotten password and security center. onCreate must call initView before initData and
 * initListener, because both use the views that initView looks up.
 */
package com.dev.letmecheck.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.fragment.MyFragment;
import com.dev.letmecheck.thread.LoginThread;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 功能: 登录
 * 
 * 
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack; // 返回
	private TextView tvLoginName;//用户名
	private TextView tvLoginPassWd;//密码
	private Button buttonOk; //登录按钮
	private TextView tvLoginMore; //更多
	/** 注册，忘记密码，安全中心 */
	private TextView tvLoginPopRegist,tvLoginPopForget,tvLoginPopSafety;
	/**
	 * Menu dialog, created on the first popupMenu call and reused after that; null until then,
	 * which closeMenu checks.
	 */
	private AlertDialog alertDialog;
	private View viewPop = null;
	private LayoutInflater layoutInflater;
	private Intent intent;
	private String password;
	/**
	 * Values of msg.what that handleMessage switches on; LOGIN_CHECK_WAIT has no case there, so it
	 * falls to default and does nothing.
	 */
	public static final int LOGIN_ERROR = 2;// 异常
	public static final int LOGIN_SUCCESS = 1;// 登陆成功
	public static final int LOGIN_CHECK_WAIT = 3;// 验证
	public static final int LOGIN_WAIT = 0;//等待
	//弹出框--显示错误
	private TextView tvMsgPopTitle;
	private TextView tvMsgPopMsg;
	private Button btnMsgPopOK;
	private AlertDialog alertMsgDialog;
	/**
	 * Chooses the branch in rememberLoginInfo: true saves the credentials, false only writes
	 * isMemory "no". Nothing in this class changes it from true.
	 */
	private boolean isRemember=true;
	private SharedPreferences sp = null;
	private List<NameValuePair> sourceList = null;
	private String versionNo,deviceToken,clientPlatform,clientInfo,iosServiceToken,loginId;
	/**
	 * Flag read from preferences in initData; only the exact value "yes" fills in the fields.
	 */
	private String isMemory="";
	
	//登录结果
	private Handler handler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
			case LOGIN_WAIT:
				ToastManagerUtil.showMessageForButtomShort(LoginActivity.this, "登录中...请稍后...");
				break;
			case LOGIN_SUCCESS:
				// loginId and password are the fields onClick set before starting the thread, so
				// the values stored are the ones that were submitted.
				CacheBean.getClient().setUsername(loginId);
				CacheBean.getClient().setPassword(password);
				MyFragment.getInstance().setStatus(MyFragment.SIGN_STATUS_FALSE);
				ToastManagerUtil.showMessageForButtomShort(LoginActivity.this, "登陆成功!");
				finish();
				break;
			case LOGIN_ERROR:// 回调错误
				// The error dialog appears only when obj is a JSON string that json2Map turns into
				// a map with a non-blank "errorMsg"; otherwise the message is dropped silently.
				if (msg.obj != null) {
					Map<String, Object> resultMap = JsonUtil.json2Map((String) msg.obj);
					if (resultMap != null && StringUtils.isNotBlank(((String) resultMap.get("errorMsg")))) {
						tvMsgPopTitle.setText(getString(R.string.public_pop_title_error));
						tvMsgPopMsg.setText((String) resultMap.get("errorMsg"));
						// viewMsgPop is declared below but was inflated in initView, before any
						// login could post a message.
						popupMsg(viewMsgPop);
					}
				}
				break;
			default:
				break;
			}

		}
	};
	/**
	 * Content view of the error dialog; its OK button is routed to onClick as public_pop_ok.
	 */
	private View viewMsgPop = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			// Back finishes the activity and returns false, so super.onKeyDown never sees the key.
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_img_back:
			finish();
			break;
		case R.id.public_pop_ok:
			// Cancels both dialogs; each close method skips a dialog that was never created.
			closeMenu();
			closeMsg();
			break;
		case R.id.login_ok:
			if (SynUtils.isNetworkConnected(this)) {
				appBean.clearCookies();// 请求前清除Cookie
				// Both values are trimmed, so a field holding only spaces counts as blank in the
				// check below.
				loginId = tvLoginName.getText().toString().trim();
				password = tvLoginPassWd.getText().toString().trim();
				deviceToken = appBean.getAndroidId();//赋值
				versionNo = appBean.getVersionName();
				clientPlatform="2";
				clientInfo= Build.MODEL;
				iosServiceToken="";
				// If either field is blank, nothing is saved and no request is sent; only a toast
				// is shown.
				if(StringUtils.isNotBlank(loginId)&&StringUtils.isNotBlank(password)){
					// Runs before the request, so the entries are written to preferences whether
					// or not the login succeeds.
					rememberLoginInfo();
					// Goes through the handler so the "logging in" toast uses the same path as the
					// thread's results.
					handler.sendEmptyMessage(LOGIN_WAIT);
					// A new list is built on every tap; a second tap starts a second LoginThread
					// with its own list.
					sourceList = new ArrayList<NameValuePair>();
					sourceList.add(new BasicNameValuePair("loginId", loginId));
					sourceList.add(new BasicNameValuePair("password", password));
					// String.valueOf turns a null version name into the text "null" instead of
					// throwing.
					sourceList.add(new BasicNameValuePair("versionNo", String.valueOf(versionNo)));
					sourceList.add(new BasicNameValuePair("deviceToken",deviceToken));
					sourceList.add(new BasicNameValuePair("clientInfo", clientInfo));
					sourceList.add(new BasicNameValuePair("clientPlatform", clientPlatform));
					sourceList.add(new BasicNameValuePair("iosServiceToken", iosServiceToken));
					String requestUrl = AppConstant.REQUEST_MCSS_URL + "/a/login";
					// The result arrives later through handler as LOGIN_SUCCESS or LOGIN_ERROR;
					// onClick returns at once.
					new LoginThread(handler, requestUrl, sourceList).start();
				}else{
					ToastManagerUtil.showMessageForButtomShort(this, "用户名及密码不能为空!");
				}
			} else {
				ToastManagerUtil.showMessageForCenterShort(this,
						getString(R.string.net_error));
			}
			break;
		case R.id.login_more:
			popupMenu(viewPop);
			break;
		// Each menu entry closes the menu first, so the dialog is gone even when the network check
		// fails.
		case R.id.login_pop_regist:
			closeMenu();
			if (SynUtils.isNetworkConnected(this)) {
				intent = new Intent();
				intent.setClass(this, RegisterAActivity.class);//注册第一步
				startActivity(intent);
			} else {
				ToastManagerUtil.showMessageForCenterShort(this,
						"当前网络状态不佳~!");
			}
			break;
		case R.id.login_pop_forget:
			closeMenu();
			if (SynUtils.isNetworkConnected(this)) {
				intent = new Intent();
				intent.setClass(this, ForgetAActivity.class);//忘记密码
				startActivity(intent);
			} else {
				ToastManagerUtil.showMessageForCenterShort(this,
						"当前网络状态不佳~!");
			}
			break;
		case R.id.login_pop_safety:
			closeMenu();
			if (SynUtils.isNetworkConnected(this)) {
				// ViewWebActivity gets the page title and full URL as the extras "title" and
				// "loadUrl".
				intent = new Intent(this,ViewWebActivity.class);
				intent.putExtra("title", "安全中心");
				intent.putExtra("loadUrl",
						AppConstant.REQUEST_MCSS_URL + "/securityCenter");
				startActivity(intent);
			} else {
				ToastManagerUtil.showMessageForCenterShort(this,
						"当前网络状态不佳~!");
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because findViewById searches it.
		setContentView(R.layout.activity_login);
		CacheBean.addActivity(this);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void initView() {
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imgBack = (ImageView) findViewById(R.id.login_img_back);
		tvLoginName = (TextView) findViewById(R.id.login_username);
		tvLoginPassWd = (TextView) findViewById(R.id.login_password);
		buttonOk = (Button) findViewById(R.id.login_ok);
		tvLoginMore = (TextView) findViewById(R.id.login_more);
		//更多菜单弹框
		viewPop = layoutInflater.inflate(R.layout.activity_login_popup, null);
		tvLoginPopRegist = (TextView) viewPop.findViewById(R.id.login_pop_regist);
		tvLoginPopForget = (TextView) viewPop.findViewById(R.id.login_pop_forget);
		tvLoginPopSafety = (TextView) viewPop.findViewById(R.id.login_pop_safety);
		//错误弹框
		viewMsgPop = layoutInflater.inflate(R.layout.public_popup, null);
		tvMsgPopTitle = (TextView) viewMsgPop.findViewById(R.id.public_pop_title);
		tvMsgPopMsg = (TextView) viewMsgPop.findViewById(R.id.public_pop_msg);
		btnMsgPopOK = (Button) viewMsgPop.findViewById(R.id.public_pop_ok);
	}


	@Override
	protected void initData() {
		// Same file name that rememberLoginInfo writes to. sp is kept in a field so
		// rememberLoginInfo can reuse it.
		sp = getSharedPreferences("getUserInfo", Activity.MODE_PRIVATE);//sp,取得信息
		// isMemory用于判断是否记住密码
	    isMemory = sp.getString("isMemory", "");
		// A missing key ("" default) or "no" leaves both fields empty.
		if(isMemory.equals("yes")){
			loginId = sp.getString("loginId", "");
			password = sp.getString("password", "");
			tvLoginName.setText(loginId);
			tvLoginPassWd.setText(password);
		}	
	}

	@Override
	protected void initListener() {
		// Every clickable view, including those inside the two popups, uses this activity as its
		// listener, so onClick tells them apart by id.
		imgBack.setOnClickListener(this);
		buttonOk.setOnClickListener(this);
		tvLoginMore.setOnClickListener(this);
//		确认是否注册，忘记密码，安全中心
		tvLoginPopRegist.setOnClickListener(this);
		tvLoginPopForget.setOnClickListener(this);
		tvLoginPopSafety.setOnClickListener(this);
//		确认了弹框
		btnMsgPopOK.setOnClickListener(this);
	}
	
	

	/**
	 * 菜單弹出
	 */
	private void popupMenu(final View view) {
		// Built once with zero spacing around the inflated view; later calls only show the same
		// dialog again.
		if (alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertDialog = builder.create();
			alertDialog.setView(view,0, 0, 0, 0);
		}

		alertDialog.show();

	}
	/**
	 * 错误信息弹出
	 */
	private void popupMsg(final View view) {
		if (alertMsgDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertMsgDialog = builder.create();
			alertMsgDialog.setView(view,0, 0, 0, 0);
		}

		alertMsgDialog.show();

	}
	/**
	 * 关闭错误提示弹出Menu
	 */
	private void closeMsg(){
		// Null until popupMsg first runs, so the check lets the OK handler call this at any time.
		if(alertMsgDialog!=null)alertMsgDialog.cancel();
	}
	/**
	 * 关闭弹出Menu
	 */
	private void closeMenu(){
		if(alertDialog!=null)alertDialog.cancel();
	}
	/**
	 * 记录记住我情况
	 */
	private void rememberLoginInfo() {
	         if(isRemember){
	       		// sp is normally set by initData already; the check keeps this method working if
	       		// it is not.
	       		if(sp==null) sp= this.getSharedPreferences("getUserInfo", Activity.MODE_PRIVATE);
	               Editor e = sp.edit();
	               e.putString("loginId", loginId);
	               e.putString("password", password);
	               e.putString("deviceToken", deviceToken);
	                e.putString("versionNo", String.valueOf(versionNo));
	               e.putString("clientPlatform", clientPlatform);
	                e.putString("clientInfo", clientInfo);
	               e.putString("isMemory", "yes");
	               // commit writes synchronously, so the values are stored before the request
	               // thread starts.
	               e.commit();
	             }else{
	             	if(sp==null) sp= this.getSharedPreferences("getUserInfo", Activity.MODE_PRIVATE);
	             	Editor e = sp.edit();
	                // Only the flag changes; the credentials saved earlier stay in the file, but
	                // initData ignores them.
	                e.putString("isMemory", "no");
	               e.commit();
	        }
	}
}
