/*
 * Shows the about screen with two tabs, help and safety, each backed by a shared fragment instance
 * placed in R.id.about_content. setTabSelection hides whichever fragments exist, then adds the
 * chosen one the first time or shows it afterwards, all in one transaction. onDestroy drops the
 * references and releases both singletons, so the next visit creates fresh ones.
 */
package com.dev.letmecheck.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.fragment.HelpFragment;
import com.dev.letmecheck.fragment.SafetyFragment;

/**
 * 关于界面(帮助、安全中心)
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imgBack; // 返回按钮
	/** TAB */
	private FrameLayout fytHelp;
	private FrameLayout fytSafety;
	private HelpFragment helpFragment; // 帮助模块
	private SafetyFragment safetyFragment; // 安全中心模块

	private FragmentManager fmgr;
	private FragmentTransaction ftrc;

	/**
	 * 设置物理键额外功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the screen and returns true, so the key is consumed and the default
			// back handling does not run.
			finish();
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
		switch (v.getId()) {
		case R.id.about_img_back:
			finish();
			break;
		case R.id.fyt_about_help:
			setTabSelection(AppConstant.ABOUT_HELP_FRAGMENT_CODE);
			break;
		case R.id.fyt_about_safety:
			setTabSelection(AppConstant.ABOUT_SAFETY_FRAGMENT_CODE);
			break;
		}
	}

	/**
	 * 创建
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不恢复系统保存的Fragment副本：帮助模块由initData重新加入，否则重建后会重叠两份
		super.onCreate(null);
		setContentView(R.layout.activity_about);

		// Registering lets CacheBean.killAllActivity finish this screen along with the others.
		CacheBean.addActivity(this);

		initView();
		initData();
		initListener();
	}

	@Override
	protected void initView() {
		imgBack = (ImageView) findViewById(R.id.about_img_back);
		fytHelp = (FrameLayout) findViewById(R.id.fyt_about_help);
		fytSafety = (FrameLayout) findViewById(R.id.fyt_about_safety);
	}

	/**
	 * Runs after initView because setTabSelection uses fytHelp and fytSafety; fmgr must be set
	 * here before the first transaction.
	 */
	@Override
	protected void initData() {
		// HelpFragment、SafetyFragment 继承 android.app.Fragment
		fmgr = getFragmentManager();

		// 默认显示帮助模块
		setTabSelection(AppConstant.ABOUT_HELP_FRAGMENT_CODE);
	}

	@Override
	protected void initListener() {
		imgBack.setOnClickListener(this);
		fytHelp.setOnClickListener(this);
		fytSafety.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 两个模块是单例, 界面销毁后释放, 下次进入重新创建
		clear();
	}

	/**
	 * 设置TAB界面内容转换
	 *
	 * @param index
	 */
	private void setTabSelection(int index) {
		// Each switch uses a fresh transaction, and hiding first leaves only the chosen fragment
		// visible. Example: with help shown, tapping safety hides help and adds safety on the
		// first tap, or shows it on later taps.
		ftrc = fmgr.beginTransaction();
		// 先隐藏所有管理
		hideFragments(ftrc);

		switch (index) {
		case AppConstant.ABOUT_HELP_FRAGMENT_CODE:
			fytHelp.setSelected(true);
			fytSafety.setSelected(false);
			// The null check decides between add and show, because adding an instance already in
			// the FragmentManager throws IllegalStateException.
			if (helpFragment == null) {
				helpFragment = HelpFragment.getInstance();
				ftrc.add(R.id.about_content, helpFragment);
			} else {
				ftrc.show(helpFragment);
			}
			break;
		case AppConstant.ABOUT_SAFETY_FRAGMENT_CODE:
			fytHelp.setSelected(false);
			fytSafety.setSelected(true);
			if (safetyFragment == null) {
				safetyFragment = SafetyFragment.getInstance();
				ftrc.add(R.id.about_content, safetyFragment);
			} else {
				ftrc.show(safetyFragment);
			}
			break;
		}
		// commit is asynchronous; the transaction is applied on a later pass of the main loop.
		ftrc.commit();
	}

	/**
	 * 清除TAB的所有界面
	 */
	private void clear() {
		// The fields are nulled along with releasing the singletons, so a later setTabSelection
		// adds fresh instances rather than showing released ones.
		helpFragment = null;
		safetyFragment = null;

		HelpFragment.releaseInstance();
		SafetyFragment.releaseInstance();
	}

	/**
	 * 隐藏全部Fragment Transaction
	 *
	 * @param frgTrc
	 */
	private void hideFragments(FragmentTransaction frgTrc) {
		if (helpFragment != null) {
			frgTrc.hide(helpFragment);
		}
		if (safetyFragment != null) {
			frgTrc.hide(safetyFragment);
		}
	}
}
