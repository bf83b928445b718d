/*
 * Shows the server's help page in a WebView and lets that page call back into the app.
 * onActivityCreated finds the views and enables JavaScript with the ScriptUtil bridge. Only when
 * the network is up does it then build the page URL with the session id, install the clients, sync
 * cookies and load. Links on the service's own scheme, host and port stay in the WebView, and any
 * other link goes to an outside activity. Load progress travels through handler as the message's
 * what value, and 100 hides the bar.
 */
package com.dev.letmecheck.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.activity.IntegralActivity;
import com.dev.letmecheck.common.AppConstant;
import com.dev.letmecheck.common.BaseFragment;
import com.dev.letmecheck.utils.HttpUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak", "InflateParams"})
public class HelpFragment extends BaseFragment implements OnClickListener {
	// Shared instance from getInstance; releaseInstance drops it.
	private static HelpFragment instance;
	
	private WebView wvContent;
	private ProgressBar progress; 
	
	private String loadUrl;
	
	public HelpFragment() {}

	public synchronized static HelpFragment getInstance() {
		if (instance == null) {
			instance = new HelpFragment();
		}
		return instance;
	}

	public static void releaseInstance() {
		instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about_help, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
		
		// Without a connection only a toast appears: no clients are set and nothing loads.
		if (SynUtils.isNetworkConnected(getActivity())) {
			loadUrl = AppConstant.REQUEST_MCSS_URL + "/answerQuestions" + "?sessionId=" + CacheBean.getClient().getSessionId();
	    	
			initListener();
	    	
	    	// Called with the page URL before the first load starts.
	    	appBean.synCookies(getActivity(), loadUrl);
	    	
	    	loadUrl(wvContent, loadUrl);
		} else {
			ToastManagerUtil.showMessageForCenterShort(getActivity(), getString(R.string.net_error));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		default:
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initView() {
		wvContent = (WebView) getActivity().findViewById(R.id.about_help_web_content);
		progress = (ProgressBar) getActivity().findViewById(R.id.about_help_web_progress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initData() {
		WebSettings setting = wvContent.getSettings();
		setting.setJavaScriptEnabled(true);
		
		// The bridge gets the activity as its context, which its methods use to show toasts and
		// start activities.
		wvContent.addJavascriptInterface(new JavaScriptUtil(getActivity()), JavaScriptUtil.INTERFACE_NAME);
		wvContent.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initListener() {
		wvContent.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isServiceUrl(url)) {
					loadUrl(view, url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// An outside link with no activity to open it is only logged.
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		wvContent.setWebChromeClient(new WebChromeClient() {
			@Override 
			public void onProgressChanged(WebView view, int progress) {
				// The progress value, 0 to 100, becomes the message code.
				handler.sendEmptyMessage(progress);
				super.onProgressChanged(view, progress);
			}
		});
	}
	
	// Matches scheme and host ignoring case, and port exactly. Uri.getPort gives -1 when no port
	// is written, so if the base names no port, a link that writes even the default port counts as
	// outside.
	private boolean isServiceUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri base = Uri.parse(AppConstant.REQUEST_MCSS_URL);
		Uri target = Uri.parse(url);
		return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				&& base.getPort() == target.getPort();
	}
	
	public void loadUrl(final WebView view, final String url) {
		progress.setVisibility(View.VISIBLE);
		// The load is posted, so it runs after the handler's current message instead of inside the
		// caller.
		handler.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url); 
			}
		});
	}
	
	private Handler handler = new Handler() {
		@Override 
        public void handleMessage (Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					// Any code other than 100 is taken as a progress value for the bar.
					case 100 :
						progress.setVisibility(View.GONE);
						break;
					default :
						progress.setProgress(msg.what);
						break;
				}
				super.handleMessage(msg);
			}
        }
	};
	
	class JavaScriptUtil {
		public static final String INTERFACE_NAME = "ScriptUtil";
		private Context mContext;
		
		public JavaScriptUtil(Context context) {
			mContext = context;
		}
		
		@JavascriptInterface
		public void showMsg(String word) {
			Toast.makeText(mContext, word, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void selectRuleTab() {
			// Opens IntegralActivity with the rule fragment code as the "select" extra.
			mContext.startActivity(new Intent(mContext, IntegralActivity.class).putExtra("select", AppConstant.RULE_FRAGMENT_CODE));
		}
		
		@JavascriptInterface
		public String getResulet(String params) {
			String result = null;
			try {
				result = HttpUtil.doGet(AppConstant.REQUEST_MCSS_URL + params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}
	}
}
