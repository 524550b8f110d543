/*
 * Stand-in for the WeChat SDK's WXWebpageObject class: a web page link as shared content.
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * Shared content that opens webpageUrl.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    public WXWebpageObject() {
    }
}
