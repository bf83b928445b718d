package com.dev.letmecheck.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.fragment.GiftFragment;
import com.dev.letmecheck.fragment.IntegralMoreFragment;
import com.dev.letmecheck.fragment.LuckyFragment;
import com.dev.letmecheck.fragment.RuleFragment;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 积分管理界面
 *
 */
public class IntegralActivity extends BaseActivity implements View.OnClickListener {
	/** 下面层内容显示 */
	private static FrameLayout fytRule;
	/**
	 * Views and fragments are static so the static handler and setTabSelection can reach them;
	 * they always refer to the most recently created screen and are dropped when it is destroyed.
	 */
	private static FrameLayout fytMore;
	private static FrameLayout fytLucky;
	private static FrameLayout fytGift;
	private static RuleFragment ruleFragment; // 规则模块
	private static IntegralMoreFragment integralMoreFragment; // 积分更多模块
	private static LuckyFragment luckyFragment; // 幸运模块
	private static GiftFragment giftFragment; // 奖品

	private static FragmentManager fmgr;
	private static FragmentTransaction ftrc;

	public static final int FINISH_CODE = 100;
	public static final int RULE_FRAGMENT = 10;
	public static final int MORE_FRAGMENT = 20;
	public static final int LUCKY_FRAGMENT = 30;
	public static final int GIFT_FRAGMENT = 40;

	/**
	 * Other classes post here to switch tabs. The rule, lucky and gift message codes select
	 * those tabs, and FINISH_CODE drops the cached fragments.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RULE_FRAGMENT:
				setTabSelection(AppConstant.RULE_FRAGMENT_CODE);
				break;
			case LUCKY_FRAGMENT:
				setTabSelection(AppConstant.LUCKY_FRAGMENT_CODE);
				break;
			case GIFT_FRAGMENT:
				setTabSelection(AppConstant.GIFT_FRAGMENT_CODE);
				break;
			case FINISH_CODE:
				clear();
				break;
			}
		}
	};

	/**
	 * 设置物理键额外功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			clear();
			finish();
			// Cached fragments are cleared before finishing so the next visit builds them again.
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 单击事件监听器
	 */
	@Override
	public void onClick(View v) {
		// Every tap checks the network first; when offline the screen closes instead of switching
		// tabs.
		if (!SynUtils.isNetworkConnected(this)) {
			ToastManagerUtil.showMessageForCenterShort(this, getString(R.string.net_error));
			clear();
			finish();
		} else {
			switch (v.getId()) {
			case R.id.fyt_integral_role:
				setTabSelection(AppConstant.RULE_FRAGMENT_CODE);
				break;
			case R.id.fyt_integral_more:
				setTabSelection(AppConstant.MORE_FRAGMENT_CODE);
				break;
			case R.id.fyt_integral_lucky:
				setTabSelection(AppConstant.LUCKY_FRAGMENT_CODE);
				break;
			case R.id.fyt_integral_gift:
				setTabSelection(AppConstant.GIFT_FRAGMENT_CODE);
				break;
			}
		}
	}

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The system's saved copies of the tab fragments are not restored: initData adds the shared
		// instances again, which would otherwise lie over the copies after a re-creation.
		super.onCreate(null);

		// Without a username, MY_FRAGMENT is sent to MainActivity and the screen closes before the
		// layout is set; initView and the rest never run.
		if (StringUtils.isBlank(CacheBean.getClient().getUsername())) {
			MainActivity.handler.sendEmptyMessage(MainActivity.MY_FRAGMENT);
			clear();
			finish();
		} else {
			setContentView(R.layout.activity_integral);

			CacheBean.addActivity(this);

			initView();
			initData();
			initListener();
		}
	}

	@Override
	protected void initView() {
		fytRule = (FrameLayout) findViewById(R.id.fyt_integral_role);
		fytMore = (FrameLayout) findViewById(R.id.fyt_integral_more);
		fytLucky = (FrameLayout) findViewById(R.id.fyt_integral_lucky);
		fytGift = (FrameLayout) findViewById(R.id.fyt_integral_gift);
	}

	@Override
	protected void initData() {
		fmgr = getFragmentManager();

		// 从哪跳转进来的
		if (getIntent().getExtras().getInt("select") != 0) {
			setTabSelection(getIntent().getExtras().getInt("select"));
		} else {
			// 默认显示积分更多模块
			setTabSelection(AppConstant.MORE_FRAGMENT_CODE);
		}
	}

	@Override
	protected void initListener() {
		fytRule.setOnClickListener(this);
		fytMore.setOnClickListener(this);
		fytLucky.setOnClickListener(this);
		fytGift.setOnClickListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The statics belong to this screen: dropped so they do not keep it alive, and a re-created
		// screen (rotation) adds fresh fragments to its own FragmentManager.
		clear();
		fytRule = null;
		fytMore = null;
		fytLucky = null;
		fytGift = null;
		fmgr = null;
		ftrc = null;
	}

	/**
	 * 设置TAB界面内容转换
	 *
	 * @param index
	 */
	private static void setTabSelection(int index) {

		clearSelection();

		// All existing fragments are hidden in the same transaction as the add or show, so only
		// the chosen tab is visible after commit.
		ftrc = fmgr.beginTransaction();
		// 先隐藏所有管理
		hideFragments(ftrc);

		switch (index) {
		case AppConstant.RULE_FRAGMENT_CODE:
			fytRule.setSelected(true);
			fytMore.setSelected(false);
			fytLucky.setSelected(false);
			fytGift.setSelected(false);
			// A fragment is added to integral_content on first selection and only shown after
			// that. Any other index commits with every tab hidden.
			if (ruleFragment == null) {
				ruleFragment = RuleFragment.getInstance();
				ftrc.add(R.id.integral_content, ruleFragment);
			} else {
				ftrc.show(ruleFragment);
			}
			break;
		case AppConstant.MORE_FRAGMENT_CODE:
			fytRule.setSelected(false);
			fytMore.setSelected(true);
			fytLucky.setSelected(false);
			fytGift.setSelected(false);
			if (integralMoreFragment == null) {
				integralMoreFragment = IntegralMoreFragment.getInstance();
				ftrc.add(R.id.integral_content, integralMoreFragment);
			} else {
				ftrc.show(integralMoreFragment);
			}
			break;
		case AppConstant.LUCKY_FRAGMENT_CODE:
			fytRule.setSelected(false);
			fytMore.setSelected(false);
			fytLucky.setSelected(true);
			fytGift.setSelected(false);
			if (luckyFragment == null) {
				luckyFragment = LuckyFragment.getInstance();
				ftrc.add(R.id.integral_content, luckyFragment);
			} else {
				ftrc.show(luckyFragment);
			}
			break;
		case AppConstant.GIFT_FRAGMENT_CODE:
			fytRule.setSelected(false);
			fytMore.setSelected(false);
			fytLucky.setSelected(false);
			fytGift.setSelected(true);
			if (giftFragment == null) {
				giftFragment = GiftFragment.getInstance();
				ftrc.add(R.id.integral_content, giftFragment);
			} else {
				ftrc.show(giftFragment);
			}
			break;
		}
		ftrc.commit();
	}

	/**
	 * 清除TAB的所有界面
	 *
	 */
	private static void clear() {
		// Nulled references make the next selection add fresh fragments; clear() is then called on
		// what each getInstance() returns.
		ruleFragment = null;
		giftFragment = null;

		integralMoreFragment = null;
		luckyFragment = null;

		LuckyFragment.getInstance().clear();
		IntegralMoreFragment.getInstance().clear();
		GiftFragment.getInstance().clear();
	}

	private static void clearSelection() {

	}

	/**
	 * 隐藏全部Fragment Transaction
	 *
	 * @param frgTrc
	 */
	private static void hideFragments(FragmentTransaction frgTrc) {
		if (ruleFragment != null) {
			ftrc.hide(ruleFragment);
		}
		if (integralMoreFragment != null) {
			ftrc.hide(integralMoreFragment);
		}
		if (giftFragment != null) {
			ftrc.hide(giftFragment);
		}
		if (luckyFragment != null) {
			ftrc.hide(luckyFragment);
		}
	}
}
