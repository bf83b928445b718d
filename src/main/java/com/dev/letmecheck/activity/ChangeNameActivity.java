/*
 * Lets the user edit the nickname: the current name arrives as an Intent extra, Save posts it
 * through ChangeNickNameThread, and the thread's result comes back to handler. When the status is
 * "0", the name is written into CacheBean's Client, MyFragment's static handler is told to refresh
 * and the screen closes; otherwise MyFragment is told the change failed.
 */
package com.dev.letmecheck.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.fragment.MyFragment;
import com.dev.letmecheck.thread.ChangeNickNameThread;
import com.dev.letmecheck.utils.JsonUtil;
import com.dev.letmecheck.utils.ToastManagerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 修改昵称界面
 *
 */
public class ChangeNameActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack; // 返回按钮
	private EditText etName; // 昵称框
	private Button btnSave; // 保存按钮

	private List<NameValuePair> sourceList = null;

	/**
	 * 提交中的昵称, 成功后写入缓存
	 */
	private String nickname;

	/**
	 * Message codes shared with ChangeNickNameThread; handler acts only on SUCCESS and ERROR.
	 */
	public static final int CHANGE_NAME_WAIT = 0; // 修改昵称等待响应
	public static final int CHANGE_NAME_SUCCESS = 1; // 修改昵称返回
	public static final int CHANGE_NAME_ERROR = 2; // 修改昵称失败

	/**
	 * 设置物理键额外功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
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
		case R.id.change_name_img_back:
			finish();
			break;
		case R.id.change_name_btn_save:
			// Appending "" turns the Editable into a String; a name of spaces only counts as blank
			// and is rejected before any request starts.
			if (StringUtils.isBlank(etName.getText() + "")) {
				ToastManagerUtil.showMessageForButtomShort(this, "昵称不能为空！");
			} else {
				// Kept in a field because handler runs later and must write the submitted value,
				// even if the text box is edited while the request is pending.
				nickname = etName.getText() + "";

				sourceList = new ArrayList<NameValuePair>();
				sourceList.add(new BasicNameValuePair("nickname", nickname));

				String servUrl = AppConstant.REQUEST_MCSS_URL;
				// The thread receives this activity's handler and posts its result there, with the
				// response text in msg.obj on success.
				new ChangeNickNameThread(handler, servUrl, sourceList).start();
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
			case CHANGE_NAME_SUCCESS:
				Map<String, Object> map = JsonUtil.json2Map((String) msg.obj);
				// Success requires status to equal the string "0"; any other value, including a
				// missing one, takes the failure branch.
				if ("0".equals(map.get("status"))) {
					// 成功: 更新缓存, 通知我的页面刷新昵称
					CacheBean.getClient().setName(nickname);
					// MyFragment.handler is static, so this screen can notify the fragment
					// directly before closing.
					MyFragment.handler.sendEmptyMessage(MyFragment.CHANGE_NICKNAME_TRUE);
					finish();
				} else {
					// A toast appears only when the response has a non-blank errorMsg, but
					// MyFragment is told of the failure either way.
					if (StringUtils.isNotBlank((String) map.get("errorMsg"))) {
						ToastManagerUtil.showMessageForButtomShort(ChangeNameActivity.this, (String) map.get("errorMsg"));
					}
					MyFragment.handler.sendEmptyMessage(MyFragment.CHANGE_NICKNAME_FALSE);
				}
				break;
			case CHANGE_NAME_ERROR:
				// A transport failure only notifies MyFragment; no toast is shown and the screen
				// stays open.
				MyFragment.handler.sendEmptyMessage(MyFragment.CHANGE_NICKNAME_FALSE);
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
		setContentView(R.layout.activity_change_name);

		CacheBean.addActivity(this);

		initView();
		initData();
		initListener();
	}

	@Override
	protected void initView() {
		imgBack = (ImageView) findViewById(R.id.change_name_img_back);
		etName = (EditText) findViewById(R.id.change_name_et_name);
		btnSave = (Button) findViewById(R.id.change_name_btn_save);
	}

	@Override
	protected void initData() {
		// 我的页面传入的当前昵称
		if (StringUtils.isNotBlank(this.getIntent().getStringExtra("nickname"))) {
			etName.setText(this.getIntent().getStringExtra("nickname"));
			etName.setSelection(etName.getText().length());
		}
	}

	@Override
	protected void initListener() {
		imgBack.setOnClickListener(this);
		btnSave.setOnClickListener(this);
	}
}
