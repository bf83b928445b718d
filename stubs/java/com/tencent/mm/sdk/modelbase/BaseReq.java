/*
 * Stand-in for the old WeChat SDK's BaseReq (com.tencent.mm.sdk, not served by any registry): the base of the
 * requests IWXAPI.sendReq takes; transaction identifies the request.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
