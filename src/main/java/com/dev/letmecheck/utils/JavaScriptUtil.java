/*
 * Exposes a native toast to JavaScript running in a WebView, showing text supplied by the page
 * through the Context given at construction.
 */
package com.dev.letmecheck.utils;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * 提供Android本机方法给JS调用
 */
public class JavaScriptUtil {
    public static final String INTERFACE_NAME = "ScriptUtil";

    private Context mContext;

    public JavaScriptUtil(Context context) {
        mContext = context;
    }

    /**
     * 显示Toast信息
     * @param msg
     */
    @JavascriptInterface
    public void showMsg(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

}
