/*
 * Base for the app's fragments: subclasses supply initView, initData and initListener, and inherit
 * appBean and openUrl.
 */
package com.dev.letmecheck.common;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dev.letmecheck.AppBean;

/**
 * BaseFragment 抽象类
 */
public abstract class BaseFragment extends Fragment {

    //******************************************* NewPro *******************************************//
    protected abstract void initView();

    protected abstract void initData();

    protected abstract void initListener();


    //******************************************* Attr *******************************************//
    /*
     *  全局变量
     *   */
    public AppBean appBean;

    //**************************************************************************************************

    /**
     * 子类在调用super.onActivityCreated之后即可使用appBean
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Application is read once the activity is created; appBean stays null until then, so
        // subclasses must not use it earlier.
        appBean = ((AppBean) getActivity().getApplication());
    }

    /**
     * 用浏览器打开网址(没有可打开的应用时不打开)
     */
    public void openUrl (String url) {
        try {
            // When no app can open the URL, ActivityNotFoundException is caught and printed, and
            // the call does nothing else.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
