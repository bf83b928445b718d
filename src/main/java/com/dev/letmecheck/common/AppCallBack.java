/*
 * Single no-argument hook that BaseActivity.exitBy2Click runs just before the app shuts down.
 */
package com.dev.letmecheck.common;

/**
 * AppCallBack 程序回调接口
 */
public interface AppCallBack {
    void exec();
}
