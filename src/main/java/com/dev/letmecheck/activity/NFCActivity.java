/*
 * Shows NFC status and tag contents. initData writes NFCUtil.checkNFC's text into tvInfo. Each
 * onResume and each new intent passes the current intent to toRunNFC, which shows the tag text
 * that NFCUtil.getNFC extracts.
 */
package com.dev.letmecheck.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.utils.NFCUtil;

public class NFCActivity extends BaseActivity implements View.OnClickListener {
	private ImageView imgBack;
	private TextView tvInfo;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nfc_img_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc);
		CacheBean.addActivity(this);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断NFC
		Intent intent = getIntent();
		toRunNFC(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes a later onResume read this newest intent through getIntent instead of
		// the one that started the activity.
		setIntent(intent);
		toRunNFC(intent);
	}

	@Override
	protected void initView() {
		imgBack = (ImageView) findViewById(R.id.nfc_img_back);
		tvInfo = (TextView) findViewById(R.id.nfc_tv_info);
	}

	@Override
	protected void initData() {
		tvInfo.setText(NFCUtil.checkNFC(NFCActivity.this));
	}

	@Override
	protected void initListener() {
		imgBack.setOnClickListener(this);
	}

	private void toRunNFC(Intent comeInent) {
		// Returned tag text replaces the status text that initData wrote.
		String tagText=NFCUtil.getNFC(comeInent);
		if(tagText!=""){
			tvInfo.setText(tagText);
		}
	}

}
