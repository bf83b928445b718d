/*
 * Stand-in for the old WeChat SDK's IWXAPI (com.tencent.mm.sdk, not served by any registry): the app's handle on
 * the WeChat app; made by WXAPIFactory.createWXAPI.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    /** 向微信注册应用，成功时返回true */
    boolean registerApp(String appId);

    /** 把请求发给微信，成功时返回true */
    boolean sendReq(BaseReq req);
}
