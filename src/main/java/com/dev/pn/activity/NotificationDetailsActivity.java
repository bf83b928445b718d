/*
 * Shows a notification's title and message, taken from the launching intent's extras, and closes
 * when OK is pressed. onCreate binds the three views first, then fills them from getIntent, then
 * wires the button to this activity's onClick.
 */
package com.dev.pn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dev.letmecheck.R;

/**
 * 通知详情界面: 显示 Notifier 放入 Intent 的通知标题和内容
 */
public class NotificationDetailsActivity extends Activity implements View.OnClickListener {

	private TextView tvTitle; // 通知标题
	private TextView tvMessage; // 通知内容
	private Button btnOK; // 确定按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_details);

		tvTitle = (TextView) findViewById(R.id.notification_tv_title);
		tvMessage = (TextView) findViewById(R.id.notification_tv_message);
		btnOK = (Button) findViewById(R.id.notification_btn_ok);

		// Must follow the findViewById calls, since showNotification writes into tvTitle and
		// tvMessage.
		showNotification(getIntent());

		btnOK.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notification_btn_ok:
			// Only this screen closes; no result goes back to whoever started it.
			finish();
			break;
		}
	}

	/**
	 * 键名与 Notifier.sendMsg 放入的一致
	 */
	private void showNotification(Intent intent) {
		// A missing extra gives null, which a TextView shows as empty text.
		tvTitle.setText(intent.getStringExtra("NOTIFICATION_TITLE"));
		tvMessage.setText(intent.getStringExtra("NOTIFICATION_MESSAGE"));
	}
}
