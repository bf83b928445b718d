/*
 * Web page activity that reads a loadUrl extra from the starting intent, opens it in a WebView,
 * keeps every followed link inside that WebView, and shows page progress on a ProgressBar.
 * Progress travels from the WebChromeClient callback to handler as what values from 0 to 100, and
 * 100 hides the bar. Every load goes through loadUrl, which attaches the ScriptUtil JavaScript
 * bridge only when the page's scheme, host and port match REQUEST_MCSS_URL, and removes it
 * otherwise. Back steps through WebView history and finishes the activity when there is no history
 * or no network.
 */
package com.dev.letmecheck.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dev.letmecheck.CacheBean;
import com.dev.letmecheck.R;
import com.dev.letmecheck.utils.JavaScriptUtil;
import com.dev.letmecheck.utils.SynUtils;
import com.dev.letmecheck.utils.ToastManagerUtil;

/**
 * TemplateWebActivity
 */
public class TemplateWebActivity extends BaseActivity implements View.OnClickListener {

    //*************************************** Attr **********************************//
    private WebView wvContent;
    private ProgressBar progress;

    private String loadUrl;

    /**
     * The handler is created with the activity on the main thread, so progress bar updates always
     * run on the UI thread; msg.what carries the percentage itself, not a command.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage (Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                // 加载完成时隐藏进度条
                if (msg.what == 100) {
                    progress.setVisibility(View.GONE);
                } else {
                    // For example, what=45 sets the bar to 45; only 100 hides it, and loadUrl
                    // shows it again for the next page.
                    progress.setProgress(msg.what);
                }
                super.handleMessage(msg);
            }
        }
    };

    //******************************************* HandleResponse *******************************************//

    /**
     * 实现退出
     *
     * @see android.support.v4.app.FragmentActivity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        // Back is always consumed here, so BaseActivity's double-press exit never runs in this
        // activity; other keys fall through to BaseActivity.
        boolean result = true;
        // 网络验证
        if (SynUtils.isNetworkConnected(TemplateWebActivity.this)) {
            // 拦截处理
            if (keyCode == KeyEvent.KEYCODE_BACK && wvContent.canGoBack()) {
                wvContent.goBack(); // 后退
                return result;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                TemplateWebActivity.this.finish(); // 退出
                return result;
            }
        } else {
            // 窗口退出
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // When offline, history is skipped and back finishes the activity directly.
                TemplateWebActivity.this.finish(); // 退出
                return result;
            }
        }
        // 默认处理
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public void onClick (View v) {
        v.getId();
    }


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up views, and initView must run before
        // initData, which configures wvContent.
        setContentView(R.layout.activity_web_template);

        // 加入缓存
        CacheBean.addActivity(this);

        //  Init
        initView();
        // Registering with CacheBean lets BaseActivity's exit path reach this activity too.
        initData();

        // 网络验证
        if (SynUtils.isNetworkConnected(TemplateWebActivity.this)) {
            // 获取跳转信息
            Intent intent = getIntent();
            // getExtras() is null when the intent carries no extras, which throws here, so
            // starters must always supply a "loadUrl" string.
            loadUrl = intent.getExtras().getString("loadUrl");

            // 添加web处理事件
            initListener();

            // 加载Url
            loadUrl(wvContent, loadUrl);
        } else {
            ToastManagerUtil.showMessageForCenterShort(this, "当前网络状态不佳~!");
        }
    }

    //***************************************** FunctionalCodeLogic *****************************************//

    /**
     * 初始化控件
     */
    @Override
    protected void initView () {
        wvContent = (WebView) findViewById(R.id.web_template_content);
        progress = (ProgressBar) findViewById(R.id.web_template_progress);
    }

    @Override
    protected void initData () {
        // JavaScript 交互处理
        wvContent.getSettings().setJavaScriptEnabled(true);

        // 去掉右边滚动条
        wvContent.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * 添加监听器
     */
    @Override
    protected void initListener () {

        /*
         * 监听url跳转
         */
        wvContent.setWebViewClient(new WebViewClient() {
            // Returning true cancels the WebView's own navigation and reloads through loadUrl, so
            // every link and redirect gets the same bridge check.
            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // 加载Url
                loadUrl(view, url);
                // 不会跳转
                return true;
            }
        });

        /*
         * 监听进度条
         */
        wvContent.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged (WebView view, int newProgress) {
                // 发送信息
                handler.sendEmptyMessage(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    //***************************************** HandleUtils *******************************//

    /**
     * 统一处理Url
     *
     * @param view
     * @param url
     */
    public void loadUrl (final WebView view, final String url) {
        // 显示
        progress.setVisibility(View.VISIBLE);
        // Url
        handler.post(new Runnable() {
            // Posting to handler runs the bridge change and the load on the main thread, after the
            // current message finishes, whoever calls loadUrl.
            @Override
            public void run () {
                // 仅对服务器页面提供 JavaScript 交互
                if (isServerUrl(url)) {
                    // The bridge is set before the load so the new page can call ScriptUtil; for
                    // any other host it is removed, so a page reached from a server page loses it.
                    view.addJavascriptInterface(new JavaScriptUtil(TemplateWebActivity.this), "ScriptUtil");
                } else {
                    view.removeJavascriptInterface("ScriptUtil");
                }
                view.loadUrl(url);
            }
        });
    }

    private boolean isServerUrl (String url) {
        // A null url counts as not a server page.
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri server = Uri.parse(AppConstant.REQUEST_MCSS_URL);
        return target.getHost() != null
                && target.getHost().equalsIgnoreCase(server.getHost())
                && target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(server.getScheme())
                && target.getPort() == server.getPort();
    }
}
