/*
 * Stand-in for the old WeChat SDK's WXWebpageObject (com.tencent.mm.sdk, not served by any registry): a web page
 * to share, given by its URL.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
