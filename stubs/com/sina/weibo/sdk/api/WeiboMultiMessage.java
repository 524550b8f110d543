/*
 * Stand-in for the Weibo SDK's WeiboMultiMessage class: a Weibo post made of text and an image.
 */
package com.sina.weibo.sdk.api;

/**
 * A shared Weibo post; either part may be null.
 */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;

    public WeiboMultiMessage() {
    }
}
