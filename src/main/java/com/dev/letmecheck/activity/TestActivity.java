/*
 * Lets the user view and replace the server base address held in AppConstant.REQUEST_MCSS_URL,
 * which ScanActivity uses for special-scan URLs and UpdateActivity for same-site checks. initData
 * restores a saved address from the "getAddr" preferences only after one has been saved (isMemory
 * equals "yes"); pressing OK persists the field, updates the static value and refreshes the label.
 */
package com.dev.letmecheck.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.utils.ToastManagerUtil;

/**
 * activity_test.xml
 *
 */
public class TestActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack;
	private TextView tvUrl;
	private EditText etUrl;
	private Button btnOK;
	private SharedPreferences sp = null;
	/**
	 * Holds "yes" once an address has been saved, and is empty otherwise.
	 */
	private String isMemory = "";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.test_img_back:
			finish();
			break;
		case R.id.test_btn_ok:
			useAddr();
			// "" + Editable yields the typed text; an empty field sets an empty base address.
			AppConstant.REQUEST_MCSS_URL = "" + etUrl.getText();
			tvUrl.setText(getResources().getString(R.string.test_tv_request_prefix) + etUrl.getText());
			ToastManagerUtil.showMessageForButtomShort(TestActivity.this, "保存成功!");
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		CacheBean.addActivity(this);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void initView() {
		imgBack = (ImageView) findViewById(R.id.test_img_back);
		tvUrl = (TextView) findViewById(R.id.test_tv_request);
		etUrl = (EditText) findViewById(R.id.test_et_request);
		btnOK = (Button) findViewById(R.id.test_btn_ok);
	}

	@Override
	protected void initData() {
		sp = getSharedPreferences("getAddr", MODE_PRIVATE);
		isMemory = sp.getString("isMemory", "");
		// Without the saved flag the static address keeps its current value and is only displayed.
		if (isMemory.equals("yes")) {
			etUrl.setText(sp.getString("sevAddr", ""));
			AppConstant.REQUEST_MCSS_URL = sp.getString("sevAddr", "");
		}
		tvUrl.setText(getResources().getString(R.string.test_tv_request_prefix) + AppConstant.REQUEST_MCSS_URL);
	}

	@Override
	protected void initListener() {
		imgBack.setOnClickListener(this);
		btnOK.setOnClickListener(this);
	}

	private void useAddr() {
		// 先确定一个文件名，这个文件只有本程序可以访问，并且当本程序卸载后，这个文件会自动删除
		if (sp == null) {
			// Normally already set by initData; this only covers a null sp.
			sp = TestActivity.this.getSharedPreferences("getAddr", MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("sevAddr", "" + etUrl.getText());
		editor.putString("isMemory", "yes");
		// commit writes synchronously, so the address is stored before the toast appears.
		editor.commit();
	}

}
