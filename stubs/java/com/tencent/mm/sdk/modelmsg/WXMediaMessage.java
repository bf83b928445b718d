/*
 * Stand-in for the old WeChat SDK's WXMediaMessage (com.tencent.mm.sdk, not served by any registry): the shared
 * message, a media object (e.g. a WXWebpageObject) with title, description and a thumbnail's bytes.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** 可分享的媒体对象 */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
