/*
 * Hosts four tab fragments (home, history, collection, my) in main_content and switches them from
 * the bottom bar or from messages sent to the public static handler. History and collection need a
 * network connection and a non-blank username in CacheBean's client; without a username the
 * handler switches to the My tab and a toast asks for login. Fragments, views and the
 * FragmentManager are static so the static handler and setTabSelection can reach them. Each tab's
 * fragment is added once and afterwards only hidden and shown. initView and initData must both run
 * before any tab switch, since setTabSelection uses the views and fmgr.
 */
package com.dev.letmecheck.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.common.AppCallBack;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseActivity;
import com.dev.letmecheck.fragment.CollectionFragment;
import com.dev.letmecheck.fragment.HistoryFragment;
import com.dev.letmecheck.fragment.HomeFragment;
import com.dev.letmecheck.fragment.MyFragment;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 功能：主页
 * 
 * 
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	// 标签，用于log输出
	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * A null field means that tab has not been added to the current FragmentManager;
	 * setTabSelection adds it the first time it is chosen.
	 */
	private static HomeFragment homeFragment;
	private static HistoryFragment historyFragment;
	private static CollectionFragment collectionFragment;
	private static MyFragment myFragment;
	private static FragmentManager fmgr;
	/**
	 * Replaced with a fresh transaction on every setTabSelection call.
	 */
	private static FragmentTransaction ftrc;
	private static ImageView imgScan;

	private static FrameLayout fytHome, fytHistory, fytLike, fytMy;

	/**
	 * Codes for handler messages only; setTabSelection takes the AppConstant codes, which the
	 * handler maps to.
	 */
	public static final int HOME_FRAGMENT = 10;
	public static final int HISTORY_FRAGMENT = 20;
	public static final int COLLECTION_FRAGMENT = 30;
	public static final int MY_FRAGMENT = 40;
	private Intent intent;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fyt_home:
			setTabSelection(AppConstant.HOME_FRAGMENT_CODE);
			break;
		case R.id.fyt_history:
			if (SynUtils.isNetworkConnected(this)) {
				if (StringUtils
						.isBlank(CacheBean.getClient().getUsername())) {
					// Sent through the handler, so the switch to the My tab runs after this click
					// returns.
					handler.sendEmptyMessage(MY_FRAGMENT);
					ToastManagerUtil.showMessageForButtomShort(this, "请先登录");
				} else {
					setTabSelection(AppConstant.HISTORY_FRAGMENT_CODE);
				}
			} else {
				ToastManagerUtil.showMessageForCenterShort(this,
						getString(R.string.net_error));
			}
			break;
		case R.id.fyt_collection:
			if (SynUtils.isNetworkConnected(this)) {
				if (StringUtils
						.isBlank(CacheBean.getClient().getUsername())) {
					handler.sendEmptyMessage(MY_FRAGMENT);
					ToastManagerUtil.showMessageForButtomShort(this, "请先登录");
				} else {
					setTabSelection(AppConstant.COLLECTION_FRAGMENT_CODE);
				}
			} else {
				ToastManagerUtil.showMessageForCenterShort(this,
						getString(R.string.net_error));
			}
			break;
		case R.id.fyt_my:
			setTabSelection(AppConstant.MY_FRAGMENT_CODE);
			break;
		// Scanning opens ScanActivity without the network or login checks that the other tabs use.
		case R.id.img_scan:
			intent = new Intent(MainActivity.this, ScanActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is handed to exitBy2Click with a callback that does nothing, and returns false
			// so the default back action is not run.
			exitBy2Click(this, new AppCallBack() {
				@Override
				public void exec() {
				}
			}); // 调用双击退出函数
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 想展示的Fragment
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HISTORY_FRAGMENT:
				setTabSelection(AppConstant.HISTORY_FRAGMENT_CODE);
				break;
			case COLLECTION_FRAGMENT:
				setTabSelection(AppConstant.COLLECTION_FRAGMENT_CODE);
				break;
			case MY_FRAGMENT:
				setTabSelection(AppConstant.MY_FRAGMENT_CODE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不恢复系统保存的Fragment副本：各Tab由initData重新加入单例，否则重建后同一Tab会重叠两份
		super.onCreate(null);
		setContentView(R.layout.activity_main);
		CacheBean.addActivity(this);
		initView();
		initData();
		initListener();
	}

	/**
	 * 控件初始化
	 */
	@Override
	protected void initView() {
		fytHome = (FrameLayout) findViewById(R.id.fyt_home);
		fytHistory = (FrameLayout) findViewById(R.id.fyt_history);
		imgScan = (ImageView) findViewById(R.id.img_scan);
		fytLike = (FrameLayout) findViewById(R.id.fyt_collection);
		fytMy = (FrameLayout) findViewById(R.id.fyt_my);
	}

	/**
	 * 数据初始化
	 */
	@Override
	protected void initData() {
		// Must be set before setTabSelection below, which starts its transaction from fmgr.
		fmgr = getFragmentManager();
		// 界面重建(如旋转屏幕)后，静态引用的Fragment还在旧界面的FragmentManager里：置空，让各Tab重新加入本界面
		homeFragment = null;
		historyFragment = null;
		collectionFragment = null;
		myFragment = null;
		setTabSelection(AppConstant.HOME_FRAGMENT_CODE);// 初始化界面
	}

	/**
	 * 注册监听
	 */
	@Override
	protected void initListener() {
		fytHome.setOnClickListener(this);
		fytHistory.setOnClickListener(this);
		imgScan.setOnClickListener(this);
		fytLike.setOnClickListener(this);
		fytMy.setOnClickListener(this);
	}

	/**
	 * 页面停止
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 页面销毁
	 */
	@Override
	protected void onDestroy() {
		Log.e(TAG, "主MAIN销毁");
		super.onDestroy();
	}

	/**
	 * 切换到对应的Fragment
	 */
	private static void setTabSelection(int index) {
		clearSelection();
		ftrc = fmgr.beginTransaction();
		// Hides every tab that was already added before adding or showing the chosen one. For
		// example, going home→history→home adds home, then hides home and adds history, then hides
		// both and shows home.
		hideFragments(ftrc);
		switch (index) {
		case AppConstant.HOME_FRAGMENT_CODE:
			fytHome.setSelected(true);
			fytHistory.setSelected(false);
			fytLike.setSelected(false);
			fytMy.setSelected(false);
			if (homeFragment == null) {
				homeFragment = HomeFragment.getInstance();
				ftrc.add(R.id.main_content, homeFragment);
			} else {
				ftrc.show(homeFragment);
			}
			break;
		case AppConstant.HISTORY_FRAGMENT_CODE:
			fytHome.setSelected(false);
			fytHistory.setSelected(true);
			fytLike.setSelected(false);
			fytMy.setSelected(false);
			if (historyFragment == null) {
				historyFragment = HistoryFragment.getInstance();
				ftrc.add(R.id.main_content, historyFragment);
			} else {
				ftrc.show(historyFragment);
			}
			break;

		case AppConstant.COLLECTION_FRAGMENT_CODE:
			fytHome.setSelected(false);
			fytHistory.setSelected(false);
			fytLike.setSelected(true);
			fytMy.setSelected(false);
			if (collectionFragment == null) {
				collectionFragment = CollectionFragment.getInstance();
				ftrc.add(R.id.main_content, collectionFragment);
			} else {
				ftrc.show(collectionFragment);
			}
			break;
		case AppConstant.MY_FRAGMENT_CODE:
			fytHome.setSelected(false);
			fytHistory.setSelected(false);
			fytLike.setSelected(false);
			fytMy.setSelected(true);
			if (myFragment == null) {
				myFragment = MyFragment.getInstance();
				ftrc.add(R.id.main_content, myFragment);
			} else {
				ftrc.show(myFragment);
			}
			break;
		// An unknown code leaves every added fragment hidden and the bar's selection unchanged.
		default:
			break;
		}

		// commit schedules the transaction, so the fragment change appears after this call
		// returns.
		ftrc.commit();
	}

	/**
	 * 清除底部bar的选择状态（暂无操作）
	 */
	private static void clearSelection() {
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 */
	private static void hideFragments(FragmentTransaction ftrc) {
		// The null checks skip tabs that have not been opened since initData reset them.
		if (homeFragment != null)
			ftrc.hide(homeFragment);
		if (myFragment != null)
			ftrc.hide(myFragment);
		if (historyFragment != null)
			ftrc.hide(historyFragment);
		if (collectionFragment != null)
			ftrc.hide(collectionFragment);
	}

}
