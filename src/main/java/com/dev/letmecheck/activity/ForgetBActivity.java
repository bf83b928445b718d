/*
 * Password-reset screen that requests a mobile verification code and then submits that code
 * together with a new password. Tapping the time label starts GetForgRandomThread and a one-second
 * Timer whose ticks reach the handler, which counts maxTime down from 90 and unlocks the label
 * again at zero. The OK button checks the inputs and starts ForgetBThread. The handler expects
 * that reply as FORGET_B_SUCCESS with a JSON string in msg.obj. Each result is shown in one
 * AlertDialog, built lazily over the inflated popup view and reused.
 */
package com.dev.letmecheck.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.thread.ForgetBThread;
import com.dev.letmecheck.thread.GetForgRandomThread;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 忘记密码界面
 *
 */
public class ForgetBActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack; // 返回按钮
	private Button btnOK; // 确定按钮
	private TextView tvProtocol; // 服务协议
	private TextView tvTime; // 验证码发送时间
	private TextView tvHint; // 提示
	private EditText etNum; // 验证码框
	private EditText etPasswd; // 新密码框
	private EditText etPasswdBak; // 确定新密码框

	private LayoutInflater layoutInflater;
	private View viewPop = null; // 弹出菜单
	private TextView tvPopTitle; // 弹出标题
	private TextView tvPopMsg; // 弹出信息
	private Button btnPopOK; // 确定按钮
	private AlertDialog alertDialog;
	private Intent intent;

	private List<NameValuePair> sourceList = null;

	private Timer timer;
	/**
	 * Seconds left in the countdown, read and changed only inside handleMessage on the main
	 * thread; the handler puts it back to 90 when it reaches 0.
	 */
	private int maxTime = 90; // 总时间

	/**
	 * Values for Message.what sent to the handler; only FORGET_B_SUCCESS and FORGET_B_SEND_WAIT
	 * have cases there, so any other code is ignored.
	 */
	public static final int FORGET_B_WAIT = 0; // 找回密码等待响应
	public static final int FORGET_B_SUCCESS = 1; // 找回密码成功
	public static final int FORGET_B_ERROR = 2; // 找回密码失败
	public static final int FORGET_B_SEND_WAIT = 3; // 找回密码发送验证码等待
	public static final int FORGET_B_SEND_SUCCESS = 4; // 找回密码发送验证码成功

	/**
	 * 设置物理键额外功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			// Returning false after finish reports the back key as not consumed.
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 点击事件监听器
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_b_time:
			// A new Timer is made on every tap (cancelled at the end of the countdown or when the
			// screen is destroyed); the code view is disabled first so it cannot be tapped again and
			// start a second timer mid-countdown.
			timer = new Timer();

			String servUrl = AppConstant.REQUEST_MCSS_URL;

			tvTime.setClickable(false);
			tvTime.setFocusable(false);
			tvTime.setEnabled(false);
			// The code request and the reset request both go to the same base URL; the thread is
			// given the handler so its reply can be delivered on the main thread.
			new GetForgRandomThread(handler, servUrl).start();
			// Fires at once and then every 1000 ms; each tick asks the handler to show maxTime and
			// then decrement it, so the label reads "90s", "89s", and so on. When maxTime reaches
			// 0 the handler re-enables the view and resets the counter, then cancels the timer.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(FORGET_B_SEND_WAIT);
				}
			}, 0, 1000);

			break;
		case R.id.public_pop_ok:
			this.closeMenu();
			break;
		case R.id.forget_b_protocol:
			intent = new Intent(this, ViewWebActivity.class);
			intent.putExtra("title", "服务协议");
			intent.putExtra("loadUrl", AppConstant.REQUEST_MCSS_URL
					+ "/termsOfService");
			startActivity(intent);
			break;
		case R.id.forget_b_img_back:
			finish();
			break;
		case R.id.forget_b_btn_ok:
			// Appending "" turns each Editable into a String; an empty field gives "".
			String np = etPasswd.getText() + "";
			String npb = etPasswdBak.getText() + "";
			String num = etNum.getText() + "";

			// Checks run in order and only the first failure shows a toast. isBlank treats
			// whitespace-only text as empty, but the password comparison is exact, so "abc " and
			// "abc" count as different.
			if (StringUtils.isBlank(num)) {
				ToastManagerUtil.showMessageForButtomShort(this, "请输入手机动态码！");
			} else if (StringUtils.isBlank(np) || StringUtils.isBlank(npb)) {
				ToastManagerUtil.showMessageForButtomShort(this,
						"密码及确认密码输入不能为空!");
			} else if (!np.equals(npb)) {
				ToastManagerUtil.showMessageForButtomLong(this, "两次密码输入不一致！");
			} else {
				// A fresh list is built on each valid submit and passed to the worker thread.
				sourceList = new ArrayList<NameValuePair>();
				sourceList.add(new BasicNameValuePair("mobileVerifyCode", num));
				sourceList.add(new BasicNameValuePair("newPassword", np));

				String url = AppConstant.REQUEST_MCSS_URL;
				new ForgetBThread(handler, url, sourceList).start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 消息通知器
	 */
	private Handler handler = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			switch (msg.what) {
			case FORGET_B_SUCCESS:
				// The result counts as success only when status is "0" and errorCode is blank;
				// otherwise the server's errorMsg is shown under the title 提示.
				Map<String, Object> successMap = JsonUtil
						.json2Map((String) msg.obj);
				if (successMap.get("status").equals("0")
						&& StringUtils.isBlank((String) successMap
								.get("errorCode"))) {
					tvPopTitle.setText("修改成功");
					tvPopMsg.setText("恭喜您修改成功!");
					popupMenu(viewPop);
					// The activity finishes once the user closes the success popup.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
				} else {
					tvPopTitle.setText("提示");
					tvPopMsg.setText((String) successMap.get("errorMsg"));
					popupMenu(viewPop);
				}
				break;
			case FORGET_B_SEND_WAIT:
				// Views are touched here on the main thread, never on the Timer's own thread; at the
				// end, ticks already queued are dropped.
				if (maxTime == 0) {
					tvTime.setClickable(true);
					tvTime.setFocusable(true);
					tvTime.setEnabled(true);
					tvTime.setText("重新发送");
					// Reset so that the next tap counts down from 90s again.
					maxTime = 90;
					timer.cancel();
					// Without this, a tick queued before cancel took effect would see maxTime 90,
					// write "90s" over 重新发送 and drop the counter to 89.
					removeMessages(FORGET_B_SEND_WAIT);
					break;
				}
				tvTime.setText(maxTime + "s");
				// Tick 0 shows "90s" and leaves 89, and tick 89 shows "1s" and leaves 0. Tick 90,
				// about 90 seconds after the tap, takes the reset branch.
				maxTime--;
				break;
			}
		}
	};

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_b);

		CacheBean.addActivity(this);

		// initView must run first because initData and initListener use the views it looks up.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void initView() {
		imgBack = (ImageView) findViewById(R.id.forget_b_img_back);
		btnOK = (Button) findViewById(R.id.forget_b_btn_ok);
		tvProtocol = (TextView) findViewById(R.id.forget_b_protocol);
		tvTime = (TextView) findViewById(R.id.forget_b_time);
		tvHint = (TextView) findViewById(R.id.forget_b_tv_hint);
		etNum = (EditText) findViewById(R.id.forget_b_edittext_num);
		etPasswd = (EditText) findViewById(R.id.forget_b_edittext_loginpasswd);
		etPasswdBak = (EditText) findViewById(R.id.forget_b_edittext_loginpasswd_bak);
		layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once with no parent and kept for the life of the screen; every popup reuses
		// these views.
		viewPop = layoutInflater.inflate(R.layout.public_popup, null);
		tvPopTitle = (TextView) viewPop.findViewById(R.id.public_pop_title);
		tvPopMsg = (TextView) viewPop.findViewById(R.id.public_pop_msg);
		btnPopOK = (Button) viewPop.findViewById(R.id.public_pop_ok);
	}

	@Override
	protected void initData() {
		// The phone number comes from the "mobile" extra; if the extra is absent, Java string
		// concatenation inserts the text "null".
		String hint = this.getString(R.string.register_b_hint_1)
				+ this.getIntent().getStringExtra("mobile")
				+ this.getString(R.string.register_b_hint_2);

		tvHint.setText(hint);
	}

	@Override
	protected void initListener() {
		imgBack.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		tvProtocol.setOnClickListener(this);
		// The popup's button is handled by the public_pop_ok case in onClick, which closes the
		// dialog.
		btnPopOK.setOnClickListener(this);
		tvTime.setOnClickListener(this);
	}

	/**
	 * 销毁时停止倒计时
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// timer stays null until a code is first requested; cancelling a Timer that is already
		// cancelled has no effect.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 弹出菜单
	 *
	 * @param view
	 */
	private void popupMenu(View view) {
		// Built on the first call only; later calls just show it again with whatever text the
		// caller set beforehand.
		if (alertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			alertDialog = builder.create();
			alertDialog.setView(view, 0, 0, 0, 0);
		}
		alertDialog.show();
	}

	/**
	 * 关闭菜单
	 */
	private void closeMenu() {
		if (alertDialog != null) {
			// cancel also dismisses the dialog, so after a successful reset the dismiss listener
			// runs and the screen finishes.
			alertDialog.cancel();
		}
	}
}
