/*
 * Stand-in for the Weibo SDK's TextObject class: the text part of a Weibo share.
 */
package com.sina.weibo.sdk.api;

/**
 * The text of a shared Weibo post.
 */
public class TextObject {
    public String text;

    public TextObject() {
    }
}
