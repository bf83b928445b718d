/*
 * Stand-in for the old WeChat SDK's SendMessageToWX (com.tencent.mm.sdk, not served by any registry): Req is the
 * request to share a message to a WeChat chat (scene 0) or to the moments timeline (scene 1).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    public static class Req extends BaseReq {
        /** 微信聊天 */
        public static final int WXSceneSession = 0;
        /** 微信朋友圈 */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}
