/*
 * Shows a title and a text passed as intent extras; ScanActivity sends the raw decoded content
 * here when it is neither a whitelisted URL nor a code matching its pattern. The back key and the
 * back image both close the screen.
 */
package com.dev.letmecheck.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.BaseActivity;

import org.apache.commons.lang.StringUtils;

/**
 * 扫描文本页面
 *
 */
public class TextResultActivity extends BaseActivity implements View.OnClickListener {
	private ImageView imgBack;
	private TextView tvTitle;
	private TextView tvContent;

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
		case R.id.text_img_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		CacheBean.addActivity(this);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void initView() {
		imgBack = (ImageView) findViewById(R.id.text_img_back);
		tvTitle = (TextView) findViewById(R.id.text_tv_title);
		tvContent = (TextView) findViewById(R.id.text_tv_content);
	}

	@Override
	protected void initData() {
		// A blank or missing title leaves the layout's own text in place.
		if (StringUtils.isNotBlank(this.getIntent().getStringExtra("title"))) {
			tvTitle.setText(this.getIntent().getStringExtra("title"));
		}
		// The content is set only when it has non-whitespace characters; it is read through
		// getExtras() and then again through getStringExtra.
		if (StringUtils.isNotBlank(this.getIntent().getExtras().getString("content"))) {
			tvContent.setText(this.getIntent().getStringExtra("content"));
		}
	}

	@Override
	protected void initListener() {
		imgBack.setOnClickListener(this);
	}

}
