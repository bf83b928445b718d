/*
 * Stand-in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, not served by any registry). The WeChat app
 * is not on this machine, so the IWXAPI it makes only logs (android.util.Log, tag "IWXAPI") what it was asked to
 * do (for a share: scene, webpageUrl, title, description) and answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {

    private static final String TAG = "IWXAPI";

    private WXAPIFactory() {
    }

    /**
     * The context is ignored here, whereas the WeChat SDK's factory keeps it to reach the
     * installed WeChat app.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new LoggingWXAPI(appId);
    }

    private static class LoggingWXAPI implements IWXAPI {
        private final String appId;

        LoggingWXAPI(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            Log.i(TAG, "registerApp appId=" + appId + " (WeChat not installed)");
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req sendReq = (SendMessageToWX.Req) req;
                WXMediaMessage message = sendReq.message;
                String webpageUrl = null;
                String title = null;
                String description = null;
                if (message != null) {
                    title = message.title;
                    description = message.description;
                    if (message.mediaObject instanceof WXWebpageObject) {
                        webpageUrl = ((WXWebpageObject) message.mediaObject).webpageUrl;
                    }
                }
                Log.i(TAG, "sendReq appId=" + appId + " transaction=" + req.transaction + " scene=" + sendReq.scene
                        + " webpageUrl=" + webpageUrl + " title=" + title + " description=" + description
                        + " (WeChat not installed)");
            } else {
                Log.i(TAG, "sendReq appId=" + appId + " " + req + " (WeChat not installed)");
            }
            return false;
        }
    }
}
