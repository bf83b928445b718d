/*
 * Shows a numbered list of rules fetched from the server. `initData` starts a `GetRuleThread` with
 * this fragment's handler. The JSON reply comes back to the handler as `RULE_SUCCESS`, and each
 * rule becomes a `TextView` appended to `rule_main_content` in the activity. `getRule` colours
 * every run of digits blue. A single shared instance comes from `getInstance` and
 * `releaseInstance`.
 */
package com.dev.letmecheck.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.thread.GetRuleThread;
import com.dev.letmecheck.utils.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleFragment extends BaseFragment implements View.OnClickListener {

	private static final int RULE_WAIT = 0;
	private static final int RULE_SUCCESS = 1;
	private static final int RULE_ERROR = 2;

	private static RuleFragment instance = null;

	private ImageView imgBack;
	private List<Map<String, Object>> ruleList;
	private TextView tvTmp;

	/**
	 * Public and given to `GetRuleThread`. Only `RULE_SUCCESS` is handled, and for it `msg.obj`
	 * must be a JSON string whose "data" object holds "ruleList".
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RULE_SUCCESS:
				Map<String, Object> data = (Map<String, Object>) JsonUtil.json2Map((String) msg.obj).get("data");
				// 用户已离开(界面已销毁)时 getActivity() 为 null: 不再显示
				if (data != null && getActivity() != null) {
					ruleList = (List<Map<String, Object>>) data.get("ruleList");
					for (int i = 0; i < ruleList.size(); i++) {
						// Example: ruleInfo "Sign in {5} pts" at index 0 becomes "1.Sign in {5}
						// pts", which `getRule` turns into "1.Signin5pts" with both "1" and "5"
						// blue.
						String str = (i + 1) + "." + ruleList.get(i).get("ruleInfo");
						tvTmp = new TextView(getActivity());
						// The last rule is blue throughout and the others black; digit spans are
						// blue in either case.
						if(i == ruleList.size() - 1)
							tvTmp.setTextColor(getResources().getColor(R.color.blue));
						else
							tvTmp.setTextColor(Color.BLACK);
						SpannableStringBuilder style = getRule(str); 
						tvTmp.setText(style);
						tvTmp.setTextSize(12);
						((LinearLayout) RuleFragment.this.getActivity().findViewById(R.id.rule_main_content)).addView(tvTmp);
					}
				}
				break;
			default:
				break;
			}
		}

	};

	public static synchronized RuleFragment getInstance() {
		if (instance == null) {
			instance = new RuleFragment();
		}
		return instance;
	}

	public static void releaseInstance() {
		instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rule, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
		initListener();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rule_img_back:
			IntegralActivity.handler.sendEmptyMessage(IntegralActivity.FINISH_CODE);
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initView() {
		imgBack = (ImageView) getActivity().findViewById(R.id.rule_img_back);
	}

	@Override
	protected void initData() {
		String servUrl = AppConstant.REQUEST_MCSS_URL;
		// The request runs on its own thread, and the result returns only through `handler`.
		new GetRuleThread(handler, servUrl, null).start();
	}

	@Override
	protected void initListener() {
		imgBack.setOnClickListener(this);
	}

	public RuleFragment() {}
	
	// 改变数字颜色
	private SpannableStringBuilder getRule(String rule) {
		// Whitespace and braces are stripped before the spans are set, so match offsets line up
		// with the displayed text. Each run of digits, for example "12", gets one span.
		String str = rule.replaceAll("[\\s{}]", "");
		SpannableStringBuilder style = new SpannableStringBuilder(str);
		 // 使文字"数字"的样式改变  
        Pattern p = Pattern.compile("\\d+");  
        Matcher m = p.matcher(style);  
        while (m.find()) {         
        	 // 设置字体颜色  
        	style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        } 
		return style;

	}
}
